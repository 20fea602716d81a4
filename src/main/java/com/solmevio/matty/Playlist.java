/*
 * Playlist holds a sound list and its metadata. PlaylistLoader moves one between a private JSON
 * file and memory, and PlaylistExpander builds one from parallel resource arrays. Both keep a
 * State in a volatile field so other threads can read it. Both stop between two tracks when
 * cancelled from another thread, which leaves a partial track list.
 */
package com.solmevio.matty;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * A titled list of sounds. It is stored as JSON in the app's private files, together with the
 * time it was saved.
 */
public class Playlist {

    final String id;
    final String title;
    String description;
    String author;
    String artwork;
    String category;
    final List<AudioItem> tracks = new ArrayList<>();

    Playlist(String id, String title) {
        this.id = id;
        this.title = title;
    }

    /**
     * Shared by both helpers. The expander only reaches PENDING, RUNNING and DONE, and keeps
     * cancellation in its own flag.
     */
    private enum State {
        PENDING, RUNNING, DONE, CANCELLED, FAILED
    }

    /**
     * Reads a playlist from, or writes one to, a file in the app's private files.
     */
    static class PlaylistLoader {

        enum LoaderCommand {
            NONE, CANCEL
        }

        /**
         * Set from another thread; CANCEL stops a load between two tracks.
         */
        volatile LoaderCommand command = LoaderCommand.NONE;
        /**
         * When the file that was loaded or saved last was written.
         */
        long savedTimeMillis;
        private volatile State state = State.PENDING;
        /**
         * Set by the constructor or replaced by a load that read every field. A failed load keeps
         * the previous value, which is null after the no-argument constructor.
         */
        private Playlist playlist;

        PlaylistLoader() {
        }

        PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * @throws java.io.FileNotFoundException when there is no such file
         */
        void load(Context context, String filename) throws IOException {
            state = State.RUNNING;
            try {
                JSONObject json = new JSONObject(StorageUtils.readText(context.openFileInput(filename)));
                Playlist loaded = new Playlist(json.getString("id"), json.getString("title"));
                // With a null fallback, an absent key gives null. save omits null fields, because
                // put with a null value removes the key, so a null description comes back as null.
                loaded.description = json.optString("description", null);
                loaded.author = json.optString("author", null);
                loaded.artwork = json.optString("artwork", null);
                loaded.category = json.optString("category", null);
                JSONArray tracks = json.getJSONArray("tracks");
                // Cancellation is checked per track. A cancel after the last track is still seen
                // below and gives CANCELLED with all tracks read.
                for (int i = 0; i < tracks.length() && command != LoaderCommand.CANCEL; i++) {
                    JSONObject track = tracks.getJSONObject(i);
                    // title and url are required; a track lacking either throws JSONException,
                    // which is rethrown as IOException and leaves FAILED.
                    loaded.tracks.add(new AudioItem(track.getString("title"), track.getString("url"),
                            track.optString("description", null), track.optString("type", null)));
                }
                // Read after the tracks, so a file without it fails the whole load and the
                // playlist is not replaced.
                savedTimeMillis = json.getLong("savedTimeMillis");
                playlist = loaded;
                // A cancelled load still replaces playlist, holding the tracks read so far.
                state = command == LoaderCommand.CANCEL ? State.CANCELLED : State.DONE;
            } catch (JSONException e) {
                throw new IOException(e);
            } finally {
                // Any exception, not only the wrapped JSONException, leaves RUNNING behind, and
                // that becomes FAILED here before the exception propagates.
                if (state == State.RUNNING)
                    state = State.FAILED;
            }
        }

        /**
         * Needs playlist to be set, either by the constructor or by an earlier load.
         */
        void save(Context context, String filename) throws IOException {
            state = State.RUNNING;
            try {
                JSONArray tracks = new JSONArray();
                for (AudioItem track : playlist.tracks) {
                    tracks.put(new JSONObject().put("title", track.title).put("url", track.url)
                            .put("description", track.description).put("type", track.type));
                }
                // The same time goes into the file and into savedTimeMillis, so a later load of
                // this file gives back this value.
                long now = System.currentTimeMillis();
                JSONObject json = new JSONObject().put("id", playlist.id).put("title", playlist.title)
                        .put("description", playlist.description).put("author", playlist.author)
                        .put("artwork", playlist.artwork).put("category", playlist.category)
                        .put("tracks", tracks).put("savedTimeMillis", now);
                // MODE_PRIVATE replaces any earlier file of that name, and writeText closes the
                // stream; savedTimeMillis changes only after this returns.
                StorageUtils.writeText(context.openFileOutput(filename, Context.MODE_PRIVATE), json.toString());
                savedTimeMillis = now;
                state = State.DONE;
            } catch (JSONException e) {
                throw new IOException(e);
            } finally {
                if (state == State.RUNNING)
                    state = State.FAILED;
            }
        }

        Playlist getPlaylist(Context context) {
            return playlist;
        }

        boolean isPending() {
            return state == State.PENDING;
        }

        boolean isRunning() {
            return state == State.RUNNING;
        }

        boolean isCancelled() {
            return state == State.CANCELLED;
        }

        boolean hasFailed() {
            return state == State.FAILED;
        }
    }

    /**
     * Builds a new playlist from the given id and title and tracks taken from resource arrays.
     */
    static class PlaylistExpander {

        String description;
        String author;
        String artwork;
        String category;
        private final Playlist playlist;
        private volatile State state = State.PENDING;
        private volatile boolean cancelled;

        PlaylistExpander(String id, String title) {
            playlist = new Playlist(id, title);
        }

        /**
         * Adds one track per file, stopping between two tracks when cancelled.
         */
        PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            state = State.RUNNING;
            // titles, descriptions and trackTypes must each be at least as long as files, since
            // index i picks one entry from each. Repeated calls append to the tracks already
            // added.
            for (int i = 0; i < files.length && !cancelled; i++) {
                playlist.tracks.add(new AudioItem(titles[i], files[i], descriptions[i], trackTypes[i]));
            }
            return this;
        }

        /**
         * Copies the metadata fields as they are now and returns the same Playlist on every call.
         * A cancel does not stop it.
         */
        Playlist build() {
            playlist.description = description;
            playlist.author = author;
            playlist.artwork = artwork;
            playlist.category = category;
            state = State.DONE;
            return playlist;
        }

        void cancel() {
            cancelled = true;
        }

        /**
         * Reads the flag, not the state, so a cancelled expander still reports running until
         * build.
         */
        boolean isCancelled() {
            return cancelled;
        }

        boolean isPending() {
            return state == State.PENDING;
        }

        boolean isRunning() {
            return state == State.RUNNING;
        }
    }
}
