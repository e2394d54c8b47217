/*
 * Runs an audio playlist screen: it lists the tracks, shows play, pause, previous, next, shuffle
 * and repeat controls, and turns user actions into intents for AudioService, which does the
 * playing. The playlist is either built at once from resource arrays or loaded and expanded by
 * Audioplayer_1613007531_13961c0b5f_PlaylistManager, which hands the result back through its
 * static current playlist and a local broadcast. The playlist and audioService fields are the
 * shared state: onStart binds AudioService and AudioCacheService and registers three local
 * broadcast receivers, and onStop saves, unbinds and unregisters. Per-track actions come from a
 * context menu; track info runs through progress dialog 3, a background metadata task and dialog
 * 2, and setting a ringtone runs through the write-settings screen, the storage permission request
 * and SetRingtoneService.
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

public class Audioplayer_1613007531_13961c0b5f extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.OnItemClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * Being static, one checker is shared by every instance; isParentReachable delegates to it
     * with the key "material".
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    private static boolean firstLaunch = true;

    /*
     * Whether we should start an animation to show the progress animation in the refresh action button when that action becomes available.
     */
    private boolean startProgressWhenReady;

    /*
     * Menu item which is being used to display the progress animation when a playlist is being expanded.
     */
    private MenuItem refreshMenuItem;

    /*
     * Whether we should add a refresh <action/> to the <ActionBar/>.
     */
    private boolean needRefreshAction;

    /*
     * Whether the playlist is expandable or not.
     */
    private boolean playlistExpandable;

    /*
     * Whether playback should start once the audio service and the playlist are ready.
     */
    private boolean autoPlayPending;
    /**
     * Track index taken from the launching intent's "AutoPlayTrack" extra, where -1 means none.
     * Whichever of onServiceConnected and refreshPlaylistView first finds both a playlist and a
     * service consumes it and resets it to -1, so it is acted on at most once per creation.
     */
    private int autoPlayTrack = -1;

    /*
     * For tracking orientation state.
     */
    private int displayRotation = -1;
    /**
     * Set in onRetainCustomNonConfigurationInstance, which runs when the activity is being
     * recreated for a configuration change, and set back to false in onPause.
     */
    private boolean retainingInstance;

    /*
     * Resource id of the name shown in "listening to" texts, and the colors of the music controls.
     */
    int appNameId = -1;
    /**
     * Swatch color received in onToolbarSwatchReady; it also becomes the background of the music
     * controls bar.
     */
    private int toolbarColor;
    /**
     * Tint for the play, pause, previous and next buttons, the time texts, the title and an active
     * shuffle or repeat indicator; applyThemeColors replaces this start value with the toolbar
     * theme's control color or with the color passed to it.
     */
    private int activeColor = -536870913;
    /**
     * Tint for the shuffle and repeat indicators when off; applyThemeColors first copies
     * activeColor into it and, when the toolbar theme resolves, derives it from activeColor with
     * ThemeUtils.getInactiveColor.
     */
    private int inactiveColor = -536870913;

    /*
     * Miscellaneous flags for various action implementations:
     */
    private LocalBroadcastManager localBroadcastManager;
    /**
     * serviceBound is true between onServiceConnected and onServiceDisconnected or onStop;
     * bindPending is true from a bindService call until onStop. Together they keep onStart from
     * binding again while a binding is connected or on its way, and tell onStop whether there is
     * anything to unbind.
     */
    private boolean serviceBound = false;
    private boolean bindPending = false;
    /**
     * When true, onCreateOptionsMenu pins the share action to the toolbar with its own icon; when
     * false the share item is removed from the menu.
     */
    private boolean showShareAction = false;
    /**
     * Each of these four flags decides whether onCreateItemContextMenu adds the matching entry and
     * whether onContextItemSelected acts on it; the ringtone entry also needs hasPhoneService.
     */
    private boolean ringtoneAllowed = false;
    private boolean shareAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    /**
     * Carry a sound request across the write-settings screen and the permission prompt, where the
     * activity must wait for a later callback. The type is the context menu group (1 ringtone, 2
     * notification sound, 3 alarm sound) and the index is the playlist position; -1 in both means
     * nothing is pending.
     */
    private int pendingRingtoneType = -1;
    private int pendingTrackIndex = -1;

    /*
     * AudioActivity data:
     */
    private Playlist playlist;
    /**
     * These views are looked up lazily by the setters below and then kept; onStop drops
     * trackTitleView and seekBar so the next update finds them again in the current layout.
     */
    private TextView totalTimeView;
    private TextView currentTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Set once in onCreate from R.id.recycler and read by most list and state updates without a
     * null check; its adapter is the PlaylistAdapter created in refreshPlaylistView.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /*
     * For displaying Toast messages: only one Toast instance is used.
     */
    private Toast toast = null;

    /*
     *  Player SeekBar:
     */
    private SeekBar seekBar;

    /*
     * Keeps track of the playlist cache task.
     */
    private PlaylistCacheTask cacheTask;

    /*
     * Audio caching service API.
     */
    private CacheServiceApi cacheServiceApi;
    /**
     * Set to true when cacheConnection connects and to false on disconnect or in onStop; calls
     * into the cache go through audioCacheService, which is checked for null instead.
     */
    private boolean audioCacheBound;
    private AudioCacheService audioCacheService;

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /*
     * Audio service:
     */
    private AudioService audioService;
    /**
     * Refreshed from PodcastPreferences at every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /*
     * BroadcastReceiver for actions from AudioService:
     */
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Updates the player controls from AudioService local broadcasts: state changes, position
     * ticks, now-playing text and errors. It is registered in onStart and unregistered in onStop,
     * so it only runs while the activity is started.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            // Broadcasts are dropped while the service is unknown or plays a different playlist,
            // so another playlist's playback never moves this screen's seek bar, buttons or title.
            if (isPlayingCurrentPlaylist() == false)
                return;

            if ("com.ixlerel.dev21732.app674041.broadcast.STATE_CHANGED".equals(action)) {
                final String state = intent.getStringExtra("com.ixlerel.dev21732.app674041.extra.STATE");
                intent.getIntExtra("com.ixlerel.dev21732.app674041.extra.PLAYER_TYPE", 0);
                // The STATE extra must hold the exact name of an AudioService.State constant;
                // Enum.valueOf throws for any other string and for null.
                final AudioService.State playerState = AudioService.State.valueOf(state);

                switch (playerState) {
                    // A new track is loading, so the title comes from the service, the pause
                    // button replaces play (setPlayButtonsVisible(true) hides play), blinking
                    // stops and the position resets to 0:00.
                    case Preparing: {
                        if (audioService != null)
                            setTrackTitle(audioService.getNowPlayingText());
                        setPlayButtonsVisible(true);
                        stopBlink();

                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTime("0:00");
                        break;
                    }
                    case Stopped: {
                        // onStop nulls seekBar, so it may have to be looked up again before it can
                        // be reset.
                        if (seekBar == null)
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTime("0:00");
                        setPlayButtonsVisible(false);
                        stopBlink();

                        // A title that already shows the no_track text is kept; any other title is
                        // blanked so a stopped player shows no stale track name.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            setTrackTitle("");

                        break;
                    }
                    case Playing: {
                        // refreshPlayerState reloads duration, position and title from the service
                        // and queues the once-a-second progressUpdater.
                        refreshPlayerState();
                        setPlayButtonsVisible(true);
                        stopBlink();
                        break;
                    }
                    case Paused: {
                        // The play button comes back and the current time blinks until a
                        // Preparing, Stopped or Playing state arrives.
                        setPlayButtonsVisible(false);
                        startBlink();
                        break;
                    }
                    default: {
                        break;
                    }
                }

                // The list is redrawn after every state change so the current track's row reflects
                // the new state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else if ("com.ixlerel.dev21732.app674041.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The position is in the same units as the seek bar's maximum, which
                    // refreshPlayerState takes from audioService.getDuration(); a missing extra
                    // gives 0.
                    final int seekPosition = intent.getIntExtra("com.ixlerel.dev21732.app674041.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    final String timeString = TimeFormat.format(seekPosition);
                    setCurrentTime(timeString);
                }
            }
            else if ("com.ixlerel.dev21732.app674041.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.ixlerel.dev21732.app674041.extra.NOW_PLAYING_TEXT");
                // A missing or empty text becomes the no_track string. While the service is
                // stopped and the title shows something other than no_track, the incoming text is
                // blanked instead, matching how the Stopped state clears the title.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                }
                else {
                    if (audioService != null && audioService.getState() == AudioService.State.Stopped) {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            nowPlayingText = "";
                    }
                }
                setTrackTitle(nowPlayingText);
            }
            else if ("com.ixlerel.dev21732.app674041.broadcast.ERROR".equals(action)) {
                // A null message leaves the title as it is; otherwise the error replaces it and is
                // kept in statusText like any title.
                String errorMessage = intent.getStringExtra("com.ixlerel.dev21732.app674041.extra.ERROR_MESSAGE");
                if (errorMessage != null)
                    setTrackTitle(errorMessage);
            }
        }
    }

    /**
     * Connection to AudioService. On connect it refreshes the controls, then either gives the
     * service this playlist or adopts the service's copy of it, and finally starts any pending
     * auto-play.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder must be a ServiceBinder whose serviceRef holds the AudioService; get()
            // may yield null, so each later step checks audioService first.
            ServiceBinder serviceBinder = (ServiceBinder)binder;
            audioService = (AudioService)serviceBinder.serviceRef.get();
            serviceBound = true;
            // Done before the playlist hand-over so the seek bar, times and buttons first show
            // whatever the service is already doing.
            refreshPlayerState();

            if (audioService != null) {
                // When the service is paused on this playlist, the time text blinks again after
                // the activity comes back.
                if (isPlayingCurrentPlaylist()
                        && audioService.getState() == AudioService.State.Paused) {
                    startBlink();
                }
            }

            if (playlist != null && audioService != null) {
                Playlist existingPlaylist = audioService.getPlaylist();
                // A service with no playlist, or an empty one, takes the local playlist;
                // sourceType 0 and setRestoring(false) go with every hand-over in this class.
                if (existingPlaylist == null || existingPlaylist.size() == 0) {
                    // Audio service does not have a playlist so assign it the local playlist:
                    audioService.setPlaylist(playlist);
                    audioService.sourceType = 0;
                    audioService.setRestoring(false);
                }
                else {
                    // Audio service already has a playlist; take it over if it represents the same playlist:
                    if (playlist.isSamePlaylist(existingPlaylist) == true) {
                        playlist = existingPlaylist;
                        audioService.sourceType = 0;
                        audioService.setRestoring(false);
                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.setPlaylist(existingPlaylist);
                    }
                }

                // An explicit track index wins over a plain auto-play request; both are cleared
                // afterwards so neither fires again from refreshPlaylistView.
                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending) {
                    playTrackAt(0);
                    autoPlayPending = false;
                }
            }

            // Indicators are refreshed after the playlist may have been swapped, since
            // getShuffleMode and getRepeatMode fall back to the playlist or the service when no
            // preference is available.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // audioService keeps its last value here; it is dropped only in onDestroy.
            serviceBound = false;
        }
    };

    // Handles AudioCacheService connection:
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            ServiceBinder serviceBinder = (ServiceBinder)binder;
            // The shared cache file is selected before this activity's own cache file name is
            // passed to requestMerge; both calls run on every connect, that is after every
            // onStart.
            audioCacheService = (AudioCacheService)serviceBinder.serviceRef.get();
            audioCacheBound = true;
            audioCacheService.selectCache("audio_cache.dat");
            audioCacheService.requestMerge("Audioplayer_1613007531_13961c0b5f_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            audioCacheBound = false;
            // cacheServiceApi is cleared on disconnect while audioCacheService keeps its last
            // value.
            cacheServiceApi = null;
        }
    };


    /**
     * Created while the activity is instantiated on the main thread, so runnables posted to it
     * from loadTrackMetadata and onPrepareDialog run on that thread and may touch views.
     */
    final private Handler mainHandler = new Handler();

    /*
     * Blinks the current time text while playback is paused:
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        // Runs on each BlinkTimer tick: blinkOn alternates, so the current time is shown on one
        // tick and hidden on the next; stopBlink stops the timer and makes the time visible again.
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (blinkOn)
                    currentTimeView.setVisibility(View.VISIBLE);
                else
                    currentTimeView.setVisibility(View.INVISIBLE);
                blinkOn = !blinkOn;
            }
        }
    });
    /**
     * Starts false, so the first tick after startBlink hides the current time and the second shows
     * it.
     */
    private boolean blinkOn = false;

    /*
     * Track info texts:
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * Mirrors the last text passed to setTrackTitle, even when the title view is missing; it is
     * saved in the instance state and compared with the no_track string to decide whether a title
     * may be replaced.
     */
    private String statusText;

    /*
     * Content view of the track info dialog.
     */
    private View trackInfoView;

    /*
     * Track data: the current item we are getting metadata for.
     */
    AudioItem pendingTrackItem;

    /*
     * The task used to load track metadata:
     */
    LoadTask metadataTask;

    /*
     * Compared with a stream location before its metadata is fetched.
     */
    volatile String lastBadStatusUrl;

    /*
     * Used to scroll track info view.
     */
    int trackInfoScrollY;

    /*
     * BroadcastReceiver for actions from SetRingtoneService:
     */
    private SetRingtoneReceiver setRingtoneReceiver;
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("com.ixlerel.dev21732.app674041.SetRingtoneService.RINGTONE_SET".equals(action)) {

            }
            else if ("com.ixlerel.dev21732.app674041.SetRingtoneService.ERROR".equals(action)) {

            }
        }
    }

    /*
     * BroadcastReceiver for notifications from PlaylistManager:
     */
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Reacts to the playlist manager service: a loaded or expanded playlist replaces the local
     * one, a playlist that could not be loaded triggers an expansion, and an expansion error
     * removes the progress animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("com.ixlerel.dev21732.app674041.Audioplayer_1613007531_13961c0b5f.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before playlist is replaced: true when the service has no playlist or
                // still plays the one about to be replaced, so the new playlist may be given to it
                // below.
                boolean serviceUsingLocalPlaylist = (audioService != null
                                                        && (audioService.getPlaylist() == null ||
                                                                audioService.getPlaylist().isSamePlaylist(playlist)));
                // Read before the swap so the current shuffle and repeat choices are copied onto
                // the loaded playlist instead of whatever it was saved with.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // The playlist does not travel in the broadcast; the manager keeps it in a static
                // slot that is read here.
                Playlist remotePlaylist = Audioplayer_1613007531_13961c0b5f_PlaylistManager.getCurrentPlaylist();

                if (remotePlaylist != null) {
                    playlist = remotePlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Carries the service's current track and player state over to the new
                    // playlist when the service plays the same playlist.
                    syncServicePlaylist(playlist);

                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // A loaded playlist is written back with savePlaylist; the expanded case below
                    // does not save, because expandPlaylist already asks the manager to save after
                    // expanding.
                    savePlaylist();

                    if (serviceUsingLocalPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.sourceType = 0;
                    }

                    // Refreshes the seek bar, times and title against the new playlist, then
                    // restarts blinking if the service is paused on it.
                    refreshPlayerState();
                    if (audioService != null) {
                        if (isPlayingCurrentPlaylist()
                                && audioService.getState() == AudioService.State.Paused) {
                            startBlink();
                        }
                    }
                }
            }
            else if ("com.ixlerel.dev21732.app674041.Audioplayer_1613007531_13961c0b5f.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // The saved playlist could not be loaded, so the manager rebuilds it from the
                // resource arrays while the progress action is shown.
                expandPlaylist();
            }
            else if ("com.ixlerel.dev21732.app674041.Audioplayer_1613007531_13961c0b5f.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same hand-over as for a loaded playlist, without saving, followed by removing
                // the progress animation whether or not a playlist arrived.
                boolean serviceUsingLocalPlaylist = (audioService != null
                        && (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSamePlaylist(playlist)));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist remotePlaylist = Audioplayer_1613007531_13961c0b5f_PlaylistManager.getCurrentPlaylist();

                if (remotePlaylist != null) {
                    playlist = remotePlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (serviceUsingLocalPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.sourceType = 0;
                    }
                }

                // Remove progress icon:
                hideRefreshAction();
            }
            else if ("com.ixlerel.dev21732.app674041.Audioplayer_1613007531_13961c0b5f.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing to do.
            }
            else if ("com.ixlerel.dev21732.app674041.Audioplayer_1613007531_13961c0b5f.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The STATUS extra must be an exact PlaylistStatus name or valueOf throws; loading
                // and saving errors leave the screen as it is, only an expansion error removes the
                // progress animation.
                String statusName = intent.getStringExtra("com.ixlerel.dev21732.app674041.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(statusName);

                    switch (playlistStatus) {
                        case ERROR_LOADING:
                            break;
                        case ERROR_SAVING:
                            break;
                        case ERROR_EXPANDING: {
                            hideRefreshAction();
                            break;
                        }
                        default:
                            break;
                    }
                }
            }
        }
    }

    // Points the audio service at the given playlist, keeping its current track where possible:
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Nothing happens without a known service and a new playlist; a service that holds no
        // playlist simply gets the new one assigned below.
        if (audioService != null && newPlaylist != null) {
            Playlist serviceCurrentPlaylist = audioService.getPlaylist();
            if (serviceCurrentPlaylist != null) {
                Playlist.sync();
                if (!serviceCurrentPlaylist.matches(playlist)) {
                    // A service playing a different playlist is left alone: the method returns
                    // before assigning anything.
                    if (!serviceCurrentPlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service playlist's own index is used only if it still points at the item
                    // the service is playing; otherwise that item is searched in the new list, by
                    // item first and then by location. Example: the service plays the track at
                    // index 4 and the reloaded list gained one track at the top, so indexOf yields
                    // 5 and that becomes the new current index.
                    int trackIndex = serviceCurrentPlaylist.getCurrentIndex();
                    if (trackIndex == -1
                            || !AudioItem.areSame(serviceCurrentPlaylist.getItem(trackIndex), audioService.getCurrentItem())) {
                        AudioItem serviceCurrentTrack = audioService.getCurrentItem();
                        if (serviceCurrentTrack != null) {
                            trackIndex = newPlaylist.indexOf(serviceCurrentTrack);
                            if (trackIndex == -1) {
                                trackIndex = newPlaylist.indexOfLocation(serviceCurrentTrack.location);
                            }
                        }
                        else {
                            // With no item playing there is no index to carry over, and the new
                            // playlist keeps its own.
                            trackIndex = -1;
                        }
                    }
                    // A search result of -1 or any index outside the new list leaves the new
                    // playlist's current index untouched.
                    if (newPlaylist.isValidIndex(trackIndex)) {
                        newPlaylist.setCurrentIndex(trackIndex);
                    }
                }
                // The service's player state is copied so the rows of the new playlist show what
                // is actually happening.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.sourceType = 0;
        }
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Class names are read from the resource array R.array.activity_000_classes.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audioplayer_1613007531_13961c0b5f_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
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
    protected void setContentView() {
        // audio_main supplies the views looked up in onCreate; the recycler is dereferenced
        // directly, the other views are null-checked.
        setContentView(R.layout.audio_main);
    }

    /**
     * Builds the controls and the list, restores saved state, then either asks the playlist
     * manager to load a saved playlist or builds the playlist from resources; services and
     * receivers are attached later in onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audioplayer_1613007531_13961c0b5f_activity_title);

        /*
         * Inflate controls:
         */
        ViewStub viewStub = (ViewStub)findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            viewStub.setInflatedId(View.NO_ID);
            View view = viewStub.inflate();
            if (view == null) {
                // could not inflate controls.
                viewStub.setVisibility(View.GONE);
            }
        }

        /*
         * Set listeners on inflated buttons after inflation:
         */
        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);
        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);
        ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
        if (prevButton != null)
            prevButton.setOnClickListener(this);
        ImageButton nextButton = (ImageButton)findViewById(R.id.next);
        if (nextButton != null)
            nextButton.setOnClickListener(this);
        ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null)
            shuffleButton.setOnClickListener(this);
        ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
        if (repeatButton != null)
            repeatButton.setOnClickListener(this);

        /*
         * Playlist:
         */
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        // Tells RecyclerView that its own size does not depend on the adapter's contents, so
        // notifyDataSetChanged does not force it to measure itself again.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Resolved once and later used as the app name in share texts.
        if (appNameId == -1) {
            appNameId = AppInfo.resolveNameId(this);
        }
        boolean trackInfoRetrieving = false;

        // Restores the track info dialog state, a metadata fetch that was under way, the title
        // text and the refresh action flags.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");

            lastBadStatusUrl = savedInstanceState.getString("LastBad7Html");

            // A saved item means a metadata fetch was under way; trackInfoRetrieving then makes
            // the playlist load below pass a maximum age of 0.
            pendingTrackItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null)
                trackInfoRetrieving = true;

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                // Passed through setTrackTitle so the view shows the restored text before the
                // service reports anything.
                setTrackTitle(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null) {
            // -1 when the launching intent names no track to play.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        // Plain auto-play is switched off here; only an explicit AutoPlayTrack index can start
        // playback by itself.
        autoPlayPending = false;

        // With the manager idle, the playlist source is decided here. An expandable playlist is
        // loaded through the manager with a maximum age of 1000 * 60 * 60 * 24 = 86,400,000 ms,
        // one day, or with 0 while the track info dialog is shown or its data is being fetched.
        if (Audioplayer_1613007531_13961c0b5f_PlaylistManager.isLoadingOrExpanding(this) == false) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audioplayer_1613007531_13961c0b5f_track_types, R.array.Audioplayer_1613007531_13961c0b5f_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                requestPlaylistLoad(!showingTrackInfo && !trackInfoRetrieving ? (1000 * 60 * 60 * 24) : 0);
            }
            else {
                // Playlist is entirely based on the static array description:
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.folder = "Audioplayer_1613007531_13961c0b5f/playlist_2";
                expander.addTracks(this, R.array.Audioplayer_1613007531_13961c0b5f_track_files, R.array.Audioplayer_1613007531_13961c0b5f_track_titles, R.array.Audioplayer_1613007531_13961c0b5f_track_descriptions, R.array.Audioplayer_1613007531_13961c0b5f_track_types);

                expander.updateMode = Playlist.UpdateMode.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                // The class name is the playlist id of every playlist built in this activity, here
                // and in expandPlaylist.
                expander.playlistId = getClass().getName();

                playlist = expander.build();
                refreshPlaylistView();
            }
        }
        else {
            // The manager is busy, so no new request is sent and the playlist arrives through its
            // broadcasts. A fresh launch recomputes the flags, while a recreation keeps the values
            // restored from the bundle.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audioplayer_1613007531_13961c0b5f_track_types, R.array.Audioplayer_1613007531_13961c0b5f_track_files);
                needRefreshAction = playlistExpandable;
            }

            // While the manager expands, the refresh action shows progress; if the menu does not
            // exist yet, showRefreshAction defers this through startProgressWhenReady.
            if (Audioplayer_1613007531_13961c0b5f_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // Volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdBannerHelper.loadBanner(this, adLayout);

        WindowManager windowManager = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            // The display rotation at creation is kept in displayRotation.
            displayRotation = display.getRotation();
        }

        // -1 makes applyThemeColors take the colors from the toolbar theme.
        applyThemeColors(-1);
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int color) {
        // A swatch color of -1 means there is no swatch, so the bar background stays; the control
        // colors are still reapplied from color, where -1 again means the theme color.
        if (swatchColor != -1) {
            toolbarColor = swatchColor;

            LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColors(color);
    }

    private void applyThemeColors(int color) {
        // With -1 the color comes from the toolbar theme's control color; if R.attr.toolbar_theme
        // resolves to 0, activeColor keeps its previous value.
        if (color == -1) {
            int toolbarThemeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarThemeResId != 0) {
                color = ThemeUtils.getControlColor(ThemeUtils.wrapTheme(this, toolbarThemeResId));
                activeColor = color;
            }
        }
        else {
            activeColor = color;
        }

        // inactiveColor starts equal to activeColor and becomes a theme-derived variant only when
        // the toolbar theme attribute resolves.
        inactiveColor = activeColor;
        int toolbarThemeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarThemeResId != 0) {
            inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.wrapTheme(this, toolbarThemeResId), activeColor);
        }

        // Transport buttons, title and time texts take the active color; shuffle and repeat start
        // inactive, and updateShuffleIndicator and updateRepeatIndicator recolor them by mode.
        ImageView iv = (ImageView)findViewById(R.id.play);
        if (iv != null) {
            iv.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        iv = (ImageView)findViewById(R.id.pause);
        if (iv != null) {
            iv.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView tv = (TextView)findViewById(R.id.track_title);
        if (tv != null) {
            tv.setTextColor(activeColor);
        }

        tv = (TextView)findViewById(R.id.time_current);
        if (tv != null) {
            tv.setTextColor(activeColor);
        }

        iv = (ImageView)findViewById(R.id.prev);
        if (iv != null) {
            iv.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        iv = (ImageView)findViewById(R.id.next);
        if (iv != null) {
            iv.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        iv = (ImageView)findViewById(R.id.indicator_shuffle);
        if (iv != null) {
            iv.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        iv = (ImageView)findViewById(R.id.indicator_repeat);
        if (iv != null) {
            iv.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        tv = (TextView)findViewById(R.id.time_total);
        if (tv != null) {
            tv.setTextColor(activeColor);
        }
    }

    private static String getEventName() {
        // Lower-cases the type name and appends "_event", giving "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Binds the two services and registers the three receivers; onStop undoes each of these, so
     * every visible period has exactly one registration per receiver.
     */
    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // A bind is issued only when none is connected or pending; the START action and
        // PLAYER_TYPE 0 travel in the bind intent.
        if (serviceBound == false && bindPending == false) {
            bindPending = true;
            Intent audioPlayerIntent = new Intent("com.ixlerel.dev21732.app674041.audio.action.START", null,
                    Audioplayer_1613007531_13961c0b5f.this, AudioService.class);
            audioPlayerIntent.putExtra("com.ixlerel.dev21732.app674041.extra.PLAYER_TYPE", 0);
            bindService(audioPlayerIntent, playerConnection, BIND_AUTO_CREATE);
        }
        // The cache service is bound on every start without a guard, matching the unconditional
        // unbind in onStop.
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);

        // Each receiver is created and registered only while its field is null; onStop unregisters
        // it and sets the field back to null.
        if (audioServiceReceiver == null) {
            IntentFilter iFilter = new IntentFilter("com.ixlerel.dev21732.app674041.broadcast.STATE_CHANGED");
            iFilter.addAction("com.ixlerel.dev21732.app674041.broadcast.NOW_PLAYING_TEXT_CHANGED");
            iFilter.addAction("com.ixlerel.dev21732.app674041.broadcast.POSITION_CHANGED");
            iFilter.addAction("com.ixlerel.dev21732.app674041.broadcast.TRACK_CHANGED");
            iFilter.addAction("com.ixlerel.dev21732.app674041.broadcast.ERROR");
            iFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                localBroadcastManager.registerReceiver(audioServiceReceiver, iFilter);
        }

        if (setRingtoneReceiver == null) {
            IntentFilter iFilter = new IntentFilter("com.ixlerel.dev21732.app674041.SetRingtoneService.RINGTONE_SET");
            iFilter.addAction("com.ixlerel.dev21732.app674041.SetRingtoneService.ERROR");
            iFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
                localBroadcastManager.registerReceiver(setRingtoneReceiver, iFilter);
        }

        if (playlistManagerReceiver == null) {
            IntentFilter iFilter = new IntentFilter("com.ixlerel.dev21732.app674041.Audioplayer_1613007531_13961c0b5f.PlaylistManager.broadcast.PLAYLIST_LOADED");
            iFilter.addAction("com.ixlerel.dev21732.app674041.Audioplayer_1613007531_13961c0b5f.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            iFilter.addAction("com.ixlerel.dev21732.app674041.Audioplayer_1613007531_13961c0b5f.PlaylistManager.broadcast.PLAYLIST_SAVED");
            iFilter.addAction("com.ixlerel.dev21732.app674041.Audioplayer_1613007531_13961c0b5f.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            iFilter.addAction("com.ixlerel.dev21732.app674041.Audioplayer_1613007531_13961c0b5f.PlaylistManager.broadcast.ERROR");
            iFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
                localBroadcastManager.registerReceiver(playlistManagerReceiver, iFilter);
        }

        // Shows a disabled player until the service connects; onServiceConnected refreshes again
        // with real data.
        refreshPlayerState();
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only expandable playlists react: a stored EXPANDED status starts another expansion and
        // SAVED reloads the saved file with a one-day maximum age; other statuses change nothing.
        if (playlistExpandable) {
            AdBannerHelper.reset();
            PlaylistStatus playlistStatus = Audioplayer_1613007531_13961c0b5f_PlaylistManager.getStoredStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (playlistStatus == PlaylistStatus.SAVED) {
                requestPlaylistLoad(1000 * 60 * 60 * 24);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onPause() {
        super.onPause();
        // The scroll position is stored on every pause; refreshPlaylistView restores it.
        saveListPosition();
        retainingInstance = false;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdBannerHelper.loadBanner(this, adLayout);
    }

    @Override
    public void onStop() {
        super.onStop();

        // No save is requested while the manager is already saving or expanding; an expansion was
        // asked to save when it finishes.
        if (playlistExpandable && Audioplayer_1613007531_13961c0b5f_PlaylistManager.isSavingOrExpanding(this) == false) {
            savePlaylist();
        }

        // A cancelled AsyncTask gets onCancelled instead of onPostExecute, so the list is not
        // redrawn from a task that outlives the visible period.
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // A binding that is connected or still on its way is undone.
        if (serviceBound || bindPending) {
            unbindService(playerConnection);
            serviceBound = false;
            bindPending = false;
        }
        // Paired with the unconditional bind of the cache service in onStart.
        unbindService(cacheConnection);
        audioCacheBound = false;

        // Unregister broadcast receivers:
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Both views are looked up again on next use; hideRefreshAction also drops any deferred
        // progress request.
        trackTitleView = null;
        seekBar = null;
        hideRefreshAction();
    }

    @Override
    public void onDestroy() {
        // A running metadata fetch is cancelled and the pending item dropped before destruction;
        // the blink timer is stopped so it no longer toggles the time view.
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        pendingTrackItem = null;

        audioService = null;
        blinkTimer.stop();
        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks a configuration change in progress; onPause sets it back to false.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Saving the item lets onCreate see that a metadata fetch was running.
        if (pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }

        outState.putString("LastBad7Html", lastBadStatusUrl);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The dialog's scroll offset is read from the live view and saved only while the dialog is
        // showing; otherwise the key is absent and onCreate reads 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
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
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    private void expandPlaylist() {
        // Asks the playlist manager to rebuild the playlist from the resource arrays. A builder
        // without tracks carries folder, modes and id, and is published with setCurrentPlaylist
        // before startService, so it is in place by the time the manager handles EXPAND.
        Intent expandIntent = new Intent("com.ixlerel.dev21732.app674041.Audioplayer_1613007531_13961c0b5f.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audioplayer_1613007531_13961c0b5f_PlaylistManager.class);

        Playlist.PlaylistExpander arrayBuilder = new Playlist.PlaylistExpander(this);
        arrayBuilder.folder = "Audioplayer_1613007531_13961c0b5f/playlist_2";
        arrayBuilder.updateMode = Playlist.UpdateMode.AUTOMATIC;
        arrayBuilder.shuffleMode = getShuffleMode();
        arrayBuilder.repeatMode = getRepeatMode();
        arrayBuilder.playlistId = getClass().getName();

        Audioplayer_1613007531_13961c0b5f_PlaylistManager.setCurrentPlaylist(arrayBuilder.build());

        // The manager receives resource ids rather than the arrays themselves, plus the JSON file
        // name to save into.
        expandIntent.putExtra("com.ixlerel.dev21732.app674041.PlaylistManager.extra.FILES_RES_ID", R.array.Audioplayer_1613007531_13961c0b5f_track_files);
        expandIntent.putExtra("com.ixlerel.dev21732.app674041.PlaylistManager.extra.TITLES_RES_ID", R.array.Audioplayer_1613007531_13961c0b5f_track_titles);
        expandIntent.putExtra("com.ixlerel.dev21732.app674041.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audioplayer_1613007531_13961c0b5f_track_descriptions);
        expandIntent.putExtra("com.ixlerel.dev21732.app674041.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audioplayer_1613007531_13961c0b5f_track_types);
        expandIntent.putExtra("com.ixlerel.dev21732.app674041.PlaylistManager.extra.FILENAME", "Audioplayer_1613007531_13961c0b5f_playlist.json");
        // Asks the manager to write the expanded playlist to the JSON file, which is why the
        // EXPANDED branch of PlaylistManagerReceiver does not call savePlaylist.
        expandIntent.putExtra("com.ixlerel.dev21732.app674041.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(expandIntent);
        // Progress shows until PLAYLIST_EXPANDED or an expansion error arrives.
        showRefreshAction();
    }

    private void refreshPlaylistView() {
        // Creates the adapter the first time, with this activity as its click, item and
        // context-menu listener; later calls only swap the playlist into the existing adapter.
        if (recyclerView == null)
            return;
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audioplayer_1613007531_13961c0b5f));
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }

        // Scrolls back to the row saved by saveListPosition.
        restoreListPosition();

        // Start a pending auto-play, if any:
        if (playlist != null && audioService != null) {
            // Auto-play never interrupts other playback: it starts only when the service is
            // stopped, or paused on a different playlist. Example: the service is paused on this
            // same playlist, so an autoPlayTrack of 3 is discarded without playing.
            if (autoPlayTrack >= 0) {
                boolean svcUsingOurPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && svcUsingOurPlaylist == false)) {
                    playTrackAt(autoPlayTrack);
                }
                // The explicit index is cleared even when it did not play, so it cannot fire
                // later.
                autoPlayTrack = -1;
            }
            else if (autoPlayPending == true) {
                boolean svcUsingOurPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && svcUsingOurPlaylist == false)) {
                    playTrackAt(0);
                }
            }
            else {
                // With nothing pending the method ends here; when playlist or service is still
                // missing, both requests are left for onServiceConnected.
                return;
            }
            autoPlayPending = false;
        }
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions such as RecyclerView.NO_POSITION are ignored.
        if (position < 0)
            return;

        playTrackAt(position);
        getEventName();
        getActivityTitleForAnalytics();
        // Every play started from the UI logs the same Audio / Play event with this activity's
        // name as label.
        Analytics.logEvent("Audio", "Play", "Audioplayer_1613007531_13961c0b5f");
    }

    @Override
    public void onClick(View view) {
        if (view == null)
            return;

        final int id = view.getId();

        if (id == R.id.play) {
            if (audioService != null) {
                // Play hands the local playlist to the service and starts it at the playlist's
                // current index, or at 0 when there is no playlist.
                audioService.setPlaylist(playlist);
                audioService.sourceType = 0;
                final Intent intent = new Intent(audioService.getPlayAction(), null,
                        Audioplayer_1613007531_13961c0b5f.this, audioService.getClass());
                intent.putExtra("com.ixlerel.dev21732.app674041.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.ixlerel.dev21732.app674041.extra.PLAYER_TYPE", 0);
                startService(intent);
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Audio", "Play", "Audioplayer_1613007531_13961c0b5f");
            }
        }
        else if (id == R.id.pause) {
            if (audioService != null) {
                // Pause and stop use the action strings the service itself supplies and are
                // skipped while no service is known.
                Intent intent = new Intent(audioService.getPauseAction(), null,
                        Audioplayer_1613007531_13961c0b5f.this, audioService.getClass());
                startService(intent);
            }
        }
        else if (id == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null,
                        Audioplayer_1613007531_13961c0b5f.this, audioService.getClass());
                startService(intent);
            }
        }
        else if (id == R.id.prev) {
            // Previous and next go to the service only while it plays this playlist; otherwise
            // just the local cursor moves and the list is redrawn, without starting playback.
            if (isPlayingCurrentPlaylist()) {
                Intent intent = new Intent(audioService.getPreviousAction(), null,
                        Audioplayer_1613007531_13961c0b5f.this, audioService.getClass());
                startService(intent);
            }
            else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (id == R.id.next) {
            if (isPlayingCurrentPlaylist()) {
                Intent intent = new Intent(audioService.getNextAction(), null,
                        Audioplayer_1613007531_13961c0b5f.this, audioService.getClass());
                startService(intent);
            }
            else if (playlist != null) {
                playlist.next(Playlist.Advance.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (id == R.id.indicator_shuffle) {
            // Any mode other than SEQUENTIAL counts as on, so the toggle turns it off.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            else
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        }
        else if (id == R.id.indicator_repeat) {
            // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast naming the
            // new mode.
            Playlist.RepeatMode repeatMode = getRepeatMode();
            switch (repeatMode) {
                case OFF: {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                }
                case ONE_TRACK: {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                }
                case ALL_TRACKS: {
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                }
                default:
                    break;
            }
        }
    }

    private SharedPreferences getPrefs() {
        // Shuffle and repeat preferences live in one private file named from the package plus
        // ".AudioActivity"; the list position uses getPreferences instead.
        return getSharedPreferences(
                "com.ixlerel.dev21732.app674041" + ".AudioActivity",
                Context.MODE_PRIVATE);
    }

    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
        // Updates the service, the local playlist, the indicator and the stored preference in that
        // order; commit writes synchronously, so the next getRepeatMode reads the new value. A
        // null or empty message skips the toast, as the menu options do.
        if (audioService != null)
            audioService.setRepeatMode(repeatMode);
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMessage) {
        // The local playlist is reshuffled each time shuffle is turned on; turning it off only
        // changes the mode field.
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist serviceCurrentPlaylist = null;
        if (audioService != null)
            serviceCurrentPlaylist = audioService.getPlaylist();
        // The service's playlist gets the same mode; with shuffle on it is shuffled only when
        // there is no local playlist or its order differs from the just-shuffled local one, so a
        // list already in the same order is not reordered a second time.
        if (serviceCurrentPlaylist != null) {
            serviceCurrentPlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE &&
                    ((playlist != null) ? serviceCurrentPlaylist.hasSameOrder(playlist) == false : true)) {
                serviceCurrentPlaylist.shuffle();
            }
        }
        updateShuffleIndicator(shuffleMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    private Playlist.RepeatMode getRepeatMode() {
        // loadRepeatMode yields null only when getPrefs does; otherwise the stored name or the
        // default OFF comes back, so the playlist and service fallbacks apply only without
        // preferences.
        Playlist.RepeatMode repeatMode = loadRepeatMode();
        if (repeatMode == null) {
            if (playlist != null)
                repeatMode = playlist.repeatMode;
            else if (audioService != null)
                repeatMode = audioService.getRepeatMode();
            else
                repeatMode = Playlist.RepeatMode.OFF;
        }
        return repeatMode;
    }

    private Playlist.ShuffleMode getShuffleMode() {
        // Same order as for repeat: the stored preference, defaulting to SEQUENTIAL, then the
        // playlist, then the service.
        Playlist.ShuffleMode shuffleMode = loadShuffleMode();
        if (shuffleMode == null) {
            if (playlist != null)
                shuffleMode = playlist.shuffleMode;
            else if (audioService != null)
                shuffleMode = audioService.getShuffleMode();
            else
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return shuffleMode;
    }

    private Playlist.RepeatMode loadRepeatMode() {
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
            return Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        return null;
    }

    private Playlist.ShuffleMode loadShuffleMode() {
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
            return Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        return null;
    }

    private void restoreListPosition() {
        // getPreferences is this activity's own preferences file, separate from getPrefs; a
        // missing entry gives 0, the top of the list.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);

        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(listIndex);
        }
    }

    private void saveListPosition() {
        if (layoutManager != null) {
            // The first fully visible row is saved; NO_POSITION, when no row is fully visible, is
            // saved as 0.
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION)
                listIndex = 0;

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);

                    if (playlist != null) {
                        // The player state name and current index are stored next to the position
                        // under "playerState" and "currentTrack".
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (showShareAction) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept only when a refresh action is needed; a progress request made
        // before the menu existed (startProgressWhenReady) is carried out now.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshAction();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
        if (menuItem != null) {
            SubMenu submenu = menuItem.getSubMenu();
            if (submenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // Any shuffle mode other than SEQUENTIAL checks the "on" option.
                int optionId = (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem submenuItem = submenu.findItem(optionId);
                if (submenuItem != null)
                    submenuItem.setChecked(true);
            }
        }

        menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null) {
            SubMenu submenu = menuItem.getSubMenu();
            if (submenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // repeat_mode_off is preselected so that a mode outside the switch still checks an
                // option.
                int optionId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ALL_TRACKS: {
                        optionId = R.id.repeat_mode_all;
                        break;
                    }
                    case OFF: {
                        optionId = R.id.repeat_mode_off;
                        break;
                    }
                    case ONE_TRACK: {
                        optionId = R.id.repeat_mode_single;
                        break;
                    }
                    default:
                        break;
                }
                MenuItem submenuItem = submenu.findItem(optionId);
                if (submenuItem != null)
                    submenuItem.setChecked(true);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    private boolean isPlayingCurrentPlaylist() {
        // True only with a known service whose playlist isSamePlaylist as the local one; the
        // controls use it to decide between talking to the service and acting on the local
        // playlist.
        return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Items that set result to true count as handled; everything else is passed on to super.
        boolean result = false;

        switch (item.getItemId()) {
            case R.id.refresh: {
                result = true;
                // The scroll position is saved before expansion swaps the adapter's playlist, so
                // refreshPlaylistView can restore it.
                saveListPosition();
                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Audio", "Refresh", "Audioplayer_1613007531_13961c0b5f");
                break;
            }

            case R.id.stop: {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null,
                            Audioplayer_1613007531_13961c0b5f.this, audioService.getClass());
                    startService(intent);
                }
                result = true;
                break;
            }

            case R.id.shuffle_mode_on: {
                // A null message suppresses the toast for menu selections.
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            }

            case R.id.shuffle_mode_off: {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            }

            case R.id.repeat_mode_off: {
                // Repeat options take effect only while a playlist exists.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    result = true;
                }
                break;
            }

            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    result = true;
                }
                break;
            }

            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    result = true;
                }
                break;
            }

            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                result = true;
                break;
            }

            case R.id.share: {
                result = true;

                // With a track in the service, its now-playing text (unless empty or the no_track
                // text) becomes the listening_to message, and a remote item's location is appended
                // after a space. Otherwise the local current item is described by
                // getNowPlayingText.
                String textToShare = "";

                if (audioService != null && audioService.hasTrack()) {
                    String currentTitle = audioService.getNowPlayingText();

                    if (currentTitle != null
                        && currentTitle.length() > 0
                        && currentTitle.equals(getString(R.string.no_track)) == false)
                        textToShare = getString(R.string.listening_to, currentTitle);

                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null) {
                        if (currentItem.isRemote()) {
                            if (textToShare.length() > 0)
                                textToShare += " ";
                            textToShare += currentItem.location;
                        }
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    textToShare = getNowPlayingText(playlist.getCurrentItem());
                }

                // An empty text falls back to the listening_to message with the app name resolved
                // from appNameId.
                if (textToShare.length() == 0) {
                    final String listeningToName = AppInfo.getName(this, appNameId);
                    textToShare = getString(R.string.listening_to, listeningToName);
                }

                // ACTION_SEND with text/plain lets the user pick any app that accepts shared text.
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, textToShare);
                startActivity(intent);

                break;
            }

            default:
                break;
        }

        return result || super.onOptionsItemSelected(item);
    }

    private String getNowPlayingText(AudioItem item) {
        // Builds "title (artist, album, genre)" from the non-empty parts, appends the location for
        // remote items and wraps the result in the listening_to string. Example: title "Song",
        // artist "A", no album, genre "Rock", a local file: "Song (A, Rock)". A null item, or one
        // without title and location, leaves an empty track text inside the wrapper.
        String currentTrackTitle = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artistName = item.artist;
                String albumTitle = item.album;
                String genre = item.genre;

                boolean hasArtist = (artistName != null && artistName.length() > 0);
                boolean hasAlbum = (albumTitle != null && albumTitle.length() > 0);
                boolean hasGenre = (genre != null && genre.length() > 0);

                // No parentheses are added when artist, album and genre are all empty.
                if (hasArtist || hasAlbum || hasGenre) {
                    title += " (";
                    if (hasArtist) {
                        title += artistName;
                        if (hasAlbum) {
                            title += ", " + albumTitle;
                            if (hasGenre) {
                                title += ", " + genre;
                            }
                        }
                        else if (hasGenre) {
                            title += ", " + genre;
                        }

                    }
                    else if (hasAlbum) {
                        title += albumTitle;
                        if (hasGenre) {
                            title += ", " + genre;
                        }
                    }
                    else if (hasGenre) {
                        title += genre;
                    }
                    title += ")";
                }

                // title is non-empty here, so a remote item always gets one space between the
                // title and its location.
                currentTrackTitle = item.isRemote() ? title + ((title.length() > 0) ? " " : "") + item.location : title;
            }
            else {
                // Without a title the location alone is used, when there is one.
                String location = item.location;
                if (location != null && location.length() > 0) {
                    currentTrackTitle = item.location;
                }
            }
        }
        return getString(R.string.listening_to, currentTrackTitle);
    }

    private void doSetRingtone(int trackIndex, int ringtoneType) {
        // Checks, in order, mounted storage, a playlist, a valid index, a non-live item and, for
        // ringtones only, a phone; the first failure shows a toast and returns. Otherwise
        // SetRingtoneService receives the item, the playlist folder and the RingtoneManager type.
        if (isStorageMounted() == false) {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeLabel(ringtoneType)),
                    Toast.LENGTH_LONG)
                    .show();
            return;
        }

        if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        // An invalid index yields null and the "could not get item" toast.
        AudioItem item = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;

        if (item == null) {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }

        if (item.type.isLiveStream()) {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_live_stream, getRingtoneTypeLabel(ringtoneType)),
                    Toast.LENGTH_LONG)
                    .show();
            return;
        }

        // Notification and alarm sounds are still allowed on a device without phone service.
        if (hasPhoneService() == false && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
        }

        Intent intent = new Intent(this, SetRingtoneService.class);
        intent.putExtra("com.ixlerel.dev21732.app674041.SetRingtoneService.AUDIO_ITEM", item);
        intent.putExtra("com.ixlerel.dev21732.app674041.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        intent.putExtra("com.ixlerel.dev21732.app674041.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
        startService(intent);
    }

    private boolean hasPhoneService() {
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as having phone service; only PHONE_TYPE_NONE counts
        // as none.
        return (telephonyManager == null
                || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    private String getRingtoneTypeLabel(int type) {
        // Maps the three RingtoneManager types to labels for the toasts; any other value throws
        // IllegalArgumentException, and the callers here pass only TYPE_RINGTONE,
        // TYPE_NOTIFICATION or TYPE_ALARM.
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
        }
        throw new IllegalArgumentException("Invalid type: " + type);
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        // Builds the per-row menu: the group id picks the action in onContextItemSelected (6 track
        // info, 1 ringtone, 2 notification sound, 3 alarm sound, 4 share) and the item id carries
        // the row position.
        if (playlist == null) {
            return;
        }

        if (playlist.isValidIndex(position) == false) {
            return;
        }

        AudioItem audioItem = playlist.getItem(position);

        // The track info entry needs an item at that row; without one only a generic header is
        // set.
        if (audioItem != null) {
            menu.setHeaderTitle(audioItem.title);
            menu.add(6, position, 0, R.string.audio_context_menu_track_info);
        }
        else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        if (ringtoneAllowed && hasPhoneService()) {
            menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
        }

        if (notificationAllowed) {
            menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
        }

        if (alarmAllowed) {
            menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
        }

        if (shareAllowed) {
            menu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The group id picks the action and the item id is the playlist position. Handled groups
        // return true; other groups, or an id of -1, go to super.
        int id = item.getItemId();
        if (id != -1) {
            switch (item.getGroupId()) {
                case 1: {
                    /*
                     * Ringtone:
                     */
                    if (ringtoneAllowed) {
                        // For the three sound types, access to system settings comes first:
                        // without it the user is sent to the settings screen and onActivityResult
                        // resumes; with it the storage permission is checked next.
                        if (canWriteSettings()) {
                            ensureStoragePermission(1, id);
                        }
                        else {
                            requestWriteSettingsAccess(1, id);
                        }
                    }
                    break;
                }
                case 2: {
                    /*
                     * Notification:
                     */
                    if (notificationAllowed) {
                        if (canWriteSettings()) {
                            ensureStoragePermission(2, id);
                        }
                        else {
                            requestWriteSettingsAccess(2, id);
                        }
                    }
                    break;
                }
                case 3: {
                    /*
                     * Alarm:
                     */
                    if (alarmAllowed) {
                        if (canWriteSettings()) {
                            ensureStoragePermission(3, id);
                        }
                        else {
                            requestWriteSettingsAccess(3, id);
                        }
                    }
                    break;
                }
                case 4: { // share
                    if (shareAllowed) {
                        Intent intent = null;

                        if (playlist != null) {
                            // The row's item is looked up by position and described with
                            // getNowPlayingText for sharing.
                            AudioItem selectedTrack = playlist.getItem(id);
                            if (selectedTrack != null) {
                                String textToShare = getNowPlayingText(selectedTrack);

                                if (textToShare.length() == 0) {
                                    final String listeningToName = AppInfo.getName(this, appNameId);
                                    textToShare = getString(R.string.listening_to, listeningToName);
                                }

                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, textToShare);
                            }
                            else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        }
                        else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;
                }
                case 6: {
                    if (playlist != null) {
                        AudioItem selectedTrack = playlist.getItem(id);
                        if (selectedTrack != null) {
                            // The item is stored before showDialog(3) because onPrepareDialog
                            // reads pendingTrackItem to pick and start the metadata task.
                            pendingTrackItem = selectedTrack;
                            showDialog(3);
                        }
                    }
                    break;
                }

                case 11: {
                    /*
                     * Download and play when done:
                     */
                    if (playlist != null) {
                        AudioItem selectedTrack = playlist.getItem(id);
                        if (selectedTrack != null
                                && selectedTrack.isDownloadable()
                                && selectedTrack.type.isLiveStream() == false) {
                            // Each PendingIntent gets its own request code from IdGenerator, since
                            // PendingIntents whose intents differ only in extras and share a
                            // request code are treated as the same one.
                            int requestCode = IdGenerator.next();

                            String trackName = selectedTrack.title;
                            // The play intent carries the track index, player type, playlist id,
                            // manager prefix and, when present, the title; it is wrapped in a
                            // PendingIntent and handed over with the download request.
                            Intent pendingPlayIntent = new Intent("com.ixlerel.dev21732.app674041.audio.action.PLAY", null, this, AudioService.class);
                            pendingPlayIntent.putExtra("com.ixlerel.dev21732.app674041.extra.TRACK_INDEX", id);
                            pendingPlayIntent.putExtra("com.ixlerel.dev21732.app674041.extra.PLAYER_TYPE", 0);
                            if (playlist != null) {
                                pendingPlayIntent.putExtra("com.ixlerel.dev21732.app674041.extra.PLAYLIST_ID", playlist.playlistId);
                            }

                            pendingPlayIntent.putExtra("com.ixlerel.dev21732.app674041.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audioplayer_1613007531_13961c0b5f_PlaylistManager.getPrefix());
                            if (trackName != null && !trackName.isEmpty())
                                pendingPlayIntent.putExtra("com.ixlerel.dev21732.app674041.extra.TITLE", trackName);
                            // A PendingIntent that loads the saved playlist file travels inside
                            // the play intent as well.
                            Intent pendingPlaylistIntent = Audioplayer_1613007531_13961c0b5f_PlaylistManager.createLoadIntent(this, "Audioplayer_1613007531_13961c0b5f_playlist.json");
                            PendingIntent pendingLoadIntent = PendingIntent.getService(this, IdGenerator.next(), pendingPlaylistIntent, 0);
                            pendingPlayIntent.putExtra("com.ixlerel.dev21732.app674041.extra.PLAYLIST_LOAD_INTENT", pendingLoadIntent);
                            PendingIntent autoPlayIntent = PendingIntent.getService(this, requestCode, pendingPlayIntent, 0);
                            if (autoPlayIntent != null) {
                                // With the cache service known it is called directly; otherwise
                                // the same download is requested by a DOWNLOAD intent carrying the
                                // AUTOPLAY flag and the PendingIntent.
                                if (audioCacheService != null) {
                                    audioCacheService.startDownload(selectedTrack.location, false, true, autoPlayIntent);
                                }
                                else {
                                    Intent intent = new Intent("com.ixlerel.dev21732.app674041.AudioCache.action.DOWNLOAD", null,
                                            getApplicationContext(),
                                            AudioCacheService.class);
                                    intent.putExtra("com.ixlerel.dev21732.app674041.extra.FROM_URI", selectedTrack.location);
                                    intent.putExtra("com.ixlerel.dev21732.app674041.extra.AUTOPLAY", true);
                                    intent.putExtra("com.ixlerel.dev21732.app674041.extra.AUTOPLAY_INTENT", autoPlayIntent);
                                    startService(intent);
                                }
                                getEventName();
                                getActivityTitleForAnalytics();
                                Analytics.logEvent("Audio", "Play", "Audioplayer_1613007531_13961c0b5f");
                            }
                            else {
                                // A null PendingIntent leaves the download unrequested and shows
                                // an error instead.
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                }

                case 12: {
                    /*
                     * Download:
                     */
                    if (playlist != null) {
                        AudioItem selectedTrack = playlist.getItem(id);
                        // Plain download: the same checks as above, with AUTOPLAY false and no
                        // PendingIntent.
                        if (selectedTrack != null
                                && selectedTrack.isDownloadable()
                                && selectedTrack.type.isLiveStream() == false) {
                            if (audioCacheService != null) {
                                audioCacheService.download(selectedTrack.location);
                            }
                            else {
                                Intent intent = new Intent("com.ixlerel.dev21732.app674041.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                intent.putExtra("com.ixlerel.dev21732.app674041.extra.FROM_URI", selectedTrack.location);
                                intent.putExtra("com.ixlerel.dev21732.app674041.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;
                }

                case 13: {
                    /*
                     * Cancel download:
                     */
                    if (playlist != null && audioCacheService != null) {
                        AudioItem selectedTrack = playlist.getItem(id);
                        if (selectedTrack != null) {
                            audioCacheService.cancelDownload(selectedTrack.location);
                        }
                    }
                    break;
                }

                case 14: {
                    /*
                     * Stream:
                     */
                    playTrackAt(id);
                    getEventName();
                    getActivityTitleForAnalytics();
                    Analytics.logEvent("Audio", "Play", "Audioplayer_1613007531_13961c0b5f");
                    break;
                }

                case 15: {
                    /*
                     * Play:
                     */
                    playTrackAt(id);
                    getEventName();
                    getActivityTitleForAnalytics();
                    Analytics.logEvent("Audio", "Play", "Audioplayer_1613007531_13961c0b5f");
                    break;
                }

                case 16: {
                    /*
                     * Pause:
                     */
                    if (audioService != null && playlist != null
                            && playlist.isSamePlaylist(audioService.getPlaylist())
                            && playlist.isCurrentIndex(id) == true) {
                        audioService.sourceType = 0;
                        audioService.setRestoring(false);
                        Intent intent = new Intent(audioService.getPauseAction(), null,
                                Audioplayer_1613007531_13961c0b5f.this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                }

                case 17: {
                    /*
                     * Stop:
                     */
                    if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist())
                        && playlist.isCurrentIndex(id) == true) {
                        audioService.sourceType = 0;
                        audioService.setRestoring(false);
                        Intent intent = new Intent(audioService.getStopAction(), null,
                                Audioplayer_1613007531_13961c0b5f.this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                }

                case 18: {
                    /*
                     * Reset progress to start from beginning:
                     */
                    boolean changed = false;

                    // On the playing row the service seeks to 0 and the stored progress is zeroed;
                    // on any other row only the cache's stored progress is reset, which needs the
                    // cache service. The list is redrawn only when something changed.
                    if (audioService != null
                        && playlist != null) {
                        if (playlist.isSamePlaylist(audioService.getPlaylist())
                                && playlist.isCurrentIndex(id) == true) {
                            audioService.sourceType = 0;
                            audioService.setRestoring(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setEntryProgress(playlist.getEntryKey(id), 0);
                            }
                            changed = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setEntryProgress(playlist.getEntryKey(id), 0);
                            changed = true;
                        }

                        if (changed) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                }

                case 19: {
                    /*
                     * Remove cache
                     */
                    if (playlist != null) {
                        // Removes the cached copy of the row's track, directly through the service
                        // or with a DELETE intent.
                        AudioItem selectedTrack = playlist.getItem(id);
                        if (selectedTrack != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteCache(selectedTrack.location);
                            }
                            else {
                                Intent intent = new Intent("com.ixlerel.dev21732.app674041.AudioCache.action.DELETE", null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                intent.putExtra("com.ixlerel.dev21732.app674041.extra.FROM_URI", selectedTrack.location);
                                startService(intent);
                            }
                        }
                    }
                    break;
                }
                default:
                    return super.onContextItemSelected(item);

            }
            return true;
        }
        return super.onContextItemSelected(item);
    }

    private void ensureStoragePermission(int ringtoneType, int trackIndex) {
        int permissionCheck;
        // Stores the request, then checks WRITE_EXTERNAL_STORAGE. The sound type (1 to 3) doubles
        // as the permission request code, so onRequestPermissionsResult knows which sound was
        // asked for.
        pendingRingtoneType = ringtoneType;
        pendingTrackIndex = trackIndex;

        permissionCheck = ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            // When the system suggests a rationale, a dialog explains the need; OK asks for the
            // permission again, while cancel or dismissing drops the pending request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                // Request WRITE_EXTERNAL_STORAGE again:
                                ActivityCompat.requestPermissions(Audioplayer_1613007531_13961c0b5f.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRingtoneType);
                                break;
                            }
                            case DialogInterface.BUTTON_NEGATIVE:
                            default: {
                                pendingRingtoneType = -1;
                                pendingTrackIndex = -1;
                                break;
                            }
                        }
                    }
                };

                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRingtoneType = -1;
                        pendingTrackIndex = -1;
                    }
                };

                showPermissionDialog(getString(R.string.file_save_permission_request), listener, cancelListener);
            }
            else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        ringtoneType);
            }
            return;
        }
        // Permission already granted: process the request immediately.
        switch (ringtoneType) {
            case 1:
                doSetRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                doSetRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                doSetRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        pendingRingtoneType = -1;
        pendingTrackIndex = -1;
    }

    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Request codes 1 to 3 are the sound types from ensureStoragePermission, and the track
        // comes from pendingTrackIndex. A denied or empty result sets nothing.
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    doSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }

            case 2: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    doSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }

            case 3: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    doSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }
        // The pending request is cleared after every result, including codes handed to super.
        pendingRingtoneType = -1;
        pendingTrackIndex = -1;
    }

    private void requestWriteSettingsAccess(int ringtoneType, int trackIndex) {
        // Keeps the request while a dialog explains that write access to system settings is
        // needed; cancel or dismissing clears it.
        pendingRingtoneType = ringtoneType;
        pendingTrackIndex = trackIndex;

        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        String packageName = "com.ixlerel.dev21732.app674041";
                        // Open the system screen for granting WRITE_SETTINGS:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The "package:" URI opens the write-settings screen for this package;
                        // request code 50 brings the answer back to onActivityResult.
                        intent.setData(Uri.parse("package:" + packageName));
                        startActivityForResult(intent, 50);
                        break;
                    }

                    case DialogInterface.BUTTON_NEGATIVE:
                    default: {
                        pendingRingtoneType = -1;
                        pendingTrackIndex = -1;
                        break;
                    }
                }
            }
        };

        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRingtoneType = -1;
                pendingTrackIndex = -1;
            }
        };

        showPermissionDialog(getString(R.string.write_settings_permission_request), listener, cancelListener);
    }

    private boolean canWriteSettings() {
        boolean canWrite = true;

        // Settings.System.canWrite exists from API level 23 (M); older versions are treated as
        // allowed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }

        return canWrite;
    }

    /**
     * True while the track info dialog is wanted; set by loadTrackMetadata, cleared by the
     * dialog's OK and cancel, and saved in the instance state.
     */
    boolean showingTrackInfo;
    /**
     * Receives the result of a metadata fetch for item. On the main thread it removes progress
     * dialog 3, fills the track info texts and shows dialog 2; a real result adds the song title
     * and stream statistics, otherwise only the item's own title and description are shown.
     */
    void loadTrackMetadata(AudioItem item, final ItemResult result) {
        // Cleared at once because the fetch is over, so a recreation no longer treats it as
        // running.
        metadataTask = null;
        pendingTrackItem = null;

        if (mainHandler != null) {
            final AudioItem metadataItem = item;
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);

                    // ItemResult.empty() is compared by reference, so only that instance counts as
                    // no result.
                    if (result != null && result != ItemResult.empty()) {
                        final String newline = System.getProperty("line.separator");

                        if (result.getSongTitle().length() > 0) {
                            // Example: item title "Radio One" and song title "Live Set" give
                            // "Radio One", an empty line, then "Live Set".
                            trackInfoTitle = metadataItem.title + newline + newline + result.getSongTitle();
                        }
                        else {
                            trackInfoTitle = metadataItem.title;
                        }

                        // The stream block lists, one per line, online or offline (a non-zero
                        // status counts as online), current and unique listeners, peak listeners,
                        // maximum listeners and bitrate, each through a formatted string resource.
                        trackInfoShoutcast = getString(result.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
                        trackInfoShoutcast += newline;
                        trackInfoShoutcast += getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners);
                        trackInfoShoutcast += newline;
                        trackInfoShoutcast += getString(R.string.metadata_peak_listeners, result.peakListeners);
                        trackInfoShoutcast += newline;
                        trackInfoShoutcast += getString(R.string.metadata_max_listeners, result.maxListeners);
                        trackInfoShoutcast += newline;
                        trackInfoShoutcast += getString(R.string.metadata_bitrate, result.bitrate);
                    }
                    else {
                        trackInfoTitle = metadataItem.title;
                        trackInfoShoutcast = "";
                    }

                    // Artist, album and year are emptied, so refreshTrackInfoViews hides their
                    // sections.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = metadataItem.description;
                    trackInfoScrollY = 0;

                    // Set before showDialog(2) because refreshTrackInfoViews, run from
                    // onPrepareDialog, fills the view only while this is true.
                    showingTrackInfo = true;
                    showDialog(2);

                    isNotLastBadUrl(metadataItem.location);
                }
            });
        }
    }

    /**
     * True for a non-null location that differs from lastBadStatusUrl. A repeated location skips
     * the network fetch.
     */
    private boolean isNotLastBadUrl(String url) {
        return (url != null) && !url.equals(lastBadStatusUrl);
    }

    void clearTrackInfo() {
        // Empties every track info text and resets the scroll offset.
        trackInfoTitle = "";
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoShoutcast = "";
        trackInfoDescription = "";
        trackInfoScrollY = 0;
    }

    /**
     * Makes sure the track info view exists, so it can be filled before dialog 2 is shown.
     */
    void showTrackInfoPanel() {
        // Inflated once and reused by every later dialog 2; the null parent leaves sizing to the
        // dialog that hosts it.
        if (trackInfoView == null) {
            LayoutInflater inflater = LayoutInflater.from(this);
            trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Dialog 2 shows the track info view with an OK button; dialog 3 is an indeterminate
        // "getting track info" progress. Dialogs created here are kept by the activity, which is
        // why removeDialog(3) follows each fetch.
        Dialog dialog = null;

        switch(id) {
            case 2: {
                showTrackInfoPanel();
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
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
            }

            case 3: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling the progress dialog cancels the running fetch and drops the
                        // pending item; with no task running nothing is cleared.
                        if (metadataTask != null) {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            pendingTrackItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            }

            default: {
                dialog = super.onCreateDialog(id);
                break;
            }
        }
        return dialog;
    }

    void refreshTrackInfoViews() {
        // Runs only while the dialog is wanted and its view exists. Each section's heading,
        // divider and text are shown for a non-empty text and set to GONE otherwise, so empty
        // fields leave no gap; an empty title shows track_has_no_title.
        if (showingTrackInfo && trackInfoView != null) {
            TextView tv = (TextView)trackInfoView.findViewById(R.id.title_text);
            if (tv != null) {
                if (trackInfoTitle != null && trackInfoTitle.length() > 0)
                    tv.setText(trackInfoTitle);
                else
                    tv.setText(getString(R.string.track_has_no_title));
            }

            View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
            View artistLine = trackInfoView.findViewById(R.id.artist_line);
            tv = (TextView)trackInfoView.findViewById(R.id.artist_text);
            if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                if (artistHeading != null)
                    artistHeading.setVisibility(View.VISIBLE);
                if (artistLine != null)
                    artistLine.setVisibility(View.VISIBLE);
                if (tv != null) {
                    tv.setText(trackInfoArtist);
                    tv.setVisibility(View.VISIBLE);
                }
            }
            else {
                if (artistHeading != null)
                    artistHeading.setVisibility(View.GONE);
                if (artistLine != null)
                    artistLine.setVisibility(View.GONE);
                if (tv != null) {
                    tv.setVisibility(View.GONE);
                }
            }

            View albumHeading = trackInfoView.findViewById(R.id.album_heading);
            View albumLine = trackInfoView.findViewById(R.id.album_line);
            tv = (TextView)trackInfoView.findViewById(R.id.album_text);
            if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                if (albumHeading != null)
                    albumHeading.setVisibility(View.VISIBLE);
                if (albumLine != null)
                    albumLine.setVisibility(View.VISIBLE);
                if (tv != null) {
                    tv.setText(trackInfoAlbum);
                    tv.setVisibility(View.VISIBLE);
                }
            }
            else {
                if (albumHeading != null)
                    albumHeading.setVisibility(View.GONE);
                if (albumLine != null)
                    albumLine.setVisibility(View.GONE);
                if (tv != null) {
                    tv.setVisibility(View.GONE);
                }
            }

            View yearHeading = trackInfoView.findViewById(R.id.year_heading);
            View yearLine = trackInfoView.findViewById(R.id.year_line);
            tv = (TextView)trackInfoView.findViewById(R.id.year_text);
            if (trackInfoYear != null && trackInfoYear.length() > 0) {
                if (yearHeading != null)
                    yearHeading.setVisibility(View.VISIBLE);
                if (yearLine != null)
                    yearLine.setVisibility(View.VISIBLE);
                if (tv != null) {
                    tv.setText(trackInfoYear);
                    tv.setVisibility(View.VISIBLE);
                }
            }
            else {
                if (yearHeading != null)
                    yearHeading.setVisibility(View.GONE);
                if (yearLine != null)
                    yearLine.setVisibility(View.GONE);
                if (tv != null) {
                    tv.setVisibility(View.GONE);
                }
            }

            View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
            View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
            tv = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
            if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                if (shoutcastHeading != null)
                    shoutcastHeading.setVisibility(View.VISIBLE);
                if (shoutcastLine != null)
                    shoutcastLine.setVisibility(View.VISIBLE);
                if (tv != null) {
                    tv.setText(trackInfoShoutcast);
                    tv.setVisibility(View.VISIBLE);
                }
            }
            else {
                if (shoutcastHeading != null)
                    shoutcastHeading.setVisibility(View.GONE);
                if (shoutcastLine != null)
                    shoutcastLine.setVisibility(View.GONE);
                if (tv != null) {
                    tv.setVisibility(View.GONE);
                }
            }

            View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
            View descriptionLine = trackInfoView.findViewById(R.id.description_line);
            tv = (TextView)trackInfoView.findViewById(R.id.description_text);
            if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                if (descriptionHeading != null)
                    descriptionHeading.setVisibility(View.VISIBLE);
                if (descriptionLine != null)
                    descriptionLine.setVisibility(View.VISIBLE);
                if (tv != null) {
                    tv.setText(trackInfoDescription);
                    tv.setVisibility(View.VISIBLE);

                    final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        // The scroll is restored in a posted runnable so it runs after the new
                        // description has been laid out; scrolling earlier would be limited by the
                        // old content height.
                        scrollView.post(new Runnable() {
                            @Override
                            public void run() {
                                scrollView.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }
                }
            }
            else {
                if (descriptionHeading != null)
                    descriptionHeading.setVisibility(View.GONE);
                if (descriptionLine != null)
                    descriptionLine.setVisibility(View.GONE);
                if (tv != null) {
                    tv.setVisibility(View.GONE);
                }
            }
        }
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // Runs on every showDialog call, even for a kept dialog: dialog 2 gets its views filled
        // and dialog 3 starts a metadata fetch for pendingTrackItem.
        super.onPrepareDialog(id, dialog);

        if (id == 2) {
            refreshTrackInfoViews();
        }
        else if (id == 3) {
            AudioItem trackItem = pendingTrackItem;
            // Without an item there is nothing to fetch; TrackInfoErrorRunnable is posted to the
            // main thread instead.
            if (trackItem == null) {
                if (mainHandler != null) {
                    mainHandler.post(new TrackInfoErrorRunnable(this));
                }
                return;
            }

            // A live stream is queried over the network by RemoteTrackTask unless its location
            // equals lastBadStatusUrl, in which case TrackInfoFallback is posted and no task runs.
            if (trackItem.type.isLiveStream()) {
                if (isNotLastBadUrl(trackItem.location)) {
                    pendingTrackItem = trackItem;
                    MetadataLoadCallback loadCallback = new MetadataLoadCallback(this, trackItem);
                    RemoteTrackTask trackTask = new RemoteTrackTask(loadCallback);
                    metadataTask = trackTask;
                    trackTask.execute(new String[]{trackItem.location});
                }
                else {
                    metadataTask = null;
                    pendingTrackItem = null;
                    mainHandler.post(new TrackInfoFallback(this, trackItem));
                }
            }
            else {
                pendingTrackItem = trackItem;
                TrackInfoLoadedCallback loadCallback = new TrackInfoLoadedCallback(this, trackItem);
                // Asset tracks are opened from the app's assets and read by AssetInfoTask; any
                // other track is read by FileInfoTask from its location. Both report to
                // TrackInfoLoadedCallback.
                if (trackItem.isAsset()) {
                    AssetInfoTask assetTask = new AssetInfoTask(loadCallback);
                    metadataTask = assetTask;

                    try {
                        String assetPath = trackItem.location;
                        // Example: folder "Audioplayer_1613007531_13961c0b5f/playlist_2" and
                        // location "intro.mp3" give
                        // "Audioplayer_1613007531_13961c0b5f/playlist_2/intro.mp3"; an empty
                        // folder leaves the location as it is.
                        if (playlist != null && playlist.folder != null && !"".equals(playlist.folder))
                            assetPath = playlist.folder + '/' + trackItem.location;
                        // openFd throws IOException when the asset is missing or stored
                        // compressed.
                        AssetFileDescriptor assetFileDescriptor = getAssets().openFd(assetPath);
                        assetTask.execute(new AssetFileDescriptor[]{assetFileDescriptor});
                    }
                    catch (IOException e) {
                        // On failure the fetch state is cleared, and the posted runnable closes
                        // the progress dialog and reports the missing audio file.
                        e.printStackTrace();
                        metadataTask = null;
                        pendingTrackItem = null;

                        if (mainHandler != null) {
                            mainHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    removeDialog(3);
                                    Toast.makeText(Audioplayer_1613007531_13961c0b5f.this, R.string.error_missing_audio_file, Toast.LENGTH_LONG).show();
                                }
                            });
                        }
                    }
                }
                else {
                    FileInfoTask fileTask = new FileInfoTask(loadCallback);
                    metadataTask = fileTask;
                    fileTask.execute(new String[]{trackItem.location});
                }
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Code 50 returns from the write-settings screen; if access is now granted and a request
        // is pending, the flow continues with the storage permission, otherwise the request is
        // dropped. Every result also reaches super.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRingtoneType != -1
                        && pendingTrackIndex != -1) {
                    ensureStoragePermission(pendingRingtoneType, pendingTrackIndex);
                }
            }
            else {
                pendingRingtoneType = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    private void savePlaylist() {
        // Publishes the local playlist to the manager's static slot before starting SAVE with the
        // JSON file name, so the manager finds the list it is asked to save.
        Intent saveIntent = new Intent("com.ixlerel.dev21732.app674041.Audioplayer_1613007531_13961c0b5f.PlaylistManager.action.SAVE", null,
                Audioplayer_1613007531_13961c0b5f.this, Audioplayer_1613007531_13961c0b5f_PlaylistManager.class);
        saveIntent.putExtra("com.ixlerel.dev21732.app674041.PlaylistManager.extra.FILENAME", "Audioplayer_1613007531_13961c0b5f_playlist.json");
        Audioplayer_1613007531_13961c0b5f_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    private void requestPlaylistLoad(long maxAgeMilliseconds) {
        // Asks the manager to load the JSON file; maxAgeMilliseconds is passed through unchanged,
        // and the answer comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
        Intent loadIntent = new Intent("com.ixlerel.dev21732.app674041.Audioplayer_1613007531_13961c0b5f.PlaylistManager.action.LOAD", null,
                Audioplayer_1613007531_13961c0b5f.this, Audioplayer_1613007531_13961c0b5f_PlaylistManager.class);
        loadIntent.putExtra("com.ixlerel.dev21732.app674041.PlaylistManager.extra.FILENAME", "Audioplayer_1613007531_13961c0b5f_playlist.json");
        loadIntent.putExtra("com.ixlerel.dev21732.app674041.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
        startService(loadIntent);
    }

    private static boolean isStorageMounted() {
        // Only the MEDIA_MOUNTED state counts; a read-only mount does not.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    private boolean cachedFileExists(String fileName) {
        // Needs the cache service and a non-empty name; the service maps the name to a path, which
        // is then checked on disk.
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    private void setPlayButtonsVisible(boolean visible) {
        // visible means playing: the pause button shows and play hides. It is forced to false
        // unless the service plays this playlist, so this screen offers play while another
        // playlist is playing; when both buttons exist exactly one of them is visible.
        visible = visible && isPlayingCurrentPlaylist();

        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null) {
            if (visible)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }

        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null) {
            if (visible)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        // SHUFFLE only recolors the current image in the active color; SEQUENTIAL and any other
        // mode reset the icon and use the inactive color.
        ImageButton imageButton = (ImageButton)findViewById(R.id.indicator_shuffle);

        if (imageButton == null)
            return;

        switch (shuffleMode) {
            case SEQUENTIAL: {
                imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                imageButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                break;
            }
            case SHUFFLE: {
                imageButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                break;
            }
            default: {
                imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                imageButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                break;
            }
        }
    }

    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        // ONE_TRACK switches to the repeat-one icon in the active color; ALL_TRACKS uses the plain
        // icon in the active color and OFF the plain icon in the inactive color.
        ImageView imageView = (ImageView)findViewById(R.id.indicator_repeat);

        if (imageView == null) {
            return;
        }

        switch (repeatMode) {
            case OFF: {
                imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                break;
            }
            case ONE_TRACK: {
                imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                break;
            }
            case ALL_TRACKS: {
                imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                break;
            }
            default: {
                imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                break;
            }
        }
    }

    private void showToast(String message) {
        // One Toast is reused, so quick repeated changes update the message shown instead of
        // queuing a toast for each.
        if (message == null || message.length() == 0)
            return;

        if (toast == null)
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        if (toast != null) {
            toast.setText(message);
            toast.show();
        }
    }

    private void setTotalTime(String timeText) {
        // Finds the view on first use and keeps it.
        if (totalTimeView == null)
            totalTimeView = (TextView)findViewById(R.id.time_total);
        if (totalTimeView != null)
            totalTimeView.setText(timeText);
    }

    private void setCurrentTime(String timeText) {
        if (currentTimeView == null)
            currentTimeView = (TextView)findViewById(R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setText(timeText);
    }

    private void setTrackTitle(String titleText) {
        // statusText is updated first, so the text is remembered even when the title view is not
        // available.
        statusText = titleText;
        if (trackTitleView == null)
            trackTitleView = (TextView)findViewById(R.id.track_title);
        if (trackTitleView != null)
            trackTitleView.setText(titleText);
    }

    private void startBlink() {
        // BlinkTimer drives the blink Runnable defined with the field.
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }

    private void stopBlink() {
        if (blinkTimer != null) {
            // The timer is stopped only when the time view exists; the view is then forced visible
            // because the last tick may have left it hidden.
            if (currentTimeView != null) {
                blinkTimer.stop();
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }

    private void showRefreshAction() {
        // Expands the refresh item's action view to show progress. Until onCreateOptionsMenu has
        // captured the item, startProgressWhenReady records the request instead; the flag is also
        // saved across recreation.
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        }
        else {
            startProgressWhenReady = true;
        }
    }

    private void hideRefreshAction() {
        // Collapses the progress view if the item exists and drops any deferred request.
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    private void refreshPlayerState() {
        // The seek bar is looked up on every call because onStop clears the field.
        seekBar = (SeekBar)findViewById(R.id.seekbar);

        if (seekBar == null)
            return;

        if (audioService != null && isPlayingCurrentPlaylist()) {
            seekBar.setEnabled(true);

            if (audioService.hasTrack()) {
                // The seek bar range is the track duration reported by the service; positions use
                // the same units and are shown through TimeFormat.
                seekBar.setMax(audioService.getDuration());

                // The service's title replaces the shown one only when nothing is shown or it is
                // the no_track text, so a restored status or error text stays.
                if (trackTitleView == null || statusText == null
                        || statusText.equals(getString(R.string.no_track))) {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                int seekPosition = audioService.getCurrentPosition();
                // -1 from the service means no position and is shown as 0:00.
                if (seekPosition != -1) {
                    seekBar.setProgress(seekPosition);
                    final String timeString = TimeFormat.format(seekPosition);
                    setCurrentTime(timeString);
                }
                else {
                    seekBar.setProgress(0);
                    setCurrentTime("0:00");
                }

                final int duration = audioService.getDuration();
                if (duration != -1) {
                    final String durationString = TimeFormat.format(duration);
                    setTotalTime(durationString);
                }
                else {
                    setTotalTime("0:00");
                }

                if (audioService.isPlaying()) {
                    // While playing, progressUpdater is posted to run on the seek bar's thread
                    // after 1000 ms and then keeps re-posting itself.
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
            else {
                seekBar.setProgress(0);
            }

            // A new listener is set on each refresh. Only user drags change anything; they seek
            // only while the service plays this playlist, but the time text follows the thumb
            // either way.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    if (fromUser && audioService != null) {
                        if (isPlayingCurrentPlaylist())
                            audioService.seekTo(progress);
                        final String timeString = TimeFormat.format(progress);
                        setCurrentTime(timeString);
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }
            });

            // Pause shows while the service is playing, play otherwise.
            setPlayButtonsVisible(audioService.isPlaying());
        }
        else {
            // Without a service playing this playlist the seek bar is disabled and reset, the
            // times read 0:00, the title shows no_track, blinking stops and the list is redrawn.
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            setPlayButtonsVisible(false);
            setCurrentTime("0:00");
            setTotalTime("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopBlink();

            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null)
                adapter.notifyDataSetChanged();
        }
    }

    private void playTrackAt(int playlistIndex) {
        // Moves the local cursor to playlistIndex; then, only if the adapter has an item there and
        // a service is known, hands the playlist over and sends the play action with that index.
        if (playlist != null)
            playlist.setCurrentIndex(playlistIndex);

        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(playlistIndex) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.sourceType = 0;
            audioService.setRestoring(false);

            final Intent intent = new Intent(audioService.getPlayAction(), null,
                    Audioplayer_1613007531_13961c0b5f.this, audioService.getClass());
            intent.putExtra("com.ixlerel.dev21732.app674041.extra.TRACK_INDEX", playlistIndex);
            startService(intent);

            // Nulling the title view makes the next setTrackTitle look it up again.
            trackTitleView = null;
            // A known service without a live binding is bound again with the play intent, and
            // onServiceConnected refreshes the controls; with a binding in place they are
            // refreshed at once.
            if (serviceBound == false) {
                bindPending = true;
                bindService(intent, playerConnection, BIND_AUTO_CREATE);
            }
            else {
                refreshPlayerState();
            }
        }
    }

    private Runnable progressUpdater = new Runnable() {
        // Updates the seek bar and time each second while the service is playing; it stops
        // re-posting once playback stops, and does nothing once the seek bar or the service is
        // gone.
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int seekPosition = audioService.getCurrentPosition();
                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        final String timeString = TimeFormat.format(seekPosition);
                        setCurrentTime(timeString);
                    }
                    else {
                        seekBar.setProgress(seekPosition);
                        setCurrentTime("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    // Checks the cached files and playback state of each track and updates the cache entry states:
    final class PlaylistCacheTask extends AsyncTask<Void, Void, Boolean> {
        /**
         * Must be set before execute; doInBackground reads the activity's playlist and services
         * from the background thread.
         */
        Audioplayer_1613007531_13961c0b5f activity;

        @Override
        protected Boolean doInBackground(Void... params) {
            // Becomes true when any cache entry is changed, which onPostExecute uses to redraw the
            // list; each loop stops early once the task is cancelled.
            boolean changed = false;

            if (activity.playlist != null && activity.audioCacheService != null) {
                // With file checks off no cached file is trusted to exist: cached entries lose
                // their flag and downloaded ones fall back to NONE.
                boolean checkFiles = NetworkUtil.isCacheEnabled();
                boolean queueDownloads = NetworkUtil.canQueueDownloads();

                if (activity.audioService != null) {
                    boolean serviceUsingOurPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service plays another playlist, an empty item stands in so that no
                    // row matches as the current one.
                    AudioItem currentItem = serviceUsingOurPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    for (int i = 0, len = activity.playlist.size(); i < len && isCancelled() == false; i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem == null) {
                            continue;
                        }
                        String audioItemLocation = audioItem.location;
                        boolean isCurrentItem = audioItem.isSameTrack(currentItem);
                        if (activity.audioCacheService.isDownloaded(audioItemLocation)) {
                            CacheItem cacheItem = activity.audioCacheService.getCacheItem(audioItemLocation);
                            if (cacheItem.cached) {
                                // A cached entry whose file is missing, or any cached entry while
                                // file checks are off, loses its cached flag.
                                if ((checkFiles && activity.cachedFileExists(cacheItem.fileName)) == false) {
                                    // The cached file is gone:
                                    activity.audioCacheService.setEntryFlag(audioItemLocation, false);
                                    changed = true;
                                }
                            }
                            else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                if (checkFiles && activity.cachedFileExists(cacheItem.fileName)) {
                                    activity.audioCacheService.setEntryFlag(audioItemLocation, true);
                                }
                                else {
                                    activity.audioCacheService.setEntryState(audioItemLocation, CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }
                            CacheItem.CacheState cacheState = cacheItem.state;
                            // Queued entries start downloading when downloads may be queued,
                            // except live streams and items that are not downloadable.
                            if (queueDownloads && cacheState == CacheItem.CacheState.QUEUED) {
                                if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                    activity.audioCacheService.download(audioItem.location);
                                }
                            }
                            else if ((cacheState == CacheItem.CacheState.PLAYING
                                    || cacheState == CacheItem.CacheState.STREAMING)
                                    && (!serviceUsingOurPlaylist || !isCurrentItem)) {
                                activity.audioCacheService.setEntryState(audioItemLocation, CacheItem.CacheState.STOPPED);
                                changed = true;
                            }
                        }
                        // The current row takes its state from the service: STREAMING or PLAYING
                        // while playing, PAUSED while paused; a stopped service leaves the entry
                        // as it is and counts no change.
                        if (serviceUsingOurPlaylist && isCurrentItem) {
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    activity.audioCacheService.setEntryState(audioItemLocation, CacheItem.CacheState.STREAMING);
                                }
                                else {
                                    activity.audioCacheService.setEntryState(audioItemLocation, CacheItem.CacheState.PLAYING);
                                }
                            }
                            else {
                                if (!activity.audioService.isPaused()) {
                                    continue;
                                }
                                activity.audioCacheService.setEntryState(audioItemLocation, CacheItem.CacheState.PAUSED);
                            }
                            changed = true;
                        }
                    }
                }
                else {
                    // Without a service only the file checks run; playback states are left
                    // unchanged.
                    for (int i = 0, len = activity.playlist.size(); i < len && isCancelled() == false; i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem == null) {
                            continue;
                        }
                        String audioItemLocation = audioItem.location;
                        if (activity.audioCacheService.isDownloaded(audioItemLocation)) {
                            CacheItem cacheItem = activity.audioCacheService.getCacheItem(audioItemLocation);
                            if (cacheItem.cached) {
                                // A cached entry whose file exists needs nothing.
                                if (checkFiles && activity.cachedFileExists(cacheItem.fileName)) {
                                    continue;
                                }
                                activity.audioCacheService.setEntryFlag(audioItemLocation, false);
                            }
                            else {
                                // Entries that are neither cached nor DOWNLOADED are skipped.
                                if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                    continue;
                                }
                                if (checkFiles && activity.cachedFileExists(cacheItem.fileName)) {
                                    activity.audioCacheService.setEntryFlag(audioItemLocation, true);
                                }
                                else {
                                    activity.audioCacheService.setEntryState(audioItemLocation, CacheItem.CacheState.NONE);
                                }
                            }
                            changed = true;
                        }
                    }
                }
            }

            return changed;
        }

        @Override
        protected void onPostExecute(Boolean refreshListView) {
            // No redraw after cancellation or when nothing changed.
            if (isCancelled() == false) {
                if (refreshListView && activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected void onCancelled() {
        }
    }
}
