/*
 * Downloads one URL per request to a given file on the IntentService worker thread and announces
 * DOWNLOADING, PROGRESS, DOWNLOADED, CANCELLED or ERROR as local broadcasts that repeat the
 * request's extras. Cancellation goes through the shared `cancelled` set. onStartCommand adds a
 * URL on the main thread as soon as a CANCEL arrives. The worker removes it either before
 * connecting, which answers CANCELLED for a queued download, or between reads of a running one. A
 * CANCEL that reaches the worker itself only clears an entry that no download took.
 */
package com.solmevio.matty;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * IntentService that downloads one URL at a time to a file, reporting each step as a local
 * broadcast. A CANCEL for a URL stops its download, whether it is queued or running.
 */
public class FileDownloader extends IntentService {

    /**
     * URLs whose CANCEL arrived; added on the main thread, read on the worker thread.
     */
    private final Set<String> cancelled = Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A CANCEL is taken at once; queued behind the download, it would come too late.
        if (intent != null && "com.solmevio.matty.FileDownloader.action.CANCEL".equals(intent.getAction()))
            cancelled.add(intent.getStringExtra("com.solmevio.matty.extra.FROM_URI"));
        // The CANCEL is queued as well, so that onHandleIntent can remove its entry once the
        // downloads queued before it have ended.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null)
            return;
        String fromURI = intent.getStringExtra("com.solmevio.matty.extra.FROM_URI");
        if ("com.solmevio.matty.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            // The download it was meant for has ended by now.
            cancelled.remove(fromURI);
        } else if (cancelled.remove(fromURI)) {
            // The CANCEL came while this download waited, so it is answered without opening a
            // connection and no file is created.
            send(answer("CANCELLED", intent));
        } else {
            download(fromURI, new File(intent.getStringExtra("com.solmevio.matty.extra.TO_PATH")), intent);
        }
    }

    private void download(String fromURI, File file, Intent request) {
        send(answer("DOWNLOADING", request));
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(fromURI).openConnection();
            connection.setRequestProperty("Accept", request.getStringExtra("com.solmevio.matty.extra.ACCEPT_HEADER"));
            // Any status other than 200 is thrown as "<code> <message>", e.g. "404 Not Found", and
            // becomes an ERROR broadcast in the catch below.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
                throw new IOException(connection.getResponseCode() + " " + connection.getResponseMessage());
            String type = connection.getContentType();
            ArrayList<String> unacceptableTypes = request.getStringArrayListExtra("com.solmevio.matty.extra.UNACCEPTABLE_MIME_TYPES");
            // Parameters are cut off before the comparison, so "text/html; charset=utf-8" is
            // checked as "text/html". A missing Content-Type or a missing list lets the download
            // through.
            if (type != null && unacceptableTypes != null && unacceptableTypes.contains(type.split(";")[0].trim()))
                throw new IOException(getString(R.string.unacceptable_file_type, type));
            long totalBytes = connection.getContentLength();
            long progressBytes = 0, progressTime = 0;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[8192];
                for (int count; (count = in.read(buffer)) > 0; ) {
                    // Checked before each write, so a cancel takes effect within one 8192-byte
                    // buffer. remove also consumes the entry, so a later request for the same URL
                    // is not cancelled by it.
                    if (cancelled.remove(fromURI)) {
                        // The stream is closed before the delete, and the try-with-resources close
                        // afterwards has no further effect. The finally below still disconnects
                        // after the return.
                        out.close();
                        file.delete();
                        send(answer("CANCELLED", request));
                        return;
                    }
                    out.write(buffer, 0, count);
                    progressBytes += count;
                    // A few updates a second are enough for the progress bar.
                    if (System.currentTimeMillis() - progressTime >= 250) {
                        // progressTime starts at 0, so the first buffer always sends PROGRESS;
                        // after that there is at most one every 250 ms. TOTAL_BYTES is -1 when the
                        // server gave no length.
                        progressTime = System.currentTimeMillis();
                        send(answer("PROGRESS", request).putExtra("com.solmevio.matty.extra.PROGRESS_BYTES", progressBytes)
                                .putExtra("com.solmevio.matty.extra.TOTAL_BYTES", totalBytes));
                    }
                }
            }
            send(answer("DOWNLOADED", request));
        } catch (IOException e) {
            // Also drops a partly written file; if the file was never opened, delete just returns
            // false.
            file.delete();
            send(answer("ERROR", request).putExtra("com.solmevio.matty.extra.ERROR_MESSAGE", e.getMessage()));
        } finally {
            if (connection != null)
                connection.disconnect();
        }
    }

    /**
     * A broadcast of the event that carries the request's URL, file, cache file and autoplay data.
     */
    private static Intent answer(String event, Intent request) {
        Intent broadcast = new Intent("com.solmevio.matty.FileDownloader.broadcast." + event);
        // Each category of an intent must appear in a receiver's filter, so filters for these
        // broadcasts need the default category.
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // Copied so that a receiver can match the event to its request and cache file. An extra
        // the request lacked is copied as null.
        for (String name : new String[]{"FROM_URI", "TO_PATH", "AUDIO_CACHE_FILENAME"})
            broadcast.putExtra("com.solmevio.matty.extra." + name, request.getStringExtra("com.solmevio.matty.extra." + name));
        broadcast.putExtra("com.solmevio.matty.extra.AUTOPLAY", request.getBooleanExtra("com.solmevio.matty.extra.AUTOPLAY", false));
        broadcast.putExtra("com.solmevio.matty.extra.AUTOPLAY_INTENT", (PendingIntent) request.getParcelableExtra("com.solmevio.matty.extra.AUTOPLAY_INTENT"));
        return broadcast;
    }

    private void send(Intent broadcast) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
