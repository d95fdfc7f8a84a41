/*
 * Models a screen's track list and playback position, how the list is built from resource arrays,
 * and how it is saved. PlaylistExpander fills its items from the track arrays, replacing .m3u
 * entries with their contents read from the assets or over HTTP. build() then copies its settings
 * and items into a plain Playlist. advance and movePrevious move currentIndex through playOrder,
 * which is either 0 to size - 1 or shuffleOrder. PlaylistFile turns a Playlist into JSON in the
 * app's files dir and back. The static random and appContext are shared by all instances, and
 * appContext must be set by PlaylistExpander(Context) before a bundled m3u can be opened.
 */
package net.talnevik.soundtrackofpes2011;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;
import java.util.Objects;
import java.util.Random;

/**
 * The tracks of one screen, with the current index and the repeat and shuffle modes. Bundled
 * tracks have uris relative to {@link #folder} in the assets.
 */
public class Playlist {

    /**
     * SEQUENTIAL plays tracks by index; SHUFFLE follows shuffleOrder, as chosen in playOrder.
     */
    public enum ShuffleMode {
        SEQUENTIAL,
        SHUFFLE
    }

    /**
     * advance consults this only when a track ends; manual moves wrap whatever the mode.
     */
    public enum RepeatMode {
        OFF,
        ONE_TRACK,
        ALL_TRACKS
    }

    public enum ExpandMode {
        AUTOMATIC
    }

    /**
     * Lets advance tell a user skip apart from the end of playback, because the repeat rules treat
     * the two differently.
     */
    public enum AdvanceReason {
        MANUAL,
        TRACK_ENDED
    }

    /**
     * Shared by shuffle(); made by init().
     */
    private static Random random;

    /**
     * The application context kept by PlaylistExpander(Context), so an expander made later
     * without a context (the manager's) can open bundled playlist files.
     */
    private static Context appContext;

    /**
     * matches() uses this together with ownerClassName to identify a playlist.
     */
    public String playlistId;
    public String title;
    /**
     * Assets folder of the bundled tracks; assetPath puts it in front of relative uris.
     */
    public String folder;
    /**
     * The specs name the string arrays of titles, files and types; PlaylistExpander(Context)
     * derives them from the folder name.
     */
    public String titlesSpec;
    public String filesSpec;
    public String typesSpec;
    /**
     * matches() treats a null owner as matching any owner.
     */
    public String ownerClassName;
    public ExpandMode expandMode = ExpandMode.AUTOMATIC;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    /**
     * Volatile, so a state written on one thread, such as by cancel() while expand runs, is read
     * fresh on another.
     */
    public volatile PlaylistExpander.ExpanderState expanderState;
    /**
     * Wall-clock milliseconds set by build(); otherwise it is only copied or read back from JSON.
     */
    public long expandTime;
    /**
     * currentIndex and the entries of shuffleOrder are positions in this list.
     */
    public ArrayList<AudioItem> items = new ArrayList<>();
    /**
     * Item indexes in shuffled play order, used while shuffleMode is SHUFFLE.
     */
    public ArrayList<Integer> shuffleOrder = new ArrayList<>();
    /**
     * Not saved by PlaylistFile, so a playlist read back from JSON starts as Stopped.
     */
    public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;

    /**
     * Any int can be stored here; itemAt, currentItem and isCurrentItem treat out-of-range values
     * as no track.
     */
    private int currentIndex = -1;

    /**
     * Package-private; build() and fromJson use it and fill in the fields themselves.
     */
    Playlist() {
    }

    /**
     * Builds the playlist that {@link PlaylistFile#read} parsed. The context is not needed for
     * it.
     */
    public Playlist(PlaylistFile file, Context context) {
        // Takes the list objects themselves, not copies, so this playlist and the parsed one share
        // items and shuffleOrder.
        Playlist source = file.playlist;
        copySettings(source);
        items = source.items;
        shuffleOrder = source.shuffleOrder;
        currentIndex = source.currentIndex;
    }

