package com.solmevio.matty;

/**
 * One entry of an audio cache: where its file is, whether that file holds the download, and how
 * far the download has come.
 */
public class CacheItem {

    public enum State {
        READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR
    }

    /**
     * Starts with no file path, not cached, in READY state and at zero progress.
     */
    String path = "";
    boolean cached;
    State state = State.READY;
    int progress;

    /**
     * An item that is in no cache.
     */
    static CacheItem empty() {
        return new CacheItem();
    }
}
