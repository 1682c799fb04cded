/*
 * Save requests are queued on the IntentService worker thread and handled one at a time. Each
 * looks up the map that AudioCacheService holds for the file name and writes it with writeTo,
 * under that map's lock. showForeground is also used by AudioCacheUpdater.
 */
package com.bradatec.baraa;

import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the map registered under FILENAME to that file of the app's files, in the foreground,
 * and broadcasts SAVED, ERROR or CANCELLED with FILENAME.
 */
public class AudioCacheSaver extends IntentService {

    public static final String FILENAME = "com.bradatec.baraa.extra.FILENAME";

    private volatile boolean cancelled;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * Started by startForegroundService, a service shows a notification on the audio cache's
     * channel while it runs.
     */
    static void showForeground(Service service, int id) {
        // Called from onCreate, the earliest point possible, because a service started with
        // startForegroundService must call startForeground within a short time limit. Both
        // services post to the channel id audio_cache.
        service.startForeground(id, new NotificationCompat.Builder(service, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_sys_download_done)
                .setContentTitle(service.getString(R.string.audio_manager_notification_channel))
                .build());
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // This service uses id 1 and AudioCacheUpdater uses id 2, so each posts its own
        // notification.
        showForeground(this, 1);
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(FILENAME);
        AudioCacheMap map = AudioCacheService.getMap(filename);
        String result = "SAVED";
        try {
            if (cancelled) {
                result = "CANCELLED";
            } else if (map == null) {
                result = "ERROR";
            } else {
                map.writeTo(this, filename);
            }
        } catch (IOException e) {
            e.printStackTrace();
            result = "ERROR";
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(
                new Intent("com.bradatec.baraa.AudioCacheSaver.broadcast." + result)
                        .addCategory(Intent.CATEGORY_DEFAULT)
                        .putExtra(FILENAME, filename));
    }
}
