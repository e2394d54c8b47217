/*
 * Shows a playlist of audio tracks and controls their playback through a bound AudioService, with
 * downloads handled by a bound AudioCacheService. onCreate builds the playlist from resource
 * arrays or asks the playlist manager service to load or expand it. That result comes back as a
 * local broadcast, which PlaylistManagerReceiver applies to the playlist field, the service and
 * the list adapter. onStart binds both services and registers three receivers, and onStop undoes
 * each of these steps. Player broadcasts update the seek bar, times, title and buttons, and
 * context menu actions dispatch by GroupId to ringtone setting, sharing, track info dialogs and
 * cache work.
 */
package com.ixlerel.dev21732.app674041;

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
import android.graphics.PorterDuff;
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
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * Acts as the click listener for the control buttons and as the item click and context menu
 * listener for PlaylistAdapter, which is why showPlaylist passes this instance three times to the
 * adapter constructor.
 */
public class Audioplayer_1586871628_cfc20466dc extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.OnItemClickListener, PlaylistAdapter.ContextMenuListener {

	private static boolean firstStart = true;

	/**
	 * Static, so every instance of this activity shares it; isParentReachable asks it whether a
	 * parent activity can be reached, passing the "material" tag.
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

	/**
	 * Managed dialog ids for showDialog, onCreateDialog and onPrepareDialog.
	 * DIALOG_GETTING_TRACK_INFO shows a spinner while onPrepareDialog starts the lookup, and
	 * showTrackInfo then removes it and shows DIALOG_TRACK_INFO with the results.
	 */
	static final int DIALOG_TRACK_INFO = 2;
	static final int DIALOG_GETTING_TRACK_INFO = 3;

	/**
	 * Bundle keys written by onSaveInstanceState and read back in onCreate. A key changed on one
	 * side only would restore the default (false, null or 0) instead of the saved value.
	 */
	private static final String STATE_SHOWING_TRACK_INFO_KEY = "ShowingTrackInfo";
	private static final String STATE_LAST_BAD_STATUS_URL_KEY = "LastBad7Html";
	private static final String STATE_GETTING_TRACK_INFO_KEY = "GettingTrackInfo";
	private static final String STATE_TRACK_INFO_TITLE_KEY = "TrackInfoTitle";
	private static final String STATE_TRACK_INFO_ALBUM_KEY = "TrackInfoAlbum";
	private static final String STATE_TRACK_INFO_ARTIST_KEY = "TrackInfoArtist";
	private static final String STATE_TRACK_INFO_YEAR_KEY = "TrackInfoYear";
	private static final String STATE_TRACK_INFO_SHOUTCAST_KEY = "TrackInfoShoutcast";
	private static final String STATE_TRACK_INFO_DESCRIPTION_KEY = "TrackInfoDescription";
	private static final String STATE_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
	private static final String STATE_START_PROGRESS_WHEN_ACTION_READY_KEY = "StartProgressWhenActionReady";
	private static final String STATE_NEED_REFRESH_ACTION_KEY = "NeedRefreshAction";
	private static final String STATE_PLAYLIST_IS_EXPANDABLE_KEY = "PlaylistIsExpandable";
	private static final String STATE_STATUS_TEXT_KEY = "StatusText";

	/**
	 * Intent extra holding the index of a track to play once the player service is connected;
	 * onCreate reads it with -1 standing for no request.
	 */
	private static final String EXTRA_AUTO_PLAY_TRACK = "AutoPlayTrack";

	private static final String EXTRA_FROM_NOTIFICATION = "fromNotification";

	/**
	 * 24 * 60 * 60 * 1000 = 86,400,000 ms, sent as MAX_AGE_MILLISECS when loading the stored
	 * playlist. onCreate sends 0 instead when it is restoring a track info lookup or an open track
	 * info dialog.
	 */
	private static final long AUDIO_PLAYLIST_REFRESH_INTERVAL = 24L * 60 * 60 * 1000;  // 1 day

	/**
	 * Preferences file holding the REPEAT_MODE and PLAYLIST_MODE enum names. The list position
	 * lives in the separate getPreferences file used by saveListPosition and restoreListPosition.
	 */
	private static final String AUDIO_ACTIVITY_PREFERENCES =
			"com.ixlerel.dev21732.app674041.AudioActivity";

	/**
	 * File name handed to the playlist manager for load, save and expand requests, so all three
	 * act on the same stored playlist.
	 */
	private static final String PLAYLIST_FILENAME = "Audioplayer_1586871628_cfc20466dc_playlist.json";

	// Ringtone types passed to SetRingtoneService
	private static final int RINGTONE_TYPE_RINGTONE = RingtoneManager.TYPE_RINGTONE;
	/**
	 * These aliases must stay distinct compile-time constants, since getTypeName switches on them
	 * and throws for any other value.
	 */
	private static final int RINGTONE_TYPE_NOTIFICATION = RingtoneManager.TYPE_NOTIFICATION;
	private static final int RINGTONE_TYPE_ALARM = RingtoneManager.TYPE_ALARM;

	/**
	 * Background colour painted on the music controls once the toolbar swatch is known; it stays
	 * unset while the swatch is -1.
	 */
	private int toolbarColor;
	/**
	 * Last text passed to setTrackTitle. It is saved across recreation and compared with the
	 * no_track string to decide whether the title may be replaced or blanked.
	 */
	private String statusText;

	/**
	 * Set when the player binding connects and cleared in onDestroy, not on disconnect, so code
	 * checks it for null while serviceBound tells whether the binding is live.
	 */
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	private boolean cacheBound;
	private AudioCacheService audioCacheService;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private LocalBroadcastManager localBroadcastManager;

	/**
	 * Cancelled and dropped in onStop so a running cache pass does not outlive the visible
	 * activity.
	 */
	private CacheUpdateTask cacheTask;

	/**
	 * Root of the track info dialog, inflated in onCreateDialog; onSaveInstanceState reads its
	 * scroll view to keep the scroll offset.
	 */
	private View trackInfoView;
	/**
	 * Contents of the track info dialog, kept in fields so they can go into the saved state bundle
	 * and be shown again after recreation.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;

	/**
	 * Item whose track info is being fetched. A non-null value after recreation makes onCreate
	 * treat the start as resuming and load the playlist with a max age of 0.
	 */
	AudioItem pendingAudioItem;
	/**
	 * Background lookup for the track info dialog, cancelled when the progress dialog is cancelled
	 * or the activity is destroyed.
	 */
	LoadTask pendingTask;

	/**
	 * URL of a stream whose status lookup failed; isNotLastBadUrl compares against it to skip a
	 * repeat remote request. volatile makes a write on one thread visible to reads on another.
	 */
	volatile String lastBadStatusUrl;

	/**
	 * True when the track arrays need the playlist manager to build the playlist; then onRestart
	 * may reload or re-expand it and onStop saves it.
	 */
	private boolean playlistExpandable;
	/**
	 * Request to start the first track once the service and the playlist are both available;
	 * onServiceConnected and showPlaylist consume and clear it.
	 */
	private boolean autoPlayPending;
	/**
	 * Set while the activity is being retained for a configuration change and cleared again in
	 * onPause.
	 */
	private boolean retainingInstance;

	protected RecyclerView recyclerView;

	protected LinearLayoutManager layoutManager;

	/**
	 * Refresh menu item whose action view serves as the progress indicator; null before
	 * onCreateOptionsMenu and when the refresh action is removed.
	 */
	private MenuItem refreshItem;

	/**
	 * Remembers a showRefreshAction call made before the menu existed, so onCreateOptionsMenu can
	 * expand the action view when it builds the menu.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Keeps the refresh item in the options menu; onCreate derives it from playlistExpandable and
	 * the bundle restores it.
	 */
	private boolean needRefresh;

	/**
	 * True while the track info dialog is meant to be open. It decides whether
	 * refreshTrackInfoViews fills the views and whether the scroll offset is saved.
	 */
	boolean showingTrackInfo;

	/**
	 * The activity's playlist. onServiceConnected may swap it for the service's own instance when
	 * both describe the same playlist, so later index and mode changes reach the service directly.
	 */
	private Playlist playlist;

	private CacheServiceApi cacheServiceApi;

	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;

	private ImageButton playButton;
	private ImageButton pauseButton;

	/**
	 * String resource id of the app name, resolved once in onCreate; -1 means not yet resolved.
	 */
	int appNameId = -1;

	/**
	 * Carry a ringtone, notification or alarm request across the write settings screen, the
	 * rationale dialog and the permission callback; -1 in either means no request is pending.
	 */
	private int pendingRequestCode = -1;
	private int pendingItemIndex = -1;

	/**
	 * Re-read from preferences on each onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;

	/**
	 * One Toast reused by showToast, so a new message replaces the text of the existing toast
	 * instead of creating another.
	 */
	private Toast toast = null;

	/**
	 * Colours applied to the controls; applyThemeColors overwrites both from the theme or the
	 * toolbar swatch.
	 */
	private int activeColor = -536870913;
	private int inactiveColor = -536870913;

	/**
	 * serviceBound is set by onServiceConnected and bindRequested when bindService is called.
	 * Checking both in onStart keeps a bind that has not yet connected from being issued twice.
	 */
	private boolean serviceBound = false;

	private boolean bindRequested = false;

	/**
	 * This flag and the four below gate the ringtone, notification, alarm and share entries of the
	 * item context menu and the share icon of the options menu.
	 */
	private boolean ringtoneAllowed = false;

	private boolean notificationAllowed = false;

	private boolean alarmAllowed = false;

	private boolean shareAllowed = false;

	private boolean shareOptionAllowed = false;

	/**
	 * Visibility phase for blinkTimer; each tick applies the current phase and flips it.
	 */
	private boolean blinkState = false;

	/**
	 * Created on the thread that constructs the activity, so runnables posted by showTrackInfo and
	 * onPrepareDialog run on that thread's looper.
	 */
	private final Handler handler = new Handler();

	private int displayRotation = -1;

	/**
	 * Index from EXTRA_AUTO_PLAY_TRACK; -1 means no request. It takes precedence over
	 * autoPlayPending and is cleared after one attempt.
	 */
	private int autoPlayIndex = -1;

	/**
	 * Player binding. On connect it redraws the controls, reconciles the activity's playlist with
	 * the service's and runs any pending auto-play.
	 */
	private ServiceConnection playerConnection = new ServiceConnection() {

		@Override
		public final void onServiceConnected(ComponentName className,
											 IBinder binder) {

			// The binder carries a reference to the service instance itself, so the activity calls
			// AudioService methods directly rather than only through intents.
			audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();

			serviceBound = true;

			// Initialize the player display now that the service is bound
			updatePlayerDisplay();

			// A player paused on this playlist shows a blinking current time here, because a
			// Paused broadcast sent before onStart registered the receiver was not delivered.
			if (audioService != null && isPlayingThisPlaylist()
					&& audioService.getState() == AudioService.State.Paused) {
				blinkTrackTimer();
			}

			if (playlist != null && audioService != null) {
				Playlist audioPlaylist = audioService.getPlaylist();

				// A non-empty service playlist that isSamePlaylist as ours replaces the activity's
				// copy, so both share one instance. An empty or missing service playlist is
				// replaced by ours. A non-empty but different one is left with the service.
				if (audioPlaylist != null && audioPlaylist.size() != 0) {
					if (playlist.isSamePlaylist(audioPlaylist)) {
						playlist = audioPlaylist;

						// sourceType 0 and setRestoring(false) are set together here, as in
						// playTrack and the PAUSE, STOP and CANCEL_PLAY context actions.
						audioService.sourceType = 0;
						audioService.setRestoring(false);

						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(audioPlaylist);
						}
					}
				} else {
					audioService.setPlaylist(playlist);
					audioService.sourceType = 0;
					audioService.setRestoring(false);
				}

				// The intent's track index wins over autoPlayPending; both are cleared afterwards
				// so a later reconnect does not start playback again. With no playlist yet,
				// nothing plays here and showPlaylist checks the same fields later.
				if (autoPlayIndex >= 0) {
					playTrack(autoPlayIndex);

					autoPlayIndex = -1;
					autoPlayPending = false;
				} else if (autoPlayPending) {
					playTrack(0);
					autoPlayPending = false;
				}
			}

			// Refreshes the shuffle and repeat icons; the modes come from preferences first, and
			// from the playlist or service only when no preferences object is available.
			updateModeIcons();
		}

		@Override
		public final void onServiceDisconnected(ComponentName className) {
			// audioService is kept and only cleared in onDestroy, so serviceBound alone records
			// the disconnect; playTrack checks it to bind again.
			serviceBound = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection() {

		@Override
		public final void onServiceConnected(ComponentName name, IBinder iBinder) {
			audioCacheService = (AudioCacheService) ((ServiceBinder) iBinder).serviceRef.get();

			cacheBound = true;

			// Selection and merge are requested on every connect, and onStart binds this
			// connection on every start, so both run again after each return to the foreground.
			audioCacheService.selectCache("audio_cache.dat");
			audioCacheService.requestMerge("Audioplayer_1586871628_cfc20466dc_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			// Drops the cache service API handle together with the binding so that no stale cache service is used
			// after a disconnect.
			cacheServiceApi = null;
		}
	};

	// Toggles the visibility of the current time view while paused
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {

		@Override
		public void run() {
			// currentTimeView is found lazily by setCurrentTime, so ticks before that lookup do
			// nothing.
			if (currentTimeView != null) {
				if (blinkState) {
					currentTimeView.setVisibility(View.VISIBLE);
				} else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}

				blinkState = !blinkState;
			}
		}
	});

