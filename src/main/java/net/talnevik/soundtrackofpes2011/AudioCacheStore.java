/*
 * Contract for tracking downloads per uri, implemented by AudioCacheMap. Writers set progress,
 * status, path and the finished flag, readers query them, and a single StatusListener hears status
 * changes.
 */
package net.talnevik.soundtrackofpes2011;

/**
 * Cache index of downloaded resources, keyed by uri.
 */
public interface AudioCacheStore {

    /**
     * Notified of every status change of an item.
     */
    interface StatusListener {
        void onStatusChanged(String uri, CacheItem.Status status);
    }

    /** Returns the folder the cached files are downloaded to. */
    String getCacheDirectory();

    /** Returns a copy of the item, or an empty item when the uri is not in the cache. */
    CacheItem getItem(String uri);

    void setProgress(String uri, int progress);

    /**
     * Both values change as one step; AudioCacheMap does this under one lock and sends a single
     * listener notice.
     */
    void setProgressAndStatus(String uri, int progress, CacheItem.Status status);

    void setFilePath(String uri, String path);

    void setStatus(String uri, CacheItem.Status status);

    /** Marks the item's file complete (cached) or not. */
    void setFinished(String uri, boolean finished);

    /**
     * In AudioCacheMap a new call replaces the previous listener, and null stops the notices.
     */
    void setStatusListener(StatusListener statusListener);

    /**
     * In AudioCacheMap this is true once any setter has touched the uri, even before the file is
     * finished; isCached checks the finished flag instead.
     */
    boolean contains(String uri);

    boolean isCached(String uri);

    /** Returns the item's status, NONE when the uri is not in the cache. */
    CacheItem.Status getStatus(String uri);

    /** Returns the item's local file path, empty when none was assigned. */
    String getFilePath(String uri);

    /** Returns the file name (with extension) derived from the uri. */
    String getFileName(String uri);

    /** Returns the path in the cache directory the uri is downloaded to. */
    String getTempPath(String uri);
}
