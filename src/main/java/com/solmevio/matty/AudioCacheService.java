/*
 * Keeps the audio cache map for the selected cache file and drives separate loader, saver,
 * downloader and updater services through intents. It reacts to their local broadcasts by updating
 * item states, rebroadcasting results and deciding when to save. A static registry keyed by cache
 * file path lets maps be handed between these parts. currentKey, loadingFilename and
 * savingFilename record which file is selected, loading and saving, so duplicate starts and stale
 * replies are ignored. Each queued download raises a foreground count that terminal broadcasts
 * lower again; at zero the map is saved if changed and the notification is removed. Whether a save
 * is due is decided by comparing the time of the last status change with the start of the last
 * confirmed save.
 */
package com.solmevio.matty;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements AudioCacheProvider {

    /**
     * Passed as the first constructor argument of every AudioCacheMap this service creates,
     * whether at field initialization, in onCreate or in switchCache.
     */
    static int getDefaultCacheSize() {
        return 1024;
    }

    /**
     * Number of queued downloads holding the foreground notification; startForegroundNotification
     * raises it and each terminal broadcast for a tracked or on-screen download lowers it, clamped
     * at zero.
     */
    private int foregroundCount;
    /**
     * Wall-clock milliseconds of the latest reported status change, load or merge; isChanged
     * compares it with lastSaveTime.
     */
    private long lastChangeTime;
    /**
     * Start time of the most recent save that the saver confirmed with SAVED for the file then in
     * flight.
     */
    private long lastSaveTime;
    /**
     * Taken when a save starts and copied into lastSaveTime only when that save is confirmed.
     */
    private long saveStartTime;

    /**
     * Calling startForeground again with the same notification id replaces the shown notification
     * rather than adding another, so concurrent downloads share one notification while the counter
     * records how many are outstanding.
     */
    private void startForegroundNotification(Notification notification) {
        this.foregroundCount++;
        this.startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Registers a map under its cache file path in the process-wide static map, so getCacheMap can
     * fetch it by path. A null map removes the entry, because ConcurrentHashMap accepts no null
     * values. A null or empty path does nothing.
     */
    public static void registerCacheMap(String filePath, AudioCacheMap cacheMap) {
        if (filePath != null && filePath.length() > 0) {
            // Created lazily on the first registration; until then getCacheMap returns null for
            // every path.
            if (cacheMaps == null)
                cacheMaps = new ConcurrentHashMap<>();
            if (cacheMaps != null) {
                if (cacheMap != null)
                    cacheMaps.put(filePath, cacheMap);
                else
                    cacheMaps.remove(filePath);
            }
        }
    }

    /**
     * Returns null for a null or empty path, before any map was registered, or when nothing is
     * registered under that exact path string.
     */
    public static AudioCacheMap getCacheMap(String filePath) {
        AudioCacheMap cacheMap = null;
        if (filePath != null && filePath.length() > 0) {
            if (cacheMaps != null)
                cacheMap = cacheMaps.get(filePath);
        }
        return cacheMap;
    }

    /**
     * Stores true under "notfound_" plus the path in this service's private preferences;
     * mergeAndDelete reads the same key and skips the file. apply writes to disk in the
     * background, but the in-memory preferences hold the new value at once, so a read right after
     * sees it.
     */
    private static void markNotFound(Context context, String filePath) {
        if (filePath != null && filePath.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + filePath, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Does nothing while a save of the same path is in flight, that is while savingFilename still
     * holds it; the saver receiver clears savingFilename on SAVED, CANCELLED or ERROR. The map is
     * registered under the path before the saver starts, so it can be found by path through
     * getCacheMap.
     */
    private void startSaver(String filePath, AudioCacheMap cacheMap) {
        if (filePath != null && filePath.length() > 0 && cacheMap != null && !filePath.equals(savingFilename)) {
            Intent intent = new Intent(this, AudioCacheSaver.class);
            registerCacheMap(filePath, cacheMap);
            intent.putExtra("com.solmevio.matty.extra.FILENAME", filePath);
            savingFilename = filePath;
            // Taken before the saver starts, so any status change stamped after this moment stays
            // newer than the lastSaveTime this save will produce, and is saved next time.
            saveStartTime = System.currentTimeMillis();
            // ContextCompat uses startForegroundService on Android O and later and plain
            // startService before.
            ContextCompat.startForegroundService(this, intent);
        }
    }

    /**
     * If no map is registered for the file, this installs a fresh map at once and starts the
     * loader. The loaded contents are merged in later, when LOADED arrives for the current key. If
     * a map already exists, it is adopted and this service's callbacks are attached to it. With
     * merge set, the items of the outgoing map are folded into the fresh or adopted map first.
     * Merging a map into itself is skipped.
     */
    private void switchCache(String filePath, boolean merge) {
        AudioCacheMap cacheMap = getCacheMap(filePath);
        if (cacheMap == null) {
            // The outgoing map is kept only as a merge source; this method does not unregister it
            // from its old path.
            AudioCacheMap outgoing = cache;
            cache = new AudioCacheMap(getDefaultCacheSize(), deleteCallback);
            if (merge && outgoing != null)
                cache.merge(outgoing);
            // The status callback is attached after the merge, so whatever the merge does happens
            // before this service's callback is in place; later changes are reported.
            cache.statusCallback = statusCallback;
            registerCacheMap(filePath, cache);
            // A load starts only on this branch; a map already registered under the path is
            // adopted as it stands, with no reload.
            startLoader(filePath);
        } else {
            cacheMap.deleteCallback = deleteCallback;
            cacheMap.statusCallback = statusCallback;
            if (merge && cache != null) {
                // Skipped when the registered map is already the current one, so a map is never
                // merged into itself.
                if (cacheMap != cache)
                    cacheMap.merge(cache);
            }
            cache = cacheMap;
        }
        // FileDownloaderReceiver compares AUDIO_CACHE_FILENAME with currentKey, so from here on
        // downloads queued for the previous file no longer count as on screen.
        currentKey = filePath;
    }

    /**
     * Ignores a null or empty path and a repeat request for the file already loading. The loader
     * receiver clears loadingFilename on LOADED, CANCELLED, FILE_NOT_FOUND or ERROR for that file,
     * after which the same file can be loaded again.
     */
    final void startLoader(String filePath) {
        if (filePath != null && filePath.length() > 0) {
            if (!filePath.equals(loadingFilename)) {
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra("com.solmevio.matty.extra.FILENAME", filePath);
                loadingFilename = filePath;
                // The loader is started with plain startService, unlike the saver and updater,
                // which use startForegroundService.
                startService(intent);
                // A pending key that this call now loads needs no second start after the running
                // save ends.
                if (filePath.equals(pendingKey))
                    pendingKey = "";
            }
        }
    }

    /**
     * Saves under currentKey only when a status change is newer than the last confirmed save.
     * lastSaveTime moves only when the saver reports SAVED for the file being saved, and then to
     * the time that save started, so a change made while it ran is saved next time.
     */
    private void saveIfChanged() {
        if (isChanged()) {
            startSaver(currentKey, cache);
        }
    }

    /**
     * Saves without checking isChanged; still subject to the in-flight check in startSaver.
     */
    private void saveCache(String filePath) {
        startSaver(filePath, cache);
    }

    /**
     * These setters delegate to the current map and do nothing once onDestroy has cleared it;
     * status changes the map reports come back through statusCallback.
     */
    public final void setItemProgress(String key, int progress) {
        if (cache != null) {
            cache.setProgress(key, progress);
        }
    }

    public final void setItemProgressState(String key, int progress, CacheItem.State state) {
        if (cache != null) {
            cache.setProgressAndState(key, progress, state);
        }
    }

    public final void setItemState(String key, CacheItem.State state) {
        if (cache != null) {
            cache.setState(key, state);
        }
    }

    public final void setItemFlag(String key, boolean flag) {
        if (cache != null) {
            cache.setCached(key, flag);
        }
    }

    /**
     * A null set means no download is tracked; the set is dropped to null whenever its last key is
     * removed, so null and empty mean the same.
     */
    final boolean isDownloading(String key) {
        return downloadingKeys != null && key != null && downloadingKeys.contains(key);
    }

    /**
     * Creates the set on first use; adding a key already present leaves it unchanged, so one key
     * is tracked once however often it is marked.
     */
    private void markDownloading(String key) {
        if (downloadingKeys == null)
            downloadingKeys = new ArraySet<String>();
        downloadingKeys.add(key);
    }

    /**
     * Shortcut for a plain download: no overwrite, no autoplay and no autoplay intent.
     */
    public final boolean requestDownload(String key) {
        return download(key, false, false, null);
    }

    /**
     * Returns true if the key is already downloading, is already cached on disk, or has just been
     * queued. It returns false if there is no cache, the key is empty, or storage is unavailable.
     * The foreground notification is started only for a download that is queued, whose terminal
     * broadcast releases it.
     */
    public final boolean download(String key, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        // A repeated request for a key already in flight returns early, so it neither queues a
        // second download nor raises foregroundCount again.
        if (isDownloading(key))
            return true;
        if (cache != null) {
            if (key != null && key.length() > 0) {
                // With overwrite set the cached-file shortcut is skipped and a new download is
                // queued.
                if (!overwrite && cache.isCached(key)) {
                    String toPath = cache.getPath(key);
                    File downloadFile = new File(toPath);
                    // A key marked cached whose file has vanished falls through to a fresh
                    // download rather than being reported as ready.
                    if (downloadFile.exists()) {
                        cache.setState(key, CacheItem.State.READY);
                        broadcastAlreadyInCache(key, toPath);
                        return true;
                    }
                }
                // When storage is unavailable nothing is queued and false is returned, with the
                // item state untouched and no notification started.
                if (StorageUtils.isAvailable()) {
                    {
                        // The shared builder may still hold the file name from an earlier progress
                        // update, so the text is reset to empty for the new download.
                        Notification note = getNotificationBuilder().setContentText("").build();
                        startForegroundNotification(note);
                    }
                    // QUEUED is one of the two states cancelDownload accepts; it holds until the
                    // downloader reports DOWNLOADING.
                    cache.setState(key, CacheItem.State.QUEUED);
                    File cacheDirectory = new File(this.cache.getDirectory());
                    // Creates the cache directory and any missing parents before the downloader
                    // writes into it.
                    cacheDirectory.mkdirs();
                    {
                        // The new target path is stored on the item and read back, so the intent
                        // carries the same path the map holds.
                        String toPath = cache.makePath(key);
                        cache.setPath(key, toPath);
                        Intent intent = new Intent(this, FileDownloader.class);
                        intent.putExtra("com.solmevio.matty.extra.FROM_URI", key);
                        intent.putExtra("com.solmevio.matty.extra.TO_PATH", cache.getPath(key));
                        intent.putExtra("com.solmevio.matty.extra.ACCEPT_HEADER", "audio/*");
                        intent.putExtra("com.solmevio.matty.extra.AUTOPLAY", autoplay);
                        // The current cache file travels with the download; FileDownloaderReceiver
                        // compares it with currentKey to tell whether a reply belongs to the file
                        // still selected.
                        intent.putExtra("com.solmevio.matty.extra.AUDIO_CACHE_FILENAME", currentKey);
                        intent.putExtra("com.solmevio.matty.extra.TIMESTAMP", System.currentTimeMillis());
                        if (autoplayIntent != null)
                            intent.putExtra("com.solmevio.matty.extra.AUTOPLAY_INTENT", autoplayIntent);
                        intent.putExtra("com.solmevio.matty.extra.OVERWRITE", false);
                        ArrayList<String> unacceptableMimeTypes = new ArrayList<String>();
                        unacceptableMimeTypes.add("text/html");
                        intent.putStringArrayListExtra("com.solmevio.matty.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
                        startService(intent);
                    }
                    // The key is tracked only after the downloader is started; together with the
                    // foreground count raised above, one terminal broadcast for the key releases
                    // both.
                    markDownloading(key);
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Sent instead of DOWNLOADED when no download was needed, with the same FROM_URI and TO_PATH
     * extras.
     */
    private void broadcastAlreadyInCache(String fromURI, String toPath) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.solmevio.matty.AudioCache.broadcast.ALREADY_IN_CACHE");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.solmevio.matty.extra.FROM_URI", fromURI);
        broadcast.putExtra("com.solmevio.matty.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Returns an empty string once onDestroy has cleared the map.
     */
    public final String getCacheDirectory() {
        if (cache != null)
            return cache.getDirectory();
        return "";
    }

    /**
     * Example: a change stamped 5000 after a confirmed save that started at 4000 gives 5000 >
     * 4000, so a save is due; once a save started at 6000 is confirmed, 5000 > 6000 is false.
     * Equal times count as unchanged.
     */
    private boolean isChanged() {
        return lastChangeTime > lastSaveTime;
    }

    /**
     * Reports deletions the map performs itself: DELETED on success, otherwise ERROR with a
     * message naming the path.
     */
    private AudioCacheMap.DeleteCallback deleteCallback = new AudioCacheMap.DeleteCallback() {
        @Override
        public void onDeleted(String key, String toPath, boolean deleted) {
            if (deleted)
                broadcastDeleted(key, toPath);
            else
                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, toPath));
        }
    };

    /**
     * Instance field initializers run in textual order, so deleteCallback above is already set
     * here; statusCallback, declared below, is still null at this point and is attached in
     * onCreate.
     */
    private AudioCacheMap cache = new AudioCacheMap(getDefaultCacheSize(), deleteCallback);

    // Marks the cache as changed and forwards item status changes as broadcasts
    private AudioCacheProvider.StatusListener statusCallback = new AudioCacheProvider.StatusListener() {
        @Override
        public void onStatusChanged(String key, CacheItem.State state) {
            // Every reported change, whatever its state, counts as unsaved work for saveIfChanged.
            lastChangeTime = System.currentTimeMillis();
            Intent broadcast = new Intent();
            broadcast.setAction("com.solmevio.matty.AudioCache.broadcast.STATUS_CHANGE");
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            // STATUS carries the enum constant name and FILE the item key.
            broadcast.putExtra("com.solmevio.matty.extra.STATUS", state.name());
            broadcast.putExtra("com.solmevio.matty.extra.FILE", key);
            broadcastManager.sendBroadcast(broadcast);
            // The listener, when set, hears the change after the broadcast has been sent.
            if (listener != null)
                listener.onStatusChanged(key, state);
        }
    };

    /**
     * Built once and reused; callers set content text and progress on the same builder, so values
     * carry over between uses unless overwritten. setOnlyAlertOnce keeps repeated progress updates
     * from alerting again.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            // Uses the "audio_cache" channel created in onCreate on Android O and later;
            // NotificationCompat ignores the channel id on older versions.
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                .setContentTitle(getString(R.string.status_downloading))
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setTicker("")
                .setOnlyAlertOnce(true)
                .setOngoing(true)
                .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Keys of downloads this service queued or saw start and has not yet seen end.
     */
    private Set<String> downloadingKeys;

    /**
     * The cache file whose map is current; empty until selectFile picks one, and used as the
     * fallback for SAVE_CACHE and LOAD_CACHE.
     */
    private String currentKey = "";
    /**
     * When non-empty, a file to load once the running save ends; the saver receiver starts its
     * loader on any terminal reply and clears it.
     */
    private String pendingKey = "";

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast this service sends and receives goes through the in-process
        // LocalBroadcastManager, so none leaves the app.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        notificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);

        // Notification channels exist only from Android O; creating a channel whose id already
        // exists does not fail.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            // VISIBILITY_SECRET keeps the download notification off the lock screen.
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // A missing map or the EMPTY sentinel is replaced with a fresh map, so the setters and
        // receivers have a real map to write to.
        if (cache == null || cache == AudioCacheMap.EMPTY)
            cache = new AudioCacheMap(getDefaultCacheSize(), deleteCallback);
        // statusCallback could not be attached at field initialization because it is declared
        // after cache.
        cache.statusCallback = statusCallback;

        // Each receiver is registered only when its field is null, so a repeated onCreate does not
        // register it twice; onDestroy unregisters each and nulls the field.
        if (fileDownloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.solmevio.matty.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.solmevio.matty.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.solmevio.matty.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.solmevio.matty.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.solmevio.matty.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            fileDownloaderReceiver = new FileDownloaderReceiver();
            if (fileDownloaderReceiver != null)
                broadcastManager.registerReceiver(fileDownloaderReceiver, filter);
        }
        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.solmevio.matty.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.solmevio.matty.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.solmevio.matty.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, filter);
                // Starting with no save recorded in flight lets the first startSaver for any path
                // go through.
                savingFilename = "";
            }
        }
        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.solmevio.matty.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.solmevio.matty.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.solmevio.matty.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.solmevio.matty.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, filter);
                // Likewise no load is recorded in flight, so the first startLoader goes through.
                loadingFilename = "";
            }
        }
        // The updater's replies close out downloads that finished for a cache file other than the
        // selected one.
        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.solmevio.matty.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.solmevio.matty.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.solmevio.matty.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null)
                broadcastManager.registerReceiver(updaterReceiver, filter);
        }
    }

    @Override
    public void onDestroy() {
        // Receivers are removed first, so no late broadcast touches the map while it is being
        // detached below.
        if (fileDownloaderReceiver != null) {
            broadcastManager.unregisterReceiver(fileDownloaderReceiver);
            fileDownloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            // Clearing savingFilename before saveIfChanged lets the final save start even if a
            // save of the same file was still in flight.
            savingFilename = "";
        }
        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }
        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // Must run while cache is still set, since startSaver saves the current map; startSaver
        // also registers it by path, so it stays reachable through getCacheMap after this service
        // drops it.
        saveIfChanged();
        if (cache != null) {
            // Detaching the callbacks keeps a map still held in the static registry from calling
            // back into this destroyed service.
            cache.statusCallback = null;
            cache.deleteCallback = null;
        }
        cache = null;
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onTaskRemoved(final Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START only brings the service up; every other action is matched exactly, and unknown
        // actions are ignored.
        String action = intent.getAction();
        if (!action.equals("com.solmevio.matty.AudioCache.action.START")) {
            if (action.equals("com.solmevio.matty.AudioCache.action.SAVE_CACHE")) {
                String filePath = intent.getStringExtra("com.solmevio.matty.extra.FILENAME");
                // An absent or empty FILENAME falls back to the current file; if both are empty,
                // startSaver rejects the path and nothing is saved.
                if (filePath == null || filePath.length() == 0) {
                    if (currentKey != null && currentKey.length() > 0)
                        filePath = currentKey;
                }
                // Without ONLY_IF_CHANGED the save always starts; with it, only when a change is
                // newer than the last confirmed save.
                if (!intent.getBooleanExtra("com.solmevio.matty.extra.ONLY_IF_CHANGED", false) || isChanged())
                    saveCache(filePath);
            } else
            if (action.equals("com.solmevio.matty.AudioCache.action.LOAD_CACHE")) {
                String filePath = intent.getStringExtra("com.solmevio.matty.extra.FILENAME");
                if (filePath == null || filePath.length() == 0) {
                    if (currentKey != null && currentKey.length() > 0)
                        filePath = currentKey;
                }
                // Same fallback; startLoader then ignores an empty path or the file already
                // loading.
                startLoader(filePath);
            } else
            if (action.equals("com.solmevio.matty.AudioCache.action.SET_ITEM")) {
                // nothing to do
            } else
            if (action.equals("com.solmevio.matty.AudioCache.action.DOWNLOAD")) {
                // The boolean result is not sent back to the caller; outcomes arrive as
                // broadcasts.
                download(intent.getStringExtra("com.solmevio.matty.extra.FROM_URI"), intent.getBooleanExtra("com.solmevio.matty.extra.OVERWRITE", false), intent.getBooleanExtra("com.solmevio.matty.extra.AUTOPLAY", false), intent.getParcelableExtra("com.solmevio.matty.extra.AUTOPLAY_INTENT"));
            } else
            if (action.equals("com.solmevio.matty.AudioCache.action.DELETE")) {
                deleteCachedFile(intent.getStringExtra("com.solmevio.matty.extra.FROM_URI"));
            }
        }
        // START_NOT_STICKY: if the process is killed, the system does not recreate the service
        // until something starts it again.
        return START_NOT_STICKY;
    }

    /**
     * Each broadcast helper adds CATEGORY_DEFAULT, the category this service's own filters also
     * require.
     */
    final void broadcastDownloaded(String fromURI, String toPath) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.solmevio.matty.AudioCache.broadcast.DOWNLOADED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.solmevio.matty.extra.FROM_URI", fromURI);
        broadcast.putExtra("com.solmevio.matty.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * CANCELLED names the file in FILENAME and is sent for both cancelled loads and cancelled
     * saves.
     */
    final void broadcastCancelled(String filename) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.solmevio.matty.AudioCache.broadcast.CANCELLED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.solmevio.matty.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(broadcast);
    }

    void broadcastDownloading(String fromURI, String toPath) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.solmevio.matty.AudioCache.broadcast.DOWNLOADING");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.solmevio.matty.extra.FROM_URI", fromURI);
        broadcast.putExtra("com.solmevio.matty.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(broadcast);
    }

    final void broadcastDeleted(String fromURI, String toPath) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.solmevio.matty.AudioCache.broadcast.DELETED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.solmevio.matty.extra.FROM_URI", fromURI);
        broadcast.putExtra("com.solmevio.matty.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * The generic ERROR carries an empty FILE extra and no ERROR_MESSAGE; it is used when a reply
     * gives no message.
     */
    final void broadcastError() {
        Intent broadcast = new Intent();
        broadcast.setAction("com.solmevio.matty.AudioCache.broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.solmevio.matty.extra.FILE", "");
        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Sent after the current map has taken in a loaded file, or after a merge-and-delete has
     * finished.
     */
    final void broadcastLoaded(String filename) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.solmevio.matty.AudioCache.broadcast.LOADED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.solmevio.matty.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * The two ERROR forms can be told apart by whether ERROR_MESSAGE is present.
     */
    final void broadcastErrorMessage(String fromURI, String message) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.solmevio.matty.AudioCache.broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.solmevio.matty.extra.ERROR_MESSAGE", message);
        broadcast.putExtra("com.solmevio.matty.extra.FILE", fromURI);
        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Three cases. Selecting the current file does nothing. Selecting a different file while one
     * is selected registers and saves the current map under its key, then adopts or loads the new
     * file's map without merging, so items stay with their own file. Selecting a file when none
     * was selected yet merges the items gathered so far into the new file's map. With no map at
     * all, only the switch without merge runs.
     */
    public final void selectFile(String cacheFilePath) {
        if (cacheFilePath.length() > 0) {
            if (cache != null) {
                if (!cacheFilePath.equals(currentKey)) {
                    if (currentKey != null && currentKey.length() > 0) {
                        registerCacheMap(currentKey, cache);
                        // The save runs against the old map; the switch below replaces this
                        // service's reference but this method does not change the old map.
                        saveCache(currentKey);
                    } else {
                        switchCache(cacheFilePath, true);
                        return;
                    }
                } else
                    return;
            }
            switchCache(cacheFilePath, false);
        }
    }

    /**
     * Falls back to CacheItem.empty() once the map is gone, so callers get an item rather than
     * null.
     */
    public final CacheItem getCacheItem(String key) {
        if (cache != null)
            return cache.getItem(key);
        else
            return CacheItem.empty();
    }

    public final boolean hasItem(String filePath) {
        if (cache != null)
            return cache.contains(filePath);
        else
            return false;
    }

    public final boolean isCached(String filePath) {
        if (cache != null)
            return cache.isCached(filePath);
        else
            return false;
    }

    /**
     * This and getCacheLocation return an empty string when there is no map.
     */
    public final String getCachePath(String filePath) {
        if (cache != null)
            return cache.getPath(filePath);
        else
            return "";
    }

    public final String getCacheLocation(String filePath) {
        if (cache != null)
            return cache.getLocation(filePath);
        else
            return "";
    }

    /**
     * Returns true whenever the key is marked cached and storage is available, even when nothing
     * is deleted because the path is empty or the file is already gone. The outcome of a real
     * deletion arrives later as DELETED or ERROR.
     */
    public final boolean deleteCachedFile(final String key) {
        if (cache != null && key != null && key.length() > 0) {
            if (StorageUtils.isAvailable()) {
                if (cache.isCached(key)) {
                    final String toPath = cache.getPath(key);
                    if (toPath != null && toPath.length() > 0) {
                        final File file = new File(toPath);
                        // An existing file is deleted through DeleteFileTask, whose callback
                        // updates the item and reports the result.
                        if (file.exists()) {
                            new DeleteFileTask(new DeleteFileTask.Callback() {
                                @Override
                                public void onResult(boolean deleted) {
                                    if (deleted) {
                                        // This callback runs after the deletion finishes and uses
                                        // whatever map is current at that moment, if any: the
                                        // service may have been destroyed meanwhile.
                                        if (cache != null) {
                                            cache.setCached(key, false);
                                            cache.setState(key, CacheItem.State.READY);
                                        }
                                        broadcastDeleted(key, toPath);
                                    } else
                                        broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, toPath));
                                }
                            }).execute(toPath);
                        } else {
                            // A file already missing needs no deletion, so the item is reset at
                            // once and no broadcast is sent.
                            cache.setCached(key, false);
                            cache.setState(key, CacheItem.State.READY);
                        }
                    }
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Acts only while the item is QUEUED or DOWNLOADING; other states, empty keys and a missing
     * map are ignored. The state does not change here; FileDownloaderReceiver sets CANCELLED if a
     * CANCELLED broadcast comes back.
     */
    public final void cancelDownload(String key) {
        if (cache != null && key != null && key.length() > 0) {
            CacheItem.State state = cache.getState(key);
            if (state == CacheItem.State.QUEUED || state == CacheItem.State.DOWNLOADING) {
                // The cancel intent names the download by the same FROM_URI key it was started
                // with, plus the current cache file.
                Intent intent = new Intent("com.solmevio.matty.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
                intent.putExtra("com.solmevio.matty.extra.FROM_URI", key);
                intent.putExtra("com.solmevio.matty.extra.TIMESTAMP", System.currentTimeMillis());
                intent.putExtra("com.solmevio.matty.extra.AUDIO_CACHE_FILENAME", currentKey);
                startService(intent);
            }
        }
    }

    /**
     * Asks the loader to load another cache file flagged MERGE_AND_DELETE; the loader receiver
     * then folds the current map into that file's map, adopts it for the current file, deletes the
     * old file and flags it not found. Skipped for an empty path, for the current file and for a
     * file already flagged not found.
     */
    public final void mergeAndDelete(String filePath) {
        if (filePath.length() == 0) {
            return;
        }
        boolean fileNotFound = false;
        {
            if (filePath.length() > 0) {
                SharedPreferences prefs = getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
                if (prefs != null)
                    fileNotFound = prefs.getBoolean("notfound_" + filePath, false);
            }
        }
        if (fileNotFound != false || filePath.equals(currentKey))
            return;
        {
            // loadingFilename is left alone, so this load neither blocks nor is blocked by a
            // normal load; its replies are told apart by the MERGE_AND_DELETE extra.
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.solmevio.matty.extra.FILENAME", filePath);
            intent.putExtra("com.solmevio.matty.extra.MERGE_AND_DELETE", true);
            startService(intent);
        }
    }

    /**
     * Shared by every instance in the process and keyed by cache file path.
     */
    private static Map<String, AudioCacheMap> cacheMaps;

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes the system call onRebind when a client binds again after all
        // clients unbound.
        return true;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind returns a new binder wrapping this instance.
        return new ServiceBinder<AudioCacheService>(this);
    }

    LocalBroadcastManager broadcastManager;
    private NotificationManager notificationManager;
    /**
     * Optional extra status listener, called by statusCallback after each broadcast.
     */
    private AudioCacheProvider.StatusListener listener;

    /**
     * Handles loader replies. Merge-and-delete replies are recognised by the MERGE_AND_DELETE
     * extra; others are matched against currentKey and loadingFilename, so replies for a file no
     * longer wanted are dropped.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.solmevio.matty.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filePath = intent.getStringExtra("com.solmevio.matty.extra.FILENAME");
                if (filePath != null && filePath.length() > 0) {
                    if (intent.getBooleanExtra("com.solmevio.matty.extra.MERGE_AND_DELETE", false)) {
                        boolean switched = false;
                        // The other file's map must be registered under its path; if it is not,
                        // nothing is merged, deleted or flagged, and no LOADED is sent.
                        if (filePath != null && filePath.length() > 0 && !filePath.equals(currentKey)) {
                            AudioCacheMap cacheMap = getCacheMap(filePath);
                            if (cacheMap != null) {
                                cacheMap.deleteCallback = deleteCallback;
                                cacheMap.statusCallback = statusCallback;
                                // The current map's items are folded into the other file's map,
                                // which then serves the current file; this service stops holding
                                // the old current map.
                                if (cacheMap != cache && cache != null) {
                                    cacheMap.merge(cache);
                                }
                                cache = cacheMap;
                                // the merged map now serves the current file
                                registerCacheMap(currentKey, cache);
                                switched = true;
                            }
                        }
                        if (switched) {
                            {
                                // getFileStreamPath resolves the name inside the app's private
                                // files directory and throws IllegalArgumentException for a name
                                // containing a path separator.
                                File downloadFile = getFileStreamPath(filePath);
                                final String toPath = downloadFile.getAbsolutePath();
                                if (downloadFile.exists()) {
                                    new DeleteFileTask(new DeleteFileTask.Callback() {
                                        @Override
                                        public void onResult(boolean deleted) {
                                            // the result is not needed
                                        }
                                    }).execute(toPath);
                                }
                            }
                            // Flagged so mergeAndDelete never asks to merge this file again.
                            markNotFound(AudioCacheService.this, filePath);
                            if (filePath != null && filePath.length() > 0) {
                                // The old path's registry entry is dropped, so a later switch to
                                // that path starts a fresh load.
                                if (cacheMaps != null)
                                    cacheMaps.remove(filePath);
                            }
                            // Stamped so the merged map counts as changed and the next
                            // saveIfChanged writes it under the current file.
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filePath);
                        }
                    } else
                    if (filePath.equals(currentKey)) {
                        // For the current file, switchCache with merge adopts the map registered
                        // under that path and folds the present map into it, unless they are the
                        // same map.
                        switchCache(filePath, true);
                        if (filePath.equals(pendingKey))
                            pendingKey = "";
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(filePath);
                        // Cleared last, so a later load of the same file is allowed again.
                        loadingFilename = "";
                    } else
                    if (filePath.equals(loadingFilename))
                        loadingFilename = "";
                }
            } else
            if ("com.solmevio.matty.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filePath = intent.getStringExtra("com.solmevio.matty.extra.FILENAME");
                // Replies for a file other than the one loading are ignored.
                if (filePath != null && filePath.equals(loadingFilename)) {
                    broadcastCancelled(filePath);
                    loadingFilename = "";
                }
            } else
            if ("com.solmevio.matty.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filePath = intent.getStringExtra("com.solmevio.matty.extra.FILENAME");
                // For merge-and-delete a missing file is only flagged, so it is not requested
                // again; no error is broadcast.
                if (intent.getBooleanExtra("com.solmevio.matty.extra.MERGE_AND_DELETE", false)) {
                    markNotFound(AudioCacheService.this, filePath);
                } else
                if (filePath != null && filePath.equals(loadingFilename)) {
                    broadcastError();
                    loadingFilename = "";
                }
            } else
            if ("com.solmevio.matty.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filePath = intent.getStringExtra("com.solmevio.matty.extra.FILENAME");
                // Errors from merge-and-delete loads are ignored.
                if (!intent.getBooleanExtra("com.solmevio.matty.extra.MERGE_AND_DELETE", false)) {
                    if (filePath != null && filePath.equals(loadingFilename)) {
                        broadcastError();
                        loadingFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Handles replies from the updater for downloads recorded under another cache file; tracked
     * keys are released and the foreground count lowered in the same way as in
     * FileDownloaderReceiver.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.solmevio.matty.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.solmevio.matty.extra.KEY");
                if (key != null && key.length() > 0) {
                    String path = intent.getStringExtra("com.solmevio.matty.extra.PATH");
                    // The autoplay PendingIntent arrives among the extras copied from the
                    // downloader's broadcast and is sent before the bookkeeping.
                    if (intent.getBooleanExtra("com.solmevio.matty.extra.AUTOPLAY", false)) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.solmevio.matty.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch(PendingIntent.CanceledException cx) {
                                // the autoplay target is no longer available
                            }
                        }
                    }
                    // Only a key still tracked as downloading lowers foregroundCount, so a
                    // duplicate reply for the same key cannot lower it twice.
                    if (isDownloading(key)) {
                        if (downloadingKeys != null) {
                            downloadingKeys.remove(key);
                            if (downloadingKeys.isEmpty())
                                downloadingKeys = null;
                        }
                        broadcastDownloaded(key, path);
                        foregroundCount--;
                        // When the last outstanding download ends, unsaved changes are saved and
                        // stopForeground(true) removes the notification.
                        if (foregroundCount <= 0) {
                            foregroundCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    } else
                        broadcastDownloaded(key, path);
                }
            } else
            if ("com.solmevio.matty.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                // Cancel and error only release tracking and the foreground count; no broadcast is
                // sent for them here.
                String key = intent.getStringExtra("com.solmevio.matty.extra.KEY");
                if (key != null && key.length() > 0) {
                    if (isDownloading(key)) {
                        if (downloadingKeys != null) {
                            downloadingKeys.remove(key);
                            if (downloadingKeys.isEmpty())
                                downloadingKeys = null;
                        }
                        foregroundCount--;
                        if (foregroundCount <= 0) {
                            foregroundCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            } else
            if ("com.solmevio.matty.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.solmevio.matty.extra.KEY");
                if (key != null && key.length() > 0) {
                    if (isDownloading(key)) {
                        if (downloadingKeys != null) {
                            downloadingKeys.remove(key);
                            if (downloadingKeys.isEmpty())
                                downloadingKeys = null;
                        }
                        foregroundCount--;
                        if (foregroundCount <= 0) {
                            foregroundCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    private AudioCacheLoaderReceiver loaderReceiver;
    private FileDownloaderReceiver fileDownloaderReceiver;

    /**
     * Handles downloader broadcasts. A reply counts as on screen when its AUDIO_CACHE_FILENAME
     * equals currentKey; otherwise it is applied only if the current map holds the key.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean onScreen = false;
            {
                String filename = intent.getStringExtra("com.solmevio.matty.extra.AUDIO_CACHE_FILENAME");
                // Example: a download queued while file A was selected reports A; after selectFile
                // switched to B, onScreen is false and the result is passed on to the updater for
                // A.
                if (filename != null && filename.equals(currentKey))
                    onScreen = true;
            }
            if ("com.solmevio.matty.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromURI = intent.getStringExtra("com.solmevio.matty.extra.FROM_URI");
                if (fromURI != null && fromURI.length() > 0) {
                    if (onScreen || cache.contains(fromURI)) {
                        String toPath = intent.getStringExtra("com.solmevio.matty.extra.TO_PATH");
                        cache.setState(fromURI, CacheItem.State.DOWNLOADING);
                        // Tracks the key even for a download this instance did not queue;
                        // foregroundCount is not raised here.
                        markDownloading(fromURI);
                        broadcastDownloading(fromURI, toPath);
                    }
                }
            }
            if ("com.solmevio.matty.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromURI = intent.getStringExtra("com.solmevio.matty.extra.FROM_URI");
                if (fromURI != null && fromURI.length() > 0) {
                    if (onScreen || cache.contains(fromURI)) {
                        String toPath = intent.getStringExtra("com.solmevio.matty.extra.TO_PATH");
                        cache.setCached(fromURI, true);
                        cache.setState(fromURI, CacheItem.State.DOWNLOADED);
                        if (intent.getBooleanExtra("com.solmevio.matty.extra.AUTOPLAY", false)) {
                            PendingIntent autoplayIntent = intent.getParcelableExtra("com.solmevio.matty.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                } catch(PendingIntent.CanceledException cx) {
                                    // the autoplay target is no longer available
                                }
                            }
                        }
                        // An on-screen reply also lowers the count, covering a download for the
                        // current file that was not tracked; the clamp at zero absorbs a release
                        // without a matching start.
                        if (isDownloading(fromURI) || onScreen) {
                            if (downloadingKeys != null) {
                                downloadingKeys.remove(fromURI);
                                if (downloadingKeys.isEmpty())
                                    downloadingKeys = null;
                            }
                            broadcastDownloaded(fromURI, toPath);
                            foregroundCount--;
                            if (foregroundCount <= 0) {
                                foregroundCount = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        } else
                            broadcastDownloaded(fromURI, toPath);
                    }
                    if (!onScreen) {
                        // the download belongs to another cache file: let the updater record it there
                        Intent updateIntent = null;
                        // The updater gets every extra of the downloader's broadcast plus
                        // AUDIO_CACHE_FILENAME, KEY and PATH, which AudioCacheUpdaterReceiver
                        // later reads.
                        String filePath = intent.getStringExtra("com.solmevio.matty.extra.AUDIO_CACHE_FILENAME"),
                               toPath = intent.getStringExtra("com.solmevio.matty.extra.TO_PATH");
                        // All three values must be non-empty; otherwise the download is recorded
                        // nowhere else.
                        if (filePath != null && !filePath.isEmpty()) {
                            if (fromURI != null && !fromURI.isEmpty()) {
                                if (toPath != null && !toPath.isEmpty()) {
                                    updateIntent = new Intent("com.solmevio.matty.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                                    if (intent != null)
                                        updateIntent.putExtras(intent.getExtras());
                                    updateIntent.putExtra("com.solmevio.matty.extra.AUDIO_CACHE_FILENAME", filePath);
                                    updateIntent.putExtra("com.solmevio.matty.extra.KEY", fromURI);
                                    updateIntent.putExtra("com.solmevio.matty.extra.PATH", toPath);
                                    ContextCompat.startForegroundService(AudioCacheService.this, updateIntent);
                                }
                            }
                        }
                    }
                }
            } else
            if ("com.solmevio.matty.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromURI = intent.getStringExtra("com.solmevio.matty.extra.FROM_URI");
                if (fromURI != null && fromURI.length() > 0) {
                    if (onScreen || cache.contains(fromURI)) {
                        // Missing byte counts default to 0.
                        long progressBytes = intent.getLongExtra("com.solmevio.matty.extra.PROGRESS_BYTES", 0);
                        long totalBytes = intent.getLongExtra("com.solmevio.matty.extra.TOTAL_BYTES", 0);
                        String toPath = intent.getStringExtra("com.solmevio.matty.extra.TO_PATH"), name = "";
                        if (toPath != null) {
                            // Example: "/data/cache/song.mp3" has its last slash at index 11, so
                            // name becomes "song.mp3"; a path with neither slash nor backslash is
                            // shown whole.
                            int cut = toPath.lastIndexOf('/');
                            if (cut < 0)
                                cut = toPath.lastIndexOf('\\');
                            if (cut >= 0) {
                                ++ cut;
                                name = toPath.substring(cut);
                            } else
                                name = toPath;
                        }
                        // Shows a determinate bar of progressBytes out of totalBytes with the file
                        // name as text.
                        Notification note = getNotificationBuilder()
                            .setContentText(name)
                            .setProgress((int)totalBytes, (int)progressBytes, false)
                            .build();
                        // Uses the same id as startForeground, so each update replaces the
                        // foreground notification.
                        notificationManager.notify(R.id.audio_download_notification, note);
                    }
                }
            } else
            if ("com.solmevio.matty.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromURI = intent.getStringExtra("com.solmevio.matty.extra.FROM_URI");
                if (fromURI != null && fromURI.length() > 0) {
                    if (onScreen || cache.contains(fromURI)) {
                        cache.setState(fromURI, CacheItem.State.CANCELLED);
                        // The count is lowered only for a tracked or on-screen download, then
                        // clamped at zero as in the other terminal cases.
                        if (onScreen || isDownloading(fromURI)) {
                            if (downloadingKeys != null) {
                                downloadingKeys.remove(fromURI);
                                if (downloadingKeys.isEmpty())
                                    downloadingKeys = null;
                            }
                            foregroundCount--;
                            if (foregroundCount <= 0) {
                                foregroundCount = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            } else
            if ("com.solmevio.matty.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromURI = intent.getStringExtra("com.solmevio.matty.extra.FROM_URI");
                if (fromURI != null && fromURI.length() > 0) {
                    // The downloader's message is placed in ERROR_MESSAGE and the item in FILE.
                    if (onScreen || cache.contains(fromURI)) {
                        // The item keeps the ERROR state; a non-empty message is rebroadcast with
                        // the item, otherwise the generic ERROR is sent.
                        cache.setState(fromURI, CacheItem.State.ERROR);
                        String message = intent.getStringExtra("com.solmevio.matty.extra.ERROR_MESSAGE");
                        if (message != null && message.length() > 0)
                            broadcastErrorMessage(fromURI, message);
                        else
                            broadcastError();
                        if (onScreen || isDownloading(fromURI)) {
                            if (downloadingKeys != null) {
                                downloadingKeys.remove(fromURI);
                                if (downloadingKeys.isEmpty())
                                    downloadingKeys = null;
                            }
                            foregroundCount--;
                            if (foregroundCount <= 0) {
                                foregroundCount = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }

    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * Replies count only when FILENAME matches the save in flight; replies for other files are
     * ignored. Each terminal reply clears the in-flight name and starts any pending load.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.solmevio.matty.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filePath = intent.getStringExtra("com.solmevio.matty.extra.FILENAME");
                if (filePath != null && filePath.equals(savingFilename)) {
                    // Only SAVED moves lastSaveTime, and only to when that save started; CANCELLED
                    // and ERROR leave it, so isChanged stays true and the next saveIfChanged tries
                    // again.
                    lastSaveTime = saveStartTime;
                    broadcastSaved(filePath);
                    savingFilename = "";
                    // A pending file is loaded only after the running save has ended, whatever the
                    // outcome.
                    if (pendingKey != null && pendingKey.length() > 0) {
                        startLoader(pendingKey);
                        pendingKey = "";
                    }
                }
            } else
            if ("com.solmevio.matty.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filePath = intent.getStringExtra("com.solmevio.matty.extra.FILENAME");
                if (filePath != null && filePath.equals(savingFilename)) {
                    broadcastCancelled(filePath);
                    savingFilename = "";
                    if (pendingKey != null && pendingKey.length() > 0) {
                        startLoader(pendingKey);
                        pendingKey = "";
                    }
                }
            } else
            if ("com.solmevio.matty.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filePath = intent.getStringExtra("com.solmevio.matty.extra.FILENAME");
                if (filePath != null && filePath.equals(savingFilename)) {
                    broadcastError();
                    savingFilename = "";
                    if (pendingKey != null && pendingKey.length() > 0) {
                        startLoader(pendingKey);
                        pendingKey = "";
                    }
                }
            }
        }
    }

    /**
     * Rebroadcasts a confirmed save with the file in FILENAME.
     */
    void broadcastSaved(String filename) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.solmevio.matty.AudioCache.broadcast.SAVED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.solmevio.matty.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(broadcast);
    }

    private NotificationCompat.Builder notificationBuilder;
    /**
     * Path whose save is in flight, empty when none; set by startSaver and cleared by the saver
     * receiver, onCreate and onDestroy.
     */
    private String savingFilename;
    /**
     * Path whose normal load is in flight, empty when none; set by startLoader and cleared by the
     * loader receiver, onCreate and onDestroy.
     */
    private String loadingFilename;
}
