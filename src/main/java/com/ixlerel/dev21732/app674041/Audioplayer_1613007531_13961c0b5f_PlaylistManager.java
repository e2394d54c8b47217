/*
 * Runs playlist load, expand and save requests one at a time on the worker thread of an
 * IntentService and reports each outcome through a local broadcast. The playlist being worked on
 * is held in a static field that survives across service instances: load and expand replace it,
 * and expand and save read it. Every status change is written to SharedPreferences, so other
 * components can use the static helpers to see whether loading, expanding or saving is under way
 * without holding the service. Cancel requests are caught in onStartCommand on the main thread, so
 * they can stop a store or expander while another intent is still being handled.
 */
package com.ixlerel.dev21732.app674041;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1613007531_13961c0b5f_PlaylistManager extends IntentService {

    /**
     * Built from getPrefix(), a static method, so the value is ready during static initialization;
     * receivers and callers must use these exact strings.
     */
    public static final String ACTION_LOAD = getPrefix() + "action.LOAD";
    public static final String ACTION_EXPAND = getPrefix() + "action.EXPAND";
    public static final String ACTION_SAVE = getPrefix() + "action.SAVE";
    public static final String ACTION_CANCEL = getPrefix() + "action.CANCEL";

    public static final String EXTRA_FILES_RES_ID = "com.ixlerel.dev21732.app674041.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.ixlerel.dev21732.app674041.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.ixlerel.dev21732.app674041.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.ixlerel.dev21732.app674041.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_FILENAME = "com.ixlerel.dev21732.app674041.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_PLAYLIST_ID = "com.ixlerel.dev21732.app674041.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_STATUS = "com.ixlerel.dev21732.app674041.PlaylistManager.extra.STATUS";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.ixlerel.dev21732.app674041.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.ixlerel.dev21732.app674041.PlaylistManager.extra.MAX_AGE_MILLISECS";

    private static final String BROADCAST_PLAYLIST_LOADED = getPrefix() + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = getPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = getPrefix() + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = getPrefix() + "broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = getPrefix() + "broadcast.ERROR";

    private static final String PLAYLIST_STATUS_STORE = "com.ixlerel.dev21732.app674041.Audioplayer_1613007531_13961c0b5f.PlaylistManager";

    /**
     * 24 * 60 * 60 * 1000 = 86,400,000 ms. A load intent without the max-age extra uses this
     * value, and a value of 0 or less turns off the age check in loadPlaylist.
     */
    private static final long DEFAULT_MAX_AGE_MILLISECS = 24L * 60L * 60L * 1000L; // 1 day

    /**
     * Declared volatile because the worker thread in onHandleIntent writes these fields while
     * onStartCommand and onDestroy read them on the main thread.
     */
    private volatile PlaylistStatus status;
    private volatile Playlist.PlaylistStore store;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Nothing in this class clears the flag, so after a cancel every later load or expand handled
     * by the same service instance ends as cancelled.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;
    /**
     * Static, so it outlives a single service run; it is set by broadcastLoaded, broadcastExpanded
     * and setCurrentPlaylist, and it is read by the EXPAND and SAVE actions.
     */
    private static Playlist currentPlaylist;

    public Audioplayer_1613007531_13961c0b5f_PlaylistManager() {
        // The string names the worker thread. UNKNOWN is kept only in memory here and is not
        // written to preferences.
        super("Audioplayer_1613007531_13961c0b5f_PlaylistManager");
        status = PlaylistStatus.UNKNOWN;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    @Override public void onCreate() {
        super.onCreate();
        // Created here rather than in the constructor because the service needs a Context before
        // it can be obtained; every broadcast method depends on it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override public void onDestroy() {
        // A store is left alone while the status is SAVING so that an unfinished save is not
        // marked cancelled. Any other pending or running store, and any pending or running
        // expander, is cancelled before the service goes away.
        if (status != PlaylistStatus.SAVING) {
            if (store != null) {
                if (store.isPending() || store.isRunning()) {
                    store.state = Playlist.PlaylistStore.State.CANCELLED;
                }
            }
        }
        if (expander != null) {
            if (expander.isPending() || expander.isRunning()) {
                expander.cancel();
            }
        }
        super.onDestroy();
    }

    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread before an intent is queued, so a cancel takes
        // effect at once instead of waiting behind the intent being handled. The cancel intent is
        // still passed to super and queued, and it reaches onHandleIntent, which does nothing with
        // it.
        if ((intent != null) && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (null != store) {
                store.state = Playlist.PlaylistStore.State.CANCELLED;
            }
            if (null != expander) {
                expander.cancel();
            }
            stopSelf();
        }

        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {

                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
                // A null or empty filename fails before any store is created, and the error
                // broadcast then carries ERROR_LOADING with no filename extra.
                if ((filename == null) || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
                // The load counts as done only if neither the cancel flag nor the store nor an
                // expander from an earlier intent reports cancellation; otherwise it ends as
                // CANCELLED_LOADING.
                if (!cancelled && (null == store || !store.isCancelled())) {
                    if (null == expander || !expander.isCancelled()) {
                        if (playlist != null) {
                            broadcastLoaded(playlist, filename);
                        } else {
                            // A null playlist with no cancellation means loadPlaylist already set
                            // STALE, NOT_FOUND or ERROR_LOADING, and that status goes out in the
                            // not-loaded broadcast.
                            broadcastNotLoaded(filename);
                        }
                        return;
                    }
                }

                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);

            } else if (ACTION_EXPAND.equals(action)) {

                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = null;
                Playlist orig = currentPlaylist;
                if (orig != null) {
                    String playlistId = orig.playlistId;
                    // Missing resource ids default to 0, which is passed straight to
                    // getStringArray below.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // An empty filename turns off saving after expansion. A null filename does
                    // not, so the flag follows the extra, and savePlaylist then rejects the null
                    // name and reports ERROR_SAVING.
                    boolean saveAfterExpanding = (!"".equals(filename)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    // A cancel received before this point ends the expansion before the expander
                    // is created.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, orig.playlistId);
                        return;
                    } else if (orig != null) {
                        Resources res = getResources();
                        if (res != null) {
                            expander = new Playlist.PlaylistExpander(orig.playlistId, orig.folder);
                            if (expander != null) {
                                String[] files = res.getStringArray(filesResId);
                                String[] titles = res.getStringArray(titlesResId);
                                String[] descriptions = res.getStringArray(descriptionsResId);
                                String[] types = res.getStringArray(trackTypesResId);
                                // The expander starts from the tracks already in the current
                                // playlist, and expand receives the arrays read from
                                // resources.
                                expander.trackFiles = orig.files;
                                expander.trackTitles = orig.titles;
                                expander.trackDescriptions = orig.descriptions;
                                expander.trackTypes = orig.types;
                                playlist = expander.expand(files, titles, descriptions, types).build();
                            }
                        }
                    }

                    // Checked after expand returns, because a cancel from onStartCommand or
                    // onDestroy can arrive while expand is running.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, orig.playlistId);
                        return;
                    }

                    if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService receives the original playlist first; broadcastExpanded
                        // then replaces currentPlaylist with the expanded one.
                        AudioService.onPlaylistExpanded(orig);
                        broadcastExpanded(playlist);
                        if (saveAfterExpanding) {
                            savePlaylist(playlist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }

            } else if (ACTION_SAVE.equals(action)) {

                setStatus(PlaylistStatus.SAVING);
                // Saves whatever currentPlaylist holds at this moment; if it is null, savePlaylist
                // reports ERROR_SAVING.
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));

            } else if (ACTION_CANCEL.equals(action)) {

                // nothing to do, handled in onStartCommand(Intent intent, int flags, int startId)

            }
        }
    }

    /**
     * Returns the playlist only when the store loaded without cancel or failure and the saved copy
     * is not too old; in every other case it returns null, and the status set here tells callers
     * why.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist playlist = null;
        store = new Playlist.PlaylistStore();

        if (store != null) {
            try {
                // The time is taken before load, so time spent reading counts toward the age. With
                // a max age of 86,400,000 and a copy saved two days earlier, age is 172,800,000,
                // which exceeds the limit, so the result is STALE and null.
                long now = System.currentTimeMillis();
                store.load(this, filename);
                if (store.isCancelled() || store.isFailed()) {
                    if (store.isFailed())
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    // A cancelled store leaves the status at LOADING; onHandleIntent then sees the
                    // cancellation and sets CANCELLED_LOADING.
                    return playlist;
                }
                long age = now - store.savedAt;
                // A negative age, meaning the save time is later than now, also counts as stale. A
                // max age of 0 skips this test, which is what createLoadIntent relies on.
                if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs)) {
                    setStatus(PlaylistStatus.STALE);
                } else {
                    playlist = store.toPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    AudioService.onPlaylistLoaded(playlist);
                }
            } catch (FileNotFoundException exc) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // Starts as true and is cleared only after save returns, so an invalid argument and an
        // IOException both end in ERROR_SAVING and an error broadcast.
        boolean error = true;
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Replacing the store means onDestroy now sees a store that is saving and leaves it
            // alone.
            store = new Playlist.PlaylistStore(playlist);
            if (store == null) {
                return;
            }
            try {
                store.save(this, filename);
                error = false;
                setStatus(PlaylistStatus.SAVED);
                broadcastSaved(filename);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        if (error) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    private void setStatus(PlaylistStatus playlistStatus) {
        status = playlistStatus;
        // commit writes the preference synchronously, so by the time setStatus returns, the static
        // readers on other threads see the new status.
        saveStatus("STATUS", playlistStatus);
    }

    private void saveStatus(String key, PlaylistStatus playlistStatus) {
        SharedPreferences prefs = getSharedPreferences(PLAYLIST_STATUS_STORE, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if(editor != null) {
                editor.putString(key, playlistStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * Returns UNKNOWN when no status has been stored yet. Stored values always come from name(),
     * so valueOf gets a constant it knows.
     */
    static PlaylistStatus getStoredStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PLAYLIST_STATUS_STORE, MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * These helpers read the persisted status, not the field, so they answer even when no service
     * instance exists.
     */
    static boolean isExpanding(ContextWrapper context) {
        return getStoredStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        final PlaylistStatus status = getStoredStatus(context);
        return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        final PlaylistStatus status = getStoredStatus(context);
        return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
    }

    static Intent createLoadIntent(Context context, String playlistFile) {
        final Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1613007531_13961c0b5f_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, playlistFile);
        // A max age of 0 switches off the staleness check, so a playlist loaded through this
        // intent is accepted whatever its age.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    private void broadcastLoaded(Playlist playlist, String filename) {
        if (playlist != null) {
            final Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_LOADED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // currentPlaylist is set before sending so that receivers can get the playlist through
            // getCurrentPlaylist; the intent carries only the filename and id.
            currentPlaylist = playlist;
            intent.putExtra(EXTRA_FILENAME, filename);
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.playlistId);
            broadcastManager.sendBroadcast(intent);
        }
    }

    private void broadcastNotLoaded(String filename) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastExpanded(Playlist playlist) {
        if (playlist != null) {
            final Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            currentPlaylist = playlist;
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.playlistId);
            broadcastManager.sendBroadcast(intent);
        }
    }

    private void broadcastSaved(String filename) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastError(String filename, String playlistId) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The current status name is always included so receivers can tell apart load, expand,
        // save and cancel failures; filename and id are added only when known.
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * A method rather than a constant so the static field initializers above can call it.
     */
    public static String getPrefix() { return "com.ixlerel.dev21732.app674041.Audioplayer_1613007531_13961c0b5f.PlaylistManager."; }
}
