/*
 * Holds one cached resource's download and playback state as plain mutable fields. empty() gives
 * the starting value, and copy() gives a separate object whose field changes do not reach the
 * original.
 */
package net.talnevik.soundtrackofpes2011;

/**
 * State of one cached resource: whether its file is complete, its status, the local file path
 * and the saved progress.
 */
public class CacheItem {
    /**
     * Status of a cached resource, from queueing and downloading to playing.
     */
    public enum Status {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, READY, PLAYING, STREAMING, PAUSED, STOPPED
    }

    /** True once the file was downloaded completely. */
    public boolean cached;
    public Status status = Status.NONE;
    /** Local file path, empty when none was assigned. */
    public String filePath = "";
    /**
     * Saved progress of the resource; it starts at 0 in a new or empty item.
     */
    public int progress;

    /**
     * Returns a new item that is not cached, with status NONE and no path.
     */
    public static CacheItem empty() {
        return new CacheItem();
    }

    /**
     * Returns a copy of this item.
     */
    CacheItem copy() {
        // Copies field by field into a new object; the status and path references are shared,
        // which is harmless because enums and strings are immutable.
        CacheItem item = new CacheItem();
        item.cached = cached;
        item.status = status;
        item.filePath = filePath;
        item.progress = progress;
        return item;
    }
}
