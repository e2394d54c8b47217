/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread,
 * and keeps the last loaded or expanded playlist in a static field that other classes can read and
 * set. Each step records a status through setStatus, which stores it both in a volatile field and
 * in private shared preferences, so other components can poll it with readStatus and its helpers.
 * Results go out as local broadcasts for loaded, not loaded, expanded, saved or error, with the
 * filename, playlist id or status name as extras. CANCEL is handled on the main thread in
 * onStartCommand, which sets a flag and cancels any running store or expander. The worker checks
 * those flags once its long step returns. Expanding combines string arrays from resources with the
 * current playlist's tracks, and can save the result afterwards.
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

/**
 * IntentService queues each start intent and passes them one by one to onHandleIntent on a single
 * worker thread, so a LOAD, EXPAND and SAVE sent together never overlap.
 */
public class Audioplayer_1586871628_cfc20466dc_PlaylistManager extends IntentService {
    /**
     * Static and unsynchronized, so it is shared by every instance. LOAD and EXPAND set it on
     * success, and EXPAND and SAVE read it as their input. A SAVE handled before anything is
     * loaded therefore finds null and reports ERROR_SAVING.
     */
    private static Playlist currentPlaylist = null;

    // Used to respond to user action (CANCEL).
    private volatile boolean cancelled;

    /**
     * Volatile because the worker thread writes it while onDestroy reads it on the main thread.
     * Components outside this instance see the copy kept in preferences.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Replaced by each load or save. The main thread may set its state to CANCELLED while the
     * worker is still using it.
     */
    private volatile Playlist.PlaylistStore store;
    /**
     * Created per EXPAND request and kept in a field so that onStartCommand and onDestroy can
     * cancel it mid-expand.
     */
    private volatile Playlist.PlaylistExpander expander;

    /**
     * Set in onCreate, so every broadcast method depends on onCreate having run first.
     */
    private LocalBroadcastManager broadcastManager;

    public Audioplayer_1586871628_cfc20466dc_PlaylistManager() {
        super("Audioplayer_1586871628_cfc20466dc_PlaylistManager");
    }

