package com.solmevio.matty;

import android.content.Context;
import android.os.Environment;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The items of one audio cache file, keyed by the URL they are downloaded from, oldest first.
 * Past its capacity the oldest item is dropped and its downloaded file deleted.
 */
public class AudioCacheMap {

    /**
     * Called for each downloaded file dropped past capacity. deleted is what File.delete returned.
     */
    interface DeleteCallback {
        void onDeleted(String key, String toPath, boolean deleted);
    }

    /**
     * A map that holds nothing, for where there is no cache.
     */
    static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    AudioCacheProvider.StatusListener statusCallback;
    DeleteCallback deleteCallback;
    private final int capacity;
    /**
     * Insertion order is the age order that put evicts by. Putting an existing key again keeps its
     * place, since this LinkedHashMap orders by insertion, not access.
     */
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<>();

    AudioCacheMap(int capacity, DeleteCallback deleteCallback) {
        this.capacity = capacity;
        this.deleteCallback = deleteCallback;
    }

    /**
     * The item of the key, added as the newest when there is none.
     */
    private CacheItem item(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            put(key, item);
        }
        return item;
    }

    /**
     * Adds or replaces, then drops the oldest entries while the size exceeds capacity. With
     * capacity 3, a fourth key evicts the first. With capacity 0, as in EMPTY, the new item is
     * dropped at once.
     */
    private void put(String key, CacheItem item) {
        items.put(key, item);
        Iterator<Map.Entry<String, CacheItem>> oldest = items.entrySet().iterator();
        while (items.size() > capacity && oldest.hasNext()) {
            Map.Entry<String, CacheItem> dropped = oldest.next();
            // Removing through the iterator keeps the loop valid; items.remove here would throw
            // ConcurrentModificationException.
            oldest.remove();
            String path = dropped.getValue().path;
            // Only a cached item with a non-empty path gets its file deleted and the callback
            // told.
            if (dropped.getValue().cached && path.length() > 0) {
                boolean deleted = new File(path).delete();
                if (deleteCallback != null)
                    deleteCallback.onDeleted(dropped.getKey(), path, deleted);
            }
        }
    }

    /**
     * Listeners hear only real changes. A missing key is created first, which can evict the oldest
     * item.
     */
    synchronized void setState(String key, CacheItem.State state) {
        CacheItem item = item(key);
        if (item.state != state) {
            item.state = state;
            if (statusCallback != null)
                statusCallback.onStatusChanged(key, state);
        }
    }

    synchronized void setProgress(String key, int progress) {
        item(key).progress = progress;
    }

    /**
     * Progress is set before the state, so a listener that reads the item on the state change sees
     * the new progress.
     */
    synchronized void setProgressAndState(String key, int progress, CacheItem.State state) {
        setProgress(key, progress);
        setState(key, state);
    }

    synchronized void setCached(String key, boolean cached) {
        item(key).cached = cached;
    }

    synchronized void setPath(String key, String path) {
        item(key).path = path;
    }

    /**
     * A missing key gives CacheItem.empty() and, unlike the setters, adds nothing.
     */
    synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        return item != null ? item : CacheItem.empty();
    }

    synchronized boolean contains(String key) {
        return items.containsKey(key);
    }

    boolean isCached(String key) {
        return getItem(key).cached;
    }

    String getPath(String key) {
        return getItem(key).path;
    }

    CacheItem.State getState(String key) {
        return getItem(key).state;
    }

    /**
     * The downloaded file when the key is cached, else the key itself.
     */
    String getLocation(String key) {
        CacheItem item = getItem(key);
        return item.cached ? item.path : key;
    }

    /**
     * The folder on shared storage that holds the downloads.
     */
    String getDirectory() {
        return new File(Environment.getExternalStorageDirectory(), "Android/data/com.solmevio.matty/audio").getPath();
    }

    /**
     * A file in the directory, named from the key.
     */
    String makePath(String key) {
        return new File(getDirectory(), key.replaceAll("[^A-Za-z0-9._-]", "_")).getPath();
    }

    /**
     * Takes in the other map's items, except where this map holds a download of a key that the
     * other does not.
     */
    synchronized void merge(AudioCacheMap other) {
        // Holding other's lock keeps its items from changing while they are copied.
        synchronized (other) {
            for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
                CacheItem own = items.get(entry.getKey());
                // Other's item wins unless this map holds a download and other's item does not.
                // The item object itself is stored, so both maps then share it, and this map's
                // capacity can evict.
                if (own == null || !own.cached || entry.getValue().cached)
                    put(entry.getKey(), entry.getValue());
            }
        }
    }

    /**
     * Writes the items, oldest first, to a file of that name in the app's private files.
     */
    synchronized void save(Context context, String filename) throws IOException {
        // JSONException is rethrown as IOException, so callers handle one failure type.
        try {
            JSONArray json = new JSONArray();
            for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                CacheItem item = entry.getValue();
                json.put(new JSONObject().put("key", entry.getKey()).put("path", item.path).put("cached", item.cached)
                        .put("state", item.state.name()).put("progress", item.progress));
            }
            StorageUtils.writeText(context.openFileOutput(filename, Context.MODE_PRIVATE), json.toString());
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }

    /**
     * @throws java.io.FileNotFoundException when there is no such file
     */
    static AudioCacheMap load(Context context, String filename) throws IOException {
        // A loaded map takes the default size, not the size it was saved with. A file with more
        // entries keeps only its newest ones, and put deletes the downloads of the rest.
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
        try {
            JSONArray json = new JSONArray(StorageUtils.readText(context.openFileInput(filename)));
            for (int i = 0; i < json.length(); i++) {
                JSONObject entry = json.getJSONObject(i);
                CacheItem item = new CacheItem();
                item.path = entry.getString("path");
                item.cached = entry.getBoolean("cached");
                // An unknown state name throws IllegalArgumentException from valueOf, which is not
                // turned into IOException.
                item.state = CacheItem.State.valueOf(entry.getString("state"));
                item.progress = entry.getInt("progress");
                map.put(entry.getString("key"), item);
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
        return map;
    }
}
