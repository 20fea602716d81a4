/*
 * Shows the playlist's sounds in a grid and plays one once the audio cache reports the sound is on
 * disk. At creation it registers for playlist and cache broadcasts, binds AudioCacheService and
 * asks the playlist manager to load the saved playlist. A not-loaded reply makes it build the
 * playlist from resource arrays instead. A tap asks the cache for the sound, and the
 * ALREADY_IN_CACHE or DOWNLOADED broadcast then starts SoundboardService on the local path. A long
 * press looks up track details in the background, showing dialog 3 while waiting and dialog 2 with
 * the result.
 */
package com.solmevio.matty;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

/**
 * The soundboard: a grid of the playlist's sounds, each played through the audio cache on a tap
 * and described on a long press, over a panel of playback controls.
 */
public class Audioplayer_1590742773_e7cc7666a5 extends Activity {

    /**
     * The playlist's file and the audio cache's file, in the app's private files.
     */
    static final String PLAYLIST_FILENAME = "soundboard_playlist";
    /**
     * Passed to selectFile as soon as the cache service is bound, so downloads are recorded under
     * this name.
     */
    static final String CACHE_FILENAME = "soundboard_cache";
    /**
     * Prefix of the extras that the EXPAND intent in expandSounds carries.
     */
    private static final String PLAYLIST_EXTRA_PREFIX = "com.solmevio.matty.PlaylistManager.extra.";

