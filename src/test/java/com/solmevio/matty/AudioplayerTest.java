/*
 * Robolectric tests that drive the soundboard activity end to end, with a Host starting whatever
 * services the app asks for. Each test gets its activity from launch, which keeps the newest one
 * in controller so later steps can find views on it. The tests cover the first start and a second
 * start that reads the saved list back. They also cover a tap that downloads from a local
 * SoundServer and then replays from the cache, long-press track info built from shadowed metadata,
 * the column count by orientation, and the player panel outliving recreation.
 */
package com.solmevio.matty;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioplayerTest {

    /**
     * URL of the first bundled sound; the long-press test registers shadow metadata under this
     * exact string.
     */
    private static final String BELL = "http://localhost:8000/bell.wav";

    /**
     * Built anew for each test instance; its constructor clears the app's statics, so every test
     * starts like a fresh process.
     */
    private final Host host = new Host();
    /**
     * Reassigned by launch and by the restart in the first test, so it always refers to the latest
     * activity.
     */
    private ActivityController<Audioplayer_1590742773_e7cc7666a5> controller;

    /**
     * Launches the soundboard and waits for its grid.
     */
    private RecyclerView launch() {
        controller = Robolectric.buildActivity(Audioplayer_1590742773_e7cc7666a5.class).setup();
        RecyclerView grid = controller.get().findViewById(R.id.grid);
        // setup alone does not fill the grid: runUntil idles the main looper and starts requested
        // services until rows appear, and returns false after ten seconds.
        assertTrue(host.runUntil(() -> grid.getChildCount() > 0));
        return grid;
    }

    /**
     * Reads each child's text in layout order, so the grid's children must themselves be
     * TextViews.
     */
    private static List<String> titles(RecyclerView grid) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < grid.getChildCount(); i++)
            titles.add(((TextView) grid.getChildAt(i)).getText().toString());
        return titles;
    }

    /**
     * The activity shows track info in an alert dialog; this reads that dialog's message body.
     */
    private static String message() {
        return ((TextView) ShadowAlertDialog.getLatestAlertDialog().findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void startShowsTheAppsSoundsThenTheSavedPlaylist() {
        assertEquals("[Bell, Buzzer, Chirp, Drum, Horn]", titles(launch()).toString());
        // After the grid fills, the test waits until the manager's persisted status reads SAVED,
        // meaning the list reached storage.
        assertTrue(host.runUntil(() -> Audioplayer_1590742773_e7cc7666a5_PlaylistManager.readStatus(host.app) == LoadStatus.SAVED));

        // A second Host clears the statics again, so the new activity cannot reuse the in-memory
        // playlist; the status is then expected to read FRESH.
        Host next = new Host();
        controller = Robolectric.buildActivity(Audioplayer_1590742773_e7cc7666a5.class).setup();
        RecyclerView grid = controller.get().findViewById(R.id.grid);
        assertTrue(next.runUntil(() -> grid.getChildCount() == 5));
        assertEquals(LoadStatus.FRESH, Audioplayer_1590742773_e7cc7666a5_PlaylistManager.readStatus(host.app));
    }

    @Test
    public void tapDownloadsTheSoundAndPlaysItThenPlaysItFromTheCache() throws Exception {
        try (SoundServer server = new SoundServer()) {
            Playlist saved = new Playlist("soundboard", "Sounds");
            saved.tracks.add(new AudioItem("Bell", server.url("bell.wav"), "", "audio/wav"));
            // Saving under the activity's playlist filename before launch makes the grid show this
            // one-track list.
            new Playlist.PlaylistLoader(saved).save(host.app, Audioplayer_1590742773_e7cc7666a5.PLAYLIST_FILENAME);
            RecyclerView grid = launch();
            // Host keeps one service per class, so this is the instance that the tap's intent
            // reaches.
            SoundboardService sound = host.service(SoundboardService.class);

            grid.getChildAt(0).performClick();
            assertTrue(host.runUntil(() -> sound.playState == AudioService.PlayState.Playing));
            assertEquals("Bell", sound.getTitle());
            String path = host.service(AudioCacheService.class).getCachePath(server.url("bell.wav"));
            MediaPlayer player = ReflectionHelpers.getField(sound.player, "mediaPlayer");
            // The player's data source is the cache path rather than the server URL, which shows
            // playback came from the downloaded copy.
            assertEquals(DataSource.toDataSource(path), shadowOf(player).getDataSource());

            controller.get().findViewById(R.id.stop).performClick();
            assertTrue(host.runUntil(() -> sound.playState == AudioService.PlayState.Stopped));
            grid.getChildAt(0).performClick();
            assertTrue(host.runUntil(() -> sound.playState == AudioService.PlayState.Playing));
            // A single request over two plays proves the second play was served from the cache.
            assertEquals(1, server.hits.get());
        }
    }

    @Test
    public void longPressShowsTheTrackInfo() {
        RecyclerView grid = launch();
        Audioplayer_1590742773_e7cc7666a5 activity = controller.get();
        // Shadow metadata is keyed by data source, so only BELL gets artist, album and genre;
        // Buzzer below has none and its message shows only its title and URL.
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(BELL), MediaMetadataRetriever.METADATA_KEY_ARTIST, "Ann");
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(BELL), MediaMetadataRetriever.METADATA_KEY_ALBUM, "Rings");
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(BELL), MediaMetadataRetriever.METADATA_KEY_GENRE, "Bells");
        grid.getChildAt(0).performLongClick();
        assertTrue(host.runUntil(() -> BELL.equals(activity.infoUrl)));
        assertEquals("Bell\nAnn\nRings\nBells\n" + BELL, message());

        grid.getChildAt(1).performLongClick();
        assertTrue(host.runUntil(() -> "http://localhost:8000/buzzer.wav".equals(activity.infoUrl)));
        assertEquals("Buzzer\nhttp://localhost:8000/buzzer.wav", message());

        // An exception registered for Chirp's source makes its lookup fail, giving a toast while
        // lookupMessage keeps the exception text.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource("http://localhost:8000/chirp.wav"),
                new IllegalArgumentException("unreadable"));
        grid.getChildAt(2).performLongClick();
        assertTrue(host.runUntil(() -> ShadowToast.getTextOfLatestToast() != null));
        assertEquals(activity.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
        assertEquals("unreadable", activity.lookupMessage);
    }

    @Test
    public void widerScreenHasMoreColumns() {
        int portrait = ((GridLayoutManager) launch().getLayoutManager()).getSpanCount();
        // Only the second activity sees the landscape qualifier, and the test asserts only that
        // the count grows.
        RuntimeEnvironment.setQualifiers("+land");
        int landscape = ((GridLayoutManager) launch().getLayoutManager()).getSpanCount();
        assertTrue(portrait + " < " + landscape, portrait < landscape);
    }

    @Test
    public void panelOutlivesRecreationAndFadesOutOnStop() {
        launch();
        // Sends the cache service's ALREADY_IN_CACHE broadcast by hand, with the DEFAULT category
        // and both extras, as if BELL were already stored at that path.
        LocalBroadcastManager.getInstance(host.app).sendBroadcast(new Intent("com.solmevio.matty.AudioCache.broadcast.ALREADY_IN_CACHE")
                .addCategory(Intent.CATEGORY_DEFAULT).putExtra("com.solmevio.matty.extra.FROM_URI", BELL)
                .putExtra("com.solmevio.matty.extra.TO_PATH", "/sdcard/bell.wav"));
        assertTrue(host.runUntil(() -> controller.get().findViewById(R.id.panel).getVisibility() == View.VISIBLE));

        // Recreation builds a new activity; the panel must already be visible there, with no
        // waiting.
        controller.recreate();
        SlidingPanel panel = controller.get().findViewById(R.id.panel);
        assertEquals(View.VISIBLE, panel.getVisibility());
        controller.get().findViewById(R.id.stop).performClick();
        assertTrue(host.runUntil(() -> host.service(SoundboardService.class).playState == AudioService.PlayState.Stopped));
        // Advancing the clock 600 ms lets the fade-out finish before the panel is checked for
        // GONE.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertEquals(View.GONE, panel.getVisibility());
    }
}
