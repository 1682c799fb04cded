/*
 * Handles one request at a time on the IntentService worker thread. For each, it reads the named
 * cache file into a new map sized by AudioCacheService.getCacheSize() and, unless the service was
 * destroyed in the meantime, registers that map under the file name. The outcome becomes the last
 * part of the broadcast action, and the request's MERGE_AND_DELETE flag is sent back unchanged.
 */
package com.bradatec.baraa;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads a cache file of the app's files into a map, registers it with AudioCacheService and
 * broadcasts LOADED, FILE_NOT_FOUND, ERROR or CANCELLED with FILENAME and MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService {

    public static final String FILENAME = "com.bradatec.baraa.extra.FILENAME";
    public static final String MERGE_AND_DELETE = "com.bradatec.baraa.extra.MERGE_AND_DELETE";

    /**
     * Set in onDestroy and read on the worker thread, hence volatile. It is checked only once the
     * whole file has been read, so a read in progress still runs to its end.
     */
    private volatile boolean cancelled;

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(FILENAME);
        String result = "LOADED";
        try {
            AudioCacheMap map = new AudioCacheMap(AudioCacheService.getCacheSize(), null);
            map.readFrom(this, filename);
            if (cancelled) {
                result = "CANCELLED";
            } else {
                AudioCacheService.registerMap(filename, map);
            }
        } catch (FileNotFoundException e) {
            // This catch must come before the IOException catch because FileNotFoundException
            // extends IOException. A missing file gets its own result and prints no stack trace.
            result = "FILE_NOT_FOUND";
        } catch (IOException e) {
            e.printStackTrace();
            result = "ERROR";
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(
                new Intent("com.bradatec.baraa.AudioCacheLoader.broadcast." + result)
                        .addCategory(Intent.CATEGORY_DEFAULT)
                        .putExtra(FILENAME, filename)
                        .putExtra(MERGE_AND_DELETE, intent.getBooleanExtra(MERGE_AND_DELETE, false)));
    }
}
