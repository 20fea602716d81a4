/*
 * Runs a soundboard audio service on top of AudioService. onStartCommand dispatches intents
 * carrying soundboard action strings to the play, pause, skip, stop, rewind, URL and conditional
 * play or pause handlers. A receiver registered in onCreate and removed in onDestroy turns the
 * audio-becoming-noisy broadcast into a pause through that same dispatcher. Audio focus is
 * requested as transient with ducking, using a cached AudioFocusRequest on API 26 and newer and
 * the gain constant on older releases, and focusState records whether focus is held.
 */
package com.solmevio.matty;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.IBinder;

public class SoundboardService extends AudioService {

    private BroadcastReceiver noisyReceiver = new BroadcastReceiver() {
        @Override
        public final void onReceive(Context context, Intent intent) {
            // The noisy broadcast is sent when output is about to move to the speaker, such as
            // when headphones are unplugged. The pause goes straight to onStartCommand rather than
            // through startService, so it runs at once on this instance.
            if (intent.getAction().equals(AudioManager.ACTION_AUDIO_BECOMING_NOISY)) {
                Intent pauseIntent = new Intent(getPauseAction(), null, context, AudioService.class);
                pauseIntent.putExtra("com.solmevio.matty.extra.IGNORE_PAUSE_IF_STOPPED", true);
                onStartCommand(pauseIntent, 0, 0);
            }
        }
    };

    @Override
    protected final void onBufferUpdate(String url, long ms) {

    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        try {
            // Registered on the application context; any exception is swallowed, so the service
            // still starts if registration fails.
            getApplicationContext().registerReceiver(noisyReceiver, new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        } catch (Exception ex) {
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // unregister BroadcastReceiver
        try {
            // Unregistering a receiver that is not registered throws IllegalArgumentException; the
            // empty catch keeps onDestroy from failing in that case.
            getApplicationContext().unregisterReceiver(noisyReceiver);
        } catch (Exception ex) {
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // Called once the player is prepared; the notification then shows getTitle() followed by
        // the audio_notification_playing string in parentheses.
        setPlayState(PlayState.Playing);
        setNotificationText(getTitle() + " (" + getString(R.string.audio_notification_playing) + ")");
        updateNotification();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent, or an action matching no branch, does nothing. START_NOT_STICKY tells the
        // system not to recreate the service after killing it.
        if (intent != null) {
            final String action = intent.getAction();
            if (getPlayAction().equals(action)) {
                play(intent);
            } else if (getPauseAction().equals(action)) {
                pause(true);
            } else if (getSkipAction().equals(action)) {
                skipTrack();
            } else if (getStopAction().equals(action)) {
                stopPlayback();
            } else if (getRewindAction().equals(action)) {
                rewindTrack();
            } else if ("com.solmevio.matty.soundboard.action.URL".equals(action)) {
                playUrl(intent);
            } else if ("com.solmevio.matty.soundboard.action.PAUSE_IF_PLAYING".equals(action)) {
                pauseIfPlaying();
            } else if ("com.solmevio.matty.soundboard.action.PLAY_IF_PAUSED".equals(action)) {
                playIfPaused(intent);
            }
        }
        return Service.START_NOT_STICKY;
    }

    @Override
    final void play(Intent intent) {
        // restart the current sound from the beginning when it is already playing
        if (playState == PlayState.Playing && player != null && player.supports(PlayerController.Command.SEEK_TO)) {
            player.seekTo(0);
        }
        super.play(intent);
    }

    @Override
    final int getPlayMode() {
        return 1;
    }

    @Override
    final int getPauseMode() {
        return 2;
    }

    @Override
    protected final void onSourceChanged(String action) {

    }

    @Override
    protected final void onStopped() {

    }

    @Override
    protected final void onPaused() {

    }

    @Override
    protected final void onCompleted() {

    }

    @Override
    protected final void onError() {

    }

    @Override
    public final String getPlayAction() {
        return "com.solmevio.matty.soundboard.action.PLAY";
    }

    @Override
    public final String getPauseAction() {
        return "com.solmevio.matty.soundboard.action.PAUSE";
    }

    @Override
    public final String getStopAction() {
        return "com.solmevio.matty.soundboard.action.STOP";
    }

    @Override
    public final String getSkipAction() {
        return "com.solmevio.matty.soundboard.action.SKIP";
    }

    @Override
    public final String getRewindAction() {
        return "com.solmevio.matty.soundboard.action.REWIND";
    }

    protected AudioFocusRequest focusRequest = null;

    @Override
    final void requestFocus() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Asks for focus only if it is not already held and a listener exists. focusState
            // becomes FOCUSED only when the listener reports success, so after a failed request
            // the next call tries again.
            if (focusState != FocusState.FOCUSED && focusListener != null && focusListener.requestFocus(getFocusRequest())) {
                focusState = FocusState.FOCUSED;
            }
        } else if (focusState != FocusState.FOCUSED && focusListener != null && focusListener.requestFocus(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK)) {
            focusState = FocusState.FOCUSED;
        }
    }

    @Override
    final AudioFocusRequest getFocusRequest() {
        if (focusRequest == null) {
            // Built on first use and cached, so requesting and abandoning focus pass the same
            // object, which the platform needs in order to match them. Later changes to
            // focusListener do not reach this cached request. setWillPauseWhenDucked(true) makes
            // the system report duck events to the listener instead of lowering the volume itself.
            focusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK)
                    .setAudioAttributes(getAudioAttributes())
                    .setAcceptsDelayedFocusGain(true)
                    .setWillPauseWhenDucked(true)
                    .setOnAudioFocusChangeListener(focusListener)
                    .build();
        }
        return focusRequest;
    }

    @Override
    final void abandonFocus() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Releases focus only if it is held; focusState returns to NO_FOCUS only when the
            // listener reports success.
            if (focusState == FocusState.FOCUSED && focusListener != null && focusListener.abandonFocus(getFocusRequest())) {
                focusState = FocusState.NO_FOCUS;
            }
        } else {
            if (focusState == FocusState.FOCUSED && focusListener != null && focusListener.abandonFocus()) {
                focusState = FocusState.NO_FOCUS;
            }
        }
    }
}