    /**
     * Replaces the playlist that the next EXPAND or SAVE will use. There is no locking, so a LOAD
     * or EXPAND finishing on the worker can overwrite it.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A store used for saving is not marked cancelled, so a save in progress is left to
        // finish. A pending or running load store is marked cancelled so it can stop early.
        if (status != PlaylistStatus.SAVING && store != null) {
            if (store.isPending() || store.isRunning()) {
                store.state = Playlist.PlaylistStore.State.CANCELLED;
            }
        }
        // The expander is cancelled whatever the status, since expanding never needs to survive
        // the service.
        if (expander != null) {
            if (expander.isPending() || expander.isRunning()) {
                expander.cancel();
            }
        }
        super.onDestroy();
    }

    /**
     * Handles the CANCEL action as soon as it arrives, before it is queued.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread, so the flags set here reach a request already running on
        // the worker, which checks them again after its long step.
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (store != null) {
                    store.state = Playlist.PlaylistStore.State.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // stopSelf() without a start id stops the service and triggers onDestroy, so
                // requests still queued behind the current one are dropped.
                stopSelf();
            }
        }
        // The CANCEL intent is still passed to IntentService and queued. The empty CANCEL branch
        // in onHandleIntent then ignores it.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * This method is invoked on the worker thread with a request to process.
     * Only one Intent is processed at a time, but the processing happens on a
     * worker thread that runs independently from other application logic.
     * So, if this code takes a long time, it will hold up other requests to
     * the same IntentService, but it will not hold up anything else. When all
     * requests have been handled, the IntentService stops itself, so you
     * should not call stopSelf().
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        Playlist playlist;
        String playlistId;
        String filename;
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOAD action
                setStatus(PlaylistStatus.LOADING);
                filename = intent.getStringExtra(EXTRA_FILENAME);
                // With no extra the limit is 86400000 ms, which is 24 hours. createLoadIntent
                // passes 0, which loadPlaylist treats as no age limit.
                long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, MAX_AGE_DEFAULT_MILLIS);
                // A null or empty filename skips loading entirely and is reported as
                // ERROR_LOADING.
                if (filename != null && !"".equals(filename)) {
                    playlist = loadPlaylist(filename, maxAgeMillis);
                    // Cancellation is checked before the result, so a playlist that did load is
                    // thrown away and reported as an error broadcast with status
                    // CANCELLED_LOADING.
                    if (cancelled || (store != null && store.isCancelled()) ||
                            (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        sendErrorBroadcast(filename, null);
                    } else {
                        if (playlist != null) {
                            if (playlist != null) {
                                Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // The playlist becomes current before the broadcast goes out, so a
                                // receiver that calls getCurrentPlaylist sees it.
                                currentPlaylist = playlist;
                                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.playlistId);
                                broadcastManager.sendBroadcast(broadcastIntent);
                            }
                        } else {
                            // When loading was not cancelled, status holds the reason loadPlaylist
                            // set, such as STALE, NOT_FOUND or ERROR_LOADING. Its name is sent so
                            // that receivers can tell these cases apart.
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    sendErrorBroadcast(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                // EXPAND action
                setStatus(PlaylistStatus.EXPANDING);
                // Takes a local snapshot, so changes to the static field during expansion do not
                // affect this request.
                Playlist original = currentPlaylist;
                if (original != null) {
                    playlistId = original.playlistId;
                    // Each id defaults to 0 when absent and is passed straight to getStringArray,
                    // so the caller must supply all four.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving afterwards needs the flag and a filename other than the empty string.
                    // A null filename passes this test but is rejected later by savePlaylist with
                    // ERROR_SAVING.
                    boolean saveAfterExpand = (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

                    // A CANCEL that arrived before this request started ends it here, before any
                    // expander is created.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        sendErrorBroadcast(null, playlistId);
                        playlist = null;
                        return;
                    } else {
                        if (original != null) {
                            Resources res = getResources();
                            if (res != null) {
                                // Stored in the field before expand runs, so that the main thread
                                // can cancel it part-way.
                                expander = new Playlist.PlaylistExpander(original.playlistId, original.folder);
                                if (expander != null) {
                                    String[] files = res.getStringArray(filesResId);
                                    String[] titles = res.getStringArray(titlesResId);
                                    String[] descriptions = res.getStringArray(descriptionsResId);
                                    String[] trackTypes = res.getStringArray(trackTypesResId);
                                    // The expander starts from the original's four track lists,
                                    // and expand receives the four resource arrays. build returns
                                    // the new playlist, which replaces currentPlaylist only after
                                    // the cancel check below.
                                    expander.trackFiles = original.files;
                                    expander.trackTitles = original.titles;
                                    expander.trackDescriptions = original.descriptions;
                                    expander.trackTypes = original.types;
                                    playlist = expander.expand(files, titles, descriptions, trackTypes).build();
                                } else {
                                    playlist = null;
                                }
                            } else {
                                playlist = null;
                            }
                        } else {
                            playlist = null;
                        }
                    }

                    // Checked after expanding because the main thread can cancel the expander
                    // while expand runs.
                    if (expander != null && expander.isCancelled()) {
                        // Expanding was cancelled.
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        // Carries the original's id, because the expanded playlist is discarded.
                        sendErrorBroadcast(null, playlistId);
                    } else {
                        // Report on success or error.
                        if (playlist != null) {
                            setStatus(PlaylistStatus.EXPANDED);
                            // AudioService receives the original playlist, not the expanded one,
                            // and is called before currentPlaylist is replaced.
                            AudioService.onPlaylistExpanded(original);

                            if (playlist != null) {
                                Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                currentPlaylist = playlist;
                                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.playlistId);
                                broadcastManager.sendBroadcast(broadcastIntent);
                            }
                            // The save runs in this same request, so status moves on to SAVING and
                            // ends as SAVED or ERROR_SAVING, overwriting EXPANDED.
                            if (saveAfterExpand) {
                                savePlaylist(playlist, filename);
                            }
                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            sendErrorBroadcast(null, playlistId);
                        }
                    }
                } else {
                    // With no current playlist there is neither a filename nor an id to report.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    sendErrorBroadcast(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // SAVE action
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever playlist is current when this request is handled, not when it was
                // sent.
                playlist = currentPlaylist;
                filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // CANCEL action
            }
        }
    }

    // Open from local storage
    private Playlist loadPlaylist(String filename, long maxAge) {
        // Returns a playlist only for a fresh saved copy. Otherwise it returns null, leaving the
        // reason in status, except on cancel, which leaves LOADING and is detected by the caller.
        Playlist playlist = null;
        // Assigned to the field before load starts, so that a CANCEL on the main thread can mark
        // it while it reads.
        store = new Playlist.PlaylistStore();
        if (store != null) {
            try {
                // Read before loading, so the time spent reading does not count toward the age.
                long now = System.currentTimeMillis();
                store.load(this, filename);
                if (store.isCancelled() || store.isFailed()) {
                    if (store.isFailed())
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    return null;
                }
                long age = now - store.savedAt;
                // A maxAge of 0 or less accepts any age. With the default of 86400000 and a copy
                // saved 90000000 ms ago, the age is over the limit and status becomes STALE. A
                // savedAt in the future gives a negative age, which is also STALE.
                if (maxAge <= 0 || (age >= 0 && age <= maxAge)) {
                    playlist = store.toPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    AudioService.onPlaylistLoaded(playlist);
                } else {
                    setStatus(PlaylistStatus.STALE);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist or a null or empty filename reports ERROR_SAVING without touching
        // storage.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            sendErrorBroadcast(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            // Replaces the store field. While status is SAVING, onDestroy leaves this store
            // uncancelled.
            store = new Playlist.PlaylistStore(playlist);
            if (store == null) {
                return;
            }
            try {
                store.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                sendSavedBroadcast(filename);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                sendErrorBroadcast(filename, null);
            }
        }
    }


    /**
     * Each change goes to the field for this instance and to preferences for readers elsewhere,
     * who still see the last value after the service stops.
     */
    private void setStatus(PlaylistStatus value) {
        status = value;
        storeStatus(PREF_KEY_STATUS, value);
    }

