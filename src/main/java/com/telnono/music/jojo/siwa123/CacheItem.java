/*
 * A plain mutable record of one cached audio file, holding its state, local path, order and
 * held-on-disk flag; empty() gives the default record for files the cache does not hold.
 */
package com.telnono.music.jojo.siwa123;

/**
 * One record of the audio cache.
 */
public class CacheItem {

    public enum CacheState { NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED }

    /** Set while the file is marked as held on disk (the cache's flag). */
    boolean stale;

    /**
     * Starts at NONE, so an empty() record reports no state.
     */
    CacheState state = CacheState.NONE;

    /** The local file, "" when none. */
    String path = "";

    int order;

    /** A fresh record with no state, path or flag, for files the cache does not hold. */
    static CacheItem empty() {
        return new CacheItem();
    }
}