	/**
	 * Progress loop: each run copies the player position into the seek bar and current time, then
	 * reposts itself a second later only while the service reports playing. Once playback stops
	 * the loop ends, and updatePlayerDisplay starts it again.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			// onStop nulls seekBar, which ends the loop at its next run.
			if (audioService == null || seekBar == null) {
				return;
			}

			int seekPos = audioService.getCurrentPosition();

			if (seekPos != -1) {
				seekBar.setProgress(seekPos);

				setCurrentTime(TimeFormat.format(seekPos));
			} else {
				seekBar.setProgress(seekPos);

				setCurrentTime("0:00");
			}

			if (audioService.isPlaying()) {
				// Playing, update every second
				seekBar.postDelayed(progressUpdater, 1000L);
			}
		}
	};

	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audioplayer_1586871628_cfc20466dc_activity_title);
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * Builds the views, restores saved state and starts getting the playlist. Service binding and
	 * receivers wait for onStart, so a playlist built here reaches the player in
	 * onServiceConnected or through the manager broadcasts.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audioplayer_1586871628_cfc20466dc_activity_title);

		// Inflate the playback controls
		ViewStub musicControlsStub = (ViewStub) findViewById(R.id.music_controls);
		// The controls layout is inflated into the stub once; NO_ID keeps the id declared by the
		// inflated layout's root instead of replacing it, and a null result hides the stub.
		if (musicControlsStub != null) {
			musicControlsStub.setLayoutResource(R.layout.music_controls);
			musicControlsStub.setInflatedId(View.NO_ID);
			final View inflatedView = musicControlsStub.inflate();

			if (inflatedView == null) {
				musicControlsStub.setVisibility(View.GONE);
			}
		}

		// Find the playback controls
		if (playButton == null) {
			// Play and pause buttons are kept in fields because updatePlaybackControls toggles
			// their visibility; the other buttons only need the listener.
			playButton = (ImageButton) findViewById(R.id.play);
		}

		if (playButton != null) {
			playButton.setOnClickListener(this);
		}

		// Pause
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}

		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}

		// Previous
		ImageButton button = (ImageButton) findViewById(R.id.prev);
		if (button != null) {
			button.setOnClickListener(this);
		}

		// Next
		button = (ImageButton) findViewById(R.id.next);
		if (button != null) {
			button.setOnClickListener(this);
		}

		// Shuffle
		button = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (button != null) {
			button.setOnClickListener(this);
		}

		// Repeat
		button = (ImageButton) findViewById(R.id.indicator_repeat);
		if (button != null) {
			button.setOnClickListener(this);
		}

		// recyclerView is expected in audio_main; playTrack and several handlers call getAdapter
		// on it without a null check.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (appNameId == -1) {
			appNameId = AppInfo.resolveNameId(this);
		}

		// True when a track info lookup was in flight when the state was saved.
		boolean resuming = false;

		// Restore instance state
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean(STATE_SHOWING_TRACK_INFO_KEY);

			lastBadStatusUrl = savedInstanceState.getString(STATE_LAST_BAD_STATUS_URL_KEY);

			pendingAudioItem = (AudioItem) savedInstanceState.getParcelable(STATE_GETTING_TRACK_INFO_KEY);
			if (pendingAudioItem != null) {
				resuming = true;
			}

			trackInfoTitle = savedInstanceState.getString(STATE_TRACK_INFO_TITLE_KEY);
			trackInfoAlbum = savedInstanceState.getString(STATE_TRACK_INFO_ALBUM_KEY);
			trackInfoArtist = savedInstanceState.getString(STATE_TRACK_INFO_ARTIST_KEY);
			trackInfoYear = savedInstanceState.getString(STATE_TRACK_INFO_YEAR_KEY);
			trackInfoShoutcast = savedInstanceState.getString(STATE_TRACK_INFO_SHOUTCAST_KEY);
			trackInfoDescription = savedInstanceState.getString(STATE_TRACK_INFO_DESCRIPTION_KEY);
			trackInfoScrollY = savedInstanceState.getInt(STATE_TRACK_INFO_SCROLL_Y, 0);

			// The saved title is put back at once so the controls show it before the service
			// connects.
			statusText = savedInstanceState.getString(STATE_STATUS_TEXT_KEY);
			if (statusText != null) {
				setTrackTitle(statusText);
			}

			startProgressWhenReady = savedInstanceState.getBoolean(STATE_START_PROGRESS_WHEN_ACTION_READY_KEY);
			needRefresh = savedInstanceState.getBoolean(STATE_NEED_REFRESH_ACTION_KEY);
			playlistExpandable = savedInstanceState.getBoolean(STATE_PLAYLIST_IS_EXPANDABLE_KEY);
		}

		// Get arguments, if any
		final Intent intent = getIntent();
		if (intent != null) {
			autoPlayIndex = intent.getIntExtra(EXTRA_AUTO_PLAY_TRACK, -1);
			intent.getBooleanExtra(EXTRA_FROM_NOTIFICATION, false);
		}

		// Reset the auto-play pending flag
		autoPlayPending = false;

		// With the playlist manager idle, the playlist is either loaded from its file (expandable
		// tracks) or built directly from the four resource arrays. While the manager is busy with
		// an earlier request nothing new is started: its broadcast will deliver the playlist, and
		// a running expansion only needs the progress indicator.
		if (!Audioplayer_1586871628_cfc20466dc_PlaylistManager.isLoadingOrExpanding(this)) {
			// Is this playlist expandable?
			playlistExpandable = Playlist.isExpandable(this, R.array.Audioplayer_1586871628_cfc20466dc_track_types,
					R.array.Audioplayer_1586871628_cfc20466dc_track_files);

			if (playlistExpandable) {
				needRefresh = true;
				// Example: a fresh launch asks for a stored file with a limit of 86,400,000 ms;
				// recreation with a pending lookup or an open track info dialog passes 0.
				loadPlaylist((!resuming && !showingTrackInfo) ? AUDIO_PLAYLIST_REFRESH_INTERVAL : 0L);

			} else {
				Playlist.PlaylistExpander playlistExpander =
						new Playlist.PlaylistExpander(this);
				// Folder that onPrepareDialog puts in front of asset paths and that
				// setRingtoneOrSound passes on to the ringtone service.
				playlistExpander.folder = "Audioplayer_1586871628_cfc20466dc/playlist_1";

				Playlist.PlaylistExpander resourceExpander = playlistExpander.addTracks(this,
						R.array.Audioplayer_1586871628_cfc20466dc_track_files,
						R.array.Audioplayer_1586871628_cfc20466dc_track_titles,
						R.array.Audioplayer_1586871628_cfc20466dc_track_descriptions,
						R.array.Audioplayer_1586871628_cfc20466dc_track_types);
				// Modes come from getShuffleMode and getRepeatMode, and the class name serves as
				// playlist id, as in expandPlaylist, so both build paths give the same id.
				resourceExpander.updateMode = Playlist.UpdateMode.AUTOMATIC;
				resourceExpander.shuffleMode = getShuffleMode();
				resourceExpander.repeatMode = getRepeatMode();
				resourceExpander.playlistId = getClass().getName();

				playlist = resourceExpander.build();

				showPlaylist();
			}
		} else {
			// Only on a fresh start; after recreation the flags were already restored from the
			// bundle.
			if (savedInstanceState == null) {
				needRefresh = playlistExpandable = Playlist.isExpandable(this,
						R.array.Audioplayer_1586871628_cfc20466dc_track_types,
						R.array.Audioplayer_1586871628_cfc20466dc_track_files);
			}

			// An expansion in progress shows the refresh progress; a load in progress shows
			// nothing until its broadcast arrives.
			if (Audioplayer_1586871628_cfc20466dc_PlaylistManager.isExpanding(this)) {
				showRefreshAction();
			}
		}

		// Volume control
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdBannerHelper.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}

		// -1 selects the toolbar theme colours; onToolbarSwatchReady calls again with the swatch
		// colour.
		applyThemeColors(-1);
	}

	/**
	 * Sets activeColor and inactiveColor and tints the controls. With -1, activeColor is the
	 * toolbar theme's control colour, or keeps its previous value when the theme attribute is
	 * absent; any other value is used as given. inactiveColor starts equal to activeColor and is
	 * derived from the theme when present.
	 */
	private void applyThemeColors(int swatchRGB) {
		if (swatchRGB == -1) {
			// Use the toolbar theme's color if the attribute is present
			int toolbarTheme = ThemeUtils.resolveResourceId(Audioplayer_1586871628_cfc20466dc.this, R.attr.toolbar_theme);

			if (toolbarTheme != 0) {
				activeColor = ThemeUtils.getControlColor(
						ThemeUtils.wrapTheme(Audioplayer_1586871628_cfc20466dc.this, toolbarTheme));
			}

		} else {
			activeColor = swatchRGB;
		}

		inactiveColor = activeColor;

		// Set secondary color if the attribute is present
		int toolbarTheme = ThemeUtils.resolveResourceId(Audioplayer_1586871628_cfc20466dc.this, R.attr.toolbar_theme);

		if (toolbarTheme != 0) {
			inactiveColor = ThemeUtils.getInactiveColor(
					ThemeUtils.wrapTheme(Audioplayer_1586871628_cfc20466dc.this, toolbarTheme), activeColor);
		}

		// Playback controls
		ImageView imageView = (ImageView) findViewById(R.id.play);
		if (imageView != null) {
			imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView) findViewById(R.id.pause);
		if (imageView != null) {
			imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		TextView textView = (TextView) findViewById(R.id.track_title);
		if (textView != null) {
			textView.setTextColor(activeColor);
		}

		textView = (TextView) findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(activeColor);
		}

		imageView = (ImageView) findViewById(R.id.prev);
		if (imageView != null) {
			imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView) findViewById(R.id.next);
		if (imageView != null) {
			imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		// Shuffle and repeat start with the inactive colour; updateShuffleIcon and
		// updateRepeatIcon recolour them by mode.
		imageView = (ImageView) findViewById(R.id.indicator_shuffle);
		if (imageView != null) {
			imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView) findViewById(R.id.indicator_repeat);
		if (imageView != null) {
			imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}

		textView = (TextView) findViewById(R.id.time_total);
		if (textView != null) {
			textView.setTextColor(activeColor);
		}
	}

	/**
	 * swatchRGB paints the controls background, while toolbarSwatchRGB drives the tint, and -1
	 * there falls back to the theme colours.
	 */
	@Override
	protected void onToolbarSwatchReady(int swatchRGB, int toolbarSwatchRGB) {
		if (swatchRGB != -1) {
			toolbarColor = swatchRGB;
			LinearLayout linearLayout = (LinearLayout) findViewById(R.id.music_controls);
			if (linearLayout != null) {
				linearLayout.setBackgroundColor(toolbarColor);
			}
		}

		applyThemeColors(toolbarSwatchRGB);
	}

	/**
	 * Lower-cases the type name, returning "audio_event".
	 */
	private static String getAnalyticsEvent() {
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Called when the activity becomes visible
	 *
	 * @see android.app.Activity#onStart()
	 */
	@Override
	public void onStart() {
		super.onStart();
		// Re-read from preferences on each start.
		playerType = PodcastPreferences.getPlayerType(this);

		// Bind the audio service if it is not bound
		if (!serviceBound && !bindRequested) {
			// Marked before bindService so onStart cannot issue a second bind for the same
			// connection while the first is pending; onStop clears it again.
			bindRequested = true;

			Intent bindServiceIntent = new Intent("com.ixlerel.dev21732.app674041.audio.action.START",
					null,
					Audioplayer_1586871628_cfc20466dc.this,
					AudioService.class);
			// Same player type value as the PLAY intents built in onClick and the context menu.
			bindServiceIntent.putExtra("com.ixlerel.dev21732.app674041.extra.PLAYER_TYPE", 0);

			bindService(bindServiceIntent, playerConnection, Context.BIND_AUTO_CREATE);
		}
		// Bound on every start without a guard, matching the unconditional unbind in onStop.
		bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

		// Each receiver is created and registered when its field is null; onStop unregisters and
		// nulls all three, so every start registers a fresh set.
		if (audioServiceReceiver == null) {
			// Prepare the broadcast receiver for AudioService
			IntentFilter playerBroadcastFilter = new IntentFilter(
					"com.ixlerel.dev21732.app674041.broadcast.STATE_CHANGED");
			playerBroadcastFilter.addAction("com.ixlerel.dev21732.app674041.broadcast.NOW_PLAYING_TEXT_CHANGED");
			playerBroadcastFilter.addAction("com.ixlerel.dev21732.app674041.broadcast.POSITION_CHANGED");
			playerBroadcastFilter.addAction("com.ixlerel.dev21732.app674041.broadcast.TRACK_CHANGED");
			playerBroadcastFilter.addAction("com.ixlerel.dev21732.app674041.broadcast.ERROR");

			playerBroadcastFilter.addCategory(Intent.CATEGORY_DEFAULT);

			// Create and register it
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				localBroadcastManager.registerReceiver(audioServiceReceiver,
						playerBroadcastFilter);
			}
		}

		if (setRingtoneReceiver == null) {
			// Prepare the broadcast receiver for SetRingtoneService
			IntentFilter setRingtoneBroadcastFilter = new IntentFilter(
					"com.ixlerel.dev21732.app674041.SetRingtoneService.RINGTONE_SET");
			setRingtoneBroadcastFilter.addAction("com.ixlerel.dev21732.app674041.SetRingtoneService.ERROR");
			setRingtoneBroadcastFilter.addCategory(Intent.CATEGORY_DEFAULT);

			// Create and register it
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				localBroadcastManager.registerReceiver(setRingtoneReceiver,
						setRingtoneBroadcastFilter);
			}
		}

		if (playlistManagerReceiver == null) {
			// Prepare the broadcast receiver for the playlist manager
			IntentFilter playlistManagerBroadcastFilter = new IntentFilter(
					"com.ixlerel.dev21732.app674041.Audioplayer_1586871628_cfc20466dc.PlaylistManager.broadcast.PLAYLIST_LOADED");

			playlistManagerBroadcastFilter.addAction("com.ixlerel.dev21732.app674041.Audioplayer_1586871628_cfc20466dc.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			playlistManagerBroadcastFilter.addAction("com.ixlerel.dev21732.app674041.Audioplayer_1586871628_cfc20466dc.PlaylistManager.broadcast.PLAYLIST_SAVED");
			playlistManagerBroadcastFilter.addAction("com.ixlerel.dev21732.app674041.Audioplayer_1586871628_cfc20466dc.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			playlistManagerBroadcastFilter.addAction("com.ixlerel.dev21732.app674041.Audioplayer_1586871628_cfc20466dc.PlaylistManager.broadcast.ERROR");

			playlistManagerBroadcastFilter.addCategory(Intent.CATEGORY_DEFAULT);

			// Create and register it
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				localBroadcastManager.registerReceiver(
						playlistManagerReceiver,
						playlistManagerBroadcastFilter);
			}
		}

		// Initialize the player display
		updatePlayerDisplay();
	}

	/**
	 * Runs when the activity returns from stopped. For expandable playlists the manager's stored
	 * status picks the next step: EXPANDED starts a new expansion, SAVED reloads the file with the
	 * one-day limit, and any other status does nothing here.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();

		if (playlistExpandable) {
			AdBannerHelper.reset();

			final PlaylistStatus status = Audioplayer_1586871628_cfc20466dc_PlaylistManager.readStatus(this);

			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(AUDIO_PLAYLIST_REFRESH_INTERVAL);
			}
		}
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Called when the activity moves out of the resumed state.
	 *
	 * @see android.app.Activity#onPause()
	 */
	@Override
	public void onPause() {
		super.onPause();

		// Stores the first fully visible row so restoreListPosition can scroll back to it when the
		// list is shown again.
		saveListPosition();

		retainingInstance = false;
	}

	/**
	 * Called when delayed loading of ads is enabled and the delay has elapsed
	 */
	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdBannerHelper.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	/**
	 * Called when the activity is no longer visible
	 *
	 * @see android.app.Activity#onStop()
	 */
	@Override
	public void onStop() {
		super.onStop();

		// Expandable playlists are written back unless the manager is already saving or expanding,
		// which keeps two writes of the same file from overlapping.
		if (playlistExpandable && !Audioplayer_1586871628_cfc20466dc_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}

		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}

		// Unbind the audio service if bound
		if (serviceBound || bindRequested) {
			// Both flags are reset so that onStart binds again. A bind requested but not yet
			// connected is undone too.
			unbindService(playerConnection);
			serviceBound = false;
			bindRequested = false;
		}
		// Unbound on every stop, paired with the bind in onStart.
		unbindService(cacheConnection);
		cacheBound = false;

		if (audioServiceReceiver != null) {
			// Unregister AudioService broadcast receiver
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (setRingtoneReceiver != null) {
			// Unregister SetRingtoneService broadcast receiver
			localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}

		if (playlistManagerReceiver != null) {
			// Unregister playlist manager broadcast receiver
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		// Dropping the cached views makes setTrackTitle and updatePlayerDisplay look them up
		// again, and a null seekBar ends the progress loop.
		trackTitleView = null;
		seekBar = null;

		// Also clears startProgressWhenReady, so a menu rebuilt later does not show a stale
		// progress indicator.
		hideRefreshAction();
	}

	/**
	 * Called when the activity is finishing or being destroyed by the system.
	 *
	 * @see android.app.Activity#onDestroy()
	 */
	@Override
	public void onDestroy() {
		// The pending track info lookup is cancelled and its item dropped before the activity goes
		// away.
		if (pendingTask != null) {
			pendingTask.cancel(true);
			pendingTask = null;
		}

		pendingAudioItem = null;

		audioService = null;
		// Stops blinking so the timer no longer toggles currentTimeView.
		blinkTimer.stop();

		super.onDestroy();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);

		// pendingAudioItem is parcelled only when set; the null check on the restored value in
		// onCreate then decides whether the start counts as resuming.
		if (pendingAudioItem != null) {
			savedInstanceState.putParcelable(STATE_GETTING_TRACK_INFO_KEY, pendingAudioItem);
		}

		savedInstanceState.putString(STATE_LAST_BAD_STATUS_URL_KEY, lastBadStatusUrl);

		savedInstanceState.putBoolean(STATE_SHOWING_TRACK_INFO_KEY, showingTrackInfo);

		// The scroll offset is read from the live dialog only while it is open; otherwise no
		// offset is written and onCreate restores 0.
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);

			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				savedInstanceState.putInt(STATE_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
			}
		}

