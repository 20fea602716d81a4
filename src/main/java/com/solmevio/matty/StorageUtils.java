package com.solmevio.matty;

import android.os.Environment;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Shared storage checks, and reading and writing the app's small text files.
 */
final class StorageUtils {

    private StorageUtils() {
    }

    /**
     * True when shared storage, where the audio cache keeps its downloads, is mounted for writing.
     */
    static boolean isAvailable() {
        // A read-only mount has another state and counts as unavailable.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Reads the stream to its end as UTF-8 and closes it.
     */
    static String readText(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream text = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            // Holds the whole file in memory; meant only for small files.
            for (int count; (count = in.read(buffer)) > 0; )
                text.write(buffer, 0, count);
            return text.toString("UTF-8");
        } finally {
            // Closed even when reading or decoding fails.
            in.close();
        }
    }

    /**
     * Writes the text as UTF-8 and closes the stream.
     */
    static void writeText(OutputStream out, String text) throws IOException {
        try {
            out.write(text.getBytes("UTF-8"));
        } finally {
            // Closed even when the write fails.
            out.close();
        }
    }
}
