/*
 * Shows one podcast episode from the current playlist and controls its playback and offline
 * caching through two bound services. The episode on screen is chosen by trackIndex, which comes
 * from saved state, the launching intent's TRACK_INDEX extra or the audio service's playlist.
 * loadTrack fills the header, seek bar and status from the playlist item and the cache service.
 * onStart binds the audio and cache services and registers three local broadcast receivers, and
 * onStop saves the cache, unbinds and unregisters, so service calls only do anything between those
 * two callbacks. Play, pause and stop commands go to the audio service as start-service intents,
 * and the receivers update status text, seek bar, download progress and menu visibility as the
 * services report changes.
 */
package com.mivorio.dev377547.app659475;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.mivorio.dev377547.app659475.AudioService.PlayerState;
import com.mivorio.dev377547.app659475.CacheItem.CacheState;

import java.util.Date;

public class Podcast39065_Episode extends MivorioActivity
{
	/**
	 * Static, so it is shared by every instance of this screen; isParentReachable asks it whether
	 * the parent screen can be reached.
	 */
	private static MivorioActivity.ParentHelper parentHelper = new MivorioActivity.ParentHelper();
	/**
	 * Static and never changed in this class, so it is always true; it gates the download items in
	 * both the context menu and the options menu.
	 */
	private static boolean downloadEnabled = true;

	/**
	 * Position of this screen's class name within activity_000_classes, found in onCreate; stays
	 * -1 when no entry matches.
	 */
	int activityIndex = -1;
	/**
	 * Index into playlist of the episode on screen, or -1 before any track loads. It is saved
	 * under "Track" and compared with the audio service's trackIndex to tell whether the service
	 * is playing this episode.
	 */
	private int trackIndex = -1;
	private boolean shareMenuEnabled = true;
	private int toolbarColor;

	/**
	 * Overwritten from preferences on every onStart; the play button and the play context item
	 * pass it to playSource to choose streaming or download-then-play.
	 */
	private PlayMode playMode = PlayMode.STREAM;

	private final Handler handler = new Handler();
	/**
	 * Toggled on each blink tick, so the current time alternates between shown and hidden.
	 */
	private boolean blinkVisible;
	/**
	 * ARGB value used to tint icons and texts; applyThemeColor replaces it with the theme or
	 * swatch color.
	 */
	private int iconColor = 0xdfffffff;

	private PlayClickListener playClickListener = new PlayClickListener();
	private PauseClickListener pauseClickListener = new PauseClickListener();

	private ImageButton playButton;
	private ImageButton pauseButton;
	private View buttonsView;		// Layout with onClick handler to toggle between play and pause
	private TextView statusView;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private ProgressBar downloadProgress;
	private SeekBar seekBar;
	private Playlist playlist;

	/**
	 * audioBound becomes true only once onServiceConnected gets a non-null service.
	 * audioBindRequested stops onStart from issuing a second bind while one is pending. onStop
	 * resets both.
	 */
	private boolean audioBound;
	private boolean audioBindRequested;
	private AudioService audioService;
	private AudioServiceReceiver audioReceiver;
	/**
	 * cacheService, cacheBound and cacheBindRequested follow the same bind, connect and reset
	 * cycle as the three audio fields above.
	 */
	private AudioCacheService cacheService;
	private boolean cacheBound;
	private boolean cacheBindRequested;
	private AudioCacheServiceReceiver cacheReceiver;
	private FileDownloaderReceiver downloaderReceiver;
	private LocalBroadcastManager localBroadcast;

	/**
	 * Set by onCreateOptionsMenu and null until the options menu exists, which is why every use
	 * checks for null.
	 */
	private MenuItem goToCurrentItem;
	private MenuItem downloadItem;
	private MenuItem cancelDownloadItem;
	private MenuItem deleteItem;
	
	
	/**
	 * Each time the timer runs this, the current time flips between visible and invisible, which
	 * makes it blink while the player is stopped, preparing or playing. It does nothing until
	 * currentTimeView has been looked up.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
		{
			public void run()
			{
				if (currentTimeView != null)
				{
					currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
					blinkVisible = !blinkVisible;
				}
			}
		});

	/**
	 * Looks the seek bar up once and caches it. onStop clears the cache so the next call finds the
	 * view again.
	 */
	private SeekBar getSeekBar()
	{
		if (seekBar == null)
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		return seekBar;
	}


