/*
 * Handles download requests on the IntentService worker thread, which takes queued intents one
 * after another, so only one download runs at a time. onStartCommand runs on the main thread and
 * can set cancelledUri while onHandleIntent is copying. The two share currentUri and cancelledUri,
 * both volatile so each thread sees the other's writes. Every outcome ends with a broadcast built
 * by broadcast(), and the finally block resets both fields before the next intent.
 */
package com.telnono.music.jojo.siwa123;

import android.app.IntentService;
import android.content.Intent;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Downloads EXTRA_FROM_URI over HTTP to EXTRA_TO_PATH, one request at a time. The body is written
 * to TO_PATH + ".part" and renamed when complete. Broadcasts DOWNLOADING, DOWNLOADED, CANCELLED
 * or ERROR (category DEFAULT) with EXTRA_FROM_URI. ACTION_CANCEL with EXTRA_FROM_URI stops the
 * download of that uri if it is the one running.
 */
public class FileDownloader extends IntentService {

    public static final String ACTION_CANCEL = "com.telnono.music.jojo.siwa123.FileDownloader.action.CANCEL";

    public static final String EXTRA_ACCEPT_HEADER = "com.telnono.music.jojo.siwa123.extra.ACCEPT_HEADER";

    public static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.telnono.music.jojo.siwa123.extra.UNACCEPTABLE_MIME_TYPES";

    private static final String TAG = "FileDownloader";

    /** The uri being downloaded, null between downloads. */
    private volatile String currentUri;

