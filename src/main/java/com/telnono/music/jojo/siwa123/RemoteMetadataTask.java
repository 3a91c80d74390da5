/*
 * Fetches a remote track's tags in the background: the url from the first task parameter goes to a
 * MediaMetadataRetriever, TrackInfoTask.readTags turns the retriever into a StreamMetadata, and
 * the finally always releases the retriever.
 */
package com.telnono.music.jojo.siwa123;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the tags of a remote track from its url.
 */
public class RemoteMetadataTask extends TrackInfoTask<String> {

    public RemoteMetadataTask(final AsyncPostExecutor executor) {
        super(executor);
    }

    @Override
    protected StreamMetadata doInBackground(final String... params) {
        final String url = params.length > 0 ? params[0] : null;
        // A missing or blank url yields null, which the executor receives as a failed lookup.
        if (url == null || url.trim().length() == 0) {
            return null;
        }
        final MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(url.trim(), new HashMap<String, String>());
            return readTags(retriever);
        } catch (RuntimeException e) {
            e.printStackTrace();
            return null;
        } finally {
            release(retriever);
        }
    }
}
