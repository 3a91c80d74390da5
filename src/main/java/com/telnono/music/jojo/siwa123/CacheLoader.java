/*
 * Declares the operations on the per-url cache records. Setters store state, order, path and the
 * held-on-disk flag, and matching queries read them back. Path helpers place files inside the
 * cache folder. Implementations report status changes to the one Listener given through
 * setListener. The file url is the key for every call, so the same string must be used for all
 * calls about one file.
 */
package com.telnono.music.jojo.siwa123;

import com.telnono.music.jojo.siwa123.CacheItem.CacheState;

/**
 * The audio cache: a record per file url (its state, local path, order and cached flag).
 */
public interface CacheLoader {

    /**
     * Receives each status change, named by the file's key and the new state.
     */
    interface Listener {
        void onStatusChanged(String fileName, CacheState status);
    }

    /** The file's record, or an empty one when the cache has none. */
    CacheItem getItem(String fileName);

    /** The folder that downloads are written to. */
    String getCachePath();

    void setListener(Listener listener);

    void setOrder(String fileName, int order);

    /**
     * Sets order and status in one call.
     */
    void setItemState(String fileName, int order, CacheState status);

    void setStatus(String fileName, CacheState status);

    void setPath(String fileName, String filePath);

    /** Marks the file as held on disk, or not. */
    void setFlag(String fileName, boolean flag);

    boolean hasItem(String fileName);

    /** True when the file has a record marked as held on disk. */
    boolean isCached(String fileName);

    CacheState getStatus(String fileName);

    /** The file's local path, "" when none is set. */
    String getFilePath(String fileName);

    /** The path a download in progress is written to before it is complete. */
    String getPartialPath(String fileName);

    /** A new local path for the file inside the cache folder. */
    String generatePath(String fileName);
}