    private void storeStatus(String key, PlaylistStatus value) {
        SharedPreferences prefs = getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, value.name());
                // commit writes synchronously, so the status is on disk before the worker moves
                // on.
                editor.commit();
            }
        }
    }

    /**
     * Returns UNKNOWN when no status has been stored yet. The stored name is converted back with
     * valueOf, so it must match a PlaylistStatus constant.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(PREF_KEY_STATUS)) {
            String value = prefs.getString(PREF_KEY_STATUS, PlaylistStatus.UNKNOWN.name());
            return PlaylistStatus.valueOf(value);
        } else {
            return result;
        }
    }

    /**
     * These helpers use the persisted status, so they reflect the last value written by any
     * instance of the service.
     */
    static boolean isExpanding(ContextWrapper context) {
        return (readStatus(context) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * Sets a max age of 0, so loading accepts a saved copy of any age.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent result = new Intent(ACTION_LOAD, null, context, Audioplayer_1586871628_cfc20466dc_PlaylistManager.class);
        result.putExtra(EXTRA_FILENAME, filename);
        result.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l);
        return result;
    }

    // Broadcast Reporting Methods

    private void sendSavedBroadcast(String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * The status name is always included, but the filename and id only when they are non-null, so
     * receivers must treat those two as optional.
     */
    private void sendErrorBroadcast(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    // Constants
    private static final String PREFERENCES_NAME = "com.ixlerel.dev21732.app674041.Audioplayer_1586871628_cfc20466dc.PlaylistManager";
    private static final String PREF_KEY_STATUS = "STATUS";

    /**
     * Private, so outside code can form these actions only from getActionPrefix plus a suffix such
     * as "action.LOAD".
     */
    private static final String ACTION_LOAD = "com.ixlerel.dev21732.app674041.Audioplayer_1586871628_cfc20466dc.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.ixlerel.dev21732.app674041.Audioplayer_1586871628_cfc20466dc.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.ixlerel.dev21732.app674041.Audioplayer_1586871628_cfc20466dc.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.ixlerel.dev21732.app674041.Audioplayer_1586871628_cfc20466dc.PlaylistManager.action.CANCEL";

    private static final String BROADCAST_PLAYLIST_LOADED = "com.ixlerel.dev21732.app674041.Audioplayer_1586871628_cfc20466dc.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.ixlerel.dev21732.app674041.Audioplayer_1586871628_cfc20466dc.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.ixlerel.dev21732.app674041.Audioplayer_1586871628_cfc20466dc.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.ixlerel.dev21732.app674041.Audioplayer_1586871628_cfc20466dc.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = "com.ixlerel.dev21732.app674041.Audioplayer_1586871628_cfc20466dc.PlaylistManager.broadcast.ERROR";

    /**
     * These keys use a shorter prefix than the actions and broadcasts, so getActionPrefix does not
     * produce them.
     */
    private static final String EXTRA_FILENAME = "com.ixlerel.dev21732.app674041.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.ixlerel.dev21732.app674041.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_PLAYLIST_ID = "com.ixlerel.dev21732.app674041.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_STATUS = "com.ixlerel.dev21732.app674041.PlaylistManager.extra.STATUS";
    private static final String EXTRA_FILES_RES_ID = "com.ixlerel.dev21732.app674041.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.ixlerel.dev21732.app674041.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.ixlerel.dev21732.app674041.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.ixlerel.dev21732.app674041.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.ixlerel.dev21732.app674041.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * 24 × 60 × 60 × 1000 ms, the LOAD age limit used when no max-age extra is given.
     */
    private static final long MAX_AGE_DEFAULT_MILLIS = 86400000L;

    /**
     * The shared start of every ACTION_ and BROADCAST_ string. For example, this prefix plus
     * "action.LOAD" equals ACTION_LOAD.
     */
    public static String getActionPrefix() {
        return "com.ixlerel.dev21732.app674041.Audioplayer_1586871628_cfc20466dc.PlaylistManager.";
    }
}