    /**
     * Takes the source's id, title, folder, specs, owner, modes and expansion state and time.
     */
    private void copySettings(Playlist source) {
        playlistId = source.playlistId;
        title = source.title;
        folder = source.folder;
        titlesSpec = source.titlesSpec;
        filesSpec = source.filesSpec;
        typesSpec = source.typesSpec;
        ownerClassName = source.ownerClassName;
        expandMode = source.expandMode;
        shuffleMode = source.shuffleMode;
        repeatMode = source.repeatMode;
        expanderState = source.expanderState;
        expandTime = source.expandTime;
    }

    /**
     * Prepares the random source that shuffle() uses.
     */
    public static void init() {
        // Created lazily, so repeated calls keep the same Random. shuffle() calls this itself, so
        // calling it beforehand is optional.
        if (random == null) {
            random = new Random();
        }
    }

    /**
     * True when the screen's track files hold a playlist file (.m3u) to expand.
     */
    public static boolean isExpandable(Context context) {
        // Always checks the array Audio227071_track_files, whatever the context's class; the
        // context only supplies the resources.
        for (String file : context.getResources().getStringArray(R.array.Audio227071_track_files)) {
            if (isPlaylistFile(file)) {
                return true;
            }
        }
        return false;
    }

    public int size() {
        return items.size();
    }

    /**
     * Two playlists match when their ids are equal and so are their owners. A playlist without
     * an owner (the manager expands and loads playlists without one) matches any owner.
     */
    public boolean matches(Playlist other) {
        // For example, ids "a" and "a" with owners null and "X" match, and owners "X" and "Y" do
        // not match. Two null ids also count as equal.
        return other != null
                && Objects.equals(playlistId, other.playlistId)
                && (ownerClassName == null || other.ownerClassName == null
                    || ownerClassName.equals(other.ownerClassName));
    }

    public boolean isValidIndex(int index) {
        // In an empty playlist no index is valid, so every lookup below gives null.
        return index >= 0 && index < size();
    }

    public AudioItem itemAt(int index) {
        // Out-of-range indexes, including -1, give null instead of throwing.
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String uriAt(int index) {
        AudioItem item = itemAt(index);
        return (item != null) ? item.uri : null;
    }

    /**
     * Returns -1 when no track is current.
     */
    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        currentIndex = index;
    }

    public AudioItem currentItem() {
        return itemAt(currentIndex);
    }

    public boolean isCurrentItem(int index) {
        // While currentIndex is -1 nothing is current, even for index -1 itself.
        return index == currentIndex && isValidIndex(index);
    }

    /**
     * Moves to the next track in play order. When a track ends, ONE_TRACK keeps it current,
     * ALL_TRACKS wraps to the first, and OFF stops at the last (returning false). A manual move
     * always wraps.
     */
    public boolean advance(AdvanceReason reason) {
        int size = size();
        if (size == 0) {
            return false;
        }
        // ONE_TRACK keeps the index and returns true, so the caller replays the same track. With
        // no valid current track it falls through to a normal advance.
        if (reason == AdvanceReason.TRACK_ENDED && repeatMode == RepeatMode.ONE_TRACK
                && isValidIndex(currentIndex)) {
            return true;
        }
        ArrayList<Integer> order = playOrder();
        // indexOf gives -1 when no track is current, so the position becomes 0 and the first track
        // in play order is chosen. Example, sequential with size 3 and current 2 when a track
        // ends: position 3 is past the end, so OFF returns false and leaves current at 2, while
        // ALL_TRACKS sets current to 0.
        int position = order.indexOf(currentIndex) + 1;
        if (position >= size) {
            if (reason == AdvanceReason.TRACK_ENDED && repeatMode == RepeatMode.OFF) {
                return false;
            }
            // In shuffle mode the wrap goes to shuffleOrder's first entry, not necessarily to
            // index 0.
            position = 0;
        }
        currentIndex = order.get(position);
        return true;
    }

    /**
     * Moves to the previous track in play order, wrapping from the first to the last.
     */
    public boolean movePrevious() {
        int size = size();
        if (size == 0) {
            return false;
        }
        ArrayList<Integer> order = playOrder();
        // With no current track, indexOf gives -1 and the position becomes -2, which wraps to the
        // last entry. Likewise, with size 4 and the current track at position 0, the move goes to
        // position 3.
        int position = order.indexOf(currentIndex) - 1;
        if (position < 0) {
            position = size - 1;
        }
        currentIndex = order.get(position);
        return true;
    }

