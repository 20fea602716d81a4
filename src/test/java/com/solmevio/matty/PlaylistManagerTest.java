/*
 * Tests the playlist manager service by handing it intents through Host.start and reading the
 * local broadcasts it answers with. The heard list is registered once per test for five result
 * actions, and handle clears it before each request, so indexes refer only to that request's
 * answers. event reduces each answer to its last action segment plus its STATUS extra. The tests
 * cover a save and load round trip, expansion of the bundled sound arrays, the error and stale
 * statuses, cancelling, and the status flags kept in shared preferences.
 */
package com.solmevio.matty;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

    private static final String PREFIX = "com.solmevio.matty.Audioplayer_1590742773_e7cc7666a5.PlaylistManager.";
    /**
     * Extras use a shorter prefix than actions and broadcasts.
     */
    private static final String EXTRA = "com.solmevio.matty.PlaylistManager.extra.";

    private final Host host = new Host();
    /**
     * Field order matters: Host resets the broadcast manager's instance first, so listen registers
     * on the same instance the manager will use.
     */
    private final List<Intent> heard = host.listen(PREFIX + "broadcast.PLAYLIST_LOADED", PREFIX + "broadcast.PLAYLIST_NOT_LOADED",
            PREFIX + "broadcast.PLAYLIST_EXPANDED", PREFIX + "broadcast.PLAYLIST_SAVED", PREFIX + "broadcast.ERROR");

    /**
     * Explicit intent to the manager class; the filename extra may be null, as it is for CANCEL.
     */
    private Intent intent(String action, String filename) {
        return new Intent(PREFIX + "action." + action, null, host.app, Audioplayer_1590742773_e7cc7666a5_PlaylistManager.class)
                .putExtra(EXTRA + "FILENAME", filename);
    }

    /**
     * Hands the intent to the manager and returns the broadcasts it answers with, the given
     * number of them.
     */
    private List<Intent> handle(Intent intent, int answers) {
        // Clearing first means that counting answers ignores broadcasts left from earlier
        // requests.
        heard.clear();
        host.start(intent);
        // runUntil also starts what the request triggers; the check is at least, so extra answers
        // do not fail it, and the live list is returned.
        assertTrue(host.runUntil(() -> heard.size() >= answers));
        return heard;
    }

    private static String event(Intent broadcast) {
        String action = broadcast.getAction();
        // Takes the text after the last dot, for example an action ending in ".broadcast.ERROR"
        // with STATUS ERROR_SAVING gives "ERROR ERROR_SAVING", and "null" when no status is set.
        return action.substring(action.lastIndexOf('.') + 1) + " " + broadcast.getStringExtra(EXTRA + "STATUS");
    }

    private Intent expandIntent(String filename) {
        return intent("EXPAND", filename).putExtra(EXTRA + "FILES_RES_ID", R.array.sound_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.sound_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.sound_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.sound_track_types)
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
    }

    @Test
    public void savedPlaylistLoadsBackAsTheCurrentOne() {
        Playlist saved = new Playlist("p1", "Mine");
        saved.author = "Ann";
        saved.tracks.add(new AudioItem("Bell", "http://localhost:8000/bell.wav", "Rings", "audio/wav"));
        Audioplayer_1590742773_e7cc7666a5_PlaylistManager.setCurrentPlaylist(saved);
        // Saving writes the current playlist under "mine" and answers PLAYLIST_SAVED with no
        // status.
        assertEquals("PLAYLIST_SAVED null", event(handle(intent("SAVE", "mine"), 1).get(0)));

        // Clearing the current playlist ensures the one checked next came from the file.
        Audioplayer_1590742773_e7cc7666a5_PlaylistManager.setCurrentPlaylist(null);
        Intent loaded = handle(Audioplayer_1590742773_e7cc7666a5_PlaylistManager.createLoadIntent(host.app, "mine"), 1).get(0);
        assertEquals("PLAYLIST_LOADED null", event(loaded));
        assertEquals("p1", loaded.getStringExtra(EXTRA + "PLAYLIST_ID"));
        Playlist current = Audioplayer_1590742773_e7cc7666a5_PlaylistManager.getCurrentPlaylist();
        // The description was never set and reads back as null; each track keeps title, URL,
        // description and type.
        assertEquals("Mine Ann null", current.title + " " + current.author + " " + current.description);
        AudioItem track = current.tracks.get(0);
        assertEquals("Bell http://localhost:8000/bell.wav Rings audio/wav", track.title + " " + track.url + " " + track.description + " " + track.type);
        // Loading also installs the same object as AudioService's static playlist.
        assertSame(current, ReflectionHelpers.getStaticField(AudioService.class, "playlist"));
    }

    @Test
    public void expansionMakesTheAppsSoundsCurrentAndSavesThem() {
        // Expansion works on a current playlist, here an empty one; it keeps the id and fills in
        // the five bundled tracks.
        Playlist empty = new Playlist("soundboard", "Sounds");
        Audioplayer_1590742773_e7cc7666a5_PlaylistManager.setCurrentPlaylist(empty);
        List<Intent> answers = handle(expandIntent("sounds"), 2);
        assertEquals("PLAYLIST_EXPANDED null", event(answers.get(0)));
        assertEquals("PLAYLIST_SAVED null", event(answers.get(1)));
        Playlist expanded = Audioplayer_1590742773_e7cc7666a5_PlaylistManager.getCurrentPlaylist();
        assertEquals("soundboard", expanded.id);
        assertEquals(5, expanded.tracks.size());
        assertEquals("Horn", expanded.tracks.get(4).title);
        // getFileStreamPath resolves inside the app's files directory, where the save is expected
        // to write.
        assertTrue(host.app.getFileStreamPath("sounds").exists());
        assertSame(expanded, ReflectionHelpers.getStaticField(AudioService.class, "playlist"));
        assertEquals(LoadStatus.SAVED, Audioplayer_1590742773_e7cc7666a5_PlaylistManager.readStatus(host.app));
    }

    @Test
    public void failuresSayWhatWentWrong() throws Exception {
        // With no current playlist, expanding and saving both fail. Loading a missing file gives
        // NOT_FOUND, not an error, while an empty filename gives ERROR_LOADING.
        assertEquals("ERROR ERROR_EXPANDING", event(handle(expandIntent("sounds"), 1).get(0)));
        assertEquals("ERROR ERROR_SAVING", event(handle(intent("SAVE", "sounds"), 1).get(0)));
        assertEquals("PLAYLIST_NOT_LOADED NOT_FOUND", event(handle(intent("LOAD", "sounds"), 1).get(0)));
        assertEquals("ERROR ERROR_LOADING", event(handle(intent("LOAD", ""), 1).get(0)));

        Audioplayer_1590742773_e7cc7666a5_PlaylistManager.setCurrentPlaylist(new Playlist("p", "P"));
        // Even with a current playlist, an empty filename cannot be saved.
        assertEquals("ERROR ERROR_SAVING", event(handle(intent("SAVE", ""), 1).get(0)));
        handle(intent("SAVE", "sounds"), 1);
        // The pause makes the saved copy older than the one-millisecond MAX_AGE_MILLISECS given to
        // the load, so it answers STALE.
        Thread.sleep(5);
        Intent stale = intent("LOAD", "sounds").putExtra(EXTRA + "MAX_AGE_MILLISECS", 1L);
        assertEquals("PLAYLIST_NOT_LOADED STALE", event(handle(stale, 1).get(0)));
    }

    @Test
    public void cancelStopsTheQueuedLoadAndLaterExpansions() {
        Audioplayer_1590742773_e7cc7666a5_PlaylistManager manager = host.service(Audioplayer_1590742773_e7cc7666a5_PlaylistManager.class);
        // Pausing the worker's looper keeps LOAD queued while CANCEL arrives, so the load answers
        // CANCELLED_LOADING instead of running.
        Looper worker = ReflectionHelpers.getField(manager, "mServiceLooper");
        shadowOf(worker).pause();
        host.start(intent("LOAD", "sounds"));
        host.start(intent("CANCEL", null));
        shadowOf(worker).unPause();
        assertTrue(host.runUntil(() -> heard.size() == 1));
        assertEquals("ERROR CANCELLED_LOADING", event(heard.get(0)));

        Audioplayer_1590742773_e7cc7666a5_PlaylistManager.setCurrentPlaylist(new Playlist("p", "P"));
        // Cancelling also refuses a later expansion, not only the job that was queued.
        assertEquals("ERROR CANCELLED_EXPANDING", event(handle(expandIntent("sounds"), 1).get(0)));
    }

    @Test
    public void statusChecksReadThePersistedStatus() {
        // With no preferences written yet, the status is UNKNOWN; a load of a missing file then
        // persists NOT_FOUND.
        assertEquals(LoadStatus.UNKNOWN, Audioplayer_1590742773_e7cc7666a5_PlaylistManager.readStatus(host.app));
        handle(intent("LOAD", "none"), 1);
        assertEquals(LoadStatus.NOT_FOUND, Audioplayer_1590742773_e7cc7666a5_PlaylistManager.readStatus(host.app));
        assertFalse(Audioplayer_1590742773_e7cc7666a5_PlaylistManager.isLoadingOrExpanding(host.app));
        // What a manager stopped in the middle of a job leaves behind:
        String[] statuses = {"LOADING", "EXPANDING", "SAVING"};
        // Each string gives isLoadingOrExpanding, isSavingOrExpanding and isExpanding in order;
        // for example, SAVING gives "false true false".
        String[] expected = {"true false false", "true true true", "false true false"};
        for (int i = 0; i < statuses.length; i++) {
            // commit writes synchronously, so the static checks read the new STATUS at once.
            host.app.getSharedPreferences(PREFIX.substring(0, PREFIX.length() - 1), Context.MODE_PRIVATE)
                    .edit().putString("STATUS", statuses[i]).commit();
            assertEquals(expected[i], Audioplayer_1590742773_e7cc7666a5_PlaylistManager.isLoadingOrExpanding(host.app) + " "
                    + Audioplayer_1590742773_e7cc7666a5_PlaylistManager.isSavingOrExpanding(host.app) + " "
                    + Audioplayer_1590742773_e7cc7666a5_PlaylistManager.isExpanding(host.app));
        }
    }
}
