/*
 * When a map is registered for the file name, the change is made to that map, so the map in memory
 * and the file agree and the map's itemListener is told. Otherwise the file is read into a new
 * map, or the map starts empty when the file is missing. Either way, the path, the ready flag and
 * DOWNLOADED are set before the whole map is written back.
 */
package com.bradatec.baraa;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * For the action SET_DOWNLOADED, records a finished download in a cache file other than the active one: its registered map, else
 * the file itself. Runs in the foreground and broadcasts SAVED, ERROR or CANCELLED with the
 * intent's extras (KEY, PATH, AUTOPLAY, AUTOPLAY_INTENT).
 */
public class AudioCacheUpdater extends IntentService {

    public static final String AUDIO_CACHE_FILENAME = "com.bradatec.baraa.extra.AUDIO_CACHE_FILENAME";
    public static final String KEY = "com.bradatec.baraa.extra.KEY";
    public static final String PATH = "com.bradatec.baraa.extra.PATH";

    private volatile boolean cancelled;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        AudioCacheSaver.showForeground(this, 2);
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(AUDIO_CACHE_FILENAME);
        String key = intent.getStringExtra(KEY);
        String result = "SAVED";
        try {
            AudioCacheMap map = AudioCacheService.getMap(filename);
            if (cancelled) {
                result = "CANCELLED";
            } else {
                if (map == null) {
                    // This map has no listeners, so the change reaches only the file.
                    map = new AudioCacheMap(AudioCacheService.getCacheSize(), null);
                    try {
                        // A read or parse error other than a missing file skips the update, and
                        // the result becomes ERROR.
                        map.readFrom(this, filename);
                    } catch (FileNotFoundException e) {
                        // the file is made below
                    }
                }
                map.setFilePath(key, intent.getStringExtra(PATH));
                map.setReady(key, true);
                // Status is set last, so a listener that is told already sees the new path and
                // ready flag.
                map.setStatus(key, CacheItem.ItemStatus.DOWNLOADED);
                map.writeTo(this, filename);
            }
        } catch (IOException e) {
            e.printStackTrace();
            result = "ERROR";
        }
        // putExtras copies every extra of the request into the broadcast, so receivers get KEY and
        // PATH back.
        LocalBroadcastManager.getInstance(this).sendBroadcast(
                new Intent("com.bradatec.baraa.AudioCacheUpdater.broadcast." + result)
                        .addCategory(Intent.CATEGORY_DEFAULT)
                        .putExtras(intent));
    }
}
