/*
 * Drives SoundboardService directly by starting it with soundboard action intents, then checks its
 * playState and focusState and the shadow MediaPlayer behind it. Each send or playUrl idles the
 * main looper afterwards, so posted work has run before assertions. Host gives every media source
 * a 3000 ms duration and lets the app's own services be started, so skipping can use a playlist
 * expanded by the real manager. Audio focus grants and refusals are set on the shadow AudioManager
 * before playback.
 */
package com.solmevio.matty;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class SoundboardServiceTest {

    /**
     * Each command is this prefix plus a name such as PLAY, PAUSE or SKIP.
     */
    private static final String ACTION = "com.solmevio.matty.soundboard.action.";

    private final Host host = new Host();
    /**
     * Host creates the service once; every later start reaches this same instance.
     */
    private final SoundboardService service = host.service(SoundboardService.class);
    private final AudioManager audioManager = (AudioManager) host.app.getSystemService(Context.AUDIO_SERVICE);

    private void send(String action) {
        host.start(new Intent(ACTION + action, null, host.app, SoundboardService.class));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void playUrl(String location, String title) {
        host.start(new Intent(ACTION + "URL", null, host.app, SoundboardService.class)
                .putExtra(AudioService.EXTRA_URL, location).putExtra(AudioService.EXTRA_TITLE, title));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private ShadowMediaPlayer player() {
        // The player is replaced on each play and becomes null after STOP, so it is read again on
        // every call.
        return shadowOf((MediaPlayer) ReflectionHelpers.getField(service.player, "mediaPlayer"));
    }

    @Test
    public void urlPlaysTheSound() {
        playUrl("/sdcard/bell.wav", "Bell");
        assertEquals(AudioService.PlayState.Playing, service.playState);
        assertEquals(DataSource.toDataSource("/sdcard/bell.wav"), player().getDataSource());
        assertEquals(ShadowMediaPlayer.State.STARTED, player().getState());
        assertEquals(AudioService.FocusState.FOCUSED, service.focusState);
        // The foreground notification text combines the title and the play state.
        assertEquals("Bell (Playing)", shadowOf(shadowOf(service).getLastForegroundNotification()).getContentText());
    }

    @Test
    public void controlsPauseResumeRestartAndStop() {
        playUrl("/sdcard/bell.wav", "Bell");
        // Advancing the clock moves the shadow player to 1000 ms; PLAY while already playing then
        // restarts from 0.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertEquals(1000, player().getCurrentPositionRaw());
        send("PLAY");
        assertEquals(0, player().getCurrentPositionRaw());
        assertEquals(ShadowMediaPlayer.State.STARTED, player().getState());

        send("PAUSE");
        assertEquals(ShadowMediaPlayer.State.PAUSED, player().getState());
        // While paused, PAUSE_IF_PLAYING does nothing and PLAY_IF_PAUSED resumes; next,
        // PLAY_IF_PAUSED does nothing while playing and PAUSE_IF_PLAYING pauses.
        send("PAUSE_IF_PLAYING");
        send("PLAY_IF_PAUSED");
        assertEquals(AudioService.PlayState.Playing, service.playState);
        send("PLAY_IF_PAUSED");
        send("PAUSE_IF_PLAYING");
        assertEquals(AudioService.PlayState.Paused, service.playState);
        send("PLAY");
        assertEquals(ShadowMediaPlayer.State.STARTED, player().getState());

        send("STOP");
        assertEquals(AudioService.PlayState.Stopped, service.playState);
        assertNull(service.player);
        assertEquals(AudioService.FocusState.NO_FOCUS, service.focusState);
        // STOP releases the player, gives up focus, and leaves the foreground with its
        // notification removed.
        assertTrue(shadowOf(service).isForegroundStopped() && shadowOf(service).getNotificationShouldRemoved());
    }

    @Test
    public void skipAndRewindMoveThroughTheManagersPlaylist() {
        // Expansion needs a current playlist; with no save flag, only the five tracks are filled
        // in.
        Audioplayer_1590742773_e7cc7666a5_PlaylistManager.setCurrentPlaylist(new Playlist("soundboard", "Sounds"));
        String extra = "com.solmevio.matty.PlaylistManager.extra.";
        host.start(new Intent(Audioplayer_1590742773_e7cc7666a5_PlaylistManager.getActionPrefix() + "action.EXPAND", null,
                host.app, Audioplayer_1590742773_e7cc7666a5_PlaylistManager.class)
                .putExtra(extra + "FILES_RES_ID", R.array.sound_files).putExtra(extra + "TITLES_RES_ID", R.array.sound_titles)
                .putExtra(extra + "DESCRIPTIONS_RES_ID", R.array.sound_descriptions)
                .putExtra(extra + "TRACK_TYPES_RES_ID", R.array.sound_track_types));
        assertTrue(host.runUntil(() -> Audioplayer_1590742773_e7cc7666a5_PlaylistManager.getCurrentPlaylist().tracks.size() == 5));

        playUrl("/sdcard/buzzer.wav", "Buzzer");
        // Starting from Buzzer, SKIP plays the next track, Chirp, from its remote URL.
        send("SKIP");
        assertEquals("Chirp", service.getTitle());
        assertEquals(DataSource.toDataSource("http://localhost:8000/chirp.wav"), player().getDataSource());
        assertEquals(AudioService.PlayState.Playing, service.playState);
        send("REWIND");
        // Two rewinds go from Chirp back through Buzzer to Bell; the third wraps from the first
        // track to the last, Horn.
        send("REWIND");
        assertEquals("Bell", service.getTitle());
        send("REWIND");
        assertEquals("Horn", service.getTitle());
    }

    @Test
    public void audioBecomingNoisyPauses() {
        playUrl("/sdcard/bell.wav", "Bell");
        // A global AUDIO_BECOMING_NOISY broadcast pauses both the service and the player.
        host.app.sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(AudioService.PlayState.Paused, service.playState);
        assertEquals(ShadowMediaPlayer.State.PAUSED, player().getState());
    }

    @Test
    public void focusIsKeptOnlyWhenGrantedAndItsLossPauses() {
        shadowOf(audioManager).setNextFocusRequestResponse(AudioManager.AUDIOFOCUS_REQUEST_FAILED);
        playUrl("/sdcard/bell.wav", "Bell");
        assertEquals(AudioService.FocusState.NO_FOCUS, service.focusState);
        send("STOP");
        // Focus that was never granted is not abandoned on STOP, so no abandon request is
        // recorded.
        assertNull(shadowOf(audioManager).getLastAbandonedAudioFocusRequest());

        shadowOf(audioManager).setNextFocusRequestResponse(AudioManager.AUDIOFOCUS_REQUEST_GRANTED);
        playUrl("/sdcard/bell.wav", "Bell");
        assertEquals(AudioService.FocusState.FOCUSED, service.focusState);
        // The request handed to AudioManager is the service's own focus request object.
        assertSame(service.getFocusRequest(), shadowOf(audioManager).getLastAudioFocusRequest().audioFocusRequest);
        // Calling the listener directly stands for the system taking focus away; the service
        // pauses and records NO_FOCUS.
        service.focusListener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        assertEquals(AudioService.FocusState.NO_FOCUS, service.focusState);
        assertEquals(AudioService.PlayState.Paused, service.playState);

        send("PLAY");
        send("STOP");
        // After PLAY, STOP abandons that same request object.
        assertSame(service.getFocusRequest(), shadowOf(audioManager).getLastAbandonedAudioFocusRequest());
        assertEquals(AudioService.FocusState.NO_FOCUS, service.focusState);
    }
}
