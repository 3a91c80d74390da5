/*
 * Runs on the IntentService worker thread, one intent at a time: onHandleIntent reads the track,
 * its asset folder and the RingtoneManager type, then hands them to setSound. setSound checks the
 * track and picks the public directory through getDirectory. It fills the file from the app's
 * assets or over HTTP through copy, enters the file in the media store through register, then sets
 * the default and reads it back. Any IOException or RuntimeException on that path sends the error
 * broadcast instead of the success one, and both carry the requested type.
 */
package com.telnono.music.jojo.siwa123;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

/**
 * Makes a track the device's default ringtone, notification or alarm sound: copies it into the
 * public directory for that sound type, registers it with the media store and sets it with
 * RingtoneManager. Broadcasts RINGTONE_SET when done, ERROR on any failure.
 */
public class SetRingtoneService extends IntentService {

    /**
     * The request carries AUDIO_ITEM, AUDIO_FOLDER and RINGTONE_TYPE. The reply broadcasts carry
     * RINGTONE_TYPE plus either URI or ERROR_MESSAGE.
     */
    static final String EXTRA_AUDIO_ITEM = "com.telnono.music.jojo.siwa123.SetRingtoneService.AUDIO_ITEM";
    static final String EXTRA_AUDIO_FOLDER = "com.telnono.music.jojo.siwa123.SetRingtoneService.AUDIO_FOLDER";
    static final String EXTRA_RINGTONE_TYPE = "com.telnono.music.jojo.siwa123.SetRingtoneService.RINGTONE_TYPE";
    static final String EXTRA_URI = "com.telnono.music.jojo.siwa123.SetRingtoneService.URI";
    static final String EXTRA_ERROR_MESSAGE = "com.telnono.music.jojo.siwa123.SetRingtoneService.ERROR_MESSAGE";

    static final String BROADCAST_RINGTONE_SET = "com.telnono.music.jojo.siwa123.SetRingtoneService.RINGTONE_SET";
    static final String BROADCAST_ERROR = "com.telnono.music.jojo.siwa123.SetRingtoneService.ERROR";