	/**
	 * Returns the cache service's status for the file unless no service is bound or the status is
	 * NONE, in which case def is returned. For example, a file the cache reports as STREAMING
	 * shows STREAMING, and a file unknown to the cache shows the given default such as PLAYING.
	 */
	private CacheItem.CacheState resolveCacheState(String file, CacheItem.CacheState def)
	{
		CacheItem.CacheState state = cacheService != null ? cacheService.getStatus(file) : CacheState.NONE;
		if (state != CacheItem.CacheState.NONE)
			return state;
		else
			return def;
	}

	
	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	
	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	protected boolean isParentReachable()
	{
		return parentHelper.isReachable(this, "material");
	}
	
	
	@Override
	protected boolean isDetailActivity()
	{
		return true;
	}
	

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Podcast Episode";
	}
	

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Podcast39065_activity_title);
	}

	
	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}


	/**
	 * A vibrantColor of -1 means no swatch color, so both header backgrounds keep their layout
	 * colors. titleColor goes on to applyThemeColor, where -1 selects the toolbar theme's color.
	 */
	@Override
	protected void onToolbarSwatchReady(int vibrantColor, int titleColor)
	{
		if (vibrantColor != -1)
		{
			toolbarColor = vibrantColor;
			LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
			if (layout != null)
				layout.setBackgroundColor(toolbarColor);
			layout = (LinearLayout)findViewById(R.id.episode_header);
			if (layout != null)
				layout.setBackgroundColor(toolbarColor);
		}

		applyThemeColor(titleColor);
	}


	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_episode_main);
	}


	/**
	 * Tints the play and pause icons and the time, status, track and date texts with one color.
	 * With -1 the toolbar theme attribute is resolved; if it resolves to 0, iconColor keeps its
	 * previous value and is still applied.
	 */
	private void applyThemeColor(int color)
	{
		// -1 means: take the color from the toolbar theme
		if (color == -1)
		{
			int resId = ThemeAttrs.resolveId(this, R.attr.toolbar_theme);
			if (resId != 0)
			{
				color = ThemeAttrs.resolveColor(ThemeAttrs.resolveTheme(this, resId));
				iconColor = color;
			}
		}
		else
			iconColor = color;

		ImageView imageView = (ImageView)findViewById(R.id.play);
		if (imageView != null)
			imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		imageView = (ImageView)findViewById(R.id.pause);
		if (imageView != null)
			imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);

		TextView textView = (TextView)findViewById(R.id.time_current);
		if (textView != null)
			textView.setTextColor(iconColor);

		textView = (TextView)findViewById(R.id.status_text);
		if (textView != null)
			textView.setTextColor(iconColor);

		textView = (TextView)findViewById(R.id.time_total);
		if (textView != null)
			textView.setTextColor(iconColor);

		textView = (TextView)findViewById(R.id.track_text);
		if (textView != null)
			textView.setTextColor(iconColor);
		
		textView = (TextView)findViewById(R.id.date_text);
		if (textView != null)
			textView.setTextColor(iconColor);
	}

	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		localBroadcast = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Podcast39065_activity_title);

		// The controls start as a ViewStub. It is inflated with episode_controls, and NO_ID lets
		// the inflated root keep the id from its own layout. The stub is hidden if inflation
		// yields no view.
		ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
		if (stub != null)
		{
			stub.setLayoutResource(R.layout.episode_controls);
			stub.setInflatedId(View.NO_ID);
			View contentView = stub.inflate();
			if (contentView == null)
				stub.setVisibility(View.GONE);
		}
		
		// Each button gets its click listener and is registered for the long-press menu that
		// onCreateContextMenu builds.
		if (playButton == null)
			playButton = (ImageButton)findViewById(R.id.play);
		if (playButton != null)
		{
			playButton.setOnClickListener(playClickListener);
			registerForContextMenu(playButton);
		}
		if (pauseButton == null)
			pauseButton = (ImageButton)findViewById(R.id.pause);
		if (pauseButton != null)
		{
			pauseButton.setOnClickListener(pauseClickListener);
			registerForContextMenu(pauseButton);
		}
		if (buttonsView == null)
			buttonsView = findViewById(R.id.buttons);
		if (buttonsView != null)
			registerForContextMenu(buttonsView);

		// Searches activity_000_classes for this screen's full class name, prefixing each entry
		// with the package name. The labelled break leaves both loops at the first match. Without
		// a match, the index is reset to -1 after the inner loop. The outer loop runs once because
		// the array holds one id.
		if (activityIndex == -1)
		{
			int[] activityArrays = new int[] {R.array.activity_000_classes};
			loop:
			{
				for (int i = 0; i <= 0; i++)
				{
					int arrayId = activityArrays[i];
					String[] activities = getResources().getStringArray(arrayId);
					final String prefix = getPackageName() + ".";
					int len = activities.length;
					for (int a = 0; a < len; a++)
					{
						String activity = activities[a];
						if ("com.mivorio.dev377547.app659475.Podcast39065".equals(prefix + activity))
						{
							activityIndex = a;
							break loop;
						}
					}
					activityIndex = -1;
				}
			}
		}


		// Restores trackIndex from the "Track" value. The track is loaded here only if a playlist
		// is already set; otherwise onStart loads it once the playlist is fetched.
		if (savedInstanceState != null)
		{
			trackIndex = savedInstanceState.getInt("Track");
			if (playlist != null && trackIndex != -1)
				loadTrack(trackIndex);
		}
		// Reads the intent's track only when a playlist exists and no track was restored; a
		// missing extra gives -1, which loadTrack ignores because no item exists at that index.
		if (playlist != null && trackIndex == -1)
		{
			Intent intent = getIntent();
			if (intent != null)
			{
				int index = intent.getIntExtra("TRACK_INDEX", -1);
				playlist = Podcast39065_PlaylistManager.getCurrentPlaylist();
				loadTrack(index);
			}
		}


		AdLoader.load(this, (LinearLayout)findViewById(R.id.contentAdLayout));

		// Hardware volume keys then adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		// Starts with the toolbar theme color; onToolbarSwatchReady may later replace it.
		applyThemeColor(-1);
	}


	/**
	 * Items with ids 11 to 19 are added according to whether the episode can play without
	 * downloading. Non-downloadable or already cached items get play, pause and stop. Other items
	 * get download, cancel and stream choices. Without both the cache service and a playlist, only
	 * the header title is set. onContextItemSelected matches the same ids.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
	{
		super.onCreateContextMenu(menu, v, menuInfo);
		if (menu == null)
			return;

		menu.setHeaderTitle(R.string.audio_context_menu_title);
		if (cacheService != null && playlist != null)
		{
			AudioItem item = playlist.getItem(trackIndex);
			boolean downloadable = (item != null && item.isDownloadable());
			if (!downloadable || cacheService.isFileCached(getCurrentFile()))
			{
				// Play shows when the service is not playing this episode. Pause shows only while
				// it is playing, and stop shows while it is playing or paused. In the later
				// checks, isPlayingCurrentTrack being true guarantees audioService is not null.
				if (audioService == null || !isPlayingCurrentTrack() || !audioService.isPlaying())
					addMenuItem(menu, 15, R.string.audio_context_menu_play);
				if (isPlayingCurrentTrack() && audioService.isPlaying())
					addMenuItem(menu, 16, R.string.audio_context_menu_pause);
				if (isPlayingCurrentTrack() && (audioService.isPlaying() || audioService.isPaused()))
					addMenuItem(menu, 17, R.string.audio_context_menu_stop);
			}
			else
			{
				// Download choices need a status canQueue accepts, so a file already queued,
				// downloading, downloaded or playing offers none.
				if (downloadEnabled && canQueue(getCurrentFile()))
				{
					addMenuItem(menu, 11, R.string.audio_context_menu_download_and_play);
					addMenuItem(menu, 12, R.string.audio_context_menu_download);
				}
				if (isQueuedOrDownloading(getCurrentFile()))
				{
					addMenuItem(menu, 13, R.string.audio_context_menu_cancel_download);
				}

				// Stream is offered only when the file is in none of these states. For example, a
				// QUEUED or NONE file still offers stream, while a DOWNLOADING one does not.
				CacheItem.CacheState cacheState = getCacheState(getCurrentFile());
				boolean allowStream = cacheState == CacheState.STREAMING
										|| cacheState == CacheState.DOWNLOADING
										|| cacheState == CacheState.DOWNLOADED
										|| cacheState == CacheItem.CacheState.PLAYING
										|| cacheState == CacheState.PAUSED;
				if (!allowStream)
					addMenuItem(menu, 14, R.string.audio_context_menu_stream);
				if (isPlayingCurrentTrack() && audioService.isPlaying())
					addMenuItem(menu, 16, R.string.audio_context_menu_pause);
				if (isPlayingCurrentTrack() && (audioService.isPlaying() || audioService.isPaused()))
					addMenuItem(menu, 17, R.string.audio_context_menu_stop);
			}

			// Rewind is offered only once the seek bar has moved past 0.
			if (seekBar != null && seekBar.getProgress() > 0)
				addMenuItem(menu, 18, R.string.audio_context_menu_rewind);

			// Delete is offered whenever the file is cached, in either branch.
			if (cacheService.isFileCached(getCurrentFile()))
				addMenuItem(menu, 19, R.string.audio_context_menu_delete);
		}
	}


	/**
	 * Skips ids already present, so each id appears at most once in the menu.
	 */
	private static void addMenuItem(ContextMenu menu, int itemId, int title)
	{
		if (menu.findItem(itemId) == null)
			menu.add(Menu.NONE, itemId, Menu.NONE, title);
	}

	
	/**
	 * Cases that return true finish their own work. Cases 14, 15 and 11 break to the shared
	 * ending, which also returns true. Each download or delete uses the bound cache service
	 * directly, or sends an equivalent intent to AudioCacheService when it is not bound.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		Intent intent;
		switch (item.getItemId())
		{
			case 14:
				playSource(PlayMode.STREAM);
				break;
			case 15:
				playSource(playMode);
				break;
			case 16:
				if (isPlayingCurrentTrack())
					pausePlayback();
				return true;
			case 17:
				if (isPlayingThisPlaylist())
				{
					intent = new Intent("com.mivorio.dev377547.app659475.audio.action.STOP", null, getApplicationContext(), AudioService.class);
					startService(intent);
				}
				return true;

			// Download and play: the play pending intent is built from the playlist, a copy of the
			// current index and the title, with a fresh request code from RequestCodes. It is
			// handed to the cache with autoplay set, so the track can start once the download
			// ends.
			case 11:
				if (playlist == null)
					return true;
				final AudioItem audioItem = playlist.getItem(trackIndex);
				if (audioItem == null)
					return true;

				final int downloadTrackIndex = trackIndex;
				int downloadRequestCode = RequestCodes.nextCode();
				PendingIntent playIntent = Podcast39065.createPlayPendingIntent(this, playlist, downloadTrackIndex, audioItem.title, downloadRequestCode);
				if (cacheService != null)
					cacheService.startDownload(getCurrentFile(), false, true, playIntent);
				else
				{
					intent = new Intent("com.mivorio.dev377547.app659475.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.mivorio.dev377547.app659475.extra.FROM_URI", getCurrentFile());
					intent.putExtra("com.mivorio.dev377547.app659475.extra.AUTOPLAY", true);
					intent.putExtra("com.mivorio.dev377547.app659475.extra.AUTOPLAY_INTENT", playIntent);
					startService(intent);
				}
				break;

			case 12:
				if (cacheService != null)
					cacheService.downloadFile(getCurrentFile(), false);
				else
				{
					intent = new Intent("com.mivorio.dev377547.app659475.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.mivorio.dev377547.app659475.extra.FROM_URI", getCurrentFile());
					intent.putExtra("com.mivorio.dev377547.app659475.extra.AUTOPLAY", false);
					startService(intent);
				}
				return true;

			case 13:
				// Cancel works only through a bound cache service; without one this item does
				// nothing.
				if (cacheService != null)
					cacheService.cancelDownload(getCurrentFile());
				return true;

			// Rewind acts only when the service holds this playlist. It seeks to 0 and clears the
			// saved position of the playlist's current item. The seek bar is reset only when the
			// service is on the shown track, because otherwise the bar shows another track's saved
			// position.
			case 18:
				if (!isPlayingThisPlaylist())
					return true;
				audioService.seekTo(0);
				if (cacheService != null && playlist != null)
				{
					final AudioItem currentItem = playlist.getCurrentItem();
					if (currentItem != null)
						cacheService.setProgress(currentItem.uri, 0);
				}
				if (getSeekBar() != null && isPlayingCurrentTrack())
				{
					seekBar.setProgress(0);
					setCurrentTime("0:00");
				}
				return true;

			case 19:
				if (cacheService != null)
					cacheService.deleteCache(getCurrentFile());
				else
				{
					intent = new Intent("com.mivorio.dev377547.app659475.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.mivorio.dev377547.app659475.extra.FROM_URI", getCurrentFile());
					startService(intent);
				}
				return true;
				
			default:
				return super.onContextItemSelected(item);
		}

		getActivityTitleForAnalytics();

		return true;
	}

	
	/**
	 * Inflates the options menu and keeps the item references that onPrepareOptionsMenu and
	 * updateMenuItems change. The share item is either pinned to the toolbar with an icon or
	 * removed.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// Load menu items
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.podcast_episode_options_menu, menu);

		// Cache menu item references
		goToCurrentItem = menu.findItem(R.id.goto_current_track);
		downloadItem = menu.findItem(R.id.download);
		cancelDownloadItem = menu.findItem(R.id.cancel_download);
		deleteItem = menu.findItem(R.id.delete);

		if (shareMenuEnabled)
		{
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null)
			{
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				shareItem.setIcon(R.drawable.ic_share_black_24dp);
			}
		}
		else
			menu.removeItem(R.id.share);
		
		return super.onCreateOptionsMenu(inflater, menu, true);
	}


	/**
	 * Recomputes visibility each time the menu is shown. Go-to-current shows only when the service
	 * holds the same playlist and that playlist's current index is another track. For example,
	 * showing track 2 with current index 5 shows it, while index 2 or -1 hides it.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		if (goToCurrentItem != null)
		{
			if (playlist != null && audioService != null)
			{
				final boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());
				int currentIndex = playlist.getCurrentIndex();

				goToCurrentItem.setVisible(sameList && currentIndex != -1 && currentIndex != trackIndex);
			}
			else
				goToCurrentItem.setVisible(false);
		}

		if (downloadEnabled && cacheService != null && playlist != null)
		{
			String fileUri = getCurrentFile();

			final AudioItem audioItem = playlist.getItem(trackIndex);
			// Here downloadable means a downloadable item that is not yet cached. Delete needs
			// that same item to be cached, so download and delete are never visible together.
			final boolean downloadable = audioItem != null && audioItem.isDownloadable() && !cacheService.isFileCached(fileUri);

			if (downloadItem != null)
				downloadItem.setVisible(downloadable && canQueue(fileUri));
			if (cancelDownloadItem != null)
				cancelDownloadItem.setVisible(downloadable && isQueuedOrDownloading(fileUri));
			if (deleteItem != null)
				deleteItem.setVisible(audioItem != null && audioItem.isDownloadable() && cacheService.isFileCached(getCurrentFile()));
		}
		else
		{
			if (downloadItem != null)
				downloadItem.setVisible(false);
			if (cancelDownloadItem != null)
				cancelDownloadItem.setVisible(false);
			if (deleteItem != null)
				deleteItem.setVisible(false);
		}

		return super.onPrepareOptionsMenu(menu);
	}


	/**
	 * Cases returning true act on their own. Share and preferences build an intent and break to
	 * the shared startActivity at the end.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		Intent intent;

		switch (item.getItemId())
		{
			case R.id.goto_current_track:
				// Loads the playlist's current track. Otherwise a toast says whether the current
				// track or the playlist itself is missing.
				int currentIndex = playlist != null ? playlist.getCurrentIndex() : -1;
				if (currentIndex != -1)
					loadTrack(currentIndex);
				else
				{
					int caption = playlist != null ? R.string.no_current_track : R.string.error_no_playlist;
					Toast.makeText(this, caption, Toast.LENGTH_LONG).show();
				}
				return true;

			// Same rewind steps as context item 18: seek to 0, clear the saved position, and reset
			// the bar only for the shown track.
			case R.id.rewind:
				if (!isPlayingThisPlaylist())
					return true;

				audioService.seekTo(0);
				if (cacheService != null && playlist != null)
				{
					final AudioItem currentItem = playlist.getCurrentItem();
					if (currentItem != null)
						cacheService.setProgress(currentItem.uri, 0);
				}
				if (getSeekBar() != null && isPlayingCurrentTrack())
				{
					seekBar.setProgress(0);
					setCurrentTime("0:00");
				}
				return true;

			case R.id.stop:
				if (isPlayingThisPlaylist())
				{
					intent = new Intent("com.mivorio.dev377547.app659475.audio.action.STOP", null, getApplicationContext(), AudioService.class);
					startService(intent);
				}
				return true;

			case R.id.cancel_download:
				if (cacheService != null)
					cacheService.cancelDownload(getCurrentFile());
				return true;

			case R.id.download:
				if (cacheService != null)
					cacheService.downloadFile(getCurrentFile(), false);
				else
				{
					intent = new Intent("com.mivorio.dev377547.app659475.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.mivorio.dev377547.app659475.extra.FROM_URI", getCurrentFile());
					intent.putExtra("com.mivorio.dev377547.app659475.extra.AUTOPLAY", false);
					startService(intent);
				}
				return true;

			case R.id.delete:
				if (cacheService != null)
					cacheService.deleteCache(getCurrentFile());
				else
				{
					intent = new Intent("com.mivorio.dev377547.app659475.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.mivorio.dev377547.app659475.extra.FROM_URI", getCurrentFile());
					startService(intent);
				}
				return true;

			// Builds "Title (Artist, Album, date) uri". Missing parts are dropped, e.g.
			// artist "Host" and album "Show" with no date give "Title (Host, Show) uri". The
			// date appears only if DateParser can parse it. When the playlist has no item at
			// trackIndex, the shared name is empty rather than the window title.
			case R.id.share:
				String title = "";
				String sharedName = getTitle().toString();
				if (playlist != null)
				{
					final AudioItem audioItem = playlist.getItem(trackIndex);
					if (audioItem != null)
					{
						title = audioItem.title;
						String artist = audioItem.artist;
						String album = audioItem.album;
						String date = audioItem.date;

						boolean hasArtist = artist != null && artist.length() > 0;
						boolean hasAlbum = album != null && album.length() > 0;
						boolean hasDate = date != null && date.length() > 0;
						if (hasArtist || hasAlbum || hasDate)
						{
							title += " (";
							if (hasArtist)
							{
								title += artist;
								if (hasAlbum)
									title += ", " + album;
								if (hasDate)
								{
									Date parsedDate = DateParser.parse(date);
									if (parsedDate != null)
										title += ", " + DateUtils.formatDateTime(this, parsedDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
								}
							}
							else if (hasAlbum)
							{
								title += album;
								if (hasDate)
								{
									Date parsedDate = DateParser.parse(date);
									if (parsedDate != null)
										title += ", " + DateUtils.formatDateTime(this, parsedDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
								}
							}
							else if (hasDate)
							{
								// With only a date, no comma is added, giving "Title (date) uri".
								// A date that DateParser cannot parse still leaves the
								// parentheses, giving "Title () uri".
								Date parsedDate = DateParser.parse(date);
								if (parsedDate != null)
									title += DateUtils.formatDateTime(this, parsedDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
							}
							title += ")";
						}
						title += " ";
						title += audioItem.uri;
					}
					sharedName = title;
				}

				intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				// The built or window title is placed into the listening_to string resource and
				// sent as plain text with ACTION_SEND.
				String text = getString(R.string.listening_to, sharedName);
				
				intent.putExtra(Intent.EXTRA_TEXT, text);
				break;

			case R.id.preferences:
				intent = new Intent(this, PodcastPreferences.class);
				break;

			default:
				return super.onOptionsItemSelected(item);
		}

		startActivity(intent);
		return true;
	}


	@Override
	public void onDestroy()
	{
		super.onDestroy();
	}

	
	@Override
	public void onResume()
	{
		super.onResume();
	}

	
	@Override
	public void onPause()
	{
		super.onPause();
	}

	
	/**
	 * Only trackIndex is saved. The playlist comes back from the playlist manager or the audio
	 * service.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		outState.putInt("Track", trackIndex);
	}


	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}


	/**
	 * Runs when the screen is reused for a new intent. It adopts the manager's current playlist if
	 * there is one, then loads the given index. Without TRACK_INDEX the shown track stays as it
	 * was.
	 */
	@Override
	public void onNewIntent(Intent intent)
	{
		if (intent != null)
		{
			setIntent(intent);

			Playlist newPlaylist = Podcast39065_PlaylistManager.getCurrentPlaylist();
			if (newPlaylist != null)
				playlist = newPlaylist;
			int index = intent.getIntExtra("TRACK_INDEX", -1);
			if (index != -1)
				loadTrack(index);
		}
	}

	
	/**
	 * Makes sure a playlist is set and reloads the track, then reads the play mode, binds the
	 * services, registers receivers and refreshes the seek bar. On a first start loadTrack runs
	 * before any service is bound, so status, menus and position are filled in again by the
	 * service connection callbacks.
	 */
	@Override
	public void onStart()
	{
		super.onStart();

		if (playlist == null)
			playlist = Podcast39065_PlaylistManager.getCurrentPlaylist();
		if (playlist != null)
		{
			int index;
			if (trackIndex != -1)
				index = trackIndex;
			else
			{
				Intent intent = getIntent();
				if (intent != null)
					index = intent.getIntExtra("TRACK_INDEX", -1);
				else
					index = -1;
			}
			if (index != -1)
				loadTrack(index);
		}

		playMode = PodcastPreferences.getPlayMode(this);

		if (!audioBound && !audioBindRequested)
		{
			audioBindRequested = true;
			// The audio service is bound and created if needed, but not started here. The extra
			// carries the same player type value 2 that this screen sets on the service and checks
			// in broadcasts.
			Intent intent = new Intent("com.mivorio.dev377547.app659475.audio.action.START", null, getApplicationContext(), AudioService.class);
			intent.putExtra("com.mivorio.dev377547.app659475.extra.PLAYER_TYPE", 2);
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}

		if (!cacheBound && !cacheBindRequested)
		{
			// The cache service is started as well as bound, so it keeps running after onStop
			// unbinds. BIND_IMPORTANT asks the system to treat it as important as this client.
			cacheBindRequested = true;
			Intent intent = new Intent("com.mivorio.dev377547.app659475.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
			startService(intent);
			bindService(intent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
		}
		else if (cacheBound && cacheService != null)
		{
			cacheService.setCurrentCache("audio_cache.dat");
			cacheService.mergeCacheFile("Podcast39065_cache.dat");
		}

		// Each receiver is registered only when none exists. onStop unregisters it and sets it to
		// null, so a start-stop cycle registers each one once. LocalBroadcastManager delivers only
		// broadcasts sent within this process.
		if (audioReceiver == null)
		{
			IntentFilter matchFilter = new IntentFilter("com.mivorio.dev377547.app659475.broadcast.STATE_CHANGED");
			matchFilter.addAction("com.mivorio.dev377547.app659475.broadcast.NOW_PLAYING_TEXT_CHANGED");
			matchFilter.addAction("com.mivorio.dev377547.app659475.broadcast.POSITION_CHANGED");
			matchFilter.addAction("com.mivorio.dev377547.app659475.broadcast.TRACK_CHANGED");
			matchFilter.addAction("com.mivorio.dev377547.app659475.broadcast.ERROR");
			matchFilter.addCategory(Intent.CATEGORY_DEFAULT);

			audioReceiver = new AudioServiceReceiver();
			localBroadcast.registerReceiver(audioReceiver, matchFilter);
		}
		if (downloaderReceiver == null)
		{
			IntentFilter matchFilter = new IntentFilter("com.mivorio.dev377547.app659475.FileDownloader.broadcast.DOWNLOADED");
			matchFilter.addAction("com.mivorio.dev377547.app659475.FileDownloader.broadcast.PROGRESS");
			matchFilter.addAction("com.mivorio.dev377547.app659475.FileDownloader.broadcast.CANCELLED");
			matchFilter.addAction("com.mivorio.dev377547.app659475.FileDownloader.broadcast.ERROR");
			matchFilter.addCategory(Intent.CATEGORY_DEFAULT);

			downloaderReceiver = new FileDownloaderReceiver();
			localBroadcast.registerReceiver(downloaderReceiver, matchFilter);
		}
		if (cacheReceiver == null)
		{
			IntentFilter matchFilter = new IntentFilter("com.mivorio.dev377547.app659475.AudioCache.broadcast.DOWNLOADED");
			matchFilter.addAction("com.mivorio.dev377547.app659475.AudioCache.broadcast.LOADED");
			matchFilter.addAction("com.mivorio.dev377547.app659475.AudioCache.broadcast.DOWNLOADING");
			matchFilter.addAction("com.mivorio.dev377547.app659475.AudioCache.broadcast.STATUS_CHANGE");
			matchFilter.addAction("com.mivorio.dev377547.app659475.AudioCache.broadcast.ALREADY_IN_CACHE");
			matchFilter.addAction("com.mivorio.dev377547.app659475.AudioCache.broadcast.DELETED");
			matchFilter.addAction("com.mivorio.dev377547.app659475.AudioCache.broadcast.CANCELLED");
			matchFilter.addAction("com.mivorio.dev377547.app659475.AudioCache.broadcast.ERROR");
			matchFilter.addCategory(Intent.CATEGORY_DEFAULT);

			cacheReceiver = new AudioCacheServiceReceiver();
			localBroadcast.registerReceiver(cacheReceiver, matchFilter);
		}

		updateSeekBar();
	}

	
	@Override
	public void onStop()
	{
		super.onStop();

		// The cache save is requested before unbinding, while cacheService still refers to the
		// bound service.
		AudioCacheService.requestCacheSave(this, cacheService);

		// Unbinding also clears the requested flags, so the next onStart binds again.
		if (audioBound)
		{
			unbindService(audioConnection);
			audioBound = false;
			audioBindRequested = false;
			audioService = null;
		}
		if (cacheBound)
		{
			unbindService(cacheConnection);
			cacheBound = false;
			cacheBindRequested = false;
			cacheService = null;
		}
		if (audioReceiver != null)
		{
			localBroadcast.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}
		if (downloaderReceiver != null)
		{
			localBroadcast.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		if (cacheReceiver != null)
		{
			localBroadcast.unregisterReceiver(cacheReceiver);
			cacheReceiver = null;
		}

		// Cached views are dropped and looked up again after the next start.
		statusView = null;
		seekBar = null;
	}

	
	@Override
	public void onBackPressed()
	{
		// finish runs before the default back handling.
		finish();
		super.onBackPressed();
	}

	
	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();

		// Loads the ad again into the same container as onCreate.
		AdLoader.load(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}


	/**
	 * Picks how to play the shown track, in this order: local files, assets and live streams play
	 * at once; other non-downloadable items do nothing; a cached file plays from the cache; STREAM
	 * mode plays from the network; otherwise the file is downloaded and played when done. Without
	 * a cache service only local and asset items can play.
	 */
	private void playSource(PlayMode mode)
	{
		// Nothing plays without a playlist that has an item at trackIndex.
		if (playlist == null || !playlist.isValidIndex(trackIndex))
			return;

		// The service is given this playlist before the PLAY intent, so the TRACK_INDEX extra
		// points into this list.
		if (audioService != null)
		{
			audioService.setPlaylist(playlist);
			audioService.playerType = 2;
			audioService.setPlaylistActive(true);
		}

		final AudioItem item = playlist.getItem(trackIndex);
		if (item == null)
			return;

		if (item.isLocalFile() || item.isAsset() || item.isLiveStream())
		{
			Intent playIntent = new Intent("com.mivorio.dev377547.app659475.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
			playIntent.putExtra("com.mivorio.dev377547.app659475.extra.TRACK_INDEX", trackIndex);
			playIntent.putExtra("com.mivorio.dev377547.app659475.extra.PLAYER_TYPE", 2);
			// The seek bar position in milliseconds becomes the start offset and is also stored as
			// the item's saved progress.
			int position = getSavedPosition();
			playIntent.putExtra("com.mivorio.dev377547.app659475.extra.SEEK_TO", position);
			if (cacheService != null)
				cacheService.setProgress(item.uri, position);
			setStatusText(CacheState.PLAYING);
			startAudioService(playIntent);
			return;
		}

		if (!item.isDownloadable())
			return;

		if (cacheService == null)
		{
			Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
			return;
		}

		if (cacheService.isFileCached(item.uri))
		{
			Intent playIntent = new Intent("com.mivorio.dev377547.app659475.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
			playIntent.putExtra("com.mivorio.dev377547.app659475.extra.TRACK_INDEX", trackIndex);
			playIntent.putExtra("com.mivorio.dev377547.app659475.extra.PLAYER_TYPE", 2);
			int position = getSavedPosition();
			playIntent.putExtra("com.mivorio.dev377547.app659475.extra.SEEK_TO", position);
			cacheService.setProgress(item.uri, position);
			// The status reads STREAMING only if the service is already on this file and streaming
			// it; otherwise a cached file shows PLAYING.
			boolean streaming = audioService != null && isPlayingFile(audioService.getCurrentItem().uri) && audioService.isStreaming();
			setStatusText(streaming ? CacheState.STREAMING : CacheState.PLAYING);
			startAudioService(playIntent);
			return;
		}

		if (mode == PlayMode.STREAM)
		{
			Intent playIntent = new Intent("com.mivorio.dev377547.app659475.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
			playIntent.putExtra("com.mivorio.dev377547.app659475.extra.TRACK_INDEX", trackIndex);
			playIntent.putExtra("com.mivorio.dev377547.app659475.extra.PLAYER_TYPE", 2);
			int position = getSavedPosition();
			playIntent.putExtra("com.mivorio.dev377547.app659475.extra.SEEK_TO", position);
			cacheService.setProgress(item.uri, position);
			// A streamed start shows STREAMING unless the service is already playing this same
			// file from the cache.
			boolean playingCached = audioService != null && isPlayingFile(audioService.getCurrentItem().uri) && audioService.isPlayingCachedFile();
			setStatusText(playingCached ? CacheState.PLAYING : CacheState.STREAMING);
			startAudioService(playIntent);
			return;
		}

		// Otherwise download the file and play it when done
		if (canQueue(item.uri))
		{
			String audioUri = item.uri;
			// An empty or null uri skips the download without a message.
			if (audioUri != null && audioUri.length() > 0)
			{
				if (StorageUtils.isExternalStorageAvailable())
				{
					// The position is stored before the download starts. As in the "download and
					// play" context item, the play intent goes with the download, so the track
					// plays when it is done; the plain download items pass no play intent.
					cacheService.setProgress(item.uri, getSavedPosition());
					if (!cacheService.startDownload(audioUri, false, true, Podcast39065.createPlayPendingIntent(this, playlist, trackIndex, item.title, RequestCodes.nextCode())))
						Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
				}
				else
					Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
			}
		}
	}

	
	/**
	 * Starting the service lets playback continue after this screen unbinds. When not yet bound, a
	 * bind is issued and onServiceConnected refreshes the seek bar; when bound, the bar is
	 * refreshed right away.
	 */
	private void startAudioService(Intent startIntent)
	{
		startService(startIntent);
		if (!audioBound)
		{
			audioBindRequested = true;
			bindService(startIntent, audioConnection, Context.BIND_AUTO_CREATE);
		}
		else
			updateSeekBar();
	}


	/**
	 * Pauses only when the service holds this playlist and is on the shown track. The cache status
	 * is set to PAUSED before the PAUSE intent is sent.
	 */
	private void pausePlayback()
	{
		if (audioService != null && playlist != null)
		{
			final boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
			if (samePlaylist && audioService.trackIndex == trackIndex)
			{
				if (cacheService != null)
				{
					cacheService.setStatus(getCurrentFile(), CacheState.PAUSED);
				}

				Intent pauseIntent = new Intent("com.mivorio.dev377547.app659475.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
				startService(pauseIntent);
			}
		}
	}


	/**
	 * True when the bound service holds the same playlist and its track index equals trackIndex; a
	 * true result implies audioService is not null.
	 */
	private boolean isPlayingCurrentTrack()
	{
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.trackIndex == trackIndex;
	}


	/**
	 * True when the service holds this playlist, whatever track it is on.
	 */
	private boolean isPlayingThisPlaylist()
	{
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}


	/**
	 * Compares with the shown item's uri. Null or empty never matches, so with no item loaded
	 * nothing counts as playing.
	 */
	private boolean isPlayingFile(String file)
	{
		return file != null && file.length() > 0 && file.equals(getCurrentFile());
	}


	/**
	 * Uses the playlist's own current index, not the service's.
	 */
	private boolean isCurrentIndex()
	{
		return playlist != null && playlist.getCurrentIndex() == trackIndex;
	}


	/**
	 * Matches DOWNLOADING only; updateMenuItems uses it for the cancel item.
	 */
	private boolean isDownloading(String file)
	{
		return (cacheService != null) && (cacheService.getStatus(file) == CacheState.DOWNLOADING);
	}


	/**
	 * Matches QUEUED or DOWNLOADING; both menus use it when built.
	 */
	private boolean isQueuedOrDownloading(String file)
	{
		if (cacheService == null)
			return false;
		CacheState status = cacheService.getStatus(file);
		return status == CacheState.QUEUED || status == CacheState.DOWNLOADING;
	}


	/**
	 * Only statuses that do not already mean queued, downloading, downloaded or playing allow a
	 * new download. Without a cache service nothing can be queued.
	 */
	private boolean canQueue(String file)
	{
		if (cacheService == null)
			return false;
		CacheState status = cacheService.getStatus(file);
		return status != CacheState.QUEUED
			&& status != CacheState.DOWNLOADING
			&& status != CacheState.DOWNLOADED
			&& status != CacheState.PLAYING;
	}


	/**
	 * Returns the shown item's uri, or "" when there is no playlist or no item at trackIndex.
	 */
	private String getCurrentFile()
	{
		if (playlist != null)
		{
			AudioItem item = playlist.getItem(trackIndex);
			if (item != null)
				return item.uri;
		}
		return "";
	}


	/**
	 * Seek bar progress in milliseconds, or 0 without a seek bar.
	 */
	private int getSavedPosition()
	{
		return getSeekBar() != null ? seekBar.getProgress() : 0;
	}


	/**
	 * An index with no item leaves trackIndex and every view unchanged. Otherwise the index is
	 * stored first, so the helpers called below read the new track.
	 */
	private void loadTrack(int index)
	{
		if (playlist == null)
			return;

		final AudioItem audioItem = playlist.getItem(index);
		if (audioItem == null)
			return;

		trackIndex = index;

		String title = audioItem.title;
		String description = audioItem.description;
		String date = audioItem.date;
		// A parseable date becomes relative text with abbreviations, such as a date two hours back
		// shown as a short form of "2 hours ago". An unparseable date is shown as its raw text.
		if (date != null && date.length() > 0)
		{
			final Date parsedDate = DateParser.parse(date);
			final Date now = new Date();
			if (parsedDate != null)
				date = DateUtils.getRelativeTimeSpanString(parsedDate.getTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
		}

		TextView titleView = (TextView)findViewById(R.id.title_text);
		if (titleView != null)
			titleView.setText(title);

		TextView trackTextView = (TextView)findViewById(R.id.track_text);
		if (trackIndex != -1 && playlist != null)
		{
			// The shown number is 1-based: trackIndex 0 in a 12-item playlist passes 1 and 12.
			String trackText = getString(R.string.x_of_y, (trackIndex + 1), playlist.size());
			if (trackTextView != null)
			{
				trackTextView.setText(trackText);
				trackTextView.setVisibility(View.VISIBLE);
			}
		}
		else
		{
			if (trackTextView != null)
				trackTextView.setVisibility(View.GONE);
		}

		TextView dateView = (TextView)findViewById(R.id.date_text);
		if (date != null && date.length() > 0)
		{
			if (dateView != null)
			{
				dateView.setText(date);
				dateView.setVisibility(View.VISIBLE);
			}
		}
		else
		{
			if (dateView != null)
				dateView.setVisibility(View.GONE);
		}

		TextView descriptionView = (TextView)findViewById(R.id.description_text);
		if (descriptionView != null)
		{
			// Only null falls back to the placeholder; an empty description is shown as is.
			if (description == null)
				description = getString(R.string.no_description);
			descriptionView.setText(description);
		}

		String artistText = "";

		TextView artistHeadingView = (TextView)findViewById(R.id.artist_heading);
		View artistLine = findViewById(R.id.artist_line);
		TextView artistTextView = (TextView)findViewById(R.id.artist_text);
		if (artistText != null && artistText.length() > 0)
		{
			if (artistHeadingView != null)
				artistHeadingView.setVisibility(View.VISIBLE);
			if (artistLine != null)
				artistLine.setVisibility(View.VISIBLE);
			if (artistTextView != null)
			{
				artistTextView.setText(artistText);
				artistTextView.setVisibility(View.VISIBLE);
			}
		}
		else
		{
			if (artistHeadingView != null)
				artistHeadingView.setVisibility(View.GONE);
			if (artistLine != null)
				artistLine.setVisibility(View.GONE);
			if (artistTextView != null)
				artistTextView.setVisibility(View.GONE);
		}

		// Status comes from the cache first. The download bar stays visible only while the cache
		// reports DOWNLOADING, and then a positive saved position is applied to the bar.
		refreshCacheState(audioItem.uri);

		if (getCacheState(audioItem.uri) != CacheItem.CacheState.DOWNLOADING)
			hideDownloadProgress();
		restorePlaybackPosition(audioItem.uri);

		// The seek bar works in milliseconds, so a 90 second item gets a max of 90000. With no
		// positive duration, the max stays as before until updateSeekBar sets it from the service.
		int duration = audioItem.durationSeconds;
		if (duration > 0)
		{
			setTotalTime(TimeFormatter.formatDuration(duration));
			if (getSeekBar() != null)
				seekBar.setMax(duration * 1000);
		}

		// Menus and play controls are brought in line with the new track.
		updateGoToCurrentItem();
		updateMenuItems();
		syncPlaybackState();

		getActivityTitleForAnalytics();
		new StringBuilder("Podcast (").append(ActivityIdResolver.getActivityName(this, activityIndex)).append(")");
	}


	private CacheState getCacheState(String file)
	{
		return cacheService != null ? cacheService.getStatus(file) : CacheItem.CacheState.NONE;
	}


	private void setCurrentTime(String time)
	{
		if (currentTimeView == null)
			currentTimeView = (TextView)findViewById(R.id.time_current);
		if (currentTimeView != null)
			currentTimeView.setText(time);
	}


	private void setTotalTime(String time)
	{
		if (totalTimeView == null)
			totalTimeView = (TextView)findViewById(R.id.time_total);
		if (totalTimeView != null)
			totalTimeView.setText(time);
	}


	/**
	 * When playing, the pause button shows and a click anywhere in the buttons area pauses.
	 * Otherwise play shows and the area starts playback.
	 */
	private void setPlayControlsVisible(boolean playing)
	{
		if (playButton == null)
			playButton = (ImageButton)findViewById(R.id.play);
		if (pauseButton == null)
			pauseButton = (ImageButton)findViewById(R.id.pause);
		if (buttonsView == null)
			buttonsView = findViewById(R.id.buttons);

		if (buttonsView != null)
			buttonsView.setOnClickListener(playing ? pauseClickListener : playClickListener);
		if (playButton != null)
			playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
		if (pauseButton != null)
			pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
	}


	/**
	 * The service's current position is stored with the new status when the service is on the
	 * shown track. Otherwise only the status is stored.
	 */
	private void updateCacheState(String fileUri, CacheState newState)
	{
		if (fileUri != null && cacheService != null && playlist != null)
		{
			// -1 marks "service not on this track", so only the status is written.
			int seekPosition = isPlayingCurrentTrack() ? audioService.getCurrentPosition() : -1;
			if (seekPosition != -1)
				cacheService.setProgressAndStatus(fileUri, seekPosition, newState);
			else
				cacheService.setStatus(fileUri, newState);
		}
	}


	private void setStatusText(CacheState status)
	{
		if (statusView == null)
			statusView = (TextView)findViewById(R.id.status_text);
		if (statusView != null)
		{
			// STOPPED and READY clear the text; every other state shows its display text.
			if (status == CacheState.STOPPED || status == CacheState.READY)
				statusView.setText("");
			else
			{
				statusView.setText(status.getDisplayText(this));
			}
		}
	}


	private void restorePlaybackPosition(String uri)
	{
		if (cacheService != null)
		{
			final int savedPosition = cacheService.getProgress(uri);
			// Only a positive saved position moves the bar; 0 leaves it where it was.
			if (savedPosition > 0)
			{
				if (getSeekBar() != null)
				{
					seekBar.setProgress(savedPosition);
					setCurrentTime(TimeFormatter.formatTime(savedPosition));
				}
			}
		}
	}


	private void setDownloadProgress(int progress, int max)
	{
		if (downloadProgress == null)
			downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
		if (downloadProgress != null)
		{
			downloadProgress.setMax(max);
			downloadProgress.setProgress(progress);
			// The bar is shown only while progress is below max. For example, 40 of 100 shows it,
			// while 100 of 100, or 0 of 0, hides it.
			downloadProgress.setVisibility(progress < max ? View.VISIBLE : View.GONE);
		}
	}


	private void hideDownloadProgress()
	{
		if (downloadProgress == null)
			downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
		if (downloadProgress != null)
			downloadProgress.setVisibility(View.GONE);
	}


	/**
	 * Reads the state from the bound service, for example after loading a track. The play controls
	 * follow isPlaying, and the status, blink and seek bar follow the player state.
	 */
	private void syncPlaybackState()
	{
		if (audioService != null)
		{
			setPlayControlsVisible(audioService.isPlaying());
			AudioService.PlayerState currentState = audioService.getPlayerState();
			if (currentState == AudioService.PlayerState.Playing)
			{
				updateSeekBar();
				startBlink();
				// The cache status, such as STREAMING, takes the place of the default PLAYING
				// label when it is set.
				setStatusText(resolveCacheState(getCurrentFile(), CacheState.PLAYING));
			}
			else if (currentState == AudioService.PlayerState.Paused)
			{
				stopBlink();
				setStatusText(CacheState.PAUSED);
			}
			else if (currentState == AudioService.PlayerState.Stopped)
			{
				// A stopped player shows 0:00 blinking and the cache status or STOPPED.
				resetSeekBar();
				startBlink();
				setStatusText(resolveCacheState(getCurrentFile(), CacheState.STOPPED));
			}
			else if (currentState == AudioService.PlayerState.Preparing)
			{
				// Buffering is shown only for a downloadable item not in the cache, that is one
				// being streamed; otherwise the status text is left unchanged.
				startBlink();
				if (playlist != null)
				{
					AudioItem prepareItem = playlist.getItem(trackIndex);
					if (prepareItem != null && prepareItem.isDownloadable() && (cacheService == null || !cacheService.isFileCached(prepareItem.uri)))
						setStatusMessage(getString(R.string.buffering));
				}
			}
		}
	}


	/**
	 * Same handling as syncPlaybackState, but for a state taken from a broadcast. Here the play
	 * controls follow whether that state is Playing.
	 */
	private void applyPlayerState(AudioService.PlayerState state)
	{
		setPlayControlsVisible(state == PlayerState.Playing);
		if (state == AudioService.PlayerState.Playing)
		{
			updateSeekBar();
			startBlink();
			setStatusText(resolveCacheState(getCurrentFile(), CacheState.PLAYING));
		}
		else if (state == AudioService.PlayerState.Paused)
		{
			stopBlink();
			setStatusText(CacheState.PAUSED);
		}
		else if (state == AudioService.PlayerState.Stopped)
		{
			resetSeekBar();
			startBlink();
			setStatusText(resolveCacheState(getCurrentFile(), CacheState.STOPPED));
		}
		else if (state == AudioService.PlayerState.Preparing)
		{
			startBlink();
			if (playlist != null)
			{
				AudioItem prepareItem = playlist.getItem(trackIndex);
				if (prepareItem != null && prepareItem.isDownloadable() && (cacheService == null || !cacheService.isFileCached(prepareItem.uri)))
					setStatusMessage(getString(R.string.buffering));
			}
		}
	}


	private void resetSeekBar()
	{
		if (getSeekBar() != null)
			seekBar.setProgress(0);
		// The time resets even when no seek bar is found.
		setCurrentTime("0:00");
	}


	private void startBlink()
	{
		// Blinking starts only once currentTimeView has been looked up, and the view is made
		// visible at the start.
		if (blinkTimer != null && currentTimeView != null)
		{
			blinkTimer.start();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}


	private void stopBlink()
	{
		if (blinkTimer != null)
			blinkTimer.stop();
	}


	/**
	 * Changes only items whose visibility differs and invalidates the menu once if any changed, so
	 * frequent progress broadcasts do not rebuild an unchanged menu.
	 */
	private void updateMenuItems()
	{
		// Update menu item visibility
		boolean menuChanged = false;
		if (cacheService != null && playlist != null)
		{
			String fileUri = getCurrentFile();

			final AudioItem audioItem = playlist.getItem(trackIndex);
			final boolean downloadable = audioItem != null && audioItem.isDownloadable() && !cacheService.isFileCached(fileUri);

			if (downloadItem != null)
			{
				boolean isVisible = downloadItem.isVisible();
				boolean setVisible = downloadable && canQueue(fileUri);
				if (isVisible != setVisible)
				{
					downloadItem.setVisible(setVisible);
					menuChanged = true;
				}
			}

			if (cancelDownloadItem != null)
			{
				boolean isVisible = cancelDownloadItem.isVisible();
				// During downloads this uses DOWNLOADING alone, while the menu-building paths also
				// accept QUEUED.
				boolean setVisible = downloadable && isDownloading(fileUri);
				if (isVisible != setVisible)
				{
					cancelDownloadItem.setVisible(setVisible);
					menuChanged = true;
				}
			}

			if (deleteItem != null)
			{
				boolean isVisible = deleteItem.isVisible();
				boolean setVisible = audioItem != null && audioItem.isDownloadable() && cacheService.isFileCached(getCurrentFile());
				if (isVisible != setVisible)
				{
					deleteItem.setVisible(setVisible);
					menuChanged = true;
				}
			}
		}
		else
		{
			if (downloadItem != null && downloadItem.isVisible())
			{
				downloadItem.setVisible(false);
				menuChanged = true;
			}
			if (cancelDownloadItem != null && cancelDownloadItem.isVisible())
			{
				cancelDownloadItem.setVisible(false);
				menuChanged = true;
			}
			if (deleteItem != null && deleteItem.isVisible())
			{
				deleteItem.setVisible(false);
				menuChanged = true;
			}
		}

		if (menuChanged)
			supportInvalidateOptionsMenu();
	}


	/**
	 * Go-to-current shows when the service holds this playlist, a track is loaded, and the
	 * playlist's current index is another track. The menu is invalidated only when visibility
	 * changes.
	 */
	private void updateGoToCurrentItem()
	{
		// Update menu item visiblity
		if (goToCurrentItem != null)
		{
			boolean isVisible = goToCurrentItem.isVisible();
			boolean setVisible = audioService != null && trackIndex != -1 && isPlayingThisPlaylist() && !isCurrentIndex();
			if (isVisible != setVisible)
			{
				goToCurrentItem.setVisible(setVisible);

				supportInvalidateOptionsMenu();
			}
		}
	}


	private void setStatusMessage(String message)
	{
		if (statusView == null)
			statusView = (TextView)findViewById(R.id.status_text);
		if (statusView != null)
			statusView.setText(message);
	}


	/**
	 * Always looks the seek bar up again. When the service is ready on the shown track, its
	 * duration and position in milliseconds are used, and a refresh is scheduled one second later
	 * while it plays. Otherwise the cache's saved position is shown. Each call installs a new
	 * change listener in place of the old one.
	 */
	private void updateSeekBar()
	{
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null && audioService != null)
		{
			boolean samePlaylist = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
			boolean sameIndex = audioService.trackIndex == trackIndex;
			boolean sameTrack = samePlaylist && sameIndex;
			if (audioService.isReady() && sameTrack)
			{
				seekBar.setMax(audioService.getDuration());
				int seekPosition = audioService.getCurrentPosition();
				if (seekPosition > 0)
				{
					seekBar.setProgress(seekPosition);
					setCurrentTime(TimeFormatter.formatTime(seekPosition));
				}
				else
				{
					seekBar.setProgress(0);
					setCurrentTime("0:00");
				}
				int duration = audioService.getDuration();
				setTotalTime(duration > 0 ? TimeFormatter.formatTime(duration) : "0:00");
				if (audioService.isPlaying())
					seekBar.postDelayed(progressRunnable, 1000);
			}
			else
			{
				// Show the position saved in the cache for this item
				AudioItem currentItem = playlist != null ? playlist.getItem(trackIndex) : null;
				if (cacheService != null && currentItem != null)
				{
					int position = cacheService.getProgress(currentItem.uri);
					if (position > 0)
					{
						seekBar.setProgress(position);
						setCurrentTime(TimeFormatter.formatTime(position));
					}
					else
					{
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				}
				else
					seekBar.setProgress(0);
			}

			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
				{
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
					{
						// Only user drags count. The service seeks only when it is on this track,
						// but the position is saved in the cache either way, so a later play
						// starts there through getSavedPosition.
						if (fromUser && audioService != null)
						{
							boolean samePlaylist = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
							boolean sameIndex = audioService.trackIndex == trackIndex;
							if (samePlaylist && sameIndex)
								audioService.seekTo(progress);
							setCurrentTime(TimeFormatter.formatTime(progress));

							if (cacheService != null)
							{
								cacheService.setProgress(getCurrentFile(), progress);
							}
						}
					}

					public void onStartTrackingTouch(SeekBar seekBar)
					{ }

					public void onStopTrackingTouch(SeekBar seekBar)
					{ }
				});

			boolean playing = audioService.isPlaying();
			// Pause is shown only if the service is playing this exact track; playing another
			// track shows play.
			playing &= (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.trackIndex == trackIndex);

			setPlayControlsVisible(playing);
		}
	}


	/**
	 * Refreshes the bar from the service and reposts itself every second only while playing. A
	 * paused player gets one update and the chain ends, and it also ends once onStop clears
	 * seekBar or the service.
	 */
	private Runnable progressRunnable = new Runnable()
		{
			public void run()
			{
				if (seekBar != null && audioService != null && (audioService.isPlaying() || audioService.isPaused()))
				{
					boolean samePlaylist = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
					boolean sameIndex = audioService.trackIndex == trackIndex;
					if (samePlaylist && sameIndex)
					{
						int seekPosition = audioService.getCurrentPosition();
						if (seekPosition > 0)
						{
							seekBar.setProgress(seekPosition);
							setCurrentTime(TimeFormatter.formatTime(seekPosition));
						}
						else
						{
							seekBar.setProgress(0);
							setCurrentTime("0:00");
						}
					}

					if (audioService.isPlaying())
						seekBar.postDelayed(progressRunnable, 1000);
				}
			}
		};

	final class PlayClickListener implements View.OnClickListener
	{
		public void onClick(View view)
		{
			// The mode read from preferences in onStart decides between streaming and
			// download-then-play.
			playSource(playMode);

			getActivityTitleForAnalytics();
		}
	}

	final class PauseClickListener implements View.OnClickListener
	{
		public void onClick(View view)
		{
			pausePlayback();
		}
	}

	private ServiceConnection audioConnection = new ServiceConnection()
		{
			// Binding hands back the service through AudioServiceBinder.serviceRef. If that reference
			// yields null, audioBound stays false and nothing else here runs.
			@Override
			public void onServiceConnected(ComponentName className, IBinder binder)
			{
				audioService = (AudioService)((AudioServiceBinder)binder).serviceRef.get();
				if (audioService == null)
					return;
				audioBound = true;

				updateSeekBar();

				// Reconciles the service's playlist with this one. An empty service list takes
				// this list. The same list is adopted from the service so indexes and state match.
				// A different list is replaced only when it is not preparing, playing or paused,
				// so another list's playback continues.
				if (playlist != null)
				{
					Playlist songList = audioService.getPlaylist();
					if (songList == null || songList.size() == 0)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}
					else
					{
						if (playlist.isSamePlaylist(songList))
							playlist = songList;
						else
						{
							if (songList.playerState != AudioService.PlayerState.Preparing
									&& songList.playerState != AudioService.PlayerState.Playing
									&& songList.playerState != AudioService.PlayerState.Paused)
							{
								audioService.setPlaylist(playlist);
								audioService.playerType = 2;
							}
						}
					}

					supportInvalidateOptionsMenu();

					// If the service is paused on the shown track and the playlist's current item
					// is the one it holds, blinking stops.
					if (audioService != null && playlist.getCurrentIndex() == trackIndex
							 && audioService.state == AudioService.PlayerState.Paused)
					{
						AudioItem item = playlist.getCurrentItem();
						if (item != null && item.isSameAs(audioService.getCurrentItem()))
						{
							stopBlink();
						}
					}
				}
				else
				{
					// With no playlist of its own, the screen adopts the service's list when the
					// player type is 2 and the list names this class, either exactly or by
					// fragment, then loads that list's current track.
					Playlist songList = audioService.getPlaylist();
					if (songList != null && songList.size() > 0)
					{
						if (audioService.getPlayerType() == 2)
						{
							final String activityName = Podcast39065_Episode.this.getClass().getName();
							boolean activityMatches = activityName.equals(songList.activityClassName)
								|| activityName.contains(songList.classNameFragment);
							if (activityMatches)
							{
								playlist = songList;
								loadTrack(playlist.getCurrentIndex());
							}
						}
					}
				}
			}

			@Override
			public void onServiceDisconnected(ComponentName className)
			{
				audioBound = false;
				audioService = null;
			}
		};


	private ServiceConnection cacheConnection = new ServiceConnection()
		{
			@Override
			public void onServiceConnected(ComponentName className, IBinder binder)
			{
				// cacheBound is set before the null check, so it is true after any connection.
				cacheService = (AudioCacheService)((AudioServiceBinder)binder).serviceRef.get();
				cacheBound = true;

				if (cacheService != null)
				{
					// The cache files are selected and merged by the same names onStart uses.
					cacheService.setCurrentCache("audio_cache.dat");
					cacheService.mergeCacheFile("Podcast39065_cache.dat");

					if (playlist != null)
					{
						AudioItem item = playlist.getItem(trackIndex);
						if (item != null)
						{
							refreshCacheState(item.uri);
							boolean playingFromCurrentPlaylist = audioService != null
																 && playlist.isSamePlaylist(audioService.getPlaylist())
																 && audioService.trackIndex == trackIndex;
							// The saved position is applied only when the service is not on this
							// track, since updateSeekBar already shows the live position then.
							if (!playingFromCurrentPlaylist)
								restorePlaybackPosition(item.uri);
						}
						updateMenuItems();
					}
				}
			}

			@Override
			public void onServiceDisconnected(ComponentName className)
			{
				cacheBound = false;
				cacheService = null;
			}
		};


	/**
	 * Shows the cache status of the given file; without a cache service the status is left
	 * unchanged.
	 */
	private void refreshCacheState(String playingFile)
	{
		if (cacheService != null)
		{
			setStatusText(cacheService.getStatus(playingFile));
		}
	}


	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.mivorio.dev377547.app659475.broadcast.STATE_CHANGED".equals(action))
			{
				String state = intent.getStringExtra("com.mivorio.dev377547.app659475.extra.STATE");
				int playerType = intent.getIntExtra("com.mivorio.dev377547.app659475.extra.PLAYER_TYPE", 0);
				AudioItem currentItem = intent.getParcelableExtra("com.mivorio.dev377547.app659475.extra.CURRENT_ITEM");
				// A state is applied only when the broadcast comes from player type 2, its item is
				// the playlist's current item, and that item is the shown track. Any other state
				// change resets the bar, shows play and blinks. valueOf needs STATE to name a
				// PlayerState constant.
				if (playerType == 2 && playlist != null && currentItem != null
						&& playlist.getCurrentIndex() == trackIndex && currentItem.isSameAs(playlist.getCurrentItem()))
				{
					applyPlayerState(PlayerState.valueOf(state));
					if (PlayerState.valueOf(state) == AudioService.PlayerState.Playing)
						updateGoToCurrentItem();
				}
				else
				{
					resetSeekBar();
					setPlayControlsVisible(false);
					startBlink();
				}
			}
			else if ("com.mivorio.dev377547.app659475.broadcast.POSITION_CHANGED".equals(action))
			{
				String file = intent.getStringExtra("com.mivorio.dev377547.app659475.extra.FILE");
				// Positions are applied and saved to the cache only for the shown file.
				if (isPlayingFile(file))
				{
					int seekPosition = intent.getIntExtra("com.mivorio.dev377547.app659475.extra.SEEK_POSITION", 0);
					if (getSeekBar() != null)
					{
						seekBar.setProgress(seekPosition);
						setCurrentTime(TimeFormatter.formatTime(seekPosition));
					}

					if (cacheService != null)
						cacheService.setProgress(file, seekPosition);
				}
			}
			else if ("com.mivorio.dev377547.app659475.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				// do nothing
			}
			else if ("com.mivorio.dev377547.app659475.broadcast.TRACK_CHANGED".equals(action))
			{
				int index = intent.getIntExtra("com.mivorio.dev377547.app659475.extra.TRACK_INDEX", -1);
				// Follows the service to its new track in this playlist. loadTrack leaves the
				// screen as is if the index has no item.
				if (index != trackIndex && isPlayingThisPlaylist())
					loadTrack(index);
			}
			else if ("com.mivorio.dev377547.app659475.broadcast.ERROR".equals(action))
			{
				// An error is shown only while a service is bound.
				if (audioService != null)
					setStatusText(CacheState.ERROR);
			}
		}
	}


	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			// Each branch reacts only to events for the shown file, except LOADED, which checks
			// the cache name against the two files this screen selects.
			if ("com.mivorio.dev377547.app659475.AudioCache.broadcast.LOADED".equals(action))
			{
				String cacheName = intent.getStringExtra("com.mivorio.dev377547.app659475.extra.FILENAME");
				if (cacheName != null && (cacheName.equals("audio_cache.dat") || cacheName.equals("Podcast39065_cache.dat")))
				{
					updateMenuItems();
				}
			}
			else if ("com.mivorio.dev377547.app659475.AudioCache.broadcast.DOWNLOADING".equals(action))
			{
				String fileUri = intent.getStringExtra("com.mivorio.dev377547.app659475.extra.FROM_URI");
				if (fileUri != null && fileUri.length() > 0 && fileUri.equals(getCurrentFile()))
				{
					updateMenuItems();
				}
			}
			else if ("com.mivorio.dev377547.app659475.AudioCache.broadcast.DOWNLOADED".equals(action)
						|| "com.mivorio.dev377547.app659475.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action))
			{
				// A finished or already cached file hides the progress bar and shows DOWNLOADED.
				// updateCacheState stores that status, with the live position when the service is
				// on this track.
				String fileUri = intent.getStringExtra("com.mivorio.dev377547.app659475.extra.FROM_URI");
				if (fileUri != null && fileUri.length() > 0 && fileUri.equals(getCurrentFile()))
				{
					hideDownloadProgress();
					updateMenuItems();
					setStatusText(CacheItem.CacheState.DOWNLOADED);
					updateCacheState(fileUri, CacheState.DOWNLOADED);
				}
			}
			else if ("com.mivorio.dev377547.app659475.AudioCache.broadcast.DELETED".equals(action))
			{
				String fileUri = intent.getStringExtra("com.mivorio.dev377547.app659475.extra.FROM_URI");
				if (fileUri != null && fileUri.length() > 0 && fileUri.equals(getCurrentFile()))
				{
					// "Deleted" stays for 4500 ms, then the status reverts to the player state or
					// the cache status and the menus refresh. The handler runs this even if the
					// screen has stopped, so each service is checked for null.
					setStatusMessage(context.getString(R.string.status_deleted));
					if (handler != null)
					{
						handler.postDelayed(new Runnable()
							{
								public void run()
								{
									if (audioService != null)
									{
										if (audioService.isPlaying())
											setStatusText(CacheState.PLAYING);
										else if (audioService.isPaused())
											setStatusText(CacheState.PAUSED);
										else if (cacheService != null)
											setStatusText(cacheService.getStatus(getCurrentFile()));
									}
									else if (cacheService != null)
										setStatusText(cacheService.getStatus(getCurrentFile()));
									updateMenuItems();
								}
							}, 4500);
					}
					Toast.makeText(Podcast39065_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
				}
			}
			else if ("com.mivorio.dev377547.app659475.AudioCache.broadcast.CANCELLED".equals(action))
			{
				String fileUri = intent.getStringExtra("com.mivorio.dev377547.app659475.extra.FROM_URI");
				if (fileUri != null && fileUri.length() > 0 && fileUri.equals(getCurrentFile()))
				{
					setStatusText(CacheState.CANCELLED);
					updateMenuItems();
				}
			}
			else if ("com.mivorio.dev377547.app659475.AudioCache.broadcast.ERROR".equals(action))
			{
				String fileUri = intent.getStringExtra("com.mivorio.dev377547.app659475.extra.FROM_URI");
				if (fileUri != null && fileUri.length() > 0 && fileUri.equals(getCurrentFile()))
				{
					String errorMessage = intent.getStringExtra("com.mivorio.dev377547.app659475.extra.ERROR_MESSAGE");
					if (errorMessage != null && errorMessage.length() > 0)
						setStatusMessage(context.getString(R.string.error_message, errorMessage));
					else
						setStatusText(CacheState.ERROR);
					updateMenuItems();
				}
			}
			else if ("com.mivorio.dev377547.app659475.AudioCache.broadcast.STATUS_CHANGE".equals(action))
			{
				String fileUri = intent.getStringExtra("com.mivorio.dev377547.app659475.extra.FILE");
				if (fileUri != null && fileUri.length() > 0 && fileUri.equals(getCurrentFile()))
				{
					String stateName = intent.getStringExtra("com.mivorio.dev377547.app659475.extra.STATUS");
					if (stateName != null)
					{
						// valueOf needs STATUS to name a CacheState constant.
						setStatusText(CacheState.valueOf(stateName));
						updateMenuItems();
					}
				}
			}
		}
	}


	public class FileDownloaderReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.mivorio.dev377547.app659475.FileDownloader.broadcast.PROGRESS".equals(action))
			{
				String fileUri = intent.getStringExtra("com.mivorio.dev377547.app659475.extra.FROM_URI");
				if (fileUri != null && fileUri.length() > 0 && fileUri.equals(getCurrentFile()))
				{
					long readBytes = intent.getLongExtra("com.mivorio.dev377547.app659475.extra.PROGRESS_BYTES", 0);
					long totalBytes = intent.getLongExtra("com.mivorio.dev377547.app659475.extra.TOTAL_BYTES", 0);
					// With a known total, the byte counts are scaled by TimeFormatter.scale into
					// the int range the progress bar uses. With a total of 0, only the read bytes
					// are shown and the bar is left unchanged.
					if (totalBytes > 0)
					{
						setStatusMessage(TimeFormatter.formatDownloadProgress(context, readBytes, totalBytes, context.getString(R.string.downloading_x_of_y_bytesize)));
						int progress = TimeFormatter.scale(readBytes);
						int max = TimeFormatter.scale(totalBytes);
						setDownloadProgress(progress, max);
					}
					else
					{
						setStatusMessage(TimeFormatter.formatDownloadBytes(context, readBytes, context.getString(R.string.downloading_x_bytesize)));
					}
					updateMenuItems();
				}
			}
			else if ("com.mivorio.dev377547.app659475.FileDownloader.broadcast.CANCELLED".equals(action))
			{
				String fileUri = intent.getStringExtra("com.mivorio.dev377547.app659475.extra.FROM_URI");
				if (fileUri != null && fileUri.length() > 0 && fileUri.equals(getCurrentFile()))
				{
					// A cancelled download shows CANCELLED and hides the bar.
					setStatusText(CacheState.CANCELLED);
					hideDownloadProgress();
					updateMenuItems();
				}
			}
			else if ("com.mivorio.dev377547.app659475.FileDownloader.broadcast.ERROR".equals(action))
			{
				String fileUri = intent.getStringExtra("com.mivorio.dev377547.app659475.extra.FROM_URI");
				if (fileUri != null && fileUri.length() > 0 && fileUri.equals(getCurrentFile()))
				{
					String errorMessage = intent.getStringExtra("com.mivorio.dev377547.app659475.extra.ERROR_MESSAGE");
					// A message from the downloader is shown inside error_message; without one,
					// the generic ERROR text is used.
					if (errorMessage != null && errorMessage.length() > 0)
						setStatusMessage(context.getString(R.string.error_message, errorMessage));
					else
						setStatusText(CacheState.ERROR);
					hideDownloadProgress();
					updateMenuItems();
				}
			}
		}
	}
}
