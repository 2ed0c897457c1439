package com.mivorio.dev377547.app659475;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Service that plays the current track of the shared playlist with a MediaPlayer: a local file, an
 * asset under the playlist's folder, the downloaded copy from AudioCacheService, or the remote
 * stream. It takes the PLAY, PAUSE, STOP, NEXT and PREVIOUS commands, keeps the playlist's current
 * index and player state up to date, goes on at the end of a track by the repeat mode, and reports
 * through local broadcasts. While playing it runs in the foreground with a notification.
 */
public class AudioService extends Service {

    public enum PlayerState { Stopped, Preparing, Playing, Paused }

    private static final String NS = "com.mivorio.dev377547.app659475.";

    static final String ACTION_PLAY = NS + "audio.action.PLAY";
    static final String ACTION_PAUSE = NS + "audio.action.PAUSE";
    static final String ACTION_STOP = NS + "audio.action.STOP";
    static final String ACTION_PREVIOUS = NS + "audio.action.PREVIOUS";
    static final String ACTION_NEXT = NS + "audio.action.NEXT";

    static final String EXTRA_TRACK_INDEX = NS + "extra.TRACK_INDEX";
    static final String EXTRA_SEEK_TO = NS + "extra.SEEK_TO";
    static final String EXTRA_PLAYER_TYPE = NS + "extra.PLAYER_TYPE";
    static final String EXTRA_PLAYLIST_ID = NS + "extra.PLAYLIST_ID";
    static final String EXTRA_PLAYLIST_MANAGER_PREFIX = NS + "extra.PLAYLIST_MANAGER_PREFIX";
    static final String EXTRA_TITLE = NS + "extra.TITLE";
    static final String EXTRA_PLAYLIST_LOAD_INTENT = NS + "extra.PLAYLIST_LOAD_INTENT";
    static final String EXTRA_STATE = NS + "extra.STATE";
    static final String EXTRA_CURRENT_ITEM = NS + "extra.CURRENT_ITEM";
    static final String EXTRA_FILE = NS + "extra.FILE";
    static final String EXTRA_SEEK_POSITION = NS + "extra.SEEK_POSITION";
    static final String EXTRA_ERROR_MESSAGE = NS + "extra.ERROR_MESSAGE";

    static final String STATE_CHANGED_BROADCAST = NS + "broadcast.STATE_CHANGED";
    static final String POSITION_CHANGED_BROADCAST = NS + "broadcast.POSITION_CHANGED";
    static final String TRACK_CHANGED_BROADCAST = NS + "broadcast.TRACK_CHANGED";
    static final String NOW_PLAYING_TEXT_CHANGED_BROADCAST = NS + "broadcast.NOW_PLAYING_TEXT_CHANGED";
    static final String ERROR_BROADCAST = NS + "broadcast.ERROR";

    private static final String CHANNEL_ID = "audio_cache";
    private static final int NOTIFICATION_ID = 1;

    /** The running instance, for the playlist manager's hand-off from its worker thread. */
    private static volatile AudioService instance;

    /** Set by the screens (2 = the podcast player) and by the PLAYER_TYPE extra. */
    public int playerType;
    /** Index of the track in the playlist that plays or played last; -1 for none. */
    public int trackIndex = -1;
    /** The same value as getPlayerState(). */
    public PlayerState state = PlayerState.Stopped;

    private Handler handler;
    private LocalBroadcastManager localBroadcast;
    private NotificationManager notificationManager;

    private Playlist playlist;
    private boolean playlistActive;
    private boolean useCache;

    private MediaPlayer player;
    private boolean prepared;
    /** Where to start once the player is prepared; -1 for the beginning. */
    private int pendingSeek = -1;
    /** The track the player holds; null when there is no player. */
    private AudioItem currentItem;
    private boolean streaming;
    private boolean playingCachedFile;
    private String nowPlayingText;

    private AudioCacheService cacheService;
    private boolean cacheBindRequested;
    private boolean cacheBound;
    private boolean cacheConnected;
    /** A PLAY that waits for the cache service, so a downloaded file is found. */
    private Intent heldPlay;

    /** A PLAY that waits for the playlist manager to hand over the playlist it loads. */
    private boolean waitingForPlaylist;
    private int waitingIndex = -1;
    private int waitingSeek = -1;
    private String waitingTitle;
    private BroadcastReceiver managerReceiver;

