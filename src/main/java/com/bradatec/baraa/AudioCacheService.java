/*
 * Runs an Android service, both started and bound, that keeps a map of audio items keyed by URI
 * for a named cache file. It drives background work by starting helper services (a downloader, a
 * loader, a saver and an updater) and reacting to the local broadcasts they send back. Requests
 * arrive as start commands or through the AudioCacheApi methods. download() queues an item, raises
 * a foreground notification and starts the downloader, whose broadcasts then update the item, the
 * progress notification and a set of pending keys. Outcomes are passed on to the rest of the app
 * as local broadcasts under AudioCache actions. The receivers share the active map and its file
 * name, a static registry of maps by file name, the pending keys, a foreground counter and
 * change/save timestamps that decide when the map is written back.
 */
package com.bradatec.baraa;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Item queries and setters from AudioCacheApi go to the active cacheMap and are null-guarded,
 * because onDestroy sets that field to null.
 */
public class AudioCacheService extends Service implements AudioCacheApi {

    /**
     * Names the cache file the active map belongs to. It starts empty and only switchToFile
     * assigns it. download() stamps it into each request so that a reply can be matched to the map
     * that was active when the download began.
     */
    String currentFilename = "";

    /**
     * Each receiver is created and registered once in onCreate and unregistered and nulled in
     * onDestroy; a null field means it is not registered.
     */
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * Handles replies from AudioCacheUpdater, which FileDownloaderReceiver starts when a download
     * finished for a cache file other than the active one.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            // The key and path come from the broadcast itself. A missing or empty key drops the
            // whole event, including any autoplay.
            if ("com.bradatec.baraa.AudioCacheUpdater.broadcast.SAVED".equals(action)) {

                String key = intent.getStringExtra("com.bradatec.baraa.extra.KEY");
                if (key != null && key.length() > 0) {
                    String path = intent.getStringExtra("com.bradatec.baraa.extra.PATH");
                    // Autoplay is fired before the bookkeeping. A cancelled PendingIntent is
                    // swallowed so that the pending set and the foreground count are still
                    // updated.
                    if (intent.getBooleanExtra("com.bradatec.baraa.extra.AUTOPLAY", false)) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.bradatec.baraa.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                                // Ignore
                            }
                        }
                    }

                    // Only a key in the pending set gives back a foreground count. Either way the
                    // download is announced, so listeners hear about it even when this service did
                    // not count it.
                    if (isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                // The set is dropped to null once empty, which isPending treats as
                                // nothing pending.
                                pendingDownloads = null;
                            }
                        }
                        notifyDownloaded(key, path);
                        // The count is clamped at zero, so that extra replies cannot drive it
                        // negative. At zero, the active map is saved if it changed and the
                        // notification is taken down with the service leaving the foreground.
                        foregroundCount -= 1;
                        if (foregroundCount <= 0) {
                            foregroundCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        notifyDownloaded(key, path);
                    }
                }

            } else if ("com.bradatec.baraa.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.bradatec.baraa.extra.KEY");
                if (key != null && key.length() > 0) {
                    if (isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        foregroundCount -= 1;
                        if (foregroundCount <= 0) {
                            foregroundCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }

            } else if ("com.bradatec.baraa.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.bradatec.baraa.extra.KEY");
                if (key != null && key.length() > 0) {
                    if (isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        foregroundCount -= 1;
                        if (foregroundCount <= 0) {
                            foregroundCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles FileDownloader broadcasts. These carry the URI as key, the target path and the cache
     * file name that was active when the download was requested.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String filename = intent.getStringExtra("com.bradatec.baraa.extra.AUDIO_CACHE_FILENAME");
            // The downloader echoes back the cache file that was active when the download started.
            // A match means the event belongs to the active map; otherwise the active map's item is
            // updated here only if the map already holds the key, while a pending key still gives
            // back its foreground count.
            boolean isCurrent = filename != null && filename.equals(currentFilename);

            // A DOWNLOADING event also adds the key to the pending set, so downloads that
            // download() did not start here still count as pending. Because the set ignores
            // duplicates, a key added by download() is not doubled, and one removal clears it.
            if ("com.bradatec.baraa.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String key = intent.getStringExtra("com.bradatec.baraa.extra.FROM_URI");
                if (key != null && key.length() > 0) {
                    if (isCurrent || cacheMap.hasItem(key)) {
                        String path = intent.getStringExtra("com.bradatec.baraa.extra.TO_PATH");
                        cacheMap.setStatus(key, CacheItem.ItemStatus.DOWNLOADING);
                        addPendingDownload(key);
                        Intent downloadingIntent = new Intent();
                        downloadingIntent.setAction("com.bradatec.baraa.AudioCache.broadcast.DOWNLOADING");
                        downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        downloadingIntent.putExtra("com.bradatec.baraa.extra.FROM_URI", key);
                        downloadingIntent.putExtra("com.bradatec.baraa.extra.TO_PATH", path);
                        // Relayed under the AudioCache action with the same URI and path extras
                        // for the app's listeners.
                        localBroadcastManager.sendBroadcast(downloadingIntent);
                    }
                }
            }

            if ("com.bradatec.baraa.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String key = intent.getStringExtra("com.bradatec.baraa.extra.FROM_URI");
                if (key != null && key.length() > 0) {
                    if (isCurrent || cacheMap.hasItem(key)) {
                        String path = intent.getStringExtra("com.bradatec.baraa.extra.TO_PATH");
                        // The ready flag is set before the status. The status change reaches
                        // statusListener, which moves lastChangeTime so that the next
                        // saveIfChanged writes the map.
                        cacheMap.setReady(key, true);
                        cacheMap.setStatus(key, CacheItem.ItemStatus.DOWNLOADED);

                        if (intent.getBooleanExtra("com.bradatec.baraa.extra.AUTOPLAY", false)) {
                            PendingIntent autoplayIntent = intent.getParcelableExtra("com.bradatec.baraa.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException ignored) {
                                }
                            }
                        }

                        // Worked out before the key is removed from the pending set, because after
                        // the removal isPending would always answer false for this key.
                        boolean countTowardsForeground = isCurrent || isPending(key);
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        notifyDownloaded(key, path);
                        if (countTowardsForeground) {
                            foregroundCount -= 1;
                            if (foregroundCount <= 0) {
                                foregroundCount = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }

                    // For a download started under another cache file, that file still has to
                    // record it. The original extras are copied, so the autoplay flag and intent
                    // travel along, and the file name, key and path are set explicitly. The
                    // updater's reply comes back through AudioCacheUpdaterReceiver. Nothing is
                    // sent when any of the three strings is missing or empty.
                    if (!isCurrent) {
                        String path = intent.getStringExtra("com.bradatec.baraa.extra.TO_PATH");
                        if (filename != null && !filename.isEmpty() &&
                                key != null && !key.isEmpty() &&
                                path != null && !path.isEmpty()) {
                            Intent updateIntent = new Intent("com.bradatec.baraa.AudioCacheUpdater.action.SET_DOWNLOADED", null,
                                    getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null) {
                                updateIntent.putExtras(intent.getExtras());
                            }
                            updateIntent.putExtra("com.bradatec.baraa.extra.AUDIO_CACHE_FILENAME", filename);
                            updateIntent.putExtra("com.bradatec.baraa.extra.KEY", key);
                            updateIntent.putExtra("com.bradatec.baraa.extra.PATH", path);
                            ContextCompat.startForegroundService(AudioCacheService.this, updateIntent);
                        }
                    }
                }
            } else if ("com.bradatec.baraa.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String key = intent.getStringExtra("com.bradatec.baraa.extra.FROM_URI");
                if (key != null && key.length() > 0) {
                    if (isCurrent || cacheMap.hasItem(key)) {
                        // Missing byte counts read as 0. For example, 512000 of 2048000 bytes
                        // gives a determinate bar a quarter full, with the values cast to int.
                        long downloaded = intent.getLongExtra("com.bradatec.baraa.extra.PROGRESS_BYTES", 0L);
                        long total = intent.getLongExtra("com.bradatec.baraa.extra.TOTAL_BYTES", 0L);
                        String path = intent.getStringExtra("com.bradatec.baraa.extra.TO_PATH");
                        // The notification text is only the last path segment, such as "track.mp3"
                        // for "/cache/audio/track.mp3", or empty without a path.
                        String status = path != null ? extractFileName(path) : "";

                        // The shared builder keeps its title and flags; setContentText and
                        // setProgress replace whatever the previous event set.
                        Notification notification = getNotificationBuilder()
                                .setContentText(status)
                                .setProgress((int) total, (int) downloaded, false)
                                .build();
                        // Uses the same id that startForeground used, so the foreground
                        // notification is updated in place rather than a second one being posted.
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }

            } else if ("com.bradatec.baraa.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.bradatec.baraa.extra.FROM_URI");
                if (key != null && key.length() > 0) {
                    // The CANCELLED status is written only into the active map, and only when the
                    // event is for the active file or the map already holds the key.
                    if (isCurrent || cacheMap.hasItem(key)) {
                        cacheMap.setStatus(key, CacheItem.ItemStatus.CANCELLED);
                    }

                    // A cancelled download gives back a foreground count if it was pending or
                    // was started under the active file, whether or not the active map holds it.
                    if (isCurrent || isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        foregroundCount -= 1;
                        if (foregroundCount <= 0) {
                            foregroundCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }

            } else if ("com.bradatec.baraa.FileDownloader.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.bradatec.baraa.extra.FROM_URI");
                if (key != null && key.length() > 0) {
                    if (isCurrent || cacheMap.hasItem(key)) {
                        cacheMap.setStatus(key, CacheItem.ItemStatus.ERROR);

                        // When a message is present it is sent in the FILE extra, not the key.
                        // Without one, notifyError sends the ERROR action with an empty FILE
                        // extra.
                        String msg = intent.getStringExtra("com.bradatec.baraa.extra.ERROR_MESSAGE");
                        if (msg != null && msg.length() > 0) {
                            Intent errorIntent = new Intent();
                            errorIntent.setAction("com.bradatec.baraa.AudioCache.broadcast.ERROR");
                            errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            errorIntent.putExtra("com.bradatec.baraa.extra.FILE", msg);
                            localBroadcastManager.sendBroadcast(errorIntent);
                        } else {
                            notifyError();
                        }
                    }

                    // As for a cancel, a failed download that was pending gives back its count even
                    // when the active map lacks it.
                    if (isCurrent || isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        foregroundCount -= 1;
                        if (foregroundCount <= 0) {
                            foregroundCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheLoader replies. A LOADED event either merges another cache file into the
     * active one (merge-and-delete mode) or completes a plain load of the active file.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            if ("com.bradatec.baraa.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.bradatec.baraa.extra.FILENAME");
                if (filename != null && filename.length() > 0) {
                    // In merge mode the name is another cache file. The map registered under that
                    // name, if there is one, takes in the active map through mergeFrom and then
                    // becomes the active map. The other file is deleted, marked not found and
                    // dropped from the registry. Nothing happens when the name is the active file
                    // itself or no map is registered for it.
                    boolean merge = intent.getBooleanExtra("com.bradatec.baraa.extra.MERGE_AND_DELETE", false);
                    if (merge) {
                        boolean didMerge = false;
                        if (filename.length() > 0 && !filename.equals(currentFilename)) {
                            AudioCacheMap otherMap = AudioCacheService.getMap(filename);
                            if (otherMap != null) {
                                if (otherMap != null) {
                                    // Listeners are moved onto the adopted map so that its status
                                    // changes and deletions reach this service from now on.
                                    otherMap.deleteListener = mapListener;
                                    otherMap.itemListener = statusListener;
                                    if (otherMap != cacheMap && cacheMap != null) {
                                        otherMap.mergeFrom(cacheMap);
                                    }
                                    cacheMap = otherMap;

                                    // Registered under the active name, so that
                                    // getMap(currentFilename) and later saves find the merged map
                                    // rather than the old one.
                                    AudioCacheService.registerMap(currentFilename, cacheMap);
                                }

                                File f = getFileStreamPath(filename);
                                String path = f.getAbsolutePath();
                                if (f.exists()) {
                                    // The result of deleting the merged file is ignored.
                                    new FileDeleteTask((okay) -> {
                                    }).execute(path);
                                }
                                // The merged file's name is recorded as not found in preferences
                                // and removed from the registry. The adopted map remains reachable
                                // only under the active name.
                                AudioCacheService.markNotFound(AudioCacheService.this, filename);
                                if (cacheMaps != null) {
                                    cacheMaps.remove(filename);
                                }
                                didMerge = true;
                            }
                        }

                        if (didMerge) {
                            // Bumping the change time makes hasChangedSinceSave true, so the next
                            // saveIfChanged writes the merged map under the active name.
                            lastChangeTime = System.currentTimeMillis();
                            notifyLoaded(filename);
                        }

                    } else if (filename.equals(currentFilename)) {
                        switchToFile(filename, true);
                        if (filename.equals(pendingFilename)) {
                            pendingFilename = "";
                        }
                        lastChangeTime = System.currentTimeMillis();
                        notifyLoaded(filename);
                        // Cleared last so that load()'s duplicate check no longer blocks a later
                        // load of the same name.
                        loadingFilename = "";
                    }
                }

            } else if ("com.bradatec.baraa.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.bradatec.baraa.extra.FILENAME");
                // Only the load this service is waiting for is reported; late replies for other
                // names are dropped.
                if (filename != null && filename.equals(loadingFilename)) {
                    notifyCancelled(filename);
                    loadingFilename = "";
                }

            } else if ("com.bradatec.baraa.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.bradatec.baraa.extra.FILENAME");
                boolean merge = intent.getBooleanExtra("com.bradatec.baraa.extra.MERGE_AND_DELETE", false);
                // A merge source that does not exist is just recorded as not found. A missing file
                // in a plain load becomes a generic error, but only for the load in progress.
                if (merge) {
                    AudioCacheService.markNotFound(AudioCacheService.this, filename);
                } else if (filename != null && filename.equals(loadingFilename)) {
                    notifyError();
                    loadingFilename = "";
                }

            } else if ("com.bradatec.baraa.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.bradatec.baraa.extra.FILENAME");
                boolean merge = intent.getBooleanExtra("com.bradatec.baraa.extra.MERGE_AND_DELETE", false);
                // Errors during a merge are dropped silently; only the awaited plain load reports
                // one.
                if (!merge) {
                    if (filename != null && filename.equals(loadingFilename)) {
                        notifyError();
                        loadingFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheSaver replies. All three outcomes free savingFilename and then start any
     * load that was queued behind the save; only SAVED moves lastSaveTime.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            if ("com.bradatec.baraa.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.bradatec.baraa.extra.FILENAME");
                // Matched against savingFilename so a late result for an earlier save is ignored.
                // Only a successful save moves lastSaveTime, to when that save was started, so a
                // change made while it ran is still saved later.
                if (filename != null && filename.equals(savingFilename)) {
                    lastSaveTime = saveStartTime;
                    Intent savedIntent = new Intent();
                    savedIntent.setAction("com.bradatec.baraa.AudioCache.broadcast.SAVED");
                    savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    savedIntent.putExtra("com.bradatec.baraa.extra.FILENAME", filename);
                    localBroadcastManager.sendBroadcast(savedIntent);
                    savingFilename = "";
                    // The queued name is cleared here as well because load() returns early when
                    // that name is already loading, and in that case load() would leave it set.
                    if (pendingFilename != null && pendingFilename.length() > 0) {
                        load(pendingFilename);
                        pendingFilename = "";
                    }
                }

            } else if ("com.bradatec.baraa.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.bradatec.baraa.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    // A cancelled save leaves lastSaveTime unchanged, so the unsaved changes are
                    // still pending for the next saveIfChanged.
                    notifyCancelled(filename);
                    savingFilename = "";
                    if (pendingFilename != null && pendingFilename.length() > 0) {
                        load(pendingFilename);
                        pendingFilename = "";
                    }
                }

            } else if ("com.bradatec.baraa.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.bradatec.baraa.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    // A failed save also leaves lastSaveTime unchanged, so hasChangedSinceSave
                    // stays true and a later saveIfChanged retries.
                    notifyError();
                    savingFilename = "";
                    if (pendingFilename != null && pendingFilename.length() > 0) {
                        load(pendingFilename);
                        pendingFilename = "";
                    }

                }
            }
        }
    }

    /**
     * A process-wide registry of maps by cache file name, shared by every service instance and
     * created lazily by registerMap. ConcurrentHashMap rejects null keys and values, which
     * registerMap avoids by ignoring empty names and turning a null map into a removal.
     */
    private static Map<String, AudioCacheMap> cacheMaps;

    LocalBroadcastManager localBroadcastManager;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;

    /**
     * Every AudioCacheMap created in this class receives this fixed value as its size argument.
     */
    static int getCacheSize() {

        return 1024;
    }

    private void showForeground(Notification notification) {
        // Each download that download() starts adds one here. Each counted
        // download that completes, is cancelled or fails takes one away. The notification is
        // removed only when the count is back to zero.
        foregroundCount += 1;
        // Calling startForeground again with the same id replaces the notification rather than
        // posting another, so several downloads share one notification.
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * A null or empty name is ignored, and a null map removes the entry for that name.
     */
    public static void registerMap(String filename, AudioCacheMap map) {

        if (filename == null || (filename != null && filename.length() <= 0)) {
            return;
        }
        if (cacheMaps == null) {
            cacheMaps = new ConcurrentHashMap<>();
        }
        if (cacheMaps != null) {
            if (map != null) {
                cacheMaps.put(filename, map);
            } else {
                cacheMaps.remove(filename);
            }
        }

    }

    /**
     * Writes a true flag under "notfound_" plus the name, for example "notfound_library.cache",
     * into this service's private preferences. apply() stores it asynchronously; null or empty
     * names are skipped.
     */
    private static void markNotFound(Context context, String filename) {

        if (filename == null || (filename != null && filename.length() <= 0)) {
            return;
        }

        SharedPreferences preferences = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putBoolean("notfound_" + filename, true);
                editor.apply();
            }
        }
    }

    /**
     * Only the name goes into the intent, so the map is registered under that name first and can
     * then be looked up through getMap. A second request for the file already being saved is
     * dropped. A request for a different file replaces savingFilename, so replies for the earlier
     * save are then ignored. saveStartTime becomes lastSaveTime when SAVED arrives.
     */
    private void startSaver(String filename, AudioCacheMap map) {

        if (filename == null || (filename != null && filename.length() <= 0)) {
            return;
        }
        if (map == null) {
            return;
        }
        if (filename.equals(savingFilename)) {
            return;
        }

        Intent intent = new Intent(this, AudioCacheSaver.class);
        registerMap(filename, map);
        intent.putExtra("com.bradatec.baraa.extra.FILENAME", filename);
        savingFilename = filename;
        saveStartTime = System.currentTimeMillis();
        ContextCompat.startForegroundService(this, intent);
    }

    /**
     * Returns null for an empty name, before any map has been registered, or when nothing is
     * registered under that name.
     */
    public static AudioCacheMap getMap(String filename) {

        if (filename == null || (filename != null && filename.length() <= 0)) {
            return null;
        }

        return cacheMaps != null ? cacheMaps.get(filename) : null;
    }

    /**
     * Saves the cache to disk if the status has changed since the last save.
     */
    private void saveIfChanged() {

        if (hasChangedSinceSave()) {
            // Saves under the active name. While currentFilename is still empty, startSaver
            // returns without saving anything.
            startSaver(currentFilename, cacheMap);
        }
    }

    /**
     * Sent by download() when a cached file already exists on disk, in place of starting a
     * download.
     */
    private void notifyAlreadyInCache(String key, String path) {

        Intent intent = new Intent();
        intent.setAction("com.bradatec.baraa.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.bradatec.baraa.extra.FROM_URI", key);
        intent.putExtra("com.bradatec.baraa.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Returns true if there have been changes to the cache since the last save.
     *
     * @return true if the cache should be saved.
     */
    private boolean hasChangedSinceSave() {

        // Both are System.currentTimeMillis() values. lastChangeTime moves on every item status
        // change and on each load or merge; lastSaveTime moves only when a save is confirmed, to
        // the time that save started. A change at 1000 and a save started at 1200 and confirmed
        // at 1500 give false; a further change at 1300, while the save ran, gives true.
        return lastChangeTime > lastSaveTime;
    }

    /**
     * Built once and reused for every notification. Progress set by a PROGRESS event stays on the
     * builder, so the notification built by download() shows the last progress values with an
     * empty text. The "audio_cache" channel is created in onCreate on Android O and later.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Prefers the last '/'; a backslash is looked for only when there is no '/'. So "a\\b/c.mp3"
     * gives "c.mp3", "C:\\x\\y.mp3" gives "y.mp3", and a name without separators is returned
     * unchanged.
     */
    private static String extractFileName(String path) {

        if (path == null) return "";
        int slashIndex = path.lastIndexOf('/');
        if (slashIndex < 0) {
            slashIndex = path.lastIndexOf('\\');
        }
        if (slashIndex >= 0) {
            path = path.substring(slashIndex + 1);
        }
        return path;
    }

    /**
     * Creates the set lazily, because it is dropped to null whenever it empties.
     */
    private void addPendingDownload(String key) {

        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(key);
    }

    ///////////////////////////////////////////////////////////////////////////

    private String savingFilename;
    /**
     * savingFilename and loadingFilename name the save or load in progress, or hold "" when none
     * is running. Replies whose name differs are ignored, and onCreate and onDestroy reset both to
     * "" along with their receivers.
     */
    private String loadingFilename;
    /**
     * A load waiting for the running save. AudioCacheSaverReceiver starts it when that save ends
     * in any way.
     */
    private String pendingFilename = "";

    /**
     * Counts downloads that hold the foreground notification; showForeground raises it and counted
     * outcomes lower it to no less than zero.
     */
    private int foregroundCount;
    /**
     * Wall-clock milliseconds. lastChangeTime moves on item changes, loads and merges;
     * saveStartTime when a save is started; lastSaveTime to saveStartTime on a confirmed save.
     */
    private long lastChangeTime, lastSaveTime, saveStartTime;

    /**
     * When set, receives every item status change after the local broadcast is sent.
     */
    private AudioCacheApi.ItemListener listener;

    /**
     * URIs with a download in flight, or null when there are none; isPending treats null as empty.
     */
    private Set<String> pendingDownloads;

    ///////////////////////////////////////////////////////////////////////////

    private AudioCacheMap.DeleteListener mapListener = ((key, path, okay) -> {

        // The deletion listener given to every AudioCacheMap this class creates or adopts. On
        // success it broadcasts DELETED, otherwise an ERROR with a localized message that names
        // the path.
        if (okay) {
            notifyDeleted(key, path);
        } else {
            notifyErrorFor(key, getString(R.string.unable_to_delete_file, path));
        }
    });

    /**
     * The active map. It is created with the instance, gets its status listener in onCreate, is
     * replaced by switchToFile and merges, and is null after onDestroy.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(AudioCacheService.getCacheSize(), mapListener);

    private AudioCacheApi.ItemListener statusListener = (key, status) -> {

        // Every item status change marks the cache as changed. The STATUS_CHANGE broadcast carries
        // the enum name and the key, for example "DOWNLOADED" with the item's URI.
        lastChangeTime = System.currentTimeMillis();
        Intent intent = new Intent();
        intent.setAction("com.bradatec.baraa.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.bradatec.baraa.extra.STATUS", status.name());
        intent.putExtra("com.bradatec.baraa.extra.FILE", key);
        localBroadcastManager.sendBroadcast(intent);
        if (listener != null) {
            listener.onStatusChanged(key, status);
        }
    };

    ///////////////////////////////////////////////////////////////////////////

    final void save(String filename) {

        // Saves the active map under whatever name is given and registers it under that name, even
        // when that is not currentFilename.
        startSaver(filename, cacheMap);
    }

    @Override
    public final void setItemProgress(String key, int progress) {

        // The setters change only the active map; status changes reach statusListener through the
        // map's item listener.
        if (cacheMap != null) {
            cacheMap.setProgress(key, progress);
        }
    }

    @Override
    public final void setItemProgressAndStatus(String key, int progress, CacheItem.ItemStatus status) {

        if (cacheMap != null) {
            cacheMap.setProgressAndStatus(key, progress, status);
        }
    }

    @Override
    public final void setItemStatus(String key, CacheItem.ItemStatus status) {

        if (cacheMap != null) {
            cacheMap.setStatus(key, status);
        }
    }

    /**
     * Broadcasts that an item has been downloaded successfully.
     *
     * @param key  The URI of the downloaded item.
     * @param path The local path of the downloaded item.
     */
    final void notifyDownloaded(String key, String path) {

        // Used both for downloads into the active map and for downloads recorded by the updater.
        Intent intent = new Intent();
        intent.setAction("com.bradatec.baraa.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.bradatec.baraa.extra.FROM_URI", key);
        intent.putExtra("com.bradatec.baraa.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void switchToFile(String filename, boolean mergeCurrentMap) {

        // When no map is registered for the name, a fresh empty map becomes active and is
        // registered, and a load is requested. In that branch mergeCurrentMap is not used and the
        // previous map's items are not carried over. The loader's LOADED reply is matched against
        // currentFilename, which is set at the end of this method.
        AudioCacheMap anotherMap = getMap(filename);
        if (anotherMap == null) {
            cacheMap = new AudioCacheMap(getCacheSize(), mapListener);
            cacheMap.itemListener = statusListener;
            registerMap(filename, cacheMap);

            load(filename);

        } else {
            // An adopted map gets this service's listeners, because it may have been registered by
            // another instance or by a helper service.
            anotherMap.deleteListener = mapListener;
            anotherMap.itemListener = statusListener;

            if (mergeCurrentMap && cacheMap != null && anotherMap != cacheMap) {
                anotherMap.mergeFrom(cacheMap);
            }

            cacheMap = anotherMap;
        }

        currentFilename = filename;
    }

    /**
     * Downloads a file in the background.
     *
     * @param key        The URI of the file to download.
     * @param overwrite  false to reuse an already cached file if it exists, true to download it
     *                   again.
     * @param autoplay   True to autoplay the file once downloaded.
     * @param autoIntent Optional pending intent to send to autoplay the file.
     * @return true if the file is already cached, or its download is pending or was started.
     */
    public final boolean download(String key, boolean overwrite, boolean autoplay, PendingIntent autoIntent) {

        // A key already in flight answers true without a second request or a second foreground
        // count.
        if (isPending(key)) {
            return true;
        }

        if (cacheMap != null && key != null && key.length() > 0) {
            // A cached entry is reused only when its file still exists; otherwise it falls through
            // to a fresh download.
            if (!overwrite && cacheMap.isCached(key)) {
                String path = cacheMap.getFilePath(key);
                if (new File(path).exists()) {
                    cacheMap.setStatus(key, CacheItem.ItemStatus.READY);
                    notifyAlreadyInCache(key, path);
                    return true;
                }
            }

            // Offline, the method returns false with the item and the notification untouched.
            if (ConnectivityChecker.isConnected()) {
                Notification notification = getNotificationBuilder()
                        .setContentText("")
                        .build();
                // The notification goes up before the downloader starts, and each call that gets
                // here adds one to the foreground count.
                showForeground(notification);

                cacheMap.setStatus(key, CacheItem.ItemStatus.QUEUED);
                // The directory is made before a path is generated in it; the result of mkdirs is
                // not checked.
                new File(cacheMap.getDirectory()).mkdirs();
                String path = cacheMap.generateFilePath(key);
                cacheMap.setFilePath(key, path);

                // Start downloader.
                Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra("com.bradatec.baraa.extra.FROM_URI", key);
                intent.putExtra("com.bradatec.baraa.extra.TO_PATH", cacheMap.getFilePath(key));
                intent.putExtra("com.bradatec.baraa.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("com.bradatec.baraa.extra.AUTOPLAY", autoplay);
                // Echoed back in every downloader broadcast so that FileDownloaderReceiver can
                // tell whether the reply belongs to the active map.
                intent.putExtra("com.bradatec.baraa.extra.AUDIO_CACHE_FILENAME", currentFilename);
                intent.putExtra("com.bradatec.baraa.extra.TIMESTAMP", System.currentTimeMillis());
                if (autoIntent != null) {
                    intent.putExtra("com.bradatec.baraa.extra.AUTOPLAY_INTENT", autoIntent);
                }
                // The downloader is always told not to overwrite; the overwrite parameter only
                // decides whether the cache lookup above is skipped.
                intent.putExtra("com.bradatec.baraa.extra.OVERWRITE", false);

                // Lists text/html to the downloader as an unacceptable MIME type for this audio
                // request.
                ArrayList<String> ignoredList = new ArrayList<>();
                ignoredList.add("text/html");
                intent.putStringArrayListExtra("com.bradatec.baraa.extra.UNACCEPTABLE_MIME_TYPES", ignoredList);

                startService(intent);

                // Added after the start request. The downloader's DOWNLOADING broadcast adds the
                // same key again, and the set keeps it only once.
                addPendingDownload(key);

                return true;
            }
        }
        return false;
    }

    @Override
    public final String getCacheDirectory() {
        // Returns "" when no active map exists, for example after onDestroy.
        return cacheMap != null ? cacheMap.getDirectory() : "";
    }

    ///////////////////////////////////////////////////////////////////////////

    final void load(String filename) {

        // Empty names are ignored, and a name that is already loading is not requested twice.
        // loadingFilename stays set until a reply clears it.
        if (filename == null || (filename != null && filename.length() <= 0)) {
            return;
        }
        if (filename.equals(loadingFilename)) {
            return;
        }

        Intent intent = new Intent(this, AudioCacheLoader.class);
        intent.putExtra("com.bradatec.baraa.extra.FILENAME", filename);
        loadingFilename = filename;
        startService(intent);

        // A queued load for this name is now in flight, so it is taken out of the queue.
        if (filename.equals(pendingFilename)) {
            pendingFilename = "";
        }
    }

    ///////////////////////////////////////////////////////////////////////////

    final void notifyDeleted(String key, String path) {

        Intent intent = new Intent();
        intent.setAction("com.bradatec.baraa.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.bradatec.baraa.extra.FROM_URI", key);
        intent.putExtra("com.bradatec.baraa.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(intent);
    }

    public final void setItemReady(String key, boolean ready) {

        if (cacheMap != null) {
            // Changes only the ready flag in the active map.
            cacheMap.setReady(key, ready);
        }
    }

    final void notifyError() {

        Intent intent = new Intent();
        intent.setAction("com.bradatec.baraa.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // An empty FILE extra marks a general error; notifyErrorFor sends the same action with a
        // key and a message.
        intent.putExtra("com.bradatec.baraa.extra.FILE", "");
        localBroadcastManager.sendBroadcast(intent);
    }

    final void notifyErrorFor(String key, String message) {

        Intent intent = new Intent();
        intent.setAction("com.bradatec.baraa.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.bradatec.baraa.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.bradatec.baraa.extra.FILE", key);
        localBroadcastManager.sendBroadcast(intent);
    }

    final boolean isPending(String key) {

        // Null-safe: a null key or a null set both count as not pending.
        return pendingDownloads != null && key != null && pendingDownloads.contains(key);
    }

    @Override
    public final boolean download(String key) {

        // Uses the cached copy when its file exists, with no autoplay and no PendingIntent.
        return download(key, false, false, null);
    }

    public final boolean delete(final String key) {

        // Needs an active map, a non-empty key, connectivity and a cached entry. Otherwise it
        // returns false and nothing changes.
        if (cacheMap != null && key != null && key.length() > 0 && ConnectivityChecker.isConnected()
                && cacheMap.isCached(key)) {
            final String path = cacheMap.getFilePath(key);
            if (path != null && path.length() > 0) {
                File existing = new File(path);
                if (existing.exists()) {
                    // The file is deleted asynchronously. On success the item is reset to not
                    // ready with READY status and DELETED is broadcast; on failure only an ERROR
                    // is sent.
                    new FileDeleteTask((okay) -> {

                        if (okay) {
                            cacheMap.setReady(key, false);
                            cacheMap.setStatus(key, CacheItem.ItemStatus.READY);
                            notifyDeleted(key, path);
                        } else {
                            notifyErrorFor(key, getString(R.string.unable_to_delete_file, path));
                        }
                    }).execute(path);

                } else {
                    // When the file is already gone, the item is reset the same way but no DELETED
                    // broadcast is sent.
                    cacheMap.setReady(key, false);
                    cacheMap.setStatus(key, CacheItem.ItemStatus.READY);
                }
            }
            // True only means the request was accepted; the outcome arrives later through
            // broadcasts, and an empty path changes nothing.
            return true;
        }
        return false;
    }

    ///////////////////////////////////////////////////////////////////////////

    @Override
    public final CacheItem getItem(String key) {

        if (cacheMap != null) {
            return cacheMap.getItem(key);
        }
        // Without an active map an empty item is returned, never null.
        return CacheItem.empty();
    }

    @Override
    public final boolean hasItem(String key) {

        if (cacheMap != null) {
            return cacheMap.hasItem(key);
        }
        return false;
    }

    @Override
    public final boolean isCached(String key) {

        if (cacheMap != null) {
            return cacheMap.isCached(key);
        }
        return false;
    }

    @Override
    public final String getItemFilePath(String key) {

        if (cacheMap != null) {
            return cacheMap.getFilePath(key);
        }
        return "";
    }

    @Override
    public final String getItemFileName(String key) {

        if (cacheMap != null) {
            return cacheMap.getFileName(key);
        }
        return "";
    }

    final void notifyLoaded(String filename) {

        Intent intent = new Intent();
        intent.setAction("com.bradatec.baraa.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.bradatec.baraa.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void notifyCancelled(String filename) {

        Intent intent = new Intent();
        intent.setAction("com.bradatec.baraa.AudioCache.broadcast.CANCELLED");
        // Used for cancelled loads as well as cancelled saves; the name tells them apart.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.bradatec.baraa.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Every bind hands out a new binder that wraps this service.
        return new ServiceBinder<>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        ConnectivityChecker.init(this);
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // On Android O and later, notifications need a channel. The channel id matches the
        // builder's "audio_cache", with low importance, hidden on the lock screen, and with no
        // badge, lights or vibration.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String value = getString(R.string.audio_manager_notification_channel);
            int importance = NotificationManager.IMPORTANCE_LOW;
            NotificationChannel notificationChannel = new NotificationChannel("audio_cache", value, importance);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            notificationChannel.setShowBadge(false);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);
            notificationManager.createNotificationChannel(notificationChannel);
        }

        // Replaces the field's initial map if it is null or the EMPTY map.
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
            cacheMap = new AudioCacheMap(AudioCacheService.getCacheSize(), mapListener);
        }
        // Attached here so that status changes made before any switchToFile still broadcast and
        // mark the cache as changed.
        cacheMap.itemListener = statusListener;

        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.bradatec.baraa.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.bradatec.baraa.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.bradatec.baraa.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.bradatec.baraa.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.bradatec.baraa.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new AudioCacheService.FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                localBroadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }

        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.bradatec.baraa.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.bradatec.baraa.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.bradatec.baraa.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheService.AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcastManager.registerReceiver(saverReceiver, filter);
                // savingFilename starts as null and is set to "" here, once the saver's replies
                // can be received.
                savingFilename = "";
            }
        }

        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.bradatec.baraa.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.bradatec.baraa.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.bradatec.baraa.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.bradatec.baraa.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheService.AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                // Each receiver listens through LocalBroadcastManager, so it sees only broadcasts
                // sent inside this app process.
                localBroadcastManager.registerReceiver(loaderReceiver, filter);
                loadingFilename = "";
            }
        }

        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.bradatec.baraa.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.bradatec.baraa.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.bradatec.baraa.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheService.AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                localBroadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    @Override
    public void onDestroy() {

        // Receivers are unregistered first so that no reply reaches the service while it is being
        // torn down.
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }
        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }
        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // A final save may be started here, but its SAVED reply will not be received because the
        // saver receiver is already gone.
        saveIfChanged();
        if (cacheMap != null) {
            // The listeners are detached, but the map stays in the static registry under its name,
            // where a later instance can adopt it through getMap.
            cacheMap.itemListener = null;
            cacheMap.deleteListener = null;
        }
        cacheMap = null;
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {

        // Frees nothing of its own; the active map and the registry are kept.
        super.onLowMemory();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        String action = intent.getAction();
        // START only gets the service running; SET_ITEM is accepted and does nothing.
        if (action.equals("com.bradatec.baraa.AudioCache.action.START")) {

        } else if (action.equals("com.bradatec.baraa.AudioCache.action.SAVE_CACHE")) {
            String filenameToBeSaved = intent.getStringExtra("com.bradatec.baraa.extra.FILENAME");
            // An empty or missing name falls back to the active name. If both are empty,
            // startSaver ignores the request.
            if (filenameToBeSaved == null || (filenameToBeSaved != null && filenameToBeSaved.length() == 0)) {
                if (currentFilename != null && currentFilename.length() > 0) {
                    filenameToBeSaved = currentFilename;
                }
            }
            boolean onlyIfChanged = intent.getBooleanExtra("com.bradatec.baraa.extra.ONLY_IF_CHANGED", false);
            // With ONLY_IF_CHANGED set, the save is skipped when nothing changed since the last
            // confirmed save; without it, every request saves.
            if (!onlyIfChanged || hasChangedSinceSave()) {
                save(filenameToBeSaved);
            }

        } else if (action.equals("com.bradatec.baraa.AudioCache.action.LOAD_CACHE")) {
            String filenameToBeLoaded = intent.getStringExtra("com.bradatec.baraa.extra.FILENAME");
            // Uses the same fallback to the active name as SAVE_CACHE; load() ignores an empty
            // result.
            if (filenameToBeLoaded == null || (filenameToBeLoaded != null && filenameToBeLoaded.length() == 0)) {
                if (currentFilename != null && currentFilename.length() > 0) {
                    filenameToBeLoaded = currentFilename;
                }
            }
            load(filenameToBeLoaded);

        } else if (action.equals("com.bradatec.baraa.AudioCache.action.SET_ITEM")) {

        } else if (action.equals("com.bradatec.baraa.AudioCache.action.DOWNLOAD")) {
            String key = intent.getStringExtra("com.bradatec.baraa.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.bradatec.baraa.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.bradatec.baraa.extra.AUTOPLAY", false);
            PendingIntent autoIntent = intent.getParcelableExtra("com.bradatec.baraa.extra.AUTOPLAY_INTENT");
            // The return value is dropped; the caller learns the outcome from the broadcasts.
            download(key, overwrite, autoplay, autoIntent);

        } else if (action.equals("com.bradatec.baraa.AudioCache.action.DELETE")) {
            String key = intent.getStringExtra("com.bradatec.baraa.extra.FROM_URI");
            delete(key);
        }

        // START_NOT_STICKY: if the system kills the service, it is not recreated until it is
        // started again.
        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks the system to call onRebind when clients bind again after all have
        // unbound.
        return true;
    }
}
