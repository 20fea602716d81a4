package com.solmevio.matty;

/**
 * What a screen asks of the audio cache.
 */
public interface AudioCacheProvider {

    interface StatusListener {
        void onStatusChanged(String key, CacheItem.State state);
    }

    /**
     * The soundboard passes its cache file's name, not a full path.
     */
    void selectFile(String cacheFilePath);

    boolean requestDownload(String key);

    String getCacheLocation(String filePath);
}