    /** Set by ACTION_CANCEL to currentUri; the copy loop stops when it matches. */
    private volatile String cancelledUri;

    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * A cancel takes effect here, at once, since the worker thread is busy with the download. It
     * is still queued so the service stops at the right time, and skipped in onHandleIntent.
     */
    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        if ( intent != null && ACTION_CANCEL.equals(intent.getAction()) ) {
            final String uri = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
            // Only the running uri is recorded. A cancel for a queued or unknown uri is ignored,
            // so that request still downloads when its turn comes.
            if ( uri != null && uri.equals(currentUri) ) cancelledUri = uri;
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        // Cancel intents reach the worker too, because the super call queued them, but they carry
        // no work.
        if ( intent == null || ACTION_CANCEL.equals(intent.getAction()) ) return;
        final String fromUri = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
        final String toPath = intent.getStringExtra(AudioCacheService.EXTRA_TO_PATH);
        final boolean autoplay = intent.getBooleanExtra(AudioCacheService.EXTRA_AUTOPLAY, false);
        // A missing or empty uri or path is reported as ERROR. fromUri may be null in that
        // broadcast and in its message.
        if ( fromUri == null || fromUri.length() == 0 || toPath == null || toPath.length() == 0 ) {
            sendError(fromUri, getString(R.string.download_failed, fromUri));
            return;
        }
        final File target = new File(toPath);
        // Without EXTRA_OVERWRITE an existing target counts as done: DOWNLOADED is sent at once
        // with the path and autoplay flag, and nothing is fetched.
        if ( !intent.getBooleanExtra(AudioCacheService.EXTRA_OVERWRITE, false) && target.exists() ) {
            sendBroadcast(broadcast("DOWNLOADED", fromUri).putExtra(AudioCacheService.EXTRA_TO_PATH, toPath).putExtra(AudioCacheService.EXTRA_AUTOPLAY, autoplay));
            return;
        }
        // Bytes go to a sibling .part file. The target is only deleted and replaced once the body
        // is complete and has the expected length.
        final File part = new File(toPath + ".part");
        // Clears any earlier cancel before publishing currentUri, so from here on onStartCommand
        // can only match this download.
        cancelledUri = null;
        currentUri = fromUri;
        sendBroadcast(broadcast("DOWNLOADING", fromUri).putExtra(AudioCacheService.EXTRA_TO_PATH, toPath));
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(fromUri).openConnection();
            // Allows 15 s to connect and 30 s between reads. A timeout throws and ends as ERROR
            // through the catch.
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            final String accept = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
            if ( accept != null ) connection.setRequestProperty("Accept", accept);
            final int code = connection.getResponseCode();
            // Any status other than 200 is an ERROR, other 2xx codes included; the finally block
            // still disconnects.
            if ( code != HttpURLConnection.HTTP_OK ) {
                sendError(fromUri, getString(R.string.download_http_error, fromUri, code));
                return;
            }
            final String contentType = connection.getContentType();
            final ArrayList<String> unacceptable = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
            if ( contentType != null && unacceptable != null ) {
                // Compares only the media type, lower-cased and without parameters: "Audio/MPEG;
                // charset=x" becomes "audio/mpeg", so the list must hold lower-case types.
                final String mimeType = contentType.split(";")[0].trim().toLowerCase(Locale.ROOT);
                if ( unacceptable.contains(mimeType) ) {
                    sendError(fromUri, getString(R.string.download_unacceptable_type, fromUri, mimeType));
                    return;
                }
            }
            final File folder = part.getParentFile();
            // Creates the cache folder when needed. If it cannot be made, FileOutputStream throws
            // and the download ends as ERROR.
            if ( folder != null ) folder.mkdirs();
            long length = 0;
            try ( InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(part) ) {
                final byte[] buffer = new byte[8192];
                int count;
                // The cancel check runs before every read, so a cancel stops the copy after at
                // most one more 8 KB chunk. Both streams close when the try is left either way.
                while ( !fromUri.equals(cancelledUri) && (count = in.read(buffer)) != -1 ) {
                    out.write(buffer, 0, count);
                    length += count;
                }
            }
            // A cancelled download is not an error: the partial file is removed and CANCELLED is
            // sent instead.
            if ( fromUri.equals(cancelledUri) ) {
                part.delete();
                sendBroadcast(broadcast("CANCELLED", fromUri));
                return;
            }
            final long expected = connection.getContentLengthLong();
            // -1 means the server sent no length, and then any size is accepted. Otherwise a short
            // body, for example 4096 of 10000 bytes, throws and is reported as ERROR.
            if ( expected >= 0 && expected != length ) throw new IOException("Incomplete download: " + length + " of " + expected + " bytes");
            // Removes the previous file, present here only with EXTRA_OVERWRITE or if it appeared
            // meanwhile, before the rename puts the new one in its place.
            target.delete();
            if ( !part.renameTo(target) ) throw new IOException("Unable to rename " + part + " to " + target);
            sendBroadcast(broadcast("DOWNLOADED", fromUri).putExtra(AudioCacheService.EXTRA_TO_PATH, toPath).putExtra(AudioCacheService.EXTRA_AUTOPLAY, autoplay));
        } catch ( IOException | RuntimeException e ) {
            Log.w(TAG, "Unable to download " + fromUri, e);
            part.delete();
            sendError(fromUri, getString(R.string.download_failed, fromUri));
        } finally {
            // Runs on every path, the early returns included, so the next queued intent starts
            // with no current or cancelled uri.
            if ( connection != null ) connection.disconnect();
            currentUri = null;
            cancelledUri = null;
        }
    }

    private Intent broadcast(final String event, final String fromUri) {
        // Builds the action from the fixed prefix plus the event name, such as the prefix followed
        // by DOWNLOADED, and always adds the source uri.
        final Intent broadcast = new Intent("com.telnono.music.jojo.siwa123.FileDownloader.broadcast." + event);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(AudioCacheService.EXTRA_FROM_URI, fromUri);
        return broadcast;
    }

    private void sendError(final String fromUri, final String message) {
        // Error broadcasts carry the message under EXTRA_ERROR_MESSAGE next to the uri.
        sendBroadcast(broadcast("ERROR", fromUri).putExtra(AudioCacheService.EXTRA_ERROR_MESSAGE, message));
    }
}