    /**
     * Makes a new random shuffleOrder over all items.
     */
    public void shuffle() {
        // Calls init() first, because random is still null if shuffle runs before any init call.
        init();
        ArrayList<Integer> order = sequentialOrder();
        // Every index appears exactly once, so shuffleOrder stays an arrangement of 0 to size - 1.
        Collections.shuffle(order, random);
        shuffleOrder = order;
    }

    /**
     * Item indexes in play order: shuffleOrder (made anew when it does not cover the items)
     * while shuffling, otherwise 0 to size - 1.
     */
    private ArrayList<Integer> playOrder() {
        if (shuffleMode == ShuffleMode.SHUFFLE) {
            // This is a size check only: a size mismatch, for example after items changed or an
            // order was read for other items, makes a fresh order. An order of the right length is
            // used as it is.
            if (shuffleOrder == null || shuffleOrder.size() != size()) {
                shuffle();
            }
            return shuffleOrder;
        }
        // A new list is made on each call, so changing it has no effect on the playlist.
        return sequentialOrder();
    }

    /**
     * Item indexes 0 to size - 1.
     */
    private ArrayList<Integer> sequentialOrder() {
        ArrayList<Integer> order = new ArrayList<>();
        for (int i = 0; i < size(); i++) {
            order.add(i);
        }
        return order;
    }

    /**
     * A playlist file to expand: a path or URL ending in .m3u (query and fragment aside).
     */
    private static boolean isPlaylistFile(String file) {
        // Lowercased, so ".M3U" also counts. The fragment is cut before the query, so
        // "list.m3u?x=1#top" becomes "list.m3u?x=1" and then "list.m3u".
        String path = file.trim().toLowerCase(Locale.ROOT);
        int end = path.indexOf('#');
        if (end >= 0) {
            path = path.substring(0, end);
        }
        end = path.indexOf('?');
        if (end >= 0) {
            path = path.substring(0, end);
        }
        return path.endsWith(".m3u");
    }

    /**
     * The assets path of a bundled track: its uri inside the folder, when there is one.
     */
    static String assetPath(String folder, String uri) {
        // For example, folder "Audio227071" and uri "a/b.mp3" give "Audio227071/a/b.mp3"; without
        // a folder the uri is returned unchanged.
        return (folder == null || folder.length() == 0) ? uri : folder + '/' + uri;
    }

    private static boolean isHttp(String uri) {
        String lower = uri.toLowerCase(Locale.ROOT);
        // Checks the scheme ignoring case; addPlaylistFile treats anything else as a path in the
        // assets.
        return lower.startsWith("http://") || lower.startsWith("https://");
    }

    /**
     * Builds a playlist from the track arrays, replacing each playlist file by its entries. It
     * carries the fields of the playlist it builds.
     */
    public static class PlaylistExpander extends Playlist {

        public enum ExpanderState {
            FROM_RESOURCES,
            PENDING,
            RUNNING,
            FINISHED,
            CANCELLED
        }

        {
            // Instance initializer: every expander starts as PENDING, before either constructor
            // body runs.
            expanderState = ExpanderState.PENDING;
        }

        /**
         * Volatile, so a cancel() from another thread is seen by the loops in expand and
         * addEntries, which check it between files and between lines.
         */
        private volatile boolean cancelled;

        /**
         * The bundled tracks live in the assets folder named after the context's class, for
         * example "Audio227071"; the specs name its track arrays.
         */
        public PlaylistExpander(Context context) {
            // Stored in the static field so that later expanders, including those made without a
            // context, can open assets. It keeps the application context rather than the given
            // object.
            appContext = context.getApplicationContext();
            // The simple name of the context's class decides both the assets folder and the three
            // array names.
            folder = context.getClass().getSimpleName();
            filesSpec = folder + "_track_files";
            titlesSpec = folder + "_track_titles";
            typesSpec = folder + "_track_types";
        }

