/*
 * Runs playlist work on the IntentService worker thread: LOAD reads a saved playlist file, EXPAND
 * builds a new playlist from the current one plus four string-array resources, and SAVE writes the
 * current playlist to a file. Each step records its progress as a LoadStatus, both in a volatile
 * field and in private SharedPreferences, so other components can poll it through the static query
 * methods without binding to the service. Results go out as local broadcasts, and the static
 * currentPlaylist holds the latest loaded or expanded playlist between intents. CANCEL is
 * intercepted in onStartCommand, because queued intents reach onHandleIntent only one at a time.
 */
package com.solmevio.matty;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1590742773_e7cc7666a5_PlaylistManager extends IntentService {


    /**
     * Set on the main thread by onStartCommand and read on the worker thread, hence volatile;
     * nothing resets it, so it stays true for the rest of this instance.
     */
    private volatile boolean cancelled;
    /**
     * Mirrors the last value passed to setStatus; the broadcasts copy it into their STATUS extra
     * and onDestroy checks it.
     */
    private volatile LoadStatus status = LoadStatus.UNKNOWN;
    /**
     * Kept in fields so onStartCommand and onDestroy, running on the main thread, can order a
     * running loader or expander to stop.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;

    /**
     * Static, so it outlives a single service instance; LOAD and EXPAND replace it, while EXPAND
     * and SAVE read it as their source.
     */
    private static Playlist currentPlaylist;

    private LocalBroadcastManager broadcastManager;

    public Audioplayer_1590742773_e7cc7666a5_PlaylistManager() {
        super("Audioplayer_1590742773_e7cc7666a5_PlaylistManager");
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Reads the persisted value rather than the field, so callers need no service instance.
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        LoadStatus status = readStatus(contextWrapper);
        return (status == LoadStatus.LOADING || status == LoadStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        LoadStatus status = readStatus(contextWrapper);
        return (status == LoadStatus.SAVING || status == LoadStatus.EXPANDING);
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        LoadStatus status = readStatus(contextWrapper);
        return (status == LoadStatus.EXPANDING);
    }

    /**
     * Returns UNKNOWN when nothing was stored yet; stored names come only from saveStatus via
     * name(), so valueOf gets a valid constant name, otherwise it would throw
     * IllegalArgumentException.
     */
    static LoadStatus readStatus(ContextWrapper contextWrapper) {
        LoadStatus status = LoadStatus.UNKNOWN;

        SharedPreferences preferences = contextWrapper.getSharedPreferences(
                "com.solmevio.matty.Audioplayer_1590742773_e7cc7666a5.PlaylistManager", MODE_PRIVATE);

        if (preferences != null && preferences.contains("STATUS")) {
            status = LoadStatus.valueOf(preferences.getString("STATUS", LoadStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * Updates the in-memory field before persisting, so a broadcast sent right after carries the
     * same status that readStatus will return.
     */
    private void setStatus(LoadStatus status) {
        this.status = status;
        saveStatus("STATUS", status);
    }

    private void saveStatus(String statusName, LoadStatus status) {

        SharedPreferences preferences =
                getSharedPreferences("com.solmevio.matty.Audioplayer_1590742773_e7cc7666a5.PlaylistManager",
                        MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(statusName, status.name());
                // commit writes synchronously, so the new status is visible to readStatus once
                // setStatus returns.
                editor.commit();
            }
        }
    }

    // Builds an intent that asks this service to load the playlist stored in the given file:
    static Intent createLoadIntent(Context context, String filename) {

        // A max age of 0 disables the freshness check in loadPlaylist, whereas onHandleIntent
        // falls back to one day only when the extra is absent.
        final Intent intent = new Intent("com.solmevio.matty.Audioplayer_1590742773_e7cc7666a5.PlaylistManager.action.LOAD",
                null, context, Audioplayer_1590742773_e7cc7666a5_PlaylistManager.class);
        intent.putExtra("com.solmevio.matty.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.solmevio.matty.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * A null playlist or a null or empty filename fails at once with ERROR_SAVING; otherwise the
     * status goes SAVING then SAVED, or ERROR_SAVING on an IOException, each followed by its
     * broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {

        if (playlist == null || filename == null || filename.equals("")) {
            setStatus(LoadStatus.ERROR_SAVING);
            sendErrorBroadcast(filename, null);
            return;
        }

        setStatus(LoadStatus.SAVING);

        // Try saving playlist data to file:
        loader = new Playlist.PlaylistLoader(playlist);
        // Replacing the loader field means a CANCEL arriving now targets this saving loader.
        if (loader != null) {
            try {
                loader.save(this, filename);
                setStatus(LoadStatus.SAVED);
                sendPlaylistSavedBroadcast(filename);

            } catch (IOException e) {
                e.printStackTrace();
                setStatus(LoadStatus.ERROR_SAVING);
                sendErrorBroadcast(filename, null);
            }
        }
    }

    /**
     * Returns a playlist only on the FRESH path and null otherwise, leaving STALE, NOT_FOUND or
     * ERROR_LOADING in status; a cancelled, non-failed load leaves LOADING for the caller's
     * cancellation check.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {

        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Captured before loading, so age is measured from when the load began.
                long currentTime = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    long age = currentTime - loader.savedTimeMillis;
                    // Example: saved at 1000, now 5000, limit 3000 gives age 4000, so STALE; a
                    // negative age, a save time after now, is also stale whenever a positive limit
                    // applies.
                    if (maxAgeMillis <= 0 || (age >= 0 && age <= maxAgeMillis)) {
                        playlist = loader.getPlaylist(this);
                        setStatus(LoadStatus.FRESH);
                        // AudioService hears of the playlist before onHandleIntent stores it in
                        // currentPlaylist and broadcasts it.
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(LoadStatus.STALE);
                    }
                } else if (loader.hasFailed()) {
                    setStatus(LoadStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                setStatus(LoadStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(LoadStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Actions and broadcast names start with this prefix; the extra keys use a different one.
     */
    public static String getActionPrefix() {
        return "com.solmevio.matty.Audioplayer_1590742773_e7cc7666a5.PlaylistManager.";
    }

    @Override
    public void onCreate() {

        super.onCreate();
        // onCreate runs before any onHandleIntent, so every broadcast helper can rely on this
        // manager.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {

        // A save in progress is not interrupted; only loading or pending loaders are told to
        // cancel.
        if (status != LoadStatus.SAVING) {
            if (loader != null) {
                if (loader.isPending() || loader.isRunning()) {
                    // If we're still trying to load the playlist when the service is being destroyed, order
                    //  the loader to stop:
                    loader.command = Playlist.PlaylistLoader.LoaderCommand.CANCEL;
                }
            }
        }
        // The expander field may still hold an expander left over from an earlier EXPAND; only a
        // pending or running one is cancelled.
        if (expander != null) {
            if (expander.isPending() || expander.isRunning()) {
                // If we're still trying to build up the playlist when the service is being destroyed, order
                //  the expander to stop:
                expander.cancel();
            }
        }
        super.onDestroy();
    }

    /**
     * @param intent the Intent describing the action
     */
    @Override
    protected void onHandleIntent(Intent intent) {

        // Nothing to do without an intent, and no status is changed.
        if (intent == null) {
            return;
        }

        final String action = intent.getAction();

        if ("com.solmevio.matty.Audioplayer_1590742773_e7cc7666a5.PlaylistManager.action.LOAD".equals(action)) { //-----------------------------------------------------------------

            // Tell all other components that we are busy loading a playlist:
            setStatus(LoadStatus.LOADING);

            String filename = intent.getStringExtra("com.solmevio.matty.PlaylistManager.extra.FILENAME");
            // The fallback of 86400000 ms is 24 hours, used only when the sender set no max age.
            long maxAgeMillis = intent.getLongExtra("com.solmevio.matty.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
            if (filename == null || filename.equals("")) {

                // Send intents describing the playlist with given filename couldn't be loaded:
                setStatus(LoadStatus.ERROR_LOADING);
                sendErrorBroadcast(filename, null);

            } else {
                Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                // Checked after loading, so a CANCEL seen through the flag, the loader, or a
                // leftover cancelled expander from an earlier EXPAND turns this result into
                // CANCELLED_LOADING, even if a playlist was loaded.
                if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {

                    // Tell all other components that loading the playlist was cancelled:
                    setStatus(LoadStatus.CANCELLED_LOADING);
                    sendErrorBroadcast(filename, null);
                    return;
                }

                if (playlist != null) {
                    if (playlist != null) {

                        // Announce the loaded playlist:
                        Intent intentToSend = new Intent();
                        intentToSend.setAction("com.solmevio.matty.Audioplayer_1590742773_e7cc7666a5.PlaylistManager.broadcast.PLAYLIST_LOADED");
                        intentToSend.addCategory(Intent.CATEGORY_DEFAULT);
                        // Stored before the broadcast, so receivers calling getCurrentPlaylist
                        // already get the new playlist.
                        currentPlaylist = playlist;
                        intentToSend.putExtra("com.solmevio.matty.PlaylistManager.extra.FILENAME", filename);
                        intentToSend.putExtra("com.solmevio.matty.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                        broadcastManager.sendBroadcast(intentToSend);
                    }
                } else {
                    // Send intents describing the playlist with given filename couldn't be loaded:
                    Intent intentToSend = new Intent();
                    intentToSend.setAction("com.solmevio.matty.Audioplayer_1590742773_e7cc7666a5.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                    intentToSend.addCategory(Intent.CATEGORY_DEFAULT);
                    // Lets receivers tell a STALE file from a NOT_FOUND or ERROR_LOADING one.
                    intentToSend.putExtra("com.solmevio.matty.PlaylistManager.extra.STATUS", status.name());
                    intentToSend.putExtra("com.solmevio.matty.PlaylistManager.extra.FILENAME", filename);
                    broadcastManager.sendBroadcast(intentToSend);
                }
            }

        } else if ("com.solmevio.matty.Audioplayer_1590742773_e7cc7666a5.PlaylistManager.action.EXPAND".equals(action)) { //---------------------------------------------------------

            // Tell all other components that we are busy expanding a playlist:
            setStatus(LoadStatus.EXPANDING);

            // Local snapshot, so a later change to currentPlaylist cannot alter the source
            // mid-expansion.
            Playlist sourcePlaylist = currentPlaylist;
            String playlistId = null;
            Playlist playlist = null;
            if (sourcePlaylist == null) {
                setStatus(LoadStatus.ERROR_EXPANDING);
                sendErrorBroadcast(null, null);
                return;
            } else {
                playlistId = sourcePlaylist.id;
            }

            // All four ids must be supplied: 0 is not a valid resource id, and getStringArray
            // throws Resources.NotFoundException for ids that do not exist.
            int filesArrayResId = intent.getIntExtra("com.solmevio.matty.PlaylistManager.extra.FILES_RES_ID", 0);
            int titlesArrayResId = intent.getIntExtra("com.solmevio.matty.PlaylistManager.extra.TITLES_RES_ID", 0);
            int descriptionsArrayResId = intent.getIntExtra("com.solmevio.matty.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
            int trackTypesArrayResId = intent.getIntExtra("com.solmevio.matty.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
            String playlistFilename = intent.getStringExtra("com.solmevio.matty.PlaylistManager.extra.FILENAME");
            // A missing filename still passes this check, in which case savePlaylist later reports
            // ERROR_SAVING.
            boolean savePlaylist = (!"".equals(playlistFilename) && intent.getBooleanExtra("com.solmevio.matty.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));

            // Only cancellations before the build are caught here; later ones show up through
            // expander.isCancelled below.
            if (cancelled) {

                // Send intents describing the playlist expansion was cancelled:
                setStatus(LoadStatus.CANCELLED_EXPANDING);
                sendErrorBroadcast(null, playlistId);

            } else if (sourcePlaylist != null) {

                Resources resources = getResources();
                if (resources != null) {

                    // The expander starts with the source id and title and copies its other
                    // metadata, so the expanded playlist keeps them; tracks come from the four
                    // parallel arrays.
                    expander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.title);
                    if (expander != null) {

                        String[] files = resources.getStringArray(filesArrayResId);
                        String[] titles = resources.getStringArray(titlesArrayResId);
                        String[] descriptions = resources.getStringArray(descriptionsArrayResId);
                        String[] trackTypes = resources.getStringArray(trackTypesArrayResId);
                        expander.description = sourcePlaylist.description;
                        expander.author = sourcePlaylist.author;
                        expander.artwork = sourcePlaylist.artwork;
                        expander.category = sourcePlaylist.category;
                        playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                    }
                }
            }

            // Tested before the result, so a cancelled expansion reports CANCELLED_EXPANDING even
            // if build returned a playlist.
            if (expander != null && expander.isCancelled()) {

                // Send intents describing the playlist expansion was cancelled:
                setStatus(LoadStatus.CANCELLED_EXPANDING);
                sendErrorBroadcast(null, playlistId);

            } else if (playlist != null) {

                // Order matters: status, AudioService, broadcast, then the optional save, which
                // overwrites EXPANDED with SAVING and then SAVED or ERROR_SAVING.
                setStatus(LoadStatus.EXPANDED);
                AudioService.onPlaylistExpanded(playlist);

                // Announce the expanded playlist:
                if (playlist != null) {
                    Intent intentToSend = new Intent();
                    intentToSend.setAction("com.solmevio.matty.Audioplayer_1590742773_e7cc7666a5.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                    intentToSend.addCategory(Intent.CATEGORY_DEFAULT);
                    currentPlaylist = playlist; // Make the expanded version the newly-current one:
                    intentToSend.putExtra("com.solmevio.matty.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                    broadcastManager.sendBroadcast(intentToSend);
                }

                if (savePlaylist) {
                    savePlaylist(playlist, playlistFilename);
                }

            } else {

                // Send intents describing the playlist can not be expanded:
                setStatus(LoadStatus.ERROR_EXPANDING);
                sendErrorBroadcast(null, playlistId);
            }

        } else if ("com.solmevio.matty.Audioplayer_1590742773_e7cc7666a5.PlaylistManager.action.SAVE".equals(action)) { //-----------------------------------------------------------------

            // Tell all other components that we are busy saving a playlist:
            setStatus(LoadStatus.SAVING);
            // Saves whatever the last LOAD, EXPAND or setCurrentPlaylist left; if that is null the
            // status ends as ERROR_SAVING.
            savePlaylist(currentPlaylist, intent.getStringExtra("com.solmevio.matty.PlaylistManager.extra.FILENAME"));
        } else if ("com.solmevio.matty.Audioplayer_1590742773_e7cc7666a5.PlaylistManager.action.CANCEL".equals(action)) { //-----------------------------------------------------------------
            // Nothing to do...
        }
    }

    /**
     * Sends broadcast indicating playlist was saved.
     */
    private void sendPlaylistSavedBroadcast(String filename) {

        Intent intentToSend = new Intent();
        intentToSend.setAction("com.solmevio.matty.Audioplayer_1590742773_e7cc7666a5.PlaylistManager.broadcast.PLAYLIST_SAVED");
        intentToSend.addCategory(Intent.CATEGORY_DEFAULT);
        intentToSend.putExtra("com.solmevio.matty.PlaylistManager.extra.FILENAME", filename);
        // LocalBroadcastManager delivers only to receivers inside this app's process.
        broadcastManager.sendBroadcast(intentToSend);
    }

    /**
     * Send broadcast indicating an error or cancellation while loading, expanding or saving a playlist.
     */
    private void sendErrorBroadcast(String filename, String playlistId) {

        // The STATUS extra separates ERROR_* from CANCELLED_* outcomes; filename and playlist id
        // are added only when known.
        Intent intentToSend = new Intent();
        intentToSend.setAction("com.solmevio.matty.Audioplayer_1590742773_e7cc7666a5.PlaylistManager.broadcast.ERROR");
        intentToSend.addCategory(Intent.CATEGORY_DEFAULT);
        intentToSend.putExtra("com.solmevio.matty.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            intentToSend.putExtra("com.solmevio.matty.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            intentToSend.putExtra("com.solmevio.matty.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        broadcastManager.sendBroadcast(intentToSend);
    }

    /**
     * Runs on the main thread as soon as the intent is sent, ahead of intents queued for
     * onHandleIntent, which is why CANCEL is handled here.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        if (intent != null) {

            final String action = intent.getAction();
            if ("com.solmevio.matty.Audioplayer_1590742773_e7cc7666a5.PlaylistManager.action.CANCEL".equals(action)) { //-----------------------------------------------------------------

                // The worker sees this before expanding and after loading returns.
                cancelled = true;

                // Order the loader and the expander to stop:
                if (loader != null) {
                    loader.command = Playlist.PlaylistLoader.LoaderCommand.CANCEL;
                }
                if (expander != null) {
                    expander.cancel();
                }

                // stopSelf() with no start id stops the service regardless of pending work, and
                // onDestroy then signals any loader or expander still running.
                stopSelf();
            }
        }

        // CANCEL is still passed on and queued like other intents, where onHandleIntent does
        // nothing with it.
        return super.onStartCommand(intent, flags, startId);
    }
}