		savedInstanceState.putString(STATE_TRACK_INFO_TITLE_KEY, trackInfoTitle);
		savedInstanceState.putString(STATE_TRACK_INFO_ALBUM_KEY, trackInfoAlbum);
		savedInstanceState.putString(STATE_TRACK_INFO_ARTIST_KEY, trackInfoArtist);
		savedInstanceState.putString(STATE_TRACK_INFO_YEAR_KEY, trackInfoYear);
		savedInstanceState.putString(STATE_TRACK_INFO_SHOUTCAST_KEY, trackInfoShoutcast);
		savedInstanceState.putString(STATE_TRACK_INFO_DESCRIPTION_KEY, trackInfoDescription);

		savedInstanceState.putBoolean(STATE_START_PROGRESS_WHEN_ACTION_READY_KEY, startProgressWhenReady);
		savedInstanceState.putBoolean(STATE_NEED_REFRESH_ACTION_KEY, needRefresh);
		savedInstanceState.putBoolean(STATE_PLAYLIST_IS_EXPANDABLE_KEY, playlistExpandable);

		savedInstanceState.putString(STATE_STATUS_TEXT_KEY, statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * Asks the playlist manager to expand the resource arrays into a full playlist. The manager
	 * receives an empty playlist carrying folder, modes and id through setCurrentPlaylist, plus
	 * the four array ids and the file name, and SAVE_AFTER_EXPANDING makes it store the result.
	 * Completion arrives as PLAYLIST_EXPANDED, and the refresh action shows progress until then.
	 */
	private void expandPlaylist() {
		Intent expandIntent = new Intent(
				"com.ixlerel.dev21732.app674041.Audioplayer_1586871628_cfc20466dc.PlaylistManager.action.EXPAND",
				null,
				getApplicationContext(),
				Audioplayer_1586871628_cfc20466dc_PlaylistManager.class);

		Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
		playlistExpander.folder = "Audioplayer_1586871628_cfc20466dc/playlist_1";
		playlistExpander.updateMode = Playlist.UpdateMode.AUTOMATIC;
		playlistExpander.shuffleMode = getShuffleMode();
		playlistExpander.repeatMode = getRepeatMode();
		playlistExpander.playlistId = getClass().getName();
		// Set before startService so the manager finds this playlist when it handles the EXPAND
		// intent.
		Audioplayer_1586871628_cfc20466dc_PlaylistManager.setCurrentPlaylist(playlistExpander.build());

		expandIntent.putExtra("com.ixlerel.dev21732.app674041.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audioplayer_1586871628_cfc20466dc_track_files);
		expandIntent.putExtra("com.ixlerel.dev21732.app674041.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audioplayer_1586871628_cfc20466dc_track_titles);
		expandIntent.putExtra("com.ixlerel.dev21732.app674041.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audioplayer_1586871628_cfc20466dc_track_descriptions);
		expandIntent.putExtra("com.ixlerel.dev21732.app674041.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audioplayer_1586871628_cfc20466dc_track_types);
		expandIntent.putExtra("com.ixlerel.dev21732.app674041.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		expandIntent.putExtra("com.ixlerel.dev21732.app674041.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(expandIntent);

		showRefreshAction();
	}

	/**
	 * Attaches the playlist to the list, creating the adapter on first use and swapping its
	 * playlist afterwards, then scrolls back to the saved row and runs any pending auto-play.
	 */
	private void showPlaylist() {
		if (recyclerView == null) {
			return;
		}

		if (recyclerView.getAdapter() == null) {
			PlaylistAdapter adapter = new PlaylistAdapter(
					Audioplayer_1586871628_cfc20466dc.this,
					Audioplayer_1586871628_cfc20466dc.this,
					Audioplayer_1586871628_cfc20466dc.this,
					playlist,
					R.layout.audio_list_row_audioplayer_1586871628_cfc20466dc);

			recyclerView.setAdapter(adapter);
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}

		restoreListPosition();

		if (playlist != null && audioService != null) {
			if (autoPlayIndex >= 0) {
				boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				// && binds tighter than ||, so playback starts when the service is stopped, or
				// paused on a different playlist. Example: paused on this same playlist gives no
				// auto-play, and the paused track is not restarted.
				if (audioService.isStopped() ||
				    audioService.isPaused() &&
				    !isCurrentPlaylist) {

					playTrack(autoPlayIndex);
				}

				// Cleared whether or not playback started, so the request is attempted once.
				autoPlayIndex = -1;
			} else if (autoPlayPending) {
				boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() ||
					audioService.isPaused() &&
					!isCurrentPlaylist) {

					playTrack(0);
				}
			}

			// autoPlayPending is cleared only once both playlist and service exist; before that a
			// later call can still act on it.
			autoPlayPending = false;
		}
	}

	/**
	 * Called when an item in the list is clicked
	 */
	@Override
	public final void onItemClick(int index) {
		// Negative indexes are ignored; a valid click plays the track and logs an analytics event.
		if (index < 0) {
			return;
		}

		playTrack(index);

		getAnalyticsEvent();
		getActivityTitleForAnalytics();
		Analytics.logEvent("Audio", "Play", "Audioplayer_1586871628_cfc20466dc");
	}

	/**
	 * Selects index in the playlist, then asks the service to play it. The item is looked up
	 * through the adapter, so without an adapter or a service only the playlist selection changes.
	 */
	private void playTrack(int index) {
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}

		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

		final AudioItem item = adapter != null
				? adapter.getItem(index)
				: null;

		if (item != null && audioService != null) {
			// The service gets this playlist before the PLAY intent so the TRACK_INDEX extra
			// refers to it.
			audioService.setPlaylist(playlist);
			audioService.sourceType = 0;
			audioService.setRestoring(false);

			Intent playIntent = new Intent(
					audioService.getPlayAction(),
					null,
					Audioplayer_1586871628_cfc20466dc.this,
					audioService.getClass());
			playIntent.putExtra("com.ixlerel.dev21732.app674041.extra.TRACK_INDEX", index);
			startService(playIntent);

			// Dropping the cached title view makes the next setTrackTitle look it up again.
			trackTitleView = null;

			// With the binding lost, the play intent is reused to bind again; onServiceConnected
			// then redraws the controls, so the redraw below is skipped.
			if (!serviceBound) {
				bindRequested = true;

				bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
				return;
			}

			updatePlayerDisplay();
		}
	}

	/**
	 * Retrieves the shared preferences of the audio activity
	 *
	 * @return AudioActivity's shared preferences
	 */
	private SharedPreferences getPrefs() {
		return getSharedPreferences(
				AUDIO_ACTIVITY_PREFERENCES,
				Context.MODE_PRIVATE);
	}

	/**
	 * Saves the provided repeating mode to shared preferences and notifies the user.
	 *
	 * @param playlistRepeatMode mode to switch to
	 * @param toastText to show if not empty
	 */
	private void setRepeatMode(Playlist.RepeatMode playlistRepeatMode,
							   String toastText) {
		// Applies the mode to the service, the activity's playlist and the icon, then stores its
		// name under REPEAT_MODE with a synchronous commit. The options menu passes null text and
		// shows no toast; the repeat button passes a message.
		if (audioService != null) {
			audioService.setRepeatMode(playlistRepeatMode);
		}

		if (playlist != null) {
			playlist.repeatMode = playlistRepeatMode;
		}

		updateRepeatIcon(playlistRepeatMode);

		// Save the new value
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();

			if (editor != null) {
				editor.putString(
						"REPEAT_MODE",
						playlistRepeatMode.name());
				editor.commit();
			}
		}

		if (toastText != null &&
				toastText.length() > 0) {
			showToast(toastText);
		}
	}

	/**
	 * Saves the provided shuffle mode to shared preferences and notifies the user.
	 *
	 * @param playlistShuffleMode mode to set
	 * @param toastText to show if not empty
	 */
	private void setShuffleMode(Playlist.ShuffleMode playlistShuffleMode,
								String toastText) {
		// Applies the mode to the activity's playlist, shuffling it when SHUFFLE is chosen, then
		// to the service's playlist. The service copy is shuffled on its own only when
		// hasSameOrder reports a different order from ours, so a list already in our order is not
		// shuffled again. The name is stored under PLAYLIST_MODE.
		if (playlist != null) {
			playlist.shuffleMode = playlistShuffleMode;

			if (playlistShuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}

		Playlist audioPlaylist = audioService != null
				? audioService.getPlaylist()
				: null;

		if (audioPlaylist != null) {
			audioPlaylist.shuffleMode = playlistShuffleMode;

			boolean notSamePlaylist = playlist == null || !audioPlaylist.hasSameOrder(playlist);
			if (playlistShuffleMode == Playlist.ShuffleMode.SHUFFLE && notSamePlaylist) {
				audioPlaylist.shuffle();
			}
		}

		updateShuffleIcon(playlistShuffleMode);

		// Save the new value
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();

			if (editor != null) {
				editor.putString(
						"PLAYLIST_MODE",
						playlistShuffleMode.name());
				editor.commit();
			}
		}

		if (toastText != null &&
				toastText.length() > 0) {
			showToast(toastText);
		}
	}

	/**
	 * Runtime version of getStoredRepeatMode
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode mode;
		mode = getStoredRepeatMode();

		// getStoredRepeatMode returns null only when no preferences object is available, since a
		// missing key yields OFF; only then do the playlist, the service or OFF decide.
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.repeatMode;
			} else if (audioService != null) {
				mode = audioService.getRepeatMode();
			} else {
				mode = Playlist.RepeatMode.OFF;
			}
		}

		return mode;
	}

	/**
	 * Runtime version of getStoredShuffleMode
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode mode;
		mode = getStoredShuffleMode();

		// Same fallback order as getRepeatMode: stored value, then playlist, then service, then
		// SEQUENTIAL.
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.shuffleMode;
			} else if (audioService != null) {
				mode = audioService.getShuffleMode();
			} else {
				mode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}

		return mode;
	}

	/**
	 * Gets the stored repeat mode, or null if the preferences are not available.
	 *
	 * @return playlist repeat mode that was stored in preferences or null
	 */
	private Playlist.RepeatMode getStoredRepeatMode() {
		SharedPreferences prefs = getPrefs();

		// valueOf throws IllegalArgumentException when the stored string is not a RepeatMode name,
		// so renaming a constant breaks values stored under the old name.
		return prefs != null
				? Playlist.RepeatMode.valueOf(
				prefs.getString(
						"REPEAT_MODE",
						Playlist.RepeatMode.OFF.name()))
				: null;
	}

	/**
	 * Retrieves the saved shuffle mode from shared preferences or null if not available.
	 *
	 * @return shuffle mode as saved or null in failure case
	 */
	private Playlist.ShuffleMode getStoredShuffleMode() {
		SharedPreferences prefs = getPrefs();

		// The same valueOf rule applies to ShuffleMode names stored under PLAYLIST_MODE.
		return prefs != null
				? Playlist.ShuffleMode.valueOf(
				prefs.getString(
						"PLAYLIST_MODE",
						Playlist.ShuffleMode.SEQUENTIAL.name()))
				: null;
	}

	/**
	 * Scrolls the list to the saved position.
	 */
	private void restoreListPosition() {
		final SharedPreferences prefs = getPreferences(MODE_PRIVATE);

		if (prefs != null) {
			// Reads the row index from the activity's own preferences file; with nothing stored
			// the list scrolls to row 0.
			int listIndex = prefs.getInt("listIndex", 0);

			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}
	}

	/**
	 * Saves the list position and the playlist state.
	 */
	private void saveListPosition() {

		if (layoutManager != null) {
			// -1 (no row fully visible) is stored as 0 so restoreListPosition always gets a usable
			// index.
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == -1) {
				listIndex = 0;
			}

			final SharedPreferences prefs = getPreferences(MODE_PRIVATE);

			if (prefs != null) {
				final SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", listIndex);

					// Player state and current index are stored next to the row index when a
					// playlist exists.
					if (playlist != null) {
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}

					editor.commit();
				}
			}
		}
	}

	/**
	 * Share stays only when shareOptionAllowed, shown as an icon, and refresh stays only when
	 * needRefresh. refreshItem is captured so showRefreshAction can expand it, and a progress
	 * request made before the menu existed is replayed here.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();

		inflater.inflate(R.menu.audio_list_options_menu, menu);

		if (shareOptionAllowed) {
			// Display an icon for the Share action
			MenuItem share = menu.findItem(R.id.share);

			if (share != null) {
				share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

				if (share != null) {
					share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

					share.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		if (needRefresh) {
			refreshItem = menu.findItem(R.id.refresh);

			if (startProgressWhenReady) {
				showRefreshAction();
			}
		} else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	/**
	 * Checks the submenu entries matching the current modes. Any shuffle mode other than
	 * SEQUENTIAL checks the on entry, and any repeat mode other than ONE_TRACK or ALL_TRACKS
	 * checks off.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Indicate correct shuffle mode
		MenuItem modeItem = menu.findItem(R.id.shuffle_mode);

		if (modeItem != null) {
			SubMenu modeSubMenu = modeItem.getSubMenu();

			if (modeSubMenu != null) {
				int checkedItemId;

				if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					checkedItemId = R.id.shuffle_mode_off;
				} else {
					checkedItemId = R.id.shuffle_mode_on;
				}

				MenuItem subItem = modeSubMenu.findItem(checkedItemId);

				if (subItem != null) {
					subItem.setChecked(true);
				}
			}
		}

		// Indicate correct repeat mode
		modeItem = menu.findItem(R.id.repeat_mode);
		if (modeItem != null) {
			SubMenu repeatSubMenu = modeItem.getSubMenu();

			if (repeatSubMenu != null) {
				int checkedItemId;

				switch (getRepeatMode()) {
					case ONE_TRACK:
						checkedItemId = R.id.repeat_mode_single;
						break;

					case ALL_TRACKS:
						checkedItemId = R.id.repeat_mode_all;
						break;

					default:
						checkedItemId = R.id.repeat_mode_off;
						break;
				}

				MenuItem subItem = repeatSubMenu.findItem(checkedItemId);
				if (subItem != null) {
					subItem.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Handled items return true without calling super. The shuffle items, and repeat items with no
	 * playlist, leave result false, so super.onOptionsItemSelected still sees them after any mode
	 * change.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;

		switch (item.getItemId()) {
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				break;

			case R.id.share: {
				String intentText = "";

				// Share text comes from the service when it has a track: the now-playing text
				// unless it is empty or the no_track text, followed by the location of a remote
				// item. Otherwise the playlist's current item is formatted by buildNowPlayingText,
				// and an empty result falls back to the app name.
				if (audioService != null && audioService.hasTrack()) {
					String title = audioService.getNowPlayingText();
					if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
						intentText = getString(R.string.listening_to, title);
					}

					AudioItem audioItem = audioService.getCurrentItem();

					if (audioItem != null) {
						if (audioItem.isRemote()) {
							if (intentText.length() > 0) {
								intentText += " ";
							}

							intentText += audioItem.location;
						}
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					AudioItem audioItem = playlist.getCurrentItem();

					intentText = buildNowPlayingText(audioItem);
				}

				if (intentText.length() == 0) {
					intentText = getString(R.string.listening_to, AppInfo.getName(this, appNameId));
				}

				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(
						Intent.EXTRA_TEXT,
						intentText);
				startActivity(shareIntent);
				break;
			}

			// Stores the list row first, then starts an expansion whose PLAYLIST_EXPANDED
			// broadcast replaces the playlist.
			case R.id.refresh:
				saveListPosition();
				expandPlaylist();
				getAnalyticsEvent();
				getActivityTitleForAnalytics();
				Analytics.logEvent("Audio", "Refresh", "Audioplayer_1586871628_cfc20466dc");
				break;

			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				} else {
					result = false;
				}
				break;

			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				} else {
					result = false;
				}
				break;

			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
				} else {
					result = false;
				}
				break;

			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				result = false;
				break;

			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				result = false;
				break;

			case R.id.stop:
				if (audioService != null) {
					Intent stopIntent = new Intent(
							audioService.getStopAction(),
							null,
							Audioplayer_1586871628_cfc20466dc.this,
							audioService.getClass());
					startService(stopIntent);
				}
				break;

			default:
				result = false;
				break;
		}

		return result || super.onOptionsItemSelected(item);
	}

	// True if the service is playing this activity's playlist
	private boolean isPlayingThisPlaylist() {
		// False while either the service or the playlist is missing.
		return audioService != null &&
				playlist != null &&
				playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * Builds the item menu with the track index as item id and the action as group id, which
	 * onContextItemSelected decodes. An invalid index leaves the menu empty, a missing item gets
	 * the generic header without a track info entry, and the ringtone entry also needs telephony.
	 */
	@Override
	public final void onCreateItemContextMenu(final ContextMenu menu, int index) {
		if (playlist != null && playlist.isValidIndex(index)) {
			final AudioItem audioItem = playlist.getItem(index);

			if (audioItem != null) {
				menu.setHeaderTitle(audioItem.title);

				menu.add(
						GroupId.TRACK_INFO.getValue(),
						index,
						Menu.NONE,
						R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			if (ringtoneAllowed && isPhoneCapable()) {
				menu.add(
						GroupId.RINGTONE.getValue(),
						index,
						Menu.NONE,
						R.string.audio_context_menu_ringtone);
			}

			if (notificationAllowed) {
				menu.add(
						GroupId.NOTIFICATION.getValue(),
						index,
						Menu.NONE,
						R.string.audio_context_menu_notification_sound);
			}

			if (alarmAllowed) {
				menu.add(
						GroupId.ALARM.getValue(),
						index,
						Menu.NONE,
						R.string.audio_context_menu_alarm_sound);
			}

			if (shareAllowed) {
				menu.add(
						GroupId.SHARE.getValue(),
						index,
						Menu.NONE,
						R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * Dispatches on the group id, with the item id as track index. An item id of -1 or an unknown
	 * group goes to super, and handled groups return true even when a check inside declines the
	 * action.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int chosenItemId = item.getItemId();
		if (chosenItemId == -1) {
			return super.onContextItemSelected(item);
		}

		GroupId groupId = GroupId.fromValue(item.getGroupId());

		if (groupId == null) {
			return super.onContextItemSelected(item);
		}

		Intent intent = null;

		switch (groupId) {
			case RINGTONE:
				if (ringtoneAllowed) {
					// Writing system settings must be granted first. Without it the user is sent
					// to the settings screen, and ensureStoragePermission resumes from onActivityResult.
					if (canWriteSettings()) {
						ensureStoragePermission(RequestCode.SET_RINGTONE, chosenItemId);
					} else {
						requestWriteSettings(RequestCode.SET_RINGTONE, chosenItemId);
					}
				}

				break;

			case NOTIFICATION:
				if (notificationAllowed) {
					if (canWriteSettings()) {
						ensureStoragePermission(RequestCode.SET_NOTIFICATION_SOUND, chosenItemId);
					} else {
						requestWriteSettings(RequestCode.SET_NOTIFICATION_SOUND, chosenItemId);
					}
				}

				break;

			case ALARM:
				if (alarmAllowed) {
					if (canWriteSettings()) {
						ensureStoragePermission(RequestCode.SET_ALARM_SOUND, chosenItemId);
					} else {
						requestWriteSettings(RequestCode.SET_ALARM_SOUND, chosenItemId);
					}
				}
				break;

			case SHARE:
				if (shareAllowed) {
					// Builds a plain text share for the chosen track with buildNowPlayingText,
					// falling back to the app name; a missing playlist or item shows an error
					// toast instead.
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(chosenItemId);

						if (audioItem != null) {
							String intentText = buildNowPlayingText(audioItem);

							if (intentText.length() == 0) {
								intentText = getString(R.string.listening_to, AppInfo.getName(this, appNameId));
							}

							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(
									Intent.EXTRA_TEXT,
									intentText);
						} else {
							Toast.makeText(
									this,
									R.string.error_could_not_get_selected_item,
									Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(
								this,
								R.string.error_no_playlist,
								Toast.LENGTH_LONG).show();
					}

					if (intent != null) {
						startActivity(intent);
					}
				}

				break;

			case TRACK_INFO:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(chosenItemId);
					if (audioItem != null) {
						// Stored before showDialog because onPrepareDialog reads pendingAudioItem
						// to start the lookup.
						pendingAudioItem = audioItem;

						showDialog(DIALOG_GETTING_TRACK_INFO);
					}
				}

				break;

			case PLAY_AFTER_CACHED:

				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(chosenItemId);
					if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {

						// A fresh request code keeps this PendingIntent distinct: PendingIntents
						// differing only in extras match an existing one, and with flags 0 the
						// earlier intent and its extras would be returned.
						int requestCode = IdGenerator.next();

						String localTitle = audioItem.title;

						Intent playIntent = new Intent(
								"com.ixlerel.dev21732.app674041.audio.action.PLAY",
								null,
								Audioplayer_1586871628_cfc20466dc.this,
								AudioService.class);
						playIntent.putExtra("com.ixlerel.dev21732.app674041.extra.TRACK_INDEX", chosenItemId);
						playIntent.putExtra("com.ixlerel.dev21732.app674041.extra.PLAYER_TYPE", 0);
						if (playlist != null) {
							playIntent.putExtra("com.ixlerel.dev21732.app674041.extra.PLAYLIST_ID", playlist.playlistId);
						}
						playIntent.putExtra("com.ixlerel.dev21732.app674041.extra.PLAYLIST_MANAGER_PREFIX",
								Audioplayer_1586871628_cfc20466dc_PlaylistManager.getActionPrefix());
						if (localTitle != null && !localTitle.isEmpty()) {
							playIntent.putExtra("com.ixlerel.dev21732.app674041.extra.TITLE", localTitle);
						}

						// The load intent gets its own PendingIntent with another fresh code and
						// travels inside the play intent, together with the playlist id and
						// manager prefix, so the service has what it needs to reload this playlist
						// from PLAYLIST_FILENAME.
						final Intent loadIntent = Audioplayer_1586871628_cfc20466dc_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
						playIntent.putExtra("com.ixlerel.dev21732.app674041.extra.PLAYLIST_LOAD_INTENT",
								PendingIntent.getService(this,
										IdGenerator.next(),
										loadIntent,
										0));

						final PendingIntent pendingAutoPlayIntent =
								PendingIntent.getService(this,
										requestCode,
										playIntent,
										0);

						if (pendingAutoPlayIntent != null) {
							// With the cache service bound the download starts directly; otherwise
							// a DOWNLOAD intent carrying the autoplay PendingIntent is sent, and
							// startService creates the service if needed.
							if (audioCacheService != null) {
								audioCacheService.startDownload(audioItem.location, false, true, pendingAutoPlayIntent);

							} else {

								Intent svcIntent = new Intent("com.ixlerel.dev21732.app674041.AudioCache.action.DOWNLOAD",
										null,
										getApplicationContext(),
										AudioCacheService.class);

								svcIntent.putExtra("com.ixlerel.dev21732.app674041.extra.FROM_URI", audioItem.location);
								svcIntent.putExtra("com.ixlerel.dev21732.app674041.extra.AUTOPLAY", true);
								svcIntent.putExtra("com.ixlerel.dev21732.app674041.extra.AUTOPLAY_INTENT", pendingAutoPlayIntent);

								startService(svcIntent);
							}

							getAnalyticsEvent();
							getActivityTitleForAnalytics();
							Analytics.logEvent("Audio", "Play", "Audioplayer_1586871628_cfc20466dc");
						} else {
							Toast.makeText(
									this,
									R.string.error_unable_to_start_audio_service,
									Toast.LENGTH_LONG).show();
						}
					}
				}

				break;

			case CACHE:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(chosenItemId);
					// Only downloadable items that are not live streams are downloaded; AUTOPLAY
					// is false here.
					if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
						if (audioCacheService != null) {
							audioCacheService.download(audioItem.location);
						} else {
							Intent svcIntent = new Intent("com.ixlerel.dev21732.app674041.AudioCache.action.DOWNLOAD",
									null,
									getApplicationContext(),
									AudioCacheService.class);

							svcIntent.putExtra("com.ixlerel.dev21732.app674041.extra.FROM_URI", audioItem.location);
							svcIntent.putExtra("com.ixlerel.dev21732.app674041.extra.AUTOPLAY", false);

							startService(svcIntent);
						}
					}
				}
				break;

			case CANCEL_CACHE:
				if (playlist != null && audioCacheService != null) {
					AudioItem audioItem = playlist.getItem(chosenItemId);
					if (audioItem != null) {
						audioCacheService.cancelDownload(audioItem.location);
					}
				}

				break;

			case PLAY:
			case PLAY_TRACK:
				playTrack(chosenItemId);
				getAnalyticsEvent();
				getActivityTitleForAnalytics();
				Analytics.logEvent("Audio", "Play", "Audioplayer_1586871628_cfc20466dc");
				break;

			case PAUSE:
				if (audioService != null && playlist != null
						&& playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(chosenItemId)) {
					audioService.sourceType = 0;
					audioService.setRestoring(false);
					Intent pauseIntent = new Intent(
							audioService.getPauseAction(),
							null,
							Audioplayer_1586871628_cfc20466dc.this,
							audioService.getClass());
					startService(pauseIntent);
				}
				break;

			case STOP:
				if (audioService != null && playlist != null
						&& playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(chosenItemId)) {
					audioService.sourceType = 0;
					audioService.setRestoring(false);
					Intent stopIntent = new Intent(
							audioService.getStopAction(),
							null,
							Audioplayer_1586871628_cfc20466dc.this,
							audioService.getClass());
					startService(stopIntent);
				}
				break;

			case CANCEL_PLAY:
				if (audioService != null && playlist != null) {
					boolean changed = false;

					// For the service's current track the player seeks to 0 and the stored
					// progress is reset; for any other track only the stored progress is reset.
					// Either way the list is redrawn to show the change.
					if (playlist.isSamePlaylist(audioService.getPlaylist()) &&
							playlist.isCurrentIndex(chosenItemId)) {
						audioService.sourceType = 0;
						audioService.setRestoring(false);
						audioService.seekTo(0);

						if (audioCacheService != null) {
							audioCacheService.setEntryProgress(playlist.getEntryKey(chosenItemId), 0);
						}

						changed = true;
					} else if (audioCacheService != null) {
						audioCacheService.setEntryProgress(playlist.getEntryKey(chosenItemId), 0);
						changed = true;
					}

					if (changed) {
						RecyclerView.Adapter recyclerViewAdapter = recyclerView.getAdapter();

						if (recyclerViewAdapter != null) {
							recyclerViewAdapter.notifyDataSetChanged();
						}
					}
				}
				break;

			case DELETE_CACHE:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(chosenItemId);
					if (audioItem != null) {
						// Remove from cache
						if (audioCacheService != null) {
							audioCacheService.deleteCache(audioItem.location);
						} else {
							Intent svcIntent = new Intent("com.ixlerel.dev21732.app674041.AudioCache.action.DELETE",
									null,
									getApplicationContext(),
									AudioCacheService.class);

							svcIntent.putExtra("com.ixlerel.dev21732.app674041.extra.FROM_URI", audioItem.location);

							startService(svcIntent);
						}
					}
				}
				break;

			default:
				return super.onContextItemSelected(item);
		}

		return true;
	}

	/* ---------------------------- Ringtone, notification and alarm sound settings ---------------------------- */

	private void ensureStoragePermission(int requestCode, int position) {
		// Step after the write settings check. The request goes into the pending fields first,
		// because the rationale dialog and onRequestPermissionsResult read it from there. Without
		// WRITE_EXTERNAL_STORAGE the user may first see a rationale dialog whose OK asks for the
		// permission; with it the sound is set at once and the pending fields are cleared.
		pendingRequestCode = requestCode;
		pendingItemIndex = position;

		int permissionCode = ContextCompat.checkSelfPermission(
				this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE);

		if (permissionCode != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(
					this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

				DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_NEGATIVE:
								pendingRequestCode = -1;
								pendingItemIndex = -1;
								break;

							case DialogInterface.BUTTON_POSITIVE:
								// Uses the stored pendingRequestCode, so
								// onRequestPermissionsResult receives the code that selects the
								// sound type.
								ActivityCompat.requestPermissions(
										Audioplayer_1586871628_cfc20466dc.this,
										new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
										pendingRequestCode);
								break;

							default:
								pendingRequestCode = -1;
								pendingItemIndex = -1;
								break;
						}
					}
				};

				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingItemIndex = -1;
					}
				};

