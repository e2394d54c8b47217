/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a local broadcast. The last loaded or expanded playlist sits in a
 * static field that EXPAND and SAVE read, so a LOAD or a call to setCurrentPlaylist must come
 * before them. Every status change is written to private SharedPreferences, so other components
 * can poll it through the static status helpers. A CANCEL intent is caught on the main thread in
 * onStartCommand, which flags the running store or expander and stops the service.
 */
package com.ixlerel.dev21732.app674041;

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

public class Audioplayer_1586871123_1a424b419f_PlaylistManager extends IntentService {

    /**
     * Written on the worker thread by loadPlaylist and savePlaylist, and read on the main thread
     * by onStartCommand and onDestroy to cancel it, hence volatile.
     */
    private volatile Playlist.PlaylistStore store;
    /**
     * Created for each EXPAND request and kept in a field so that a CANCEL or onDestroy on the
     * main thread can stop its expansion.
     */
    private volatile Playlist.PlaylistExpander expander;
    private LocalBroadcastManager broadcastManager;
    /**
     * Set by a CANCEL intent and never reset in this class, so later LOAD and EXPAND requests
     * handled by the same service instance end as cancelled.
     */
    private volatile boolean cancelled;
    /**
     * Holds the last status passed to setStatus; broadcasts copy its name, and onDestroy checks it
     * to spare a save in progress.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    // static (shared by any instance)
    private static Playlist currentPlaylist;

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * IntentService uses this name for its worker thread.
     */
    public Audioplayer_1586871123_1a424b419f_PlaylistManager() {
        super("Audioplayer_1586871123_1a424b419f_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Local broadcasts reach only receivers registered in this app's process.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Cancel store/expander operations (UNLESS if SAVING)!
        if (status != PlaylistStatus.SAVING && store != null && (store.isPending() || store.isRunning())) {
            store.state = Playlist.PlaylistStore.State.CANCELLED;
        }

        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread while onHandleIntent may be busy on the worker
        // thread, so CANCEL is handled here to reach the running request; the intent is still
        // queued below, and onHandleIntent ignores it.
        if (intent != null && ("com.ixlerel.dev21732.app674041.Audioplayer_1586871123_1a424b419f.PlaylistManager.action.CANCEL".equals(intent.getAction()))) {
            // Cancel loading/expanding
            cancelled = true;

            if (store != null) {
                store.state = Playlist.PlaylistStore.State.CANCELLED;
            }

            if (expander != null) {
                expander.cancel();
            }

            // Stopping the service leads to onDestroy, which cancels once more any store or
            // expander still pending or running.
            stopSelf();
        }

        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null)
            return;

        final String action = intent.getAction();

        if ("com.ixlerel.dev21732.app674041.Audioplayer_1586871123_1a424b419f.PlaylistManager.action.LOAD".equals(action)) {
            // LOAD
            setStatus(PlaylistStatus.LOADING);
            final String filename = intent.getStringExtra("com.ixlerel.dev21732.app674041.PlaylistManager.extra.FILENAME");
            // Default is one day; a value of 0 or less disables the age check in
            // loadPlaylist.
            final long maxAgeMillisecs = intent.getLongExtra("com.ixlerel.dev21732.app674041.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);

            // An empty or missing filename fails at once with ERROR_LOADING, before any store is
            // created.
            if (filename == null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }

            final Playlist playlist =

                    loadPlaylist(filename, maxAgeMillisecs);

            // Checked after the load returns, because a cancel from the main thread can arrive
            // while store.load runs; the flag, the store state and an expander left from an
            // earlier EXPAND all count.
            if (cancelled || (store != null && store.isCancelled()) || (expander != null && expander.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }

            if (playlist == null) {
                // Playlist not loaded, broadcast the status fetched by loadPlaylist function
                broadcastNotLoaded(filename);
                return;
            }

            // else ... broadcast that the loaded playlist is ready
            broadcastLoaded(playlist, filename);
        }
        else if ("com.ixlerel.dev21732.app674041.Audioplayer_1586871123_1a424b419f.PlaylistManager.action.EXPAND".equals(action)) {
            // EXPAND
            setStatus(PlaylistStatus.EXPANDING);

            // Fetch loaded playlist
            Playlist sourcePlaylist = Audioplayer_1586871123_1a424b419f_PlaylistManager.currentPlaylist;
            // Expansion needs a playlist already published by a LOAD, an earlier EXPAND or
            // setCurrentPlaylist; without one it fails with ERROR_EXPANDING and a broadcast with
            // no filename or id.
            if (sourcePlaylist == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            final String originalPlaylistId = sourcePlaylist.playlistId;

            // Read expansion params and other params from the Intent extras
            final int filesResId = intent.getIntExtra("com.ixlerel.dev21732.app674041.PlaylistManager.extra.FILES_RES_ID", 0);
            // Each id names a string-array resource; a missing extra gives 0.
            final int titlesResId = intent.getIntExtra("com.ixlerel.dev21732.app674041.PlaylistManager.extra.TITLES_RES_ID", 0);
            final int descriptionsResId = intent.getIntExtra("com.ixlerel.dev21732.app674041.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
            final int trackTypesResId = intent.getIntExtra("com.ixlerel.dev21732.app674041.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
            final String expandedFilename = intent.getStringExtra("com.ixlerel.dev21732.app674041.PlaylistManager.extra.FILENAME");

            // Example: a filename of "" with the flag true gives false; a null filename still
            // passes here and is later rejected by savePlaylist with ERROR_SAVING.
            boolean saveAfterExpanding = !"".equals(expandedFilename) && intent.getBooleanExtra("com.ixlerel.dev21732.app674041.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

            Playlist expandedPlaylist = null;

            // A CANCEL that arrived before this point ends the request before any resources are
            // read.
            if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, sourcePlaylist.playlistId);
                return;
            }
            else {
                // Read res arrays from Resources
                Resources res;
                if (sourcePlaylist != null && ((res = getResources()) != null)) {
                    // The expander starts from the source playlist's id, folder and four track
                    // lists, then expand takes the four resource arrays and build produces the
                    // resulting playlist.
                    expander = new Playlist.PlaylistExpander(sourcePlaylist.playlistId, sourcePlaylist.folder);
                    if (expander != null) {
                        String[] files = res.getStringArray(filesResId);
                        String[] titles = res.getStringArray(titlesResId);
                        String[] descriptions = res.getStringArray(descriptionsResId);
                        String[] trackTypes = res.getStringArray(trackTypesResId);

                        Playlist.PlaylistExpander currentExpander = expander;
                        currentExpander.trackFiles = sourcePlaylist.files;
                        currentExpander.trackTitles = sourcePlaylist.titles;
                        currentExpander.trackDescriptions = sourcePlaylist.descriptions;
                        currentExpander.trackTypes = sourcePlaylist.types;

                        // expander.expand returns `this` object, not the expanded playlist!
                        expandedPlaylist = currentExpander.expand(files, titles, descriptions, trackTypes).build();
                    }
                }
            }

            // A cancel during expansion wins over any result, so no EXPANDED broadcast and no save
            // follow.
            if (expander != null && (expander.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, originalPlaylistId);
                return;
            }

            if (expandedPlaylist != null) {
                setStatus(PlaylistStatus.EXPANDED);

                AudioService.onPlaylistExpanded(sourcePlaylist);

                // broadcastExpanded also replaces currentPlaylist with the expanded playlist, so a
                // later SAVE writes the expanded one.
                broadcastExpanded(expandedPlaylist);

                if (saveAfterExpanding) {
                    // Goes through the save path, so the status moves on to SAVED or ERROR_SAVING
                    // and a PLAYLIST_SAVED or ERROR broadcast follows the EXPANDED one.
                    savePlaylist(expandedPlaylist, expandedFilename);
                }

            }
            else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, originalPlaylistId);
            }

        }
        else if ("com.ixlerel.dev21732.app674041.Audioplayer_1586871123_1a424b419f.PlaylistManager.action.SAVE".equals(action)) {
            // SAVE
            setStatus(PlaylistStatus.SAVING);
            final String filename = intent.getStringExtra("com.ixlerel.dev21732.app674041.PlaylistManager.extra.FILENAME");
            // Saves whichever playlist is current right now, the last loaded or expanded one; with
            // none, savePlaylist reports ERROR_SAVING.
            savePlaylist(currentPlaylist, filename);
        }
        else if ("com.ixlerel.dev21732.app674041.Audioplayer_1586871123_1a424b419f.PlaylistManager.action.CANCEL".equals(action)) {
            // Cancelling is handled in onStartCommand
        }
    }

    /**
     * Returns null when cancelled, failed, stale, missing or unreadable, with status set to match
     * except on cancel.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist playlist = null;

        // The store is put in the field before loading so that CANCEL and onDestroy can mark it
        // cancelled mid-load.
        store = new Playlist.PlaylistStore();
        if (store != null) {
            try {
                long age;
                // now is taken before the load, so the age is measured from when the request
                // started.
                final long now = System.currentTimeMillis();
                store.load(this, filename);

                // On cancel the status stays LOADING here; onHandleIntent then sets
                // CANCELLED_LOADING.
                if (store.isCancelled() || store.isFailed()) {
                    // Loading was cancelled or failed
                    if (store.isFailed())
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    return null;
                }

                age = now - store.savedAt;
                // Example: with maxAgeMillisecs 86,400,000 and savedAt 90,000,000 ms before now,
                // the age is 90,000,000, too old, so STALE; a savedAt later than now gives a
                // negative age and is stale too. With 0, as createLoadIntent sends, any age
                // passes.
                if (maxAgeMillisecs > 0 && ((age < 0 || age > maxAgeMillisecs))) {
                    // Stored playlist is too old.
                    setStatus(PlaylistStatus.STALE);
                    return null;
                }

                // Read and build the playlist data structure

                playlist = store.toPlaylist(this);

                // FRESH is set before AudioService is notified, so a status read during that
                // callback already sees it.
                setStatus(PlaylistStatus.FRESH);

                AudioService.onPlaylistLoaded(playlist);

            } catch (FileNotFoundException nfe) {
                // A missing file is reported as NOT_FOUND rather than ERROR_LOADING; both paths
                // return null.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ie) {
                ie.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    private void savePlaylist(Playlist playlistToSave, String filename) {
        // A null playlist or a missing filename fails at once with ERROR_SAVING and an ERROR
        // broadcast that carries the filename only when it is not null.
        if (playlistToSave == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);

        // Replacing store means onDestroy now sees a SAVING status and will not cancel this
        // store.
        store = new Playlist.PlaylistStore(playlistToSave);

        if (store != null) {
            try {
                // The status becomes SAVED only after save returns; any IOException turns it into
                // ERROR_SAVING.
                store.save(this, filename);

                setStatus(PlaylistStatus.SAVED);
                broadcastSaved(filename);

            } catch (IOException ie) {
                ie.printStackTrace();

                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    private void setStatus(PlaylistStatus status) {
        this.status = status;
        // Each change is persisted at once, so readStatus in other components sees it even while
        // this service is busy.
        putStatusPref("STATUS", this.status);
    }

    private void putStatusPref(String key, PlaylistStatus value) {
        SharedPreferences prefs = getSharedPreferences("com.ixlerel.dev21732.app674041.Audioplayer_1586871123_1a424b419f.PlaylistManager", MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, value.name());
                // commit writes synchronously on the worker thread, so the value is stored before
                // any broadcast that follows.
                editor.commit();
            }
        }
    }

    /**
     * Returns the last status any instance wrote, which stays stored after the service stops; with
     * no stored value it gives UNKNOWN. The text is turned back with valueOf, so it has to match a
     * PlaylistStatus name.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences("com.ixlerel.dev21732.app674041.Audioplayer_1586871123_1a424b419f.PlaylistManager", MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains("STATUS")) {
                status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }

    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * Only LOADING and EXPANDING count; statuses such as STALE or SAVED do not.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }


    /** Notifications/Broadcasts/Events... */

    static Intent createLoadIntent(Context context, String filename) {
        // Naming this class as the component sends the intent only to this service.
        Intent loadIntent = new Intent("com.ixlerel.dev21732.app674041.Audioplayer_1586871123_1a424b419f.PlaylistManager.action.LOAD", null, context, Audioplayer_1586871123_1a424b419f_PlaylistManager.class);
        loadIntent.putExtra("com.ixlerel.dev21732.app674041.PlaylistManager.extra.FILENAME", filename);
        loadIntent.putExtra("com.ixlerel.dev21732.app674041.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L); // 0 = no age limit for the saved playlist
        return loadIntent;
    }

    private void broadcastLoaded(Playlist playlist, String filename) {
        if (playlist != null) {
            Intent intent = new Intent();
            intent.setAction("com.ixlerel.dev21732.app674041.Audioplayer_1586871123_1a424b419f.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // Publishes the playlist statically before listeners are told, so receivers can read
            // it through getCurrentPlaylist.
            currentPlaylist = playlist;
            intent.putExtra("com.ixlerel.dev21732.app674041.PlaylistManager.extra.FILENAME", filename);
            intent.putExtra("com.ixlerel.dev21732.app674041.PlaylistManager.extra.PLAYLIST_ID", playlist.playlistId);
            broadcastManager.sendBroadcast(intent);
        }
    }

    private void broadcastNotLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.ixlerel.dev21732.app674041.Audioplayer_1586871123_1a424b419f.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Carries the status that loadPlaylist set, so receivers can tell a missing file from a
        // stale or unreadable one.
        intent.putExtra("com.ixlerel.dev21732.app674041.PlaylistManager.extra.STATUS", status.name());
        intent.putExtra("com.ixlerel.dev21732.app674041.PlaylistManager.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastExpanded(Playlist playlist) {
        if (playlist != null) {
            Intent intent = new Intent();
            intent.setAction("com.ixlerel.dev21732.app674041.Audioplayer_1586871123_1a424b419f.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // Replaces the shared playlist before listeners hear of it, just as broadcastLoaded
            // does.
            currentPlaylist = playlist;
            intent.putExtra("com.ixlerel.dev21732.app674041.PlaylistManager.extra.PLAYLIST_ID", playlist.playlistId);
            broadcastManager.sendBroadcast(intent);
        }
    }

    private void broadcastSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.ixlerel.dev21732.app674041.Audioplayer_1586871123_1a424b419f.PlaylistManager.broadcast.PLAYLIST_SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ixlerel.dev21732.app674041.PlaylistManager.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction("com.ixlerel.dev21732.app674041.Audioplayer_1586871123_1a424b419f.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status tells receivers which step failed, for example ERROR_SAVING or
        // CANCELLED_EXPANDING; filename and id are added only when known.
        intent.putExtra("com.ixlerel.dev21732.app674041.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            intent.putExtra("com.ixlerel.dev21732.app674041.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            intent.putExtra("com.ixlerel.dev21732.app674041.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Common start of this service's action and broadcast names, so callers can build or match
     * them.
     */
    public static String getActionPrefix() {
        return "com.ixlerel.dev21732.app674041.Audioplayer_1586871123_1a424b419f.PlaylistManager.";
    }

}
