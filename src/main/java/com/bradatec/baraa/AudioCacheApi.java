/*
 * Declares what a bound client can do with the audio cache: look up, download and update items by
 * key, where the key is the item's URI. It also declares a listener that is told each time an
 * item's status changes.
 */
package com.bradatec.baraa;

/**
 * What a bound client may ask of the audio cache.
 */
public interface AudioCacheApi {

    interface ItemListener {
        void onStatusChanged(String key, CacheItem.ItemStatus status);
    }

    String getCacheDirectory();

    boolean download(String key);

    CacheItem getItem(String key);

    boolean hasItem(String key);

    boolean isCached(String key);

    String getItemFilePath(String key);

    String getItemFileName(String key);

    void setItemProgress(String key, int progress);

    void setItemProgressAndStatus(String key, int progress, CacheItem.ItemStatus status);

    void setItemStatus(String key, CacheItem.ItemStatus status);
}
