/*
 * A new item has an empty path, is not ready, has status READY and has progress 0. AudioCacheMap
 * changes these fields under its own lock.
 */
package com.bradatec.baraa;

/**
 * One item of the audio cache: its file, whether that file is ready, its status and progress.
 */
public class CacheItem {

    public enum ItemStatus { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

    String filePath = "";
    boolean ready;
    ItemStatus status = ItemStatus.READY;
    int progress;

    /**
     * The item that stands for one not in the cache.
     */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
