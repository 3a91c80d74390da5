/*
 * Fetches and parses a stream server's status page in the background. doInBackground derives the
 * page url from the stream url's protocol, host and port, and readPage collects the page under a
 * size cap. parse then splits the page's visible text into the seven fields of a StreamMetadata.
 * Every failure, from a bad url to a non-200 status or unparsable text, gives the executor null.
 */
package com.telnono.music.jojo.siwa123;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads a live stream's status from its server's status page, /7.html on the stream's host and
 * port. The page's body text is "current listeners,status,peak,max,unique listeners,bitrate,song
 * title", for example "3,1,10,100,5,128,Song Name".
 */
public class StreamMetadataTask extends TrackInfoTask<String> {

    /**
     * Used for both the connect and each read, so a silent server fails the lookup within seconds.
     */
    private static final int TIMEOUT_MILLIS = 5000;

    /** The page is a few hundred bytes. A server sending more is not a status page. */
    private static final int MAX_PAGE_BYTES = 64 * 1024;

    private static final Pattern BODY = Pattern.compile("<body[^>]*>(.*?)</body>",
            Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

    public StreamMetadataTask(final AsyncPostExecutor executor) {
        super(executor);
    }

    @Override
    protected StreamMetadata doInBackground(final String... params) {
        final String url = params.length > 0 ? params[0] : null;
        if (url == null) {
            return null;
        }
        HttpURLConnection connection = null;
        try {
            final URL streamUrl = new URL(url.trim());
            final URL statusUrl = new URL(streamUrl.getProtocol(), streamUrl.getHost(),
                    streamUrl.getPort(), "/7.html");
            connection = (HttpURLConnection) statusUrl.openConnection();
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            // SHOUTcast servers send the stream itself instead of the page to non-browser agents.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return null;
            }
            return parse(readPage(connection.getInputStream()));
        } catch (IOException | RuntimeException e) {
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private static String readPage(final InputStream in) throws IOException {
        try {
            final ByteArrayOutputStream out = new ByteArrayOutputStream();
            final byte[] buffer = new byte[4096];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
                // The size is checked after each chunk, so at most one 4096-byte buffer past the
                // cap is read before giving up.
                if (out.size() > MAX_PAGE_BYTES) {
                    throw new IOException("Status page too large");
                }
            }
            // The bytes are decoded as UTF-8 whatever charset the server declares.
            return out.toString("UTF-8");
        } finally {
            in.close();
        }
    }

    /** Null when the page does not hold the seven values. */
    static StreamMetadata parse(final String html) {
        // Comments are removed first, so commented-out text cannot be matched as the body or the
        // values.
        final String page = html.replaceAll("(?s)<!--.*?-->", "");
        final Matcher body = BODY.matcher(page);
        // Without a body element the whole page is used, and tags are stripped either way. For
        // example "<body><b>3,1,10,100,5,128,Song</b></body>" leaves "3,1,10,100,5,128,Song".
        final String text = (body.find() ? body.group(1) : page).replaceAll("<[^>]*>", "").trim();
        // At most 7 parts: the song title may itself hold commas.
        final String[] parts = text.split(",", 7);
        if (parts.length < 7) {
            return null;
        }
        try {
            final StreamMetadata metadata = new StreamMetadata();
            metadata.currentListeners = Integer.parseInt(parts[0].trim());
            metadata.status = Integer.parseInt(parts[1].trim());
            metadata.peakListeners = Integer.parseInt(parts[2].trim());
            metadata.maxListeners = Integer.parseInt(parts[3].trim());
            metadata.uniqueListeners = Integer.parseInt(parts[4].trim());
            metadata.bitrate = Integer.parseInt(parts[5].trim());
            // &amp; is decoded last, so "&amp;lt;" becomes "&lt;" rather than "<".
            metadata.streamTitle = parts[6].trim()
                    .replace("&lt;", "<")
                    .replace("&gt;", ">")
                    .replace("&quot;", "\"")
                    .replace("&#39;", "'")
                    .replace("&amp;", "&");
            metadata.html = html;
            return metadata;
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
