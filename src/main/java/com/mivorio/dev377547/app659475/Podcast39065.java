/*
 * Shows a podcast episode list in a RecyclerView and drives playback, download caching, sharing
 * and ringtone setting for it through two bound services and four local broadcast receivers. The
 * playlist is built in onCreate from four parallel string-array resources, or, when it is
 * expandable, loaded or expanded by a playlist manager service that hands the new Playlist back
 * through a static holder and a broadcast. onStart binds the audio and cache services and
 * registers the receivers, and onStop saves state, unbinds and unregisters, so each service call
 * checks its reference for null first. Each context-menu entry carries the track index as its item
 * id and the action as its group id. Ringtone-type actions pass through a write-settings screen
 * and a storage permission request before a ringtone service starts, and track info goes through a
 * progress dialog, a background task and then a details dialog.
 */
package com.mivorio.dev377547.app659475;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;

/**
 * Also receives row clicks and row context-menu requests from PlaylistAdapter, which call
 * openEpisode and populateTrackMenu below.
 */
public class Podcast39065 extends MivorioActivity
		   implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackMenuListener
{
  // -1 until the theme color has been resolved.
  int themeColor = -1;

  // -- Static fields -----------------------------------------------------------------------------
  private static boolean canDownload = true;

  // -- RecyclerView Fields -----------------------------------------------------------------------
  // The RecyclerView containing the list of tracks.
  @Nullable
  protected RecyclerView recyclerView;

  // The layout manager positioning the items in the recycler view.
  protected LinearLayoutManager layoutManager;

  // -- Other Fields ------------------------------------------------------------------------------
  // Context menu options waiting for a permission
  private int pendingPermissionRequest = -1;
  /**
   * Track index that goes with pendingPermissionRequest. Both fields go back to -1 once the
   * request is carried out, refused or cancelled, and onActivityResult resumes only when both are
   * set.
   */
  private int pendingTrackIndex = -1;

  /**
   * Refreshed from PodcastPreferences in each onStart.
   */
  private PlayMode playbackSource = PlayMode.STREAM;

  /**
   * The list that is shown and handed to the audio service. It is replaced as a whole when the
   * playlist manager reports a load or an expansion, or by the service's own instance when the
   * service already holds the same playlist on connect.
   */
  private Playlist playlist;
  private View trackInfoView;
  private CacheController cacheSnapshot;

  // Reused so that repeat mode messages replace each other
  private       Toast          toast = null;

  private int savedSeekPosition = -536870913;
  private int savedDuration = -536870913;

  // -- Services and Broadcast Receivers ----------------------------------------------------------
  private LocalBroadcastManager localBroadcastManager;
  /**
   * Null until AudioServiceConnection connects, and set back to null in onDestroy.
   */
  private AudioService audioService;
  private ServiceConnection audioConnection = new AudioServiceConnection();
  private ServiceConnection cacheConnection = new CacheServiceConnection();
  private AudioCacheService cacheService;
  /**
   * The bound flags are set in the connection callbacks. The requested flags are set before
   * bindService, so a second onStart that runs before the connection arrives does not bind again;
   * onStop clears both pairs.
   */
  private boolean audioBound = false, cacheBound;
  private boolean audioBindRequested = false, cacheBindRequested;
  /**
   * Each receiver is null while unregistered. onStart registers one only when it is null, and
   * onStop unregisters it and nulls it again, so it is never registered twice.
   */
  private AudioCacheServiceReceiver cacheReceiver;
  private AudioServiceReceiver audioServiceReceiver;
  private SetRingtoneReceiver ringtoneReceiver;
  private PlaylistManagerReceiver playlistReceiver;

  // -- Navigation --------------------------------------------------------------------------------
  private static MivorioActivity.ParentHelper parentHelper = new MivorioActivity.ParentHelper();

  /**
   * True while the details dialog is up; it is saved across recreation and cleared by the dialog's
   * OK button or by cancelling.
   */
  boolean showingTrackInfo;

  // Whether the playlist is expanded and saved by the playlist manager
  private boolean playlistExpandable;

  private boolean configRetained;
  /**
   * onContextItemSelected acts on the ringtone, notification and alarm groups only when the
   * matching flag is true.
   */
  private boolean canSetRingtone = false, canSetNotification = false, canSetAlarm = false;
  private boolean shareInContextMenu = true;
  private boolean shareMenuEnabled = true;

  // Checks the cache state of the playlist's tracks
  private CacheSyncTask syncTask;

  // -- Timer -------------------------------------------------------------------------------------
  private       boolean        blinkVisible = false;
  /**
   * Each tick sets the visibility from blinkVisible and then inverts the flag; nothing happens
   * before the time view has been looked up.
   */
  private       BlinkTimer     blinkTimer = new BlinkTimer(new Runnable() {
    @Override
    public void run() {
      if (currentTimeView != null) {
        if (blinkVisible) {
          currentTimeView.setVisibility(View.VISIBLE);
        } else {
          currentTimeView.setVisibility(View.INVISIBLE);
        }
        blinkVisible = !blinkVisible;
      }
    }
  });
  /**
   * Created with no Looper argument, so it posts to the thread that builds the activity; task
   * callbacks use it to run dialog work there.
   */
  private final Handler        handler      = new Handler();
  private       int            displayRotation = -1;

  // Updates the seek bar once a second while audio is playing
  private Runnable seekBarUpdater = new Runnable() {
    @Override
    public void run() {
      // Does nothing until both the service and the seek bar exist; onStop nulls the seek bar and
      // the position broadcast looks it up again.
      if (audioService != null) {
        if (seekBar != null) {
          int position = audioService.getCurrentPosition();
          // A position of -1 from the service is shown as 0:00 instead of a formatted time.
          if (position != -1) {
            seekBar.setProgress(position);
            setTimeText(formatTime(position));
          } else {
            seekBar.setProgress(position);
            setTimeText("0:00");
          }
          // Reschedules itself one second later only while the service is playing, so the loop
          // ends by itself on pause or stop.
          if (audioService.isPlaying()) {
            seekBar.postDelayed(Podcast39065.this.seekBarUpdater, DateUtils.SECOND_IN_MILLIS);
          }
        }
      }
    }
  };

  /**
   * Wraps the play intent for PendingIntent.getService. Download-and-play passes it to the cache
   * service so that playback can start once the file is fetched; the caller supplies a fresh
   * request code each time.
   */
  static PendingIntent createPlayPendingIntent(@NonNull final Context context,
                                               @Nullable final Playlist playlist,
                                               final int trackIndex,
                                               @Nullable final String title,
                                               final int requestCode) {
    Intent intent = createPlayIntent(context, playlist, trackIndex, title);
    return PendingIntent.getService(context, requestCode, intent, 0);
  }

  private static Intent createPlayIntent(@NonNull final Context context,
                                         @Nullable final Playlist playlist,
                                         final int trackIndex,
                                         @Nullable final String title) {
    // The PLAY action goes to AudioService with player type 2, the same type that every other
    // intent and service call here uses.
    Intent intent = new Intent("com.mivorio.dev377547.app659475.audio.action.PLAY", null, context, AudioService.class);
    intent.putExtra("com.mivorio.dev377547.app659475.extra.TRACK_INDEX", trackIndex);
    intent.putExtra("com.mivorio.dev377547.app659475.extra.PLAYER_TYPE", 2);
    // The playlist id is added only when a playlist exists, and the title only when it is
    // non-empty.
    if (playlist != null) {
      intent.putExtra("com.mivorio.dev377547.app659475.extra.PLAYLIST_ID", playlist.id);
    }
    intent.putExtra("com.mivorio.dev377547.app659475.extra.PLAYLIST_MANAGER_PREFIX",
            Podcast39065_PlaylistManager.getKeyPrefix());
    if (title != null && ! title.isEmpty()) {
      intent.putExtra("com.mivorio.dev377547.app659475.extra.TITLE", title);
    }
    // The service also gets a pending load intent for the saved playlist file. It gets a new
    // request code from RequestCodes.nextCode because, with flags 0, getService returns an
    // existing matching PendingIntent and keeps its old extras.
    Intent loadIntent = Podcast39065_PlaylistManager.createLoadIntent(context, "Podcast39065_playlist.json");
    intent.putExtra("com.mivorio.dev377547.app659475.extra.PLAYLIST_LOAD_INTENT",
            PendingIntent.getService(context, RequestCodes.nextCode(), loadIntent, 0));
    return intent;
  }

