/*
 * Shows one audio playlist built from resource arrays and lets the user play, pause, seek, skip,
 * shuffle and repeat its tracks, with per-track actions such as track info, sharing, caching and
 * setting a ringtone. Playback runs in AudioService. The activity binds to it in onStart and
 * drives it mostly with start-service intents carrying the service's play, pause, stop, next and
 * previous actions; the service answers with local broadcasts that AudioServiceReceiver turns into
 * seek bar, title and button updates. When the track list is expandable, the PlaylistManager
 * service loads a saved JSON copy or expands the list and reports through PlaylistManagerReceiver;
 * otherwise onCreate builds the playlist directly. The playlist field is shared by the list
 * adapter, the bound service and the saved preferences, and isPlayingThisPlaylist decides whether
 * service state is shown at all, so a service busy with another list leaves this screen idle.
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
import android.text.format.DateUtils;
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

import com.ixlerel.dev21732.app674041.AudioService.State;
import com.ixlerel.dev21732.app674041.CacheItem.CacheState;
import com.ixlerel.dev21732.app674041.Playlist.ShuffleMode;
import com.ixlerel.dev21732.app674041.Playlist.RepeatMode;

import java.io.File;
import java.io.IOException;

/**
 * The activity is its own click listener for the transport buttons and the adapter's item-click
 * and context-menu listener, so row taps arrive in onItemClick, long presses in
 * onCreateItemContextMenu and button presses in onClick.
 */
