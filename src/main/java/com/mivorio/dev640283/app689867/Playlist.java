package com.mivorio.dev640283.app689867;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * The tracks of an audio screen, with the current track, the play order (list order, or a random
 * permutation while order is SHUFFLE), the repeat mode and the playback state shown for it.
 */
public class Playlist {

    public enum PlaylistSource {
        AUTOMATIC
    }

    public enum PlaylistOrder {
        SEQUENTIAL, SHUFFLE
    }

    public enum RepeatMode {
        OFF, ONE_TRACK, ALL_TRACKS
    }

    public enum AddReason {
        MANUAL
    }

    /** The builder's storage key, e.g. "Audio213096/playlist_...". */
    public final String id;
    public final String title;
    /** The asset folder of the tracks: the first segment of the id. */
    public final String folder;
    public String description;
    public String imageUrl;
    public String creator;
    public String link;
    public PlaylistOrder order = PlaylistOrder.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;

    private final List<AudioItem> items;
    /**
     * Null until first needed; once made, it holds each list index exactly once, in play order.
     */
    private List<Integer> shuffleOrder;
    /**
     * setCurrentIndex accepts any value, and getCurrentItem gives null for an index outside the
     * list.
     */
    private int currentIndex;

    Playlist(String id, String title, List<AudioItem> items) {
        this.id = id;
        this.title = title;
        // The list is kept, not copied, so the builder's or expander's own list becomes this
        // playlist's track list.
        this.items = items;
        folder = folderOf(id);
        currentIndex = items.isEmpty() ? -1 : 0;
    }

    private static String folderOf(String id) {
        // "Audio213096/playlist_x" gives "Audio213096"; an id without a slash is its own folder,
        // and null stays null.
        return id != null && id.indexOf('/') >= 0 ? id.substring(0, id.indexOf('/')) : id;
    }

    /**
     * A track from the words of the resource arrays; the type is one of asset, url, stream and
     * playlist.
     */
    private static AudioItem newItem(String title, String description, String uri, String type) {
        // Locale.ROOT keeps the upper-casing the same in every device language. "asset" becomes
        // Source.ASSET; a word that is not a Source constant throws IllegalArgumentException.
        return new AudioItem(title, description, uri, AudioItem.Source.valueOf(type.toUpperCase(Locale.ROOT)));
    }

    private static boolean isWebAddress(String uri) {
        // Only these two schemes count as web addresses; anything else is read as an asset path.
        return uri.startsWith("http://") || uri.startsWith("https://");
    }