				showConfirmDialog(
						getString(R.string.file_save_permission_request),
						clickListener,
						cancelListener);
				return;
			}

			ActivityCompat.requestPermissions(
					this,
					new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
					requestCode);
			return;
		}

		switch (requestCode) {
			case RequestCode.SET_RINGTONE:
				setRingtoneOrSound(position, RINGTONE_TYPE_RINGTONE);
				break;

			case RequestCode.SET_NOTIFICATION_SOUND:
				setRingtoneOrSound(position, RINGTONE_TYPE_NOTIFICATION);
				break;

			case RequestCode.SET_ALARM_SOUND:
				setRingtoneOrSound(position, RINGTONE_TYPE_ALARM);
				break;

			default:
				break;
		}

		pendingRequestCode = -1;
		pendingItemIndex = -1;
	}

	/**
	 * One listener serves both buttons and tells them apart by its which argument; a back press
	 * goes to cancelListener.
	 */
	private void showConfirmDialog(String message,
								   DialogInterface.OnClickListener clickListener,
								   DialogInterface.OnCancelListener cancelListener) {

		new AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(
						android.R.string.ok,
						clickListener)
				.setNegativeButton(
						android.R.string.cancel,
						clickListener)
				.setOnCancelListener(cancelListener)
				.create()
				.show();
	}

	/**
	 * Sets the sound chosen earlier when the permission was granted, then clears the pending
	 * fields for every request code, including codes passed on to super.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode,
										   String permissions[], int[] grantResults) {
		switch (requestCode) {
			case RequestCode.SET_RINGTONE: {

				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0 &&
						grantResults[0] == PackageManager.PERMISSION_GRANTED) {

					// pendingItemIndex was stored by ensureStoragePermission before the request. If it has
					// been reset to -1, setRingtoneOrSound rejects it as an invalid index.
					setRingtoneOrSound(pendingItemIndex, RINGTONE_TYPE_RINGTONE);
				}

				break;
			}

			case RequestCode.SET_NOTIFICATION_SOUND: {
				if (grantResults.length > 0 &&
						grantResults[0] == PackageManager.PERMISSION_GRANTED) {

					setRingtoneOrSound(pendingItemIndex, RINGTONE_TYPE_NOTIFICATION);
				}

				break;
			}

			case RequestCode.SET_ALARM_SOUND: {
				if (grantResults.length > 0 &&
						grantResults[0] == PackageManager.PERMISSION_GRANTED) {

					setRingtoneOrSound(pendingItemIndex, RINGTONE_TYPE_ALARM);
				}

				break;
			}

			default: {
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
			}
		}

		pendingRequestCode = -1;
		pendingItemIndex = -1;
	}

	/**
	 * Asks whether to open the system write settings screen for this package. The pending fields
	 * survive until onActivityResult, which re-checks canWriteSettings and continues with
	 * ensureStoragePermission; declining or cancelling clears them.
	 */
	private void requestWriteSettings(int requestCode, int position) {
		pendingRequestCode = requestCode;
		pendingItemIndex = position;

		DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_NEGATIVE:
						pendingRequestCode = -1;
						pendingItemIndex = -1;
						break;

					case DialogInterface.BUTTON_POSITIVE:
						Intent writeSettingsIntent =
								new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						writeSettingsIntent.setData(Uri.parse("package:com.ixlerel.dev21732.app674041"));
						startActivityForResult(writeSettingsIntent, RequestCode.PERMISSION_REQUEST);
						break;

					default:
						pendingRequestCode = -1;
						pendingItemIndex = -1;
						break;
				}
			}
		};

		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				pendingRequestCode = -1;
				pendingItemIndex = -1;
			}
		};

		showConfirmDialog(
				getString(R.string.write_settings_permission_request),
				clickListener,
				cancelListener);
	}

	private boolean canWriteSettings() {

		// Before Android M there is no runtime write settings grant to check.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
			return true;
		}

		return Settings.System.canWrite(this);
	}

	/**************************** Track info ****************************/

	void showTrackInfo(final AudioItem audioItem,
							   final ItemResult result) {

		// Fills the track info fields from a lookup result and shows the dialog, posted to
		// handler. For a result other than ItemResult.empty() (compared by reference), the song
		// title goes under the item title and a status section lists online state, listeners,
		// peak, maximum and bitrate; otherwise only title and description remain. Artist, album
		// and year are blanked, so their sections are hidden.
		pendingTask = null;
		pendingAudioItem = null;

		if (handler == null) {
			return;
		}

		handler.post(new Runnable() {
			@Override
			public void run() {
				removeDialog(DIALOG_GETTING_TRACK_INFO);

				if (result != null && result != ItemResult.empty()) {
					String separator = System.getProperty("line.separator");

					// Title
					if (result.getSongTitle().length() > 0) {
						// Example: item title "Morning" with song title "Tune" gives "Morning",
						// two line separators, then "Tune".
						trackInfoTitle = audioItem.title + separator + separator + result.getSongTitle();
					} else {
						trackInfoTitle = audioItem.title;
					}

					// Shoutcast
					trackInfoShoutcast = getString(result.status != 0
							? R.string.metadata_status_online
							: R.string.metadata_status_offline) + separator +
							getString(R.string.metadata_current_listeners,
									result.currentListeners,
									result.uniqueListeners) + separator +
							getString(R.string.metadata_peak_listeners, result.peakListeners) + separator +
							getString(R.string.metadata_max_listeners, result.maxListeners) + separator +
							getString(R.string.metadata_bitrate, result.bitrate);

				} else {
					// Title
					trackInfoTitle = audioItem.title;

					// Shoutcast
					trackInfoShoutcast = "";
				}

				// Artist
				trackInfoArtist = "";

				// Album
				trackInfoAlbum = "";

				// Year
				trackInfoYear = "";

				// Description
				trackInfoDescription = audioItem.description;

				// Scroll position
				trackInfoScrollY = 0;

				// Set before showDialog because onPrepareDialog calls refreshTrackInfoViews, which
				// fills the views only while showingTrackInfo is true.
				showingTrackInfo = true;

				showDialog(DIALOG_TRACK_INFO);

				isNotLastBadUrl(audioItem.location);
			}
		});
	}

	// True if the url differs from the last one whose page could not be parsed
	private boolean isNotLastBadUrl(String url) {
		// A null URL counts as bad. Example: with lastBadStatusUrl set to URL A, A returns false
		// and any other non-null URL true; with lastBadStatusUrl null, every non-null URL returns
		// true.
		return url != null && !url.equals(lastBadStatusUrl);
	}

	/**
	 * Managed dialogs are created once per id until removeDialog, while onPrepareDialog runs on
	 * each showing. The track info dialog inflates a new trackInfoView on creation, and closing it
	 * clears showingTrackInfo so it is not saved as open. Cancelling the progress dialog cancels
	 * the lookup and removes the dialog, so the next request builds a fresh one.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;

		switch (id) {
			case DIALOG_TRACK_INFO:
				trackInfoView = LayoutInflater.from(this).inflate(
						R.layout.audio_track_info,
						null);
				dialog = new AlertDialog.Builder(this)
						.setTitle(R.string.track_info_dialog_title)
						.setView(trackInfoView)
						.setPositiveButton(
								android.R.string.ok,
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										showingTrackInfo = false;
									}
								})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								showingTrackInfo = false;
							}
						})
						.create();
				break;

			case DIALOG_GETTING_TRACK_INFO:
				final ProgressDialog progressDialog = new ProgressDialog(this);

				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						if (pendingTask != null) {
							pendingTask.cancel(true);
							pendingTask = null;
							pendingAudioItem = null;

							removeDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}
				});

				dialog = progressDialog;
				break;

			default:
				dialog = super.onCreateDialog(id);
				break;
		}

		return dialog;
	}

	/**
	 * DIALOG_TRACK_INFO copies the fields into the views. DIALOG_GETTING_TRACK_INFO starts the
	 * lookup for pendingAudioItem: a remote status request for live streams, an asset descriptor
	 * task for asset items and a file task for the rest; a missing item posts the error runnable
	 * instead.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		switch (id) {
			case DIALOG_TRACK_INFO:
				refreshTrackInfoViews();

				break;

			case DIALOG_GETTING_TRACK_INFO: {
				final AudioItem audioItem = pendingAudioItem;

				if (audioItem == null) {
					if (handler != null) {
						handler.post(new Audioplayer_1586871628_cfc20466dc_TrackInfoErrorRunnable(this));
					}
					break;
				}

				if (audioItem.type.isLiveStream()) {
					final String url = audioItem.location;

					// A stream url equal to lastBadStatusUrl skips the remote request and shows the
					// basic info straight away.
					if (isNotLastBadUrl(url)) {
						// Kept set while the task runs; showTrackInfo clears it when the result
						// arrives.
						pendingAudioItem = audioItem;
						Audioplayer_1586871628_cfc20466dc_TrackInfoLoadCallback trackTaskCallback = new Audioplayer_1586871628_cfc20466dc_TrackInfoLoadCallback(this, audioItem);

						RemoteTrackTask remoteTrackTask = new RemoteTrackTask(trackTaskCallback);

						pendingTask = remoteTrackTask;
						remoteTrackTask.execute(url);
					} else {
						// Known bad stream: title and description are shown without a status
						// section.
						showTrackInfo(audioItem, ItemResult.empty());
					}
				} else {
					pendingAudioItem = audioItem;
					Audioplayer_1586871628_cfc20466dc_TrackInfoLoadedCallback infoTaskCallback = new Audioplayer_1586871628_cfc20466dc_TrackInfoLoadedCallback(this, audioItem);

					if (audioItem.isAsset()) {
						// Asset
						AssetInfoTask assetInfoTask = new AssetInfoTask(infoTaskCallback);

						pendingTask = assetInfoTask;

						try {
							// Asset folder is optional
							String assetPath = audioItem.location;
							// Example: folder "Audioplayer_1586871628_cfc20466dc/playlist_1" and
							// location "song.mp3" give
							// "Audioplayer_1586871628_cfc20466dc/playlist_1/song.mp3"; a null or
							// empty folder leaves the location as is.
							String playlistFolder = playlist != null ? playlist.folder : null;
							if (playlistFolder != null && !"".equals(playlistFolder)) {
								assetPath = playlistFolder + "/" + assetPath;
							}

							// openFd fails with an IOException for compressed assets or missing
							// files. The catch then shows only the title and description.
							AssetFileDescriptor afd = getAssets().openFd(assetPath);

							assetInfoTask.execute(afd);

						} catch (IOException e) {
							e.printStackTrace();

							// On failure the pending state is cleared and the basic info is shown
							// through a posted runnable.
							pendingTask = null;
							pendingAudioItem = null;

							if (handler == null) {
								break;
							}

							handler.post(new Audioplayer_1586871628_cfc20466dc_ShowTrackInfoRunnable(this, audioItem));
						}
					} else {
						// Local
						FileInfoTask fileInfoTask = new FileInfoTask(infoTaskCallback);

						pendingTask = fileInfoTask;
						fileInfoTask.execute(audioItem.location);
					}
				}
				break;
			}

			default:
				break;
		}
	}

	/**
	 * Copies the track info fields into the dialog. Each section's heading, line and text are
	 * shown together when the value is non-empty and set to GONE otherwise, and an empty title
	 * shows track_has_no_title. Nothing happens unless the dialog is flagged as showing and
	 * inflated.
	 */
	void refreshTrackInfoViews() {
		if (showingTrackInfo && trackInfoView != null) {
			// Title
			TextView titleTextView = (TextView) trackInfoView.findViewById(R.id.title_text);
			if (titleTextView != null) {
				if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
					titleTextView.setText(trackInfoTitle);
				} else {
					titleTextView.setText(getString(R.string.track_has_no_title));
				}
			}

			// Artist
			View headingView = trackInfoView.findViewById(R.id.artist_heading);
			View lineView = trackInfoView.findViewById(R.id.artist_line);
			TextView textView = (TextView) trackInfoView.findViewById(R.id.artist_text);

			if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
				if (headingView != null) {
					headingView.setVisibility(View.VISIBLE);
				}
				if (lineView != null) {
					lineView.setVisibility(View.VISIBLE);
				}
				if (textView != null) {
					textView.setText(trackInfoArtist);
					textView.setVisibility(View.VISIBLE);
				}
			} else {
				if (headingView != null) {
					headingView.setVisibility(View.GONE);
				}
				if (lineView != null) {
					lineView.setVisibility(View.GONE);
				}
				if (textView != null) {
					textView.setVisibility(View.GONE);
				}
			}

			// Album
			headingView = trackInfoView.findViewById(R.id.album_heading);
			lineView = trackInfoView.findViewById(R.id.album_line);
			textView = (TextView) trackInfoView.findViewById(R.id.album_text);

			if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
				if (headingView != null) {
					headingView.setVisibility(View.VISIBLE);
				}
				if (lineView != null) {
					lineView.setVisibility(View.VISIBLE);
				}
				if (textView != null) {
					textView.setText(trackInfoAlbum);
					textView.setVisibility(View.VISIBLE);
				}
			} else {
				if (headingView != null) {
					headingView.setVisibility(View.GONE);
				}
				if (lineView != null) {
					lineView.setVisibility(View.GONE);
				}
				if (textView != null) {
					textView.setVisibility(View.GONE);
				}
			}

			// Year
			headingView = trackInfoView.findViewById(R.id.year_heading);
			lineView = trackInfoView.findViewById(R.id.year_line);
			textView = (TextView) trackInfoView.findViewById(R.id.year_text);

			if (trackInfoYear != null && trackInfoYear.length() > 0) {
				if (headingView != null) {
					headingView.setVisibility(View.VISIBLE);
				}
				if (lineView != null) {
					lineView.setVisibility(View.VISIBLE);
				}
				if (textView != null) {
					textView.setText(trackInfoYear);
					textView.setVisibility(View.VISIBLE);
				}
			} else {
				if (headingView != null) {
					headingView.setVisibility(View.GONE);
				}
				if (lineView != null) {
					lineView.setVisibility(View.GONE);
				}
				if (textView != null) {
					textView.setVisibility(View.GONE);
				}
			}

			// Shoutcast
			headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
			lineView = trackInfoView.findViewById(R.id.shoutcast_line);
			textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

			if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
				if (headingView != null) {
					headingView.setVisibility(View.VISIBLE);
				}
				if (lineView != null) {
					lineView.setVisibility(View.VISIBLE);
				}
				if (textView != null) {
					textView.setText(trackInfoShoutcast);
					textView.setVisibility(View.VISIBLE);
				}
			} else {
				if (headingView != null) {
					headingView.setVisibility(View.GONE);
				}
				if (lineView != null) {
					lineView.setVisibility(View.GONE);
				}
				if (textView != null) {
					textView.setVisibility(View.GONE);
				}
			}

			// Description
			headingView = trackInfoView.findViewById(R.id.description_heading);
			lineView = trackInfoView.findViewById(R.id.description_line);
			textView = (TextView) trackInfoView.findViewById(R.id.description_text);

			if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
				if (headingView != null) {
					headingView.setVisibility(View.VISIBLE);
				}
				if (lineView != null) {
					lineView.setVisibility(View.VISIBLE);
				}
				if (textView != null) {
					textView.setText(trackInfoDescription);
					textView.setVisibility(View.VISIBLE);

					final ScrollView scrollView =
							(ScrollView) trackInfoView.findViewById(R.id.scrollview);
					if (scrollView != null) {
						// Scrolling is posted so it runs after the view has laid out the new text;
						// an immediate scrollTo would be limited by the old content height.
						scrollView.post(new Runnable() {
							@Override
							public void run() {
								scrollView.scrollTo(0, trackInfoScrollY);
							}
						});
					}
				}
			} else {
				if (headingView != null) {
					headingView.setVisibility(View.GONE);
				}

				if (lineView != null) {
					lineView.setVisibility(View.GONE);
				}

				if (textView != null) {
					textView.setVisibility(View.GONE);
				}
			}
		}
	}

	/**
	 * Empty strings, not null, so refreshTrackInfoViews hides every optional section and shows the
	 * no-title text.
	 */
	void resetTrackInfo() {
		trackInfoTitle = "";
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoShoutcast = "";
		trackInfoDescription = "";
		trackInfoScrollY = 0;
	}

	/**
	 * Inflates the dialog view only when none exists yet.
	 */
	void prepareTrackInfoDialog() {
		if (trackInfoView == null) {
			trackInfoView = LayoutInflater.from(this).inflate(
					R.layout.audio_track_info,
					null);
		}
	}

	/**
	 * On return from the write settings screen the result code is not consulted; canWriteSettings
	 * is asked again. Granted with a request still pending continues to the storage permission
	 * step, and not granted drops the pending request.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		if (requestCode == RequestCode.PERMISSION_REQUEST) {
			boolean permissionGranted = canWriteSettings();

			if (permissionGranted) {
				if (pendingRequestCode != -1 && pendingItemIndex != -1) {
					ensureStoragePermission(pendingRequestCode, pendingItemIndex);
				}
			} else {
				pendingRequestCode = -1;
				pendingItemIndex = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, intent);
	}

	/**
	 * Only PHONE_TYPE_NONE counts as not phone capable; a missing TelephonyManager is treated as
	 * capable.
	 */
	private boolean isPhoneCapable() {
		TelephonyManager telephonyManager = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);

		if (telephonyManager != null &&
				telephonyManager.getPhoneType()
				== TelephonyManager.PHONE_TYPE_NONE) {

			return false;
		}

		return true;
	}

	/**
	 * Checks in order: external storage mounted, playlist present, valid index, not a live stream,
	 * and telephony for the ringtone type, each failure with its own toast. Example: position -1
	 * fails the index check and shows error_could_not_get_selected_item. On success
	 * SetRingtoneService receives the item, the playlist folder and the type.
	 */
	private void setRingtoneOrSound(int position, int ringtoneType) {
		if (isStorageMounted()) {
			Playlist localPlaylist = playlist;
			if (localPlaylist != null) {
				AudioItem audioItem;

				if (localPlaylist.isValidIndex(position)) {
					audioItem = localPlaylist.getItem(position);
				} else {
					audioItem = null;
				}

				if (audioItem != null) {
					if (audioItem.type.isLiveStream()) {
						Toast.makeText(
								this,
								getString(R.string.unable_to_set_live_stream, getTypeName(ringtoneType)),
								Toast.LENGTH_LONG).show();
					} else if (!isPhoneCapable() &&
								ringtoneType == RINGTONE_TYPE_RINGTONE) {
						Toast.makeText(
								this,
								R.string.unable_to_set_ringtone_on_wifi,
								Toast.LENGTH_LONG).show();
					} else {
						Intent setRingtoneIntent = new Intent(
								this,
								SetRingtoneService.class);

						setRingtoneIntent.putExtra("com.ixlerel.dev21732.app674041.SetRingtoneService.AUDIO_ITEM", audioItem);
						setRingtoneIntent.putExtra("com.ixlerel.dev21732.app674041.SetRingtoneService.AUDIO_FOLDER", localPlaylist.folder);
						setRingtoneIntent.putExtra("com.ixlerel.dev21732.app674041.SetRingtoneService.RINGTONE_TYPE", ringtoneType);

						startService(setRingtoneIntent);
					}
				} else {
					Toast.makeText(
							this,
							R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(
						this,
						R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(
					this,
					getString(R.string.unable_to_set_no_external_storage, getTypeName(ringtoneType)),
					Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Maps the three RingtoneManager types to display names; any other value throws
	 * IllegalArgumentException.
	 */
	private String getTypeName(int ringtoneType) {

		switch (ringtoneType) {
			case RINGTONE_TYPE_ALARM:
				return getString(R.string.alarm_sound);

			case RINGTONE_TYPE_RINGTONE:
				return getString(R.string.ringtone);

			case RINGTONE_TYPE_NOTIFICATION:
				return getString(R.string.notification_sound);

			default:
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
	}

	// Checks if external storage is available for read and write
	private static boolean isStorageMounted() {
		// MEDIA_MOUNTED means mounted with read and write access; a read-only mount counts as not
		// mounted.
		String state = Environment.getExternalStorageState();

		return Environment.MEDIA_MOUNTED.equals(state);
	}

	/**
	 * Formats share text. With a title, non-empty artist, album and genre follow in parentheses,
	 * comma separated, and a remote item's location follows after a space. Example: title "Intro",
	 * artist "Radio", album "Pilot", empty genre gives "Intro (Radio, Pilot)". Without a title the
	 * location stands alone with no parentheses, and the result is wrapped in listening_to.
	 */
	private String buildNowPlayingText(AudioItem audioItem) {
		String title = "";

		if (audioItem != null) {
			title = audioItem.title;
			boolean hasTitle = title != null && title.length() > 0;

			if (!hasTitle) {
				title = "";
				String uri = audioItem.location;
				if (uri != null && uri.length() > 0) {
					title = audioItem.location;
				}
			} else {
				// Series, episode, and date
				String series = audioItem.artist;
				boolean hasSeries = series != null && series.length() > 0;

				String episode = audioItem.album;
				boolean hasEpisode = episode != null && episode.length() > 0;

				String addedDate = audioItem.genre;
				boolean hasAddedDate = addedDate != null && addedDate.length() > 0;

				if (hasSeries || hasEpisode || hasAddedDate) {
					title += " (";

					if (hasSeries) {
						title += series;

						if (hasEpisode) {
							title += ", " + episode;
						}

						if (hasAddedDate) {
							title += ", " + addedDate;
						}
					} else if (hasEpisode) {
						title += episode;

						if (hasAddedDate) {
							title += ", " + addedDate;
						}
					} else if (hasAddedDate) {
						title += addedDate;
					}

					title += ")";
				}

				if (audioItem.isRemote()) {
					if (title.length() > 0) {
						title += " ";
					}

					title += audioItem.location;
				}
			}
		}

		return getString(R.string.listening_to, title);
	}

	/**
	 * Handles the control buttons. Play hands the playlist to the service and plays its current
	 * index, or 0 without a playlist. Previous and next go through the service when it plays this
	 * playlist; otherwise they only move the playlist's selection and redraw the list without
	 * playing.
	 */
	@Override
	public void onClick(View v) {
		if (v == null) {
			return;
		}

		switch (v.getId()) {
			case R.id.play:
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.sourceType = 0;
					Intent playIntent = new Intent(
							audioService.getPlayAction(),
							null,
							Audioplayer_1586871628_cfc20466dc.this,
							audioService.getClass());
					playIntent.putExtra(
							"com.ixlerel.dev21732.app674041.extra.TRACK_INDEX",
							playlist != null
									? playlist.getCurrentIndex()
									: 0);
					playIntent.putExtra("com.ixlerel.dev21732.app674041.extra.PLAYER_TYPE", 0);
					startService(playIntent);

					getAnalyticsEvent();
					getActivityTitleForAnalytics();
					Analytics.logEvent("Audio", "Play", "Audioplayer_1586871628_cfc20466dc");
				}
				break;

			case R.id.pause:
				if (audioService != null) {
					Intent pauseIntent = new Intent(
							audioService.getPauseAction(),
							null,
							Audioplayer_1586871628_cfc20466dc.this,
							audioService.getClass());
					startService(pauseIntent);
				}
				break;

			case R.id.stop:
				if (audioService != null) {
					Intent stopIntent = new Intent(
							audioService.getStopAction(),
							null,
							Audioplayer_1586871628_cfc20466dc.this,
							audioService.getClass());
					startService(stopIntent);
				}
				break;

			case R.id.prev:
				if (isPlayingThisPlaylist()) {
					Intent previousIntent = new Intent(
							audioService.getPreviousAction(),
							null,
							Audioplayer_1586871628_cfc20466dc.this,
							audioService.getClass());
					startService(previousIntent);
				} else if (playlist != null) {
					playlist.previous();

					RecyclerView.Adapter recyclerViewAdapter = recyclerView.getAdapter();
					if (recyclerViewAdapter != null) {
						recyclerViewAdapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(
							Audioplayer_1586871628_cfc20466dc.this,
							R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
				}
				break;

			case R.id.next:
				if (isPlayingThisPlaylist()) {
					Intent nextIntent = new Intent(
							audioService.getNextAction(),
							null,
							Audioplayer_1586871628_cfc20466dc.this,
							audioService.getClass());
					startService(nextIntent);
				} else if (playlist != null) {
					playlist.next(Playlist.Advance.MANUAL);

					RecyclerView.Adapter recyclerViewAdapter = recyclerView.getAdapter();
					if (recyclerViewAdapter != null) {
						recyclerViewAdapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(
							Audioplayer_1586871628_cfc20466dc.this,
							R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
				}
				break;

			case R.id.indicator_shuffle:
				// Toggles between SEQUENTIAL and SHUFFLE, with a toast naming the new state.
				if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
							getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
							getString(R.string.audio_shuffle_is_off));
				}
				break;

			case R.id.indicator_repeat: {
				Playlist.RepeatMode playlistRepeatMode = getRepeatMode();

				// Each tap cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for
				// the new mode.
				switch (playlistRepeatMode) {
					case OFF:
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
								getString(R.string.repeating_current_song));
						break;

					case ONE_TRACK:
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
								getString(R.string.repeating_all_songs));
						break;

					case ALL_TRACKS:
						setRepeatMode(Playlist.RepeatMode.OFF,
								getString(R.string.repeat_is_off));
						break;

					default:
						break;
				}

				break;
			}

			default:
				break;
		}
	}

	// Shows the progress indicator on the refresh action, or defers it until the menu exists
	private void showRefreshAction() {
		if (refreshItem != null) {
			MenuItemCompat.expandActionView(refreshItem);
			startProgressWhenReady = false;
			return;
		}

		startProgressWhenReady = true;
	}

	/**
	 * Collapses the indicator and drops any deferred request.
	 */
	private void hideRefreshAction() {
		if (refreshItem != null) {
			MenuItemCompat.collapseActionView(refreshItem);
		}

		startProgressWhenReady = false;
	}

	/**
	 * Updates the seek bar, times, track title and play/pause buttons
	 * from the current player state and hooks up the seek bar listener.
	 */
	private void updatePlayerDisplay() {
		// Looked up on each call because onStop nulls seekBar.
		seekBar = (SeekBar) findViewById(R.id.seekbar);

		if (seekBar != null) {
			// The live state is shown only for this activity's playlist; otherwise the controls
			// fall through to the not-ready state below.
			if (audioService != null && isPlayingThisPlaylist()) {
				seekBar.setEnabled(true);

				if (audioService.hasTrack()) {
					seekBar.setMax(audioService.getDuration());

					// The title is replaced only when no title view is cached, no text was set, or
					// it reads no_track, so a text set earlier, such as an error message, is kept.
					if (trackTitleView == null ||
					        statusText == null ||
					        statusText.equals(getString(R.string.no_track))) {
						setTrackTitle(audioService.getNowPlayingText());
					}

					int position = audioService.getCurrentPosition();

					if (position != -1) {
						seekBar.setProgress(position);

						setCurrentTime(TimeFormat.format(position));

					} else {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}

					int duration = audioService.getDuration();
					if (duration != -1) {
						setTotalTime(TimeFormat.format(duration));
					} else {
						setTotalTime("0:00");
					}

					// Start monitoring player state
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				} else {
					seekBar.setProgress(0);
				}

				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					/**
					 * If the user has changed the progress, the player is moved to the new position.
					 */
					@Override
					public void onProgressChanged(SeekBar sb,
												  int progress,
												  boolean fromUser) {
						// User drags move the player only for this playlist, but the time label
						// follows the thumb either way.
						if (fromUser && audioService != null) {
							if (isPlayingThisPlaylist()) {
								audioService.seekTo(progress);
							}

							setCurrentTime(TimeFormat.format(progress));
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar sb) {
					}

					@Override
					public void onStopTrackingTouch(SeekBar sb) {
					}
				});

				updatePlaybackControls(audioService.isPlaying());
				return;
			}

			// Set the GUI to a not ready state
			seekBar.setEnabled(false);
			seekBar.setProgress(0);
			updatePlaybackControls(false);
			setCurrentTime("0:00");
			setTotalTime("0:00");
			setTrackTitle(getString(R.string.no_track));
			// Stops a pause blink so 0:00 stays visible.
			showTrackTimer();

			RecyclerView.Adapter recyclerViewAdapter = recyclerView.getAdapter();
			if (recyclerViewAdapter != null) {
				recyclerViewAdapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * Asks the playlist manager to load PLAYLIST_FILENAME with maxAgeMillis as the age limit; it
	 * answers with PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, which makes the receiver start an
	 * expansion.
	 */
	private void loadPlaylist(long maxAgeMillis) {
		Intent loadIntent = new Intent(
				"com.ixlerel.dev21732.app674041.Audioplayer_1586871628_cfc20466dc.PlaylistManager.action.LOAD",
				null,
				this,
				Audioplayer_1586871628_cfc20466dc_PlaylistManager.class);

		loadIntent.putExtra("com.ixlerel.dev21732.app674041.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		loadIntent.putExtra("com.ixlerel.dev21732.app674041.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(loadIntent);
	}

	private void savePlaylist() {
		Intent saveIntent = new Intent(
				"com.ixlerel.dev21732.app674041.Audioplayer_1586871628_cfc20466dc.PlaylistManager.action.SAVE",
				null,
				this,
				Audioplayer_1586871628_cfc20466dc_PlaylistManager.class);

		saveIntent.putExtra("com.ixlerel.dev21732.app674041.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		// Handed over through setCurrentPlaylist before startService, so the manager finds it when
		// handling SAVE.
		Audioplayer_1586871628_cfc20466dc_PlaylistManager.setCurrentPlaylist(playlist);

		startService(saveIntent);
	}

	/**
	 * Switches the display of the play/pause button according to the player state
	 */
	private void updatePlaybackControls(boolean isPlaying) {
		// The pause button appears only while playing this playlist; in every other case play is
		// shown.
		boolean showPause = isPlaying && isPlayingThisPlaylist();

		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}

		if (playButton != null) {
			if (showPause) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}

		if (pauseButton != null) {
			if (showPause) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Sets whether the shuffle icon is on or off
	 */
	private void updateShuffleIcon(Playlist.ShuffleMode mode) {
		// SHUFFLE only recolours the button and keeps its drawable; the other modes reset the
		// drawable and use the inactive colour.
		ImageButton shuffleButton;
		shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);

		if (shuffleButton != null) {
			switch (mode) {
				case SEQUENTIAL:
					shuffleButton.setImageDrawable(
							getResources().getDrawable(R.drawable.ic_shuffle_black_24dp)
					);
					shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;

				case SHUFFLE:
					shuffleButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;

				default:
					shuffleButton.setImageDrawable(
							getResources().getDrawable(R.drawable.ic_shuffle_black_24dp)
					);
					shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * Updates the repeat icon, given a repeat mode
	 *
	 * @param mode given repeat mode
	 */
	private void updateRepeatIcon(Playlist.RepeatMode mode) {
		// ONE_TRACK uses the repeat-one drawable; ALL_TRACKS uses the plain repeat drawable in the
		// active colour, and OFF the same drawable in the inactive colour.
		ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);

		if (repeatButton != null) {
			switch (mode) {
				case OFF:
					repeatButton.setImageDrawable(
							getResources().getDrawable(R.drawable.ic_repeat_black_24dp)
					);
					repeatButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;

				case ONE_TRACK:
					repeatButton.setImageDrawable(
							getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp)
					);
					repeatButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;

				case ALL_TRACKS:
					repeatButton.setImageDrawable(
							getResources().getDrawable(R.drawable.ic_repeat_black_24dp)
					);
					repeatButton.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					repeatButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;

				default:
					repeatButton.setImageDrawable(
							getResources().getDrawable(R.drawable.ic_repeat_black_24dp)
					);
					repeatButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	private void updateModeIcons() {
		updateShuffleIcon(getShuffleMode());
		updateRepeatIcon(getRepeatMode());
	}

	/**
	 * Create and show toast with provided message.
	 *
	 * @param message to show
	 */
	private void showToast(String message) {
		// Null or empty messages are ignored.
		if (message == null ||
				message.length() <= 0) {
			return;
		}

		if (toast == null) {
			toast = Toast.makeText(
					Audioplayer_1586871628_cfc20466dc.this,
					"",
					Toast.LENGTH_SHORT);
		}

		if (toast != null) {
			toast.setText(message);
			toast.show();
		}
	}

	/**
	 * Sets the time view to the given text
	 *
	 * @param text time text to set
	 */
	private void setTotalTime(String text) {
		// Views are looked up lazily and cached; a missing view skips the update.
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}

		if (totalTimeView != null) {
			totalTimeView.setText(text);
		}
	}

	/**
	 * Sets the current time view to the given text
	 *
	 * @param text time text to set
	 */
	private void setCurrentTime(String text) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}

		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}

	/**
	 * Sets the track name
	 *
	 * @param trackName track name to set
	 */
	private void setTrackTitle(String trackName) {
		// statusText is stored even when no title view exists, so the saved state and later
		// comparisons see the text.
		statusText = trackName;

		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}

		if (trackTitleView != null) {
			trackTitleView.setText(trackName);
		}
	}

	/**
	 * Stops the blinking and makes the current time view visible
	 */
	private void showTrackTimer() {
		// Stops blinking and forces the time visible, so a blink phase cannot leave it hidden.
		if (blinkTimer == null ||
				currentTimeView == null) {
			return;
		}

		blinkTimer.stop();
		currentTimeView.setVisibility(View.VISIBLE);
	}

	private void blinkTrackTimer() {
		if (blinkTimer != null) {
			blinkTimer.start();
		}
	}

	/**
	 * Zeroes the bar and time, finding the bar again if onStop dropped it.
	 */
	private void resetSeekBar() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}

		if (seekBar != null) {
			seekBar.setProgress(0);
		}

		setCurrentTime("0:00");
	}

	/**
	 * Hands the given playlist to the service, keeping the service's current track selected.
	 */
	private void syncServicePlaylist(Playlist newPlaylist) {
		// Called after the manager delivers a new playlist. If the service holds a playlist that
		// neither matches the activity's nor isSamePlaylist as the new one, nothing is handed
		// over. Otherwise the service's current track is carried over: its index when that item is
		// still the current item, or else a lookup of the current item by identity, then by
		// location. The player state is copied before the hand-over.
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();

			if (servicePlaylist != null) {
				Playlist.sync();

				if (!servicePlaylist.matches(playlist)) {
					if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}

					int index = servicePlaylist.getCurrentIndex();

					// Example: the service reports index -1 while playing a track at "b.mp3";
					// indexOf misses, indexOfLocation finds it at 4, and the new playlist selects
					// 4.
					if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();

						if (currentItem != null) {
							index = newPlaylist.indexOf(currentItem);

							if (index == -1) {
								index = newPlaylist.indexOfLocation(currentItem.location);
							}
						} else {
							index = -1;
						}
					}

					// An index of -1 or out of range leaves the new playlist's selection
					// untouched.
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}

				newPlaylist.playerState = audioService.getState();
			}

			audioService.setPlaylist(newPlaylist);
			audioService.sourceType = 0;
		}
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected void onUserLeaveHint() {
	}

	/**
	 * Registered in onStart for the ringtone service's RINGTONE_SET and ERROR broadcasts.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if (!"com.ixlerel.dev21732.app674041.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.ixlerel.dev21732.app674041.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	/**
	 * Applies playlists produced by the playlist manager and reacts to its errors.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			boolean reAttach;

			String action = intent.getAction();

			if ("com.ixlerel.dev21732.app674041.Audioplayer_1586871628_cfc20466dc.PlaylistManager.broadcast.PLAYLIST_LOADED"
					.equals(action)) {
				// reAttach is computed before the playlist field is replaced, so it compares the
				// service against the previous playlist: true when the service has none or holds
				// the same one.
				reAttach = (audioService != null &&
						(audioService.getPlaylist() == null ||
								audioService.getPlaylist().isSamePlaylist(playlist)));

				// The stored modes replace whatever the loaded file carried.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist loadedPlaylist = Audioplayer_1586871628_cfc20466dc_PlaylistManager.getCurrentPlaylist();

				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);

					showPlaylist();

					updateModeIcons();

					// The loaded playlist is written back through the manager.
					savePlaylist();

					if (reAttach) {
						audioService.setPlaylist(playlist);
						audioService.sourceType = 0;
					}

					updatePlayerDisplay();

					if (audioService != null && isPlayingThisPlaylist()
							&& audioService.getState() == AudioService.State.Paused) {
						blinkTrackTimer();
					}
				}

			} else if ("com.ixlerel.dev21732.app674041.Audioplayer_1586871628_cfc20466dc.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
					.equals(action)) {
				// No usable file, so the resource arrays are expanded instead.
				expandPlaylist();

			} else if ("com.ixlerel.dev21732.app674041.Audioplayer_1586871628_cfc20466dc.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
					.equals(action)) {
				// Playlist refresh complete
				reAttach = (audioService != null &&
						(audioService.getPlaylist() == null ||
								audioService.getPlaylist().isSamePlaylist(playlist)));

				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist expandedPlaylist = Audioplayer_1586871628_cfc20466dc_PlaylistManager.getCurrentPlaylist();

				if (expandedPlaylist != null) {
					// No save here: expandPlaylist already asked the manager to save after
					// expanding.
					playlist = expandedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);

					showPlaylist();

					updateModeIcons();

					if (reAttach) {
						audioService.setPlaylist(playlist);
						audioService.sourceType = 0;
					}
				}

				hideRefreshAction();

			} else if (!"com.ixlerel.dev21732.app674041.Audioplayer_1586871628_cfc20466dc.PlaylistManager.broadcast.PLAYLIST_SAVED"
					.equals(action)
					&& "com.ixlerel.dev21732.app674041.Audioplayer_1586871628_cfc20466dc.PlaylistManager.broadcast.ERROR"
					.equals(action)) {
				// The STATUS extra names a PlaylistStatus, and valueOf throws for any other
				// string. Only an expansion error needs action, hiding the progress.
				String statusString = intent.getStringExtra("com.ixlerel.dev21732.app674041.PlaylistManager.extra.STATUS");

				if (statusString != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(statusString);

					switch (status) {
						case ERROR_SAVING:
							break;

						case ERROR_LOADING:
							break;

						case ERROR_EXPANDING:
							hideRefreshAction();
							break;

						default:
							break;
					}
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Mirrors player broadcasts into the controls, ignoring all of them unless the service plays
	 * this playlist.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if (!isPlayingThisPlaylist()) {
				return;
			}

			if ("com.ixlerel.dev21732.app674041.broadcast.STATE_CHANGED".equals(action)) {
				final String state = intent.getStringExtra("com.ixlerel.dev21732.app674041.extra.STATE");
				intent.getIntExtra("com.ixlerel.dev21732.app674041.extra.PLAYER_TYPE", 0);

				// Preparing shows the pause button and resets the time; Stopped resets the bar and
				// blanks the title unless it reads no_track; Playing redraws everything, which
				// restarts the progress loop; Paused shows play and blinks the time. The list is
				// redrawn after any state change.
				switch (AudioService.State.valueOf(state)) {
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}

						updatePlaybackControls(true);
						showTrackTimer();

						if (seekBar != null) {
							seekBar.setProgress(0);
						}

						setCurrentTime("0:00");

						break;

					case Stopped:
						resetSeekBar();
						updatePlaybackControls(false);

						showTrackTimer();

						if (statusText != null &&
								!statusText.equals(getString(R.string.no_track))) {

							setTrackTitle("");
						}

						break;

					case Playing:
						updatePlayerDisplay();

						updatePlaybackControls(true);
						showTrackTimer();

						break;

					case Paused:
						updatePlaybackControls(false);

						blinkTrackTimer();

						break;

					default:
						break;
				}

				RecyclerView.Adapter recyclerViewAdapter = recyclerView.getAdapter();

				if (recyclerViewAdapter != null) {
					recyclerViewAdapter.notifyDataSetChanged();
				}

				return;
			}

			if ("com.ixlerel.dev21732.app674041.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					int seekPosition = intent.getIntExtra("com.ixlerel.dev21732.app674041.extra.SEEK_POSITION", 0);

					seekBar.setProgress(seekPosition);

					setCurrentTime(TimeFormat.format(seekPosition));
				}

				return;
			}

			if ("com.ixlerel.dev21732.app674041.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String text = intent.getStringExtra("com.ixlerel.dev21732.app674041.extra.NOW_PLAYING_TEXT");

				// Empty text shows no_track; a non-empty text while stopped blanks the title
				// unless it already reads no_track.
				if (text == null ||
						text.length() == 0) {

					text = getString(R.string.no_track);
				} else if (audioService != null &&
								audioService.getState() == AudioService.State.Stopped &&
								statusText != null &&
								!statusText.equals(getString(R.string.no_track))) {
					text = "";
				}

				setTrackTitle(text);

				return;
			}

			if (!"com.ixlerel.dev21732.app674041.broadcast.TRACK_CHANGED".equals(action)
					&& "com.ixlerel.dev21732.app674041.broadcast.ERROR".equals(action)) {
				// The error message, when present, replaces the track title.
				String errorMessage = intent.getStringExtra("com.ixlerel.dev21732.app674041.extra.ERROR_MESSAGE");

				if (errorMessage != null) {
					setTrackTitle(errorMessage);
				}
			}
		}
	}

	/**
	 * Brings the cache states of the playlist entries in line with the cached files and the player state.
	 */
	final class CacheUpdateTask extends AsyncTask {

		/**
		 * Must be set before execute, since doInBackground reads the playlist and services through
		 * it without a null check.
		 */
		Audioplayer_1586871628_cfc20466dc activity;

		@Override
		protected final void onPostExecute(Object result) {
			// Redraws the list only for an uncancelled pass that changed something.
			Boolean updated = (Boolean) result;

			if (!isCancelled() &&
					updated &&
					activity.recyclerView != null) {

				final RecyclerView.Adapter recyclerViewAdapter = activity.recyclerView.getAdapter();

				if (recyclerViewAdapter != null) {
					recyclerViewAdapter.notifyDataSetChanged();
				}
			}
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final Object doInBackground(Object[] objects) {
			// Runs off the main thread. For each track the cache service reports as downloaded,
			// the cached flag is repaired against the file on disk: cleared when caching is off or
			// the file is gone, and for DOWNLOADED entries set when the file exists or the state
			// reset to NONE. Stale PLAYING or STREAMING states become STOPPED, queued items start
			// downloading when downloads are allowed, and the service's current track gets its
			// live state.
			boolean updated = false;

			if (activity.playlist == null || activity.audioCacheService == null) {
				return updated;
			}

			boolean enabled = NetworkUtil.isCacheEnabled();
			boolean downloads = NetworkUtil.canQueueDownloads();

			final AudioService audioService = activity.audioService;

			if (audioService != null) {
				boolean playing = activity.playlist.isSamePlaylist(audioService.getPlaylist());
				// For another playlist serviceItem is AudioItem.empty(), so sameItem is checked
				// against an empty item.
				AudioItem serviceItem = playing
						? audioService.getCurrentItem()
						: AudioItem.empty();

				int count = activity.playlist.size();

				for (int n = 0; n < count && !isCancelled(); n++) {
					AudioItem audioItem = activity.playlist.getItem(n);

					if (audioItem == null) {
						continue;
					}

					String uri = audioItem.location;
					boolean sameItem = audioItem.isSameTrack(serviceItem);

					// Reset the cache flag in this item if no cached file is available
					if (activity.audioCacheService.isDownloaded(uri)) {
						CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);

						if (cacheItem.cached) {
							boolean cached = (enabled && activity.audioCacheService != null &&
									cacheItem.fileName != null &&
									cacheItem.fileName.length() > 0 &&
									new File(
											activity.audioCacheService.getFilePath(cacheItem.fileName))
											.exists());

							if (!cached) {
								activity.audioCacheService.setEntryFlag(uri, false);

								updated = true;
							}
						} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
							boolean cached = (enabled && activity.audioCacheService != null &&
									cacheItem.fileName != null &&
									cacheItem.fileName.length() > 0 &&
									new File(
											activity.audioCacheService.getFilePath(cacheItem.fileName)).exists());

							if (cached) {
								activity.audioCacheService.setEntryFlag(uri, true);

							} else {
								activity.audioCacheService.setEntryState(uri, CacheItem.CacheState.NONE);
							}

							updated = true;
						}

						CacheItem.CacheState state = cacheItem.state;

						// Example: downloads allowed and state QUEUED start a download for a
						// downloadable, non-live item; any other combination only checks for a
						// stale PLAYING or STREAMING state.
						if (!downloads || state != CacheItem.CacheState.QUEUED) {
							if (state == CacheItem.CacheState.PLAYING ||
									state == CacheItem.CacheState.STREAMING) {

								if (!(playing &&
										sameItem)) {
									activity.audioCacheService.setEntryState(uri, CacheItem.CacheState.STOPPED);

									updated = true;
								}
							}
						} else {

							if (audioItem.isDownloadable()) {
								if (!audioItem.type.isLiveStream()) {
									activity.audioCacheService.download(audioItem.location);
								}
							}
						}
					}

					// Reflect the player state on the current track of the active playlist
					if (playing && sameItem) {
						// A paused player marks the entry PAUSED; a current track neither playing
						// nor paused keeps its state.
						if (activity.audioService.isPlaying()) {
							if (activity.audioService.isStreaming()) {
								activity.audioCacheService.setEntryState(uri, CacheItem.CacheState.STREAMING);
							} else {
								activity.audioCacheService.setEntryState(uri, CacheItem.CacheState.PLAYING);
							}

							updated = true;

						} else if (activity.audioService.isPaused()) {
							activity.audioCacheService.setEntryState(uri, CacheItem.CacheState.PAUSED);

							updated = true;
						}
					}
				}

			} else {
				// Playlist is available but the player service is not
				int count = activity.playlist.size();

				// Without the player service only the cached flag repair runs; playback states are
				// left alone.
				for (int n = 0; n < count && !isCancelled(); n++) {
					AudioItem audioItem = activity.playlist.getItem(n);

					if (audioItem == null) {
						continue;
					}

					String uri = audioItem.location;

					// Reset the cache flag in this item if no cached file is available
					if (activity.audioCacheService.isDownloaded(uri)) {
						CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);

						if (cacheItem.cached) {
							boolean cached = (enabled && activity.audioCacheService != null &&
									cacheItem.fileName != null &&
									cacheItem.fileName.length() > 0 &&
									new File(
											activity.audioCacheService.getFilePath(cacheItem.fileName)).exists());

							if (!cached) {
								activity.audioCacheService.setEntryFlag(uri, false);

								updated = true;
							}
						} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
							boolean cached = (enabled && activity.audioCacheService != null &&
									cacheItem.fileName != null &&
									cacheItem.fileName.length() > 0 &&
									new File(
											activity.audioCacheService.getFilePath(cacheItem.fileName)).exists());

							if (cached) {
								activity.audioCacheService.setEntryFlag(uri, true);

							} else {
								activity.audioCacheService.setEntryState(uri, CacheItem.CacheState.NONE);
							}

							updated = true;
						}
					}
				}
			}

			return updated;
		}
	}

	// Context menu groups
	private enum GroupId {

		/**
		 * Values are the context menu group ids that onCreateItemContextMenu adds and
		 * onContextItemSelected maps back with fromValue.
		 */
		RINGTONE(1),
		NOTIFICATION(2),
		ALARM(3),
		SHARE(4),
		TRACK_INFO(6),
		PLAY_AFTER_CACHED(11),
		CACHE(12),
		CANCEL_CACHE(13),
		PLAY(14),
		PLAY_TRACK(15),
		PAUSE(16),
		STOP(17),
		CANCEL_PLAY(18),
		DELETE_CACHE(19);

		/**
		 * Filled in the static block because enum constants are constructed before this field is
		 * initialised, so the constructor cannot add to it.
		 */
		private static final Map<Integer, GroupId> itemIdsMap = new HashMap<Integer, GroupId>();

		static {
			itemIdsMap.put(RINGTONE.getValue(), RINGTONE);
			itemIdsMap.put(NOTIFICATION.getValue(), NOTIFICATION);
			itemIdsMap.put(ALARM.getValue(), ALARM);
			itemIdsMap.put(SHARE.getValue(), SHARE);
			itemIdsMap.put(TRACK_INFO.getValue(), TRACK_INFO);

			itemIdsMap.put(PLAY_AFTER_CACHED.getValue(), PLAY_AFTER_CACHED);
			itemIdsMap.put(CACHE.getValue(), CACHE);
			itemIdsMap.put(CANCEL_CACHE.getValue(), CANCEL_CACHE);
			itemIdsMap.put(PLAY.getValue(), PLAY);
			itemIdsMap.put(PLAY_TRACK.getValue(), PLAY_TRACK);
			itemIdsMap.put(PAUSE.getValue(), PAUSE);
			itemIdsMap.put(STOP.getValue(), STOP);
			itemIdsMap.put(CANCEL_PLAY.getValue(), CANCEL_PLAY);
			itemIdsMap.put(DELETE_CACHE.getValue(), DELETE_CACHE);
		}

		private final int value;

		GroupId(int value) {
			this.value = value;
		}

		/**
		 * Returns null for an id without a constant; callers then pass the item to super.
		 */
		public static GroupId fromValue(int value) {
			return itemIdsMap.get(value);
		}

		public int getValue() {
			return value;
		}
	}

	private static final class RequestCode {

		/**
		 * 1 to 3 serve both as runtime permission request codes and as the pending request codes
		 * that select the sound type.
		 */
		static final int SET_RINGTONE = 1;
		static final int SET_NOTIFICATION_SOUND = 2;
		static final int SET_ALARM_SOUND = 3;

		/**
		 * Request code for the write settings screen, checked in onActivityResult.
		 */
		static final int PERMISSION_REQUEST = 50;
	}
}
