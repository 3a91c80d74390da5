/*
 * Base for the background lookups: subclasses do the work in doInBackground, and onPostExecute
 * hands the result to the executor on the main thread. readTags and release are shared helpers for
 * subclasses that read a file's tags with MediaMetadataRetriever. The retriever must be released
 * even when reading fails.
 */
package com.telnono.music.jojo.siwa123;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * Looks up a track's info in the background and hands the result (null on failure) to its
 * executor on the main thread. A cancelled task hands on nothing.
 */
public abstract class TrackInfoTask<P> extends AsyncTask<P, Void, StreamMetadata> {

    /**
     * Receives the result on the main thread. Null means the lookup failed, and
     * StreamMetadata.empty() means the file has no tags.
     */
    public interface AsyncPostExecutor {
        void onPostExecute(StreamMetadata result);
    }

    /** Keys whose presence means the file carries tags. */
    private static final int[] TAG_KEYS = {
            MediaMetadataRetriever.METADATA_KEY_TITLE,
            MediaMetadataRetriever.METADATA_KEY_ARTIST,
            MediaMetadataRetriever.METADATA_KEY_ALBUM,
            MediaMetadataRetriever.METADATA_KEY_ALBUMARTIST,
            MediaMetadataRetriever.METADATA_KEY_AUTHOR,
            MediaMetadataRetriever.METADATA_KEY_COMPOSER,
            MediaMetadataRetriever.METADATA_KEY_WRITER,
            MediaMetadataRetriever.METADATA_KEY_GENRE,
            MediaMetadataRetriever.METADATA_KEY_YEAR
    };

    private final AsyncPostExecutor executor;

    public TrackInfoTask(final AsyncPostExecutor executor) {
        this.executor = executor;
    }

    @Override
    protected void onPostExecute(final StreamMetadata result) {
        // With a null executor the result is simply dropped.
        if (executor != null) {
            executor.onPostExecute(result);
        }
    }

    /**
     * Reads the tags of the retriever's data source: StreamMetadata.empty() when the file has
     * none. The retriever's methods may throw; the caller catches and releases.
     */
    static StreamMetadata readTags(final MediaMetadataRetriever retriever) {
        boolean tagged = false;
        // Stops at the first key with non-blank text. A key the file lacks returns null.
        for (int key : TAG_KEYS) {
            final String value = retriever.extractMetadata(key);
            if (value != null && value.trim().length() > 0) {
                tagged = true;
                break;
            }
        }
        if (!tagged) {
            return StreamMetadata.empty();
        }

        final StreamMetadata metadata = new StreamMetadata();
        final String title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
        metadata.streamTitle = title != null ? title.trim() : "";
        final String bitrate = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_BITRATE);
        if (bitrate != null) {
            try {
                // The retriever gives bits per second, and dividing by 1000 gives kbit/s, so
                // "128000" becomes 128.
                metadata.bitrate = Integer.parseInt(bitrate.trim()) / 1000;
            } catch (NumberFormatException e) {
                // Left at 0: the bitrate is unknown.
            }
        }
        return metadata;
    }

    static void release(final MediaMetadataRetriever retriever) {
        try {
            // release may throw, and since the retriever is finished with, the failure is dropped
            // so it never replaces the lookup's result.
            retriever.release();
        } catch (IOException | RuntimeException e) {
            // Nothing more can be freed.
        }
    }
}