    private static String readText(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int count = in.read(buffer); count != -1; count = in.read(buffer)) {
                out.write(buffer, 0, count);
            }
            // Decoded only once the whole stream is read, so a multi-byte character split across
            // two reads stays intact.
            return out.toString("UTF-8");
        }
        finally {
            in.close();
        }
    }

    /**
     * True when one of the entries is a playlist file, whose tracks are only known once the list
     * is expanded.
     */
    public static boolean isExpandable(Context context, int typesRes, int filesRes) {
        Resources res = context.getResources();
        String[] types = res.getStringArray(typesRes);
        String[] files = res.getStringArray(filesRes);
        for (int i = 0; i < types.length; i++) {
            // An entry of type playlist with an empty file name does not count. files must be at
            // least as long as types.
            if ("playlist".equals(types[i]) && !TextUtils.isEmpty(files[i])) {
                return true;
            }
        }
        return false;
    }

    public static boolean isLoggingEnabled() {
        return Log.isLoggable("Playlist", Log.DEBUG);
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    /**
     * The track at a list index, or null for an index outside the list.
     */
    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public String getItemUri(int index) {
        // Unlike getItem, an index outside the list throws.
        return items.get(index).uri;
    }

    /**
     * The list index of this very item, or -1.
     */
    public int indexOf(AudioItem item) {
        return items.indexOf(item);
    }

    public int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++) {
            // TextUtils.equals treats two nulls as equal, so a null uri matches a track with no
            // uri.
            if (TextUtils.equals(uri, items.get(i).uri)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * The list index of the current track; -1 for an empty list.
     */
    public int currentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        currentIndex = index;
    }

    public boolean isCurrentTrack(int index) {
        return index == currentIndex;
    }

    /**
     * The same playlist: the same id, even when it was loaded or expanded again.
     */
    public boolean isSameAs(Playlist other) {
        return other != null && TextUtils.equals(id, other.id);
    }

    /**
     * This very playlist object.
     */
    public boolean matches(Playlist other) {
        return this == other;
    }

    /**
     * The same tracks in the same list order.
     */
    public boolean hasSameTracks(Playlist other) {
        // other must not be null. Once the sizes match, every other.getItem(i) below is in range.
        if (other.size() != items.size()) {
            return false;
        }
        for (int i = 0; i < items.size(); i++) {
            if (!items.get(i).isSameAs(other.getItem(i))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Makes a new random play order, used while order is SHUFFLE.
     */
    public void shuffle() {
        List<Integer> permutation = new ArrayList<Integer>();
        for (int i = 0; i < items.size(); i++) {
            permutation.add(i);
        }
        // Every call replaces the previous order, so the current track's play position changes
        // too.
        Collections.shuffle(permutation);
        shuffleOrder = permutation;
    }

    private List<Integer> shuffleOrder() {
        // a list loaded or expanded with order SHUFFLE gets its permutation on first use
        if (shuffleOrder == null) {
            shuffle();
        }
        return shuffleOrder;
    }

    /** The list index at a position of the play order. */
    private int trackAt(int position) {
        return order == PlaylistOrder.SHUFFLE ? shuffleOrder().get(position) : position;
    }

    /** The position of a list index in the play order; -1 for none. */
    private int positionOf(int index) {
        // In SEQUENTIAL order the list index is the position. In SHUFFLE it is looked up, which
        // gives -1 for a current index of -1.
        return order == PlaylistOrder.SHUFFLE ? shuffleOrder().indexOf(index) : index;
    }

    /**
     * Moves to the next track in play order, from the last one back to the first.
     */
    public void advance(AddReason reason) {
        if (!items.isEmpty()) {
            // Example, SHUFFLE with order [2, 0, 1] and current index 0: position 1, next 2, new
            // index 1. From index 1 the next position is 3, which wraps to 0, giving index 2. A
            // current index of -1 moves to the first track in play order.
            int next = positionOf(currentIndex) + 1;
            currentIndex = trackAt(next < items.size() ? next : 0);
        }
    }

    /**
     * Moves to the previous track in play order; the first one stays where it is.
     */
    public void previous() {
        if (!items.isEmpty()) {
            // Math.max keeps position 0, and a current index of -1, at the first track in play
            // order.
            currentIndex = trackAt(Math.max(positionOf(currentIndex) - 1, 0));
        }
    }

    /**
     * False when the current track is the last in play order.
     */
    public boolean hasNext() {
        // With 3 tracks, positions 0 and 1 have a next and position 2 does not; an empty list
        // gives false.
        return positionOf(currentIndex) < items.size() - 1;
    }

    /**
     * Builds a playlist whose id is the storage key, from the track resource arrays or empty as
     * the template that a manager expands.
     */
    public static class PlaylistBuilder {
        public String storageKey;
        public PlaylistSource source;
        public PlaylistOrder order;
        public RepeatMode repeatMode;
        /** The class name of the screen that builds the list. */
        public String expanderClass;

        private final List<AudioItem> items = new ArrayList<AudioItem>();

        public PlaylistBuilder(Context context) {
        }

        public PlaylistBuilder fromResources(Context context, int filesRes, int titlesRes, int descriptionsRes, int typesRes) {
            Resources res = context.getResources();
            String[] files = res.getStringArray(filesRes);
            String[] titles = res.getStringArray(titlesRes);
            String[] descriptions = res.getStringArray(descriptionsRes);
            String[] types = res.getStringArray(typesRes);
            // titles, descriptions and types must each be at least as long as files, or this
            // throws ArrayIndexOutOfBoundsException.
            for (int i = 0; i < files.length; i++) {
                items.add(newItem(titles[i], descriptions[i], files[i], types[i]));
            }
            return this;
        }

        public Playlist build() {
            // The title is null. An unset order stays null and plays in list order, since only
            // SHUFFLE is checked.
            Playlist playlist = new Playlist(storageKey, null, items);
            playlist.order = order;
            playlist.repeatMode = repeatMode;
            return playlist;
        }
    }

    /**
     * Reads a saved playlist from, or saves one to, a JSON file in the app's files dir. A manager
     * sets state to CANCELLED from another thread to stop a read.
     */
    public static class PlaylistLoader {

        public enum LoaderState {
            PENDING, RUNNING, DONE, FAILED, CANCELLED
        }

        /**
         * Volatile, so a cancel set on another thread is seen by a read loop running on this one.
         */
        public volatile LoaderState state = LoaderState.PENDING;
        /** When the file opened last was written, in ms since the epoch. */
        public long lastModified;

        private Playlist playlist;
        private JSONObject json;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        private void setState(LoaderState newState) {
            // CANCELLED is final: later transitions are ignored, so neither DONE nor FAILED can
            // overwrite a cancel.
            if (state != LoaderState.CANCELLED) {
                state = newState;
            }
        }

        /**
         * Reads the file; a file that is not JSON leaves the loader failed.
         *
         * @throws java.io.FileNotFoundException when there is no such file
         */
        public void open(Context context, String filename) throws IOException {
            setState(LoaderState.RUNNING);
            // A missing file throws here, before lastModified or json is set.
            String text = readText(context.openFileInput(filename));
            lastModified = context.getFileStreamPath(filename).lastModified();
            try {
                json = new JSONObject(text);
            }
            catch (JSONException e) {
                setState(LoaderState.FAILED);
            }
        }

        /**
         * The playlist of the file opened, or null when the loader was cancelled.
         */
        public Playlist readPlaylist(Context context) throws IOException {
            try {
                JSONArray tracks = json.getJSONArray("tracks");
                List<AudioItem> items = new ArrayList<AudioItem>();
                // The cancel is checked once per track, so a long list stops early; the partial
                // list is then not returned.
                for (int i = 0; i < tracks.length() && !isCancelled(); i++) {
                    JSONObject track = tracks.getJSONObject(i);
                    // uri and source are required, and a missing one throws a JSONException that
                    // becomes an IOException. The other fields may be absent and read as null.
                    items.add(new AudioItem(track.optString("title", null), track.optString("description", null),
                            track.getString("uri"), AudioItem.Source.valueOf(track.getString("source"))));
                }
                Playlist result = new Playlist(json.optString("id", null), json.optString("title", null), items);
                result.description = json.optString("description", null);
                result.imageUrl = json.optString("imageUrl", null);
                result.creator = json.optString("creator", null);
                result.link = json.optString("link", null);
                // Ignored after a cancel, so the state stays CANCELLED and null is returned.
                setState(LoaderState.DONE);
                return isCancelled() ? null : result;
            }
            catch (JSONException e) {
                setState(LoaderState.FAILED);
                throw new IOException(e);
            }
        }

        public void save(Context context, String filename) throws IOException {
            setState(LoaderState.RUNNING);
            JSONObject file = new JSONObject();
            try {
                JSONArray tracks = new JSONArray();
                // The source is stored by name, so valueOf in readPlaylist reads it back.
                for (AudioItem item : playlist.items) {
                    tracks.put(new JSONObject()
                            .put("title", item.title)
                            .put("description", item.description)
                            .put("uri", item.uri)
                            .put("source", item.source.name()));
                }
                // org.json's put with a null value removes the key, so null fields are left out
                // and optString reads them back as null.
                file.put("id", playlist.id)
                        .put("title", playlist.title)
                        .put("description", playlist.description)
                        .put("imageUrl", playlist.imageUrl)
                        .put("creator", playlist.creator)
                        .put("link", playlist.link)
                        .put("tracks", tracks);
            }
            catch (JSONException e) {
                throw new IOException(e);
            }
            // MODE_PRIVATE replaces any existing file of that name.
            OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
            try {
                out.write(file.toString().getBytes("UTF-8"));
            }
            finally {
                out.close();
            }
            setState(LoaderState.DONE);
        }

        public boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        public boolean isFailed() {
            return state == LoaderState.FAILED;
        }

        public boolean isPending() {
            return state == LoaderState.PENDING;
        }

        public boolean isRunning() {
            return state == LoaderState.RUNNING;
        }
    }

    /**
     * Makes a playlist from the track resource arrays, putting in place of each playlist entry
     * the tracks of its M3U file: an asset under the playlist's folder, or a web address.
     */
    public static class PlaylistExpander {
        public String description;
        public String imageUrl;
        public String creator;
        public String link;

        private final Context context;
        private final String id;
        private final String title;
        private final List<AudioItem> items = new ArrayList<AudioItem>();
        /**
         * Volatile, so cancel() from another thread stops the addTracks loop.
         */
        private volatile PlaylistLoader.LoaderState state = PlaylistLoader.LoaderState.PENDING;

        public PlaylistExpander(Context context, String id, String title) {
            this.context = context;
            this.id = id;
            this.title = title;
        }

        private void setState(PlaylistLoader.LoaderState newState) {
            if (state != PlaylistLoader.LoaderState.CANCELLED) {
                state = newState;
            }
        }

        /**
         * A playlist file that cannot be read leaves the expander failed, so toPlaylist gives null.
         */
        public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            setState(PlaylistLoader.LoaderState.RUNNING);
            try {
                // titles, descriptions and types must be at least as long as files.
                for (int i = 0; i < files.length && !isCancelled(); i++) {
                    if ("playlist".equals(types[i])) {
                        // A playlist file's tracks go in at the entry's place, so the list order
                        // follows the resource arrays.
                        addPlaylistFile(files[i]);
                    }
                    else {
                        items.add(newItem(titles[i], descriptions[i], files[i], types[i]));
                    }
                }
            }
            catch (IOException e) {
                // One unreadable playlist file ends the whole expansion, and toPlaylist then drops
                // the tracks added so far.
                e.printStackTrace();
                setState(PlaylistLoader.LoaderState.FAILED);
            }
            return this;
        }

        /**
         * One track per line that is neither blank nor a comment, titled by the
         * "#EXTINF:duration,title" line before it when there is one.
         */
        private void addPlaylistFile(String file) throws IOException {
            String folder = folderOf(id);
            // A web address is fetched directly. Anything else is an asset under the playlist's
            // folder: folder "Audio213096" and file "a.m3u" open "Audio213096/a.m3u".
            InputStream in = isWebAddress(file) ? new URL(file).openStream()
                    : context.getAssets().open(TextUtils.isEmpty(folder) ? file : folder + "/" + file);
            String trackTitle = null;
            // Both LF and CRLF line endings are accepted.
            for (String line : readText(in).split("\r?\n")) {
                line = line.trim();
                if (line.startsWith("#EXTINF:")) {
                    int comma = line.indexOf(',');
                    // "#EXTINF:123,Song" gives the title "Song"; a line without a comma gives no
                    // title.
                    trackTitle = comma >= 0 ? line.substring(comma + 1).trim() : null;
                }
                else if (line.length() > 0 && !line.startsWith("#")) {
                    items.add(new AudioItem(trackTitle, null, line,
                            isWebAddress(line) ? AudioItem.Source.URL : AudioItem.Source.ASSET));
                    // A title applies only to the track line right after it.
                    trackTitle = null;
                }
            }
        }

        /**
         * The expanded playlist, or null when the expander was cancelled or failed.
         */
        public Playlist toPlaylist() {
            if (isCancelled() || state == PlaylistLoader.LoaderState.FAILED) {
                return null;
            }
            // The expander's own list is used, so calling addTracks again later also adds tracks
            // to this playlist.
            Playlist playlist = new Playlist(id, title, items);
            playlist.description = description;
            playlist.imageUrl = imageUrl;
            playlist.creator = creator;
            playlist.link = link;
            setState(PlaylistLoader.LoaderState.DONE);
            return playlist;
        }

        public void cancel() {
            // Set unconditionally, unlike setState, so a cancel always wins.
            state = PlaylistLoader.LoaderState.CANCELLED;
        }

        public boolean isCancelled() {
            return state == PlaylistLoader.LoaderState.CANCELLED;
        }

        public boolean isPending() {
            return state == PlaylistLoader.LoaderState.PENDING;
        }

        public boolean isRunning() {
            return state == PlaylistLoader.LoaderState.RUNNING;
        }
    }
}
