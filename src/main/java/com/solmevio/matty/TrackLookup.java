/*
 * Reads a sound's artist, album and genre on a new thread and posts a TrackLookupResult to the
 * main looper. The result reaches the listener there unless cancel() came first. An unreadable
 * sound also gets onLookupError, just before the result.
 */
package com.solmevio.matty;

import android.media.MediaMetadataRetriever;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;

/**
 * Reads a sound's own tags off the main thread and gives the outcome to its listener on the main
 * thread, unless the lookup was cancelled first.
 */
class TrackLookup implements Runnable {

    interface Listener {
        void onLookupResult(TrackLookupResult trackLookupResult);

        void onLookupError(String message, int code);
    }

    /**
     * The error code of a sound that could not be read.
     */
    static final int ERROR_UNREADABLE = -1;

    private final String location;
    private final Listener listener;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private volatile boolean cancelled;

    TrackLookup(String location, Listener listener) {
        this.location = location;
        this.listener = listener;
    }

    void start() {
        // Every call starts one more thread and one more lookup.
        new Thread(this, "TrackLookup").start();
    }

    void cancel() {
        cancelled = true;
    }

    @Override
    public void run() {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        TrackDetails details = null;
        String error = null;
        try {
            retriever.setDataSource(location);
            String artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
            String album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
            String genre = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE);
            // Details exist when at least one tag is found, and the missing ones become "": only
            // an artist gives (artist, "", ""). With no tags at all, the result is neither failed
            // nor has details.
            if (artist != null || album != null || genre != null)
                details = new TrackDetails(artist != null ? artist : "", album != null ? album : "", genre != null ? genre : "");
        } catch (RuntimeException e) {
            // String.valueOf turns a null message into "null", so a failure is marked even when it
            // has no message.
            error = String.valueOf(e.getMessage());
        } finally {
            try {
                retriever.release();
            } catch (IOException e) {
                // nothing is left to release
            }
        }
        final TrackLookupResult result = new TrackLookupResult(error != null, details);
        final String message = error;
        handler.post(new Runnable() {
            @Override
            public void run() {
                // Read on the main thread when the post runs, so a cancel made earlier on the main
                // thread stops both listener calls.
                if (!cancelled) {
                    if (message != null)
                        listener.onLookupError(message, ERROR_UNREADABLE);
                    listener.onLookupResult(result);
                }
            }
        });
    }
}
