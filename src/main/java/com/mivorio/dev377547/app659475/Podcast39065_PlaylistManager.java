/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * choosing the work by the intent action in onHandleIntent. Each step records its progress through
 * setStatus, which also writes the status to a private SharedPreferences file, so the static
 * readStatus and is* helpers can check it from other components without a reference to the
 * service. Results go out as local broadcasts carrying the filename, playlist id or status name. A
 * loaded or expanded playlist is kept in the static currentPlaylist, which later expand and save
 * requests act on. A cancel intent is handled in onStartCommand on the main thread, which flags
 * the volatile cancelled field and the active loader and expander; the worker checks these after
 * its long steps.
 */
package com.mivorio.dev377547.app659475;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} that loads, expands and saves playlists on a worker thread
 * and reports the results through local broadcasts.
 */
public class Podcast39065_PlaylistManager extends IntentService {

    /**
     * Action and broadcast names build on KEY_PREFIX, but extra keys use the different
     * EXTRA_KEY_PREFIX, so receivers must read extras with these exact constants rather than
     * rebuild them from KEY_PREFIX.
     */
    private static final String KEY_PREFIX = "com.mivorio.dev377547.app659475.Podcast39065.PlaylistManager.";
    private static final String EXTRA_KEY_PREFIX = "com.mivorio.dev377547.app659475.PlaylistManager.";
    /**
     * Name of the private SharedPreferences file that holds the persisted STATUS entry, shared by
     * the running service and the static readers.
     */
    private static final String PREFS_NAME = "com.mivorio.dev377547.app659475.Podcast39065.PlaylistManager";

    private static final String LOAD_PLAYLIST_ACTION = KEY_PREFIX + "action.LOAD";
    private static final String SAVE_PLAYLIST_ACTION = KEY_PREFIX + "action.SAVE";
    private static final String EXPAND_PLAYLIST_ACTION = KEY_PREFIX + "action.EXPAND";
    private static final String CANCEL_ACTION = KEY_PREFIX + "action.CANCEL";

    public static final String PLAYLIST_LOADED_BROADCAST = KEY_PREFIX + "broadcast.PLAYLIST_LOADED";
    public static final String PLAYLIST_NOT_LOADED_BROADCAST = KEY_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String PLAYLIST_EXPANDED_BROADCAST = KEY_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    public static final String PLAYLIST_SAVED_BROADCAST = KEY_PREFIX + "broadcast.PLAYLIST_SAVED";
    public static final String PLAYLIST_LOADING_ERROR_BROADCAST = KEY_PREFIX + "broadcast.ERROR";

    private static final String FILENAME_EXTRA = EXTRA_KEY_PREFIX + "extra.FILENAME";
    /**
     * Read with a one-day default when absent; createLoadIntent always puts 0, which turns the
     * staleness check off.
     */
    private static final String MAX_AGE_EXTRA = EXTRA_KEY_PREFIX + "extra.MAX_AGE_MILLISECS";
    private static final String FILES_RES_EXTRA = EXTRA_KEY_PREFIX + "extra.FILES_RES_ID";
    private static final String TITLES_RES_EXTRA = EXTRA_KEY_PREFIX + "extra.TITLES_RES_ID";
    private static final String DESCRIPTIONS_RES_EXTRA = EXTRA_KEY_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    private static final String PLAYLIST_ID_EXTRA = EXTRA_KEY_PREFIX + "extra.PLAYLIST_ID";
    /**
     * Honoured only when the filename extra is not the empty string; the expand branch then saves
     * the expanded playlist to that file.
     */
    private static final String AUTO_SAVE_EXTRA = EXTRA_KEY_PREFIX + "extra.SAVE_AFTER_EXPANDING";
    private static final String TRACK_TYPES_RES_EXTRA = EXTRA_KEY_PREFIX + "extra.TRACK_TYPES_RES_ID";
    /**
     * Carries the PlaylistStatus name on error and not-loaded broadcasts, so a receiver can tell
     * STALE, NOT_FOUND and the failure kinds apart.
     */
    private static final String STATUS_EXTRA = EXTRA_KEY_PREFIX + "extra.STATUS";

    private static final String STATUS_PREF = "STATUS";

    /**
     * Volatile because the worker thread writes it while onDestroy, on the main thread, reads it.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set only by a CANCEL intent and never reset, so once set it affects every later request this
     * service instance handles.
     */
    private volatile boolean cancelled;
    /**
     * Replaced for each load and save; onStartCommand and onDestroy cancel it by writing its state
     * field directly.
     */
    private volatile Playlist.Loader loader;
    private volatile Playlist.Expander expander;

    private LocalBroadcastManager broadcastManager;

    /**
     * Process-wide playlist that expand and save requests act on; null until a load or expand
     * succeeds or setCurrentPlaylist is called.
     */
    private static Playlist currentPlaylist;

    public static String getKeyPrefix() {
        return KEY_PREFIX;
    }

