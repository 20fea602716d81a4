/*
 * Acts only on the SET_DOWNLOADED action. It marks one key of a named cache file as downloaded to
 * a given path, then writes that file. The map comes from AudioCacheService if one is registered
 * under the name. Otherwise it is read from the file, or started empty at the default size when
 * the file does not exist. A local broadcast ending in SAVED or ERROR then returns the key, the
 * path and the autoplay extras.
 */
package com.solmevio.matty;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * IntentService that records a finished download in the map of a cache file that is not the
 * current one: the map registered under that name, or else the one in its file, which is then
 * saved.
 */
public class AudioCacheUpdater extends IntentService {

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        AudioCacheSaver.startInForeground(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null || !"com.solmevio.matty.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction()))
            return;
        String filename = intent.getStringExtra("com.solmevio.matty.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.solmevio.matty.extra.KEY");
        String path = intent.getStringExtra("com.solmevio.matty.extra.PATH");
        String event = "SAVED";
        try {
            AudioCacheMap cacheMap = AudioCacheService.getCacheMap(filename);
            // A registered map is updated in place, so the change is seen in memory even when
            // saving below fails.
            if (cacheMap == null) {
                try {
                    cacheMap = AudioCacheMap.load(this, filename);
                } catch (FileNotFoundException e) {
                    // A missing file is not an error here: the item goes into a new map, and save
                    // below creates the file.
                    cacheMap = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
                }
            }
            // Path and cached are set before the state, so a status listener called from setState
            // already finds the item cached. A new key can push the oldest item past capacity and
            // delete its file.
            cacheMap.setPath(key, path);
            cacheMap.setCached(key, true);
            cacheMap.setState(key, CacheItem.State.DOWNLOADED);
            cacheMap.save(this, filename);
        } catch (IOException e) {
            e.printStackTrace();
            // Any load or save failure other than a missing file ends here, and the broadcast
            // reports ERROR.
            event = "ERROR";
        }
        Intent broadcast = new Intent("com.solmevio.matty.AudioCacheUpdater.broadcast." + event);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.solmevio.matty.extra.KEY", key);
        broadcast.putExtra("com.solmevio.matty.extra.PATH", path);
        broadcast.putExtra("com.solmevio.matty.extra.AUTOPLAY", intent.getBooleanExtra("com.solmevio.matty.extra.AUTOPLAY", false));
        broadcast.putExtra("com.solmevio.matty.extra.AUTOPLAY_INTENT", (PendingIntent) intent.getParcelableExtra("com.solmevio.matty.extra.AUTOPLAY_INTENT"));
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