    private final ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            cacheConnected = true;
            cacheService = (AudioCacheService) ((AudioServiceBinder) binder).serviceRef.get();
            playHeld();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheService = null;
        }
    };

    private final MediaPlayer.OnPreparedListener preparedListener = new MediaPlayer.OnPreparedListener() {
        @Override
        public void onPrepared(MediaPlayer mp) {
            if (mp != player) {
                return;
            }
            prepared = true;
            if (pendingSeek > 0) {
                mp.seekTo(pendingSeek);
            }
            pendingSeek = -1;
            // A PAUSE during preparation leaves the track paused at its start position.
            if (state == PlayerState.Preparing) {
                mp.start();
                setState(PlayerState.Playing);
            }
        }
    };

    private final MediaPlayer.OnCompletionListener completionListener = new MediaPlayer.OnCompletionListener() {
        @Override
        public void onCompletion(MediaPlayer mp) {
            if (mp == player) {
                onTrackFinished();
            }
        }
    };

    private final MediaPlayer.OnErrorListener errorListener = new MediaPlayer.OnErrorListener() {
        @Override
        public boolean onError(MediaPlayer mp, int what, int extra) {
            if (mp == player) {
                String source = (currentItem != null) ? currentItem.uri : "";
                fail(getString(R.string.error_message, source + " (" + what + ", " + extra + ")"));
            }
            return true;
        }
    };

    /** Called by the playlist manager on its worker thread once a playlist is loaded. */
    public static void onPlaylistLoaded(Playlist playlist) {
        handOver(playlist);
    }

    /** Called by the playlist manager on its worker thread once a playlist is expanded. */
    public static void onPlaylistExpanded(Playlist playlist) {
        handOver(playlist);
    }

    private static void handOver(final Playlist loaded) {
        final AudioService service = instance;
        if (service != null && loaded != null) {
            service.handler.post(new Runnable() {
                @Override
                public void run() {
                    service.playlistArrived(loaded);
                }
            });
        }
    }

    public String getActionPlay() {
        return ACTION_PLAY;
    }

    public String getActionPause() {
        return ACTION_PAUSE;
    }

    public String getActionStop() {
        return ACTION_STOP;
    }

    public String getActionPrevious() {
        return ACTION_PREVIOUS;
    }

    public String getActionNext() {
        return ACTION_NEXT;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /**
     * The service shares the given object with the screens. When the new playlist holds the track
     * that plays, that track becomes its current one.
     */
    public void setPlaylist(Playlist newPlaylist) {
        if (newPlaylist == playlist) {
            return;
        }
        playlist = newPlaylist;
        if (playlist != null) {
            int index = -1;
            if (currentItem != null) {
                index = playlist.getCurrentIndex();
                if (!currentItem.isSameAs(playlist.getItem(index))) {
                    index = playlist.indexOf(currentItem.uri);
                }
            }
            if (index != -1) {
                playlist.setCurrentIndex(index);
            } else {
                index = playlist.getCurrentIndex();
            }
            trackIndex = index;
            playlist.playerState = state;
        }
    }

    /** Whether the playlist is in use: set by PLAY, cleared by STOP and at the end of the list. */
    public void setPlaylistActive(boolean active) {
        playlistActive = active;
    }

    /** The track that plays or is paused, else the playlist's current one; null without a playlist. */
    public AudioItem getCurrentItem() {
        if (currentItem != null) {
            return currentItem;
        }
        if (playlist == null) {
            return null;
        }
        AudioItem item = playlist.getCurrentItem();
        return (item != null) ? item : AudioItem.empty();
    }

    /** In milliseconds; -1 when no track is prepared. */
    public int getCurrentPosition() {
        return isReady() ? player.getCurrentPosition() : -1;
    }

    public PlayerState getPlayerState() {
        return state;
    }

    /** In milliseconds; 0 until the track is prepared. */
    public int getDuration() {
        return isReady() ? player.getDuration() : 0;
    }

    public int getPlayerType() {
        return playerType;
    }

    /** The title of the track in play, the title a waiting PLAY named, else no_track. */
    public String getNowPlayingText() {
        if (currentItem != null && state != PlayerState.Stopped) {
            if (currentItem.title != null && currentItem.title.length() > 0) {
                return currentItem.title;
            }
            return currentItem.uri;
        }
        if (waitingForPlaylist && waitingTitle != null && waitingTitle.length() > 0) {
            return waitingTitle;
        }
        return getString(R.string.no_track);
    }

    public Playlist.PlayOrder getPlayOrder() {
        return (playlist != null) ? playlist.playOrder : Playlist.PlayOrder.SEQUENTIAL;
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
    }

    /** With the cache on, a remote track plays from its downloaded file when there is one. */
    public void setUseCache(boolean useCache) {
        this.useCache = useCache;
    }

    /** Moves the prepared track; before it is prepared, sets where it starts. */
    public void seekTo(int ms) {
        if (isReady()) {
            player.seekTo(ms);
            broadcastPosition(ms);
        } else if (state != PlayerState.Stopped) {
            pendingSeek = ms;
        }
    }

    public boolean isActive() {
        return playlistActive;
    }

    public boolean isPlaying() {
        return state == PlayerState.Playing;
    }

    public boolean isPaused() {
        return state == PlayerState.Paused;
    }

    public boolean isStopped() {
        return state == PlayerState.Stopped;
    }

    /** Playing or paused on a remote track from the network. */
    public boolean isStreaming() {
        return state != PlayerState.Stopped && streaming;
    }

    /** The track is prepared, so position and duration are known. */
    public boolean isReady() {
        return player != null && prepared;
    }

    public boolean isPlayingCachedFile() {
        return state != PlayerState.Stopped && playingCachedFile;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        handler = new Handler(Looper.getMainLooper());
        localBroadcast = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // The same channel as AudioCacheService's notifications.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                    getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            notificationManager.createNotificationChannel(channel);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new AudioServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent == null) {
            return START_NOT_STICKY;
        }
        playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
        String action = intent.getAction();
        if (ACTION_PLAY.equals(action)) {
            // The first PLAY binds the cache service and waits for it, since the binding arrives
            // later and the track may have been downloaded.
            if (!cacheBindRequested) {
                cacheBindRequested = true;
                Intent bindIntent = new Intent(NS + "AudioCache.action.START", null, this, AudioCacheService.class);
                cacheBound = bindService(bindIntent, cacheConnection, BIND_AUTO_CREATE);
            }
            if (cacheBound && !cacheConnected) {
                heldPlay = intent;
            } else {
                play(intent);
            }
        } else if (ACTION_PAUSE.equals(action)) {
            pause();
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (ACTION_NEXT.equals(action)) {
            move(true);
        } else if (ACTION_PREVIOUS.equals(action)) {
            move(false);
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        if (instance == this) {
            instance = null;
        }
        releasePlayer();
        stopWaiting();
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        stopForeground(true);
        super.onDestroy();
    }

    private void playHeld() {
        if (heldPlay != null) {
            Intent intent = heldPlay;
            heldPlay = null;
            play(intent);
        }
    }

    /**
     * A PLAY that names another playlist than the service's, or comes when it has none, fires its
     * load intent and plays once the manager hands the playlist over.
     */
    private void play(Intent intent) {
        int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
        int seek = intent.getIntExtra(EXTRA_SEEK_TO, -1);
        String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
        PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
        if (loadIntent != null && (playlist == null || (playlistId != null && !playlistId.equals(playlist.id)))) {
            waitForPlaylist(loadIntent, intent.getStringExtra(EXTRA_PLAYLIST_MANAGER_PREFIX),
                    intent.getStringExtra(EXTRA_TITLE), index, seek);
            return;
        }
        playTrack(index, seek);
    }

    /** Index -1 plays the playlist's current track (the first when there is none). */
    private void playTrack(int index, int seek) {
        if (playlist == null) {
            fail(getString(R.string.error_no_playlist));
            return;
        }
        if (index < 0) {
            index = Math.max(playlist.getCurrentIndex(), 0);
        }
        AudioItem item = playlist.getItem(index);
        if (item == null) {
            fail(getString(R.string.error_could_not_get_selected_item));
            return;
        }
        playlistActive = true;
        if (player != null && index == trackIndex && item.isSameAs(currentItem)) {
            if (state == PlayerState.Paused) {
                if (seek >= 0) {
                    seekTo(seek);
                }
                if (prepared) {
                    player.start();
                    setState(PlayerState.Playing);
                } else {
                    setState(PlayerState.Preparing);
                }
                return;
            }
            if (state == PlayerState.Playing || state == PlayerState.Preparing) {
                return;
            }
        }
        startTrack(index, seek);
    }

    /** Plays the track at the index from a new player, starting at seek ms (-1: the beginning). */
    private void startTrack(int index, int seek) {
        AudioItem item = playlist.getItem(index);
        releasePlayer();
        playlist.setCurrentIndex(index);
        boolean changed = trackIndex != index;
        trackIndex = index;
        if (currentItem != null && !currentItem.isSameAs(item)) {
            setCacheStopped(currentItem);
        }
        currentItem = item;
        if (changed) {
            Intent intent = new Intent(TRACK_CHANGED_BROADCAST);
            intent.putExtra(EXTRA_TRACK_INDEX, index);
            send(intent);
        }

        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
        player.setOnPreparedListener(preparedListener);
        player.setOnCompletionListener(completionListener);
        player.setOnErrorListener(errorListener);
        pendingSeek = seek;
        try {
            if (item.isAsset()) {
                String folder = playlist.folder;
                String path = (folder == null || folder.length() == 0) ? item.uri : folder + "/" + item.uri;
                AssetFileDescriptor afd = getAssets().openFd(path);
                player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                afd.close();
            } else if (item.isLocalFile()) {
                player.setDataSource(item.uri);
            } else {
                String cachedPath = null;
                if (useCache && cacheService != null && cacheService.isFileCached(item.uri)) {
                    cachedPath = cacheService.getCacheFilePath(item.uri);
                    if (cachedPath != null && !new File(cachedPath).exists()) {
                        cachedPath = null;
                    }
                }
                if (cachedPath != null) {
                    player.setDataSource(cachedPath);
                    playingCachedFile = true;
                } else {
                    player.setDataSource(item.uri);
                    streaming = true;
                }
            }
            player.prepareAsync();
        } catch (IOException | IllegalArgumentException | IllegalStateException | SecurityException e) {
            fail(getString(R.string.error_message, item.uri + " (" + e.getMessage() + ")"));
            return;
        }
        setState(PlayerState.Preparing);
    }

    private void pause() {
        if (state == PlayerState.Playing) {
            player.pause();
            setState(PlayerState.Paused);
            broadcastPosition(player.getCurrentPosition());
        } else if (state == PlayerState.Preparing) {
            setState(PlayerState.Paused);
        }
    }

    private void stop() {
        if (isReady()) {
            broadcastPosition(player.getCurrentPosition());
        }
        heldPlay = null;
        stopWaiting();
        releasePlayer();
        playlistActive = false;
        setState(PlayerState.Stopped);
        stopSelf();
    }

    /** NEXT and PREVIOUS: a stopped service only moves the playlist's current track. */
    private void move(boolean forward) {
        if (playlist == null || playlist.size() == 0) {
            return;
        }
        if (forward) {
            playlist.next(Playlist.AdvanceMode.MANUAL);
        } else {
            playlist.previous();
        }
        int index = playlist.getCurrentIndex();
        if (state == PlayerState.Stopped) {
            if (index != trackIndex) {
                trackIndex = index;
                currentItem = null;
                Intent intent = new Intent(TRACK_CHANGED_BROADCAST);
                intent.putExtra(EXTRA_TRACK_INDEX, index);
                send(intent);
                setState(PlayerState.Stopped);
            }
        } else {
            startTrack(index, -1);
        }
    }

    /**
     * The playlist picks the next track by its repeat mode and play order: the same one again, the
     * next, the first after the last, or none after the last, which stops.
     */
    private void onTrackFinished() {
        broadcastPosition(player.getDuration());
        if (playlist == null) {
            stop();
            return;
        }
        playlist.setCurrentIndex(trackIndex);
        playlist.next(Playlist.AdvanceMode.AUTOMATIC);
        int index = playlist.getCurrentIndex();
        if (index == -1) {
            // The playlist keeps no current track; the service stays on the last one.
            releasePlayer();
            playlistActive = false;
            setState(PlayerState.Stopped);
            stopSelf();
        } else {
            startTrack(index, -1);
        }
    }

    private void waitForPlaylist(PendingIntent loadIntent, String managerPrefix, String title, int index, int seek) {
        stopWaiting();
        waitingForPlaylist = true;
        waitingIndex = index;
        waitingSeek = seek;
        waitingTitle = title;
        if (managerPrefix != null) {
            // A load that ends without a playlist ends the wait with an error.
            IntentFilter filter = new IntentFilter(managerPrefix + "broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction(managerPrefix + "broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            managerReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    if (waitingForPlaylist) {
                        stopWaiting();
                        fail(getString(R.string.error_no_playlist));
                    }
                }
            };
            localBroadcast.registerReceiver(managerReceiver, filter);
        }
        updateNowPlayingText();
        try {
            loadIntent.send();
        } catch (PendingIntent.CanceledException e) {
            stopWaiting();
            fail(getString(R.string.error_no_playlist));
        }
    }

    private void stopWaiting() {
        waitingForPlaylist = false;
        waitingTitle = null;
        if (managerReceiver != null) {
            localBroadcast.unregisterReceiver(managerReceiver);
            managerReceiver = null;
        }
    }

    private void playlistArrived(Playlist loaded) {
        if (waitingForPlaylist) {
            int index = waitingIndex;
            int seek = waitingSeek;
            stopWaiting();
            setPlaylist(loaded);
            playTrack(index, seek);
        }
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
        prepared = false;
        pendingSeek = -1;
        streaming = false;
        playingCachedFile = false;
    }

    /** Stops with an ERROR broadcast that carries the message. */
    private void fail(String message) {
        releasePlayer();
        playlistActive = false;
        setState(PlayerState.Stopped);
        Intent intent = new Intent(ERROR_BROADCAST);
        intent.putExtra(EXTRA_ERROR_MESSAGE, message);
        send(intent);
    }

    private void setState(PlayerState newState) {
        state = newState;
        if (playlist != null) {
            playlist.playerState = newState;
        }
        // The track's cache entry shows the player's state, by the rule of the list's cache sync,
        // so the rows and the track menu follow the player.
        if (cacheService != null && currentItem != null) {
            if (newState == PlayerState.Playing) {
                cacheService.setStatus(currentItem.uri, streaming ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
            } else if (newState == PlayerState.Paused) {
                cacheService.setStatus(currentItem.uri, CacheItem.CacheState.PAUSED);
            } else if (newState == PlayerState.Stopped) {
                setCacheStopped(currentItem);
            }
        }
        Intent intent = new Intent(STATE_CHANGED_BROADCAST);
        intent.putExtra(EXTRA_STATE, newState.name());
        intent.putExtra(EXTRA_PLAYER_TYPE, playerType);
        intent.putExtra(EXTRA_CURRENT_ITEM, getCurrentItem());
        send(intent);
        updateNowPlayingText();
        updateNotification();
    }

    /** A track the player stops or leaves: an entry that shows it playing or paused shows STOPPED. */
    private void setCacheStopped(AudioItem item) {
        if (cacheService != null) {
            CacheItem.CacheState cacheState = cacheService.getStatus(item.uri);
            if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING
                    || cacheState == CacheItem.CacheState.PAUSED) {
                cacheService.setStatus(item.uri, CacheItem.CacheState.STOPPED);
            }
        }
    }

    private void updateNowPlayingText() {
        String text = getNowPlayingText();
        if (!text.equals(nowPlayingText)) {
            nowPlayingText = text;
            send(new Intent(NOW_PLAYING_TEXT_CHANGED_BROADCAST));
        }
    }

    /** In the foreground while a track prepares or plays; a paused track keeps its notification. */
    private void updateNotification() {
        if (state == PlayerState.Preparing || state == PlayerState.Playing) {
            Intent open = new Intent(this, Podcast39065.class);
            open.putExtra("fromNotification", true);
            PendingIntent content = PendingIntent.getActivity(this, 0, open, PendingIntent.FLAG_UPDATE_CURRENT);
            Notification notification = new NotificationCompat.Builder(this, CHANNEL_ID)
                    .setSmallIcon(android.R.drawable.ic_media_play)
                    .setContentTitle(getNowPlayingText())
                    .setContentText(getString(R.string.app_name))
                    .setContentIntent(content)
                    .setOngoing(true)
                    .build();
            startForeground(NOTIFICATION_ID, notification);
        } else {
            stopForeground(state == PlayerState.Stopped);
        }
    }

    private void broadcastPosition(int position) {
        Intent intent = new Intent(POSITION_CHANGED_BROADCAST);
        intent.putExtra(EXTRA_FILE, (currentItem != null) ? currentItem.uri : "");
        intent.putExtra(EXTRA_SEEK_POSITION, position);
        send(intent);
    }

    private void send(Intent intent) {
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        localBroadcast.sendBroadcast(intent);
    }
}