    /**
     * Holds the message of a lookup error, set only for the two codes ItemLookupListener checks;
     * other errors leave it unchanged.
     */
    String lookupMessage;
    /**
     * Fields of the track-info text, filled by ItemDetailsListener or ShowTitleAndUrl and joined
     * by refreshTrackInfo, which skips null or empty ones.
     */
    String infoTitle;
    String infoArtist;
    String infoAlbum;
    String infoGenre;
    String infoComment;
    String infoUrl;
    boolean showingTrackInfo;
    /**
     * The text last built for dialog 2, kept so onCreateDialog can give it to a dialog built after
     * the refresh.
     */
    private String trackInfo = "";
    /**
     * Set when dialog 2 is built, so later refreshes change its message in place.
     */
    private AlertDialog trackInfoDialog;
    /**
     * The lookup in progress, if any; an older one is cancelled before a new one starts and when
     * the activity is destroyed.
     */
    private TrackLookup trackLookup;
    /**
     * Null until the cache service is bound and again after it disconnects. In that state taps do
     * nothing and long presses look up the raw URL.
     */
    private AudioCacheProvider audioCache;
    /**
     * Tracks of the current playlist, in grid order; showPlaylist replaces them as a whole.
     */
    private final List<AudioItem> sounds = new ArrayList<>();
    private final SoundAdapter adapter = new SoundAdapter();
    private SlidingPanel panel;
    /**
     * True after a sound was started and false after stop; decides whether the control panel
     * shows, and is kept across recreation.
     */
    private boolean playing;

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Actions are matched by suffix because the playlist ones start with the manager's
            // prefix; any other action reaching here is one of the two cache ones.
            if (action.endsWith(".broadcast.PLAYLIST_NOT_LOADED")) {
                // No saved playlist: build one from resources, and its EXPANDED broadcast then
                // shows it.
                expandSounds();
            } else if (action.endsWith(".broadcast.PLAYLIST_LOADED") || action.endsWith(".broadcast.PLAYLIST_EXPANDED")) {
                showPlaylist();
            } else {
                // Passes the sound's URL and the path the cache holds it at.
                playSound(intent.getStringExtra("com.solmevio.matty.extra.FROM_URI"),
                        intent.getStringExtra("com.solmevio.matty.extra.TO_PATH"));
            }
        }
    };

    private final ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        @SuppressWarnings("unchecked")
        public void onServiceConnected(ComponentName name, IBinder service) {
            audioCache = ((ServiceBinder<AudioCacheService>) service).getService();
            // The cache file is chosen right when the binding exists, before any tap can request a
            // download.
            audioCache.selectFile(CACHE_FILENAME);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            audioCache = null;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.audioplayer);
        // Only the panel state is restored; the grid is refilled from the playlist broadcasts.
        playing = savedInstanceState != null && savedInstanceState.getBoolean("playing");
        RecyclerView grid = findViewById(R.id.grid);
        // Three columns at the screen's narrower side; ColumnGridLayoutManager fits more to a wider one.
        grid.setLayoutManager(new ColumnGridLayoutManager(this, 3));
        grid.setAdapter(adapter);
        panel = findViewById(R.id.panel);
        View.OnClickListener controls = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Each control's tag is the SoundboardService action it sends.
                startService(new Intent((String) view.getTag(), null, Audioplayer_1590742773_e7cc7666a5.this, SoundboardService.class));
                // Only stop changes the panel here; playing becomes true only in playSound.
                if (view.getId() == R.id.stop) {
                    playing = false;
                    updateControls();
                }
            }
        };
        for (int id : new int[]{R.id.rewind, R.id.play, R.id.pause, R.id.stop, R.id.skip})
            findViewById(id).setOnClickListener(controls);

        // The filter must use the same prefix the playlist manager builds its broadcast actions
        // from, or its replies go unheard.
        String broadcastPrefix = Audioplayer_1590742773_e7cc7666a5_PlaylistManager.getActionPrefix() + "broadcast.";
        IntentFilter filter = new IntentFilter();
        filter.addAction(broadcastPrefix + "PLAYLIST_LOADED");
        filter.addAction(broadcastPrefix + "PLAYLIST_NOT_LOADED");
        filter.addAction(broadcastPrefix + "PLAYLIST_EXPANDED");
        filter.addAction("com.solmevio.matty.AudioCache.broadcast.ALREADY_IN_CACHE");
        filter.addAction("com.solmevio.matty.AudioCache.broadcast.DOWNLOADED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Registered before the load is started below, so its reply cannot arrive before anyone
        // listens.
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver, filter);
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
        // What the load reports reaches the receiver's playlist branches.
        startService(Audioplayer_1590742773_e7cc7666a5_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME));
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saved so a recreated activity shows or hides the panel as before.
        outState.putBoolean("playing", playing);
    }

    @Override
    protected void onDestroy() {
        // Ends any running lookup, then drops the receiver and the cache binding that onCreate set
        // up.
        stopTrackInfoRequest();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
        unbindService(cacheConnection);
        super.onDestroy();
    }

    /**
     * With no playlist saved yet, a new one is made current and expanded with the app's sounds,
     * then saved.
     */
    private void expandSounds() {
        Audioplayer_1590742773_e7cc7666a5_PlaylistManager.setCurrentPlaylist(new Playlist("soundboard", getString(R.string.app_name)));
        Intent intent = new Intent(Audioplayer_1590742773_e7cc7666a5_PlaylistManager.getActionPrefix() + "action.EXPAND",
                null, this, Audioplayer_1590742773_e7cc7666a5_PlaylistManager.class);
        intent.putExtra(PLAYLIST_EXTRA_PREFIX + "FILES_RES_ID", R.array.sound_files);
        intent.putExtra(PLAYLIST_EXTRA_PREFIX + "TITLES_RES_ID", R.array.sound_titles);
        intent.putExtra(PLAYLIST_EXTRA_PREFIX + "DESCRIPTIONS_RES_ID", R.array.sound_descriptions);
        intent.putExtra(PLAYLIST_EXTRA_PREFIX + "TRACK_TYPES_RES_ID", R.array.sound_track_types);
        // Saved under the same name onCreate loads, so a later start can load this playlist
        // instead of expanding it again.
        intent.putExtra(PLAYLIST_EXTRA_PREFIX + "FILENAME", PLAYLIST_FILENAME);
        intent.putExtra(PLAYLIST_EXTRA_PREFIX + "SAVE_AFTER_EXPANDING", true);
        startService(intent);
    }

    private void showPlaylist() {
        // A null current playlist simply empties the grid.
        Playlist playlist = Audioplayer_1590742773_e7cc7666a5_PlaylistManager.getCurrentPlaylist();
        sounds.clear();
        if (playlist != null)
            sounds.addAll(playlist.tracks);
        adapter.notifyDataSetChanged();
    }

    /**
     * The sound of that URL is in the cache at the given path: play it from there.
     */
    private void playSound(String url, String path) {
        // The URL picks the title shown by the player. If no sound in the grid has that URL,
        // nothing plays and the panel is unchanged.
        for (AudioItem sound : sounds) {
            if (sound.url.equals(url)) {
                Intent intent = new Intent("com.solmevio.matty.soundboard.action.URL", null, this, SoundboardService.class);
                // The cache path, not the URL, goes to the player, so the sound plays from the
                // local file.
                intent.putExtra(AudioService.EXTRA_URL, path);
                intent.putExtra(AudioService.EXTRA_TITLE, sound.title);
                startService(intent);
                playing = true;
                updateControls();
                return;
            }
        }
    }

    private void showTrackInfo(AudioItem item) {
        // Only one lookup runs at a time: an older one is cancelled before dialog 3, the progress
        // dialog, appears.
        stopTrackInfoRequest();
        showDialog(3);
        // Without the cache bound, the URL itself is looked up.
        String location = audioCache != null ? audioCache.getCacheLocation(item.url) : item.url;
        trackLookup = new TrackLookup(location, new ItemLookupListener(this, item));
        trackLookup.start();
    }

    /**
     * Called from the lookup's listener. Failure and the title-only case are posted to the UI
     * thread, while details are fetched through a further listener.
     */
    void handleTrackLookup(AudioItem item, TrackLookupResult trackLookupResult) {
        if (trackLookupResult.failed)
            runOnUiThread(new ReportLookupFailure(this));
        else if (trackLookupResult.hasDetails())
            trackLookupResult.requestDetails(new ItemDetailsListener(this, item));
        else
            runOnUiThread(new ShowTitleAndUrl(this, item));
    }

    void stopTrackInfoRequest() {
        if (trackLookup != null) {
            // Cleared after cancelling, so a second call does nothing.
            trackLookup.cancel();
            trackLookup = null;
        }
    }

    /**
     * Puts the info fields that are not empty, one a line, into the text of dialog 2.
     */
    void refreshTrackInfo() {
        StringBuilder text = new StringBuilder();
        for (String field : new String[]{infoTitle, infoArtist, infoAlbum, infoGenre, infoComment, infoUrl}) {
            // Fields join with newlines and no leading one. For example, title "Bell", empty
            // artist and url "u" give "Bell\nu".
            if (field != null && field.length() > 0)
                text.append(text.length() > 0 ? "\n" : "").append(field);
        }
        trackInfo = text.toString();
        // Before dialog 2 exists, the text waits in trackInfo for onCreateDialog.
        if (trackInfoDialog != null)
            trackInfoDialog.setMessage(trackInfo);
    }

    /**
     * The controls show while a sound plays, and fade out once it was stopped.
     */
    void updateControls() {
        if (playing) {
            // Clearing the animation stops a fade still running before the panel is made visible
            // again.
            panel.clearAnimation();
            panel.setVisibility(View.VISIBLE);
        } else if (panel.getVisibility() == View.VISIBLE) {
            // Hidden only while visible, so repeated stops do not start the hide again.
            panel.hide();
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Managed dialogs are built once per id and reused until removeDialog: 2 shows the track
        // info and 3 is the progress dialog.
        if (id == 2) {
            trackInfoDialog = new AlertDialog.Builder(this)
                    .setTitle(R.string.track_info)
                    .setMessage(trackInfo)
                    .setPositiveButton(android.R.string.ok, null)
                    .create();
            return trackInfoDialog;
        } else if (id == 3) {
            ProgressDialog dialog = new ProgressDialog(this);
            dialog.setMessage(getString(R.string.getting_track_info));
            // Backing out of the progress dialog cancels the lookup it is waiting on.
            dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    stopTrackInfoRequest();
                }
            });
            return dialog;
        }
        return super.onCreateDialog(id);
    }

    private final class SoundAdapter extends RecyclerView.Adapter<SoundHolder> {

        @Override
        public SoundHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new SoundHolder(getLayoutInflater().inflate(R.layout.sound, parent, false));
        }

        @Override
        public void onBindViewHolder(SoundHolder holder, int position) {
            // The holder keeps its sound so its click handlers know which one was pressed.
            holder.sound = sounds.get(position);
            ((TextView) holder.itemView).setText(holder.sound.title);
        }

        @Override
        public int getItemCount() {
            return sounds.size();
        }
    }

    private final class SoundHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {

        private AudioItem sound;

        SoundHolder(View view) {
            super(view);
            view.setOnClickListener(this);
            view.setOnLongClickListener(this);
        }

        @Override
        public void onClick(View view) {
            // The tap only asks the cache. Playback begins in the receiver on the cache's
            // ALREADY_IN_CACHE or DOWNLOADED broadcast.
            if (audioCache != null)
                audioCache.requestDownload(sound.url);
        }

        @Override
        public boolean onLongClick(View view) {
            showTrackInfo(sound);
            // Returning true consumes the press, so no click follows it.
            return true;
        }
    }

    /**
     * Carries the item the lookup was started for, so the result can be shown with its title and
     * URL.
     */
    static final class ItemLookupListener implements TrackLookup.Listener {
        final Audioplayer_1590742773_e7cc7666a5 activity;
        final AudioItem item;

        ItemLookupListener(Audioplayer_1590742773_e7cc7666a5 activity, AudioItem item) {
            this.activity = activity;
            this.item = item;
        }

        @Override
        public final void onLookupResult(final TrackLookupResult trackLookupResult) {
            this.activity.handleTrackLookup(this.item, trackLookupResult);
        }

        @Override
        public final void onLookupError(final String message, final int code) {
            // Only error codes -3 and ERROR_UNREADABLE keep the message
            if (code == -3 || code == TrackLookup.ERROR_UNREADABLE) {
                this.activity.lookupMessage = message;
                return;
            }
        }
    }

    static final class ItemDetailsListener implements TrackDetailsListener {
        final Audioplayer_1590742773_e7cc7666a5 activity;
        final AudioItem item;

        ItemDetailsListener(Audioplayer_1590742773_e7cc7666a5 activity, AudioItem item) {
            this.activity = activity;
            this.item = item;
        }

        @Override
        public final void onTrackDetails(final TrackDetails trackDetails) {
            // The progress dialog is dismissed and discarded before the info dialog takes its
            // place.
            this.activity.removeDialog(3);
            this.activity.stopTrackInfoRequest();
            this.activity.infoTitle = this.item.title;
            // Null details show as empty artist, album and genre, which refreshTrackInfo leaves
            // out.
            if (trackDetails != null) {
                this.activity.infoArtist = trackDetails.artist;
                this.activity.infoAlbum = trackDetails.album;
                this.activity.infoGenre = trackDetails.genre;
            }
            else {
                this.activity.infoArtist = "";
                this.activity.infoAlbum = "";
                this.activity.infoGenre = "";
            }
            // Cleared each time, so no earlier track's text remains.
            this.activity.infoComment = "";
            this.activity.infoUrl = this.item.url;
            this.activity.refreshTrackInfo();
            this.activity.showingTrackInfo = true;
            this.activity.updateControls();
            // refreshTrackInfo ran first, so dialog 2 gets the new text whether it is built now or
            // already exists.
            this.activity.showDialog(2);
        }
    }

    /**
     * Shows only the title and URL when the lookup found no details; runs on the UI thread.
     */
    static final class ShowTitleAndUrl implements Runnable {
        final Audioplayer_1590742773_e7cc7666a5 activity;
        final AudioItem item;

        ShowTitleAndUrl(Audioplayer_1590742773_e7cc7666a5 activity, AudioItem item) {
            this.activity = activity;
            this.item = item;
        }

        @Override
        public final void run() {
            this.activity.removeDialog(3);
            this.activity.stopTrackInfoRequest();
            this.activity.updateControls();
            this.activity.infoTitle = this.item.title;
            this.activity.infoArtist = "";
            this.activity.infoAlbum = "";
            this.activity.infoGenre = "";
            this.activity.infoComment = "";
            this.activity.infoUrl = this.item.url;
            this.activity.refreshTrackInfo();
            this.activity.showingTrackInfo = true;
            this.activity.showDialog(2);
        }
    }

    /**
     * Runs on the UI thread when the lookup failed. It swaps the progress dialog for a toast, and
     * dialog 2 is not shown.
     */
    static final class ReportLookupFailure implements Runnable {
        final Audioplayer_1590742773_e7cc7666a5 activity;

        ReportLookupFailure(Audioplayer_1590742773_e7cc7666a5 activity) {
            this.activity = activity;
        }

        @Override
        public final void run() {
            this.activity.removeDialog(3);
            Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }
}
