/*
 * Runs file downloads one intent at a time on the IntentService worker thread and reports each
 * stage through local broadcasts. onHandleIntent reads the source URI, target path and options
 * from the intent. downloadFile then resolves the target file, holds a Wi-Fi lock and hands the
 * work to DownloadManager with a DownloadListener that sends progress broadcasts. Cancel intents
 * are handled in onStartCommand on the main thread, which sets the shared volatile cancelled flag
 * and the current listener's flag; onDestroy does the same. broadcastManager is set in onCreate,
 * which precedes every other callback that broadcasts.
 */
package com.bradatec.baraa;

import android.app.IntentService;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

public class FileDownloader extends IntentService {

    /**
     * Bridges DownloadManager callbacks to progress broadcasts for one download; a new instance is
     * made per download and kept in the service's listener field so cancels can reach it.
     */
    final class DownloadListener implements DownloadManager.DownloadCallback {

        /**
         * Set by the service on cancel or destroy; once true, progress broadcasts stop and
         * reportProgress returns true.
         */
        boolean cancelled;

        private String fromUri;
        private Intent sourceIntent;
        private long totalBytes;

        DownloadListener(String fromUri, Intent sourceIntent) {
            this.fromUri = fromUri;
            this.sourceIntent = sourceIntent;
        }

        @Override
        public final int getBufferSize() {
            // The buffer is 5% of the total size but never under 2 MiB. For a 100 MiB total that
            // gives 5 MiB, a 10 MiB total gives 512 KiB, which is raised to 2 MiB, and before
            // setTotalBytes runs totalBytes is 0, so the buffer is 2 MiB.
            return Math.max((int) (totalBytes * 0.05), 2 * 1024 * 1024);
        }

        @Override
        public final boolean reportProgress(long progressBytes) {
            if (!cancelled)
                FileDownloader.this.broadcastProgress(fromUri, progressBytes, totalBytes, sourceIntent);
            // The cancel flag is handed back to the caller as the result, so one flag both
            // silences broadcasts and answers the caller.
            return cancelled;
        }

        @Override
        public final void setTotalBytes(long totalBytes) {
            // Kept for getBufferSize and for the total sent with every progress broadcast.
            this.totalBytes = totalBytes;
        }

    }

    public static final String ACTION_CANCEL =
            "com.bradatec.baraa.FileDownloader.action.CANCEL";
    private static final String BROADCAST_CANCELLED =
            "com.bradatec.baraa.FileDownloader.broadcast.CANCELLED";
    private static final String BROADCAST_DOWNLOADED =
            "com.bradatec.baraa.FileDownloader.broadcast.DOWNLOADED";
    private static final String BROADCAST_DOWNLOADING =
            "com.bradatec.baraa.FileDownloader.broadcast.DOWNLOADING";
    private static final String BROADCAST_ERROR =
            "com.bradatec.baraa.FileDownloader.broadcast.ERROR";
    private static final String BROADCAST_PROGRESS =
            "com.bradatec.baraa.FileDownloader.broadcast.PROGRESS";
    public static final String EXTRA_ACCEPT_HEADER = "com.bradatec.baraa.extra.ACCEPT_HEADER";
    public static final String EXTRA_ERROR_MESSAGE = "com.bradatec.baraa.extra.ERROR_MESSAGE";
    public static final String EXTRA_FROM_URI = "com.bradatec.baraa.extra.FROM_URI";
    public static final String EXTRA_OVERWRITE = "com.bradatec.baraa.extra.OVERWRITE";
    public static final String EXTRA_PROGRESS_BYTES = "com.bradatec.baraa.extra.PROGRESS_BYTES";
    public static final String EXTRA_TIMESTAMP = "com.bradatec.baraa.extra.TIMESTAMP";
    public static final String EXTRA_TOTAL_BYTES = "com.bradatec.baraa.extra.TOTAL_BYTES";
    public static final String EXTRA_TO_PATH = "com.bradatec.baraa.extra.TO_PATH";
    public static final String EXTRA_UNACCEPTABLE_MIME_TYPES =
            "com.bradatec.baraa.extra.UNACCEPTABLE_MIME_TYPES";