public class Audioplayer_1586871123_1a424b419f extends AndromoActivity
        implements View.OnClickListener,
        PlaylistAdapter.OnItemClickListener,
        PlaylistAdapter.ContextMenuListener {
    /**
     * -1 means the name id has not been resolved yet; onCreate resolves it once through
     * AppInfo.resolveNameId, and both share paths pass it to AppInfo.getName to build the fallback
     * listening-to text when no track text is available.
     */
    int appNameId = -1;

    /**
     * Used as the analytics category in every Analytics.logEvent call here and as the activity
     * type; getEventName lowercases it, so "Audio" becomes "audio_event".
     */
    private static final String ACTIVITY_CODE = "Audio";
    /**
     * Keys in the PREFS_NAME file. The stored values are enum constant names, so
     * readRepeatModePref and readShuffleModePref can turn them back with valueOf.
     */
    private static final String KEY_REPEAT_MODE = "REPEAT_MODE";
    private static final String KEY_PLAYLIST_MODE = "PLAYLIST_MODE";
    /**
     * These three keys live in the activity's own getPreferences file, not in PREFS_NAME;
     * saveScroll writes all three, and restoreScroll reads back the list index.
     */
    private static final String KEY_LIST_INDEX = "listIndex";
    private static final String KEY_PLAYER_STATE = "playerState";
    private static final String KEY_CURRENT_TRACK = "currentTrack";
    /**
     * Bundle key for startProgressWhenReady, so a refresh progress request made before the menu
     * existed survives recreation.
     */
    private static final String KEY_START_PROGRESS_WHEN_ACTION_READY =
            "StartProgressWhenActionReady";
    /**
     * Bundle keys for the track-info state. onSaveInstanceState writes them and onCreate reads
     * them back, so a rotation while the info dialog or its loader is up can show the same text,
     * scroll offset and pending item.
     */
    private static final String KEY_INFO_ITEM = "GettingTrackInfo";
    private static final String KEY_LAST_BAD_STATUS_URL = "LastBad7Html";
    private static final String KEY_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String KEY_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String KEY_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String KEY_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String KEY_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String KEY_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String KEY_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String KEY_TRACK_INFO_DESCRIPTION =
            "TrackInfoDescription";
    /**
     * Bundle keys that keep needRefreshAction and playlistExpandable across recreation; onCreate
     * recomputes both only when no bundle was given.
     */
    private static final String KEY_NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String KEY_PLAYLIST_IS_EXPANDABLE =
            "PlaylistIsExpandable";
    /**
     * Launch-intent extra holding a track index to start automatically; -1, the default used in
     * onCreate, means no auto-play.
     */
    private static final String KEY_AUTOPLAY_TRACK = "AutoPlayTrack";
    private static final String KEY_FROM_NOTIFICATION = "fromNotification";

    /**
     * Bundle key for statusText, the title shown in the controls bar.
     */
    private static final String STATUS_TEXT_KEY = "StatusText";

    /**
     * Shared preferences file for the repeat and shuffle modes; getPrefs opens it in private mode.
     */
    private static final String PREFS_NAME =
            "com.ixlerel.dev21732.app674041.AudioActivity";

    /**
     * These codes serve three roles: context-menu group ids for the ringtone, notification and
     * alarm entries, the pendingType value, and the permission request code, so
     * onRequestPermissionsResult can tell which sound type the storage permission was granted for.
     */
    private static final int REQUEST_RINGTONE = 1;
    private static final int REQUEST_NOTIFICATION = 2;
    private static final int REQUEST_ALARM = 3;
    /**
     * Request code for the system write-settings screen; onActivityResult matches it and continues
     * the stored sound request.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;

    /**
     * Managed dialog ids for showDialog. DIALOG_LOAD_INFO shows an indeterminate spinner while
     * track details load, and onTrackInfo removes it and shows DIALOG_TRACK_INFO with the result.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_LOAD_INFO = 3;

    // Context menu group ids
    private static final int SHARE_ITEM = 4;
    /**
     * The menu item id carries the track index, so onContextItemSelected reads the index from
     * getItemId and the action from getGroupId. onCreateItemContextMenu adds the track info, share
     * and sound entries; the cache and playback groups are handled in onContextItemSelected as
     * well.
     */
    private static final int TRACK_INFO_ITEM = 6;
    private static final int AUDIO_CACHE_ITEM = 11;
    private static final int AUDIO_DOWNLOAD_ITEM = 12;
    private static final int AUDIO_CACHE_CANCEL_ITEM = 13;
    private static final int AUDIO_PLAY_ITEM = 14;
    private static final int AUDIO_RESUME_ITEM = 15;
    private static final int AUDIO_PAUSE_ITEM = 16;
    private static final int AUDIO_STOP_ITEM = 17;
    private static final int AUDIO_CLEAR_ITEM = 18;
    private static final int AUDIO_CACHE_DELETE_ITEM = 19;

    /**
     * The track list. Several methods fetch its adapter, cast it to PlaylistAdapter or call
     * notifyDataSetChanged after state changes, and playTrack reads the item to play through it.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Extras read by AudioService: the index of the track to start and, in the cache-and-play
     * intent, the id of the playlist the index belongs to.
     */
    private static final String EXTRA_TRACK_INDEX =
            "com.ixlerel.dev21732.app674041.extra.TRACK_INDEX";
    private static final String EXTRA_PLAYLIST_ID =
            "com.ixlerel.dev21732.app674041.extra.PLAYLIST_ID";

    private static boolean firstRun = true;
    /**
     * Static, so every instance of this screen shares one checker; isParentReachable asks it
     * whether the parent screen can be reached.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * Each receiver is created and registered with the local broadcast manager in onStart only
     * while its field is null, and unregistered and nulled in onStop, so a non-null field means it
     * is registered.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;
    private CacheSyncTask cacheSyncTask;

    /**
     * Last text passed to setTrackTitle. It is saved in the instance state, and updateSeekBar and
     * the receivers compare it with the no_track string to decide whether the title still needs
     * the service's now-playing text.
     */
    private String statusText;
    /**
     * Set in onCreateOptionsMenu only when needRefreshAction is true. While it is null,
     * showRefreshAction cannot expand it and records the request in startProgressWhenReady
     * instead.
     */
    private MenuItem refreshItem;

    /**
     * Set when the cache service connects and cleared on disconnect and in onStop.
     */
    private boolean cacheServiceBound;
    /**
     * True when a refresh progress display was requested while refreshItem was null;
     * onCreateOptionsMenu replays the request and showRefreshAction or hideRefreshAction clear it.
     */
    private boolean startProgressWhenReady;

    /**
     * The item whose details are loading and the loader running for it. Both are cleared when the
     * result arrives, when the progress dialog is cancelled or the asset cannot be opened, and in
     * onDestroy.
     */
    AudioItem trackInfoItem;
    LoadTask trackInfoTask;

    /**
     * Inflated in onCreateDialog for the track-info dialog; onPrepareDialog fills its fields and
     * onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;
    boolean showingTrackInfo;
    /**
     * A live stream whose location equals this value skips the remote lookup in onPrepareDialog
     * and shows the empty result instead; the value is kept across recreation.
     */
    volatile String lastBadStatusUrl;
    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Vertical scroll offset of the info dialog's text, restored by a posted scrollTo in
     * onPrepareDialog and reset to 0 for each new result.
     */
    int trackInfoScrollY;

    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean retainingInstance;
    private boolean autoPlayPending;
    private boolean needRefreshAction;
    /**
     * True when the track arrays describe a list the PlaylistManager must load or expand. It gates
     * saving in onStop, reloading in onRestart and the refresh menu item.
     */
    private boolean playlistExpandable;

    /**
     * The list shown on screen. onServiceConnected may replace it with the service's own instance
     * and the manager broadcasts with a freshly loaded one, so code reads the field each time
     * instead of keeping an older reference.
     */
    private Playlist playlist;

    /**
     * Taken from the binder in onServiceConnected and nulled in onDestroy; it is null until the
     * first connection arrives, which is why each use is guarded.
     */
    private AudioService audioService;
    /**
     * Set from the binder when the cache service connects; when it is null, the cache actions fall
     * back to sending intents to AudioCacheService.
     */
    private AudioCacheService cacheService;
    private CacheServiceApi cacheServiceApi;

    /**
     * Read from PodcastPreferences in each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    // UI components
    private ImageButton playButton;
    private ImageButton pauseButton;
    private TextView titleView;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private Toast toast = null;
    private int toolbarColor;
    /**
     * Tint for enabled controls, replaced by applyColors from the toolbar theme or the swatch text
     * color; inactiveColor is the tint for shuffle and repeat indicators that are off.
     */
    private int activeColor = -536870913;
    private int inactiveColor = -536870913;

    // State
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Feature flags that decide which sound and share entries the context menu and options menu
     * offer; onContextItemSelected checks them again before acting.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = false;
    private boolean shareMenuEnabled = false;
    private boolean blinkOn = false;
    /**
     * Created with the constructing thread's looper, the main thread for an activity, so runnables
     * posted from onTrackInfo and onPrepareDialog run there.
     */
    private final Handler handler = new Handler();
    private int rotation = -1;

    /**
     * -1 means no pending auto-play. onCreate sets it from the launch intent, and
     * onServiceConnected or refreshAdapter reset it to -1 once they have tried the index.
     */
    private int autoPlayTrackIndex = -1;

    /**
     * Connection to AudioService. On connect it refreshes the seek bar, hands this playlist to the
     * service or adopts the service's copy, consumes any pending auto-play and finally refreshes
     * the indicators.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder rawBinder) {
            // The binder holds a reference to the service, and the following null checks on
            // audioService cover the case where it yields none.
            audioService = (AudioService) ((ServiceBinder) rawBinder).serviceRef.get();
            serviceBound = true;

            // Runs before the playlist is reconciled, so the bar shows the service's current state
            // right away; updateSeekBar resets everything to idle if the service is on another
            // list.
            updateSeekBar();

            // A service found paused on this list gets the same blinking time display that a
            // Paused state broadcast starts.
            if (audioService != null
                    && isPlayingThisPlaylist()
                    && audioService.getState() == State.Paused) {
                if (blinkTimer != null) {
                    blinkTimer.start();
                }
            }

            if (playlist != null && audioService != null) {
                final Playlist servicePlaylist = audioService.getPlaylist();

                // A missing or empty service playlist is replaced by this one. A service already
                // holding the same list keeps its own instance, which becomes this activity's
                // playlist and the adapter's, so both share one object with the service's current
                // index and order. A different list in the service is left untouched.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.sourceType = 0;
                    audioService.setRestoring(false);
                } else if (playlist.isSamePlaylist(servicePlaylist)) {
                    playlist = servicePlaylist;
                    audioService.sourceType = 0;
                    audioService.setRestoring(false);

                    PlaylistAdapter adapter =
                            (PlaylistAdapter) recyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }

                // The intent's track index takes precedence over a pending first-track play, and
                // each is cleared after use so a later reconnect does not start playback again.
                if (autoPlayTrackIndex >= 0) {
                    playTrack(autoPlayTrackIndex);
                    autoPlayTrackIndex = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }

            // Indicators are refreshed last because getShuffleMode and getRepeatMode can fall
            // back to the newly connected service.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    /**
     * Connection to AudioCacheService; the cache file names are set as soon as it connects.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheServiceBound = true;
            // The shared cache file is selected first, then this screen's own cache file name is
            // passed to requestMerge.
            cacheService.selectCache("audio_cache.dat");
            cacheService.requestMerge("Audioplayer_1586871123_1a424b419f_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            cacheServiceApi = null;
        }
    };

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int textColor) {
        // -1 means no swatch color, in which case the controls bar keeps its background; the text
        // color is still applied through applyColors.
        if (swatchColor != -1) {
            toolbarColor = swatchColor;

            final LinearLayout musicControls =
                    (LinearLayout) findViewById(R.id.music_controls);

            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }

        applyColors(textColor);
    }

    /**
     * "Audio" lowercased gives "audio", so the result is "audio_event".
     */
    private static String getEventName() {
        return ACTIVITY_CODE.toLowerCase() + "_" + "event";
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audioplayer_1586871123_1a424b419f_activity_title);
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
    protected String getActivityTypeForAnalytics() {
        return ACTIVITY_CODE;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Builds the controls bar and list, restores saved track-info and refresh state, then
        // either asks the PlaylistManager for an expandable list or builds a fixed list at once
        // from the resource arrays.
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audioplayer_1586871123_1a424b419f_activity_title);

        // The controls bar starts as a ViewStub; inflating it replaces the stub with the
        // music_controls layout.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);

        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // With NO_ID the inflated root keeps whatever id the music_controls layout gives it
            // instead of taking the stub's id.
            stub.setInflatedId(ViewStub.NO_ID);
            View inflated = stub.inflate();

            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // The play and pause fields are looked up here and again lazily in updatePlayButtons; each
        // button found sends its clicks to onClick.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton prev = (ImageButton) findViewById(R.id.prev);

        if (prev != null) {
            prev.setOnClickListener(this);
        }

        ImageButton next = (ImageButton) findViewById(R.id.next);

        if (next != null) {
            next.setOnClickListener(this);
        }

        ImageButton indicatorShuffle =
                (ImageButton) findViewById(R.id.indicator_shuffle);

        if (indicatorShuffle != null) {
            indicatorShuffle.setOnClickListener(this);
        }

        ImageButton indicatorRepeat =
                (ImageButton) findViewById(R.id.indicator_repeat);

        if (indicatorRepeat != null) {
            indicatorRepeat.setOnClickListener(this);
        }

        // The layout must contain this view, since it is used without a null check here and in
        // many later methods.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Row size does not depend on the adapter contents.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Resolves the app name id once per instance.
        if (appNameId == -1) {
            appNameId = AppInfo.resolveNameId(this);
        }

        // Becomes true when the saved state shows the info dialog was open or an info load was
        // pending; it turns the load request's max age into 0.
        boolean restoringTrackInfo = false;

        // Restores the track-info dialog state, the title text and the refresh flags from a
        // recreated instance.
        if (savedInstanceState != null) {
            showingTrackInfo =
                    savedInstanceState.getBoolean(KEY_SHOWING_TRACK_INFO);
            restoringTrackInfo = showingTrackInfo;
            lastBadStatusUrl = savedInstanceState.getString(KEY_LAST_BAD_STATUS_URL);
            trackInfoItem = (AudioItem) savedInstanceState.getParcelable(KEY_INFO_ITEM);

            if (trackInfoItem != null) {
                restoringTrackInfo = true;
            }

            trackInfoTitle = savedInstanceState.getString(KEY_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(KEY_TRACK_INFO_ALBUM);
            trackInfoArtist =
                    savedInstanceState.getString(KEY_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(KEY_TRACK_INFO_YEAR);
            trackInfoShoutcast =
                    savedInstanceState.getString(KEY_TRACK_INFO_SHOUTCAST);
            trackInfoDescription =
                    savedInstanceState.getString(KEY_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY =
                    savedInstanceState.getInt(KEY_TRACK_INFO_SCROLL_Y, 0);
            // A restored title is shown right away, before the service connects.
            statusText = savedInstanceState.getString(STATUS_TEXT_KEY);

            if (statusText != null) {
                setTrackTitle(statusText);
            }

            // Restored so a progress display requested before recreation is replayed when the menu
            // is built.
            startProgressWhenReady =
                    savedInstanceState
                            .getBoolean(KEY_START_PROGRESS_WHEN_ACTION_READY);
            needRefreshAction =
                    savedInstanceState.getBoolean(KEY_NEED_REFRESH_ACTION);
            playlistExpandable =
                    savedInstanceState.getBoolean(KEY_PLAYLIST_IS_EXPANDABLE);
        }

        // A launch intent may ask for a track to play once the playlist and service are ready; -1
        // means none.
        final Intent intent = getIntent();

        if (intent != null) {
            autoPlayTrackIndex = intent.getIntExtra(KEY_AUTOPLAY_TRACK, -1);
            intent.getBooleanExtra(KEY_FROM_NOTIFICATION, false);
        }

        autoPlayPending = false;

        // When the PlaylistManager is idle, this instance decides how to get the list: an
        // expandable list is requested from the manager, any other is built in place. While a load
        // or expansion is already running, the result arrives by broadcast, so only the flags are
        // set and, during an expansion, the refresh progress shown.
        if (!Audioplayer_1586871123_1a424b419f_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable =
                    Playlist.isExpandable(
                            this,
                            R.array.Audioplayer_1586871123_1a424b419f_track_types,
                            R.array.Audioplayer_1586871123_1a424b419f_track_files);

            if (playlistExpandable) {
                needRefreshAction = true;

                // Example: a fresh start with no info dialog passes DateUtils.DAY_IN_MILLIS,
                // 86,400,000 ms; with the dialog showing or being restored it passes 0.
                final long maxAgeMillis =
                        !showingTrackInfo && !restoringTrackInfo ?
                                DateUtils.DAY_IN_MILLIS :
                                0;

                requestLoad(maxAgeMillis);
            } else {
                // The four resource arrays are read in parallel, so the file, title, description
                // and type at one index describe one track.
                final Playlist.PlaylistExpander expander =
                        new Playlist.PlaylistExpander(this);

                // Asset folder of the tracks; onPrepareDialog prefixes it to asset locations and
                // setAsRingtone passes it to SetRingtoneService.
                expander.folder = "Audioplayer_1586871123_1a424b419f/playlist_0";

                expander.addTracks(
                        this,
                        R.array.Audioplayer_1586871123_1a424b419f_track_files,
                        R.array.Audioplayer_1586871123_1a424b419f_track_titles,
                        R.array.Audioplayer_1586871123_1a424b419f_track_descriptions,
                        R.array.Audioplayer_1586871123_1a424b419f_track_types);

                // Shuffle and repeat come from getShuffleMode and getRepeatMode, which read the
                // saved preferences first, so a rebuilt list keeps the user's last choice; the
                // class name serves as the playlist id.
                expander.updateMode = Playlist.UpdateMode.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.playlistId = getClass().getName();
                playlist = expander.build();

                // Attaches the new list to the adapter and tries any pending auto-play, which
                // needs a bound service and is retried in onServiceConnected.
                refreshAdapter();
            }
        } else {
            // Only a fresh start recomputes these flags; after recreation the bundle values stand.
            if (savedInstanceState == null) {
                playlistExpandable =
                        Playlist.isExpandable(
                                this,
                                R.array.Audioplayer_1586871123_1a424b419f_track_types,
                                R.array.Audioplayer_1586871123_1a424b419f_track_files);

                needRefreshAction = playlistExpandable;
            }

            // An expansion in progress keeps the refresh progress visible until PLAYLIST_EXPANDED
            // or an expansion error arrives.
            if (Audioplayer_1586871123_1a424b419f_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdBannerHelper.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Records the display rotation at creation.
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();

        if (display != null) {
            rotation = display.getRotation();
        }

        // -1 makes applyColors take the tint from the toolbar theme; onToolbarSwatchReady may
        // later reapply with a text color.
        applyColors(-1);
    }

    /**
     * -1 takes the active tint from the toolbar theme, any other value is used as the tint
     * directly. Play, pause, prev, next, title and both times get the active tint; shuffle and
     * repeat start with the inactive tint, and updateShuffleIndicator and updateRepeatIndicator
     * recolor them by mode.
     */
    private void applyColors(final int textColor) {
        if (textColor == -1) {
            final int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);

            // A theme id of 0 means the attribute is not set, so activeColor keeps its previous
            // value.
            if (toolbarTheme != 0) {
                activeColor = ThemeUtils.getControlColor(ThemeUtils.wrapTheme(this, toolbarTheme));
            }
        } else {
            activeColor = textColor;
        }

        // inactiveColor equals activeColor unless the toolbar theme resolves, in which case it is
        // derived from activeColor.
        inactiveColor = activeColor;

        final int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);

        if (toolbarTheme != 0) {
            inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.wrapTheme(this, toolbarTheme), activeColor);
        }

        // The same ids are looked up as ImageViews and TextViews, so this works whether or not the
        // buttons were found earlier.
        ImageView playIcon = (ImageView) findViewById(R.id.play);

        if (playIcon != null) {
            playIcon.setColorFilter(activeColor,
                    android.graphics.PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseIcon = (ImageView) findViewById(R.id.pause);

        if (pauseIcon != null) {
            pauseIcon.setColorFilter(activeColor,
                    android.graphics.PorterDuff.Mode.SRC_IN);
        }

        final TextView titleText =
                (TextView) findViewById(R.id.track_title);

        if (titleText != null) {
            titleText.setTextColor(activeColor);
        }

        final TextView currentTimeText =
                (TextView) findViewById(R.id.time_current);

        if (currentTimeText != null) {
            currentTimeText.setTextColor(activeColor);
        }

        final ImageView prevIcon = (ImageView) findViewById(R.id.prev);

        if (prevIcon != null) {
            prevIcon.setColorFilter(activeColor,
                    android.graphics.PorterDuff.Mode.SRC_IN);
        }

        final ImageView nextIcon = (ImageView) findViewById(R.id.next);

        if (nextIcon != null) {
            nextIcon.setColorFilter(activeColor,
                    android.graphics.PorterDuff.Mode.SRC_IN);
        }

        // Shuffle and repeat start inactive here; the mode-specific tint comes from the indicator
        // update methods.
        final ImageView indicatorShuffleIcon =
                (ImageView) findViewById(R.id.indicator_shuffle);

        if (indicatorShuffleIcon != null) {
            indicatorShuffleIcon.setColorFilter(inactiveColor,
                    android.graphics.PorterDuff.Mode.SRC_IN);
        }

        final ImageView indicatorRepeatIcon =
                (ImageView) findViewById(R.id.indicator_repeat);

        if (indicatorRepeatIcon != null) {
            indicatorRepeatIcon.setColorFilter(inactiveColor,
                    android.graphics.PorterDuff.Mode.SRC_IN);
        }

        final TextView totalTimeText =
                (TextView) findViewById(R.id.time_total);

        if (totalTimeText != null) {
            totalTimeText.setTextColor(activeColor);
        }
    }

    /**
     * Binds both services, registers the three local receivers and refreshes the seek bar; onStop
     * undoes each of these steps.
     */
    @Override
    public void onStart() {
        super.onStart();

        // Reread on each start, so a preference change made elsewhere applies when the user comes
        // back.
        playerType = PodcastPreferences.getPlayerType(this);

        // The bind intent carries the START action and the service class, so one intent both names
        // the service and passes a player type of 0.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;

            final Intent bindIntent =
                    new Intent("com.ixlerel.dev21732.app674041.audio.action.START",
                            null, this, AudioService.class);

            // Player type 0 is the value used for every intent this activity sends to
            // AudioService.
            bindIntent.putExtra("com.ixlerel.dev21732.app674041.extra.PLAYER_TYPE", 0);

            bindService(bindIntent, serviceConnection,
                    Context.BIND_AUTO_CREATE);
        }
        // The cache service is bound on each start and unbound on each stop.
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

        // The audio receiver listens for state, now-playing text, position, track change and error
        // broadcasts, all through the local broadcast manager, so only senders in this process
        // reach it.
        if (audioServiceReceiver == null) {
            final IntentFilter filter =
                    new IntentFilter("com.ixlerel.dev21732.app674041.broadcast.STATE_CHANGED");

            filter.addAction("com.ixlerel.dev21732.app674041.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.ixlerel.dev21732.app674041.broadcast.POSITION_CHANGED");
            filter.addAction("com.ixlerel.dev21732.app674041.broadcast.TRACK_CHANGED");
            filter.addAction("com.ixlerel.dev21732.app674041.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();

            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            final IntentFilter ringtoneFilter =
                    new IntentFilter("com.ixlerel.dev21732.app674041.SetRingtoneService.RINGTONE_SET");

            ringtoneFilter.addAction("com.ixlerel.dev21732.app674041.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();

            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
            }
        }

        // The playlist manager receiver handles loaded, not loaded, saved, expanded and error
        // results for this screen's list.
        if (playlistManagerReceiver == null) {
            final IntentFilter playlistManagerFilter =
                    new IntentFilter(
                            "com.ixlerel.dev21732.app674041.Audioplayer_1586871123_1a424b419f.PlaylistManager.broadcast.PLAYLIST_LOADED");

            playlistManagerFilter.addAction("com.ixlerel.dev21732.app674041.Audioplayer_1586871123_1a424b419f.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistManagerFilter.addAction("com.ixlerel.dev21732.app674041.Audioplayer_1586871123_1a424b419f.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistManagerFilter.addAction("com.ixlerel.dev21732.app674041.Audioplayer_1586871123_1a424b419f.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistManagerFilter.addAction("com.ixlerel.dev21732.app674041.Audioplayer_1586871123_1a424b419f.PlaylistManager.broadcast.ERROR");
            playlistManagerFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();

            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, playlistManagerFilter);
            }
        }

        // The service may not be bound yet, in which case the bar shows the idle state until
        // onServiceConnected calls this again.
        updateSeekBar();
    }

    @Override
    protected void onRestart() {
        // For an expandable list, a previously expanded list is expanded again and a saved one is
        // reloaded with a one-day max age; other statuses keep the current list.
        super.onRestart();

        if (playlistExpandable) {
            AdBannerHelper.reset();

            final PlaylistStatus status =
                    Audioplayer_1586871123_1a424b419f_PlaylistManager.readStatus(this);

            // The status is read fresh from the manager, so it reflects work finished while this
            // activity was stopped.
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                final long maxAgeMillis = DateUtils.DAY_IN_MILLIS;
                requestLoad(maxAgeMillis);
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
     * Persists the list scroll position and player state before the screen can be destroyed.
     */
    @Override
    public void onPause() {
        super.onPause();

        // Stores the first fully visible row, the player state and the current index in the
        // activity's preferences.
        saveScroll();
        retainingInstance = false;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdBannerHelper.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onStop() {
        // Saves an expandable list, cancels the cache sync, unbinds both services and unregisters
        // the receivers, reversing onStart.
        super.onStop();

        // Skips the save while the manager is already saving or expanding; requestSave hands the
        // current playlist to the manager before sending the SAVE action.
        if (playlistExpandable
                && !Audioplayer_1586871123_1a424b419f_PlaylistManager.isSavingOrExpanding(this)) {
            requestSave();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinds also when a bind is still pending, so the connection is not left registered
        // across stops.
        if (serviceBound || serviceBinding) {
            unbindService(serviceConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        // Matches the unconditional bind of the cache service in onStart.
        unbindService(cacheConnection);
        cacheServiceBound = false;

        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Dropping the cached views makes the next setTrackTitle and updateSeekBar look them up
        // again; updateSeekBar also treats a null titleView as a reason to reload the title.
        titleView = null;
        seekBar = null;

        // Collapses the refresh progress and clears startProgressWhenReady.
        hideRefreshAction();
    }

    @Override
    public void onDestroy() {
        // Cancels the info loader and drops the item and service references before the activity
        // goes away.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        trackInfoItem = null;
        audioService = null;
        blinkTimer.stop();

        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the instance is being retained for a configuration change; onPause resets the
        // flag.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // Saves the track-info dialog and its pending item, the refresh flags and the title so
        // onCreate can rebuild the same state.
        super.onSaveInstanceState(savedInstanceState);

        if (trackInfoItem != null)
            savedInstanceState.putParcelable(KEY_INFO_ITEM, trackInfoItem);
        savedInstanceState.putString(KEY_LAST_BAD_STATUS_URL, lastBadStatusUrl);
        savedInstanceState.putBoolean(KEY_SHOWING_TRACK_INFO,
                showingTrackInfo);

        // The scroll offset is read live from the dialog only while it is showing; otherwise the
        // key is omitted and onCreate's getInt default of 0 applies.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);

            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt(KEY_TRACK_INFO_SCROLL_Y,
                        trackInfoScrollY);
            }
        }

        savedInstanceState.putString(KEY_TRACK_INFO_TITLE, trackInfoTitle);
        savedInstanceState.putString(KEY_TRACK_INFO_ALBUM, trackInfoAlbum);
        savedInstanceState.putString(KEY_TRACK_INFO_ARTIST, trackInfoArtist);
        savedInstanceState.putString(KEY_TRACK_INFO_YEAR, trackInfoYear);
        savedInstanceState.putString(KEY_TRACK_INFO_SHOUTCAST,
                trackInfoShoutcast);
        savedInstanceState.putString(KEY_TRACK_INFO_DESCRIPTION,
                trackInfoDescription);
        savedInstanceState.putBoolean(KEY_START_PROGRESS_WHEN_ACTION_READY,
                startProgressWhenReady);

        savedInstanceState.putBoolean(KEY_NEED_REFRESH_ACTION,
                needRefreshAction);
        savedInstanceState.putBoolean(KEY_PLAYLIST_IS_EXPANDABLE,
                playlistExpandable);

        savedInstanceState.putString(STATUS_TEXT_KEY, statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Starts the PlaylistManager's EXPAND action. The expander carries only folder, modes and id,
     * no tracks; it is handed to the manager as the current playlist, and the intent passes the
     * four track array ids and the JSON file name so the manager can build and save the full list.
     * The answer arrives as PLAYLIST_EXPANDED or an ERROR_EXPANDING status.
     */
    private void expandPlaylist() {
        final Intent intent =
                new Intent("com.ixlerel.dev21732.app674041.Audioplayer_1586871123_1a424b419f.PlaylistManager.action.EXPAND",
                        null, getApplicationContext(), Audioplayer_1586871123_1a424b419f_PlaylistManager.class);

        final Playlist.PlaylistExpander expander =
                new Playlist.PlaylistExpander(this);

        expander.folder = "Audioplayer_1586871123_1a424b419f/playlist_0";
        expander.updateMode = Playlist.UpdateMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.playlistId = getClass().getName();
        // The manager keeps this playlist in a static slot, so the intent itself needs no playlist
        // extra.
        Audioplayer_1586871123_1a424b419f_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("com.ixlerel.dev21732.app674041.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audioplayer_1586871123_1a424b419f_track_files);
        intent.putExtra("com.ixlerel.dev21732.app674041.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audioplayer_1586871123_1a424b419f_track_titles);
        intent.putExtra("com.ixlerel.dev21732.app674041.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audioplayer_1586871123_1a424b419f_track_descriptions);
        intent.putExtra("com.ixlerel.dev21732.app674041.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audioplayer_1586871123_1a424b419f_track_types);

        // Same file name as requestLoad and requestSave, so an expanded list becomes the one later
        // loads read.
        intent.putExtra("com.ixlerel.dev21732.app674041.PlaylistManager.extra.FILENAME",
                "Audioplayer_1586871123_1a424b419f_playlist.json");

        // Asks the manager to save after expanding, which is why the PLAYLIST_EXPANDED handler
        // does not call requestSave itself.
        intent.putExtra("com.ixlerel.dev21732.app674041.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        // Shows the refresh progress until the expansion result or an error arrives.
        showRefreshAction();
    }

    /**
     * Creates the adapter on the first call and afterwards only swaps its playlist, then restores
     * the saved scroll position and tries any pending auto-play.
     */
    private void refreshAdapter() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(
                    new PlaylistAdapter(this,
                            this,
                            this,
                            playlist, R.layout.audio_list_row_audioplayer_1586871123_1a424b419f));
        } else {
            // Reusing the adapter keeps the RecyclerView's state instead of replacing it.
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Scrolls to the row saved by saveScroll, or to row 0 when nothing was saved.
        restoreScroll();

        // Auto-play needs both a playlist and a bound service; without them the flags stay set for
        // onServiceConnected to consume.
        final boolean canAutoPlay = playlist != null && audioService != null;

        if (canAutoPlay) {
            if (autoPlayTrackIndex >= 0) {
                final boolean isSamePlaylist =
                        playlist.isSamePlaylist(audioService.getPlaylist());

                // Auto-play happens only when the service is stopped, or paused on another list; a
                // service paused on this same list is not restarted.
                final boolean canPlay =
                        audioService.isStopped() ||
                                audioService.isPaused() && !isSamePlaylist;

                if (canPlay) {
                    playTrack(autoPlayTrackIndex);
                }

                // Cleared even when playback was not allowed, so the launch index is tried only
                // once.
                autoPlayTrackIndex = -1;
            } else if (autoPlayPending) {
                final boolean isSamePlaylist =
                        playlist.isSamePlaylist(audioService.getPlaylist());

                final boolean canPlay =
                        audioService.isStopped() ||
                                audioService.isPaused() && !isSamePlaylist;

                if (canPlay) {
                    playTrack(0);
                }
            } else {
                // With nothing pending, the early return leaves autoPlayPending untouched.
                return;
            }

            autoPlayPending = false;
        }
    }

    /**
     * A negative index, such as a tap that maps to no row, plays nothing.
     */
    @Override
    public final void onItemClick(final int index) {
        if (index < 0) {
            return;
        }

        playTrack(index);

        getEventName();
        getActivityTitleForAnalytics();
        Analytics.logEvent(ACTIVITY_CODE, "Play", "Audioplayer_1586871123_1a424b419f");
    }

    /**
     * Sets the index on the local playlist, then reads the item through the adapter; nothing is
     * sent when the adapter has no item there or the service is not bound yet. Otherwise the
     * service gets this playlist and a play intent with the index.
     */
    private void playTrack(final int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        final PlaylistAdapter adapter =
                (PlaylistAdapter) recyclerView.getAdapter();

        // The item is read from the adapter, which holds the same playlist after refreshAdapter or
        // onServiceConnected.
        final AudioItem item =
                adapter != null ? adapter.getItem(index) : null;

        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.sourceType = 0;
                audioService.setRestoring(false);

                final Intent intent =
                        new Intent(audioService.getPlayAction(),
                                null, this, audioService.getClass());

                intent.putExtra(EXTRA_TRACK_INDEX, index);
                startService(intent);
                // Dropping titleView makes updateSeekBar treat the title as unset and fetch the
                // service's now-playing text.
                titleView = null;

                // When the connection has dropped, the play intent is also used to bind again;
                // otherwise the bar is refreshed at once.
                if (!serviceBound) {
                    serviceBinding = true;
                    bindService(intent, serviceConnection, BIND_AUTO_CREATE);
                } else {
                    updateSeekBar();
                }
            }
        }
    }

    private SharedPreferences getPrefs() {
        return getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
    }

    /**
     * Applies the mode to the service, the local playlist, the indicator and the PREFS_NAME file;
     * commit writes synchronously. A null or empty message shows no toast, which is how the
     * options menu sets the mode silently.
     */
    private void setRepeatMode(final RepeatMode repeatMode,
                               final String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIndicator(repeatMode);

        SharedPreferences prefs = getPrefs();

        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();

            if (edit != null) {
                // Stored by constant name, e.g. ONE_TRACK, which readRepeatModePref turns back
                // with valueOf.
                edit.putString(KEY_REPEAT_MODE, repeatMode.name());
                edit.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Sets the mode on the local list and the service's list and persists it. SHUFFLE shuffles the
     * local list first, then the service's list unless hasSameOrder reports it already in the
     * local list's order.
     */
    private void setShuffleMode(final ShuffleMode shuffleMode,
                                 final String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;

            if (shuffleMode == ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        final Playlist servicePlaylist =
                audioService != null ? audioService.getPlaylist() : null;

        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;

            if (shuffleMode == ShuffleMode.SHUFFLE) {
                // With no local playlist the service's list is shuffled unconditionally.
                final boolean mustShuffle =
                        playlist == null || !servicePlaylist.hasSameOrder(playlist);

                if (mustShuffle) {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(shuffleMode);

        SharedPreferences prefs = getPrefs();

        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();

            if (edit != null) {
                edit.putString(KEY_PLAYLIST_MODE, shuffleMode.name());
                edit.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * readRepeatModePref returns a value whenever getPrefs does, defaulting to OFF, so the
     * playlist and service fallbacks apply only when no preferences object is available.
     */
    private RepeatMode getRepeatMode() {
        RepeatMode repeatMode = readRepeatModePref();

        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = RepeatMode.OFF;
            }
        }

        return repeatMode;
    }

    /**
     * Same lookup order as getRepeatMode: saved preference, then playlist, then service, then
     * SEQUENTIAL.
     */
    private ShuffleMode getShuffleMode() {
        ShuffleMode shuffleMode = readShuffleModePref();

        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    /**
     * Reads the stored repeat mode name, defaulting to the OFF constant's name when nothing was
     * saved.
     */
    private RepeatMode readRepeatModePref() {
        RepeatMode repeatMode = null;
        SharedPreferences prefs = getPrefs();

        if (prefs != null) {
            String name = prefs.getString(KEY_REPEAT_MODE,
                    RepeatMode.OFF.name());

            // valueOf throws IllegalArgumentException if the stored name is not a RepeatMode
            // constant.
            repeatMode = RepeatMode.valueOf(name);
        }

        return repeatMode;
    }

    private ShuffleMode readShuffleModePref() {
        ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getPrefs();

        if (prefs != null) {
            String name = prefs.getString(KEY_PLAYLIST_MODE,
                    ShuffleMode.SEQUENTIAL.name());

            // valueOf throws if the stored name is not a ShuffleMode constant.
            shuffleMode = ShuffleMode.valueOf(name);
        }

        return shuffleMode;
    }

    /**
     * Uses the activity's own preferences file; the index comes from saveScroll and defaults to
     * row 0.
     */
    private void restoreScroll() {
        final SharedPreferences prefs = getPreferences(MODE_PRIVATE);

        if (prefs != null) {
            final int restoreIndex = prefs.getInt(KEY_LIST_INDEX, 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(restoreIndex);
            }
        }
    }

    /**
     * Stores the first fully visible row, and with a playlist also its player state name and
     * current index.
     */
    private void saveScroll() {
        if (layoutManager != null) {
            int listIndex =
                    layoutManager.findFirstCompletelyVisibleItemPosition();

            // NO_POSITION, returned when no row is fully visible such as with an empty list, is
            // stored as 0.
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }

            final SharedPreferences prefs = getPreferences(MODE_PRIVATE);

            if (prefs != null) {
                SharedPreferences.Editor edit = prefs.edit();

                if (edit != null) {
                    edit.putInt(KEY_LIST_INDEX, listIndex);

                    if (playlist != null) {
                        // The player state is stored by enum name.
                        edit.putString(KEY_PLAYER_STATE, playlist.playerState.name());
                        edit.putInt(KEY_CURRENT_TRACK, playlist.getCurrentIndex());
                    }

                    edit.commit();
                }
            }
        }
    }

    /**
     * The share item is forced into the toolbar when shareMenuEnabled, otherwise removed; the
     * refresh item is kept and remembered only when needRefreshAction, and a progress request made
     * before the menu existed is replayed now.
     */
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        final MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // shareMenuEnabled decides whether the toolbar share action appears at all.
        if (shareMenuEnabled) {
            final MenuItem share = menu.findItem(R.id.share);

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

        // Keeping the refresh item reference lets showRefreshAction expand its action view later.
        if (needRefreshAction) {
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

    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        {
            // Checks the submenu entry that matches the current mode each time the menu opens:
            // SEQUENTIAL checks shuffle_mode_off, any other mode shuffle_mode_on.
            final MenuItem shuffleMenu = menu.findItem(R.id.shuffle_mode);

            if (shuffleMenu != null) {
                final SubMenu shuffleSubMenu = shuffleMenu.getSubMenu();

                if (shuffleSubMenu != null) {
                    final MenuItem shuffleItem =
                            shuffleSubMenu.findItem(
                                    getShuffleMode() == ShuffleMode.SEQUENTIAL ?
                                            R.id.shuffle_mode_off :
                                            R.id.shuffle_mode_on);

                    if (shuffleItem != null) {
                        shuffleItem.setChecked(true);
                    }
                }
            }
        }

        {
            final MenuItem repeatMenu = menu.findItem(R.id.repeat_mode);

            if (repeatMenu != null) {
                final SubMenu repeatSubMenu = repeatMenu.getSubMenu();

                if (repeatSubMenu != null) {
                    RepeatMode repeatMode = getRepeatMode();
                    int currentItemId = R.id.repeat_mode_off;

                    // OFF, ONE_TRACK and ALL_TRACKS map to the off, single and all entries; the
                    // variable starts at repeat_mode_off.
                    switch (repeatMode) {
                        case OFF:
                            currentItemId = R.id.repeat_mode_off;
                            break;
                        case ONE_TRACK:
                            currentItemId = R.id.repeat_mode_single;
                            break;
                        case ALL_TRACKS:
                            currentItemId = R.id.repeat_mode_all;
                            break;
                    }

                    MenuItem repeatItem = repeatSubMenu.findItem(currentItemId);

                    if (repeatItem != null) {
                        repeatItem.setChecked(true);
                    }
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        final int id = item.getItemId();

        // handled stays false for unknown ids so the base class can process them.
        switch (id) {
            // Repeat changes need a playlist; without one the item falls through to super.
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            // The shuffle cases leave handled false, so super.onOptionsItemSelected also sees
            // these items.
            case R.id.shuffle_mode_off:
                setShuffleMode(ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(ShuffleMode.SHUFFLE, null);
                break;

            // This screen answers the current-track request with a toast.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track,
                        Toast.LENGTH_LONG).show();
                handled = true;
                break;
            // The scroll position is saved before the list is rebuilt, so refreshAdapter can
            // restore it when the expanded list arrives.
            case R.id.refresh:
                saveScroll();
                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent(ACTIVITY_CODE, "Refresh", "Audioplayer_1586871123_1a424b419f");
                handled = true;
                break;
            // Prefers the service's now-playing text and, for a remote current item, its location;
            // without a service track it builds text from the playlist's current item; if the text
            // is still empty it falls back to the app name.
            case R.id.share: {
                String shareText = "";

                if (audioService != null && audioService.hasTrack()) {
                    final String nowPlayingText = audioService.getNowPlayingText();

                    // The no_track placeholder is not shared as a title.
                    if (nowPlayingText != null && nowPlayingText.length() > 0
                            && !nowPlayingText
                            .equals(getString(R.string.no_track))) {
                        shareText =
                                getString(R.string.listening_to,
                                        nowPlayingText);
                    }

                    // Example: now-playing text "Song" and a remote item give the listening_to
                    // string formatted with "Song", then a space and the item's location.
                    final AudioItem currentItem = audioService.getCurrentItem();

                    if (currentItem != null && currentItem.isRemote()) {
                        if (shareText.length() > 0) {
                            shareText += " ";
                        }

                        shareText += currentItem.location;
                    }
                } else if (playlist != null &&
                        playlist.getCurrentIndex() != -1) {
                    // buildNowPlayingText wraps the result in the listening_to string.
                    shareText = buildNowPlayingText(playlist.getCurrentItem());
                }

                // Falls back to the listening_to string formatted with the app name.
                if (shareText.length() == 0) {
                    shareText =
                            getString(R.string.listening_to,
                                    AppInfo.getName(this, appNameId));
                }

                Intent share = new Intent(Intent.ACTION_SEND);

                share.setType("text/plain");
                share.putExtra(Intent.EXTRA_TEXT, shareText);

                startActivity(share);
                handled = true;
                break;
            }
            // Stop is sent even when the service plays another list.
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass()));
                }
                handled = true;
                break;
            default:
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * True when the service is bound, a playlist exists and the service holds the same list by
     * isSamePlaylist; the seek bar, play buttons, receivers and prev/next branch on it.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null &&
                playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist());
    }

    @Override
    public final void onCreateItemContextMenu(final ContextMenu menu, final int index) {
        // An invalid index or missing playlist adds no entries. The track index becomes each
        // entry's item id so onContextItemSelected can recover it.
        if (playlist != null && playlist.isValidIndex(index)) {
            final AudioItem item = playlist.getItem(index);

            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(TRACK_INFO_ITEM, index, 0,
                        R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry also needs telephony; notification and alarm sounds do not.
            if (ringtoneEnabled && hasTelephony()) {
                menu.add(REQUEST_RINGTONE, index, 0,
                        R.string.audio_context_menu_ringtone);
            }

            if (notificationEnabled) {
                menu.add(REQUEST_NOTIFICATION, index, 0,
                        R.string.audio_context_menu_notification_sound);
            }

            if (alarmEnabled) {
                menu.add(REQUEST_ALARM, index, 0,
                        R.string.audio_context_menu_alarm_sound);
            }

            if (shareEnabled) {
                menu.add(SHARE_ITEM, index, 0,
                        R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // -1 as the item id means no track index, and the item is passed to super.
        final int index = item.getItemId();

        if (index != -1) {
            switch (item.getGroupId()) {
                // Stores the item and shows the loading dialog; onPrepareDialog for that dialog
                // starts the actual loader.
                case TRACK_INFO_ITEM:
                    if (playlist != null) {
                        AudioItem trackItem = playlist.getItem(index);

                        if (trackItem != null) {
                            trackInfoItem = trackItem;
                            showDialog(DIALOG_LOAD_INFO);
                        }
                    }
                    break;
                // Without the write-settings permission the user is sent to the system screen
                // first; onActivityResult then continues with the storage permission step.
                case REQUEST_RINGTONE:
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            requestStorageThenSet(REQUEST_RINGTONE, index);
                        } else {
                            requestWriteSettings(REQUEST_RINGTONE, index);
                        }
                    }
                    break;
                case REQUEST_NOTIFICATION:
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            requestStorageThenSet(REQUEST_NOTIFICATION, index);
                        } else {
                            requestWriteSettings(REQUEST_NOTIFICATION, index);
                        }
                    }
                    break;
                case REQUEST_ALARM:
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            requestStorageThenSet(REQUEST_ALARM, index);
                        } else {
                            requestWriteSettings(REQUEST_ALARM, index);
                        }
                    }
                    break;
                // Shares the long-pressed track's text rather than the playing track's.
                case SHARE_ITEM:
                    if (shareEnabled) {
                        Intent intent = null;

                        if (playlist != null) {
                            final AudioItem shareItem = playlist.getItem(index);

                            if (shareItem != null) {
                                String shareText = buildNowPlayingText(shareItem);

                                if (shareText.length() == 0) {
                                    shareText =
                                            getString(R.string.listening_to,
                                                    AppInfo.getName(this, appNameId));
                                }

                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                            } else {
                                Toast.makeText(this,
                                        R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist,
                                    Toast.LENGTH_LONG).show();
                        }

                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;
                // Builds a deferred play intent for AudioService with the track index, playlist
                // id, manager action prefix, optional title and a pending intent that reloads the
                // saved playlist, then asks the cache service to download the track with autoPlay
                // true and that intent. Without a bound cache service the same request goes as a
                // DOWNLOAD intent.
                case AUDIO_CACHE_ITEM: {
                    if (playlist != null) {
                        final AudioItem entryItem = playlist.getItem(index);

                        if (entryItem != null && entryItem.isDownloadable()) {
                            if (!entryItem.type.isLiveStream()) {
                                // A fresh request code per call keeps each play PendingIntent
                                // separate, since extras do not distinguish PendingIntents and
                                // flags 0 return an existing match with its old extras.
                                final int requestCode = IdGenerator.next();
                                final String title = entryItem.title;
                                final String url = entryItem.location;

                                final Intent streamIntent =
                                        new Intent("com.ixlerel.dev21732.app674041.audio.action.PLAY",
                                                null, this, AudioService.class);

                                streamIntent.putExtra(EXTRA_TRACK_INDEX,
                                        index);

                                streamIntent.putExtra("com.ixlerel.dev21732.app674041.extra.PLAYER_TYPE", 0);

                                streamIntent.putExtra(EXTRA_PLAYLIST_ID,
                                        playlist.playlistId);

                                streamIntent.putExtra("com.ixlerel.dev21732.app674041.extra.PLAYLIST_MANAGER_PREFIX",
                                        Audioplayer_1586871123_1a424b419f_PlaylistManager.getActionPrefix());

                                if (title != null && !title.isEmpty()) {
                                    streamIntent.putExtra("com.ixlerel.dev21732.app674041.extra.TITLE",
                                            title);
                                }

                                final Intent loadIntent =
                                        Audioplayer_1586871123_1a424b419f_PlaylistManager.createLoadIntent(this,
                                                "Audioplayer_1586871123_1a424b419f_playlist.json");

                                // The nested PendingIntent lets whatever fires the play intent
                                // also reload this screen's saved playlist file.
                                streamIntent.putExtra("com.ixlerel.dev21732.app674041.extra.PLAYLIST_LOAD_INTENT",
                                        PendingIntent.getService(this, IdGenerator.next(),
                                                loadIntent, 0));

                                final PendingIntent playIntent =
                                        PendingIntent.getService(this, requestCode,
                                                streamIntent, 0);

                                // getService can return null, in which case an error toast is
                                // shown.
                                if (playIntent != null) {
                                    if (cacheService != null) {
                                        final boolean persistent = false;
                                        final boolean autoPlay = true;

                                        cacheService.startDownload(url, persistent, autoPlay, playIntent);
                                    } else {
                                        final Intent downloadIntent =
                                                new Intent("com.ixlerel.dev21732.app674041.AudioCache.action.DOWNLOAD",
                                                        null, getApplicationContext(), AudioCacheService.class);
                                        downloadIntent.putExtra("com.ixlerel.dev21732.app674041.extra.FROM_URI",
                                                url);

                                        final boolean autoPlay = true;

                                        downloadIntent.putExtra("com.ixlerel.dev21732.app674041.extra.AUTOPLAY",
                                                autoPlay);

                                        downloadIntent.putExtra("com.ixlerel.dev21732.app674041.extra.AUTOPLAY_INTENT",
                                                playIntent);
                                        startService(downloadIntent);
                                    }

                                    getEventName();
                                    getActivityTitleForAnalytics();
                                    Analytics.logEvent(ACTIVITY_CODE, "Play", "Audioplayer_1586871123_1a424b419f");
                                } else {
                                    Toast.makeText(
                                            this,
                                            R.string.error_unable_to_start_audio_service,
                                            Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                    }
                    break;
                }
                // Downloads without auto-play; live streams and items that are not downloadable
                // are ignored.
                case AUDIO_DOWNLOAD_ITEM: {
                    if (playlist != null) {
                        final AudioItem entryItem = playlist.getItem(index);

                        if (entryItem != null && entryItem.isDownloadable()) {
                            if (!entryItem.type.isLiveStream()) {
                                final String url = entryItem.location;

                                if (cacheService != null) {
                                    cacheService.download(url);
                                } else {
                                    final Intent intent =
                                            new Intent("com.ixlerel.dev21732.app674041.AudioCache.action.DOWNLOAD",
                                                    null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.ixlerel.dev21732.app674041.extra.FROM_URI", url);

                                    final boolean autoPlay = false;

                                    intent.putExtra("com.ixlerel.dev21732.app674041.extra.AUTOPLAY", autoPlay);
                                    startService(intent);
                                }
                            }
                        }
                    }
                    break;
                }
                // Cancelling goes only through a bound cache service; otherwise nothing happens.
                case AUDIO_CACHE_CANCEL_ITEM:
                    if (playlist != null) {
                        if (cacheService != null) {
                            final AudioItem entryItem =
                                    playlist.getItem(index);

                            if (entryItem != null) {
                                cacheService.cancelDownload(entryItem.location);
                            }
                        }
                    }
                    break;
                // Play and resume both start the track through playTrack.
                case AUDIO_PLAY_ITEM:
                case AUDIO_RESUME_ITEM: {
                    playTrack(index);

                    getEventName();
                    getActivityTitleForAnalytics();
                    Analytics.logEvent(ACTIVITY_CODE, "Play", "Audioplayer_1586871123_1a424b419f");
                    break;
                }
                // Pause is sent only when the service plays this list and the long-pressed row is
                // the current one.
                case AUDIO_PAUSE_ITEM: {
                    if (audioService != null && playlist != null) {
                        final boolean canPause =
                                playlist.isSamePlaylist(audioService.getPlaylist()) &&
                                        playlist.isCurrentIndex(index);

                        if (canPause) {
                            audioService.sourceType = 0;
                            audioService.setRestoring(false);

                            final Intent intent =
                                    new Intent(audioService.getPauseAction(),
                                            null, this, audioService.getClass());

                            startService(intent);
                        }
                    }
                    break;
                }
                case AUDIO_STOP_ITEM: {
                    if (audioService != null && playlist != null) {
                        final boolean canStop =
                                playlist.isSamePlaylist(audioService.getPlaylist()) &&
                                        playlist.isCurrentIndex(index);

                        if (canStop) {
                            audioService.sourceType = 0;
                            audioService.setRestoring(false);

                            final Intent intent =
                                    new Intent(audioService.getStopAction(),
                                            null, this, audioService.getClass());

                            startService(intent);
                        }
                    }
                    break;
                }
                // Resets the saved progress of the entry to 0. If the row is the service's current
                // track, the playback position is also sought to 0; otherwise only the cache entry
                // is reset, and without a cache service nothing changes. Rows are redrawn only
                // when something was reset.
                case AUDIO_CLEAR_ITEM: {
                    if (audioService != null && playlist != null) {
                        boolean cleared = false;

                        final boolean canClear =
                                playlist.isSamePlaylist(audioService.getPlaylist()) &&
                                        playlist.isCurrentIndex(index);

                        if (canClear) {
                            audioService.sourceType = 0;
                            audioService.setRestoring(false);
                            // Seeks before resetting the stored progress.
                            audioService.seekTo(0);

                            if (cacheService != null) {
                                final String url = playlist.getEntryKey(index);

                                cacheService.setEntryProgress(url, 0);
                            }

                            cleared = true;
                        } else if (cacheService != null) {
                            final String url = playlist.getEntryKey(index);

                            cacheService.setEntryProgress(url, 0);
                            cleared = true;
                        }

                        if (cleared) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();

                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                }
                // Deletes the cached copy through the bound service, or through a DELETE intent
                // when the service is not bound.
                case AUDIO_CACHE_DELETE_ITEM:
                    if (playlist != null) {
                        final AudioItem entryItem = playlist.getItem(index);

                        if (entryItem != null) {
                            if (cacheService != null) {
                                cacheService.deleteCache(entryItem.location);
                            } else {
                                final Intent intent =
                                        new Intent("com.ixlerel.dev21732.app674041.AudioCache.action.DELETE",
                                                null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.ixlerel.dev21732.app674041.extra.FROM_URI",
                                        entryItem.location);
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
     * Stores the sound type and index in fields because the permission answer arrives later. With
     * storage permission already granted it sets the sound at once and clears both; otherwise it
     * asks, first showing a rationale when the system says one is due, and
     * onRequestPermissionsResult finishes with the stored index. Declining or cancelling the
     * rationale clears the pending pair.
     */
    private void requestStorageThenSet(final int pendingType, final int pendingIndex) {
        this.pendingType = pendingType;
        this.pendingIndex = pendingIndex;

        // WRITE_EXTERNAL_STORAGE is checked at run time, so the sound can only be set once it is
        // granted.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                final String message = getString(R.string.file_save_permission_request);
                showRationale(message,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case Dialog.BUTTON_POSITIVE:
                                        // The request code is the stored sound type, so
                                        // onRequestPermissionsResult knows which RingtoneManager
                                        // type to set.
                                        ActivityCompat.requestPermissions(Audioplayer_1586871123_1a424b419f.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                Audioplayer_1586871123_1a424b419f.this.pendingType);
                                        break;
                                    case Dialog.BUTTON_NEGATIVE:
                                    default:
                                        Audioplayer_1586871123_1a424b419f.this.pendingType = -1;
                                        Audioplayer_1586871123_1a424b419f.this.pendingIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                Audioplayer_1586871123_1a424b419f.this.pendingType = -1;
                                Audioplayer_1586871123_1a424b419f.this.pendingIndex = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingType);
            }
        } else {
            // Maps the request code to the RingtoneManager type; an unknown code sets nothing but
            // still clears the pending pair.
            switch (pendingType) {
                case REQUEST_RINGTONE:
                    setAsRingtone(pendingIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case REQUEST_NOTIFICATION:
                    setAsRingtone(pendingIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case REQUEST_ALARM:
                    setAsRingtone(pendingIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }

            this.pendingType = -1;
            this.pendingIndex = -1;
        }
    }

    /**
     * Both buttons share one click listener, which switches on which; dismissing without a button
     * goes to the cancel listener.
     */
    private void showRationale(final String message,
                               final DialogInterface.OnClickListener clickListener,
                               final DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create().show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions,
                                           int[] grantResults) {
        // The request code is the sound type. An empty grantResults, such as from an interrupted
        // request, sets nothing.
        switch (requestCode) {
            case REQUEST_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingIndex, RingtoneManager.TYPE_RINGTONE);
                }

                break;
            case REQUEST_NOTIFICATION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingIndex, RingtoneManager.TYPE_NOTIFICATION);
                }

                break;
            case REQUEST_ALARM:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingIndex, RingtoneManager.TYPE_ALARM);
                }

                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // Cleared in every case, including the default branch.
        pendingType = -1;
        pendingIndex = -1;
    }

    /**
     * -1 means no sound request is waiting; requestStorageThenSet and requestWriteSettings set
     * these fields and each end of the flow clears them.
     */
    private int pendingType = -1;
    private int pendingIndex = -1;

    /**
     * Explains why the permission is needed, then opens the system screen for this package; the
     * answer arrives in onActivityResult with REQUEST_WRITE_SETTINGS.
     */
    private void requestWriteSettings(final int pendingType,
                                      final int pendingIndex) {
        this.pendingType = pendingType;
        this.pendingIndex = pendingIndex;
        final String message = getString(R.string.write_settings_permission_request);

        showRationale(message,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case Dialog.BUTTON_POSITIVE:
                                // The package URI opens the write-settings page of this app
                                // directly.
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.ixlerel.dev21732.app674041"));
                                startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                                break;
                            case Dialog.BUTTON_NEGATIVE:
                            default:
                                Audioplayer_1586871123_1a424b419f.this.pendingType = -1;
                                Audioplayer_1586871123_1a424b419f.this.pendingIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        Audioplayer_1586871123_1a424b419f.this.pendingType = -1;
                        Audioplayer_1586871123_1a424b419f.this.pendingIndex = -1;
                    }
                });
    }

    /**
     * Before API 23 (M) the permission is granted at install, so the check returns true.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }

        return true;
    }

    /**
     * Takes a loader's result and posts the dialog work to the main-thread handler. Live info
     * fills the title with the song title after a blank line and a block of status, listener
     * counts and bitrate; an empty result shows only the item's title and description.
     */
    private void onTrackInfo(final AudioItem item, final ItemResult listenerInfo) {
        trackInfoTask = null;
        trackInfoItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_LOAD_INFO);

                    // != compares references, so this tests for the exact object
                    // ItemResult.empty() returns.
                    if (listenerInfo != null &&
                            listenerInfo != ItemResult.empty()) {
                        final String separator = System.getProperty("line.separator");

                        if (listenerInfo.getSongTitle().length() > 0) {
                            // Example: item title "Radio" and song title "Hit" give "Radio", two
                            // line separators, then "Hit".
                            trackInfoTitle = item.title + separator + separator + listenerInfo.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }

                        // A nonzero status reads as online and 0 as offline; the lines are joined
                        // with the system line separator.
                        trackInfoShoutcast = getString(listenerInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) +
                                separator +
                                getString(R.string.metadata_current_listeners, listenerInfo.currentListeners, listenerInfo.uniqueListeners) +
                                separator +
                                getString(R.string.metadata_peak_listeners, listenerInfo.peakListeners) +
                                separator +
                                getString(R.string.metadata_max_listeners, listenerInfo.maxListeners) +
                                separator +
                                getString(R.string.metadata_bitrate, listenerInfo.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }

                    // These fields are blanked, so their sections are hidden by onPrepareDialog.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    // Set before showDialog, because onPrepareDialog fills the fields only while
                    // showingTrackInfo is true.
                    showingTrackInfo = true;

                    showDialog(DIALOG_TRACK_INFO);
                    isNotLastBadUrl(item.location);
                }
            });
        }
    }

    private boolean isNotLastBadUrl(final String url) {
        return url != null && !url.equals(lastBadStatusUrl);
    }

    /**
     * Both ids are managed dialogs: onCreateDialog builds each once, and onPrepareDialog runs
     * before every show. The info dialog's OK and cancel clear showingTrackInfo; cancelling the
     * progress dialog cancels the loader and removes the dialog, so the next showDialog builds it
     * anew.
     */
    @Override
    protected Dialog onCreateDialog(final int id) {
        final Dialog result;

        switch (id) {
            case DIALOG_TRACK_INFO:
                // The inflated view is kept in a field so onPrepareDialog and onSaveInstanceState
                // can reach its children.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                result = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok,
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
            case DIALOG_LOAD_INFO:
                final ProgressDialog progressDialog =
                        new ProgressDialog(this);

                result = progressDialog;

                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);

                // Cancelling while a load runs cancels the loader and removes the dialog.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(DIALOG_LOAD_INFO);
                        }
                    }
                });
                break;
            default:
                result = super.onCreateDialog(id);
                break;
        }

        return result;
    }

    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        // For the info dialog, each section (artist, album, year, stream status, description)
        // shows its heading, divider and text only when its value is non-empty, and hides all
        // three otherwise.
        if (id == DIALOG_TRACK_INFO) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText =
                        (TextView) trackInfoView.findViewById(R.id.title_text);

                if (titleText != null) {
                    // A missing or empty title shows the track_has_no_title text instead.
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        titleText.setText(trackInfoTitle);
                    } else {
                        titleText.setText(getString(R.string.track_has_no_title));
                    }
                }

                View artistHeading =
                        trackInfoView.findViewById(R.id.artist_heading);

                View artistLine = trackInfoView.findViewById(R.id.artist_line);

                TextView artistText =
                        (TextView) trackInfoView.findViewById(R.id.artist_text);

                // GONE rather than INVISIBLE, so hidden sections take no space.
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }

                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }

                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }

                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }

                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }

                View albumHeading =
                        trackInfoView.findViewById(R.id.album_heading);

                View albumLine = trackInfoView.findViewById(R.id.album_line);

                TextView albumText =
                        (TextView) trackInfoView.findViewById(R.id.album_text);

                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }

                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }

                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }

                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }

                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);

                TextView yearText =
                        (TextView) trackInfoView.findViewById(R.id.year_text);

                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }

                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }

                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }

                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }

                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeading =
                        trackInfoView.findViewById(R.id.shoutcast_heading);

                View shoutcastLine =
                        trackInfoView.findViewById(R.id.shoutcast_line);

                TextView shoutcastText =
                        (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }

                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }

                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }

                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }

                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }

                View descriptionHeading =
                        trackInfoView.findViewById(R.id.description_heading);

                View descriptionLine =
                        trackInfoView.findViewById(R.id.description_line);

                TextView descriptionText =
                        (TextView) trackInfoView.findViewById(R.id.description_text);

                if (trackInfoDescription != null
                        && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }

                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }

                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);

                        // The saved scroll offset is applied only when a description is shown.
                        final ScrollView scrollView =
                                (ScrollView) trackInfoView.findViewById(R.id.scrollview);

                        if (scrollView != null) {
                            // Posted so scrollTo runs after the view has been laid out.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }

                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }

                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == DIALOG_LOAD_INFO) {
            // Starts the loader for trackInfoItem each time the progress dialog is shown,
            // including a dialog shown again after recreation with the restored item. Live streams
            // use RemoteTrackTask unless their location equals lastBadStatusUrl, which delivers
            // the empty result at once; asset tracks open a descriptor under the playlist folder;
            // other tracks go to FileInfoTask by location. With no item, or when the asset cannot
            // be opened, the dialog is removed through the handler.
            final AudioItem item = trackInfoItem;

            if (item != null) {
                // Live streams are looked up remotely by location instead of being read from a
                // file.
                if (item.type.isLiveStream()) {
                    if (isNotLastBadUrl(item.location)) {
                        trackInfoItem = item;
                        final LoadTask.LoadListener loadListener =
                                new LoadTask.LoadListener() {
                                    @Override
                                    public void onResult(final ItemResult info) {
                                        onTrackInfo(item, info);
                                    }
                                };

                        final RemoteTrackTask remoteTask = new RemoteTrackTask(loadListener);
                        trackInfoTask = remoteTask;
                        remoteTask.execute(new String[]{item.location});
                    } else {
                        onTrackInfo(item, ItemResult.empty());
                    }
                } else {
                    trackInfoItem = item;
                    final LoadTask.LoadListener loadListener =
                            new LoadTask.LoadListener() {
                                @Override
                                public void onResult(final ItemResult info) {
                                    onTrackInfo(item, info);
                                }
                            };

                    // Asset items are opened through the AssetManager; other items are read from
                    // their location.
                    if (item.isAsset()) {
                        final AssetInfoTask assetTask = new AssetInfoTask(loadListener);
                        trackInfoTask = assetTask;

                        try {
                            String filePath = item.location;
                            final String parentFolder = playlist.folder;

                            // Example: folder "Audioplayer_1586871123_1a424b419f/playlist_0" and
                            // location "a.mp3" open
                            // "Audioplayer_1586871123_1a424b419f/playlist_0/a.mp3". A null or
                            // empty folder leaves the location unchanged.
                            if (parentFolder != null && !"".equals(parentFolder)) {
                                filePath = parentFolder + "/" + filePath;
                            }

                            // openFd throws IOException if the asset is missing, which is handled
                            // below.
                            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(filePath)});
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            trackInfoItem = null;

                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(DIALOG_LOAD_INFO);
                                    }
                                });
                            }
                        }
                    } else {
                        // Other local tracks are read by their location path.
                        final FileInfoTask fileTask = new FileInfoTask(loadListener);
                        trackInfoTask = fileTask;
                        fileTask.execute(new String[]{item.location});
                    }
                }
            } else {
                // With no item to load, the progress dialog is removed through the handler.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(DIALOG_LOAD_INFO);
                        }
                    });
                }
            }
        }
    }

    /**
     * Back from the write-settings screen, the result code is not used and the permission is
     * checked directly; if granted, the stored request moves on to the storage step, otherwise it
     * is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingType != -1 && pendingIndex != -1) {
                    requestStorageThenSet(pendingType, pendingIndex);
                }
            } else {
                pendingType = -1;
                pendingIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * A phone type of PHONE_TYPE_NONE counts as no telephony; a missing TelephonyManager counts as
     * telephony present.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager =
                (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

        return telephonyManager == null
                || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Checks in order that external storage is mounted, a playlist exists, the index is valid, the
     * track is not a live stream and, for the ringtone type, the device has telephony; each
     * failure shows its own toast. On success SetRingtoneService receives the item, the playlist
     * folder and the RingtoneManager type.
     */
    private void setAsRingtone(final int index, final int ringtoneType) {
        if (isStorageMounted()) {
            if (playlist != null) {
                final AudioItem item =
                        playlist.isValidIndex(index) ?
                                playlist.getItem(index) :
                                null;

                if (item != null) {
                    if (!item.type.isLiveStream()) {
                        // Notification and alarm sounds skip the telephony check; only the
                        // ringtone type needs it.
                        if (hasTelephony() || ringtoneType != RingtoneManager.TYPE_RINGTONE) {
                            Intent intent =
                                    new Intent(this,
                                            SetRingtoneService.class);

                            // The item is passed whole in the intent, with the folder so the
                            // service can find asset files.
                            intent.putExtra("com.ixlerel.dev21732.app674041.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.ixlerel.dev21732.app674041.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.ixlerel.dev21732.app674041.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(intent);
                        } else {
                            Toast.makeText(this,
                                    R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        final String typeLabel = ringtoneTypeLabel(ringtoneType);

                        final String message =
                                getString(R.string.unable_to_set_live_stream,
                                        typeLabel);

                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            final String typeLabel = ringtoneTypeLabel(ringtoneType);

            final String message =
                    getString(
                            R.string.unable_to_set_no_external_storage,
                            typeLabel);

            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Any type other than the three RingtoneManager constants throws IllegalArgumentException.
     */
    private String ringtoneTypeLabel(final int type) {
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
    }

    /**
     * True only when external storage is mounted read-write.
     */
    private static boolean isStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment
                .getExternalStorageState());
    }

    /**
     * Static and given the activity explicitly so CacheSyncTask can call it. True only when the
     * cache service is bound, the name is non-empty and a file exists at the path the service
     * gives for it.
     */
    private static boolean hasCachedFile(final Audioplayer_1586871123_1a424b419f activity, final String fileName) {
        return activity.cacheService != null
                && fileName != null
                && fileName.length() > 0
                && new File(activity.cacheService.getFilePath(fileName)).exists();
    }

    // Adopts the service's current track into a newly loaded playlist.
    private void syncPlaylistWithService(final Playlist newPlaylist) {
        // Called after the playlist field already points to the new list. With a service playlist
        // present, it may copy the service's current track and player state into the new list,
        // then installs the new list in the service; a service on a different playlist returns
        // early and is left untouched.
        if (audioService != null && newPlaylist != null) {
            final Playlist servicePlaylist = audioService.getPlaylist();

            if (servicePlaylist != null) {
                Playlist.sync();

                // matches and isSamePlaylist are separate checks: a service list that matches the
                // current field is not re-indexed, and one for a different playlist stops the
                // sync.
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }

                    int currentIndex = servicePlaylist.getCurrentIndex();

                    // Example: the service list at index 3 whose item differs from the service's
                    // current item; that current item is then looked up in the new list, first by
                    // indexOf and then by location.
                    if (currentIndex == -1
                            || !AudioItem.areSame(servicePlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
                        final AudioItem currentItem = audioService.getCurrentItem();

                        if (currentItem != null) {
                            currentIndex = newPlaylist.indexOf(currentItem);

                            if (currentIndex == -1) {
                                currentIndex = newPlaylist.indexOfLocation(currentItem.location);
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }

                    // An index of -1, or one outside the new list, leaves the new list's current
                    // index unchanged.
                    if (newPlaylist.isValidIndex(currentIndex)) {
                        newPlaylist.setCurrentIndex(currentIndex);
                    }
                }

                // The new list takes the service's player state, even when its index was not
                // changed.
                newPlaylist.playerState = audioService.getState();
            }

            // Reached unless the early return ran, so the service ends up holding the new list.
            audioService.setPlaylist(newPlaylist);
            audioService.sourceType = 0;
        }
    }

    /**
     * Example: title "Song", album "A", genre "Jazz" and a URL give "Song (A, Jazz) URL" inside the
     * listening-to string. Without a title only the URL is used, and an empty item still yields
     * the listening-to string around an empty text.
     */
    private String buildNowPlayingText(final AudioItem item) {
        String nowPlayingText = "";

        if (item != null) {
            {
                final String title = item.title;

                if (title != null && title.length() > 0) {
                    String finalTitle = title;

                    final String album = item.album;
                    final String artist = item.artist;
                    final String genre = item.genre;

                    final boolean showAlbum = album != null && album.length() > 0;
                    final boolean showArtist = artist != null && artist.length() > 0;
                    final boolean showGenre = genre != null && genre.length() > 0;

                    // The details appear in the order album, artist, genre, comma-separated inside
                    // one pair of parentheses.
                    if (showAlbum || showArtist || showGenre) {
                        finalTitle += " (";

                        if (showAlbum) {
                            finalTitle += album;

                            if (showArtist) {
                                finalTitle += ", " + artist;
                            }

                            if (showGenre) {
                                finalTitle += ", " + genre;
                            }
                        } else if (showArtist) {
                            finalTitle += artist;

                            if (showGenre) {
                                finalTitle += ", " + genre;
                            }
                        } else if (showGenre) {
                            finalTitle += genre;
                        }

                        finalTitle += ")";
                    }

                    final String url = item.location;

                    // The location is appended only for remote items, so a local track with a
                    // title yields just the title and any details.
                    if (item.isRemote()) {
                        if (finalTitle.length() > 0) {
                            finalTitle += " ";
                        }

                        finalTitle += url;
                    }

                    nowPlayingText = finalTitle;
                } else {
                    final String url = item.location;

                    if (url != null && url.length() > 0) {
                        nowPlayingText = item.location;
                    }
                }
            }
        }

        return getString(R.string.listening_to, nowPlayingText);
    }

    @Override
    public void onClick(View v) {
        if (v != null) {
            final int vid = v.getId();

            // Play hands this playlist to the service and starts it at the playlist's current
            // index, or 0 with no playlist.
            if (vid == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.sourceType = 0;

                    final Intent intent =
                            new Intent(audioService.getPlayAction(),
                                    null, this, audioService.getClass());

                    // The current index is set by earlier taps, prev/next or the service sync.
                    final int initialIndex =
                            playlist != null ? playlist.getCurrentIndex() : 0;

                    intent.putExtra(EXTRA_TRACK_INDEX, initialIndex);

                    intent.putExtra("com.ixlerel.dev21732.app674041.extra.PLAYER_TYPE", 0);

                    startService(intent);

                    getEventName();
                    getActivityTitleForAnalytics();
                    Analytics.logEvent(ACTIVITY_CODE, "Play", "Audioplayer_1586871123_1a424b419f");
                }
            } else if (vid == R.id.pause) {
                if (audioService != null) {
                    final Intent intent =
                            new Intent(audioService.getPauseAction(),
                                    null, this, audioService.getClass());

                    startService(intent);
                }
            } else if (vid == R.id.stop) {
                if (audioService != null) {
                    final Intent intent =
                            new Intent(audioService.getStopAction(),
                                    null, this, audioService.getClass());

                    startService(intent);
                }
            } else if (vid == R.id.prev) {
                // Prev and next reach the service only when it plays this list; otherwise they
                // only move the local current index and redraw the rows, without starting
                // playback.
                if (isPlayingThisPlaylist()) {
                    final Intent intent =
                            new Intent(audioService.getPreviousAction(),
                                    null, this, audioService.getClass());

                    startService(intent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            } else if (vid == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    final Intent intent =
                            new Intent(audioService.getNextAction(),
                                    null, this, audioService.getClass());

                    startService(intent);
                } else if (playlist != null) {
                    // MANUAL advance is passed for a user-initiated skip.
                    playlist.next(Playlist.Advance.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            } else if (vid == R.id.indicator_shuffle) {
                // Toggles between SEQUENTIAL and SHUFFLE, with a toast naming the new state.
                if (getShuffleMode() == ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
            } else if (vid == R.id.indicator_repeat) {
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for each
                // step.
                RepeatMode repeatMode = getRepeatMode();

                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(RepeatMode.OFF,
                                getString(R.string.repeat_is_off));
                        break;
                }
            }
        }
    }

    /**
     * Expanding the refresh item's action view is the progress display; without the menu yet, the
     * request is kept for onCreateOptionsMenu.
     */
    private void showRefreshAction() {
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Clears startProgressWhenReady even when the menu item does not exist yet, so a stale request
     * is not replayed.
     */
    private void hideRefreshAction() {
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }

        startProgressWhenReady = false;
    }

    /**
     * Looks the seek bar up again on each call and sets the bar, times, title and buttons from the
     * service.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null) {
            // With no service, or a service on another list, the bar resets to idle: disabled,
            // 0:00 times, no_track title, no blinking, rows redrawn.
            if (audioService == null || !isPlayingThisPlaylist()) {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlink();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

                return;
            }

            seekBar.setEnabled(true);

            // With a track loaded, the bar's maximum is the duration, so progress values are
            // positions in the same unit.
            if (audioService.hasTrack()) {
                seekBar.setMax(audioService.getDuration());

                // The title is replaced only when it is unset or still the no_track text, so a
                // text set by a broadcast is kept.
                if (titleView == null || statusText == null ||
                        statusText.equals(getString(R.string.no_track))) {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                {
                    // A position of -1 is shown as 0:00 with the bar at 0.
                    final int position = audioService.getCurrentPosition();

                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormat.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }

                {
                    final int duration = audioService.getDuration();

                    if (duration != -1) {
                        setTotalTime(TimeFormat.format(duration));
                    } else {
                        setTotalTime("0:00");
                    }
                }

                // Starts the once-a-second refresh done by seekUpdater.
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(seekUpdater, 1000);
                }
            } else {
                seekBar.setProgress(0);
            }

            // A new listener is set on each call; user drags update the time label and seek the
            // service only while it plays this list.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress,
                                              boolean fromUser) {
                    // fromUser excludes progress changes made by code, such as seekUpdater and the
                    // POSITION_CHANGED broadcast.
                    if (fromUser && audioService != null) {
                        if (isPlayingThisPlaylist()) {
                            audioService.seekTo(progress);
                        }

                        setCurrentTime(TimeFormat.format(progress));
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }
            });

            final boolean isPlaying = audioService.isPlaying();

            // Set correct buttons.

            updatePlayButtons(isPlaying);
        }
    }

    /**
     * Asks the manager to load the saved JSON file with the given maximum age. The answer is
     * PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, which makes the receiver call expandPlaylist.
     */
    private void requestLoad(final long maxAgeMillis) {
        final Intent intent =
                new Intent("com.ixlerel.dev21732.app674041.Audioplayer_1586871123_1a424b419f.PlaylistManager.action.LOAD",
                        null, this, Audioplayer_1586871123_1a424b419f_PlaylistManager.class);

        intent.putExtra("com.ixlerel.dev21732.app674041.PlaylistManager.extra.FILENAME",
                "Audioplayer_1586871123_1a424b419f_playlist.json");

        intent.putExtra("com.ixlerel.dev21732.app674041.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMillis);

        startService(intent);
    }

    /**
     * The playlist is handed over in the manager's static slot before the SAVE intent is sent,
     * since the intent carries only the file name.
     */
    private void requestSave() {
        final Intent intent =
                new Intent("com.ixlerel.dev21732.app674041.Audioplayer_1586871123_1a424b419f.PlaylistManager.action.SAVE",
                        null, this, Audioplayer_1586871123_1a424b419f_PlaylistManager.class);

        intent.putExtra("com.ixlerel.dev21732.app674041.PlaylistManager.extra.FILENAME",
                "Audioplayer_1586871123_1a424b419f_playlist.json");

        // Set before startService so the manager finds this list when it handles the intent.
        Audioplayer_1586871123_1a424b419f_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Pause shows only while the service plays this list; in every other case play shows, so one
     * of the two is visible when both exist.
     */
    private void updatePlayButtons(final boolean isPlaying) {
        boolean playingThis = isPlaying && isPlayingThisPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            if (playingThis) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (playingThis) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * SHUFFLE retints the shuffle icon with the active color; SEQUENTIAL and any other value reset
     * the icon and use the inactive tint.
     */
    private void updateShuffleIndicator(ShuffleMode shuffleMode) {
        ImageButton shuffleButton =
                (ImageButton) findViewById(R.id.indicator_shuffle);

        if (shuffleButton != null) {
            switch (shuffleMode) {
                case SHUFFLE:
                    shuffleButton.setColorFilter(activeColor,
                            android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
                case SEQUENTIAL:
                default:
                    shuffleButton.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_shuffle_black_24dp));

                    shuffleButton.setColorFilter(inactiveColor,
                            android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * ONE_TRACK shows the repeat-one icon; ALL_TRACKS and OFF share the plain repeat icon and
     * differ by tint, active versus inactive.
     */
    private void updateRepeatIndicator(RepeatMode repeatMode) {
        ImageView repeatIcon = (ImageView) findViewById(R.id.indicator_repeat);

        if (repeatIcon != null) {
            switch (repeatMode) {
                case ALL_TRACKS:
                    repeatIcon.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    repeatIcon.setColorFilter(activeColor,
                            android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatIcon
                            .setImageDrawable(getResources().getDrawable(
                                    R.drawable.ic_repeat_one_black_24dp));
                    repeatIcon.setColorFilter(activeColor,
                            android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
                case OFF:
                default:
                    repeatIcon.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(inactiveColor,
                            android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Reuses one Toast, so a new message replaces the text of one still showing instead of queuing
     * another.
     */
    private void showToast(final String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * The time views are looked up lazily and reused; a missing view makes the call do nothing.
     */
    private void setTotalTime(final String timeText) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }

        if (totalTimeView != null) {
            totalTimeView.setText(timeText);
        }
    }

    private void setCurrentTime(final String timeText) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(timeText);
        }
    }

    /**
     * Records the text in statusText even when the view is missing, so it can be saved and
     * reapplied in onCreate.
     */
    private void setTrackTitle(final String titleText) {
        statusText = titleText;

        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }

        if (titleView != null) {
            titleView.setText(titleText);
        }
    }

    /**
     * Polls the service's position and reschedules itself every 1000 ms while the service plays.
     * It stops when the service is gone, when onStop has cleared seekBar or when playback is no
     * longer running.
     */
    private Runnable seekUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService == null) {
                return;
            }

            if (seekBar == null) {
                return;
            }

            {
                int position = audioService.getCurrentPosition();

                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormat.format(position));
                } else {
                    seekBar.setProgress(position);
                    setCurrentTime("0:00");
                }
            }

            // No reschedule once playback stops; updateSeekBar starts the chain again.
            if (audioService.isPlaying()) {
                seekBar.postDelayed(seekUpdater, 1000);
            }
        }
    };

    // Toggles the current time display while playback is paused.
    private BlinkTimer blinkTimer =
            new BlinkTimer(new Runnable() {
                // Each tick sets visibility from the old blinkOn and then flips it, so the time
                // alternates between visible and invisible.
                @Override
                public void run() {
                    if (currentTimeView != null) {
                        if (blinkOn) {
                            currentTimeView.setVisibility(View.VISIBLE);
                        } else {
                            currentTimeView.setVisibility(View.INVISIBLE);
                        }

                        blinkOn = !blinkOn;
                    }
                }
            });

    /**
     * Stops the timer and forces the time visible, so a tick that last hid it does not leave it
     * hidden; nothing happens until the time view has been found.
     */
    private void stopBlink() {
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Ignores each broadcast while the service is not playing this list. STATE_CHANGED maps the
     * service state to buttons, seek bar and blinking and redraws the rows; POSITION_CHANGED moves
     * the bar; NOW_PLAYING_TEXT_CHANGED updates the title; ERROR shows the message as the title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            // This check also drops broadcasts that arrive before the service is bound.
            if (!isPlayingThisPlaylist()) {
                return;
            }

            if ("com.ixlerel.dev21732.app674041.broadcast.STATE_CHANGED".equals(action)) {
                final String stateName =
                        intent.getStringExtra("com.ixlerel.dev21732.app674041.extra.STATE");

                intent.getIntExtra("com.ixlerel.dev21732.app674041.extra.PLAYER_TYPE", 0);

                // valueOf throws when the state extra is missing or is not a State name.
                switch (AudioService.State.valueOf(stateName)) {
                    // A full updateSeekBar restarts the position polling along with the buttons.
                    case Playing:
                        updateSeekBar();
                        updatePlayButtons(true);

                        stopBlink();
                        break;
                    // Paused shows the play button and blinks the current time.
                    case Paused:
                        updatePlayButtons(false);

                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                        break;
                    // Preparing already shows the pause button and resets the position to 0:00
                    // while the track loads.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        updatePlayButtons(true);
                        stopBlink();

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTime("0:00");
                        break;
                    // The seek bar may have been cleared in onStop, so it is looked up again.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTime("0:00");
                        updatePlayButtons(false);
                        stopBlink();

                        // A stopped service leaves a blank title unless the title is still the
                        // no_track text.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }

                        break;
                    default:
                        break;
                }

                // Rows are redrawn after each state change so per-row indicators follow the
                // service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.ixlerel.dev21732.app674041.broadcast.POSITION_CHANGED".equals(action)) {
                // The position extra defaults to 0 when missing.
                if (seekBar != null) {
                    int position =
                            intent.getIntExtra("com.ixlerel.dev21732.app674041.extra.SEEK_POSITION",
                                    0);

                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormat.format(position));
                }
            } else if ("com.ixlerel.dev21732.app674041.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText =
                        intent.getStringExtra("com.ixlerel.dev21732.app674041.extra.NOW_PLAYING_TEXT");

                // Example: text "Song" while the service is Stopped and the title shows something
                // other than no_track becomes an empty title; a null or empty text becomes
                // no_track.
                if (nowPlayingText != null && nowPlayingText.length() != 0) {
                    boolean isStopped = audioService != null
                            && audioService.getState() == State.Stopped;

                    if (isStopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                } else {
                    nowPlayingText = getString(R.string.no_track);
                }

                setTrackTitle(nowPlayingText);
            } else if ("com.ixlerel.dev21732.app674041.broadcast.TRACK_CHANGED".equals(action)) {
                // nothing to update
            } else if ("com.ixlerel.dev21732.app674041.broadcast.ERROR".equals(action)) {
                String errorMessage =
                        intent.getStringExtra("com.ixlerel.dev21732.app674041.extra.ERROR_MESSAGE");

                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Handles the PlaylistManager results: a loaded or expanded list replaces the shown one and is
     * synced with the service, a list that could not be loaded is expanded instead, and an
     * expansion error stops the refresh progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("com.ixlerel.dev21732.app674041.Audioplayer_1586871123_1a424b419f.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // serviceUsingLocalPlaylist is taken before the playlist field is replaced, so it
                // compares the service against the list that was shown until now. A service with no
                // playlist also counts.
                final boolean serviceUsingLocalPlaylist =
                        audioService != null &&
                                (audioService.getPlaylist() == null ||
                                        audioService.getPlaylist().isSamePlaylist(playlist));

                // The current modes are copied onto the loaded list, so the modes stored in the
                // loaded file give way to the user's current choice.
                final RepeatMode lastRepeatMode =
                        getRepeatMode();

                final ShuffleMode lastShuffleMode =
                        getShuffleMode();

                final Playlist loadedPlaylist =
                        Audioplayer_1586871123_1a424b419f_PlaylistManager.getCurrentPlaylist();

                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = lastRepeatMode;
                    playlist.shuffleMode = lastShuffleMode;

                    // Runs before the adapter refresh, so the rows show the index taken from the
                    // service.
                    syncPlaylistWithService(playlist);

                    refreshAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // The loaded list is saved back, including the synced index and the current
                    // modes.
                    requestSave();

                    // A service that was on the old local list, or on none, is pointed at the new
                    // list.
                    if (serviceUsingLocalPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.sourceType = 0;
                    }

                    updateSeekBar();

                    // A paused service on this list gets the blinking time again.
                    if (audioService != null && isPlayingThisPlaylist()
                            && audioService.getState() == State.Paused) {
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                    }
                }
            } else if ("com.ixlerel.dev21732.app674041.Audioplayer_1586871123_1a424b419f.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A failed load falls back to expanding the list from the resource arrays.
                expandPlaylist();
            } else if ("com.ixlerel.dev21732.app674041.Audioplayer_1586871123_1a424b419f.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same handling as a loaded list, without requestSave, since expandPlaylist
                // already asked the manager to save after expanding.
                final boolean serviceUsingLocalPlaylist =
                        audioService != null &&
                                (audioService.getPlaylist() == null ||
                                        audioService.getPlaylist().isSamePlaylist(playlist));

                final RepeatMode lastRepeatMode =
                        getRepeatMode();

                final ShuffleMode lastShuffleMode =
                        getShuffleMode();

                final Playlist loadedPlaylist =
                        Audioplayer_1586871123_1a424b419f_PlaylistManager.getCurrentPlaylist();

                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = lastRepeatMode;
                    playlist.shuffleMode = lastShuffleMode;

                    syncPlaylistWithService(playlist);

                    refreshAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (serviceUsingLocalPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.sourceType = 0;
                    }
                }

                // The expansion is finished, so the refresh progress is collapsed.
                hideRefreshAction();
            } else if ("com.ixlerel.dev21732.app674041.Audioplayer_1586871123_1a424b419f.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // playlist is saved, nothing to update
            } else if ("com.ixlerel.dev21732.app674041.Audioplayer_1586871123_1a424b419f.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only ERROR_EXPANDING needs UI work, which stops the refresh progress; load and
                // save errors are ignored. valueOf throws on a name that is not a PlaylistStatus.
                final String statusName =
                        intent.getStringExtra("com.ixlerel.dev21732.app674041.PlaylistManager.extra.STATUS");

                if (statusName != null) {
                    switch (PlaylistStatus.valueOf(statusName)) {
                        case ERROR_LOADING:
                            break;
                        case ERROR_SAVING:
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
        public void onReceive(final Context context, final Intent intent) {
        }
    }

    /**
     * Reconciles the cache service's per-track entries with the files on disk and with current
     * playback, in the background, and redraws the list in onPostExecute when any entry changed.
     */
    final class CacheSyncTask extends AsyncTask<Object, Void, Object> {
        Audioplayer_1586871123_1a424b419f activity;

        @Override
        protected Object doInBackground(Object[] params) {
            final Playlist checkList = activity.playlist;
            boolean changed = false;

            // Needs both a playlist and a cache service; otherwise it reports no change.
            if (checkList != null && activity.cacheService != null) {
                final boolean cacheEnabled =
                        NetworkUtil.isCacheEnabled();

                final boolean autoDownloadEnabled =
                        NetworkUtil.canQueueDownloads();

                // With a bound service, playback states are checked as well as files; without one,
                // the loop further down checks only files.
                if (activity.audioService != null) {
                    final boolean isSamePlaylist =
                            activity.playlist.isSamePlaylist(
                                    activity.audioService.getPlaylist());

                    final AudioItem currentItem =
                            isSamePlaylist ?
                                    activity.audioService.getCurrentItem() :
                                    AudioItem.empty();

                    final int size = activity.playlist.size();

                    // The loop checks isCancelled on each row, so onStop's cancel ends it early.
                    for (int i = 0; i < size && !isCancelled(); i += 1) {
                        final AudioItem item = activity.playlist.getItem(i);

                        if (item != null) {
                            final String url = item.location;
                            final boolean isCurrentItem =
                                    item.isSameTrack(currentItem);

                            if (activity.cacheService.isDownloaded(url)) {
                                final CacheItem cacheItem =
                                        activity.cacheService.getCacheItem(url);

                                // An entry marked cached whose file is gone, or with caching
                                // disabled, loses its cached flag; a DOWNLOADED entry not yet
                                // flagged gets the flag if its file exists and is reset to NONE if
                                // not.
                                if (cacheItem.cached) {
                                    final boolean hasFile =
                                            cacheEnabled && hasCachedFile(activity, cacheItem.fileName);

                                    if (!hasFile) {
                                        activity.cacheService.setEntryFlag(url, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheState.DOWNLOADED) {
                                    final boolean hasFile =
                                            cacheEnabled && hasCachedFile(activity, cacheItem.fileName);

                                    if (hasFile) {
                                        activity.cacheService.setEntryFlag(url, true);
                                    } else {
                                        activity.cacheService.setEntryState(url, CacheState.NONE);
                                    }

                                    changed = true;
                                }

                                final CacheState cacheState = cacheItem.state;

                                // With auto-download allowed, QUEUED entries for downloadable
                                // non-live tracks start downloading; otherwise a PLAYING or
                                // STREAMING entry that is not the service's current track on this
                                // list is marked STOPPED.
                                if (autoDownloadEnabled && cacheState == CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.cacheService.download(item.location);
                                    }
                                } else {
                                    if ((cacheState == CacheState.PLAYING || cacheState == CacheState.STREAMING) &&
                                            (!isSamePlaylist || !isCurrentItem)) {
                                        activity.cacheService.setEntryState(url, CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }

                            // The current track's entry mirrors the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused; in any other state the row is
                            // skipped without counting a change.
                            if (isSamePlaylist && isCurrentItem) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setEntryState(url, CacheState.STREAMING);
                                    } else {
                                        activity.cacheService.setEntryState(url, CacheState.PLAYING);
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setEntryState(url, CacheState.PAUSED);
                                } else {
                                    continue;
                                }

                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without a bound service only the cached flag and file checks run.
                    final int size = activity.playlist.size();

                    for (int i = 0; i < size && !isCancelled(); i += 1) {
                        final AudioItem item =
                                activity.playlist.getItem(i);

                        if (item != null) {
                            final String url = item.location;

                            if (activity.cacheService.isDownloaded(url)) {
                                final CacheItem cacheItem =
                                        activity.cacheService.getCacheItem(url);

                                if (cacheItem.cached) {
                                    final boolean hasFile =
                                            cacheEnabled && hasCachedFile(activity, cacheItem.fileName);

                                    if (!hasFile) {
                                        activity.cacheService.setEntryFlag(url, false);
                                        changed = true;
                                    }
                                } else {
                                    if (cacheItem.state == CacheState.DOWNLOADED) {
                                        final boolean hasFile =
                                                cacheEnabled && hasCachedFile(activity, cacheItem.fileName);

                                        if (hasFile) {
                                            activity.cacheService.setEntryFlag(url, true);
                                        } else {
                                            activity.cacheService.setEntryState(url, CacheState.NONE);
                                        }

                                        changed = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }

            return changed;
        }

        @Override
        protected void onPostExecute(Object result) {
            // Redraws only when the task was not cancelled, something changed and the list view
            // still exists.
            final Boolean changed = (Boolean) result;

            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter =
                        activity.recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected void onCancelled() {
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.ixlerel.dev21732.app674041.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // nothing to update
            } else if ("com.ixlerel.dev21732.app674041.SetRingtoneService.ERROR".equals(action)) {
                // nothing to update
            }
        }
    }
}