    /**
     * Builds an explicit intent for this service with max age 0, so a load started this way never
     * ends as STALE.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(LOAD_PLAYLIST_ACTION, null, context, Podcast39065_PlaylistManager.class);
        intent.putExtra(FILENAME_EXTRA, filename);
        intent.putExtra(MAX_AGE_EXTRA, 0L);
        return intent;
    }

    /**
     * The name passed to super labels the IntentService worker thread.
     */
    public Podcast39065_PlaylistManager() {
        super("Podcast39065_PlaylistManager");
    }

    /**
     * Returns null when the load is cancelled, fails, is stale, is missing or hits an I/O error;
     * all but cancel set their own status, a failed load ERROR_LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist playlist = null;
        // Stored in the field before load runs so that a CANCEL arriving meanwhile can mark this
        // loader cancelled.
        loader = new Playlist.Loader();
        try {
            // The clock is read before load, so age counts from the start of the request; a file
            // timestamp two hours old gives age 7,200,000 ms, which passes a one-day max age of
            // 86,400,000 ms.
            long currentTime = System.currentTimeMillis();

            loader.load(this, filename);

            if ((!loader.isCancelled()) &&
                (loader.state != Playlist.Loader.LoadState.FAILED)) {
                // A negative age, from a timestamp later than the clock, counts as stale unless
                // the check is off.
                long age = currentTime - loader.timestamp;
                // A max age of zero or less disables the staleness check
                if ((maxAge <= 0) || ((age >= 0) && (age <= maxAge))) {
                    playlist = new Playlist(loader, this);
                    setStatus(PlaylistStatus.FRESH);
                    // Only a fresh playlist reaches AudioService here; the broadcast and the
                    // currentPlaylist update happen afterwards in onHandleIntent.
                    AudioService.onPlaylistLoaded(playlist);
                } else {
                    setStatus(PlaylistStatus.STALE);
                }
            } else if (loader.state == Playlist.Loader.LoadState.FAILED) {
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        } catch (FileNotFoundException notFound) {
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException ex) {
            ex.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return playlist;
    }

    /**
     * Gives UNKNOWN when nothing has been saved yet; valueOf throws if the stored string is not a
     * PlaylistStatus constant name.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if ((prefs != null) && prefs.contains(STATUS_PREF)) {
            String name = prefs.getString(STATUS_PREF, PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(name);
        }
        return status;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Needs a non-null playlist and a non-empty filename; without them, or when save throws
     * IOException, the status becomes ERROR_SAVING and an error broadcast carries the filename,
     * which may be null. On success the status moves from SAVING to SAVED before the saved
     * broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        boolean error = true;
        if ((playlist != null) && (filename != null) && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Kept in the loader field while saving; onDestroy leaves the loader alone while the
            // status is SAVING.
            loader = new Playlist.Loader(playlist);
            try {
                loader.save(this, filename);
                error = false;
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }
        if (error) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Persists with commit, which writes synchronously, so a readStatus call right after sees the
     * new value.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatusPref(STATUS_PREF, status);
    }

    private void saveStatusPref(String key, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                editor.commit();
            }
        }
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent broadcast = new Intent();
        broadcast.setAction(PLAYLIST_SAVED_BROADCAST);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(FILENAME_EXTRA, filename);
        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Always includes the current status name, so callers set the status first; filename and
     * playlistId are added only when not null, which lets expand errors send just the id.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcast = new Intent();
        broadcast.setAction(PLAYLIST_LOADING_ERROR_BROADCAST);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(STATUS_EXTRA, status.name());
        if (filename != null) {
            broadcast.putExtra(FILENAME_EXTRA, filename);
        }
        if (playlistId != null) {
            broadcast.putExtra(PLAYLIST_ID_EXTRA, playlistId);
        }
        broadcastManager.sendBroadcast(broadcast);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
    }

    /**
     * The broadcast manager is fetched here because onCreate runs before any intent reaches
     * onHandleIntent.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A save in progress is left running; otherwise a pending or running loader is marked
        // CANCELLED.
        if ((status != PlaylistStatus.SAVING) && (loader != null)) {
            if ((loader.state == Playlist.Loader.LoadState.PENDING) ||
               (loader.state == Playlist.Loader.LoadState.RUNNING)) {
                loader.state = Playlist.Loader.LoadState.CANCELLED;
            }
        }

        if (expander != null) {
            if ((expander.state == Playlist.Expander.ExpandState.PENDING) ||
               (expander.state == Playlist.Expander.ExpandState.RUNNING)) {
                expander.cancel();
            }
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Each action first records LOADING, EXPANDING or SAVING so that the static helpers report
        // work in progress.
        if (intent != null) {
            final String action = intent.getAction();
            if (LOAD_PLAYLIST_ACTION.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(FILENAME_EXTRA);
                long maxAge = intent.getLongExtra(MAX_AGE_EXTRA, DateUtils.DAY_IN_MILLIS);
                boolean error = true;
                // A missing or empty filename skips loading, leaves error true and ends in
                // ERROR_LOADING.
                if ((filename != null) && !"".equals(filename)) {

                    Playlist playlist = loadPlaylist(filename, maxAge);
                    // Any completed loadPlaylist call, even one that returns null, clears error;
                    // the branches below report the outcome instead.
                    error = false;

                    // Cancellation is checked after loading, and an expander left cancelled by an
                    // earlier expand in this instance also counts.
                    if (cancelled || ((loader != null) && loader.isCancelled()) || ((expander != null) && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                        if (playlist != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction(PLAYLIST_LOADED_BROADCAST);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // currentPlaylist is replaced before the broadcast is sent, so
                            // receivers that call getCurrentPlaylist get the new playlist.
                            setCurrentPlaylist(playlist);
                            broadcast.putExtra(FILENAME_EXTRA, filename);
                            broadcast.putExtra(PLAYLIST_ID_EXTRA, playlist.id);
                            broadcastManager.sendBroadcast(broadcast);
                        } else {
                            Intent broadcast = new Intent();
                            broadcast.setAction(PLAYLIST_NOT_LOADED_BROADCAST);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcast.putExtra(STATUS_EXTRA, status.name());
                            broadcast.putExtra(FILENAME_EXTRA, filename);
                            broadcastManager.sendBroadcast(broadcast);
                        }
                    }
                }
                if (error) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (EXPAND_PLAYLIST_ACTION.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion works on the static currentPlaylist, so an earlier load or expand must
                // have succeeded; otherwise ERROR_EXPANDING is broadcast with neither id nor
                // filename.
                Playlist playlist = getCurrentPlaylist();
                if (playlist != null) {
                    boolean error = true;
                    final String playlistId = playlist.id;
                    Playlist expandedPlaylist = null;
                    // Missing resource ids default to 0, and Resources.getStringArray throws for
                    // an id that does not exist.
                    final int filesRes = intent.getIntExtra(FILES_RES_EXTRA, 0);
                    final int titlesRes = intent.getIntExtra(TITLES_RES_EXTRA, 0);
                    final int descriptionsRes = intent.getIntExtra(DESCRIPTIONS_RES_EXTRA, 0);
                    final int trackTypesRes = intent.getIntExtra(TRACK_TYPES_RES_EXTRA, 0);
                    final String filename = intent.getStringExtra(FILENAME_EXTRA);
                    // Only an empty string turns auto-save off; with a null filename and the flag
                    // set, savePlaylist still runs and reports ERROR_SAVING.
                    final boolean saveAfterExpanding = !"".equals(filename) &&
                        intent.getBooleanExtra(AUTO_SAVE_EXTRA, false);

                    // A cancel received before this request began skips expansion completely.
                    if (cancelled) {
                        error = false;
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                    } else {
                        Resources res = getResources();
                        if (res != null) {
                            // Stored in the field before building so that a CANCEL during
                            // addTracks or build can reach it through expander.cancel().
                            expander = new Playlist.Expander(playlist.id, playlist.title);
                            String[] files = res.getStringArray(filesRes);
                            String[] titles = res.getStringArray(titlesRes);
                            String[] descriptions = res.getStringArray(descriptionsRes);
                            String[] trackTypes = res.getStringArray(trackTypesRes);

                            // Metadata is copied from the current playlist, while the tracks come
                            // from the four resource arrays.
                            expander.author = playlist.author;
                            expander.imageUrl = playlist.imageUrl;
                            expander.description = playlist.description;
                            expander.link = playlist.link;

                            expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                            if ((expandedPlaylist != null) && !expander.isCancelled()) {
                                error = false;
                            }
                        }
                    }
                    // Checked again after building because a cancel may arrive during addTracks or
                    // build; a cancellation takes priority over a built playlist.
                    if ((expander != null) && expander.isCancelled()) {
                        error = false;
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (expandedPlaylist != null) {
                        error = false;
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        Intent broadcast = new Intent();
                        broadcast.setAction(PLAYLIST_EXPANDED_BROADCAST);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        setCurrentPlaylist(expandedPlaylist);
                        broadcast.putExtra(PLAYLIST_ID_EXTRA, expandedPlaylist.id);
                        broadcastManager.sendBroadcast(broadcast);
                        // Saving starts after the expanded broadcast, so receivers see EXPANDED
                        // before SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    }
                    // Reached when getResources returned null or build returned null without a
                    // cancel.
                    if (error) {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (SAVE_PLAYLIST_ACTION.equals(action)) {
                // With no current playlist, savePlaylist turns this SAVING status into
                // ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                Playlist playlist = getCurrentPlaylist();
                final String filename = intent.getStringExtra(FILENAME_EXTRA);
                savePlaylist(playlist, filename);
            } else if (CANCEL_ACTION.equals(action)) {
                // Cancellation is handled in onStartCommand
            }
        }
    }

    /**
     * Runs on the main thread as each intent arrives, before it is queued, so a cancel takes
     * effect while the worker is still busy instead of waiting behind the current request.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (CANCEL_ACTION.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.Loader.LoadState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // Stopping the service leads to onDestroy, which repeats the cancellation checks;
                // the cancel intent is still passed to super and queued, where onHandleIntent does
                // nothing with it.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
