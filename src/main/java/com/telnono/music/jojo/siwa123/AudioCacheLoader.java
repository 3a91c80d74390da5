/*
 * Runs on the IntentService worker thread, one intent at a time, so loading never blocks the
 * caller. The result comes back only by broadcast. Its action ends in LOADED or ERROR, and its
 * extra repeats the file name so a receiver can match the reply to its request.
 */
package com.telnono.music.jojo.siwa123;

import android.app.IntentService;
import android.content.Intent;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.IOException;

/**
 * Reads an AudioCacheMap from the app file named by EXTRA_FILENAME and broadcasts LOADED with the
 * file name and the map (EXTRA_AUDIO_CACHE), or ERROR with the file name when the file is
 * unreadable. A missing file loads as an empty map.
 */
public class AudioCacheLoader extends IntentService {

    private static final String TAG = "AudioCacheLoader";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        // A restarted service can be handed a null intent; it is ignored and nothing is broadcast.
        if ( intent == null ) return;
        final String fileName = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        AudioCacheMap cache = null;
        // A null or empty name leaves the cache null, so the reply is ERROR, carrying that name.
        if ( fileName != null && fileName.length() > 0 ) {
            // No file yet is an empty cache, so it can be saved under this name later.
            if ( !getFileStreamPath(fileName).exists() ) cache = new AudioCacheMap();
            else try ( DataInputStream in = new DataInputStream(new BufferedInputStream(openFileInput(fileName))) ) {
                cache = AudioCacheMap.read(in);
            } catch ( IOException | RuntimeException e ) {
                Log.w(TAG, "Unable to load the audio cache from " + fileName, e);
            }
        }
        final Intent broadcast = new Intent("com.telnono.music.jojo.siwa123.AudioCacheLoader.broadcast." + (cache != null ? "LOADED" : "ERROR"));
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(AudioCacheService.EXTRA_FILENAME, fileName);
        if ( cache != null ) broadcast.putExtra(AudioCacheService.EXTRA_AUDIO_CACHE, cache);
        sendBroadcast(broadcast);
    }
}
