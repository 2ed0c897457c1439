/*
 * Models a podcast's track list with a current position and the modes that steer moving through
 * it, and obtains that list in three ways. Builder copies fields the caller set, Expander walks
 * four parallel track arrays and replaces each FEED entry with the enclosure items parsed from its
 * RSS document over HTTP, and Loader writes the descriptive fields, modes and items to a JSON file
 * in private storage and reads them back. Loader.load and Expander.build keep a volatile state
 * that another thread may set to CANCELLED; both check it between items and return early, so
 * callers read the state afterwards to tell a cancelled run from a finished or failed one.
 * Navigation goes through currentIndex, which next, previous and setCurrentIndex keep either in
 * range or at -1.
 */
package com.mivorio.dev377547.app659475;

import android.content.Context;
import android.content.res.Resources;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * A podcast's list of tracks with its current track and play modes. Built from the track
 * resources ({@link Builder}), from them with feeds expanded into episodes ({@link Expander}), or
 * from a saved file ({@link Loader}).
 *
 * Moving on: {@link #next} under ONE_TRACK and {@link AdvanceMode#AUTOMATIC} keeps the current
 * track; past either end ALL_TRACKS wraps round; under OFF a manual move stays at the end, and
 * an automatic move past the last track leaves no current track (-1).
 */
public class Playlist {

    public enum SortMode {
        MANUAL
    }

    public enum PlayOrder {
        SEQUENTIAL,
        SHUFFLE
    }

    public enum RepeatMode {
        OFF,
        ONE_TRACK,
        ALL_TRACKS
    }

    /** MANUAL: the listener asked for the next track; AUTOMATIC: the current one has ended. */
    public enum AdvanceMode {
        MANUAL,
        AUTOMATIC
    }

    /**
     * Shared by all playlists and drawn from only by next() under SHUFFLE.
     */
    private static final Random random = new Random();

    public String id;
    public String name;
    public String title;
    public String author;
    public String imageUrl;
    public String description;
    public String link;
    /** The class that shows one episode of this playlist. */
    public String activityClassName;
    /** The simple name of activityClassName, "" when there is none. */
    public String classNameFragment = "";
    /** Asset sub-folder of the asset tracks; null or "" for none. */
    public String folder;
    public PlayOrder playOrder = PlayOrder.SEQUENTIAL;
    public SortMode sortMode = SortMode.MANUAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public long timestamp;
    public List<AudioItem> items = new ArrayList<AudioItem>();
    public Object source;
    /**
     * Neither written by Loader.save nor set by the Loader constructor, so a loaded playlist
     * starts Stopped.
     */
    public AudioService.PlayerState playerState = AudioService.PlayerState.Stopped;

    /**
     * Every write in this class stores a valid index or -1, so getCurrentItem can lean on
     * getItem's range check.
     */
    private int currentIndex = -1;

    /**
     * Empty playlists are made only by the nested Builder and Expander; other code goes through
     * them or the Loader constructor.
     */
    private Playlist() {
    }

    /** The playlist a loader has read from its file. */
    public Playlist(Loader loader, Context context) {
        id = loader.id;
        name = loader.name;
        title = loader.title;
        author = loader.author;
        imageUrl = loader.imageUrl;
        description = loader.description;
        link = loader.link;
        // Goes through setActivityClassName so classNameFragment is derived here; the file never
        // stores it.
        setActivityClassName(loader.activityClassName);
        folder = loader.folder;
        playOrder = loader.playOrder;
        sortMode = loader.sortMode;
        repeatMode = loader.repeatMode;
        timestamp = loader.playlistTimestamp;
        // A copy of the loader's list, so the two lists change apart; currentIndex stays -1
        // because the file holds no position.
        items = new ArrayList<AudioItem>(loader.items);
    }

    /** True when a track of the podcast's track types is a feed, which the manager expands. */
    public static boolean isExpandable(Context context) {
        // For types {"REMOTE_FILE", "FEED"} the loop returns true at the second entry; an empty
        // array gives false.
        String[] types = context.getResources().getStringArray(R.array.Podcast39065_track_types);
        for (String type : types) {
            if (AudioItem.Type.FEED.name().equals(type)) {
                return true;
            }
        }
        return false;
    }

    /** The model keeps no state built on first use, so there is nothing to set up here. */
    public static void checkInitialized() {
    }

    private void setActivityClassName(String className) {
        activityClassName = className;
        // Reset first so that a null name clears a fragment left by an earlier call.
        classNameFragment = "";
        if (className != null) {
            // "a.b.Podcast39065_Episode" gives "Podcast39065_Episode"; a name with no dot gives
            // the whole name, since lastIndexOf returns -1 and substring starts at 0.
            classNameFragment = className.substring(className.lastIndexOf('.') + 1);
        }
    }

    public int size() {
        return (items != null) ? items.size() : 0;
    }

    public boolean isValidIndex(int index) {
        // Negative indexes, -1 included, fail the first test, so no list access happens for them.
        return (index >= 0) && (index < size());
    }

    /** Null when the index is out of range, -1 included. */
    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String getUri(int index) {
        AudioItem item = getItem(index);
        return (item != null) ? item.uri : null;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    /** An index out of range leaves no current track. */
    public void setCurrentIndex(int index) {
        // With three items, setCurrentIndex(5) and setCurrentIndex(-2) both leave -1.
        currentIndex = isValidIndex(index) ? index : -1;
    }

    public boolean isCurrentIndex(int index) {
        // The -1 test makes isCurrentIndex(-1) false even when no track is current.
        return (currentIndex != -1) && (currentIndex == index);
    }

    public int indexOf(String uri) {
        // Linear scan in list order, so with duplicate URIs the lowest index wins; a null uri
        // never matches and gives -1.
        for (int index = 0, count = size(); index < count; index++) {
            if ((uri != null) && uri.equals(items.get(index).uri)) {
                return index;
            }
        }
        return -1;
    }

    public boolean isSamePlaylist(Playlist other) {
        // Identity rests on the id alone; two playlists whose ids are both null count as the same,
        // since areEqual(null, null) is true.
        return (other != null) && ObjectUtils.areEqual(id, other.id);
    }

    public void next(AdvanceMode mode) {
        int count = size();
        if (count == 0) {
            currentIndex = -1;
        } else if ((mode == AdvanceMode.AUTOMATIC) && (repeatMode == RepeatMode.ONE_TRACK) && (currentIndex != -1)) {
            // The same track plays again.
        } else if ((playOrder == PlayOrder.SHUFFLE) && (count > 1)) {
            // Draws from count-1 slots and shifts draws at or above the current index up by one,
            // so the current track is never picked again: with count 4 and current 1, draws 0, 1,
            // 2 become 0, 2, 3. This branch comes before the end-of-list checks, so a shuffled
            // list of two or more never stops under OFF.
            int index = random.nextInt(count - 1);
            currentIndex = ((currentIndex != -1) && (index >= currentIndex)) ? index + 1 : index;
        } else if (currentIndex + 1 < count) {
            // From -1 this goes to 0, so the first next() on a fresh playlist starts at the first
            // track.
            currentIndex++;
        } else if (repeatMode == RepeatMode.ALL_TRACKS) {
            // With three tracks and current 2: ALL_TRACKS gives 0, OFF with AUTOMATIC gives -1,
            // OFF with MANUAL keeps 2.
            currentIndex = 0;
        } else if (mode == AdvanceMode.AUTOMATIC) {
            currentIndex = -1;
        } else {
            currentIndex = count - 1;
        }
    }

    /**
     * Steps back in list order even under SHUFFLE and ignores ONE_TRACK. With three tracks and
     * current 0 or -1, ALL_TRACKS gives 2 and the other repeat modes give 0.
     */
    public void previous() {
        int count = size();
        if (count == 0) {
            currentIndex = -1;
        } else if (currentIndex > 0) {
            currentIndex--;
        } else if (repeatMode == RepeatMode.ALL_TRACKS) {
            currentIndex = count - 1;
        } else {
            currentIndex = 0;
        }
    }

    /** Builds a playlist from the fields the caller fills in. */
    public static class Builder {

        public enum Status {
            STARTED,
            CANCELLED,
            FINISHED
        }

        public String name;
        public Status status;
        public List<AudioItem> items;
        public long timestamp;
        public SortMode sortMode = SortMode.MANUAL;
        public PlayOrder playOrder = PlayOrder.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        /** Full class name of the episode screen. */
        public String episodeActivity;

        public Builder(Context context) {
        }

        /** The id is the name, so playlists built from the same resources are the same playlist. */
        public Playlist build() {
            Playlist playlist = new Playlist();
            // A null name still gives a non-null id, and the manager's id match in Expander.build
            // compares against this value.
            playlist.id = (name != null) ? name : "";
            playlist.name = name;
            playlist.setActivityClassName(episodeActivity);
            playlist.timestamp = timestamp;
            playlist.sortMode = sortMode;
            playlist.playOrder = playOrder;
            playlist.repeatMode = repeatMode;
            // With null items the playlist keeps its own empty list rather than null.
            if (items != null) {
                playlist.items = new ArrayList<AudioItem>(items);
            }
            return playlist;
        }
    }

    /**
     * Reads and writes a playlist as JSON in the app's private files. The file holds the save
     * time, which {@link #load} puts in {@link #timestamp}.
     */
    public static class Loader {

        public enum LoadState {
            PENDING,
            RUNNING,
            CANCELLED,
            FAILED,
            FINISHED
        }

        /** Set by the main thread to cancel. */
        public volatile LoadState state = LoadState.PENDING;
        /** When the file was saved, in ms since the epoch. */
        public long timestamp;

        private final Playlist playlist;

        /**
         * Filled by load() and read by the Playlist(Loader, Context) constructor; a playlist built
         * before a load has finished gets nulls and default-free modes here.
         */
        String id;
        String name;
        String title;
        String author;
        String imageUrl;
        String description;
        String link;
        String activityClassName;
        String folder;
        PlayOrder playOrder;
        SortMode sortMode;
        RepeatMode repeatMode;
        long playlistTimestamp;
        /**
         * Appended to by load() item by item; the Playlist constructor copies it.
         */
        final List<AudioItem> items = new ArrayList<AudioItem>();

        public Loader() {
            this(null);
        }

        /** A loader that saves this playlist. */
        public Loader(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isCancelled() {
            return state == LoadState.CANCELLED;
        }

        /**
         * Throws FileNotFoundException when there is no such file, and IOException when it
         * cannot be read or is not a playlist. Returns early, CANCELLED, when cancelled.
         */
        public void load(Context context, String filename) throws IOException {
            // A loader cancelled before it starts never opens the file and stays CANCELLED.
            if (isCancelled()) {
                return;
            }
            state = LoadState.RUNNING;
            try {
                JSONObject json;
                // openFileInput throws FileNotFoundException, an IOException, which the last catch
                // marks FAILED and rethrows.
                InputStream in = context.openFileInput(filename);
                try {
                    json = new JSONObject(readText(in));
                } finally {
                    in.close();
                }
                // The getString helper reads a missing key as null, so only savedAt, the three
                // modes, timestamp, items and each item's durationSeconds must be present; a
                // missing one throws JSONException.
                timestamp = json.getLong("savedAt");
                id = getString(json, "id");
                name = getString(json, "name");
                title = getString(json, "title");
                author = getString(json, "author");
                imageUrl = getString(json, "imageUrl");
                description = getString(json, "description");
                link = getString(json, "link");
                activityClassName = getString(json, "activityClassName");
                folder = getString(json, "folder");
                // valueOf throws IllegalArgumentException for an unknown name, which the catch
                // below turns into the same IOException as a JSON error.
                playOrder = PlayOrder.valueOf(json.getString("playOrder"));
                sortMode = SortMode.valueOf(json.getString("sortMode"));
                repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
                playlistTimestamp = json.getLong("timestamp");
                JSONArray array = json.getJSONArray("items");
                for (int index = 0; index < array.length(); index++) {
                    // On cancel the method returns with no exception, state CANCELLED and items
                    // holding only the entries read so far.
                    if (isCancelled()) {
                        return;
                    }
                    JSONObject entry = array.getJSONObject(index);
                    AudioItem.Builder builder = new AudioItem.Builder();
                    builder.uri = getString(entry, "uri");
                    builder.title = getString(entry, "title");
                    builder.description = getString(entry, "description");
                    builder.artist = getString(entry, "artist");
                    builder.album = getString(entry, "album");
                    builder.date = getString(entry, "date");
                    builder.durationSeconds = entry.getInt("durationSeconds");
                    String type = getString(entry, "type");
                    // A null or missing type stays null instead of reaching valueOf.
                    builder.type = (type != null) ? AudioItem.Type.valueOf(type) : null;
                    items.add(builder.build());
                }
                finish();
            } catch (JSONException | IllegalArgumentException ex) {
                state = LoadState.FAILED;
                // Callers see one exception type, IOException, for a missing file, a read error
                // and bad content alike.
                throw new IOException("Not a playlist: " + filename, ex);
            } catch (IOException ex) {
                state = LoadState.FAILED;
                throw ex;
            }
        }

        /** Writes the playlist given to the constructor, with now as the save time. */
        public void save(Context context, String filename) throws IOException {
            state = LoadState.RUNNING;
            try {
                // The save time goes both into the file as savedAt and into timestamp, so the
                // caller can read it once save returns.
                timestamp = System.currentTimeMillis();
                JSONObject json = new JSONObject();
                json.put("savedAt", timestamp);
                // JSONObject.put with a null value drops the key, and load's getString reads a
                // missing key back as null, so null fields survive the round trip.
                json.put("id", playlist.id);
                json.put("name", playlist.name);
                json.put("title", playlist.title);
                json.put("author", playlist.author);
                json.put("imageUrl", playlist.imageUrl);
                json.put("description", playlist.description);
                json.put("link", playlist.link);
                json.put("activityClassName", playlist.activityClassName);
                json.put("folder", playlist.folder);
                // Modes are written by name(), the form load reads back with valueOf.
                json.put("playOrder", playlist.playOrder.name());
                json.put("sortMode", playlist.sortMode.name());
                json.put("repeatMode", playlist.repeatMode.name());
                // The playlist's own timestamp is stored apart from savedAt; load puts it in
                // playlistTimestamp.
                json.put("timestamp", playlist.timestamp);
                JSONArray array = new JSONArray();
                for (int index = 0, count = playlist.size(); index < count; index++) {
                    AudioItem item = playlist.items.get(index);
                    JSONObject entry = new JSONObject();
                    entry.put("uri", item.uri);
                    entry.put("title", item.title);
                    entry.put("description", item.description);
                    entry.put("artist", item.artist);
                    entry.put("album", item.album);
                    entry.put("date", item.date);
                    entry.put("durationSeconds", item.durationSeconds);
                    entry.put("type", (item.type != null) ? item.type.name() : null);
                    array.put(entry);
                }
                json.put("items", array);
                // MODE_PRIVATE replaces any earlier file of that name.
                OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
                try {
                    // UTF-8 here matches the charset readText decodes with.
                    out.write(json.toString().getBytes("UTF-8"));
                } finally {
                    out.close();
                }
                finish();
            } catch (JSONException ex) {
                state = LoadState.FAILED;
                throw new IOException("Unable to write " + filename, ex);
            } catch (IOException ex) {
                state = LoadState.FAILED;
                throw ex;
            }
        }

        private void finish() {
            // Only RUNNING moves to FINISHED, so a CANCELLED set by another thread during the work
            // is not overwritten.
            if (state == LoadState.RUNNING) {
                state = LoadState.FINISHED;
            }
        }

        private static String getString(JSONObject json, String key) throws JSONException {
            // isNull is true both for a JSON null and for a key that is absent.
            return json.isNull(key) ? null : json.getString(key);
        }

        private static String readText(InputStream in) throws IOException {
            // The bytes are gathered whole and decoded once at the end, so a multi-byte character
            // split across two 8192-byte reads still decodes correctly.
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                bytes.write(buffer, 0, count);
            }
            return bytes.toString("UTF-8");
        }
    }

    /**
     * Builds the playlist from the four track arrays, fetching each FEED track's RSS over HTTP and
     * putting its episodes (items with an enclosure) in its place as REMOTE_FILE tracks. The name,
     * modes and episode screen come from the manager's current playlist when it has this id.
     */
    public static class Expander {

        public enum ExpandState {
            PENDING,
            RUNNING,
            CANCELLED,
            FAILED,
            FINISHED
        }

        /**
         * 30 s to connect and 60 s for each read; running over throws SocketTimeoutException, an
         * IOException, which fails the build.
         */
        private static final int CONNECT_TIMEOUT_MS = 30000;
        private static final int READ_TIMEOUT_MS = 60000;
        /**
         * Compared against the namespace URI in tagOf.
         */
        private static final String ITUNES_NAMESPACE = "http://www.itunes.com/dtds/podcast-1.0.dtd";

        /**
         * Filled from the feeds while build runs: the first feed that gives a description, link or
         * image URL sets it, and author comes from the first channel itunes:author.
         */
        public String author;
        public String imageUrl;
        public String description;
        public String link;
        /** Set by the main thread to cancel. */
        public volatile ExpandState state = ExpandState.PENDING;

        private final String id;
        private final String title;
        /**
         * Parallel arrays: one index is one track, and build rejects arrays of differing lengths.
         */
        private String[] files;
        private String[] titles;
        private String[] descriptions;
        private String[] trackTypes;

        public Expander(String id, String title) {
            this.id = id;
            this.title = title;
        }

        /**
         * Must be called before build; without it build fails with FAILED. Returns this so it
         * chains with the constructor.
         */
        public Expander addTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            this.files = files;
            this.titles = titles;
            this.descriptions = descriptions;
            this.trackTypes = trackTypes;
            return this;
        }

        public void cancel() {
            // May be called from another thread; build checks between tracks and parseFeed between
            // parser events.
            state = ExpandState.CANCELLED;
        }

        public boolean isCancelled() {
            return state == ExpandState.CANCELLED;
        }

        /** Null when cancelled (CANCELLED) or when the tracks or a feed cannot be read (FAILED). */
        public Playlist build() {
            if (isCancelled()) {
                return null;
            }
            state = ExpandState.RUNNING;
            Playlist playlist = new Playlist();
            playlist.id = id;
            playlist.title = title;
            // Only a current playlist with the same id lends its name, modes and episode screen;
            // otherwise the defaults (SEQUENTIAL, MANUAL, OFF) stay.
            Playlist skeleton = Podcast39065_PlaylistManager.getCurrentPlaylist();
            if ((skeleton != null) && ObjectUtils.areEqual(skeleton.id, id)) {
                playlist.name = skeleton.name;
                playlist.setActivityClassName(skeleton.activityClassName);
                playlist.folder = skeleton.folder;
                playlist.playOrder = skeleton.playOrder;
                playlist.sortMode = skeleton.sortMode;
                playlist.repeatMode = skeleton.repeatMode;
            }
            try {
                if ((files == null) || (titles == null) || (descriptions == null) || (trackTypes == null)
                        || (titles.length != files.length) || (descriptions.length != files.length)
                        || (trackTypes.length != files.length)) {
                    throw new IOException("The track arrays differ in length");
                }
                for (int index = 0; index < files.length; index++) {
                    if (isCancelled()) {
                        return null;
                    }
                    AudioItem.Builder builder = new AudioItem.Builder();
                    builder.uri = files[index];
                    builder.title = titles[index];
                    builder.description = descriptions[index];
                    // An unknown type name throws IllegalArgumentException, which ends the build
                    // with FAILED.
                    builder.type = AudioItem.Type.valueOf(trackTypes[index]);
                    if (builder.type == AudioItem.Type.FEED) {
                        // The FEED track is not added itself; its episodes go in its place, in
                        // order: tracks [A, F, B] with two episodes in F give A, e1, e2, B.
                        readFeed(files[index], playlist);
                    } else {
                        playlist.items.add(builder.build());
                    }
                }
            } catch (IOException | XmlPullParserException | IllegalArgumentException ex) {
                ex.printStackTrace();
                // A failure while cancelled leaves the state CANCELLED rather than FAILED.
                if (!isCancelled()) {
                    state = ExpandState.FAILED;
                }
                return null;
            }
            // readFeed returns normally when cancelled mid-parse, so cancellation is checked again
            // before the playlist is finished.
            if (isCancelled()) {
                return null;
            }
            playlist.author = author;
            playlist.imageUrl = imageUrl;
            playlist.description = description;
            playlist.link = link;
            // Marks when the episodes were fetched, not when any file was saved.
            playlist.timestamp = System.currentTimeMillis();
            state = ExpandState.FINISHED;
            return playlist;
        }

        private void readFeed(String url, Playlist playlist) throws IOException, XmlPullParserException {
            // A malformed URL throws MalformedURLException, an IOException, before any connection
            // is made.
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            try {
                connection.setConnectTimeout(CONNECT_TIMEOUT_MS);
                connection.setReadTimeout(READ_TIMEOUT_MS);
                int code = connection.getResponseCode();
                // Only 2xx is read; a redirect the connection does not follow itself arrives as a
                // 3xx and fails the build.
                if ((code < 200) || (code >= 300)) {
                    throw new IOException("HTTP " + code + " for " + url);
                }
                InputStream in = connection.getInputStream();
                try {
                    parseFeed(in, playlist);
                } finally {
                    in.close();
                }
            } finally {
                connection.disconnect();
            }
        }

        /** Reads an RSS document; an rss root is required. */
        private void parseFeed(InputStream in, Playlist playlist) throws IOException, XmlPullParserException {
            XmlPullParser parser = Xml.newPullParser();
            // With namespaces on, getName returns the local name only, so tagOf rebuilds a prefix
            // from the namespace URI.
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
            parser.setInput(in, null);
            List<String> path = new ArrayList<String>();
            StringBuilder text = new StringBuilder();
            String channelTitle = null;
            String channelAuthor = null;
            AudioItem.Builder item = null;
            String itemAuthor = null;
            boolean sawRss = false;
            int event = parser.getEventType();
            while (event != XmlPullParser.END_DOCUMENT) {
                if (isCancelled()) {
                    return;
                }
                if (event == XmlPullParser.START_TAG) {
                    String tag = tagOf(parser);
                    String parent = path.isEmpty() ? null : path.get(path.size() - 1);
                    if (path.isEmpty()) {
                        // Only the root element sets the flag, so an rss element nested deeper
                        // does not count.
                        sawRss = "rss".equals(tag);
                    }
                    path.add(tag);
                    // Text is reset at every start tag, so the value seen at an end tag is only
                    // the text since the last tag.
                    text.setLength(0);
                    if ("item".equals(tag)) {
                        item = new AudioItem.Builder();
                        item.type = AudioItem.Type.REMOTE_FILE;
                        // Only a channel title that appears before the item in the document
                        // reaches the album.
                        item.album = channelTitle;
                        itemAuthor = null;
                    } else if ((item != null) && "enclosure".equals(tag)) {
                        // With several enclosures the last one's url wins.
                        item.uri = parser.getAttributeValue(null, "url");
                    } else if ((item == null) && "itunes:image".equals(tag) && "channel".equals(parent)
                            && (imageUrl == null)) {
                        imageUrl = parser.getAttributeValue(null, "href");
                    }
                } else if ((event == XmlPullParser.TEXT) || (event == XmlPullParser.CDSECT)) {
                    text.append(parser.getText());
                } else if (event == XmlPullParser.END_TAG) {
                    String tag = tagOf(parser);
                    path.remove(path.size() - 1);
                    String parent = path.isEmpty() ? null : path.get(path.size() - 1);
                    String value = text.toString().trim();
                    text.setLength(0);
                    if ("item".equals(tag)) {
                        // Items without an enclosure URL are dropped, since there is nothing to
                        // play.
                        if ((item != null) && (item.uri != null) && (item.uri.length() > 0)) {
                            // Falls back to the channel's itunes:author seen so far.
                            item.artist = (itemAuthor != null) ? itemAuthor : channelAuthor;
                            playlist.items.add(item.build());
                        }
                        item = null;
                    } else if ((item != null) && "item".equals(parent)) {
                        if ("title".equals(tag)) {
                            item.title = value;
                        } else if ("description".equals(tag)) {
                            item.description = value;
                        } else if ("pubDate".equals(tag)) {
                            item.date = value;
                        } else if ("itunes:author".equals(tag) || ("author".equals(tag) && (itemAuthor == null))) {
                            itemAuthor = value;
                        } else if ("itunes:duration".equals(tag)) {
                            item.durationSeconds = parseDuration(value);
                        }
                    } else if ("channel".equals(parent)) {
                        if ("title".equals(tag)) {
                            channelTitle = value;
                        } else if ("itunes:author".equals(tag)) {
                            channelAuthor = value;
                        } else if ("description".equals(tag) && (description == null)) {
                            description = value;
                        } else if ("link".equals(tag) && (link == null)) {
                            link = value;
                        }
                    } else if ("url".equals(tag) && "image".equals(parent) && (imageUrl == null)) {
                        imageUrl = value;
                    }
                }
                event = parser.next();
            }
            // Checked after the whole document has been read; the throw makes build return null
            // with FAILED.
            if (!sawRss) {
                throw new IOException("Not an RSS feed");
            }
            if ((author == null) && (channelAuthor != null)) {
                author = channelAuthor;
            }
        }

        /** The local name; "itunes:" before the iTunes tags, the namespace before other foreign ones. */
        private static String tagOf(XmlPullParser parser) {
            // Tags in no namespace come back bare, such as "title" and "item".
            String namespace = parser.getNamespace();
            if ((namespace == null) || namespace.isEmpty()) {
                return parser.getName();
            }
            // A feed that binds the iTunes URI to any prefix still yields "itunes:author"; another
            // namespace gives "{ns}name", which matches none of the tags parseFeed looks for.
            return (ITUNES_NAMESPACE.equals(namespace) ? "itunes:" : "{" + namespace + "}") + parser.getName();
        }

        /** itunes:duration is seconds, MM:SS or HH:MM:SS; 0 when it is none of these. */
        private static int parseDuration(String value) {
            int seconds = 0;
            try {
                // "1:02:03" gives ((1*60)+2)*60+3 = 3723 and "45" gives 45. The -1 limit keeps
                // empty parts, so "" or "1:" makes parseInt throw and the result is 0, as does
                // "12:30.5".
                for (String part : value.split(":", -1)) {
                    seconds = seconds * 60 + Integer.parseInt(part.trim());
                }
            } catch (NumberFormatException ex) {
                seconds = 0;
            }
            return seconds;
        }
    }
}