        /**
         * Leaves folder null, so bundled paths are looked up at the assets root. appContext must
         * already have been set by the other constructor.
         */
        public PlaylistExpander(String playlistId, String title) {
            this.playlistId = playlistId;
            this.title = title;
        }

        /**
         * Adds one item per array entry, as it stands.
         */
        public void addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            // The four arrays are indexed together, so each one must be at least as long as files.
            for (int i = 0; i < files.length; i++) {
                items.add(new AudioItem(files[i], titles[i], descriptions[i], types[i]));
            }
        }

        /**
         * Like addTracks, but a playlist file (.m3u, bundled in the folder or http/https) is
         * replaced by its entries, which take its description and type. A playlist file that
         * cannot be read adds nothing. Stops early once cancelled.
         */
        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions,
                                       String[] types) {
            // Set before the loop, so observers can tell a running expansion from a pending one.
            expanderState = ExpanderState.RUNNING;
            // cancelled is checked before each file; a file that is already being read stops at
            // addEntries' own check.
            for (int i = 0; i < files.length && !cancelled; i++) {
                if (isPlaylistFile(files[i])) {
                    try {
                        // Trimmed so that a padded entry still opens. Only IOException is caught,
                        // so an unreadable playlist file is skipped and the remaining entries are
                        // still processed.
                        addPlaylistFile(files[i].trim(), descriptions[i], types[i]);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                } else {
                    // Other entries are added untrimmed, each with its own title.
                    items.add(new AudioItem(files[i], titles[i], descriptions[i], types[i]));
                }
            }
            // cancel() already sets CANCELLED itself; this line keeps that state when the loop
            // ends after a cancel.
            expanderState = cancelled ? ExpanderState.CANCELLED : ExpanderState.FINISHED;
            return this;
        }

        public void cancel() {
            cancelled = true;
            expanderState = ExpanderState.CANCELLED;
        }

        public boolean isCancelled() {
            return cancelled;
        }

        /**
         * A new playlist with this expander's fields and items, expanded now.
         */
        public Playlist build() {
            // The result is a fresh Playlist rather than this expander, so it carries no cancel
            // flag.
            Playlist playlist = new Playlist();
            playlist.copySettings(this);
            playlist.expandTime = System.currentTimeMillis();
            // Copies the list, so later additions to the expander do not reach the built playlist.
            playlist.items = new ArrayList<>(items);
            // copySettings copies neither shuffleOrder nor currentIndex. A shuffled playlist gets
            // a new order here, and currentIndex stays -1.
            if (shuffleMode == ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
            return playlist;
        }

        private void addPlaylistFile(String file, String description, String type)
                throws IOException {
            if (isHttp(file)) {
                HttpURLConnection connection = (HttpURLConnection) new URL(file).openConnection();
                try {
                    connection.setConnectTimeout(15000);
                    connection.setReadTimeout(15000);
                    int code = connection.getResponseCode();
                    // Any status other than 200 throws, and expand catches that, so this playlist
                    // file adds nothing.
                    if (code != HttpURLConnection.HTTP_OK) {
                        throw new IOException("HTTP " + code + " for " + file);
                    }
                    // addEntries closes the stream through its reader; the finally block then
                    // releases the connection.
                    addEntries(connection.getInputStream(), file, description, type);
                } finally {
                    connection.disconnect();
                }
            } else {
                // Bundled playlist files are opened from the assets through the static appContext,
                // under this expander's folder.
                addEntries(appContext.getAssets().open(assetPath(folder, file)), file, description, type);
            }
        }

        /**
         * Reads an m3u: "#EXTINF:duration,title" gives the next entry's title (else the entry
         * itself is the title), other "#" lines and blank lines are skipped. Relative entries are
         * relative to the m3u's own location: its URL, or its path in the folder.
         */
        private void addEntries(InputStream in, String file, String description, String type)
                throws IOException {
            BufferedReader reader =
                    new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
            try {
                String entryTitle = null;
                String line;
                while (!cancelled && (line = reader.readLine()) != null) {
                    // Removes a byte order mark, which would otherwise stay in front of the first
                    // line's text.
                    line = line.replace("\uFEFF", "").trim();
                    if (line.startsWith("#EXTINF:")) {
                        int comma = line.indexOf(',');
                        // For example, "#EXTINF:215,Artist - Song" gives "Artist - Song"; an
                        // #EXTINF line without a comma clears any earlier title.
                        entryTitle = (comma >= 0) ? line.substring(comma + 1).trim() : null;
                    } else if (line.length() > 0 && !line.startsWith("#")) {
                        String uri;
                        // Absolute URIs of any scheme are kept unchanged.
                        if (line.contains("://")) {
                            uri = line;
                        } else if (isHttp(file)) {
                            uri = new URL(new URL(file), line).toString();
                        } else {
                            // Adds the m3u's path up to its last slash, so "sub/list.m3u" with
                            // "a.mp3" gives "sub/a.mp3". For a path with no slash, lastIndexOf
                            // gives -1, so the prefix is empty and the line is used as it is.
                            uri = file.substring(0, file.lastIndexOf('/') + 1) + line;
                        }
                        items.add(new AudioItem(uri, (entryTitle != null) ? entryTitle : line,
                                description, type));
                        // Reset, so an #EXTINF title applies only to the entry that directly
                        // follows it.
                        entryTitle = null;
                    }
                }
            } finally {
                // Closing the reader also closes the InputStream passed in.
                reader.close();
            }
        }
    }

    /**
     * The saved playlist: a JSON file in the app's files dir.
     */
    public static class PlaylistFile {

        public enum FileState {
            LOADING,
            SAVING,
            SAVED,
            FAILED,
            CANCELLED
        }

        /**
         * Volatile, so a CANCELLED state written by another thread is seen by read's loop between
         * chunks.
         */
        public volatile FileState state;
        /**
         * Modification time of the file read, in milliseconds.
         */
        public long lastModified;

        /**
         * Set by the constructor for write, or by read after a successful parse.
         */
        private Playlist playlist;

        public PlaylistFile() {
        }

        public PlaylistFile(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Reads and parses the named file. The state stays LOADING after a good read, becomes
         * FAILED when the JSON is damaged, and a cancel (state CANCELLED) stops the read.
         */
        public void read(Context context, String name) throws IOException {
            state = FileState.LOADING;
            // openFileInput throws FileNotFoundException, which is an IOException, when the file
            // does not exist.
            InputStream in = context.openFileInput(name);
            // Taken from the same file in the files dir, before its contents are read.
            lastModified = context.getFileStreamPath(name).lastModified();
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try {
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    // Checked after each chunk, so a cancel stops the read within one 8192-byte
                    // read and leaves playlist unchanged.
                    if (state == FileState.CANCELLED) {
                        return;
                    }
                    bytes.write(buffer, 0, count);
                }
            } finally {
                in.close();
            }
            try {
                // The whole file is decoded as UTF-8 and parsed in one go, after the stream has
                // been closed.
                playlist = fromJson(new JSONObject(new String(bytes.toByteArray(),
                        StandardCharsets.UTF_8)));
            } catch (JSONException | IllegalArgumentException e) {
                // IllegalArgumentException comes from valueOf on an unknown enum name in fromJson.
                // Both kinds of failure leave playlist as it was.
                e.printStackTrace();
                state = FileState.FAILED;
            }
        }

        public void write(DataOutputStream dos) throws IOException {
            try {
                // Writes the whole JSON text as UTF-8 bytes, without a length prefix; this method
                // does not close dos.
                dos.write(toJson(playlist).toString().getBytes(StandardCharsets.UTF_8));
            } catch (JSONException e) {
                // Wrapped so that callers only handle IOException.
                throw new IOException(e);
            }
        }

        /**
         * True once cancelled.
         */
        public boolean isFinished() {
            return state == FileState.CANCELLED;
        }

        private static JSONObject toJson(Playlist playlist) throws JSONException {
            JSONObject json = new JSONObject();
            // JSONObject.put with a null value removes the key, so null fields are simply left
            // out; fromJson reads a missing key back as null.
            json.put("playlistId", playlist.playlistId);
            json.put("title", playlist.title);
            json.put("folder", playlist.folder);
            json.put("titlesSpec", playlist.titlesSpec);
            json.put("filesSpec", playlist.filesSpec);
            json.put("typesSpec", playlist.typesSpec);
            json.put("ownerClassName", playlist.ownerClassName);
            json.put("expandMode", nameOf(playlist.expandMode));
            json.put("shuffleMode", nameOf(playlist.shuffleMode));
            json.put("repeatMode", nameOf(playlist.repeatMode));
            json.put("expanderState", nameOf(playlist.expanderState));
            json.put("expandTime", playlist.expandTime);
            json.put("currentIndex", playlist.currentIndex);
            JSONArray order = new JSONArray();
            for (Integer index : playlist.shuffleOrder) {
                order.put(index);
            }
            json.put("shuffleOrder", order);
            JSONArray items = new JSONArray();
            for (AudioItem item : playlist.items) {
                JSONObject jsonItem = new JSONObject();
                jsonItem.put("title", item.title);
                jsonItem.put("artist", item.artist);
                jsonItem.put("album", item.album);
                jsonItem.put("year", item.year);
                jsonItem.put("uri", item.uri);
                jsonItem.put("description", item.description);
                // The type is taken from item.stream, and fromJson passes it back through the
                // AudioItem constructor.
                jsonItem.put("type", item.stream.type);
                items.put(jsonItem);
            }
            json.put("items", items);
            return json;
        }

        private static Playlist fromJson(JSONObject json) throws JSONException {
            Playlist playlist = new Playlist();
            playlist.playlistId = stringOf(json, "playlistId");
            playlist.title = stringOf(json, "title");
            playlist.folder = stringOf(json, "folder");
            playlist.titlesSpec = stringOf(json, "titlesSpec");
            playlist.filesSpec = stringOf(json, "filesSpec");
            playlist.typesSpec = stringOf(json, "typesSpec");
            playlist.ownerClassName = stringOf(json, "ownerClassName");
            // A missing or null mode keeps the field's default, for example SEQUENTIAL for
            // shuffleMode.
            if (!json.isNull("expandMode")) {
                playlist.expandMode = ExpandMode.valueOf(json.getString("expandMode"));
            }
            if (!json.isNull("shuffleMode")) {
                playlist.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
            }
            if (!json.isNull("repeatMode")) {
                playlist.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
            }
            if (!json.isNull("expanderState")) {
                playlist.expanderState =
                        PlaylistExpander.ExpanderState.valueOf(json.getString("expanderState"));
            }
            // expandTime, currentIndex, shuffleOrder and items are required. If one is missing,
            // JSONException is thrown and read sets the state to FAILED.
            playlist.expandTime = json.getLong("expandTime");
            playlist.currentIndex = json.getInt("currentIndex");
            JSONArray order = json.getJSONArray("shuffleOrder");
            for (int i = 0; i < order.length(); i++) {
                playlist.shuffleOrder.add(order.getInt(i));
            }
            JSONArray items = json.getJSONArray("items");
            for (int i = 0; i < items.length(); i++) {
                JSONObject jsonItem = items.getJSONObject(i);
                // The constructor takes uri, title, description and type in that order, the same
                // fields that toJson stored.
                AudioItem item = new AudioItem(stringOf(jsonItem, "uri"),
                        stringOf(jsonItem, "title"), stringOf(jsonItem, "description"),
                        stringOf(jsonItem, "type"));
                item.artist = stringOf(jsonItem, "artist");
                item.album = stringOf(jsonItem, "album");
                item.year = stringOf(jsonItem, "year");
                playlist.items.add(item);
            }
            return playlist;
        }

        /**
         * A missing or null value reads as null.
         */
        private static String stringOf(JSONObject json, String key) throws JSONException {
            // isNull is true both for an absent key and for a JSON null value.
            return json.isNull(key) ? null : json.getString(key);
        }

        private static String nameOf(Enum<?> value) {
            // Uses name() rather than toString(), so that valueOf in fromJson can turn the text
            // back into the constant.
            return (value != null) ? value.name() : null;
        }
    }
}
