package com.solmevio.matty;

import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * IntentService that writes the audio cache map registered under a file's name to that file in
 * the app's private files.
 */
public class AudioCacheSaver extends IntentService {

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Runs before any intent is handled, because a service started with startForegroundService
        // must call startForeground promptly.
        startInForeground(this);
    }

    /**
     * The cache's file services are started with startForegroundService, so each shows a
     * notification while it runs.
     */
    static void startInForeground(Service service) {
        // The cache file services all use this one notification id and the audio_cache channel.
        service.startForeground(R.id.audio_cache_notification, new NotificationCompat.Builder(service, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_sys_download).build());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null)
            return;
        String filename = intent.getStringExtra("com.solmevio.matty.extra.FILENAME");
        AudioCacheMap cacheMap = AudioCacheService.getCacheMap(filename);
        // Stays ERROR unless a registered map was saved. A name with no registered map writes
        // nothing.
        String event = "ERROR";
        if (cacheMap != null) {
            try {
                cacheMap.save(this, filename);
                event = "SAVED";
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        Intent broadcast = new Intent("com.solmevio.matty.AudioCacheSaver.broadcast." + event);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.solmevio.matty.extra.FILENAME", filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
