/*
 * A plain holder for a stream's listener figures and its title. The title is turned into an empty
 * string at construction, so readers never have to check it for null.
 */
package net.talnevik.soundtrackofpes2011;

/**
 * Figures of a Shoutcast status page, plus the stream title. A file's embedded tags travel in
 * the stream title too.
 */
public class ShoutcastMetadata {

    /**
     * Its number fields are public and writable, so a write through empty() is seen by every
     * caller that holds it.
     */
    private static final ShoutcastMetadata EMPTY = new ShoutcastMetadata("");

    public int online;
    public int currentListeners;
    public int peakListeners;
    public int maxListeners;
    public int uniqueListeners;
    public int bitrate;
    private final String streamTitle;

    public ShoutcastMetadata(String streamTitle) {
        this.streamTitle = (streamTitle != null) ? streamTitle : "";
    }

    /**
     * Never null.
     */
    public String getStreamTitle() {
        return streamTitle;
    }

    /**
     * One shared instance, so callers may compare with ==.
     */
    public static ShoutcastMetadata empty() {
        return EMPTY;
    }
}
