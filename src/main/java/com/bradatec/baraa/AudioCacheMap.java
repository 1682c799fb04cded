/*
 * Items sit in an access-ordered LinkedHashMap, so each get or put moves a key to the end and the
 * head is always the least recently used. Public methods take the map's own lock. itemListener is
 * called after that lock is released, but deleteListener runs inside the put that causes an
 * eviction, while the lock is still held. Maps are filled from, and written to, JSON files of the
 * app's private files with readFrom and writeTo, and mergeFrom combines two maps. EMPTY has size
 * 0, so every put evicts the entry it just added.
 */
package com.bradatec.baraa;

import android.content.Context;
import android.os.Environment;
import android.webkit.MimeTypeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * The downloaded audio: a URI (the key) to its item. Holds at most size items and drops the least
 * recently used first, deleting its file.
 */
public class AudioCacheMap {

    public interface DeleteListener {
        void onDeleted(String key, String path, boolean okay);
    }

    /**
     * Stands for no map; nothing is added to it.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    AudioCacheApi.ItemListener itemListener;
    DeleteListener deleteListener;

    private final int size;
    /**
     * The third argument, true, turns on access order: get and put count as a use, but containsKey
     * does not.
     */
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
        @Override
        protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
            // put calls this after each insertion, and it evicts only once the count passes size.
            // For example, with size 2 holding a and b, adding c gives 3 > 2, so the head is
            // dropped.
            if (size() <= size) {
                return false;
            }
            String path = eldest.getValue().filePath;
            File file = new File(path);
            // An empty path or a file that is already gone is evicted silently. The listener hears
            // only about real delete attempts, with okay false when File.delete failed.
            if (!path.isEmpty() && file.exists()) {
                boolean okay = file.delete();
                DeleteListener listener = deleteListener;
                if (listener != null) {
                    listener.onDeleted(eldest.getKey(), path, okay);
                }
            }
            return true;
        }
    };

    public AudioCacheMap(int size, DeleteListener deleteListener) {
        this.size = size;
        this.deleteListener = deleteListener;
    }

    /**
     * The key's item, added where it is missing.
     */
    private CacheItem item(String key) {
        // Every setter goes through here, so setting anything on an unknown key creates it. That
        // put may evict the least recently used item and delete its file.
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    public synchronized boolean hasItem(String key) {
        // containsKey does not change access order, so this check leaves recency as it was, unlike
        // getItem and isCached.
        return items.containsKey(key);
    }

    public synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        // A missing key gets a new empty item that is not added, so changing it has no effect on
        // the map.
        return item != null ? item : CacheItem.empty();
    }

    /**
     * True where the item is held and its file is ready.
     */
    public synchronized boolean isCached(String key) {
        CacheItem item = items.get(key);
        return item != null && item.ready;
    }

    /**
     * Not locked itself, but it goes through the locked getItem. A missing key gives an empty path
     * here and an empty name in getFileName.
     */
    public String getFilePath(String key) {
        return getItem(key).filePath;
    }

    public String getFileName(String key) {
        return new File(getFilePath(key)).getName();
    }

    public synchronized void setFilePath(String key, String path) {
        item(key).filePath = path;
    }

    public synchronized void setReady(String key, boolean ready) {
        item(key).ready = ready;
    }

    public synchronized void setProgress(String key, int progress) {
        item(key).progress = progress;
    }

    /**
     * These are two separately locked steps, so another thread can see the new progress before the
     * new status.
     */
    public void setProgressAndStatus(String key, int progress, CacheItem.ItemStatus status) {
        setProgress(key, progress);
        setStatus(key, status);
    }

    /**
     * Sets the status, adding the item where it is missing, and tells itemListener.
     */
    public void setStatus(String key, CacheItem.ItemStatus status) {
        synchronized (this) {
            item(key).status = status;
        }
        // The listener is called after the lock is released, so a slow listener does not hold up
        // other threads that use the map.
        AudioCacheApi.ItemListener listener = itemListener;
        if (listener != null) {
            listener.onStatusChanged(key, status);
        }
    }

    /**
     * The folder for cached audio, in the app's folder on external storage.
     */
    public String getDirectory() {
        return new File(Environment.getExternalStorageDirectory(),
                "Android/data/" + AudioCacheMap.class.getPackage().getName() + "/files/audio").getPath();
    }

    /**
     * A new path in getDirectory() for the key, with the URI's file extension.
     */
    public String generateFilePath(String key) {
        // For a key ending in /one.mp3 the extension is mp3, giving a path of the form
        // directory/random-UUID.mp3. Each call gives a new name, even for the same key.
        String extension = MimeTypeMap.getFileExtensionFromUrl(key);
        return new File(getDirectory(), UUID.randomUUID() + (extension.isEmpty() ? "" : "." + extension)).getPath();
    }

    /**
     * Adds the other map's items that this one lacks.
     */
    public void mergeFrom(AudioCacheMap other) {
        // The other map's entries are copied under its lock and then added under this map's lock,
        // so the two locks are never held together.
        List<Map.Entry<String, CacheItem>> entries;
        synchronized (other) {
            entries = new ArrayList<>(other.items.entrySet());
        }
        synchronized (this) {
            for (Map.Entry<String, CacheItem> entry : entries) {
                // Keys already present keep their own values. New keys are added in the other
                // map's recency order and may evict this map's least recently used items when it
                // is full.
                if (!items.containsKey(entry.getKey())) {
                    CacheItem item = item(entry.getKey());
                    item.filePath = entry.getValue().filePath;
                    item.ready = entry.getValue().ready;
                    item.status = entry.getValue().status;
                    item.progress = entry.getValue().progress;
                }
            }
        }
    }

    /**
     * Writes the items, least recently used first, as JSON to a file of the app's files.
     */
    synchronized void writeTo(Context context, String filename) throws IOException {
        // Iterating entrySet does not change access order, and the lock keeps the set from
        // changing while it is written. Progress is not stored.
        try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
            JSONArray array = new JSONArray();
            for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                CacheItem item = entry.getValue();
                array.put(new JSONObject().put("key", entry.getKey()).put("path", item.filePath)
                        .put("ready", item.ready).put("status", item.status.name()));
            }
            out.write(new JSONObject().put("items", array).toString().getBytes("UTF-8"));
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }

    /**
     * Adds the items of a file that writeTo wrote.
     *
     * @throws java.io.FileNotFoundException where there is no such file
     */
    synchronized void readFrom(Context context, String filename) throws IOException {
        // The buffer is sized from the file's length. For a missing file that length is 0, and
        // openFileInput then throws FileNotFoundException.
        byte[] bytes = new byte[(int) context.getFileStreamPath(filename).length()];
        try (DataInputStream in = new DataInputStream(context.openFileInput(filename))) {
            in.readFully(bytes);
            JSONArray array = new JSONObject(new String(bytes, "UTF-8")).getJSONArray("items");
            for (int i = 0; i < array.length(); i++) {
                JSONObject json = array.getJSONObject(i);
                // Items are added in file order, least recent first, which restores the saved
                // recency. If the file holds more items than size, the earliest ones are evicted
                // and their files are deleted.
                CacheItem item = item(json.getString("key"));
                item.filePath = json.getString("path");
                item.ready = json.getBoolean("ready");
                item.status = CacheItem.ItemStatus.valueOf(json.getString("status"));
            }
        } catch (JSONException | IllegalArgumentException e) {
            throw new IOException(e);
        }
    }
}
