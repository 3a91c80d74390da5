/*
 * Reads the tags of a track shipped in the app's assets on TrackInfoTask's background thread. The
 * retriever is fed the asset's descriptor, offset and length. Any failure yields null instead of
 * metadata.
 */
package com.telnono.music.jojo.siwa123;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of a bundled track. The task closes the descriptor it is given.
 */
public class AssetMetadataTask extends TrackInfoTask<AssetFileDescriptor> {

    public AssetMetadataTask(final AsyncPostExecutor executor) {
        super(executor);
    }

    @Override
    protected StreamMetadata doInBackground(final AssetFileDescriptor... params) {
        final AssetFileDescriptor afd = params.length > 0 ? params[0] : null;
        if (afd == null) {
            return null;
        }
        final MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The offset and length are needed because an asset descriptor points into the
            // packaged file, and the retriever must read only this track's bytes.
            retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            return readTags(retriever);
        } catch (RuntimeException e) {
            e.printStackTrace();
            return null;
        } finally {
            // Runs on success, after a failure and after the null return from the catch. The
            // retriever and the descriptor are therefore handled on every path past the null
            // check.
            release(retriever);
            try {
                afd.close();
            } catch (IOException e) {
                // Already unusable.
            }
        }
    }
}
