/*
 * A Playlist is filled in one of two ways: PlaylistFile.load parses a JSON file that save wrote,
 * or PlaylistExpander builds one from parallel arrays. Both keep a volatile state that another
 * thread may set to CANCELLED. The file holds timestamp, id, name, title, description, artwork and
 * author, plus a tracks array whose entries hold file, title, description and trackType.
 */
package com.bradatec.baraa;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * The audio player's playlist: its fields and its tracks.
 */
public class Playlist {

    /**
     * One track: a file or URL, with its title, description and track type.
     */
    static class Track {
        /**
         * The fields are final, so a Track can be shared between playlists, as the copying code
         * here does.
         */
        final String file, title, description, trackType;

        Track(String file, String title, String description, String trackType) {
            this.file = file;
            this.title = title;
            this.description = description;
            this.trackType = trackType;
        }
    }

    String id, name, title, description, artwork, author;
    final List<Track> tracks = new ArrayList<>();

    Playlist(String id, String name) {
        this.id = id;
        this.name = name;
    }

    /**
     * Makes a playlist from a loaded file.
     */
    Playlist(PlaylistFile file, Context context) {
        // Needs a file whose playlist is set, either by a completed load or by the one-argument
        // constructor. The tracks list is new, but it holds the same Track objects.
        this(file.playlist.id, file.playlist.name);
        title = file.playlist.title;
        description = file.playlist.description;
        artwork = file.playlist.artwork;
        author = file.playlist.author;
        tracks.addAll(file.playlist.tracks);
    }

    /**
     * Loads a playlist from, or saves one to, a JSON file in the app's private files.
     */
    static class PlaylistFile {

        enum FileState { PENDING, RUNNING, COMPLETED, CANCELLED, FAILED }

        /**
         * Set to CANCELLED from the main thread while a load runs.
         */
        volatile FileState state = FileState.PENDING;
        long timestamp;
        /**
         * Null until load parses the id, unless it was given to the constructor.
         */
        private Playlist playlist;

        PlaylistFile() {
        }

        PlaylistFile(Playlist playlist) {
            this.playlist = playlist;
        }

        boolean isCancelled() {
            return state == FileState.CANCELLED;
        }

        /**
         * @throws java.io.FileNotFoundException where the file is missing
         * @throws IOException where it can't be read or parsed
         */
        void load(Context context, String filename) throws IOException {
            // Set before reading, so only a cancel made after this point stops the load.
            state = FileState.RUNNING;
            try (InputStream in = context.openFileInput(filename)) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                // The read comes before the cancel check, so one more chunk may be read after a
                // cancel, but it is not kept.
                for (int count; (count = in.read(buffer)) != -1 && !isCancelled(); ) {
                    bytes.write(buffer, 0, count);
                }
                // A cancelled load returns without an exception. State stays CANCELLED and
                // playlist is left as it was.
                if (isCancelled()) {
                    return;
                }
                JSONObject json = new JSONObject(bytes.toString("UTF-8"));
                // timestamp, id, tracks and each track's file are required and throw JSONException
                // when missing. The other fields use optString, which gives an empty string.
                timestamp = json.getLong("timestamp");
                playlist = new Playlist(json.getString("id"), json.optString("name"));
                playlist.title = json.optString("title");
                playlist.description = json.optString("description");
                playlist.artwork = json.optString("artwork");
                playlist.author = json.optString("author");
                JSONArray tracks = json.getJSONArray("tracks");
                for (int i = 0; i < tracks.length(); i++) {
                    JSONObject track = tracks.getJSONObject(i);
                    playlist.tracks.add(new Track(track.getString("file"), track.optString("title"),
                            track.optString("description"), track.optString("trackType")));
                }
                state = FileState.COMPLETED;
            } catch (JSONException e) {
                state = FileState.FAILED;
                throw new IOException("Unable to parse playlist " + filename, e);
            } catch (IOException e) {
                state = FileState.FAILED;
                throw e;
            }
        }

        void save(Context context, String filename) throws IOException {
            state = FileState.RUNNING;
            // The timestamp is taken before writing and is kept even if the save fails.
            timestamp = System.currentTimeMillis();
            try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                JSONArray tracks = new JSONArray();
                for (Track track : playlist.tracks) {
                    // org.json drops a key whose value is null, so a null optional field is saved
                    // as absent and loads back as an empty string.
                    tracks.put(new JSONObject().put("file", track.file).put("title", track.title)
                            .put("description", track.description).put("trackType", track.trackType));
                }
                JSONObject json = new JSONObject().put("timestamp", timestamp).put("id", playlist.id)
                        .put("name", playlist.name).put("title", playlist.title)
                        .put("description", playlist.description).put("artwork", playlist.artwork)
                        .put("author", playlist.author).put("tracks", tracks);
                out.write(json.toString().getBytes("UTF-8"));
                state = FileState.COMPLETED;
            } catch (JSONException | IOException e) {
                state = FileState.FAILED;
                throw new IOException("Unable to save playlist " + filename, e);
            }
        }
    }

    /**
     * Builds a playlist from arrays of track files, titles, descriptions and types.
     */
    static class PlaylistExpander {

        enum ExpansionState { PENDING, RUNNING, COMPLETED, CANCELLED }

        /**
         * Goes from PENDING to RUNNING on the first addTracks and to COMPLETED on build. Once
         * CANCELLED is set, these methods never change it.
         */
        volatile ExpansionState state = ExpansionState.PENDING;
        final String id, name;
        String title, description, artwork, author;
        private final List<Track> tracks = new ArrayList<>();

        PlaylistExpander(String id, String name) {
            this.id = id;
            this.name = name;
        }

        /**
         * Adds a track for each file, with the other arrays' entries at the same index, or empty
         * where an array is shorter. A cancelled expander stops adding.
         */
        PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            // Only PENDING moves to RUNNING, so a cancel made before this call is kept and the
            // loop adds nothing.
            if (state == ExpansionState.PENDING) {
                state = ExpansionState.RUNNING;
            }
            for (int i = 0; i < files.length && !isCancelled(); i++) {
                // With files {a, b} and titles {x}, this adds (a, x) and (b, empty title). None of
                // the four arrays may be null.
                tracks.add(new Track(files[i], entry(titles, i), entry(descriptions, i), entry(trackTypes, i)));
            }
            return this;
        }

        private static String entry(String[] array, int index) {
            return index < array.length ? array[index] : "";
        }

        /**
         * Can be called more than once, each call giving a new Playlist with a copy of the tracks
         * so far. A cancelled expander still returns what it had added.
         */
        Playlist build() {
            Playlist playlist = new Playlist(id, name);
            playlist.title = title;
            playlist.description = description;
            playlist.artwork = artwork;
            playlist.author = author;
            playlist.tracks.addAll(tracks);
            // A build made before any addTracks leaves the state at PENDING.
            if (state == ExpansionState.RUNNING) {
                state = ExpansionState.COMPLETED;
            }
            return playlist;
        }

        void cancel() {
            state = ExpansionState.CANCELLED;
        }

        boolean isCancelled() {
            return state == ExpansionState.CANCELLED;
        }
    }
}
