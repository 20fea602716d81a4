/*
 * Local HTTP server for download tests: it counts each request, then writes each body in two
 * halves with the gate latch between them. A test can replace gate with a closed latch to hold a
 * download midway, and close opens the gate before stopping.
 */
package com.solmevio.matty;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Serves made-up sounds on 127.0.0.1: any path gets 20000 bytes of audio/wav, a path ending in
 * .html a web page. While the gate is closed, answers stop halfway and wait for it.
 */
final class SoundServer implements AutoCloseable {

    /**
     * Counted on arrival, for pages as well as sounds.
     */
    final AtomicInteger hits = new AtomicInteger();
    /**
     * Volatile because handler threads read it; a zero count lets await return at once.
     */
    volatile CountDownLatch gate = new CountDownLatch(0);
    private final HttpServer server;

    SoundServer() throws IOException {
        // Port 0 lets the system pick a free port; url reads back the one chosen.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // A cached pool keeps a request held at the gate from blocking the others.
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", exchange -> {
            hits.incrementAndGet();
            boolean page = exchange.getRequestURI().getPath().endsWith(".html");
            byte[] body = page ? "<html></html>".getBytes("UTF-8") : sound();
            exchange.getResponseHeaders().set("Content-Type", page ? "text/html; charset=utf-8" : "audio/wav");
            // The full length is declared before any body is sent, so a held download has
            // delivered only half of it.
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body, 0, body.length / 2);
                out.flush();
                // On interrupt, the flag is restored and the second half is never written.
                gate.await();
                out.write(body, body.length / 2, body.length - body.length / 2);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        });
        server.start();
    }

    /**
     * Fixed content: each byte is the low eight bits of i*31, for example i = 9 gives 279, stored
     * as 23.
     */
    static byte[] sound() {
        byte[] bytes = new byte[20000];
        for (int i = 0; i < bytes.length; i++)
            bytes[i] = (byte) (i * 31);
        return bytes;
    }

    String url(String name) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/" + name;
    }

    @Override
    public void close() {
        // Opening the gate first releases any waiting handler before stop(0).
        gate.countDown();
        server.stop(0);
    }
}