  // Constructs the text used in the share intent
  private String buildNowPlayingText(AudioItem item) {
    String nowPlayingText = "";
    if (item != null) {
      String title = item.title;
      if (title != null && title.length() > 0) {
        String artist = item.artist;
        String album = item.album;
        String date = item.date;
        boolean hasArtist = artist != null && artist.length() > 0;
        boolean hasAlbum = album != null && album.length() > 0;
        boolean hasDate = date != null && date.length() > 0;
        if (hasArtist || hasAlbum || hasDate) {
          title += " (";
          if (hasArtist) {
            title += artist;
            if (hasAlbum) {
              title += ", " + album;
            }
            if (hasDate) {
              // The date string goes through DateParser and DateUtils and comes out as an
              // abbreviated date with no time.
              Date d = DateParser.parse(date);
              title += ", " + DateUtils.formatDateTime(this, d.getTime(),
                              DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
            }
          } else if (hasAlbum) {
            title += album;
            if (hasDate) {
              Date d = DateParser.parse(date);
              title += ", " + DateUtils.formatDateTime(this, d.getTime(),
                              DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
            }
          } else if (hasDate) {
            Date d = DateParser.parse(date);
            title += DateUtils.formatDateTime(this, d.getTime(),
                    DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
          }
          title += ")";
        }
        if (title.length() > 0) {
          title += " ";
        }
        title += item.uri;
        nowPlayingText = title;
      } else {
        String uri = item.uri;
        if (uri != null && uri.length() > 0) {
          nowPlayingText = item.uri;
        }
      }
    }
    return getString(R.string.listening_to, nowPlayingText);
  }

  // -- Handling permission requests/responses for context menu options ---------------------------
  // First we ask for permission
  private void setRingtoneWithPermission(final int type, final int trackIndex) {
    pendingPermissionRequest = type;
    pendingTrackIndex = trackIndex;
    if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                                                           PackageManager.PERMISSION_GRANTED) {
      // Should we show an explanation?
      if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
        showPermissionDialog(getString(R.string.file_save_permission_request),
          new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
              switch (which) {
                case DialogInterface.BUTTON_POSITIVE:
                  // Reads pendingPermissionRequest rather than type, so the request code is
                  // whatever is pending when the button is pressed.
                  ActivityCompat.requestPermissions(Podcast39065.this,
                          new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionRequest);
                  break;
                case DialogInterface.BUTTON_NEGATIVE:
                default:
                  // Negative, and any other button, drops the pending request.
                  pendingPermissionRequest = -1;
                  pendingTrackIndex = -1;
                  break;
              }
            }
          },
          new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
              pendingPermissionRequest = -1;
              pendingTrackIndex = -1;
            }
          }
        );
      } else {
        // No explanation needed, we can request the permission.
        ActivityCompat.requestPermissions(this,
                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
      }
    } else {
      switch (type) {
        case CONTEXTMENU_RINGTONE:
          setAudioAs(trackIndex, RingtoneManager.TYPE_RINGTONE);
          break;
        case CONTEXTMENU_NOTIFICATION:
          setAudioAs(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
          break;
        case CONTEXTMENU_ALARM:
          setAudioAs(trackIndex, RingtoneManager.TYPE_ALARM);
          break;
      }
      // The direct path is finished, so nothing stays pending.
      pendingPermissionRequest = -1;
      pendingTrackIndex = -1;
    }
  }

  /**
   * Asks the playlist manager to load the saved playlist file. The max age tells it how old a
   * saved copy may be; onCreate passes a day, 86,400,000 ms, or 0 while track info is being
   * restored. The result comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
   */
  private void requestPlaylistLoad(long maxAgeMillis) {
    final Intent intent = new Intent("com.mivorio.dev377547.app659475.Podcast39065.PlaylistManager.action.LOAD",
            null, this, Podcast39065_PlaylistManager.class);
    intent.putExtra("com.mivorio.dev377547.app659475.PlaylistManager.extra.FILENAME", "Podcast39065_playlist.json");
    intent.putExtra("com.mivorio.dev377547.app659475.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
    startService(intent);
  }

  // We should have a permission, but is the external storage available?
  private void setAudioAs(final int trackIndex, final int type) {
    if (isExternalStorageMounted()) {
      AudioItem playlistItem = null;
      if (playlist != null) {
        if (playlist.isValidIndex(trackIndex)) {
          playlistItem = playlist.getItem(trackIndex);
        }
        if (playlistItem != null) {
          if (playlistItem.type.isLiveStream()) {
            Toast.makeText(Podcast39065.this,
                    getString(R.string.unable_to_set_live_stream, getRingtoneTypeLabel(type)),
                    Toast.LENGTH_LONG).show();
          } else {
            // Only the ringtone type needs a telephony phone type; notification and alarm sounds
            // are set on any device.
            if (isPhoneTypeValid() || (type != RingtoneManager.TYPE_RINGTONE)) {
              // The item, its asset folder and the RingtoneManager type go to SetRingtoneService,
              // which reports back through the broadcasts SetRingtoneReceiver listens for.
              Intent intent = new Intent(this, SetRingtoneService.class);
              intent.putExtra("com.mivorio.dev377547.app659475.SetRingtoneService.AUDIO_ITEM", playlistItem);
              intent.putExtra("com.mivorio.dev377547.app659475.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
              intent.putExtra("com.mivorio.dev377547.app659475.SetRingtoneService.RINGTONE_TYPE", type);
              startService(intent);
            } else {
              Toast.makeText(Podcast39065.this, R.string.unable_to_set_ringtone_on_wifi,
                      Toast.LENGTH_LONG).show();
            }
          }
        } else {
          Toast.makeText(Podcast39065.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        }
      } else {
        Toast.makeText(Podcast39065.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
    } else {
      Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                                                  getRingtoneTypeLabel(type)), Toast.LENGTH_LONG).show();
    }
  }

  /**
   * Maps a RingtoneManager type to its label for toasts; any other type throws
   * IllegalArgumentException.
   */
  private String getRingtoneTypeLabel(final int type) {
    int resId = -1;
    switch(type) {
      case RingtoneManager.TYPE_RINGTONE:
        resId = R.string.ringtone;
        break;
      case RingtoneManager.TYPE_NOTIFICATION:
        resId = R.string.notification_sound;
        break;
      case RingtoneManager.TYPE_ALARM:
        resId = R.string.alarm_sound;
        break;
      default:
        throw new IllegalArgumentException("Invalid type: " + type);
    }
    return getString(resId);
  }

  /**
   * Called when the activity is created.
   *
   * @param savedInstanceState The state saved in onSaveInstanceState, restored here.
   */
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // Needed before onStart, which registers all receivers with it.
    localBroadcastManager = LocalBroadcastManager.getInstance(this);

    // -- Action Bar ------------------------------------------------------------------------------
    setToolbarTitle(R.string.Podcast39065_activity_title);


    // -- Set up RecyclerView ---------------------------------------------------------------------
    recyclerView = (RecyclerView) findViewById(R.id.recycler);

    // We don't need to change the size of the RecyclerView at runtime, which allows for some
    // optimizations.
    recyclerView.setHasFixedSize(true);
    // The list is laid out vertically; restoreScrollPosition and saveListState work through this
    // manager.
    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);

    // -- Restore Saved State ---------------------------------------------------------------------
    if (themeColor == -1) {
      themeColor = ActivityIdResolver.getThemeColor(this);
    }

    // Whether the track info dialog is showing or being prepared
    boolean restoringTrackInfo;
    // These keys mirror the ones written in onSaveInstanceState, so a rename must be made in both
    // places.
    if (savedInstanceState != null) {
      restoringTrackInfo  = savedInstanceState.getBoolean("ShowingTrackInfo");
      showingTrackInfo    = restoringTrackInfo;
      lastBadHtml = savedInstanceState.getString("LastBad7Html");
      pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
      // A saved pending item means a lookup was under way, so it counts as restoring track info
      // even if the details dialog was not up yet.
      if (pendingItem != null) { restoringTrackInfo = true; }
      trackInfoTitle       = savedInstanceState.getString("TrackInfoTitle");
      trackInfoAlbum       = savedInstanceState.getString("TrackInfoAlbum");
      trackInfoArtist      = savedInstanceState.getString("TrackInfoArtist");
      trackInfoYear        = savedInstanceState.getString("TrackInfoYear");
      trackInfoShoutcast   = savedInstanceState.getString("TrackInfoShoutcast");
      trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
      trackInfoScrollY     = savedInstanceState.getInt("TrackInfoScrollY", 0);

      // Re-shows the last status or error text in the title view.
      statusText = savedInstanceState.getString("StatusText");
      if (statusText != null) {
        setTrackTitle(statusText);
      }
      startProgressWhenReady    = savedInstanceState.getBoolean("StartProgressWhenActionReady");
      needRefreshAction         = savedInstanceState.getBoolean("NeedRefreshAction");
      playlistExpandable        = savedInstanceState.getBoolean("PlaylistIsExpandable");
    } else {
      restoringTrackInfo = false;
    }
    // AutoPlayTrack defaults to -1, which means no autoplay; a value of 0 or more is used up by
    // updateRecyclerAdapter or by the audio service connection, whichever first finds both a
    // playlist and the service.
    Intent intent = getIntent();
    if (intent != null) {
      autoPlayTrack     = intent.getIntExtra("AutoPlayTrack", -1);
      intent.getBooleanExtra("fromNotification", false);
    }

    playOnConnect = false;

    // A load or expansion from an earlier instance is still running and will broadcast its result,
    // so a second one is started only when the manager is idle.
    if (!Podcast39065_PlaylistManager.isLoadingOrExpanding(this)) {
      playlistExpandable = Playlist.isExpandable(this);
      if (playlistExpandable) {
        needRefreshAction = true;
        // A saved playlist is accepted for a day, unless track info is being restored.
        requestPlaylistLoad(!showingTrackInfo && !restoringTrackInfo ? DateUtils.DAY_IN_MILLIS : 0L);
      } else {
        // Non-expandable path: the playlist is built here from four parallel resource arrays, so
        // no manager broadcast is needed.
        Playlist.Builder builder = new Playlist.Builder(this);
        builder.name          = "Podcast39065/podcast_playlist_0";
        builder.status = Playlist.Builder.Status.STARTED;

        Resources res = getResources();
        String[] files = res.getStringArray(R.array.Podcast39065_track_files),
                titles = res.getStringArray(R.array.Podcast39065_track_titles),
                descriptions = res.getStringArray(R.array.Podcast39065_track_descriptions),
                types = res.getStringArray(R.array.Podcast39065_track_types);
        builder.items = null;
        // The arrays must all exist and have the same length. Example: 5 files with 4 titles
        // leaves items null, so the list shows no tracks.
        if (files != null && titles != null && descriptions != null && types != null &&
                files.length == titles.length && files.length == descriptions.length &&
                files.length == types.length) {
          builder.items = new ArrayList<AudioItem>(files.length);
          for (int index = 0, count = files.length; index < count; ++index) {
            if (builder.status == Playlist.Builder.Status.CANCELLED) {
              break;
            }

            String uri = files[index];
            String type = types[index];

            // Enum valueOf throws IllegalArgumentException if a type string is not an exact
            // constant name.
            AudioItem.Type audioItemType = AudioItem.Type.valueOf(type);

            AudioItem.Builder itemBuilder = new AudioItem.Builder();
            itemBuilder.uri = uri;
            itemBuilder.title = titles[index];
            itemBuilder.description = descriptions[index];
            itemBuilder.type = audioItemType;
            AudioItem item = itemBuilder.build();

            builder.items.add(item);
          }
        }
        builder.timestamp = System.currentTimeMillis();
        // The builder is marked FINISHED only after every item has been added and the timestamp
        // set.
        builder.status = Playlist.Builder.Status.FINISHED;

        builder.sortMode = Playlist.SortMode.MANUAL;
        builder.playOrder = getPlayOrder();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.episodeActivity = "com.mivorio.dev377547.app659475.Podcast39065_Episode";

        playlist = builder.build();

        // Attaches the new playlist to the list and may start autoplay if the audio service is
        // already bound.
        updateRecyclerAdapter();
      }
    } else {
      // A load is in progress. Only a fresh start reads the expandable flag; a recreation has it
      // from the saved state.
      if (savedInstanceState == null) {
        playlistExpandable = Playlist.isExpandable(this);
        needRefreshAction = playlistExpandable;
      }
      // Shows the spinner while expansion runs; if the menu is not built yet,
      // startRefreshAnimation defers it.
      if (Podcast39065_PlaylistManager.isExpanding(this)) {
        startRefreshAnimation();
      }
    }

    // Volume keys adjust the music stream while this screen is in front.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);

    LinearLayout ad = (LinearLayout) findViewById(R.id.contentAdLayout);
    AdLoader.load(this, ad);

    // Keep track of the display rotation.
    Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
    if (display != null) {
      displayRotation = display.getRotation();
    }
  }

  // Update the recycler view's adapter, reconnecting references.
  private void updateRecyclerAdapter() {
    if (recyclerView == null) {
      return;
    }

    // The first call creates the adapter with this activity as its three listeners; later calls
    // only swap the playlist and, when bound, the cache controller.
    if (recyclerView.getAdapter() == null) {
      recyclerView.setAdapter(new PlaylistAdapter(this, this, this,
                                playlist, cacheService));
    } else {
      PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
      if (adapter != null) {
        adapter.setPlaylist(playlist);
        if (cacheService != null) {
          adapter.setCacheController(cacheService);
        }
      }
    }
    // Applied after each swap, so the list returns to the row stored by saveListState.
    restoreScrollPosition();

    // Autoplay waits for both a playlist and the audio service. It starts only when the service is
    // stopped, or paused on a different playlist, so a track that is already playing or paused
    // here is left alone.
    if (playlist != null && audioService != null) {
      if (autoPlayTrack >= 0) {
        boolean isCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
        if (audioService.isStopped() || (audioService.isPaused() && ! isCurrent)) {
          playTrackAt(autoPlayTrack);
        }
        // Cleared after the attempt, so the request is used once even when playback was skipped.
        autoPlayTrack = -1;
        playOnConnect = false;
      } else if (playOnConnect) {
        boolean isCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
        if (audioService.isStopped() || (audioService.isPaused() && ! isCurrent)) {
          playTrackAt(0);
        }
        playOnConnect = false;
      }
    }
  }

  /**
   * Gives the play order that is applied to each playlist this activity builds, loads or expands.
   */
  private Playlist.PlayOrder getPlayOrder() {
    Playlist.PlayOrder playOrder = Playlist.PlayOrder.SEQUENTIAL;
    if (playOrder != null) {
      return playOrder;
    }

    if (playlist != null) {
      playOrder = playlist.playOrder;
    } else if (audioService != null) {
      playOrder = audioService.getPlayOrder();
    } else {
      playOrder = Playlist.PlayOrder.SEQUENTIAL;
    }
    return playOrder;
  }

  /**
   * Loaded and expanded playlists are reset to this repeat mode.
   */
  private static Playlist.RepeatMode getRepeatModeDefault() {
    return Playlist.RepeatMode.OFF;
  }

  private static String formatTime(int position) {
    return TimeFormatter.formatTime(position);
  }

  // -- List Data and Adapter ---------------------------------------------------------------------
  private void restoreScrollPosition() {
    SharedPreferences settings = getPreferences(MODE_PRIVATE);
    if (settings != null) {
      int position = settings.getInt("listIndex", 0);
      if (layoutManager != null) {
        layoutManager.scrollToPosition(position);
      }
    }
  }

  // -- The ringtone broadcast receiver -----------------------------------------------------------
  public class SetRingtoneReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if ("com.mivorio.dev377547.app659475.SetRingtoneService.RINGTONE_SET".equals(action)) {
      }

      else if ("com.mivorio.dev377547.app659475.SetRingtoneService.ERROR".equals(action)) {
      }
    }
  }

  /**
   * Return from the system write-settings screen. If the permission is now granted and a request
   * is pending, the ringtone flow resumes with its storage permission step; if not, the request is
   * dropped.
   */
  @Override
  public void onActivityResult(int requestCode, int resultCode,
                               Intent data) {
    switch(requestCode) {
      case REQUEST_MANAGE_WRITE_SETTINGS:
        if (canWriteSettings()) {
          if (pendingPermissionRequest != -1 && pendingTrackIndex != -1) {
            setRingtoneWithPermission(pendingPermissionRequest, pendingTrackIndex);
          }
        } else {
          pendingPermissionRequest = -1;
          pendingTrackIndex = -1;
        }
        break;
    }
    super.onActivityResult(requestCode, resultCode, data);
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }

  @Override
  public void onClick(View v) {
    if (v != null) {
      switch (v.getId()) {
        // Hands the playlist to the service and plays from its current index, or from 0 without a
        // playlist.
        case R.id.play:
          if (audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;

            Intent intent = new Intent(audioService.getActionPlay(), null, this, audioService.getClass());
            int trackIndex = 0;
            if (playlist != null) {
              trackIndex = playlist.getCurrentIndex();
            }
            intent.putExtra("com.mivorio.dev377547.app659475.extra.TRACK_INDEX", trackIndex);
            intent.putExtra("com.mivorio.dev377547.app659475.extra.PLAYER_TYPE", 2);
            startService(intent);

            getEventName();
            getActivityTitleForAnalytics();
          }
          break;

        case R.id.pause:
          if (audioService != null) {
            startService(new Intent(audioService.getActionPause(), null, this, audioService.getClass()));
          }
          break;

        case R.id.stop:
          if (audioService != null) {
            startService(new Intent(audioService.getActionStop(), null, this, audioService.getClass()));
          }
          break;

        // When the service is playing this playlist, the step is sent to the service. Otherwise
        // only the playlist's own cursor moves and the list is redrawn to show it.
        case R.id.prev:
          if (isPlayingThisPlaylist()) {
            startService(new Intent(audioService.getActionPrevious(), null, this,
                    audioService.getClass()));
          } else if (playlist != null) {
            playlist.previous();
            RecyclerView.Adapter a = recyclerView.getAdapter();
            if (a != null) {
              a.notifyDataSetChanged();
            }
          } else {
            Toast.makeText(Podcast39065.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
          }
          break;

        case R.id.next:
          if (isPlayingThisPlaylist()) {
            startService(new Intent(audioService.getActionNext(), null, this,
                    audioService.getClass()));
          } else if (playlist != null) {
            playlist.next(Playlist.AdvanceMode.MANUAL);
            RecyclerView.Adapter a = recyclerView.getAdapter();
            if (a != null) {
              a.notifyDataSetChanged();
            }
          } else {
            Toast.makeText(Podcast39065.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
          }
          break;

        case R.id.indicator_shuffle:
        {
          Playlist.PlayOrder playOrder = getPlayOrder();
          if (playOrder == Playlist.PlayOrder.SEQUENTIAL) {
            getString(R.string.audio_shuffle_is_on);
          } else {
            getString(R.string.audio_shuffle_is_off);
          }
          break;
        }

        // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, showing a toast for each step.
        case R.id.indicator_repeat:
        {
          Playlist.RepeatMode repeatMode = (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
          switch (repeatMode) {
            case OFF:
              repeatMode = Playlist.RepeatMode.ONE_TRACK;
              setRepeatMode(repeatMode, getString(R.string.repeating_current_song));
              break;
            case ONE_TRACK:
              repeatMode = Playlist.RepeatMode.ALL_TRACKS;
              setRepeatMode(repeatMode, getString(R.string.repeating_all_songs));
              break;
            case ALL_TRACKS:
              repeatMode = Playlist.RepeatMode.OFF;
              setRepeatMode(repeatMode, getString(R.string.repeat_is_off));
              break;
          }
          break;
        }
      }
    }
  }

  /**
   * Writes the mode to the service, to the playlist and to the REPEAT_MODE preference, in that
   * order; each step is skipped when its target is missing.
   */
  private void setRepeatMode(@NonNull final Playlist.RepeatMode mode, @Nullable final String message) {
    if (audioService != null) {
      audioService.setRepeatMode(mode);
    }
    if (playlist != null) {
      playlist.repeatMode = mode;
    }
    // This preferences file name is shared by name, so the stored mode can be read under the same
    // name elsewhere.
    SharedPreferences settings = getSharedPreferences("com.mivorio.dev377547.app659475.SoundBoardActivity", MODE_PRIVATE);
    if (settings != null) {
      SharedPreferences.Editor editor = settings.edit();
      if (editor != null) {
        editor.putString("REPEAT_MODE", mode.name());
        editor.commit();
      }
    }
    if (message != null && message.length() > 0) {
      // One Toast is kept and only its text changed, so quick taps replace the message and do not
      // stack.
      if (toast == null) {
        toast = Toast.makeText(Podcast39065.this, "", Toast.LENGTH_SHORT);
      }
      toast.setText(message);
      toast.show();
    }
  }

  /**
   * The item id is the track index and the group id is the action, as set up in populateTrackMenu.
   * Handled groups return true, and unknown groups or an id of -1 go to the superclass.
   */
  @Override
  public boolean onContextItemSelected(MenuItem item) {
    final int id = item.getItemId();
    if (id != -1) {
      final int groupId = item.getGroupId();
      Intent intent = null;
      switch (groupId) {
        // Stores the item and opens the progress dialog; onPrepareDialog then starts the right
        // lookup task.
        case CONTEXTMENU_TRACK_INFO:
          if (playlist != null) {
            AudioItem playlistItem = playlist.getItem(id);
            if (playlistItem != null) {
              pendingItem = playlistItem;
              showDialog(DIALOG_GETTING_TRACK_INFO);
            }
          }
          break;

        // Without write-settings permission the system settings screen is asked for first, and
        // onActivityResult continues from there.
        case CONTEXTMENU_RINGTONE:
          if (canSetRingtone) {
            if (canWriteSettings()) {
              setRingtoneWithPermission(CONTEXTMENU_RINGTONE, id);
            } else {
              requestWriteSettingsPermission(CONTEXTMENU_RINGTONE, id);
            }
          }
          break;

        case CONTEXTMENU_NOTIFICATION:
          if (canSetNotification) {
            if (canWriteSettings()) {
              setRingtoneWithPermission(CONTEXTMENU_NOTIFICATION, id);
            } else {
              requestWriteSettingsPermission(CONTEXTMENU_NOTIFICATION, id);
            }
          }
          break;

        case CONTEXTMENU_ALARM:
          if (canSetAlarm) {
            if (canWriteSettings()) {
              setRingtoneWithPermission(CONTEXTMENU_ALARM, id);
            } else {
              requestWriteSettingsPermission(CONTEXTMENU_ALARM, id);
            }
          }
          break;

        case CONTEXTMENU_SHARE:
          // Uses the same text builder as the menu share; when it comes out empty the app name is
          // used instead.
          if (shareInContextMenu) {
            // A null intent means we weren't able to get the track details, in which case we won't
            // do anything.
            if (playlist != null) {
              AudioItem p = playlist.getItem(id);
              if (p != null) {
                String nowPlayingText = buildNowPlayingText(p);
                if (nowPlayingText.length() == 0) {
                  nowPlayingText = getString(R.string.listening_to,
                          ActivityIdResolver.getAppName(this, themeColor));
                }
                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
              } else {
                Toast.makeText(Podcast39065.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
              }
            } else {
              Toast.makeText(Podcast39065.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
            if (intent != null) {
              startActivity(intent);
            }
          }
          break;

        case CONTEXTMENU_DOWNLOAD_AND_PLAY:
          // Only remote, non-live items are downloaded. The pending play intent lets playback
          // start once the download finishes, either through the bound cache service or through a
          // DOWNLOAD intent that starts the service with the AUTOPLAY extras.
          if (playlist != null) {
            AudioItem playlistItem = playlist.getItem(id);
            if (playlistItem != null && playlistItem.isRemote() && !playlistItem.type.isLiveStream()) {
              int requestCode = RequestCodes.nextCode();
              PendingIntent pendingIntent = createPlayPendingIntent(this, playlist, id, playlistItem.title, requestCode);
              if (pendingIntent != null) {
                if (cacheService != null) {
                  cacheService.startDownload(playlistItem.uri, false, true, pendingIntent);
                } else {
                  intent = new Intent("com.mivorio.dev377547.app659475.AudioCache.action.DOWNLOAD", null,
                          getApplicationContext(), AudioCacheService.class);
                  intent.putExtra("com.mivorio.dev377547.app659475.extra.FROM_URI", playlistItem.uri);
                  intent.putExtra("com.mivorio.dev377547.app659475.extra.AUTOPLAY", true);
                  intent.putExtra("com.mivorio.dev377547.app659475.extra.AUTOPLAY_INTENT", pendingIntent);
                  startService(intent);
                }
                getEventName();
                getActivityTitleForAnalytics();
              } else {
                Toast.makeText(Podcast39065.this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
              }
            }
          }
          break;

        // The same checks as download-and-play, but AUTOPLAY is false and no play intent is sent.
        case CONTEXTMENU_DOWNLOAD:
          if (playlist != null) {
            AudioItem p = playlist.getItem(id);
            if (p != null && p.isRemote() && !p.type.isLiveStream()) {
              if (cacheService != null) {
                cacheService.downloadFile(p.uri, false);
              } else {
                intent = new Intent("com.mivorio.dev377547.app659475.AudioCache.action.DOWNLOAD", null,
                        getApplicationContext(), AudioCacheService.class);
                intent.putExtra("com.mivorio.dev377547.app659475.extra.FROM_URI", p.uri);
                intent.putExtra("com.mivorio.dev377547.app659475.extra.AUTOPLAY", false);
                startService(intent);
              }
            }
          }
          break;

        // Needs a bound cache service; without one the selection is ignored.
        case CONTEXTMENU_CANCEL_DOWNLOAD:
          if (playlist != null && cacheService != null) {
            AudioItem p = playlist.getItem(id);
            if (p != null) {
              cacheService.cancelDownload(p.uri);
            }
          }
          break;

        // Stream and Play both go through playTrackAt, which resumes from any saved cache
        // progress.
        case CONTEXTMENU_STREAM:
        case CONTEXTMENU_PLAY:
          playTrackAt(id);
          getEventName();
          getActivityTitleForAnalytics();
          break;

        // Pause and Stop act only when the service is playing this playlist and the chosen row is
        // its current track.
        case CONTEXTMENU_PAUSE:
          boolean isPlayingThis = (audioService != null && playlist != null
                                 && playlist.isSamePlaylist(audioService.getPlaylist())
                                 && playlist.isCurrentIndex(id));
          if (isPlayingThis) {
            audioService.playerType = 2;
            audioService.setUseCache(true);
            intent = new Intent(audioService.getActionPause(), null, this,
                                audioService.getClass());
            startService(intent);
          }
          break;

        case CONTEXTMENU_STOP:
          isPlayingThis = (audioService != null && playlist != null &&
                  playlist.isSamePlaylist(audioService.getPlaylist()) &&
                  playlist.isCurrentIndex(id));
          if (isPlayingThis) {
            audioService.playerType = 2;
            audioService.setUseCache(true);
            intent = new Intent(audioService.getActionStop(), null, this,
                                audioService.getClass());
            startService(intent);
          }
          break;

        // For the current track the player seeks to 0 and the saved progress is cleared. For any
        // other track only the saved progress is cleared, which needs the cache service. The list
        // is redrawn only when something changed.
        case CONTEXTMENU_REWIND:
          boolean needProgressUpdate = false;
          if (audioService != null && playlist != null) {
            boolean isCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
            if (isCurrent && playlist.isCurrentIndex(id)) {
              audioService.playerType = 2;
              audioService.setUseCache(true);
              audioService.seekTo(0);
              if (cacheService != null) {
                cacheService.setProgress(playlist.getUri(id), 0);
              }
              needProgressUpdate = true;
            } else if (cacheService != null) {
              cacheService.setProgress(playlist.getUri(id), 0);
              needProgressUpdate = true;
            }
            if (needProgressUpdate) {
              RecyclerView.Adapter adapter = recyclerView.getAdapter();
              if (adapter != null) {
                adapter.notifyDataSetChanged();
              }
            }
          }
          break;

        // Deletes the cached copy through the bound service, or through a DELETE intent when the
        // service is not bound.
        case CONTEXTMENU_DELETE:
          if (playlist != null) {
            final AudioItem playlistItem = playlist.getItem(id);
            if (playlistItem != null) {
              if (cacheService != null) {
                cacheService.deleteCache(playlistItem.uri);
              } else {
                intent = new Intent("com.mivorio.dev377547.app659475.AudioCache.action.DELETE", null,
                        getApplicationContext(), AudioCacheService.class);
                intent.putExtra("com.mivorio.dev377547.app659475.extra.FROM_URI", playlistItem.uri);
                startService(intent);
              }
            }
          }
          break;

        default:
          return super.onContextItemSelected(item);
      }
      return true;
    }
    return super.onContextItemSelected(item);
  }

  /**
   * Uses managed dialogs: each is built once here and filled again in onPrepareDialog every time
   * it is shown.
   */
  @Override
  protected Dialog onCreateDialog(int id) {
    Dialog dialog;
    switch (id) {
      case DIALOG_TRACK_INFO:
      {
        // Kept in a field so onPrepareDialog can fill it and onSaveInstanceState can read its
        // scroll offset.
        trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.track_info_dialog_title);
        // Both closing paths clear showingTrackInfo, so a recreation does not reopen the dialog.
        dialog = builder.setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface d, int which) {
            showingTrackInfo = false;
          }
        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface d) {
            showingTrackInfo = false;
          }
        }).create();
        break;
      }

      case DIALOG_GETTING_TRACK_INFO:
      {
        ProgressDialog progressDialog = new ProgressDialog(this);
        dialog = progressDialog;
        progressDialog.setMessage(getString(R.string.getting_track_info));
        progressDialog.setIndeterminate(true);
        // Cancelling stops the lookup and removes the dialog, so the next request builds a fresh
        // one; no task means nothing is cleared.
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface d) {
            if (trackInfoTask != null) {
              trackInfoTask.cancel(true);
              trackInfoTask = null;
              pendingItem = null;
              removeDialog(DIALOG_GETTING_TRACK_INFO);
            }
          }
        });
        break;
      }

      default:
        dialog = super.onCreateDialog(id);
        break;
    }
    return dialog;
  }

  // Loads an ad into the content ad layout once ads may be loaded.
  @Override
  public void onDelayedAdLoad() {
    super.onDelayedAdLoad();
    LinearLayout ad = (LinearLayout)findViewById(R.id.contentAdLayout);
    AdLoader.load(this, ad);
  }

  // -- Expanding the Playlist --------------------------------------------------------------------
  private void expandPlaylistFromResources() {
    Intent intent = new Intent("com.mivorio.dev377547.app659475.Podcast39065.PlaylistManager.action.EXPAND", null,
            getApplicationContext(), Podcast39065_PlaylistManager.class);
    Playlist.Builder builder = new Playlist.Builder(this);
    builder.name          = "Podcast39065/podcast_playlist_0";
    builder.sortMode      = Playlist.SortMode.MANUAL;
    builder.playOrder     = getPlayOrder();
    builder.repeatMode    = Playlist.RepeatMode.OFF;
    builder.episodeActivity = "com.mivorio.dev377547.app659475.Podcast39065_Episode";
    Podcast39065_PlaylistManager.setCurrentPlaylist(builder.build());
    intent.putExtra("com.mivorio.dev377547.app659475.PlaylistManager.extra.FILES_RES_ID",
            R.array.Podcast39065_track_files);
    intent.putExtra("com.mivorio.dev377547.app659475.PlaylistManager.extra.TITLES_RES_ID",
            R.array.Podcast39065_track_titles);
    intent.putExtra("com.mivorio.dev377547.app659475.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
            R.array.Podcast39065_track_descriptions);
    intent.putExtra("com.mivorio.dev377547.app659475.PlaylistManager.extra.TRACK_TYPES_RES_ID",
            R.array.Podcast39065_track_types);
    intent.putExtra("com.mivorio.dev377547.app659475.PlaylistManager.extra.FILENAME", "Podcast39065_playlist.json");
    intent.putExtra("com.mivorio.dev377547.app659475.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(intent);

    startRefreshAnimation();
  }

  @Override
  public void onPause() {
    super.onPause();

    saveListState();
    configRetained = false;
  }

  @Override
  protected void onPrepareDialog(int id, Dialog dialog) {
    super.onPrepareDialog(id, dialog);
    switch (id) {
      case DIALOG_TRACK_INFO:
        if (showingTrackInfo && trackInfoView != null) {
          TextView tv = (TextView)trackInfoView.findViewById(R.id.title_text);
          if (tv != null) {
            // A missing title is replaced by a placeholder string rather than hidden.
            String title = trackInfoTitle;
            if (title == null || title.length() == 0) {
              title = getString(R.string.track_has_no_title);
            }
            tv.setText(title);
          }

          View separator = trackInfoView.findViewById(R.id.artist_heading);
          View line = trackInfoView.findViewById(R.id.artist_line);
          tv = (TextView) trackInfoView.findViewById(R.id.artist_text);
          if (trackInfoArtist == null || trackInfoArtist.length() == 0) {
            if (separator != null)  { separator.setVisibility(View.GONE); }
            if (line != null)       { line.setVisibility(View.GONE); }
            if (tv != null)         {
              tv.setVisibility(View.GONE);
            }
          } else {
            if (separator != null)  { separator.setVisibility(View.VISIBLE); }
            if (line != null)       { line.setVisibility(View.VISIBLE); }
            if (tv != null)         {
              tv.setText(trackInfoArtist);
              tv.setVisibility(View.VISIBLE);
            }
          }

          separator = trackInfoView.findViewById(R.id.album_heading);
          line = trackInfoView.findViewById(R.id.album_line);
          tv = (TextView) trackInfoView.findViewById(R.id.album_text);
          if (trackInfoAlbum == null || trackInfoAlbum.length() == 0) {
            if (separator != null)  { separator.setVisibility(View.GONE); }
            if (line != null)       { line.setVisibility(View.GONE); }
            if (tv != null)         { tv.setVisibility(View.GONE); }
          } else {
            if (separator != null)  { separator.setVisibility(View.VISIBLE); }
            if (line != null)       { line.setVisibility(View.VISIBLE); }
            if (tv != null)         {
              tv.setText(trackInfoAlbum);
              tv.setVisibility(View.VISIBLE);
            }
          }

          separator = trackInfoView.findViewById(R.id.year_heading);
          line = trackInfoView.findViewById(R.id.year_line);
          tv = (TextView) trackInfoView.findViewById(R.id.year_text);
          if (trackInfoYear == null || trackInfoYear.length() == 0) {
            if (separator != null)  { separator.setVisibility(View.GONE); }
            if (line != null)       { line.setVisibility(View.GONE); }
            if (tv != null)         {
              tv.setVisibility(View.GONE);
            }
          } else {
            if (separator != null)  { separator.setVisibility(View.VISIBLE); }
            if (line != null)       { line.setVisibility(View.VISIBLE); }
            if (tv != null)         {
              tv.setText(trackInfoYear);
              tv.setVisibility(View.VISIBLE);
            }
          }

          separator = trackInfoView.findViewById(R.id.shoutcast_heading);
          line = trackInfoView.findViewById(R.id.shoutcast_line);
          tv = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
          if (trackInfoShoutcast == null || trackInfoShoutcast.length() == 0) {
            if (separator != null)  { separator.setVisibility(View.GONE); }
            if (line != null)       { line.setVisibility(View.GONE); }
            if (tv != null)         {
              tv.setVisibility(View.GONE);
            }
          } else {
            if (separator != null)  { separator.setVisibility(View.VISIBLE); }
            if (line != null)       { line.setVisibility(View.VISIBLE); }
            if (tv != null)         {
              tv.setText(trackInfoShoutcast);
              tv.setVisibility(View.VISIBLE);
            }
          }

          separator = trackInfoView.findViewById(R.id.description_heading);
          line = trackInfoView.findViewById(R.id.description_line);
          tv = (TextView) trackInfoView.findViewById(R.id.description_text);
          if (trackInfoDescription == null || trackInfoDescription.length() == 0) {
            if (separator != null)  { separator.setVisibility(View.GONE); }
            if (line != null)       { line.setVisibility(View.GONE); }
            if (tv != null)         {
              tv.setVisibility(View.GONE);
            }
          } else {
            if (separator != null)  { separator.setVisibility(View.VISIBLE); }
            if (line != null)       { line.setVisibility(View.VISIBLE); }
            if (tv != null)         {
              tv.setText(trackInfoDescription);
              tv.setVisibility(View.VISIBLE);

              // The scroll is posted so it runs after layout, when the saved offset can be
              // reached.
              final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
              if (scrollView != null) {
                scrollView.post(new Runnable() {
                  @Override
                  public void run() {
                    scrollView.scrollTo(0, trackInfoScrollY);
                  }
                });
              }
            }
          }
        }
        break;

      case DIALOG_GETTING_TRACK_INFO:
        // Picks the lookup for the pending item. A live stream gets a stream stats task, unless
        // its uri is the last one whose stats came back empty. An asset is read through an
        // AssetTagTask, and any other item through a UrlTagTask on its uri.
        final AudioItem ref = pendingItem;
        if (ref != null) {
          if (ref.type.isLiveStream()) {
            if (hasNewBadHtml(ref.uri)) {
              pendingItem = ref;
              StreamStatsTask.Listener cb = new StreamStatsTask.Listener() {
                @Override
                public void onStatsLoaded(StreamStats stats) {
                  showTrackInfo(ref, stats);
                }
              };
              StreamStatsTask task = new StreamStatsTask(cb);
              trackInfoTask = task;
              task.execute(ref.uri);
            } else {
              showTrackInfo(ref, StreamStats.empty());
            }
          } else {
            pendingItem = ref;
            TrackInfoTask.Listener cb = new TrackInfoTask.Listener() {
              @Override
              public void onTrackInfoLoaded(Object info) {
                // The loaded tag info is not used; the dialog shows the item's own title and
                // description, as with null stats.
                showTrackInfo(ref, null);
              }
            };
            if (ref.isAsset()) {
              AssetTagTask task = new AssetTagTask(cb);
              trackInfoTask = task;
              try {
                String uri = ref.uri;
                String folder = playlist.folder;
                // Assets live under the playlist folder when it is set; example: folder "pod" and
                // uri "ep1.mp3" give "pod/ep1.mp3".
                String path = uri;
                if (folder != null && !"".equals(folder)) {
                  path = folder + "/" + uri;
                }
                AssetFileDescriptor afd = getAssets().openFd(path);
                task.execute(afd);
              } catch (IOException ex) {
                ex.printStackTrace();
                trackInfoTask = null;
                pendingItem = null;
                if (handler != null) {
                  handler.post(new Runnable() {
                    @Override
                    public void run() {
                      showTrackInfo(ref, null);
                    }
                  });
                }
              }
            } else {
              UrlTagTask task = new UrlTagTask(cb);
              trackInfoTask = task;
              task.execute(ref.uri);
            }
          }
        } else {
          if (handler != null) {
            handler.post(new Runnable() {
              @Override
              public void run() {
                removeDialog(DIALOG_GETTING_TRACK_INFO);
              }
            });
          }
        }
        break;
    }
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.podcast_list_options_menu, menu);

    // Share stays on the toolbar with its icon when enabled and is removed otherwise.
    if (shareMenuEnabled) {
      MenuItem shareItem = menu.findItem(R.id.share);
      if (shareItem != null) {
        shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        shareItem.setIcon(R.drawable.ic_share_black_24dp);
      }
    } else {
      menu.removeItem(R.id.share);
    }

    // The refresh item exists only for expandable playlists. A spinner requested before the menu
    // was built starts here.
    if (needRefreshAction) {
      refreshMenuItem = menu.findItem(R.id.refresh);
      if (startProgressWhenReady) {
        startRefreshAnimation();
      }
    } else {
      refreshMenuItem = null;
      menu.removeItem(R.id.refresh);
    }

    // Calls a superclass overload that takes the inflater.
    return super.onCreateOptionsMenu(inflater, menu, true);
  }

  @Override
  public void onDestroy() {
    if (trackInfoTask != null) {
      trackInfoTask.cancel(true);
      trackInfoTask = null;
    }
    pendingItem = null;
    audioService = null;
    super.onDestroy();
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean handled = false;
    int id = item.getItemId();
    Intent intent = null;
    switch (id) {
      case R.id.refresh:
        // Saves the list position before expanding, so restoreScrollPosition can return to it when
        // the new playlist arrives.
        saveListState();
        expandPlaylistFromResources();
        getEventName();
        getActivityTitleForAnalytics();
        handled = true;
        break;

      case R.id.share:
      {
        String nowPlayingText = "";
        // While the service is active, the share text is its now-playing text, unless that is the
        // no_track placeholder, followed by the current item's uri. Example: "Ep 4" gives
        // listening_to("Ep 4") + " " + uri. Otherwise the playlist's current item is used, and the
        // app name when both give nothing.
        if (audioService != null && audioService.isActive()) {
          String title = audioService.getNowPlayingText();
          if (title != null && title.length() > 0 &&
                  !title.equals(getString(R.string.no_track))) {
            title = getString(R.string.listening_to, title);
            nowPlayingText = title;
          }
          AudioItem p = audioService.getCurrentItem();
          if (p != null) {
            if (nowPlayingText.length() > 0) {
              nowPlayingText += " ";
            }
            nowPlayingText += p.uri;
          }
        } else if (playlist != null) {
          int trackIndex = playlist.getCurrentIndex();
          if (trackIndex != -1) {
            nowPlayingText = buildNowPlayingText(playlist.getCurrentItem());
          }
        }
        if (nowPlayingText.length() == 0) {
          nowPlayingText = getString(R.string.listening_to,
                  ActivityIdResolver.getAppName(this, themeColor));
        }
        intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
        handled = true;
      }
      break;

      // Opens the episode screen only for the track the service is playing from this playlist;
      // otherwise a toast says there is none.
      case R.id.goto_current_track:
        int trackIndex = -1;
        if (playlist != null && audioService != null) {
          boolean isCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
          if (isCurrent) {
            trackIndex = playlist.getCurrentIndex();
          }
        }
        if (trackIndex != -1) {
          intent = new Intent(this, Podcast39065_Episode.class);
          intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
          intent.putExtra("TRACK_INDEX", trackIndex);
          Podcast39065_PlaylistManager.setCurrentPlaylist(playlist);
        } else {
          Toast.makeText(Podcast39065.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        }
        handled = true;
        break;

      case R.id.stop:
        if (audioService != null) {
          startService(new Intent(audioService.getActionStop(), null, this, audioService.getClass()));
        }
        handled = true;
        break;

      // The menu repeat choices set the mode without a toast and count as handled only when a
      // playlist exists.
      case R.id.repeat_mode_off:
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.OFF, null);
          handled = true;
        }
        break;

      case R.id.repeat_mode_single:
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
          handled = true;
        }
        break;

      case R.id.repeat_mode_all:
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
          handled = true;
        }
        break;

      case R.id.shuffle_mode_off:
      case R.id.shuffle_mode_on:
        break;

      case R.id.preferences:
        intent = new Intent(this, PodcastPreferences.class);
        handled = true;
        break;
    }
    // All branches that build an intent share this single launch.
    if (intent != null) {
      startActivity(intent);
    }
    return handled || super.onOptionsItemSelected(item);
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);

    AudioItem ref = pendingItem;
    if (ref != null) {
      outState.putParcelable("GettingTrackInfo", ref);
    }

    outState.putString("LastBad7Html", lastBadHtml);

    outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
    // The scroll offset is read from the live dialog view only while it is showing; otherwise the
    // last stored value is written.
    if (showingTrackInfo) {
      if (trackInfoView != null) {
        View scrollView = trackInfoView.findViewById(R.id.scrollview);
        if (scrollView != null) {
          trackInfoScrollY = scrollView.getScrollY();
          outState.putInt("TrackInfoScrollY", trackInfoScrollY);
        }
      }
    }
    outState.putString("TrackInfoTitle", trackInfoTitle);
    outState.putString("TrackInfoAlbum", trackInfoAlbum);
    outState.putString("TrackInfoArtist", trackInfoArtist);
    outState.putString("TrackInfoYear", trackInfoYear);
    outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
    outState.putString("TrackInfoDescription", trackInfoDescription);

    outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
    outState.putBoolean("NeedRefreshAction", needRefreshAction);
    outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

    outState.putString("StatusText", statusText);
  }

  @Override
  public void onStart() {
    super.onStart();
    playbackSource = PodcastPreferences.getPlayMode(this);

    if (!audioBound && !audioBindRequested) {
      audioBindRequested = true;
      Intent startIntent = new Intent("com.mivorio.dev377547.app659475.audio.action.START", null, this,
              AudioService.class);
      startIntent.putExtra("com.mivorio.dev377547.app659475.extra.PLAYER_TYPE", 2);
      bindService(startIntent, audioConnection, BIND_AUTO_CREATE);
    }

    // The cache service is also started, so it keeps running after onStop unbinds. When it is
    // already bound, the current cache is selected and this screen's cache file merged again.
    if (!cacheBound && !cacheBindRequested) {
      cacheBindRequested = true;
      Intent intent = new Intent("com.mivorio.dev377547.app659475.AudioCache.action.START", null,
              getApplicationContext(), AudioCacheService.class);
      startService(intent);
      bindService(intent, cacheConnection, BIND_AUTO_CREATE | BIND_IMPORTANT);
    } else {
      if (cacheBound && cacheService != null) {
        cacheService.setCurrentCache("audio_cache.dat");
        cacheService.mergeCacheFile("Podcast39065_cache.dat");
      }
    }

    // Each filter adds CATEGORY_DEFAULT, so only broadcasts that carry a category this filter
    // accepts are delivered.
    if (cacheReceiver == null) {
      IntentFilter intentFilter = new IntentFilter("com.mivorio.dev377547.app659475.AudioCache.broadcast.DOWNLOADED");
      intentFilter.addAction("com.mivorio.dev377547.app659475.AudioCache.broadcast.STATUS_CHANGE");
      intentFilter.addAction("com.mivorio.dev377547.app659475.AudioCache.broadcast.ALREADY_IN_CACHE");
      intentFilter.addAction("com.mivorio.dev377547.app659475.AudioCache.broadcast.DELETED");
      intentFilter.addAction("com.mivorio.dev377547.app659475.AudioCache.broadcast.LOADED");
      intentFilter.addAction("com.mivorio.dev377547.app659475.AudioCache.broadcast.CANCELLED");
      intentFilter.addAction("com.mivorio.dev377547.app659475.AudioCache.broadcast.ERROR");
      intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
      cacheReceiver = new AudioCacheServiceReceiver();
      localBroadcastManager.registerReceiver(cacheReceiver, intentFilter);
    }

    if (audioServiceReceiver == null) {
      IntentFilter intentFilter = new IntentFilter("com.mivorio.dev377547.app659475.broadcast.STATE_CHANGED");
      intentFilter.addAction("com.mivorio.dev377547.app659475.broadcast.NOW_PLAYING_TEXT_CHANGED");
      intentFilter.addAction("com.mivorio.dev377547.app659475.broadcast.POSITION_CHANGED");
      intentFilter.addAction("com.mivorio.dev377547.app659475.broadcast.TRACK_CHANGED");
      intentFilter.addAction("com.mivorio.dev377547.app659475.broadcast.ERROR");
      intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
      audioServiceReceiver = new AudioServiceReceiver();
      localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
    }

    if (ringtoneReceiver == null) {
      IntentFilter intentFilter = new IntentFilter("com.mivorio.dev377547.app659475.SetRingtoneService.RINGTONE_SET");
      intentFilter.addAction("com.mivorio.dev377547.app659475.SetRingtoneService.ERROR");
      intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
      ringtoneReceiver = new SetRingtoneReceiver();
      localBroadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
    }

    if (playlistReceiver == null) {
      final IntentFilter intentFilter = new IntentFilter(
              "com.mivorio.dev377547.app659475.Podcast39065.PlaylistManager.broadcast.PLAYLIST_LOADED");
      intentFilter.addAction("com.mivorio.dev377547.app659475.Podcast39065.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      intentFilter.addAction("com.mivorio.dev377547.app659475.Podcast39065.PlaylistManager.broadcast.PLAYLIST_SAVED");
      intentFilter.addAction("com.mivorio.dev377547.app659475.Podcast39065.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      intentFilter.addAction("com.mivorio.dev377547.app659475.Podcast39065.PlaylistManager.broadcast.ERROR");
      intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
      playlistReceiver = new PlaylistManagerReceiver();
      localBroadcastManager.registerReceiver(playlistReceiver, intentFilter);
    }
  }

  // -- When activity is possibly disconnecting but not necessarily permanently -------------------
  @Override
  public void onStop() {
    super.onStop();

    // Saving is skipped while the manager is already saving or expanding.
    if (playlistExpandable && !Podcast39065_PlaylistManager.isSavingOrExpanding(this)) {
      savePlaylist();
    }
    if (syncTask != null) {
      syncTask.cancel(true);
      syncTask = null;
    }
    if (audioBound) {
      unbindService(audioConnection);
      audioBound = false;
      audioBindRequested = false;
    }
    // The adapter loses its cache controller before the cache service is unbound, so it does not
    // query the service after that.
    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
    if (adapter != null) {
      adapter.setCacheController(null);
    }
    // The cache is saved while the service reference is still held; it is nulled only after the
    // unbind below.
    AudioCacheService.requestCacheSave(this, cacheService);
    if (cacheBound) {
      unbindService(cacheConnection);
      cacheBound = false;
      cacheBindRequested = false;
      cacheService = null;
    }

    if (cacheReceiver != null) {
      localBroadcastManager.unregisterReceiver(cacheReceiver);
      cacheReceiver = null;
    }
    if (audioServiceReceiver != null) {
      localBroadcastManager.unregisterReceiver(audioServiceReceiver);
      audioServiceReceiver = null;
    }
    if (ringtoneReceiver != null) {
      localBroadcastManager.unregisterReceiver(ringtoneReceiver);
      ringtoneReceiver = null;
    }
    if (playlistReceiver != null) {
      localBroadcastManager.unregisterReceiver(playlistReceiver);
      playlistReceiver = null;
    }
    // Views are looked up again on next use by setTrackTitle, setTimeText and the position updates.
    titleView = null;
    // Clearing these forces setTrackTitle, setTimeText and the position broadcast to look the
    // views up again on next use.
    seekBar = null;

    stopRefreshAnimation();
  }

  // Brings the cache state of the playlist's tracks up to date
  final class CacheSyncTask extends AsyncTask {
    public CacheSyncTask() {}

    @Override
    protected void onCancelled() {
    }

    @Override
    protected Boolean doInBackground(Object[] objects) {
      // Takes local copies so a field that changes during the loop does not switch objects part
      // way.
      Playlist playlist = Podcast39065.this.playlist;
      AudioCacheService cacheService = Podcast39065.this.cacheService;
      boolean updateUi = false;

      if (playlist != null && cacheService != null) {
        String state = Environment.getExternalStorageState();
        // Read-only storage counts as available, since only the existence of the cached files is
        // checked.
        boolean externalStorageAvailable = Environment.MEDIA_MOUNTED.equals(state) ||
                Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);
        boolean networkAvailable = NetworkUtil.isAvailable();
        if (audioService != null) {
          boolean isPlayingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
          // When the service plays another playlist, the empty item stands in for the active
          // track, so no track here matches it.
          AudioItem activeTrack = (isPlayingThisPlaylist) ? audioService.getCurrentItem() : AudioItem.empty();
          int trackIndex = 0;
          int trackCount = playlist.size();
          while ((trackIndex < trackCount) && (!isCancelled())) {
            AudioItem trackInfo = playlist.getItem(trackIndex++);
            if (trackInfo != null) {
              String itemUri = trackInfo.uri;
              boolean isActiveTrack = trackInfo.isSameAs(activeTrack);
              // Per cached entry: a kept file that is gone loses its keep flag; an unkept
              // DOWNLOADED entry becomes kept if its file exists and NONE if not.
              if (cacheService.hasCacheEntry(itemUri)) {
                boolean unload = false;
                CacheItem cacheItem = cacheService.getCacheItem(itemUri);
                if (cacheItem.keepCached) {
                  boolean cachedFileAvailable = (externalStorageAvailable && hasCachedFile(itemUri));
                  unload = !cachedFileAvailable;
                  if (unload) {
                    cacheService.setKeepCached(itemUri, false);
                    updateUi = true;
                  }
                } else {
                  if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                    boolean cachedFileAvailable = (externalStorageAvailable && hasCachedFile(itemUri));
                    if (cachedFileAvailable) {
                      cacheService.setKeepCached(itemUri, true);
                    } else {
                      cacheService.setStatus(itemUri, CacheItem.CacheState.NONE);
                    }
                    updateUi = true;
                  }
                }
                CacheItem.CacheState cacheState = cacheItem.state;
                // A queued remote, non-live track is downloaded again only when the network is up.
                // A track marked PLAYING or STREAMING that is not the active one goes back to
                // STOPPED.
                if (networkAvailable && (cacheState == CacheItem.CacheState.QUEUED)) {
                  if (trackInfo.isRemote() && !trackInfo.type.isLiveStream()) {
                    cacheService.downloadFile(trackInfo.uri, false);
                  }
                } else if ((cacheState == CacheItem.CacheState.PLAYING) || (cacheState == CacheItem.CacheState.STREAMING)) {
                  if (!isPlayingThisPlaylist || !isActiveTrack) {
                    cacheService.setStatus(itemUri, CacheItem.CacheState.STOPPED);
                    updateUi = true;
                  }
                }
              }
              // The active track's status is set from the player: STREAMING or PLAYING while it
              // plays, PAUSED while paused, and left unchanged when stopped.
              if (isPlayingThisPlaylist && isActiveTrack) {
                if (audioService.isPlaying()) {
                  cacheService.setStatus(itemUri, audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
                  updateUi = true;
                } else if (audioService.isPaused()) {
                  cacheService.setStatus(itemUri, CacheItem.CacheState.PAUSED);
                  updateUi = true;
                }
              }
            }
          }
        } else {
          // With no audio service only the file checks run; queued, playing and active states are
          // left as they are.
          for (int trackIndex = 0, trackCount = playlist.size(); (trackIndex < trackCount) && (!isCancelled()); ) {
            AudioItem trackInfo = playlist.getItem(trackIndex++);
            if (trackInfo != null) {
              String itemUri = trackInfo.uri;
              if (cacheService.hasCacheEntry(itemUri)) {
                boolean unload = false;
                CacheItem cacheItem = cacheService.getCacheItem(itemUri);
                if (cacheItem.keepCached) {
                  boolean cachedFileAvailable = externalStorageAvailable && hasCachedFile(itemUri);
                  unload = !cachedFileAvailable;
                  if (unload) {
                    cacheService.setKeepCached(itemUri, false);
                    updateUi = true;
                  }
                } else {
                  if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                    boolean cachedFileAvailable = externalStorageAvailable && hasCachedFile(itemUri);
                    if (cachedFileAvailable) {
                      cacheService.setKeepCached(itemUri, true);
                    } else {
                      cacheService.setStatus(itemUri, CacheItem.CacheState.NONE);
                    }
                    updateUi = true;
                  }
                }
              }
            }
          }
        }
      }
      return updateUi;
    }

    @Override
    protected void onPostExecute(Object o) {
      boolean updateUi = (Boolean)o;
      if (!isCancelled() && updateUi && (recyclerView != null)) {
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
    }
  }

  // Returns true if the file the cache service keeps for the given source URI exists.
  private boolean hasCachedFile(final String url) {
    if (cacheService != null && url != null && url.length() > 0) {
      return new File(cacheService.getCacheFilePath(url)).exists();
    }
    return false;
  }

  @Override
  protected boolean getHandleCustomWindowColor() {
    return false;
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    MenuItem item;
    item = menu.findItem(R.id.goto_current_track);
    if (item != null) {
      item.setVisible(playlist != null && audioService != null &&
                      playlist.isSamePlaylist(audioService.getPlaylist()) && (playlist.getCurrentIndex() != -1));
    }
    return super.onPrepareOptionsMenu(menu);
  }

  // -- Handling permission requests/responses for context menu options ---------------------------
  @Override
  public void onRequestPermissionsResult(final int requestCode, final String[] permissions,
                                         final int[] grantResults) {
    switch(requestCode) {
      case MY_PERMISSION_REQUEST_WRITE_FOR_RINGTONE:
        if (grantResults.length > 0 &&
                grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setAudioAs(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
        }
        break;
      case MY_PERMISSION_REQUEST_WRITE_FOR_NOTIFICATION:
        if (grantResults.length > 0 &&
                grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setAudioAs(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
        }
        break;
      case MY_PERMISSION_REQUEST_WRITE_FOR_ALARM:
        if (grantResults.length > 0 &&
                grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setAudioAs(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
        }
        break;
      default:
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        break;
    }
    pendingPermissionRequest = -1;
    pendingTrackIndex = -1;
  }

  @Override
  protected void onRestart() {
    super.onRestart();

    if (playlistExpandable) {
      AdLoader.resetInterstitial();
      final PlaylistStatus status = Podcast39065_PlaylistManager.readStatus(this);
      if (status == PlaylistStatus.EXPANDED) {
        expandPlaylistFromResources();
      } else if (status == PlaylistStatus.SAVED) {
        // Only a playlist saved within the last day is reloaded. An EXPANDED status reruns the
        // expansion instead.
        requestPlaylistLoad(DateUtils.DAY_IN_MILLIS);
      }
    }
  }

  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState) {
    super.onRestoreInstanceState(savedInstanceState);
  }

  @Override
  public void onResume() {
    super.onResume();
  }

  @Override
  public Object onRetainCustomNonConfigurationInstance() {
    // Marks that this stop belongs to a configuration change; onPause clears the flag again.
    configRetained = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  @Override
  protected void onToolbarSwatchReady(int iconSwatch, int statusBarSwatch) {
    if (iconSwatch != -1) {
      toolbarSwatch = iconSwatch;
    }
  }

  @Override
  protected void onUserLeaveHint() {
  }

  /**
   * Keeps the list in step with cache service results.
   */
  public class AudioCacheServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      // A status change can affect any row, so the whole list is redrawn.
      if ("com.mivorio.dev377547.app659475.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
        RecyclerView.Adapter a = recyclerView.getAdapter();
        if (a != null) {
          a.notifyDataSetChanged();
        }
      }

      else if ("com.mivorio.dev377547.app659475.AudioCache.broadcast.DOWNLOADED".equals(action) ||
              "com.mivorio.dev377547.app659475.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
        String downloadUri = intent.getStringExtra("com.mivorio.dev377547.app659475.extra.FROM_URI");
        if (downloadUri != null && downloadUri.length() > 0 && playlist != null) {
          playlist.indexOf(downloadUri);
        }
      }

      else if ("com.mivorio.dev377547.app659475.AudioCache.broadcast.DELETED".equals(action)) {
        String downloadUri = intent.getStringExtra("com.mivorio.dev377547.app659475.extra.FROM_URI");
        if (downloadUri != null && downloadUri.length() > 0 && playlist != null) {
          int pos = playlist.indexOf(downloadUri);
          if (pos != -1) {
            Toast.makeText(Podcast39065.this, R.string.downloaded_file_deleted,
                    Toast.LENGTH_LONG).show();
          }
        }
      }

      else if ("com.mivorio.dev377547.app659475.AudioCache.broadcast.LOADED".equals(action)) {
        String filename = intent.getStringExtra("com.mivorio.dev377547.app659475.extra.FILENAME");
        if (filename != null &&
                (filename.equals("audio_cache.dat") ||
                        filename.equals("Podcast39065_cache.dat"))) {
          startCacheSync();
          RecyclerView.Adapter a = recyclerView.getAdapter();
          if (a != null) {
            a.notifyDataSetChanged();
          }
        }
      }

      else if ("com.mivorio.dev377547.app659475.AudioCache.broadcast.CANCELLED".equals(action)) {
      }

      else if ("com.mivorio.dev377547.app659475.AudioCache.broadcast.ERROR".equals(action)) {
        String errorMessage = intent.getStringExtra("com.mivorio.dev377547.app659475.extra.ERROR_MESSAGE");
        if (errorMessage != null && errorMessage.length() > 0) {
          Toast.makeText(Podcast39065.this, errorMessage, Toast.LENGTH_LONG).show();
        }
      }
    }
  }

  /**
   * All player broadcasts are dropped unless the service is playing this playlist.
   */
  public class AudioServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      final String action = intent.getAction();
      // We can ignore status changes for playlists we aren't playing.
      if (!isPlayingThisPlaylist()) {
        return;
      }


      if ("com.mivorio.dev377547.app659475.broadcast.STATE_CHANGED".equals(action)) {
        intent.getStringExtra("com.mivorio.dev377547.app659475.extra.STATE");
        intent.getIntExtra("com.mivorio.dev377547.app659475.extra.PLAYER_TYPE", 0);

        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }

      else if ("com.mivorio.dev377547.app659475.broadcast.POSITION_CHANGED".equals(action)) {
        if (seekBar == null) {
          seekBar = (SeekBar)findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
          int position = intent.getIntExtra("com.mivorio.dev377547.app659475.extra.SEEK_POSITION", 0);
          seekBar.setMax(audioService.getDuration());
          seekBar.setProgress(position);
          setTimeText(formatTime(position));
        }
      }

      else if ("com.mivorio.dev377547.app659475.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
      }

      else if ("com.mivorio.dev377547.app659475.broadcast.TRACK_CHANGED".equals(action)) {
      }

      else if ("com.mivorio.dev377547.app659475.broadcast.ERROR".equals(action)) {
        // Player errors replace the track title text and are saved with it across recreation.
        String errorMessage = intent.getStringExtra("com.mivorio.dev377547.app659475.extra.ERROR_MESSAGE");
        if (errorMessage != null) {
          setTrackTitle(errorMessage);
        }
      }
    }
  }

  @Override
  public void openEpisode(final int episodeIndex) {
    if (episodeIndex < 0) {
      return;
    }
    Intent intent = new Intent(this, Podcast39065_Episode.class);
    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    intent.putExtra("TRACK_INDEX", episodeIndex);
    Podcast39065_PlaylistManager.setCurrentPlaylist(playlist);

    AdLoader.runAfterInterstitial(this, new ActivityStarter(this, intent));
  }

  /**
   * Marks the track as current, then plays it if the adapter has an item at that index and the
   * service is bound. The start intent carries SEEK_TO when the cache service has a saved progress
   * of 0 or more. If the service was unbound, the same intent is used to bind it again.
   */
  private void playTrackAt(final int id) {
    if (playlist != null) {
      playlist.setCurrentIndex(id);
    }
    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
    AudioItem item = null;
    if (adapter != null) {
      item = (AudioItem) adapter.getItem(id);
    }
    if (item != null && audioService != null) {
      audioService.setPlaylist(playlist);
      audioService.playerType = 2;
      audioService.setUseCache(true);

      Intent intent = new Intent(audioService.getActionPlay(), null, this, audioService.getClass());
      intent.putExtra("com.mivorio.dev377547.app659475.extra.TRACK_INDEX", id);
      if (cacheService != null) {
        int progress = cacheService.getProgress(item.uri);
        if (progress >= 0) {
          intent.putExtra("com.mivorio.dev377547.app659475.extra.SEEK_TO", progress);
        }
      }
      startService(intent);

      // Cleared so the next title update finds the view again.
      titleView = null;
      if (!audioBound) {
        audioBindRequested = true;
        bindService(intent, audioConnection, BIND_AUTO_CREATE);
      }
    }
  }

  /**
   * Builds the row's menu from the cache status and the player state. Each entry's group is the
   * action and its item id the track index, which onContextItemSelected relies on. Without a cache
   * service only the header and share are added.
   */
  @Override
  public void populateTrackMenu(ContextMenu menu, int trackIndex) {
    AudioCacheService cacheService = this.cacheService;

    if (playlist != null) {
      if (playlist.isValidIndex(trackIndex)) {
        AudioItem playlistItem = playlist.getItem(trackIndex);
        if (playlistItem != null) {
          menu.setHeaderTitle(playlistItem.title);
        } else {
          menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        if (cacheService != null) {
          // This first branch covers remote, non-local tracks that are not cached yet. Cached or
          // local tracks fall through to the play, pause and delete branch.
          if (playlistItem != null && playlistItem.isRemote() && !playlistItem.isLocalFile()
                  && !cacheService.isFileCached(playlistItem.uri)) {
            String url = playlistItem.uri;
            if (canDownload) {
              boolean canQueue = false;
              if (cacheService != null) {
                CacheItem.CacheState status = cacheService.getStatus(url);
                // A download can be queued unless it is already QUEUED, DOWNLOADING, DOWNLOADED or
                // PLAYING; example: NONE allows it and DOWNLOADING shows Cancel instead.
                canQueue = (status != CacheItem.CacheState.QUEUED) && (status != CacheItem.CacheState.DOWNLOADING) &&
                        (status != CacheItem.CacheState.DOWNLOADED) && (status != CacheItem.CacheState.PLAYING);
              }
              if (canQueue) {
                // Download-and-play is hidden while the track streams, but plain download stays
                // offered.
                if (cacheService.getStatus(playlistItem.uri) != CacheItem.CacheState.STREAMING) {
                  menu.add(CONTEXTMENU_DOWNLOAD_AND_PLAY, trackIndex, 0,
                          R.string.audio_context_menu_download_and_play);
                }
                menu.add(CONTEXTMENU_DOWNLOAD, trackIndex, 0, R.string.audio_context_menu_download);
              }
            }
            boolean isActive = false;
            if (cacheService != null) {
              isActive = (cacheService.getStatus(url) == CacheItem.CacheState.DOWNLOADING);
            }
            if (isActive) {
              menu.add(CONTEXTMENU_CANCEL_DOWNLOAD, trackIndex, 0,
                  R.string.audio_context_menu_cancel_download);
            }

            boolean canStream = false;
            if (cacheService != null) {
              CacheItem.CacheState status = cacheService.getStatus(url);
              // Streaming is offered unless the track is already streaming, downloading,
              // downloaded or playing.
              canStream = (status != CacheItem.CacheState.STREAMING) && (status != CacheItem.CacheState.DOWNLOADING) &&
                              (status != CacheItem.CacheState.DOWNLOADED) && (status != CacheItem.CacheState.PLAYING);
            }
            if (canStream) {
              menu.add(CONTEXTMENU_STREAM, trackIndex, 0, R.string.audio_context_menu_stream);
            }

            // Pause, stop and rewind depend on whether this row is the service's current track;
            // for other rows, Rewind shows only when a saved progress exists.
            isActive = ((audioService != null) && playlist.isSamePlaylist(audioService.getPlaylist()))
                    && playlist.isCurrentIndex(trackIndex);
            if (isActive && audioService.isPlaying()) {
              menu.add(CONTEXTMENU_PAUSE, trackIndex, 0, R.string.audio_context_menu_pause);
            }
            if (isActive && (audioService.isPlaying() || audioService.isPaused())) {
              menu.add(CONTEXTMENU_STOP, trackIndex, 0, R.string.audio_context_menu_stop);
              if (audioService != null && audioService.getCurrentPosition() > 0) {
                menu.add(CONTEXTMENU_REWIND, trackIndex, 0, R.string.audio_context_menu_rewind);
              }
            } else {
              if (cacheService.getProgress(playlistItem.uri) > 0) {
                menu.add(CONTEXTMENU_REWIND, trackIndex, 0, R.string.audio_context_menu_rewind);
              }
            }
          } else {
            boolean isActive = (audioService != null) && playlist.isSamePlaylist(audioService.getPlaylist())
                    && playlist.isCurrentIndex(trackIndex);
            // The cached and local branch reads the player state stored on the playlist, which
            // syncPlaylist copies from the service.
            AudioService.PlayerState state = playlist.playerState;
            // While the track is playing there is no point in offering "Play".
            if (!isActive || (state != AudioService.PlayerState.Playing)) {
              menu.add(CONTEXTMENU_PLAY, trackIndex, 0, R.string.audio_context_menu_play);
            }
            if (isActive) {
              if ((state == AudioService.PlayerState.Playing) || (state == AudioService.PlayerState.Preparing)) {
                menu.add(CONTEXTMENU_PAUSE, trackIndex, 0, R.string.audio_context_menu_pause);
              }
              if (state != AudioService.PlayerState.Stopped) {
                menu.add(CONTEXTMENU_STOP, trackIndex, 0, R.string.audio_context_menu_stop);
              }
              if (audioService != null && audioService.getCurrentPosition() > 0) {
                menu.add(CONTEXTMENU_REWIND, trackIndex, 0, R.string.audio_context_menu_rewind);
              }
            } else {
              if (cacheService.getProgress(playlistItem.uri) > 0) {
                menu.add(CONTEXTMENU_REWIND, trackIndex, 0, R.string.audio_context_menu_rewind);
              }
            }

            // Delete appears only when a cached file exists for the item.
            if (playlistItem != null && cacheService.isFileCached(playlistItem.uri)) {
              menu.add(CONTEXTMENU_DELETE, trackIndex, 0, R.string.audio_context_menu_delete);
            }
          }
        }
        if (shareInContextMenu) {
          menu.add(CONTEXTMENU_SHARE, trackIndex, 0, R.string.audio_context_menu_share);
        }
      }
    }
  }

  // Called by MivorioActivity
  @Override
  protected String getActivityTypeForAnalytics() {
    return "Podcast";
  }

  // Called by MivorioActivity
  @Override
  protected String getActivityTitleForAnalytics() {
    return getString(R.string.Podcast39065_activity_title);
  }

  /**
   * Applies the playlist manager's results to the screen.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if ("com.mivorio.dev377547.app659475.Podcast39065.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
        // Worked out before the playlist is swapped. The service takes the new list only if it has
        // none or is playing the old one, so a service playing another screen's playlist is left
        // alone.
        boolean serviceTakesPlaylist = audioService != null &&
                (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSamePlaylist(playlist));
        Playlist.RepeatMode repeatMode = getRepeatModeDefault();
        Playlist.PlayOrder playOrder = getPlayOrder();
        Playlist newPlaylist = Podcast39065_PlaylistManager.getCurrentPlaylist();
        if (newPlaylist != null) {
          // The manager's playlist replaces the current one, with the default repeat mode and the
          // common play order forced on it.
          playlist = newPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.playOrder = playOrder;
          syncPlaylist(playlist);
          updateRecyclerAdapter();
          // The loaded list is written back to the playlist file through the manager.
          savePlaylist();

          if (serviceTakesPlaylist) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
          }
          supportInvalidateOptionsMenu();
        }
      }

      else if ("com.mivorio.dev377547.app659475.Podcast39065.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
        // Nothing saved, or the saved copy was too old, so the playlist is rebuilt from resources.
        expandPlaylistFromResources();
      }

      else if ("com.mivorio.dev377547.app659475.Podcast39065.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
        boolean serviceTakesPlaylist = audioService != null &&
                (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSamePlaylist(playlist));
        Playlist.RepeatMode repeatMode = getRepeatModeDefault();
        Playlist.PlayOrder playOrder = getPlayOrder();
        Playlist newPlaylist = Podcast39065_PlaylistManager.getCurrentPlaylist();
        if (newPlaylist != null) {
          playlist = newPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.playOrder = playOrder;
          syncPlaylist(playlist);
          updateRecyclerAdapter();

          if (serviceTakesPlaylist) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
          }
          supportInvalidateOptionsMenu();
        }
        stopRefreshAnimation();
      }

      else if ("com.mivorio.dev377547.app659475.Podcast39065.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
      }

      else if ("com.mivorio.dev377547.app659475.Podcast39065.PlaylistManager.broadcast.ERROR".equals(action)) {
        // The status string is turned back into a PlaylistStatus by valueOf, which throws on an
        // unknown name. Only an expansion error stops the spinner.
        final String statusName = intent.getStringExtra("com.mivorio.dev377547.app659475.PlaylistManager.extra.STATUS");
        if (statusName != null) {
          final PlaylistStatus status = PlaylistStatus.valueOf(statusName);
          switch (status) {
            case ERROR_EXPANDING:
              stopRefreshAnimation();
              break;
            default:
              break;
          }
        }
      }
    }
  }

  @Override
  protected boolean isParentReachable() {
    return parentHelper.isReachable(this, "material");
  }

  @Override
  protected boolean isToolbarEnabled() {
    return true;
  }

  @Nullable @Override
  public String[] getParentClassNamesArray() {
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  @Override
  protected void setContentView() {
    setContentView(R.layout.audio_main);
  }

  @Override
  protected boolean isDetailActivity() { return false; }

  // -- Dialogs -----------------------------------------------------------------------------------
  private static final int DIALOG_TRACK_INFO = 2;
  private static final int DIALOG_GETTING_TRACK_INFO = 3;

  // The AudioItem we're trying to get the track info for.
  AudioItem pendingItem;
  /**
   * The running lookup task, cancelled when the progress dialog is cancelled or the activity is
   * destroyed.
   */
  TrackInfoTask trackInfoTask;
  /**
   * Texts shown in the details dialog; fillTrackInfo sets them and they are saved across
   * recreation.
   */
  String trackInfoTitle, trackInfoArtist, trackInfoAlbum,
         trackInfoYear, trackInfoShoutcast, trackInfoDescription;
  /**
   * Uri of the last stream whose stats came back empty; hasNewBadHtml compares against it so that
   * stream is not queried again.
   */
  volatile String lastBadHtml;
  /**
   * Vertical scroll of the details dialog, saved and then applied by a posted scroll in
   * onPrepareDialog.
   */
  int trackInfoScrollY;

  /**
   * These equal the ringtone, notification and alarm context-menu groups, which are used as the
   * permission request codes.
   */
  private static final int MY_PERMISSION_REQUEST_WRITE_FOR_RINGTONE = 1;
  private static final int MY_PERMISSION_REQUEST_WRITE_FOR_NOTIFICATION = 2;
  private static final int MY_PERMISSION_REQUEST_WRITE_FOR_ALARM = 3;

  /**
   * The time view is looked up on first use and cached.
   */
  private void setTimeText(final String position) {
    if (currentTimeView == null) {
      currentTimeView = (TextView)findViewById(R.id.time_current);
    }
    if (currentTimeView != null) {
      currentTimeView.setText(position);
    }
  }

  // -- Context menu groups -----------------------------------------------------------------------
  private static final int CONTEXTMENU_RINGTONE = 1;
  private static final int CONTEXTMENU_NOTIFICATION = 2;
  private static final int CONTEXTMENU_ALARM = 3;
  private static final int CONTEXTMENU_SHARE = 4;
  private static final int CONTEXTMENU_TRACK_INFO = 6;
  private static final int CONTEXTMENU_DOWNLOAD_AND_PLAY = 11;
  private static final int CONTEXTMENU_DOWNLOAD = 12;
  private static final int CONTEXTMENU_CANCEL_DOWNLOAD = 13;
  private static final int CONTEXTMENU_STREAM = 14;
  private static final int CONTEXTMENU_PLAY = 15;
  private static final int CONTEXTMENU_PAUSE = 16;
  private static final int CONTEXTMENU_STOP = 17;
  private static final int CONTEXTMENU_REWIND = 18;
  private static final int CONTEXTMENU_DELETE = 19;

  /**
   * The playlist goes through the manager's static holder, and the SAVE intent only names the
   * file.
   */
  private void savePlaylist() {
    Intent intent = new Intent("com.mivorio.dev377547.app659475.Podcast39065.PlaylistManager.action.SAVE", null,
            this, Podcast39065_PlaylistManager.class);
    intent.putExtra("com.mivorio.dev377547.app659475.PlaylistManager.extra.FILENAME", "Podcast39065_playlist.json");
    Podcast39065_PlaylistManager.setCurrentPlaylist(playlist);
    startService(intent);
  }

  // Hands a new playlist to the audio service, keeping the current track where possible.
  private void syncPlaylist(Playlist newPlaylist) {
    if ((audioService != null) && (newPlaylist != null)) {
      Playlist oldPlaylist = audioService.getPlaylist();
      if (oldPlaylist != null) {
        Playlist.checkInitialized();
        Playlist current = playlist;
        boolean areEqual = true;
        // Callers assign the new playlist to the field first, so this compares the service's
        // playlist with the new one field by field.
        if (current != oldPlaylist) {
          if (current != null) {
            if (!ObjectUtils.areEqual(oldPlaylist.name, current.name)
                    || !ObjectUtils.areEqual(oldPlaylist.id, current.id)
                    || !ObjectUtils.areEqual(oldPlaylist.activityClassName, current.activityClassName)
                    || !ObjectUtils.areEqual(oldPlaylist.folder, current.folder)
                    || !ObjectUtils.areEqual(oldPlaylist.playOrder, current.playOrder)
                    || !ObjectUtils.areEqual(oldPlaylist.sortMode, current.sortMode)
                    || !ObjectUtils.areEqual(oldPlaylist.repeatMode, current.repeatMode)
                    || !ObjectUtils.areEqual(oldPlaylist.timestamp, current.timestamp)
                    || !ObjectUtils.areEqual(oldPlaylist.items, current.items)
                    || !ObjectUtils.areEqual(oldPlaylist.source, current.source)) {
              areEqual = false;
            }
          } else {
            areEqual = false;
          }
        }
        if (!areEqual) {
          // Don't transfer a playlist if it's not equivalent.
          if (!oldPlaylist.isSamePlaylist(newPlaylist)) {
            return;
          }
          // Keeps the old index when it still points at the service's current item. Otherwise the
          // item is searched for in the new list, by equals first and then by uri; example: the
          // current episode moved from index 3 to 5 gives 5.
          int newTrack = oldPlaylist.getCurrentIndex();
          if (newTrack == -1 || !AudioItem.areEqual(oldPlaylist.getItem(newTrack), audioService.getCurrentItem())) {
            AudioItem item = audioService.getCurrentItem();
            if (item != null) {
              newTrack = -1;
              if (newPlaylist.items != null) {
                for (int index = 0, count = newPlaylist.items.size(); index < count; index++) {
                  if (item.equals(newPlaylist.items.get(index))) {
                    newTrack = index;
                    break;
                  }
                }
              }
              if (newTrack == -1) {
                newTrack = newPlaylist.indexOf(item.uri);
              }
            } else {
              newTrack = -1;
            }
          }
          // An index not found, -1, leaves the new playlist's current index as it is.
          if (newPlaylist.isValidIndex(newTrack)) {
            newPlaylist.setCurrentIndex(newTrack);
          }
        }
        // The player state is copied so populateTrackMenu can read it from the playlist.
        newPlaylist.playerState = audioService.getPlayerState();
      }
      audioService.setPlaylist(newPlaylist);
      audioService.playerType = 2;
    }
  }

  /**
   * Called from task callbacks, so the dialog work is posted to the handler's thread; the task and
   * pending item are cleared first so a cancel has nothing left to stop.
   */
  private void showTrackInfo(final AudioItem ref, final StreamStats ss) {
    trackInfoTask = null;
    pendingItem = null;

    if (handler != null) {
      handler.post(new Runnable() {
        @Override
        public void run() {
          removeDialog(DIALOG_GETTING_TRACK_INFO);
          fillTrackInfo(ref, ss);
          trackInfoScrollY = 0;
          showingTrackInfo = true;
          showDialog(DIALOG_TRACK_INFO);

          // A stream whose status page gave no stats is not asked again.
          if (ss == StreamStats.empty() && hasNewBadHtml(ref.uri)) {
            lastBadHtml = ref.uri;
          }
        }
      });
    }
  }

  /**
   * Fills the dialog fields. With real stream stats the current song is added under the item title
   * and the stats block is built; example: title "Radio" and song "Tune" give "Radio", two line
   * breaks, "Tune". Artist, album and year are always cleared, which hides their sections.
   */
  private void fillTrackInfo(AudioItem item, StreamStats streamStats) {
    String lineBreak = System.getProperty("line.separator");

    String shoutcast = "";

    if (streamStats != null && streamStats != StreamStats.empty()) {
      trackInfoTitle = streamStats.getSongTitle();
      if (trackInfoTitle.length() > 0) {
        trackInfoTitle = item.title + lineBreak + lineBreak + trackInfoTitle;
      } else {
        trackInfoTitle = item.title;
      }
      // A non-zero status counts as online.
      String status = getString((streamStats.status != 0) ?
              R.string.metadata_status_online : R.string.metadata_status_offline);
      shoutcast = status + lineBreak +
              getString(R.string.metadata_current_listeners, streamStats.currentListeners,
                      streamStats.uniqueListeners) + lineBreak +
              getString(R.string.metadata_peak_listeners, streamStats.peakListeners) + lineBreak +
              getString(R.string.metadata_max_listeners, streamStats.maxListeners) + lineBreak +
              getString(R.string.metadata_bitrate, streamStats.bitrate);
    } else {
      trackInfoTitle = item.title;
    }
    trackInfoArtist = "";
    trackInfoAlbum = "";
    trackInfoYear = "";
    trackInfoShoutcast = shoutcast;
    trackInfoDescription = item.description;
  }

  /**
   * One listener serves both buttons, and its which argument tells them apart; cancelling goes to
   * the separate cancel listener.
   */
  private void showPermissionDialog(final String message,
                                    final DialogInterface.OnClickListener clickListener,
                                    final DialogInterface.OnCancelListener cancelListener) {
    AlertDialog.Builder builder = new AlertDialog.Builder(this);
    builder.setMessage(message)
            .setPositiveButton(android.R.string.ok, clickListener)
            .setNegativeButton(android.R.string.cancel, clickListener)
            .setOnCancelListener(cancelListener);
    AlertDialog alertDialog = builder.create();
    alertDialog.show();
  }

  /**
   * True for any non-null uri other than the last one whose stats were empty.
   */
  private boolean hasNewBadHtml(String url) {
    return url != null && !url.equals(lastBadHtml);
  }

  /**
   * Request code for the write-settings screen, checked in onActivityResult.
   */
  private static final int REQUEST_MANAGE_WRITE_SETTINGS = 50;

  /**
   * Stores the pending request, then asks the user before opening the system screen that grants
   * this package write-settings access. Refusing or cancelling clears the request.
   */
  private void requestWriteSettingsPermission(final int type, final int index) {
    pendingPermissionRequest = type;
    pendingTrackIndex = index;
    String promptString =
            getString(R.string.write_settings_permission_request);
    showPermissionDialog(promptString,
            new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                  case DialogInterface.BUTTON_POSITIVE:
                    Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                    intent.setData(Uri.parse("package:com.mivorio.dev377547.app659475"));
                    startActivityForResult(intent, REQUEST_MANAGE_WRITE_SETTINGS);
                    break;
                  case DialogInterface.BUTTON_NEGATIVE:
                  default:
                    pendingPermissionRequest = -1;
                    pendingTrackIndex = -1;
                    break;
                }
              }
            },
            new DialogInterface.OnCancelListener() {
              @Override
              public void onCancel(DialogInterface dialog) {
                pendingPermissionRequest = -1;
                pendingTrackIndex = -1;
              }
            }
    );
  }

  /**
   * Builds the analytics event name "podcast_event".
   */
  private static String getEventName() {
    return "Podcast".toLowerCase() + "_event";
  }

  /**
   * If the menu is not built yet, the request is remembered and onCreateOptionsMenu starts the
   * spinner later.
   */
  private void startRefreshAnimation() {
    if (refreshMenuItem != null) {
      android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
      startProgressWhenReady = false;
    } else {
      startProgressWhenReady = true;
    }
  }

  /**
   * Also clears any deferred start, so a spinner is not shown after the work is done.
   */
  private void stopRefreshAnimation() {
    if (refreshMenuItem != null) {
      android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, null);
    }
    startProgressWhenReady = false;
  }

  /**
   * Stores the first fully visible row, with NO_POSITION stored as 0, plus the playlist's player
   * state and current track. restoreScrollPosition reads the row back.
   */
  private void saveListState() {
    if (layoutManager != null) {
      int firstVisibleItemIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
      if (firstVisibleItemIndex == RecyclerView.NO_POSITION) {
        firstVisibleItemIndex = 0;
      }

      final SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
      if (settings != null) {
        final SharedPreferences.Editor editor = settings.edit();
        if (editor != null) {
          editor.putInt("listIndex", firstVisibleItemIndex);
          if (playlist != null) {
            editor.putString("playerState", playlist.playerState.name());
            editor.putInt("currentTrack", playlist.getCurrentIndex());
          }
          editor.commit();
        }
      }
    }
  }

  // Writing system settings needs a permission from API 23 on.
  private boolean canWriteSettings() {
    boolean canWrite = true;
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      canWrite = Settings.System.canWrite(this);
    }
    return canWrite;
  }

  /**
   * A missing TelephonyManager counts as valid; only PHONE_TYPE_NONE blocks setting a ringtone.
   */
  private boolean isPhoneTypeValid() {
    TelephonyManager phoneService =
            (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
    return phoneService == null || (phoneService.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
  }

  /**
   * Only full read-write mounting counts here, unlike the cache sync, which also accepts read-only
   * storage.
   */
  private static boolean isExternalStorageMounted() {
    return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
  }

  /**
   * Null until the menu is built, and also while the refresh item is removed.
   */
  private MenuItem refreshMenuItem;
  private boolean startProgressWhenReady;
  private boolean needRefreshAction;
  private int toolbarSwatch;

  private TextView titleView, currentTimeView;
  private SeekBar seekBar;
  /**
   * Track to play once the playlist and the service are both ready, and -1 when there is none.
   */
  private int autoPlayTrack = -1;
  private boolean playOnConnect;

  private String statusText;
  /**
   * Keeps the text in statusText, so it is saved and shown again after recreation, then sets it on
   * the title view, looking the view up if needed.
   */
  private void setTrackTitle(String text) {
    statusText = text;

    if (titleView == null) {
      titleView = (TextView)findViewById(R.id.track_title);
    }
    if (titleView != null) {
      titleView.setText(text);
    }
  }

  /**
   * Starts a new sync task and keeps its reference so onStop can cancel it.
   */
  private void startCacheSync() {
    syncTask = new CacheSyncTask();
    syncTask.execute();
  }

  /**
   * True when the bound service holds the same playlist as this screen.
   */
  private boolean isPlayingThisPlaylist() {
    return audioService != null &&
      playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
  }

  /**
   * Once connected, the service's playlist is adopted if it is the same and non-empty; otherwise
   * this screen's playlist is handed over. Then a cache sync runs and any autoplay waiting for the
   * service starts.
   */
  private class AudioServiceConnection implements ServiceConnection {

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
      audioService = (AudioService) ((AudioServiceBinder) service).serviceRef.get();
      audioBound = true;
      // If we updated the playlist but the AudioService wasn't available, transfer the playlist.
      if (playlist != null && audioService != null) {
        Playlist newPlaylist = audioService.getPlaylist();
        if (newPlaylist != null && newPlaylist.size() != 0) {
          if (playlist.isSamePlaylist(newPlaylist)) {
            // Adopting the service's instance keeps the screen and the player on the same object,
            // so index and state changes show in both.
            playlist = newPlaylist;
            audioService.playerType = 2;
            audioService.setUseCache(true);
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
              adapter.setPlaylist(newPlaylist);
            }
          }
        } else {
          audioService.setPlaylist(playlist);
          audioService.playerType = 2;
          audioService.setUseCache(true);
        }

        startCacheSync();

        if (autoPlayTrack >= 0) {
          playTrackAt(autoPlayTrack);
          autoPlayTrack = -1;
          playOnConnect = false;
        } else if (playOnConnect) {
          playTrackAt(0);
          playOnConnect = false;
        }
      }
      // Rebuilds the menu so Show current track reflects the new connection.
      supportInvalidateOptionsMenu();
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
      // Only the flag is cleared; the reference stays until onDestroy.
      audioBound = false;
    }
  }

  /**
   * On connect the shared cache is selected and this screen's cache file merged, the adapter gets
   * the controller, and a sync checks each track's stored state.
   */
  private class CacheServiceConnection implements ServiceConnection {
    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
      cacheService = (AudioCacheService) ((AudioServiceBinder) service).serviceRef.get();
      cacheBound = true;
      cacheService.setCurrentCache("audio_cache.dat");
      cacheService.mergeCacheFile("Podcast39065_cache.dat");
      if (audioService != null && playlist != null) {
        if (playlist.isSamePlaylist(audioService.getPlaylist())) {
          audioService.setUseCache(true);
        }
      }
      PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
      if (adapter != null) {
        adapter.setCacheController(cacheService);
      }
      startCacheSync();
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
      cacheBound = false;
      // The adapter loses its controller, so rows stop querying the service.
      cacheSnapshot = null;
      PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
      if (adapter != null) {
        adapter.setCacheController(null);
      }
    }
  }
}
