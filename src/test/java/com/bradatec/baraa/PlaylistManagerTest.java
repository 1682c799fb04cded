/*
 * Tests the Audioplayer_1611317983_828a4f1ec7_PlaylistManager service's expand, save, load and
 * cancel actions through start intents and the broadcasts it sends. HttpFixture is used only to
 * record those broadcasts and run started services. Every test begins with a current playlist
 * whose id is news and whose title is Daily news. Expansion fills tracks from Android's built-in
 * phoneTypes and emailAddressTypes arrays, so the expected values come from the same resources.
 * Status and the loading and saving flags are read through the manager's static methods after the
 * awaited broadcast.
 */
package com.bradatec.baraa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Application;
import android.content.Intent;

import java.io.File;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

    /**
     * Action and broadcast names grow from this prefix, while extras use the different EXTRA
     * prefix.
     */
    private static final String MANAGER = "com.bradatec.baraa.Audioplayer_1611317983_828a4f1ec7.PlaylistManager";
    private static final String EXTRA = "com.bradatec.baraa.PlaylistManager.extra.";
    private static final String LOADED = MANAGER + ".broadcast.PLAYLIST_LOADED";
    private static final String NOT_LOADED = MANAGER + ".broadcast.PLAYLIST_NOT_LOADED";
    private static final String EXPANDED = MANAGER + ".broadcast.PLAYLIST_EXPANDED";
    private static final String SAVED = MANAGER + ".broadcast.PLAYLIST_SAVED";
    private static final String ERROR = MANAGER + ".broadcast.ERROR";

    private final Application app = RuntimeEnvironment.getApplication();
    private HttpFixture broadcasts;
    private ServiceController<Audioplayer_1611317983_828a4f1ec7_PlaylistManager> manager;

    @Before
    public void setUp() throws Exception {
        // Only the five outcome broadcasts are recorded; nothing is served over HTTP in these
        // tests.
        broadcasts = new HttpFixture(app, LOADED, NOT_LOADED, EXPANDED, SAVED, ERROR);
        manager = Robolectric.buildService(Audioplayer_1611317983_828a4f1ec7_PlaylistManager.class).create();
        Playlist playlist = new Playlist("news", "News");
        playlist.title = "Daily news";
        // The setter is static, so the playlist is shared state that every command in the test
        // works on.
        Audioplayer_1611317983_828a4f1ec7_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @After
    public void tearDown() {
        broadcasts.close();
    }

    private void send(Intent intent) {
        manager.withIntent(intent).startCommand(0, 1);
    }

    private Intent action(String action) {
        // An explicit intent whose action is the MANAGER prefix plus .action. plus the given name.
        return new Intent(MANAGER + ".action." + action, null, app, Audioplayer_1611317983_828a4f1ec7_PlaylistManager.class);
    }

    /** Expands the current playlist with phone types as files and email types as titles, and saves it. */
    private void expandAndSave(String filename) {
        // Files and descriptions come from phoneTypes, titles and track types from
        // emailAddressTypes; SAVE_AFTER_EXPANDING chains a save under the given filename.
        send(action("EXPAND")
                .putExtra(EXTRA + "FILES_RES_ID", android.R.array.phoneTypes)
                .putExtra(EXTRA + "TITLES_RES_ID", android.R.array.emailAddressTypes)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", android.R.array.phoneTypes)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", android.R.array.emailAddressTypes)
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true)
                .putExtra(EXTRA + "FILENAME", filename));
    }

    private PlaylistStatus status() {
        // readStatus takes only the application, so the status is read from stored state rather
        // than from the service instance.
        return Audioplayer_1611317983_828a4f1ec7_PlaylistManager.readStatus(app);
    }

    @Test
    public void expandsSavesAndLoadsThePlaylist() throws Exception {
        String[] files = app.getResources().getStringArray(android.R.array.phoneTypes);
        String[] titles = app.getResources().getStringArray(android.R.array.emailAddressTypes);
        expandAndSave("playlist.json");
        // EXPANDED carries the playlist id and is awaited before SAVED.
        assertEquals("news", broadcasts.await(EXPANDED, 1).getStringExtra(EXTRA + "PLAYLIST_ID"));
        broadcasts.await(SAVED, 1);
        assertEquals(PlaylistStatus.SAVED, status());
        assertFalse(Audioplayer_1611317983_828a4f1ec7_PlaylistManager.isSaving(app));
        String saved = new String(Files.readAllBytes(new File(app.getFilesDir(), "playlist.json").toPath()), "UTF-8");
        // The saved JSON holds a tracks array with one entry per phoneTypes string.
        assertEquals(files.length, new JSONObject(saved).getJSONArray("tracks").length());

        send(Audioplayer_1611317983_828a4f1ec7_PlaylistManager.createLoadIntent(app, "playlist.json"));
        assertEquals("news", broadcasts.await(LOADED, 1).getStringExtra(EXTRA + "PLAYLIST_ID"));
        assertEquals(PlaylistStatus.FRESH, status());
        assertFalse(Audioplayer_1611317983_828a4f1ec7_PlaylistManager.isLoading(app));
        Playlist loaded = Audioplayer_1611317983_828a4f1ec7_PlaylistManager.getCurrentPlaylist();
        // After the load, AudioService.playlist is expected to equal the manager's current
        // playlist.
        assertEquals(AudioService.playlist, loaded);
        assertEquals("Daily news", loaded.title);
        assertEquals(files.length, loaded.tracks.size());
        assertEquals(files[5], loaded.tracks.get(5).file);
        // The title array is shorter than the file array: its later entries are empty.
        assertEquals(titles[3], loaded.tracks.get(3).title);
        // Index titles.length is the first track past the end of the title array.
        assertEquals("", loaded.tracks.get(titles.length).title);
    }

    @Test
    public void loadReportsStaleAndFreshByMaxAge() throws Exception {
        expandAndSave("aged.json");
        broadcasts.await(SAVED, 1);
        // The 20 ms pause makes the file older than the 10 ms limit, so the first load is STALE;
        // the second, with 60000 ms, loads.
        Thread.sleep(20);
        send(action("LOAD").putExtra(EXTRA + "FILENAME", "aged.json").putExtra(EXTRA + "MAX_AGE_MILLISECS", 10L));
        assertEquals("STALE", broadcasts.await(NOT_LOADED, 1).getStringExtra(EXTRA + "STATUS"));
        send(action("LOAD").putExtra(EXTRA + "FILENAME", "aged.json").putExtra(EXTRA + "MAX_AGE_MILLISECS", 60000L));
        broadcasts.await(LOADED, 1);
        assertEquals(PlaylistStatus.FRESH, status());
    }

    @Test
    public void loadFailuresAreReported() throws Exception {
        send(Audioplayer_1611317983_828a4f1ec7_PlaylistManager.createLoadIntent(app, "missing.json"));
        assertEquals("NOT_FOUND", broadcasts.await(NOT_LOADED, 1).getStringExtra(EXTRA + "STATUS"));

        // Truncated JSON fails to parse: the status is ERROR_LOADING, and it is still the second
        // NOT_LOADED broadcast.
        Files.write(new File(app.getFilesDir(), "broken.json").toPath(), "{\"tracks\": [".getBytes("UTF-8"));
        send(Audioplayer_1611317983_828a4f1ec7_PlaylistManager.createLoadIntent(app, "broken.json"));
        assertEquals("ERROR_LOADING", broadcasts.await(NOT_LOADED, 2).getStringExtra(EXTRA + "STATUS"));

        // An empty filename is reported through ERROR rather than NOT_LOADED, and ERROR_LOADING is
        // kept as the stored status.
        send(Audioplayer_1611317983_828a4f1ec7_PlaylistManager.createLoadIntent(app, ""));
        assertEquals("ERROR_LOADING", broadcasts.await(ERROR, 1).getStringExtra(EXTRA + "STATUS"));
        assertEquals(PlaylistStatus.ERROR_LOADING, status());
    }

    @Test
    public void saveWithoutAPlaylistIsAnError() throws Exception {
        // With no current playlist, a save has nothing to write.
        Audioplayer_1611317983_828a4f1ec7_PlaylistManager.setCurrentPlaylist(null);
        send(action("SAVE").putExtra(EXTRA + "FILENAME", "none.json"));
        assertEquals("ERROR_SAVING", broadcasts.await(ERROR, 1).getStringExtra(EXTRA + "STATUS"));
        assertFalse(new File(app.getFilesDir(), "none.json").exists());
    }

    @Test
    public void cancelStopsTheExpansion() throws Exception {
        // The cancel is sent before the expand, yet the expand that follows still ends as
        // CANCELLED_EXPANDING.
        send(action("CANCEL"));
        expandAndSave("cancelled.json");
        assertEquals("CANCELLED_EXPANDING", broadcasts.await(ERROR, 1).getStringExtra(EXTRA + "STATUS"));
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, status());
        // Exactly one ERROR and no file show that the chained save never ran.
        assertEquals(1, broadcasts.count(ERROR));
        assertFalse(new File(app.getFilesDir(), "cancelled.json").exists());
    }
}
