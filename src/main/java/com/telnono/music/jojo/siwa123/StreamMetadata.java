/*
 * Holds a lookup's results in package-visible fields that the tasks fill directly. Every number
 * stays 0 when it is unknown.
 */
package com.telnono.music.jojo.siwa123;

/**
 * What a track info lookup found: a stream server's status (listeners, bitrate, the song now
 * playing) or a file's own tags. The instance from empty() means that nothing was found.
 */
public class StreamMetadata {

    /**
     * One shared instance, so a caller can tell "nothing found" by comparing identity with
     * empty().
     */
    private static final StreamMetadata EMPTY = new StreamMetadata();

    int status;
    int currentListeners;
    int uniqueListeners;
    int peakListeners;
    int maxListeners;
    int bitrate;
    String html;
    String streamTitle = "";

    public String getStreamTitle() {
        return streamTitle != null ? streamTitle : "";
    }

    public static StreamMetadata empty() {
        return EMPTY;
    }
}
