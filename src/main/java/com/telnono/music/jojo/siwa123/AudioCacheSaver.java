/*
 * Runs on the IntentService worker thread and reports only by broadcast. The reply carries just
 * the file name, not the map, so a receiver knows which save finished. Requests are handled one at
 * a time in arrival order, so two saves under one name never interleave.
 */
package com.telnono.music.jojo.siwa123;

import android.app.IntentService;
import android.content.Intent;
import android.util.Log;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Writes the AudioCacheMap in EXTRA_AUDIO_CACHE to the app file named by EXTRA_FILENAME and
 * broadcasts SAVED or ERROR with that file name. The map goes to a temporary file first, so a
 * failed save leaves the previous file as it was.
 */
public class AudioCacheSaver extends IntentService {

    private static final String TAG = "AudioCacheSaver";

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        // A null intent from a restart is ignored, and no broadcast is sent.
        if ( intent == null ) return;
        final String fileName = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        boolean saved = false;
        try {
            final AudioCacheMap cache = intent.getParcelableExtra(AudioCacheService.EXTRA_AUDIO_CACHE);
            // A missing map or an empty name skips writing; saved stays false and the reply is
            // ERROR.
            if ( cache != null && fileName != null && fileName.length() > 0 ) {
                final String tempName = fileName + ".tmp";
                // try-with-resources closes the buffered stream, and so flushes it, before the
                // rename. Renaming before the close could move a partly written file.
                try ( DataOutputStream out = new DataOutputStream(new BufferedOutputStream(openFileOutput(tempName, MODE_PRIVATE))) ) {
                    cache.write(out);
                }
                // renameTo reports failure by returning false rather than throwing, so its result
                // alone decides between SAVED and ERROR.
                saved = getFileStreamPath(tempName).renameTo(getFileStreamPath(fileName));
            }
        } catch ( IOException | RuntimeException e ) {
            Log.w(TAG, "Unable to save the audio cache to " + fileName, e);
        }
        final Intent broadcast = new Intent("com.telnono.music.jojo.siwa123.AudioCacheSaver.broadcast." + (saved ? "SAVED" : "ERROR"));
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(AudioCacheService.EXTRA_FILENAME, fileName);
        sendBroadcast(broadcast);
    }
}
