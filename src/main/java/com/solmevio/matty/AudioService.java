package com.solmevio.matty;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.MediaPlayer;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import java.io.IOException;

/**
 * A service that plays one sound at a time in the foreground, asking for audio focus while it
 * plays. Subclasses name the actions they take and fill in the hooks and the focus calls.
 */
public abstract class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, MediaPlayer.OnBufferingUpdateListener {

    /**
     * The URL action's extras: where the sound is, and its title.
     */
    static final String EXTRA_URL = "com.solmevio.matty.extra.URL";
    static final String EXTRA_TITLE = "com.solmevio.matty.extra.TITLE";

    enum PlayState {
        Stopped, Preparing, Playing, Paused
    }

    enum FocusState {
        NO_FOCUS, FOCUSED
    }

    /**
     * The playlist that SKIP and REWIND move through, as the playlist managers last told it.
     */
    private static Playlist playlist;

    PlayState playState = PlayState.Stopped;
    PlayerController player;
    FocusState focusState = FocusState.NO_FOCUS;
    AudioFocusHelper focusListener;
    private String source;
    private String title = "";
    private String notificationText = "";

    /**
     * Both hooks replace the static reference, so every instance, even one created later, moves
     * through the latest playlist.
     */
    static void onPlaylistLoaded(Playlist loaded) {
        playlist = loaded;
    }

    static void onPlaylistExpanded(Playlist expanded) {
        playlist = expanded;
    }

    public abstract String getPlayAction();

    public abstract String getPauseAction();

    public abstract String getStopAction();

    public abstract String getSkipAction();

    public abstract String getRewindAction();

    abstract int getPlayMode();

    abstract int getPauseMode();

    abstract void requestFocus();

    abstract AudioFocusRequest getFocusRequest();

    abstract void abandonFocus();

    protected abstract void onSourceChanged(String action);

    protected abstract void onStopped();

    protected abstract void onPaused();

    protected abstract void onCompleted();

    protected abstract void onError();

    protected abstract void onBufferUpdate(String url, long ms);

    @Override
    public void onCreate() {
        super.onCreate();
        focusListener = new AudioFocusHelper(this);
        // From API 26 the audio_player channel must exist before updateNotification posts to it.
        // IMPORTANCE_LOW keeps it silent.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("audio_player",
                    getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(channel);
        }
    }

    @Override
    public void onDestroy() {
        // The player is released before focus is given back, so nothing plays after focus is
        // dropped.
        release();
        abandonFocus();
        super.onDestroy();
    }

    AudioAttributes getAudioAttributes() {
        return new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                .build();
    }

    String getTitle() {
        return title;
    }

    void setNotificationText(String text) {
        notificationText = text;
    }

    /**
     * Shows the notification text in the service's foreground notification.
     */
    void updateNotification() {
        Notification notification = new NotificationCompat.Builder(this, "audio_player")
                .setContentTitle(getString(R.string.app_name))
                .setContentText(notificationText)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setOngoing(true)
                .setShowWhen(false)
                .build();
        // Calling startForeground again with the same id replaces the shown notification.
        startForeground(R.id.audio_notification, notification);
    }

    /**
     * Playing starts the prepared player, once, with audio focus asked for first.
     */
    void setPlayState(PlayState state) {
        playState = state;
        // Only Playing with a player has an effect; any other state is just recorded.
        if (state == PlayState.Playing && player != null) {
            requestFocus();
            player.start();
        }
    }

    void playUrl(Intent intent) {
        setSource(intent.getStringExtra(EXTRA_URL), intent.getStringExtra(EXTRA_TITLE), intent.getAction());
    }

    private void setSource(String source, String title, String action) {
        this.source = source;
        // A null title becomes empty, which moveThroughPlaylist then compares against track
        // titles.
        this.title = title != null ? title : "";
        // The subclass hears of the new source while the old player still exists; prepare releases
        // it next.
        onSourceChanged(action);
        prepare();
    }

    /**
     * A new player for the source; it plays once prepared.
     */
    private void prepare() {
        // The previous player is released first, so at most one exists.
        release();
        try {
            player = new PlayerController(this, source);
            // Preparing keeps play() from starting the player before it is ready.
            playState = PlayState.Preparing;
        } catch (IOException e) {
            // A source that cannot be opened stops everything, then reports the error.
            stopPlayback();
            onError();
        }
    }

    private void release() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    /**
     * Resumes a paused sound, goes on with a playing one, and prepares the last source again once
     * it was stopped.
     */
    void play(Intent intent) {
        // After a stop, the last source is prepared again; with no source yet, nothing happens.
        if (player == null) {
            if (source != null)
                prepare();
        } else if (playState != PlayState.Preparing) {
            setPlayState(PlayState.Playing);
        }
    }

    /**
     * @param releaseFocus whether audio focus is given back while the sound is paused
     */
    void pause(boolean releaseFocus) {
        // In any state but Playing this does nothing, and onPaused is not called.
        if (playState == PlayState.Playing) {
            player.pause();
            playState = PlayState.Paused;
            if (releaseFocus)
                abandonFocus();
            onPaused();
        }
    }

    void pauseIfPlaying() {
        if (playState == PlayState.Playing)
            pause(true);
    }

    void playIfPaused(Intent intent) {
        if (playState == PlayState.Paused)
            play(intent);
    }

    /**
     * Teardown order: player, then focus, then the foreground notification. onStopped runs last.
     */
    void stopPlayback() {
        release();
        playState = PlayState.Stopped;
        abandonFocus();
        stopForeground(true);
        onStopped();
    }

    void skipTrack() {
        moveThroughPlaylist(1, getSkipAction());
    }

    void rewindTrack() {
        moveThroughPlaylist(-1, getRewindAction());
    }

    /**
     * Plays the track that many steps from the one playing, going round at either end; with none
     * of the playlist playing, SKIP starts at its first track and REWIND at its last.
     */
    private void moveThroughPlaylist(int step, String action) {
        // Read once into a local, because the static reference can be replaced meanwhile.
        Playlist list = playlist;
        if (list == null || list.tracks.isEmpty())
            return;
        int size = list.tracks.size();
        // With no match, skip goes from -1 to track 0 and rewind from 0 to the last. With 5
        // tracks, skip at index 4 gives (4+1+5)%5=0 and rewind at 0 gives (0-1+5)%5=4. Adding size
        // keeps the sum from going negative.
        int index = step > 0 ? -1 : 0;
        for (int i = 0; i < size; i++) {
            // Tracks are matched by title; with duplicate titles the last match wins.
            if (list.tracks.get(i).title.equals(title))
                index = i;
        }
        AudioItem track = list.tracks.get((index + step + size) % size);
        setSource(track.url, track.title, action);
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // Playback is fully torn down before the subclass hears of completion.
        stopPlayback();
        onCompleted();
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        stopPlayback();
        onError();
        // Returning true marks the error handled, so MediaPlayer does not also call onCompletion.
        return true;
    }

    @Override
    public void onBufferingUpdate(MediaPlayer mp, int percent) {
        // Buffered length in ms: a 200000 ms sound at 25% gives 50000. The cast to long comes
        // before the multiply.
        onBufferUpdate(source, (long) mp.getDuration() * percent / 100);
    }
}