    /**
     * Written and read on both the main thread (onStartCommand, onDestroy) and the worker thread
     * (onHandleIntent), hence volatile; fromUri and timestamp identify the download that a cancel
     * request must match.
     */
    private volatile boolean cancelled;
    private volatile String fromUri;
    DownloadListener listener;
    LocalBroadcastManager broadcastManager;
    private volatile long timestamp;

    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * Returns the resolved target file. The result is non-null when the file already exists and
     * overwrite is false, in which case nothing is downloaded, and null when either argument is
     * null or an IOException ends the download.
     */
    private File downloadFile(String fromUri, String toPath, String acceptHeader,
                              Collection<String> unacceptableMimeTypes, boolean overwrite, Intent sourceIntent) {
        File toFile = null;
        if (fromUri != null && toPath != null) {
            toFile = new File(toPath);
            // A directory target gets a file name guessed from the URI, so a URI ending in
            // song.mp3 saves as song.mp3 inside that directory.
            if (toFile.isDirectory()) {
                String fileName = URLUtil.guessFileName(fromUri, null, null);
                if (fileName == null)
                    throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
                toFile = new File(toFile, fileName);
            }
            if (overwrite || !toFile.exists()) {
                WifiManager wifiManager =
                        (WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE);
                WifiManager.WifiLock wifiLock =
                        wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL,
                                "Andromo-FileDownloader");
                try {
                    if (wifiLock != null) {
                        // The lock is not reference-counted, so one release frees it however often
                        // it was acquired; an acquire that throws is only logged, and the download
                        // goes on without the lock.
                        wifiLock.setReferenceCounted(false);
                        try {
                            wifiLock.acquire();
                        } catch (UnsupportedOperationException ex) {
                            ex.printStackTrace();
                        }
                    }

                    // This absolute path is what both the downloading broadcast and, later, the
                    // downloaded broadcast report.
                    toPath = toFile.getAbsolutePath();
                    broadcastDownloading(fromUri, toPath, sourceIntent);

                    // The listener gets its own copy of the source intent for its progress
                    // broadcasts, and a cancel that came before it.
                    listener = new DownloadListener(fromUri, new Intent(sourceIntent));
                    listener.cancelled = cancelled;
                    DownloadManager.enqueue(fromUri, toFile, acceptHeader, unacceptableMimeTypes,
                            listener);
                } catch (IOException ex) {
                    ex.printStackTrace();
                    broadcastError(fromUri, ex.getMessage(), sourceIntent);
                    // A null result keeps onHandleIntent from sending a downloaded broadcast after
                    // the error broadcast.
                    toFile = null;
                } finally {
                    // The lock is released only when actually held, which covers both a failed
                    // acquire and a null lock.
                    if (wifiLock != null && wifiLock.isHeld())
                        wifiLock.release();
                }
            }
        }
        return toFile;
    }

    /**
     * Every broadcast helper copies the source intent's extras first, then sets the from-URI and
     * per-event extras, so these override any same-named copied values.
     */
    private void broadcastCancelled(String fromUri, Intent sourceIntent) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_CANCELLED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        if (sourceIntent != null)
            broadcast.putExtras(sourceIntent);
        broadcast.putExtra(EXTRA_FROM_URI, fromUri);

        broadcastManager.sendBroadcast(broadcast);
    }

    private void broadcastDownloaded(String fromUri, String toPath, Intent sourceIntent) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_DOWNLOADED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        if (sourceIntent != null)
            broadcast.putExtras(sourceIntent.getExtras());
        broadcast.putExtra(EXTRA_FROM_URI, fromUri);
        broadcast.putExtra(EXTRA_TO_PATH, toPath);

        broadcastManager.sendBroadcast(broadcast);
    }

    private void broadcastDownloading(String fromUri, String toPath, Intent sourceIntent) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_DOWNLOADING);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        if (sourceIntent != null)
            broadcast.putExtras(sourceIntent.getExtras());
        broadcast.putExtra(EXTRA_FROM_URI, fromUri);
        broadcast.putExtra(EXTRA_TO_PATH, toPath);

        broadcastManager.sendBroadcast(broadcast);
    }

    private void broadcastError(String fromUri, String errorMessage, Intent sourceIntent) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        if (sourceIntent != null)
            broadcast.putExtras(sourceIntent);
        broadcast.putExtra(EXTRA_FROM_URI, fromUri);
        broadcast.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);

        broadcastManager.sendBroadcast(broadcast);
    }

    private void broadcastProgress(String fromUri, long progressBytes, long totalBytes,
                                   Intent sourceIntent) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_PROGRESS);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        if (sourceIntent != null)
            broadcast.putExtras(sourceIntent.getExtras());
        broadcast.putExtra(EXTRA_FROM_URI, fromUri);
        broadcast.putExtra(EXTRA_PROGRESS_BYTES, progressBytes);
        broadcast.putExtra(EXTRA_TOTAL_BYTES, totalBytes);

        broadcastManager.sendBroadcast(broadcast);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // This must be set before any broadcast helper runs.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Flagging the listener as well lets a download in progress see the cancel through
        // reportProgress.
        cancelled = true;
        if (listener != null) {
            listener.cancelled = true;
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A cancel request is dealt with in onStartCommand; it is queued only so that the service
        // stops once the queue is done.
        if (ACTION_CANCEL.equals(intent.getAction()))
            return;
        fromUri = intent.getStringExtra(EXTRA_FROM_URI);
        timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
        String toPath = intent.getStringExtra(EXTRA_TO_PATH);
        String acceptHeader = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
        ArrayList<String> unacceptableMimeTypes =
                intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
        // Overwrite defaults to true when the extra is absent.
        boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, true);

        if (fromUri == null || toPath == null)
            broadcastError(fromUri, getString(R.string.error_invalid_parameters), intent);
        else {
            File file =
                    downloadFile(fromUri, toPath, acceptHeader, unacceptableMimeTypes, overwrite, intent);
            // Cancel wins over success: a cancelled download reports cancelled even if a file was
            // returned.
            if (cancelled)
                broadcastCancelled(fromUri, intent);
            else if (file != null)
                broadcastDownloaded(fromUri, file.getAbsolutePath(), intent);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (action != null && action.equals(ACTION_CANCEL)) {
                String cancelUri = intent.getStringExtra(EXTRA_FROM_URI);
                long cancelTimestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
                // a cancel request older than the current download does not apply to it
                boolean isCurrent = true;
                // For example, a cancel stamped 100 against a current download stamped 200 is
                // stale and is ignored; a zero on either side skips the age check.
                if (cancelTimestamp != 0 && timestamp != 0 && cancelTimestamp < timestamp)
                    isCurrent = false;

                // A null URI cancels whatever is running; otherwise the URI must be non-empty,
                // equal the current fromUri and pass the age check.
                if (cancelUri == null || (cancelUri.length() > 0 && cancelUri.equals(fromUri) && isCurrent)) {
                    cancelled = true;
                    if (listener != null)
                        listener.cancelled = true;
                    broadcastCancelled(fromUri, intent);
                    // Stopping the service leads to onDestroy, which flags the listener again.
                    stopSelf();
                }
            }
        }

        // Every intent, cancel or not, still goes on to the IntentService queue.
        return super.onStartCommand(intent, flags, startId);
    }

}
