/*
 * Keeps per-url cache records holding a state, an order, a local path and a flag. Setters create a
 * record on first use through obtain. Getters never create one and answer unknown urls with
 * defaults: CacheItem.empty(), NONE or "". Every access locks the map itself, and only setStatus
 * releases the lock before calling the listener. The same content is written two ways, as a
 * versioned binary file by write/read and as a Parcel by writeToParcel/CREATOR, and each writer's
 * field order must match its reader.
 */
package com.telnono.music.jojo.siwa123;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;

import com.telnono.music.jojo.siwa123.CacheItem.CacheState;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The audio cache as a map from file url to CacheItem, in insertion order. It travels between
 * AudioCacheService, AudioCacheSaver and AudioCacheLoader as a Parcelable and is stored in the
 * app's files with write and read. The listener is neither parcelled nor stored.
 */
public class AudioCacheMap implements CacheLoader, Parcelable {

    /**
     * A single shared instance, so anything set on it is seen by every user of DEFAULT.
     */
    static final AudioCacheMap DEFAULT = new AudioCacheMap();

    /**
     * read rejects any other number. Changing write's layout therefore needs a new value here, and
     * files in the old layout then load as ERROR.
     */
    private static final int FILE_VERSION = 1;

    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<String, CacheItem>();

    /**
     * Computed once from the app context (see getCachePath) and then kept with the map.
     */
    private String cachePath = "";

    private Listener listener;

    public AudioCacheMap() {
    }

    /** The record for fileName, created when absent. Null for a null name. */
    private CacheItem obtain(final String fileName) {
        if ( fileName == null ) return null;
        CacheItem item = items.get(fileName);
        if ( item == null ) {
            item = new CacheItem();
            items.put(fileName, item);
        }
        return item;
    }

    @Override
    public final synchronized CacheItem getItem(final String fileName) {
        final CacheItem item = items.get(fileName);
        // Unknown urls get the shared empty item rather than null, and no record is created.
        return item != null ? item : CacheItem.empty();
    }

    /**
     * The app's external "Music" files folder, or "Music" in its internal files when there is no
     * external storage. "" until NetworkChecker.init has given the app context.
     */
    @Override
    public final synchronized String getCachePath() {
        final Context context = NetworkChecker.appContext;
        // Once the path has been computed, or restored from a file or Parcel, it is kept as it is.
        // getExternalFilesDir returns null when external storage is unavailable, which selects the
        // internal fallback.
        if ( cachePath.length() == 0 && context != null ) {
            File music = context.getExternalFilesDir(Environment.DIRECTORY_MUSIC);
            if ( music == null ) music = new File(context.getFilesDir(), "Music");
            cachePath = music.getPath();
        }
        return cachePath;
    }

    @Override
    public final synchronized void setListener(final Listener listener) {
        this.listener = listener;
    }

    @Override
    public final synchronized void setOrder(final String fileName, final int order) {
        final CacheItem item = obtain(fileName);
        if ( item != null ) item.order = order;
    }

    @Override
    public final void setItemState(final String fileName, final int order, final CacheState status) {
        // The two setters take the lock separately, so another thread can see the new order before
        // the new state. Only the setStatus half can reach the listener.
        setOrder(fileName, order);
        setStatus(fileName, status);
    }

    /**
     * Creates the record when absent. The listener is told only when the state changes, and is
     * called outside the lock.
     */
    @Override
    public final void setStatus(final String fileName, final CacheState status) {
        final Listener listener;
        synchronized ( this ) {
            final CacheItem item = obtain(fileName);
            // Setting the current state again returns early, so the listener never receives
            // repeated events.
            if ( item == null || item.state == status ) return;
            item.state = status;
            listener = this.listener;
        }
        // Calling outside the synchronized block lets a listener call back into this map, or
        // block, without holding its lock.
        if ( listener != null ) listener.onStatusChanged(fileName, status);
    }

    @Override
    public final synchronized void setPath(final String fileName, final String filePath) {
        final CacheItem item = obtain(fileName);
        // A null path is stored as "", so writeUTF in write never receives null, which it would
        // reject with a NullPointerException.
        if ( item != null ) item.path = filePath != null ? filePath : "";
    }

    @Override
    public final synchronized void setFlag(final String fileName, final boolean flag) {
        final CacheItem item = obtain(fileName);
        if ( item != null ) item.stale = flag;
    }

    @Override
    public final synchronized boolean hasItem(final String fileName) {
        return items.containsKey(fileName);
    }

    @Override
    public final synchronized boolean isCached(final String fileName) {
        final CacheItem item = items.get(fileName);
        // True only when a record exists and its flag is set; a url without a record counts as not
        // cached.
        return item != null && item.stale;
    }

    @Override
    public final synchronized CacheState getStatus(final String fileName) {
        final CacheItem item = items.get(fileName);
        return item != null ? item.state : CacheState.NONE;
    }

