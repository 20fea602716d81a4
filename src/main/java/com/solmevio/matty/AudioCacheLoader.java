/*
 * Reads a named audio cache file into a map on the service's worker thread, registers that map
 * with AudioCacheService under the same name, and broadcasts the outcome locally. The broadcast
 * action ends in LOADED, FILE_NOT_FOUND or ERROR. It carries the filename and the MERGE_AND_DELETE
 * flag back to the receiver.
 */
package com.solmevio.matty;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * IntentService that reads an audio cache file from the app's private files and registers its map
 * with AudioCacheService under the file's name before it reports LOADED.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null)
            return;
        String filename = intent.getStringExtra("com.solmevio.matty.extra.FILENAME");
        String event = "LOADED";
        // FileNotFoundException is caught before IOException because it is a kind of IOException.
        // That keeps a missing file apart from a read or JSON failure. On either failure nothing
        // is registered.
        try {
            AudioCacheService.registerCacheMap(filename, AudioCacheMap.load(this, filename));
        } catch (FileNotFoundException e) {
            event = "FILE_NOT_FOUND";
        } catch (IOException e) {
            e.printStackTrace();
            event = "ERROR";
        }
        Intent broadcast = new Intent("com.solmevio.matty.AudioCacheLoader.broadcast." + event);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.solmevio.matty.extra.FILENAME", filename);
        // The flag is only passed through, defaulting to false, so the receiver decides what to do
        // with the loaded map.
        broadcast.putExtra("com.solmevio.matty.extra.MERGE_AND_DELETE",
                intent.getBooleanExtra("com.solmevio.matty.extra.MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
