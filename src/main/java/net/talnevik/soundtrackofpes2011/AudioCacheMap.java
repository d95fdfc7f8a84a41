/*
 * Parcelable index of cached downloads that maps each uri to a CacheItem holding progress, status,
 * file path and a finished flag. Setters create the item on first touch through itemFor. Readers
 * return defaults (an empty item, NONE, or "") for unknown uris without adding anything. Status
 * changes go to one StatusListener after the lock is released. write and read define one binary
 * format that both the private cache file and the Parcel use, so AudioCacheLoader, AudioCacheSaver
 * and intent extras share a single encoding.
 */
package net.talnevik.soundtrackofpes2011;

import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;
import android.webkit.URLUtil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The cache index: a map from uri to CacheItem. The methods are synchronized because the
 * activity's status task reads and changes the map off the main thread.
 */
public class AudioCacheMap implements AudioCacheStore, Parcelable {

    public static final AudioCacheMap EMPTY = new AudioCacheMap();

    /**
     * LinkedHashMap keeps insertion order, so write emits items in the order they were first added
     * and read restores that order.
     */
    private final Map<String, CacheItem> items = new LinkedHashMap<>();

    /**
     * Volatile because it is set on one thread and read by notifyStatus, outside the lock, on
     * whichever thread changed a status.
     */
    private volatile StatusListener statusListener;

    public AudioCacheMap() {
    }

    /**
     * Returns the item of the uri, adding a new one when it is missing.
     */
    private CacheItem itemFor(String uri) {
        // Callers hold the lock; apart from read, this is the only place items are added.
        CacheItem item = items.get(uri);
        if (item == null) {
            item = CacheItem.empty();
            items.put(uri, item);
        }
        return item;
    }

    private void notifyStatus(String uri, CacheItem.Status status) {
        // Read once into a local, so a concurrent setStatusListener(null) cannot clear it between
        // the check and the call.
        StatusListener listener = statusListener;
        if (listener != null) {
            listener.onStatusChanged(uri, status);
        }
    }

    /**
     * Returns the app's download folder on external storage.
     */
    @Override
    public String getCacheDirectory() {
        // Rebuilt on each call from the current external storage root; nothing here creates the
        // folder.
        return new File(Environment.getExternalStorageDirectory(),
                "Android/data/net.talnevik.soundtrackofpes2011/cache").getAbsolutePath();
    }

    @Override
    public synchronized CacheItem getItem(String uri) {
        CacheItem item = items.get(uri);
        // Hands out a copy so callers cannot change the stored item outside the lock; an unknown
        // uri gets a fresh empty item that is not stored.
        return item != null ? item.copy() : CacheItem.empty();
    }

    @Override
    public synchronized void setProgress(String uri, int progress) {
        itemFor(uri).progress = progress;
    }

    @Override
    public void setProgressAndStatus(String uri, int progress, CacheItem.Status status) {
        synchronized (this) {
            CacheItem item = itemFor(uri);
            item.progress = progress;
            item.status = status;
        }
        // The listener runs outside the lock, so its code can call back into the map without
        // holding it; it receives the status just set.
        notifyStatus(uri, status);
    }

    @Override
    public synchronized void setFilePath(String uri, String path) {
        // Null is stored as "" because write uses writeUTF, which cannot take null.
        itemFor(uri).filePath = path != null ? path : "";
    }

    /**
     * Sets the item's status, adding the item when it is missing, and tells the listener.
     */
    @Override
    public void setStatus(String uri, CacheItem.Status status) {
        synchronized (this) {
            itemFor(uri).status = status;
        }
        notifyStatus(uri, status);
    }

    @Override
    public synchronized void setFinished(String uri, boolean finished) {
        itemFor(uri).cached = finished;
    }

    @Override
    public void setStatusListener(StatusListener statusListener) {
        this.statusListener = statusListener;
    }

    @Override
    public synchronized boolean contains(String uri) {
        return items.containsKey(uri);
    }

    @Override
    public synchronized boolean isCached(String uri) {
        CacheItem item = items.get(uri);
        return item != null && item.cached;
    }

    @Override
    public synchronized CacheItem.Status getStatus(String uri) {
        CacheItem item = items.get(uri);
        return item != null ? item.status : CacheItem.Status.NONE;
    }

    @Override
    public synchronized String getFilePath(String uri) {
        CacheItem item = items.get(uri);
        return item != null ? item.filePath : "";
    }

    @Override
    public String getFileName(String uri) {
        return URLUtil.guessFileName(uri, null, null);
    }

    @Override
    public String getTempPath(String uri) {
        return new File(getCacheDirectory(), getFileName(uri)).getAbsolutePath();
    }

    /**
     * Writes the map: the item count, then per item the uri, cached flag, status name, file
     * path and progress.
     */
    synchronized void write(DataOutputStream out) throws IOException {
        // writeUTF limits each string to 65535 encoded bytes, so a longer uri or path makes write
        // throw.
        out.writeInt(items.size());
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            out.writeUTF(entry.getKey());
            out.writeBoolean(item.cached);
            out.writeUTF(item.status.name());
            out.writeUTF(item.filePath);
            out.writeInt(item.progress);
        }
    }

    /**
     * Reads a map written by write. A damaged stream throws IOException or
     * IllegalArgumentException (unknown status name).
     */
    static AudioCacheMap read(DataInputStream in) throws IOException {
        AudioCacheMap map = new AudioCacheMap();
        int count = in.readInt();
        // A negative count can only come from a damaged stream; without this check the loop would
        // quietly return an empty map.
        if (count < 0) {
            throw new IOException("Damaged cache file.");
        }
        for (int i = 0; i < count; i++) {
            CacheItem item = CacheItem.empty();
            String uri = in.readUTF();
            item.cached = in.readBoolean();
            // valueOf throws IllegalArgumentException for a name that is not in CacheItem.Status,
            // which is why the loader catches that exception too.
            item.status = CacheItem.Status.valueOf(in.readUTF());
            item.filePath = in.readUTF();
            item.progress = in.readInt();
            // A repeated uri in the stream overwrites the item read earlier.
            map.items.put(uri, item);
        }
        return map;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The parcel carries the map in the file format of write.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Any IOException, such as a string too long for writeUTF, is rethrown as
        // IllegalStateException, because writeToParcel cannot throw checked exceptions.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try {
            write(new DataOutputStream(bytes));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        dest.writeByteArray(bytes.toByteArray());
    }

    public static final Parcelable.Creator<AudioCacheMap> CREATOR = new Parcelable.Creator<AudioCacheMap>() {
        @Override
        public AudioCacheMap createFromParcel(Parcel source) {
            try {
                // Reads back the byte array that writeToParcel stored; the rebuilt map starts
                // without a listener.
                return read(new DataInputStream(new ByteArrayInputStream(source.createByteArray())));
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }

        @Override
        public AudioCacheMap[] newArray(int size) {
            return new AudioCacheMap[size];
        }
    };
}
