/*
 * Drives the FileDownloader service with start intents and checks its local broadcasts. It covers
 * saving served bodies into a folder, refusing an HTML type or an error status, keeping an
 * existing file, answering bad requests, and cancelling by URI. HttpFixture serves the bodies from
 * a loopback server and records every broadcast. Its await runs the main looper and any started
 * services until the wanted broadcast arrives, so the assertions see finished work. Each test gets
 * a fresh service, server and downloads folder.
 */
package com.bradatec.baraa;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class FileDownloaderTest {

    /**
     * Prefix of the service's broadcast actions; the suffixes DOWNLOADING, PROGRESS, DOWNLOADED,
     * ERROR and CANCELLED are added where they are registered and awaited.
     */
    private static final String BROADCAST = "com.bradatec.baraa.FileDownloader.broadcast.";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * 300000 bytes, all set to 7 in setUp; a held response splits it into two halves of 150000.
     */
    private final byte[] audio = new byte[300_000];
    private HttpFixture http;
    private File folder;
    private ServiceController<FileDownloader> service;

    @Before
    public void setUp() throws Exception {
        Arrays.fill(audio, (byte) 7);
        // The receiver is registered before the service is created, so no broadcast of the test is
        // missed.
        http = new HttpFixture(app, BROADCAST + "DOWNLOADING", BROADCAST + "PROGRESS",
                BROADCAST + "DOWNLOADED", BROADCAST + "ERROR", BROADCAST + "CANCELLED");
        folder = new File(app.getFilesDir(), "downloads");
        folder.mkdirs();
        // The service is only created here; each request reaches it later through startCommand
        // with its own intent.
        service = Robolectric.buildService(FileDownloader.class).create();
    }

    @After
    public void tearDown() {
        http.close();
    }

    private Intent download(String uri, String toPath) {
        // text/html is the only refused type. toPath is either a folder, with the file name taken
        // from the URI, or null to test validation.
        Intent intent = new Intent(app, FileDownloader.class)
                .putExtra(FileDownloader.EXTRA_FROM_URI, uri)
                .putExtra(FileDownloader.EXTRA_TO_PATH, toPath)
                .putStringArrayListExtra(FileDownloader.EXTRA_UNACCEPTABLE_MIME_TYPES,
                        new ArrayList<>(Arrays.asList("text/html")));
        service.withIntent(intent).startCommand(0, 1);
        return intent;
    }

    @Test
    public void downloadsEachUriIntoTheFolder() throws Exception {
        // Both requests are queued before anything is awaited, so the service has two pending
        // downloads.
        download(http.serve("/one.mp3", 200, "audio/mpeg", audio, false), folder.getPath());
        download(http.serve("/two.mp3", 200, "audio/mpeg", new byte[] {1, 2, 3}, false), folder.getPath());

        File one = new File(folder, "one.mp3");
        // With a folder as target, the reported path is the folder joined with the URI's last
        // segment, one.mp3.
        assertEquals(one.getPath(), http.await(BROADCAST + "DOWNLOADING", 1).getStringExtra(FileDownloader.EXTRA_TO_PATH));
        Intent progress = http.await(BROADCAST + "PROGRESS", 1);
        // The total matches the 300000-byte Content-Length that the server sent.
        assertEquals(audio.length, progress.getLongExtra(FileDownloader.EXTRA_TOTAL_BYTES, 0));
        assertEquals(one.getPath(), http.await(BROADCAST + "DOWNLOADED", 1).getStringExtra(FileDownloader.EXTRA_TO_PATH));
        assertArrayEquals(audio, Files.readAllBytes(one.toPath()));

        // The second DOWNLOADED broadcast carries its own path, which is read back rather than
        // assumed.
        Intent second = http.await(BROADCAST + "DOWNLOADED", 2);
        assertArrayEquals(new byte[] {1, 2, 3}, Files.readAllBytes(new File(second.getStringExtra(FileDownloader.EXTRA_TO_PATH)).toPath()));
    }

    @Test
    public void refusedAnswersGiveAnErrorAndNoFile() throws Exception {
        // An HTML type with a charset parameter and a 404 status are both expected to end in an
        // ERROR broadcast.
        download(http.serve("/page.mp3", 200, "text/html; charset=utf-8", audio, false), folder.getPath());
        download(http.serve("/gone.mp3", 404, "audio/mpeg", new byte[1], false), folder.getPath());

        assertTrue(http.await(BROADCAST + "ERROR", 1).getStringExtra(FileDownloader.EXTRA_ERROR_MESSAGE).contains("text/html"));
        assertTrue(http.await(BROADCAST + "ERROR", 2).getStringExtra(FileDownloader.EXTRA_ERROR_MESSAGE).contains("404"));
        // Neither refused answer may leave a file behind, partial or complete.
        assertFalse(new File(folder, "page.mp3").exists());
        assertFalse(new File(folder, "gone.mp3").exists());
        assertEquals(0, http.count(BROADCAST + "DOWNLOADED"));
    }

    @Test
    public void existingFileIsKeptWithoutOverwrite() throws Exception {
        // A one-byte file is written first, so the test can tell whether the 300000-byte body
        // replaced it.
        File kept = new File(folder, "kept.mp3");
        Files.write(kept.toPath(), new byte[] {9});
        // The target is the existing file's own path and EXTRA_OVERWRITE is false; no refused
        // types are set for this request.
        Intent intent = new Intent(app, FileDownloader.class)
                .putExtra(FileDownloader.EXTRA_FROM_URI, http.serve("/kept.mp3", 200, "audio/mpeg", audio, false))
                .putExtra(FileDownloader.EXTRA_TO_PATH, kept.getPath())
                .putExtra(FileDownloader.EXTRA_OVERWRITE, false);
        service.withIntent(intent).startCommand(0, 1);

        // DOWNLOADED arrives for the existing path with no DOWNLOADING before it, and the single
        // byte is unchanged.
        assertEquals(kept.getPath(), http.await(BROADCAST + "DOWNLOADED", 1).getStringExtra(FileDownloader.EXTRA_TO_PATH));
        assertEquals(0, http.count(BROADCAST + "DOWNLOADING"));
        assertArrayEquals(new byte[] {9}, Files.readAllBytes(kept.toPath()));
    }

    @Test
    public void missingTargetIsAnInvalidRequest() throws Exception {
        // A loopback URI with nothing served behind it; the null target alone is expected to make
        // the request invalid.
        download("http://127.0.0.1/any.mp3", null);
        assertEquals(app.getString(R.string.error_invalid_parameters),
                http.await(BROADCAST + "ERROR", 1).getStringExtra(FileDownloader.EXTRA_ERROR_MESSAGE));

        // Requests without extras are answered too.
        service.withIntent(new Intent(app, FileDownloader.class)).startCommand(0, 2);
        assertEquals(app.getString(R.string.error_invalid_parameters),
                http.await(BROADCAST + "ERROR", 2).getStringExtra(FileDownloader.EXTRA_ERROR_MESSAGE));
        // A cancel with no URI still gets a CANCELLED reply.
        service.withIntent(new Intent(FileDownloader.ACTION_CANCEL)).startCommand(0, 3);
        http.await(BROADCAST + "CANCELLED", 1);
    }

    @Test
    public void cancelStopsTheDownloadAndDropsTheFile() throws Exception {
        // A held response sends 150000 bytes, then blocks on the fixture's latch, so the download
        // is still running when the cancel arrives.
        String uri = http.serve("/long.mp3", 200, "audio/mpeg", audio, true);
        download(uri, folder.getPath());
        // Waiting for the first PROGRESS ensures the transfer has started before the cancel is
        // sent.
        http.await(BROADCAST + "PROGRESS", 1);

        Intent cancel = new Intent(FileDownloader.ACTION_CANCEL).putExtra(FileDownloader.EXTRA_FROM_URI, uri);
        service.withIntent(cancel).startCommand(0, 2);
        // Opening the latch after the cancel is queued lets the held response finish instead of
        // staying blocked.
        http.release.countDown();

        http.await(BROADCAST + "CANCELLED", 2);
        assertFalse(new File(folder, "long.mp3").exists());
        assertEquals(0, http.count(BROADCAST + "DOWNLOADED"));
    }

    @Test
    public void cancelOfAnotherUriIsIgnored() throws Exception {
        String uri = http.serve("/kept.mp3", 200, "audio/mpeg", audio, true);
        download(uri, folder.getPath());
        http.await(BROADCAST + "PROGRESS", 1);

        // The added query makes the URI differ from the running download's, so this cancel must
        // not match it.
        Intent cancel = new Intent(FileDownloader.ACTION_CANCEL).putExtra(FileDownloader.EXTRA_FROM_URI, uri + "?other");
        service.withIntent(cancel).startCommand(0, 2);
        http.release.countDown();
        http.await(BROADCAST + "DOWNLOADED", 1);
        // A later download shows that the cancel request has left the queue.
        download(http.serve("/next.mp3", 200, "audio/mpeg", new byte[] {1}, false), folder.getPath());
        http.await(BROADCAST + "DOWNLOADED", 2);

        // The full 300000 bytes were written, in contrast to the matched cancel, which leaves no
        // file.
        assertArrayEquals(audio, Files.readAllBytes(new File(folder, "kept.mp3").toPath()));
        assertEquals(0, http.count(BROADCAST + "ERROR") + http.count(BROADCAST + "CANCELLED"));
    }
}
