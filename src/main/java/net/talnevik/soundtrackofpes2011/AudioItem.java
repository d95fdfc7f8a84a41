/*
 * Parcelable record of one playlist track, carried in intents between the player service and its
 * clients. Helper methods classify the uri as remote, bundled or downloadable. isSameItem compares
 * tracks by normalized uri and title, which is looser than equals over every field. The parcel
 * writes and reads the seven strings in one fixed order, with the stream stored as its type
 * string.
 */
package net.talnevik.soundtrackofpes2011;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Locale;
import java.util.Objects;

/**
 * One track of a playlist. A bundled track's uri is relative to the playlist folder in the
 * assets; a remote track's uri is an http or https URL.
 */
public class AudioItem implements Parcelable {

    public String title;
    public String artist;
    public String album;
    public String year;
    public String uri;
    public String description;
    public Stream stream;

    /**
     * The kind of audio behind the uri, from the track types array: "live" for a live stream,
     * anything else (the shipped data says "audio") for a track with an end.
     */
    public static class Stream {
        public final String type;

        Stream(String type) {
            this.type = type;
        }

        public boolean isLive() {
            // The comparison ignores case, so "LIVE" counts; a null type is not live.
            return "live".equalsIgnoreCase(type);
        }

        @Override
        public boolean equals(Object o) {
            return (o instanceof Stream) && Objects.equals(type, ((Stream) o).type);
        }

        @Override
        public int hashCode() {
            return Objects.hashCode(type);
        }
    }

    AudioItem(String uri, String title, String description, String type) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        // A Stream is always created, even for a null type, so stream.isLive() and writeToParcel
        // need no null check.
        this.stream = new Stream(type);
    }

    private AudioItem(Parcel in) {
        title = in.readString();
        artist = in.readString();
        album = in.readString();
        year = in.readString();
        uri = in.readString();
        description = in.readString();
        // Reads must follow the order in writeToParcel exactly; the stream is rebuilt from its
        // type string.
        stream = new Stream(in.readString());
    }

    /**
     * An item with empty strings, which matches no track.
     */
    public static AudioItem empty() {
        AudioItem item = new AudioItem("", "", "", "");
        item.artist = "";
        item.album = "";
        item.year = "";
        return item;
    }

    public boolean isRemote() {
        if (uri == null) {
            return false;
        }
        String lower = uri.trim().toLowerCase(Locale.ROOT);
        return lower.startsWith("http://") || lower.startsWith("https://");
    }

    /**
     * A bundled track: a relative path with no scheme.
     */
    public boolean isLocalAsset() {
        // No colon rules out any scheme, and no leading slash rules out absolute paths:
        // "music/01.mp3" is an asset, while "file:/x" and "/sdcard/x" are not.
        return uri != null && uri.indexOf(':') < 0 && !uri.startsWith("/");
    }

    /**
     * A remote track that ends, so it can be saved to the cache.
     */
    public boolean isDownloadable() {
        // A live stream has no end, so only remote items with a type other than live qualify.
        return isRemote() && !stream.isLive();
    }

    /**
     * Two items are the same track when their normalized uris match, ignoring case, and their
     * titles are equal.
     */
    public static boolean isSameItem(AudioItem a, AudioItem b) {
        if (a == b) {
            return true;
        }
        if (a == null || b == null || a.uri == null || b.uri == null) {
            return false;
        }
        // Case is ignored only in the uri; titles must match exactly, so "A.MP3#x" and "a.mp3"
        // with the same title are the same track.
        return normalizeUri(a.uri).equalsIgnoreCase(normalizeUri(b.uri))
                && Objects.equals(a.title, b.title);
    }

    /**
     * Trims the uri and drops its fragment and a trailing slash; case is kept. For example,
     * " http://host/a.mp3/#t=5 " gives "http://host/a.mp3".
     */
    public static String normalizeUri(String uri) {
        if (uri == null) {
            return null;
        }
        String normalized = uri.trim();
        int hash = normalized.indexOf('#');
        if (hash >= 0) {
            normalized = normalized.substring(0, hash);
        }
        // Only one trailing slash is removed, so "a//" becomes "a/".
        if (normalized.endsWith("/")) {
            normalized = normalized.substring(0, normalized.length() - 1);
        }
        return normalized;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof AudioItem)) {
            return false;
        }
        AudioItem other = (AudioItem) o;
        // Unlike isSameItem, every field must match exactly, including the uri's case.
        return Objects.equals(title, other.title)
                && Objects.equals(artist, other.artist)
                && Objects.equals(album, other.album)
                && Objects.equals(year, other.year)
                && Objects.equals(uri, other.uri)
                && Objects.equals(description, other.description)
                && Objects.equals(stream, other.stream);
    }

    @Override
    public int hashCode() {
        return Objects.hash(title, artist, album, year, uri, description, stream);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(title);
        dest.writeString(artist);
        dest.writeString(album);
        dest.writeString(year);
        dest.writeString(uri);
        dest.writeString(description);
        dest.writeString(stream.type);
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            return new AudioItem(in);
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