    /**
     * Bounds the HTTP download so a stalled server fails the request instead of holding the worker
     * thread: 10 s to connect and 30 s of silence on any single read.
     */
    private static final int CONNECT_TIMEOUT_MILLIS = 10000;
    private static final int READ_TIMEOUT_MILLIS = 30000;

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent == null) {
            return;
        }
        // The extra is -1 when absent, and getDirectory then throws IllegalArgumentException,
        // which the catch reports. It is read before the try so both broadcasts can echo it.
        final int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, -1);
        try {
            final AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
            final Uri uri = setSound(item, intent.getStringExtra(EXTRA_AUDIO_FOLDER), type);

            final Intent broadcast = new Intent(BROADCAST_RINGTONE_SET);
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            broadcast.putExtra(EXTRA_RINGTONE_TYPE, type);
            broadcast.putExtra(EXTRA_URI, uri.toString());
            sendBroadcast(broadcast);
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            final Intent broadcast = new Intent(BROADCAST_ERROR);
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            broadcast.putExtra(EXTRA_RINGTONE_TYPE, type);
            // Some exceptions carry no message, and toString at least names the exception class.
            broadcast.putExtra(EXTRA_ERROR_MESSAGE, e.getMessage() != null ? e.getMessage() : e.toString());
            sendBroadcast(broadcast);
        }
    }

    private Uri setSound(final AudioItem item, final String folder, final int type) throws IOException {
        if (item == null || !item.hasUrl()) {
            throw new IOException("No track to set");
        }
        // A live stream never ends, so copy would never finish. A track with no stream info is
        // refused as well.
        if (item.stream == null || item.stream.isLiveStream()) {
            throw new IOException("A live stream cannot be set as a sound: " + item.url);
        }
        final String name = Uri.parse(item.url.trim()).getLastPathSegment();
        if (name == null || name.length() == 0) {
            throw new IOException("No file name in " + item.url);
        }

        // A file of the same name already in that directory is overwritten, because
        // FileOutputStream truncates it.
        final File dir = Environment.getExternalStoragePublicDirectory(getDirectory(type));
        if (!dir.isDirectory() && !dir.mkdirs()) {
            throw new IOException("Cannot create " + dir);
        }
        final File file = new File(dir, name);
        String mimeType = URLConnection.guessContentTypeFromName(name);

        if (item.isAsset()) {
            // Asset tracks are named relative to the folder extra, so folder "music" and url
            // "a.mp3" open asset "music/a.mp3".
            final String assetName = folder != null && folder.length() > 0 ? folder + "/" + item.url : item.url;
            copy(getAssets().open(assetName), file);
        } else {
            // A url that is not http or https gives a connection of another class. The cast then
            // throws ClassCastException, which onHandleIntent reports as an error.
            final HttpURLConnection connection = (HttpURLConnection) new URL(item.url.trim()).openConnection();
            try {
                connection.setConnectTimeout(CONNECT_TIMEOUT_MILLIS);
                connection.setReadTimeout(READ_TIMEOUT_MILLIS);
                // getResponseCode sends the request, and any status other than 200 fails before a
                // file is created.
                final int code = connection.getResponseCode();
                if (code != HttpURLConnection.HTTP_OK) {
                    throw new IOException("HTTP " + code + " for " + item.url);
                }
                if (mimeType == null) {
                    mimeType = connection.getContentType();
                }
                copy(connection.getInputStream(), file);
            } finally {
                connection.disconnect();
            }
        }

        // The media store entry is named after the track's title when it has one, and after the
        // file name otherwise.
        final Uri uri = register(file, item.title != null && item.title.length() > 0 ? item.title : name,
                mimeType != null ? mimeType : "audio/*", type);
        RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
        // The call above gives up silently (no access, unknown type): check that it took.
        if (!uri.equals(RingtoneManager.getActualDefaultRingtoneUri(this, type))) {
            throw new IOException("The system did not accept " + uri);
        }
        return uri;
    }

    /**
     * Maps RingtoneManager's three single types to their public directories. Any other value,
     * including a combined type or the missing-extra -1, throws.
     */
    private static String getDirectory(final int type) {
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                return Environment.DIRECTORY_RINGTONES;
            case RingtoneManager.TYPE_NOTIFICATION:
                return Environment.DIRECTORY_NOTIFICATIONS;
            case RingtoneManager.TYPE_ALARM:
                return Environment.DIRECTORY_ALARMS;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
    }

    /** Copies in to file and closes in. A partial file is deleted. */
    private static void copy(final InputStream in, final File file) throws IOException {
        // done becomes true only after the last byte is written, so any failure in read or write
        // removes the incomplete file. Try-with-resources closes both streams before the finally
        // runs.
        boolean done = false;
        try (InputStream input = in; OutputStream out = new FileOutputStream(file)) {
            final byte[] buffer = new byte[8192];
            int count;
            while ((count = input.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
            done = true;
        } finally {
            if (!done) {
                file.delete();
            }
        }
    }

    /**
     * The media store entry of file, flagged as a sound of this type. An entry that already exists
     * for the path (the file was there before, or the system added it on creation) is updated.
     * Without a media store entry the file's own uri is used.
     */
    private Uri register(final File file, final String title, final String mimeType, final int type) {
        final String path = file.getAbsolutePath();
        // getContentUriForPath picks the internal or external audio table from the path, and the
        // external table is used when it gives none.
        Uri contentUri = MediaStore.Audio.Media.getContentUriForPath(path);
        if (contentUri == null) {
            contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        }
        final ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.TITLE, title);
        values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType);
        // Exactly one of the three sound flags is true, and IS_MUSIC is cleared so the entry is
        // not marked as music.
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);

        final ContentResolver resolver = getContentResolver();
        Uri uri = null;
        try (Cursor cursor = resolver.query(contentUri, new String[]{MediaStore.MediaColumns._ID},
                MediaStore.MediaColumns.DATA + "=?", new String[]{path}, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                uri = ContentUris.withAppendedId(contentUri, cursor.getLong(0));
                resolver.update(uri, values, null, null);
            }
        }
        if (uri == null) {
            values.put(MediaStore.MediaColumns.DATA, path);
            try {
                uri = resolver.insert(contentUri, values);
            } catch (IllegalArgumentException | SecurityException e) {
                // Media stores of Android 11 and later refuse a path from most apps.
            }
        }
        return uri != null ? uri : Uri.fromFile(file);
    }
}