    @Override
    public final synchronized String getFilePath(final String fileName) {
        final CacheItem item = items.get(fileName);
        return item != null ? item.path : "";
    }

    @Override
    public final String getPartialPath(final String fileName) {
        final String filePath = getFilePath(fileName);
        // For a stored path "/x/song.mp3" this gives "/x/song.mp3.part". With no record or an
        // empty path it gives "", not ".part".
        return filePath.length() > 0 ? filePath + ".part" : "";
    }

    /**
     * The cache folder plus the url's last path segment (unsafe characters replaced), prefixed
     * with the url's hash so that equal names from different urls do not clash.
     */
    @Override
    public final String generatePath(final String fileName) {
        final String url = fileName != null ? fileName : "";
        // Uri.parse does not validate its input. A url with no path gives a null segment, and the
        // name falls back to "audio".
        String name = Uri.parse(url).getLastPathSegment();
        if ( name == null || name.length() == 0 ) name = "audio";
        // Every character other than letters, digits, dot, underscore and hyphen becomes "_", so
        // "my song (1).mp3" becomes "my_song__1_.mp3".
        name = name.replaceAll("[^A-Za-z0-9._-]", "_");
        // %08x pads to eight hex digits and prints negative hashes in two's complement, so a hash
        // of -1 gives "ffffffff". The same url always maps to the same path. Before the cache path
        // is known, the result starts with the separator alone.
        return getCachePath() + File.separator + String.format("%08x", url.hashCode()) + "_" + name;
    }

    /**
     * Writes the map as: version, cache path, count, then per item url, path, state name, order
     * and flag.
     */
    final synchronized void write(final DataOutputStream out) throws IOException {
        out.writeInt(FILE_VERSION);
        // writeUTF throws for strings over 65535 encoded bytes. AudioCacheSaver reports that as
        // ERROR.
        out.writeUTF(cachePath);
        out.writeInt(items.size());
        for ( Map.Entry<String, CacheItem> entry : items.entrySet() ) {
            final CacheItem item = entry.getValue();
            out.writeUTF(entry.getKey());
            out.writeUTF(item.path);
            // States are stored by name, so reordering the CacheState constants keeps old files
            // readable, while renaming one makes read fail.
            out.writeUTF(item.state.name());
            out.writeInt(item.order);
            out.writeBoolean(item.stale);
        }
    }

    static AudioCacheMap read(final DataInputStream in) throws IOException {
        if ( in.readInt() != FILE_VERSION ) throw new IOException("Unknown audio cache file version");
        final AudioCacheMap map = new AudioCacheMap();
        map.cachePath = in.readUTF();
        // Reads exactly the count written, and a count of zero or less gives an empty map. A
        // truncated file ends in an EOFException, which is an IOException.
        for ( int count = in.readInt(); count > 0; --count ) {
            final String url = in.readUTF();
            final CacheItem item = new CacheItem();
            item.path = in.readUTF();
            try {
                item.state = CacheState.valueOf(in.readUTF());
            } catch ( IllegalArgumentException e ) {
                throw new IOException("Unknown cache state", e);
            }
            item.order = in.readInt();
            item.stale = in.readBoolean();
            // A download does not outlive the session that saved it: it is queued again.
            if ( item.state == CacheState.DOWNLOADING ) item.state = CacheState.QUEUED;
            map.items.put(url, item);
        }
        return map;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public synchronized void writeToParcel(final Parcel dest, final int flags) {
        // The order must match createFromParcel exactly: path and count, then url, path, state
        // ordinal, order and flag for each item.
        dest.writeString(cachePath);
        dest.writeInt(items.size());
        for ( Map.Entry<String, CacheItem> entry : items.entrySet() ) {
            final CacheItem item = entry.getValue();
            dest.writeString(entry.getKey());
            dest.writeString(item.path);
            // Unlike the file, the Parcel carries the ordinal; writer and reader are the same
            // app's code, so the enum order agrees.
            dest.writeInt(item.state.ordinal());
            dest.writeInt(item.order);
            dest.writeInt(item.stale ? 1 : 0);
        }
    }

    public static final Creator<AudioCacheMap> CREATOR = new Creator<AudioCacheMap>() {
        @Override
        public AudioCacheMap createFromParcel(final Parcel source) {
            final AudioCacheMap map = new AudioCacheMap();
            final String cachePath = source.readString();
            // readString returns null for a written null. The path fields fall back to "" so that
            // later writeUTF calls never see null.
            map.cachePath = cachePath != null ? cachePath : "";
            for ( int count = source.readInt(); count > 0; --count ) {
                final String url = source.readString();
                final CacheItem item = new CacheItem();
                final String path = source.readString();
                item.path = path != null ? path : "";
                item.state = CacheState.values()[source.readInt()];
                item.order = source.readInt();
                item.stale = source.readInt() != 0;
                map.items.put(url, item);
            }
            return map;
        }

        @Override
        public AudioCacheMap[] newArray(final int size) {
            return new AudioCacheMap[size];
        }
    };
}
