/*
 * Runs the audio cache service under Robolectric. The http field serves test audio at URIs and
 * collects the broadcasts whose actions setUp lists. Each test waits on those broadcasts, then
 * checks the files, the map state and whether the service has left the foreground. The last two
 * tests use AudioCacheMap on its own.
 */
package com.bradatec.baraa;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

    private static final String CACHE = "com.bradatec.baraa.AudioCache.broadcast.";
    private static final String EXTRA = "com.bradatec.baraa.extra.";
    private static final String SAVER_SAVED = "com.bradatec.baraa.AudioCacheSaver.broadcast.SAVED";
    private static final String UPDATER_SAVED = "com.bradatec.baraa.AudioCacheUpdater.broadcast.SAVED";
    private static final String DOWNLOADER_ERROR = "com.bradatec.baraa.FileDownloader.broadcast.ERROR";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Two small payloads of different bytes, so a file's contents show which download wrote it.
     */
    private final byte[] one = {1, 2, 3};
    private final byte[] two = {4, 5, 6, 7};
    /**
     * Every controller created here, all destroyed in tearDown.
     */
    private final List<ServiceController<AudioCacheService>> services = new ArrayList<>();
    private HttpFixture http;

    @Before
    public void setUp() throws Exception {
        http = new HttpFixture(app, CACHE + "STATUS_CHANGE", CACHE + "DOWNLOADING", CACHE + "DOWNLOADED",
                CACHE + "ALREADY_IN_CACHE", CACHE + "DELETED", CACHE + "SAVED", CACHE + "LOADED",
                CACHE + "ERROR", SAVER_SAVED, UPDATER_SAVED, DOWNLOADER_ERROR);
        // Registers null under each file name the tests use, so no test finds a map left by an
        // earlier one.
        for (String filename : Arrays.asList("audio.cache", "first.cache", "second.cache")) {
            AudioCacheService.registerMap(filename, null);
        }
    }

    @After
    public void tearDown() {
        // The broadcast manager outlives a test: its services leave it.
        for (ServiceController<AudioCacheService> service : services) {
            service.destroy();
        }
        http.close();
    }

    private ServiceController<AudioCacheService> service() {
        // create() runs onCreate. Each controller is kept so tearDown can destroy it.
        ServiceController<AudioCacheService> service = Robolectric.buildService(AudioCacheService.class).create();
        services.add(service);
        return service;
    }

    private void send(ServiceController<AudioCacheService> service, String action, String uri) {
        // Builds an action such as com.bradatec.baraa.AudioCache.action.DOWNLOAD, puts the URI in
        // FROM_URI, and passes it to onStartCommand with flags 0 and start id 1.
        service.withIntent(new Intent("com.bradatec.baraa.AudioCache.action." + action)
                .putExtra(EXTRA + "FROM_URI", uri)).startCommand(0, 1);
    }

    private List<String> statuses(String uri) {
        List<String> statuses = new ArrayList<>();
        // Keeps, in the order they arrived, the STATUS values of status changes whose FILE extra
        // is this URI.
        for (Intent intent : http.received) {
            if ((CACHE + "STATUS_CHANGE").equals(intent.getAction()) && uri.equals(intent.getStringExtra(EXTRA + "FILE"))) {
                statuses.add(intent.getStringExtra(EXTRA + "STATUS"));
            }
        }
        return statuses;
    }

    @Test
    public void downloadsKeepsDeletesAndReloadsAudio() throws Exception {
        ServiceController<AudioCacheService> controller = service();
        AudioCacheService cache = controller.get();
        cache.switchToFile("audio.cache", false);
        // A new cache file is not found by the loader.
        http.await(CACHE + "ERROR", 1);

        String uriOne = http.serve("/one.mp3", 200, "audio/mpeg", one, false);
        String uriTwo = http.serve("/two.mp3", 200, "audio/mpeg", two, false);
        // Both downloads are queued before any waiting. Both must finish, and a save of the cache
        // file must be reported.
        send(controller, "DOWNLOAD", uriOne);
        send(controller, "DOWNLOAD", uriTwo);
        http.await(CACHE + "DOWNLOADED", 2);
        http.await(CACHE + "SAVED", 1);
        assertEquals(2, http.count(CACHE + "DOWNLOADING"));
        assertEquals(Arrays.asList("QUEUED", "DOWNLOADING", "DOWNLOADED"), statuses(uriOne));
        String pathOne = cache.getItemFilePath(uriOne);
        String pathTwo = cache.getItemFilePath(uriTwo);
        // Files go in the cache directory and keep the URI's extension, as generateFilePath builds
        // them.
        assertTrue(pathOne.startsWith(cache.getCacheDirectory()) && pathOne.endsWith(".mp3"));
        assertArrayEquals(one, Files.readAllBytes(new File(pathOne).toPath()));
        assertArrayEquals(two, Files.readAllBytes(new File(pathTwo).toPath()));
        // Both downloads have ended, so the service has left the foreground.
        assertTrue(shadowOf(cache).isForegroundStopped());

        send(controller, "DOWNLOAD", uriOne);
        assertEquals(pathOne, http.await(CACHE + "ALREADY_IN_CACHE", 1).getStringExtra(EXTRA + "TO_PATH"));
        // Only a download that is started takes the foreground.
        assertTrue(shadowOf(cache).isForegroundStopped());

        send(controller, "DELETE", uriOne);
        assertEquals(pathOne, http.await(CACHE + "DELETED", 1).getStringExtra(EXTRA + "TO_PATH"));
        assertFalse(new File(pathOne).exists());
        assertFalse(cache.isCached(uriOne));

        // The service goes, saving its change; a new one loads the file.
        services.remove(controller);
        // Taken out of the list first, so tearDown does not destroy it a second time.
        controller.destroy();
        http.await(SAVER_SAVED, 2);
        // Clearing the registration makes the new service read audio.cache from disk instead of
        // reusing the old map.
        AudioCacheService.registerMap("audio.cache", null);
        AudioCacheService reloaded = service().get();
        reloaded.switchToFile("audio.cache", false);
        http.await(CACHE + "LOADED", 1);
        // The reload shows the delete was saved: only the second item remains, at its old path.
        assertTrue(reloaded.isCached(uriTwo));
        assertFalse(reloaded.isCached(uriOne));
        assertEquals(pathTwo, reloaded.getItemFilePath(uriTwo));
    }

    @Test
    public void failedAndOfflineDownloadsAreReported() throws Exception {
        ServiceController<AudioCacheService> controller = service();
        String gone = http.serve("/gone.mp3", 404, "audio/mpeg", one, false);
        // The server answers 404, so an ERROR broadcast arrives whose FILE extra contains that
        // status code.
        send(controller, "DOWNLOAD", gone);
        assertTrue(http.await(CACHE + "ERROR", 1).getStringExtra(EXTRA + "FILE").contains("404"));
        assertEquals(CacheItem.ItemStatus.ERROR, controller.get().getItem(gone).status);
        assertTrue(shadowOf(controller.get()).isForegroundStopped());

        // With no active network, ConnectivityChecker.isConnected gives false. download then
        // refuses at once and starts no service.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        assertFalse(controller.get().download(http.serve("/offline.mp3", 200, "audio/mpeg", one, false)));
        assertTrue(shadowOf(app).getAllStartedServices().isEmpty());
        assertTrue(shadowOf(controller.get()).isForegroundStopped());
    }

    @Test
    public void downloadFinishedAfterASwitchIsRecordedInItsOwnFile() throws Exception {
        ServiceController<AudioCacheService> controller = service();
        AudioCacheService cache = controller.get();
        cache.switchToFile("first.cache", false);
        String uri = http.serve("/late.mp3", 200, "audio/mpeg", two, true);
        send(controller, "DOWNLOAD", uri);
        // The download is seen to start while first.cache is active. release is counted down only
        // after the switch, so the download ends with second.cache active.
        http.await(CACHE + "DOWNLOADING", 1);
        cache.switchToFile("second.cache", false);
        http.release.countDown();

        // The updater records the finished download. Its KEY is the URI, and its PATH matches the
        // TO_PATH of the DOWNLOADED broadcast.
        Intent saved = http.await(UPDATER_SAVED, 1);
        assertEquals(uri, saved.getStringExtra(EXTRA + "KEY"));
        assertEquals(saved.getStringExtra(EXTRA + "PATH"), http.await(CACHE + "DOWNLOADED", 1).getStringExtra(EXTRA + "TO_PATH"));
        // Reading first.cache again shows the entry landed in that file, while the active map for
        // second.cache never gains it.
        AudioCacheMap recorded = new AudioCacheMap(AudioCacheService.getCacheSize(), null);
        recorded.readFrom(app, "first.cache");
        assertTrue(recorded.isCached(uri));
        assertEquals(saved.getStringExtra(EXTRA + "PATH"), recorded.getFilePath(uri));
        assertFalse(cache.hasItem(uri));
    }

    @Test
    public void downloadFailingAfterASwitchGivesBackTheForeground() throws Exception {
        ServiceController<AudioCacheService> controller = service();
        AudioCacheService cache = controller.get();
        cache.switchToFile("first.cache", false);
        String uri = http.serve("/lost.mp3", 404, "audio/mpeg", one, false);
        // The switch is made right after the send. Once the downloader reports ERROR, the URI must
        // no longer be pending and the foreground must be given up.
        send(controller, "DOWNLOAD", uri);
        cache.switchToFile("second.cache", false);

        http.await(DOWNLOADER_ERROR, 1);
        assertFalse(cache.isPending(uri));
        assertTrue(shadowOf(cache).isForegroundStopped());
    }

    @Test
    public void fullMapDropsTheLeastRecentlyUsedItemAndItsFile() throws Exception {
        List<String> deleted = new ArrayList<>();
        // Capacity is 2. The listener records each eviction and adds "deleted" when File.delete
        // succeeded.
        AudioCacheMap map = new AudioCacheMap(2, (key, path, okay) -> deleted.add(key + (okay ? " deleted" : "")));
        File a = File.createTempFile("first", ".mp3");
        File b = File.createTempFile("second", ".mp3");
        map.setFilePath("a", a.getPath());
        map.setFilePath("b", b.getPath());
        // Reading a makes b the least recently used.
        map.isCached("a");
        // Adding c makes three items, so b, now at the head, is evicted and its temp file is
        // deleted.
        map.setStatus("c", CacheItem.ItemStatus.QUEUED);

        assertEquals(Arrays.asList("b deleted"), deleted);
        assertFalse(b.exists());
        assertTrue(a.exists());
        assertTrue(map.hasItem("a") && map.hasItem("c") && !map.hasItem("b"));
    }

    @Test
    public void mergeAddsOnlyTheItemsThatTheMapLacks() {
        AudioCacheMap map = new AudioCacheMap(4, null);
        AudioCacheMap other = new AudioCacheMap(4, null);
        // a is in both maps with different paths. b is only in other, and is marked ready.
        map.setFilePath("a", "/mine.mp3");
        other.setFilePath("a", "/theirs.mp3");
        other.setFilePath("b", "/b.mp3");
        other.setReady("b", true);

        map.mergeFrom(other);
        // The map's own value for a wins, and b arrives with its ready flag, so it counts as
        // cached.
        assertEquals("/mine.mp3", map.getFilePath("a"));
        assertTrue(map.isCached("b"));
        assertEquals("/b.mp3", map.getFilePath("b"));
    }
}
