/*
 * Keeps an in-memory map of cached audio entries keyed by URI, tied to a named cache file, and
 * drives separate services that download, save, load and update those entries, talking to them
 * through app-local broadcasts. Requests arrive as intents in onStartCommand or as direct calls
 * through the binder. Each request starts a helper service and records what is in flight in
 * savingFileName, loadingFileName or pendingDownloads. The receivers registered in onCreate match
 * each result against that state, update entry states, rebroadcast under this service's own
 * actions, and leave the foreground once the activeTransfers count reaches zero. Change and save
 * timestamps decide whether the map is written out when transfers end and when the service is
 * destroyed.
 */
package com.ixlerel.dev21732.app674041;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Holds exactly one current cache map at a time, named by currentFileName. Every public wrapper
 * and every receiver works on whichever map is current when it runs.
 */
public class AudioCacheService extends Service implements CacheServiceApi {

    /**
     * Static registry of cache maps by file name, shared by all instances.
     */
    private static Map<String, AudioCacheMap> cacheMapRegistry = null;
    /**
     * Attached to every map this service creates or adopts, so a delete outcome reaches app
     * listeners whichever map is current. Success becomes a DELETED broadcast. Failure becomes an
     * ERROR broadcast carrying a formatted message that names the path. getString is only called
     * when a callback fires, by which time the service context is ready.
     */
    private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {
        @Override
        public final void onDeleted(String key, String path, boolean ok) {
            if (ok)
                AudioCacheService.this.broadcastDeleted(key, path);
            else AudioCacheService.this.broadcastErrorMessage(key,
                    getString(R.string.unable_to_delete_file, path));
        }
    };
    /**
     * A map exists before onCreate runs. onCreate replaces it only if it is null or the shared
     * EMPTY_MAP. Its status listener is not set here because statusListener is declared further
     * down, so at this point that field is still null.
     */
    private AudioCacheMap cacheMap = new AudioCacheMap(getDefaultCapacity(), deleteListener);
    /**
     * Optional second receiver of status changes. It is called after the local broadcast, and when
     * it is null only the broadcast is sent.
     */
    private CacheServiceApi.StatusListener externalListener;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * URIs whose download this service started or saw reported as downloading. The set is created
     * on first use and set back to null when it empties, so null means nothing is pending.
     */
    private Set<String> pendingDownloads;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Number of downloads that put the service into the foreground. Each finish, cancel or error
     * path that counts a transfer lowers it and clamps it at zero. At zero the service saves if
     * needed and leaves the foreground.
     */
    private int activeTransfers;

    /**
     * Times of the last cache change, of the start of the last completed save, and of the start of
     * the save in progress. The cache has unsaved changes while the change time is later than the
     * save time.
     */
    private long lastChangeTime, lastSaveTime, saveStartTime;

    /**
     * A Context-bound BroadcastReceiver to listen for FileDownloader service events. This should
     * be a local broadcast (application-only).
     */
    private AudioCacheService.FileDownloaderReceiver downloaderReceiver;

    /**
     * A Context-bound BroadcastReceiver to listen for AudioCacheSaver service events. This should
     * be a local broadcast (application-only).
     */
    private AudioCacheService.AudioCacheSaverReceiver saverReceiver;

    /**
     * A Context-bound BroadcastReceiver to listen for AudioCacheLoader service events. This should
     * be a local broadcast (application-only).
     */
    private AudioCacheService.AudioCacheLoaderReceiver loaderReceiver;

    /**
     * A Context-bound BroadcastReceiver to listen for AudioCacheUpdater service events. This should
     * be a local broadcast (application-only).
     */
    private AudioCacheService.AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * Cached state of the current file.
     */
    private String currentFileName = "", pendingFileName = "";

    /**
     * File names of the save and the load currently in progress.
     */
    private String savingFileName, loadingFileName;

    /**
     * Sets up the managers and the notification channel, makes sure a usable map with the status
     * listener is in place, then registers the four result receivers. Each receiver is guarded by
     * a null check, and onDestroy unregisters it and sets it back to null.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        // Must be set before any receiver is registered and before statusListener can fire,
        // because both use it.
        this.localBroadcastManager = LocalBroadcastManager.
                getInstance(this);
        // Used later to replace the foreground notification with download progress.
        notificationManager = (NotificationManager) getSystemService(
                Context.NOTIFICATION_SERVICE);

        // Notification channel for download progress (Android O and later).
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The channel id must match the one getNotificationBuilder uses. Low importance, with
            // lights, vibration and badge turned off, keeps frequent progress updates quiet, and
            // secret visibility keeps the notification off the lock screen.
            NotificationChannel channel = new NotificationChannel(
                    "audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    android.app.NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // EMPTY_MAP is a shared placeholder, so it is swapped for a fresh map of the default
        // capacity, 1024, before any entry is written.
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY_MAP) {
            cacheMap = new AudioCacheMap(getDefaultCapacity(), deleteListener);
        }
        // Without this listener, state changes on the map would not stamp lastChangeTime and would
        // not be broadcast, so hasUnsavedChanges would stay false.
        cacheMap.statusListener = statusListener;

        if (downloaderReceiver == null) {
            // Listens for all five FileDownloader outcomes: started, finished, progress, cancelled
            // and error. Each is handled in FileDownloaderReceiver.
            final IntentFilter intentFilter = new IntentFilter("com.ixlerel.dev21732.app674041.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.ixlerel.dev21732.app674041.FileDownloader.broadcast.DOWNLOADING");
            intentFilter.addAction("com.ixlerel.dev21732.app674041.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("com.ixlerel.dev21732.app674041.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.ixlerel.dev21732.app674041.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            downloaderReceiver = new AudioCacheService.FileDownloaderReceiver();
            if (downloaderReceiver != null)
                localBroadcastManager.registerReceiver(downloaderReceiver, intentFilter);
        }

        if (saverReceiver == null) {
            final IntentFilter intentFilter = new IntentFilter("com.ixlerel.dev21732.app674041.AudioCacheSaver.broadcast.SAVED");
            intentFilter.addAction("com.ixlerel.dev21732.app674041.AudioCacheSaver.broadcast.CANCELLED");
            intentFilter.addAction("com.ixlerel.dev21732.app674041.AudioCacheSaver.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            saverReceiver = new AudioCacheService.AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcastManager.registerReceiver(saverReceiver, intentFilter);
                // Starts as an empty string rather than null, so the equals checks in startSaving
                // and AudioCacheSaverReceiver see that no save is in flight.
                savingFileName = "";
            }
        }

        if (loaderReceiver == null) {
            final IntentFilter intentFilter = new IntentFilter("com.ixlerel.dev21732.app674041.AudioCacheLoader.broadcast.LOADED");
            intentFilter.addAction("com.ixlerel.dev21732.app674041.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            intentFilter.addAction("com.ixlerel.dev21732.app674041.AudioCacheLoader.broadcast.CANCELLED");
            intentFilter.addAction("com.ixlerel.dev21732.app674041.AudioCacheLoader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            loaderReceiver = new AudioCacheService.AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcastManager.registerReceiver(loaderReceiver, intentFilter);
                // Same reason as savingFileName: an empty name means no load is in flight, and
                // startLoading's duplicate check compares against it.
                loadingFileName = "";
            }
        }

        if (updaterReceiver == null) {
            // AudioCacheUpdater reports the results of downloads handed on by queueUpdate for a
            // cache file that is not current.
            final IntentFilter intentFilter = new IntentFilter("com.ixlerel.dev21732.app674041.AudioCacheUpdater.broadcast.SAVED");
            intentFilter.addAction("com.ixlerel.dev21732.app674041.AudioCacheUpdater.broadcast.CANCELLED");
            intentFilter.addAction("com.ixlerel.dev21732.app674041.AudioCacheUpdater.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            updaterReceiver = new AudioCacheService.AudioCacheUpdaterReceiver();
            if (updaterReceiver != null)
                localBroadcastManager.registerReceiver(updaterReceiver, intentFilter);
        }
    }

    /**
     * Actions accepted by this service.
     */
    public final static String ACTION_START = "com.ixlerel.dev21732.app674041.AudioCache.action.START",
            ACTION_SET_ITEM = "com.ixlerel.dev21732.app674041.AudioCache.action.SET_ITEM",
            ACTION_SAVE_CACHE = "com.ixlerel.dev21732.app674041.AudioCache.action.SAVE_CACHE",
            ACTION_LOAD_CACHE = "com.ixlerel.dev21732.app674041.AudioCache.action.LOAD_CACHE",
            ACTION_DOWNLOAD = "com.ixlerel.dev21732.app674041.AudioCache.action.DOWNLOAD",
            ACTION_DELETE = "com.ixlerel.dev21732.app674041.AudioCache.action.DELETE";

    /**
     * Intent extras.
     */
    public final static String EXTRA_FROM_URI = "com.ixlerel.dev21732.app674041.extra.FROM_URI",
            EXTRA_TO_PATH = "com.ixlerel.dev21732.app674041.extra.TO_PATH",
            EXTRA_FILENAME = "com.ixlerel.dev21732.app674041.extra.FILENAME",
            EXTRA_STATUS = "com.ixlerel.dev21732.app674041.extra.STATUS",
            EXTRA_ONLY_IF_CHANGED = "com.ixlerel.dev21732.app674041.extra.ONLY_IF_CHANGED";

    /**
     * Broadcast actions sent by this service.
     */
    public final static String BROADCAST_ERROR_ACTION = "com.ixlerel.dev21732.app674041.AudioCache.broadcast.ERROR",
            BROADCAST_STATUS_CHANGE_ACTION = "com.ixlerel.dev21732.app674041.AudioCache.broadcast.STATUS_CHANGE",
            BROADCAST_DOWNLOADING_ACTION = "com.ixlerel.dev21732.app674041.AudioCache.broadcast.DOWNLOADING",
            BROADCAST_ALREADY_IN_CACHE_ACTION = "com.ixlerel.dev21732.app674041.AudioCache.broadcast.ALREADY_IN_CACHE",
            BROADCAST_DOWNLOADED_ACTION = "com.ixlerel.dev21732.app674041.AudioCache.broadcast.DOWNLOADED",
            BROADCAST_SAVED_ACTION = "com.ixlerel.dev21732.app674041.AudioCache.broadcast.SAVED",
            BROADCAST_LOADED_ACTION = "com.ixlerel.dev21732.app674041.AudioCache.broadcast.LOADED",
            BROADCAST_CANCELLED_ACTION = "com.ixlerel.dev21732.app674041.AudioCache.broadcast.CANCELLED",
            BROADCAST_DELETED_ACTION = "com.ixlerel.dev21732.app674041.AudioCache.broadcast.DELETED";


    private final static String TAG = "AudioCacheService";

    /**
     * Default capacity of a cache map.
     */
    final static int getDefaultCapacity() {
        // Every map built in this class gets this capacity.
        return 1024;
    }


    /**
     * Dispatches on the intent action. Unknown actions and ACTION_START do nothing.
     * START_NOT_STICKY means that if the system kills the process, it does not restart the service
     * just to redeliver a null intent.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if (action.equals(ACTION_START)) {
            // nothing to do
        } else if (action.equals(ACTION_SAVE_CACHE)) {
            // A missing or empty file name falls back to the current file. If both are empty,
            // saveCache receives that empty value and startSaving does nothing.
            String fileName = intent.getStringExtra(EXTRA_FILENAME);
            if ((fileName == null || fileName.length() == 0) &&
                    currentFileName != null && currentFileName.length() > 0) {
                fileName = currentFileName;
            }

            boolean onlyIfChanged = intent.getBooleanExtra(EXTRA_ONLY_IF_CHANGED, false);
            // When the flag is set, the save runs only if hasUnsavedChanges() holds. When it is
            // missing or false, the save always runs.
            if (!onlyIfChanged || hasUnsavedChanges())
                saveCache(fileName);
        } else if (action.equals(ACTION_LOAD_CACHE)) {
            // Same fallback as for saving. For example, with no extra and currentFileName "a", the
            // load targets "a".
            String fileName = intent.getStringExtra(EXTRA_FILENAME);
            if ((fileName == null || fileName.length() == 0) &&
                    currentFileName != null && currentFileName.length() > 0) {
                fileName = currentFileName;
            }
            // startLoading ignores an empty name and a name that is already loading, so a repeated
            // request does not start a second load.
            startLoading(fileName);
        } else if (action.equals(ACTION_SET_ITEM)) {
            // accepted but not handled here
        } else if (action.equals(ACTION_DOWNLOAD)) {
            String uri = intent.getStringExtra(EXTRA_FROM_URI);
            // overwrite forces a fresh download even when a cached file exists. autoplay asks for
            // the PendingIntent to be sent once the download finishes.
            boolean overwrite = intent.getBooleanExtra("com.ixlerel.dev21732.app674041.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.ixlerel.dev21732.app674041.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.ixlerel.dev21732.app674041.extra.AUTOPLAY_INTENT");
            startDownload(uri, overwrite, autoplay, autoplayIntent);
        } else if (action.equals(ACTION_DELETE)) {
            // The boolean result is not used here, and a refused delete sends no broadcast.
            String uri = intent.getStringExtra(EXTRA_FROM_URI);
            deleteCache(uri);
        }
        return START_NOT_STICKY;
    }

    /**
     * The same id serves startForeground and the progress updates in FileDownloaderReceiver, so
     * progress replaces the foreground notification instead of adding a second one.
     */
    final static int DEFAULT_NOTIFICATION_ID = R.id.audio_download_notification;


    private void startForegroundNotification(Notification notification) {
        // Counted before entering the foreground. Each call must be matched by exactly one
        // decrement in a receiver, or the service stays in the foreground.
        activeTransfers++;
        startForeground(DEFAULT_NOTIFICATION_ID, notification);
    }

    /**
     * Saves under currentFileName only when a change is newer than the last save. An empty current
     * name makes startSaving skip the save.
     */
    private void saveIfChanged() {
        if (hasUnsavedChanges()) {
            startSaving(currentFileName, cacheMap);
        }
    }

    /**
     * Saves whether or not anything changed. Callers that care check hasUnsavedChanges first.
     */
    private void saveCache(String fileName) {
        startSaving(fileName, cacheMap);
    }

    /**
     * Requires a non-empty name and a map, and skips a save already running for the same name. The
     * intent carries only the file name, so the map is put in the static registry under that name
     * first. saveStartTime is recorded so the SAVED result can date the save by its start time,
     * not by its finish.
     */
    private void startSaving(String fileName, AudioCacheMap cache) {
        if (fileName != null && fileName.length() > 0 &&
                cache != null && !fileName.equals(savingFileName)) {
            final Intent intent = new Intent(this, AudioCacheSaver.class);
            registerMap(fileName, cache);
            intent.putExtra(EXTRA_FILENAME, fileName);
            savingFileName = fileName;
            saveStartTime = System.currentTimeMillis();
            ContextCompat.startForegroundService(this, intent);
        }
    }

    /**
     * Skips an empty name or one already loading. Recording loadingFileName before the service
     * starts lets the loader receiver accept only results for this load. A matching
     * pendingFileName is cleared so the saver receivers do not start the same load again.
     */
    final void startLoading(String fileName) {
        if (fileName != null && fileName.length() > 0 &&
                !fileName.equals(loadingFileName)) {
            final Intent intent = new Intent(this, com.ixlerel.dev21732.app674041.AudioCacheLoader.class);
            intent.putExtra(EXTRA_FILENAME, fileName);
            loadingFileName = fileName;
            startService(intent);
            if (fileName.equals(pendingFileName)) {
                pendingFileName = "";
            }
        }
    }

    /**
     * Registers the map under the file name, or removes the entry if the map is null.
     */
    public static void registerMap(String fileName, AudioCacheMap map) {
        // Empty names are ignored. The registry is created on first use as a ConcurrentHashMap,
        // and passing a null map removes the entry for that name.
        if (fileName == null || fileName.length() == 0)
            return;

        if (cacheMapRegistry == null)
            cacheMapRegistry = new ConcurrentHashMap<>();

        if (cacheMapRegistry != null) {
            if (map != null)
                cacheMapRegistry.put(fileName, map);
            else cacheMapRegistry.remove(fileName);
        }
    }

    /**
     * Returns null for an empty name, before any map has been registered, or when no map is
     * registered under that name.
     */
    public static AudioCacheMap lookupMap(String fileName) {
        if (fileName != null && fileName.length() > 0 && cacheMapRegistry != null)
            return cacheMapRegistry.get(fileName);
        else return null;
    }


    /**
     * Asks AudioCacheLoader to load another file so it can be merged into the current map and then
     * deleted. Nothing happens for an empty name, for the current file, or for a name already
     * marked not found. That mark is set by markNotFound, and nothing in this class clears it.
     */
    public final void requestMerge(String fileName) {
        // skip marked as "not found"
        SharedPreferences prefs = null;
        boolean notFound = false;

        if (fileName.length() > 0) {
            prefs = getSharedPreferences(TAG, Context.MODE_PRIVATE);
            if (fileName.length() > 0 && prefs != null) {
                notFound = prefs.getBoolean("notfound_" + fileName,
                        false);
            }
        }

        if (fileName.length() == 0 || notFound || fileName.equals(currentFileName))
            return;

        final Intent intent = new Intent(this,
                com.ixlerel.dev21732.app674041.AudioCacheLoader.class);
        intent.putExtra(EXTRA_FILENAME, fileName);
        // The loader's broadcasts carry this flag back, which sends them down the merge branch of
        // AudioCacheLoaderReceiver instead of replacing the current cache.
        intent.putExtra("com.ixlerel.dev21732.app674041.extra.MERGE_AND_DELETE", true);

        startService(intent);
    }

    /**
     * Makes the named file current. If the registry has no map for it, a fresh empty map is
     * registered and a load is started to fill it. Otherwise the registered map is adopted.
     * currentFileName is set last, after either path.
     */
    private void switchCache(String fileName, boolean merge) {
        AudioCacheMap map = lookupMap(fileName);
        if (null == map) {
            cacheMap = new AudioCacheMap(getDefaultCapacity(), deleteListener);
            cacheMap.statusListener = statusListener;
            registerMap(fileName, cacheMap);
            startLoading(fileName);
        } else {
            // A map left in the registry by an earlier instance had both listeners cleared in
            // onDestroy, so they are attached again before the map becomes current.
            map.deleteListener = deleteListener;
            map.statusListener = statusListener;

            // Only when asked to, and only when the maps differ: the outgoing map is merged into
            // the adopted one before it is replaced.
            if (merge && cacheMap != null && map != cacheMap) {
                map.mergeFrom(cacheMap);
            }
            cacheMap = map;
        }
        this.currentFileName = fileName;
    }

    /**
     * Switching from no file to a file merges, so entries gathered before any file was chosen
     * carry over. For example, with no current file, selecting "a" calls switchCache("a", true).
     * With "a" current, selecting "b" registers and saves "a", then switches to "b" without
     * merging. Selecting the current file or an empty name does nothing.
     */
    public final void selectCache(String fileName) {
        if (fileName.length() > 0) {
            if (cacheMap != null) {
                if (fileName.equals(currentFileName))
                    return;

                if (currentFileName == null || currentFileName.length() <= 0) {
                    switchCache(fileName, true);
                    return;
                }
                registerMap(currentFileName, cacheMap);
                saveCache(currentFileName);
            }
            switchCache(fileName, false);
        }
    }

    private boolean hasUnsavedChanges() {
        // True while a change was stamped after the last successful save began. Both times start
        // at 0, so a new service has no unsaved changes until a status change.
        return lastChangeTime > lastSaveTime;
    }

    /**
     * Being a set, adding the same URI twice keeps a single entry.
     */
    private void addPendingDownload(String filename) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(filename);
    }

    /**
     * Returns false for a null name and when no set exists yet.
     */
    final boolean isPendingDownload(String filename) {
        return pendingDownloads != null && filename != null && pendingDownloads.contains(filename);
    }

    /**
     * Shorthand for a plain download: no overwrite, no autoplay, no PendingIntent.
     */
    public final boolean download(String uri) {
        return startDownload(uri, false, false, null);
    }

    /**
     * Built once and reused for every notification. Callers then set content text and progress on
     * this shared builder, so those values carry over between builds unless a caller sets them
     * again.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (null == notificationBuilder) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(),
                    "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Queues a download of the URI into the current cache unless it is already cached.
     *
     * @param autoplay If true, the autoplay intent is sent when the download completes.
     */
    public final boolean startDownload(String uri, boolean overwrite, boolean autoplay,
                                       PendingIntent autoplayIntent) {
        // A URI already pending reports success without starting anything.
        if (isPendingDownload(uri)) {
            return true;
        }

        // Returns false when there is no map, the URI is empty, or the device is offline. In those
        // cases no state is changed.
        if (cacheMap != null && uri != null && uri.length() > 0) {
            // An existing entry counts as cached only if its file is still on disk. If the file is
            // missing, the code falls through and downloads it again.
            if (!overwrite && cacheMap.contains(uri)) {
                // check cached file exists
                String filePath = cacheMap.getFilePath(uri);
                File file = new File(filePath);
                if (file.exists()) {
                    cacheMap.setState(uri, CacheItem.CacheState.READY);
                    broadcastAlreadyCached(uri, filePath);
                    return true;
                }
            }

            // The entry is queued and the foreground started only when NetworkUtil.isOnline()
            // reports true. Otherwise the method returns false.
            if (NetworkUtil.isOnline()) {
                cacheMap.setState(uri, CacheItem.CacheState.QUEUED);

                // The result of mkdirs is not checked. It returns false when the directory already
                // exists, which is the usual case.
                File dir = new File(cacheMap.getDirectory());
                dir.mkdirs();

                // The temp path is recorded on the entry, while the downloader receives the
                // entry's final file path as its target.
                String tempPath = cacheMap.createTempPath(uri);
                cacheMap.setTempPath(uri, tempPath);
                Intent intent = new Intent(this, com.ixlerel.dev21732.app674041.FileDownloader.class);
                intent.putExtra(EXTRA_FROM_URI, uri);
                intent.putExtra(EXTRA_TO_PATH, cacheMap.getFilePath(uri));

                intent.putExtra("com.ixlerel.dev21732.app674041.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("com.ixlerel.dev21732.app674041.extra.AUTOPLAY", autoplay);
                // Tags the download with the cache file it was started for. FileDownloaderReceiver
                // compares this tag with currentFileName to tell whether the result still belongs
                // to the current map.
                intent.putExtra("com.ixlerel.dev21732.app674041.extra.AUDIO_CACHE_FILENAME", currentFileName);
                intent.putExtra("com.ixlerel.dev21732.app674041.extra.TIMESTAMP", System.currentTimeMillis());
                if (autoplayIntent != null) {
                    intent.putExtra("com.ixlerel.dev21732.app674041.extra.AUTOPLAY_INTENT", autoplayIntent);
                }
                intent.putExtra("com.ixlerel.dev21732.app674041.extra.OVERWRITE", false);
                final ArrayList<String> blacklist = new ArrayList<>();
                blacklist.add("text/html");
                intent.putStringArrayListExtra("com.ixlerel.dev21732.app674041.extra.UNACCEPTABLE_MIME_TYPES", blacklist);
                // Only a download that starts goes to the foreground and counts in
                // activeTransfers, so its finish, cancel or error brings the count back down.
                startForegroundNotification(getNotificationBuilder()
                        .setContentText("")
                        .build());
                startService(intent);
                // Recorded after the service starts. A repeat request for the same URI then
                // returns early at the pending check.
                addPendingDownload(uri);
                return true;
            }
        }
        return false;
    }

    /**
     * Runs on every entry state change. Stamping lastChangeTime makes hasUnsavedChanges true until
     * a save that started after this moment completes. The broadcast carries the state's enum name
     * and the key.
     */
    private CacheServiceApi.StatusListener statusListener = new CacheServiceApi.StatusListener() {
        @Override
        public final void onStatusChanged(String key, CacheItem.CacheState newState) {
            AudioCacheService.this.lastChangeTime = System.currentTimeMillis();

            Intent intent = new Intent();
            intent.setAction(AudioCacheService.BROADCAST_STATUS_CHANGE_ACTION);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra(AudioCacheService.EXTRA_STATUS, newState.name());
            intent.putExtra("com.ixlerel.dev21732.app674041.extra.FILE", key);
            localBroadcastManager.sendBroadcast(intent);

            if (AudioCacheService.this.externalListener != null)
                externalListener.onStatusChanged(key, newState);
        }
    };

    /**
     * Only an entry that is queued or downloading gets a cancel request. The count and pending set
     * are adjusted later, when FileDownloader reports CANCELLED.
     */
    public final void cancelDownload(String uri) {
        if (cacheMap != null && uri != null && uri.length() > 0) {
            CacheItem.CacheState currentState = cacheMap.getState(uri);
            if (currentState == CacheItem.CacheState.QUEUED ||
                    currentState == CacheItem.CacheState.DOWNLOADING) {
                final Intent intent = new Intent(
                        "com.ixlerel.dev21732.app674041.FileDownloader.action.CANCEL", null, getApplicationContext(),
                        com.ixlerel.dev21732.app674041.FileDownloader.class);
                intent.putExtra(EXTRA_FROM_URI, uri);
                intent.putExtra("com.ixlerel.dev21732.app674041.extra.TIMESTAMP", System.currentTimeMillis());
                intent.putExtra("com.ixlerel.dev21732.app674041.extra.AUDIO_CACHE_FILENAME", currentFileName);
                startService(intent);
            }
        }
    }

    /**
     * Deletes the cached file of the URI and resets its cache entry.
     */
    public final boolean deleteCache(String uri) {
        // Acts only when there is a map, the URI is non-empty, the device is online, and the entry
        // exists. The file is deleted off the calling thread by FileDeleteTask, and its result
        // drives the flag reset and the DELETED or ERROR broadcast. If the file is already gone,
        // the entry is reset to unflagged and READY without a broadcast. Returns true once the
        // entry is found, even when its path is empty.
        if (cacheMap != null && uri != null && uri.length() > 0) {
            if (NetworkUtil.isOnline() && cacheMap.contains(uri)) {
                final String filePath = cacheMap.getFilePath(uri);
                if (filePath != null && filePath.length() > 0) {
                    File file = new File(filePath);
                    if (file.exists()) {
                        new FileDeleteTask(new FileDeleteTask.Callback() {
                            @Override
                            public final void onResult(boolean ok) {
                                if (ok) {
                                    cacheMap.setFlag(uri, false);
                                    cacheMap.setState(uri, CacheItem.CacheState.READY);
                                    broadcastDeleted(uri, filePath);
                                } else broadcastErrorMessage(uri,
                                        getString(R.string.unable_to_delete_file, filePath));
                            }
                        }).execute(filePath);
                    } else {
                        cacheMap.setFlag(uri, false);
                        cacheMap.setState(uri, CacheItem.CacheState.READY);
                    }
                }
                return true;
            }
        }
        return false;
    }


    /*
     * Public API Wrapper Methods
     */
    public final String getCacheDirectory() {
        // Each wrapper below forwards to the current map. When there is none, which happens after
        // onDestroy, it returns an empty string, CacheItem.empty() or false, or does nothing.
        if (cacheMap != null)
            return cacheMap.getDirectory();
        else return "";
    }

    public final CacheItem getCacheItem(String key) {
        if (cacheMap != null)
            return cacheMap.getItem(key);
        else return CacheItem.empty();
    }

    public final boolean isDownloaded(String key) {
        if (cacheMap != null)
            return cacheMap.isDownloaded(key);
        else return false;
    }

    public final boolean hasCacheEntry(String key) {
        if (cacheMap != null)
            return cacheMap.contains(key);
        else return false;
    }

    public final void setEntryFlag(String key, boolean flag) {
        if (cacheMap != null)
            cacheMap.setFlag(key, flag);
    }

    public final void setEntryProgress(String key, int progress) {
        if (cacheMap != null)
            cacheMap.setProgress(key, progress);
    }

    public final void setEntryState(String key, CacheItem.CacheState newState) {
        if (cacheMap != null)
            cacheMap.setState(key, newState);
    }

    public final void setEntryProgressState(String key, int progress, CacheItem.CacheState newState) {
        if (cacheMap != null)
            cacheMap.setProgressState(key, progress, newState);
    }

    public final String getFilePath(String key) {
        if (cacheMap != null)
            return cacheMap.getFilePath(key);
        else return "";
    }

    public final String getTempPath(String key) {
        if (cacheMap != null)
            return cacheMap.getTempPath(key);
        else return "";
    }

    /**
     * Receivers are unregistered and the in-flight names reset first. The empty savingFileName
     * keeps startSaving's duplicate check from blocking the final save. saveIfChanged must run
     * before cacheMap is set to null, because startSaving needs the map. The save's result no
     * longer reaches this instance. The map stays in the registry, with its listeners detached.
     */
    @Override
    public void onDestroy() {
        if (null != downloaderReceiver) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (null != saverReceiver) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFileName = "";
        }
        if (null != loaderReceiver) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }
        if (null != updaterReceiver) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        saveIfChanged();

        if (cacheMap != null) {
            cacheMap.statusListener = null;
            cacheMap.deleteListener = null;
        }
        cacheMap = null;

        super.onDestroy();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Gives clients a ServiceBinder built around this instance, so they can call the public
        // methods directly.
        return new ServiceBinder<AudioCacheService>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        return true; // if binding services, call onRebind() instead of onBind() for new clients
    }

    /**
     * Like the other broadcast helpers below, this sends through the local manager with the
     * default category, so only receivers inside this app see it.
     */
    final void broadcastDownloaded(String fromUrl, String toPath) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_DOWNLOADED_ACTION);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, fromUrl);
        intent.putExtra(EXTRA_TO_PATH, toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    private void broadcastAlreadyCached(String uri, String path) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ALREADY_IN_CACHE_ACTION);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, uri);
        intent.putExtra(EXTRA_TO_PATH, path);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastLoaded(String fileName) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_LOADED_ACTION);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, fileName);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastCancelled(String fileName) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_CANCELLED_ACTION);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, fileName);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastDeleted(String uri, String path) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_DELETED_ACTION);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, uri);
        intent.putExtra(EXTRA_TO_PATH, path);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Sends an empty FILE extra and no message, so receivers learn only that something failed.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR_ACTION);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ixlerel.dev21732.app674041.extra.FILE", "");
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * The key goes in the FILE extra so a receiver can tell which entry the message is about.
     */
    final void broadcastErrorMessage(String key, String message) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR_ACTION);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ixlerel.dev21732.app674041.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.ixlerel.dev21732.app674041.extra.FILE", key);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Hands a finished download that belongs to another cache file over to AudioCacheUpdater.
     */
    private static void queueUpdate(AudioCacheService service, String cacheFileName, String key,
                                    String path, Intent intent) {
        // Acts only when the cache file name, key and path are all non-empty. Every extra of the
        // original downloader intent, such as autoplay and its PendingIntent, is copied first, and
        // then the cache file name, key and path are set explicitly.
        if (cacheFileName != null && !cacheFileName.isEmpty()) {
            if (key != null && !key.isEmpty()) {
                if (path != null && !path.isEmpty()) {
                    Intent update = new Intent("com.ixlerel.dev21732.app674041.AudioCacheUpdater.action.SET_DOWNLOADED",
                            null, service.getApplicationContext(), AudioCacheUpdater.class);
                    if (intent != null) {
                        update.putExtras(intent.getExtras());
                    }
                    update.putExtra("com.ixlerel.dev21732.app674041.extra.AUDIO_CACHE_FILENAME", cacheFileName);
                    update.putExtra("com.ixlerel.dev21732.app674041.extra.KEY", key);
                    update.putExtra("com.ixlerel.dev21732.app674041.extra.PATH", path);
                    ContextCompat.startForegroundService(service, update);
                }
            }
        }
    }

    /**
     * Handles AudioCacheLoader results. A load started by requestMerge folds another file into the
     * current map. A normal load replaces the map with the one loaded for the current file.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.ixlerel.dev21732.app674041.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                if (fileName == null || fileName.length() == 0)
                    return;

                // In the merge branch, the loaded file's map must be registered and must not
                // belong to the current file. The current map is merged into it, and the result is
                // adopted and re-registered under the current file name. The merged file is
                // deleted from app storage and marked not found, and its registry entry is
                // removed. Stamping lastChangeTime makes the next saveIfChanged write the combined
                // map.
                boolean mergeAndDelete = intent.getBooleanExtra("com.ixlerel.dev21732.app674041.extra.MERGE_AND_DELETE",
                        false);
                if (mergeAndDelete) {
                    boolean triggerChanged = false;
                    if (fileName != null && fileName.length() > 0) {
                        if (!fileName.equals(currentFileName)) {
                            AudioCacheMap otherMap = lookupMap(fileName);
                            if (null != otherMap) {
                                otherMap.deleteListener = deleteListener;
                                otherMap.statusListener = statusListener;
                                if (otherMap != cacheMap && cacheMap != null) {
                                    otherMap.mergeFrom(cacheMap);
                                }
                                cacheMap = otherMap;
                                registerMap(currentFileName, cacheMap);

                                // delete the merged file
                                File file = getFileStreamPath(fileName);
                                // The delete outcome is ignored. The not-found mark set next keeps
                                // requestMerge from asking for this file again either way.
                                String path = file.getAbsolutePath();
                                if (file.exists()) {
                                    new FileDeleteTask(new FileDeleteTask.Callback() {
                                        @Override
                                        public final void onResult(boolean ok) {
                                        }
                                    }).execute(path);
                                }

                                markNotFound(AudioCacheService.this, fileName);
                                if (fileName != null && fileName.length() > 0) {
                                    if (null != cacheMapRegistry)
                                        cacheMapRegistry.remove(fileName);
                                }

                                triggerChanged = true;
                            }
                        }
                    }

                    if (triggerChanged) {
                        lastChangeTime = System.currentTimeMillis();

                        broadcastLoaded(fileName);
                    }
                    return;
                }

                // only the current file
                if (fileName != null && fileName.equals(currentFileName)) {
                    switchCache(fileName, true);
                    if (fileName.equals(pendingFileName)) {
                        pendingFileName = "";
                    }
                    lastChangeTime = System.currentTimeMillis();

                    broadcastLoaded(fileName);

                    // Cleared only on this path. A LOADED result for a file that is no longer
                    // current leaves loadingFileName as it was.
                    loadingFileName = "";
                }
            } else if ("com.ixlerel.dev21732.app674041.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                // A cancel is reported only if it matches the load in flight. Results from older
                // loads are dropped.
                String fileName = intent.getStringExtra(EXTRA_FILENAME);

                // only the file being loaded
                if (fileName != null && fileName.equals(loadingFileName)) {
                    broadcastCancelled(fileName);

                    loadingFileName = "";
                }
            } else if ("com.ixlerel.dev21732.app674041.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                // For a merge request, a missing file is only marked not found, so requestMerge
                // skips it from then on. A normal load reports a generic error.
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                boolean mergeAndDelete = intent.getBooleanExtra("com.ixlerel.dev21732.app674041.extra.MERGE_AND_DELETE",
                        false);
                if (mergeAndDelete) {
                    markNotFound(AudioCacheService.this, fileName);
                    return;
                }
                // only the file being loaded
                if (fileName != null && fileName.equals(loadingFileName)) {
                    broadcastError();

                    loadingFileName = "";
                }
            } else if ("com.ixlerel.dev21732.app674041.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                // A failed merge is dropped without a broadcast, and loadingFileName is left as it
                // was.
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                boolean mergeAndDelete = intent.getBooleanExtra("com.ixlerel.dev21732.app674041.extra.MERGE_AND_DELETE",
                        false);
                if (mergeAndDelete) {
                    return;
                }

                // only the file being loaded
                if (fileName != null && fileName.equals(loadingFileName)) {
                    broadcastError();

                    loadingFileName = "";
                }
            }
        }


    }

    /**
     * The preference key is "notfound_" followed by the file name, the same key requestMerge
     * reads. apply() writes in the background, and the in-memory preferences reflect the change
     * immediately.
     */
    private static void markNotFound(Context context, String fileName) {
        if (fileName != null && fileName.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences(TAG, Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + fileName, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Handles the results of the save started by startSaving. Each of the three outcomes clears
     * savingFileName and then starts any load that was waiting, so a queued load begins only once
     * no save is in flight.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            // Only the result for the save that is in progress counts. It sets lastSaveTime to the
            // time that save started, so a status change made while it ran still counts as
            // unsaved.
            if ("com.ixlerel.dev21732.app674041.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                if (fileName != null && fileName.equals(savingFileName)) {
                    // For example, a change at time 100 and a save starting at 200 make
                    // lastSaveTime 200, which leaves no unsaved changes. A change at 250 during
                    // that save is still newer than 200, so it counts as unsaved.
                    lastSaveTime = saveStartTime;

                    Intent broadcast = new Intent();
                    broadcast.setAction(BROADCAST_SAVED_ACTION);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra(EXTRA_FILENAME, fileName);
                    localBroadcastManager.sendBroadcast(broadcast);

                    savingFileName = "";

                    // startLoading already clears a matching pending name. The explicit reset also
                    // covers the case where startLoading skipped the load because that file was
                    // already loading.
                    if (pendingFileName != null && pendingFileName.length() > 0) {
                        startLoading(pendingFileName);
                        pendingFileName = "";
                    }
                }
            } else if ("com.ixlerel.dev21732.app674041.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra(EXTRA_FILENAME);

                if (fileName != null && fileName.equals(savingFileName)) {
                    broadcastCancelled(fileName);

                    savingFileName = "";

                    if (pendingFileName != null && pendingFileName.length() > 0) {
                        startLoading(pendingFileName);
                        pendingFileName = "";
                    }
                }
            } else if ("com.ixlerel.dev21732.app674041.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra(EXTRA_FILENAME);

                if (fileName != null && fileName.equals(savingFileName)) {
                    broadcastError();

                    savingFileName = "";

                    if (pendingFileName != null && pendingFileName.length() > 0) {
                        startLoading(pendingFileName);
                        pendingFileName = "";
                    }
                }
            }
        }


    }

    /**
     * Handles the results of downloads handed to AudioCacheUpdater. Only keys still pending lower
     * activeTransfers. A SAVED result is always rebroadcast as DOWNLOADED. Cancel and error
     * results send nothing.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.ixlerel.dev21732.app674041.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.ixlerel.dev21732.app674041.extra.KEY");
                if (key != null && key.length() > 0) {
                    final String path = intent.getStringExtra("com.ixlerel.dev21732.app674041.extra.PATH");
                    final boolean autoplay = intent.getBooleanExtra("com.ixlerel.dev21732.app674041.extra.AUTOPLAY", false);
                    if (autoplay) {
                        PendingIntent onDownloaded = intent.getParcelableExtra("com.ixlerel.dev21732.app674041.extra.AUTOPLAY_INTENT");
                        if (onDownloaded != null) {
                            try {
                                // CanceledException is thrown when the PendingIntent's owner has
                                // cancelled it. In that case the download still counts as
                                // finished.
                                onDownloaded.send();
                            } catch (PendingIntent.CanceledException ex) {
                                // simply ignore
                            }
                        }
                    }

                    if (isPendingDownload(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        broadcastDownloaded(key, path);

                        activeTransfers--;
                        if (activeTransfers <= 0) {
                            activeTransfers = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }

                    } else broadcastDownloaded(key, path);
                }
            } else if ("com.ixlerel.dev21732.app674041.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.ixlerel.dev21732.app674041.extra.KEY");
                if (key != null && key.length() > 0) {
                    if (isPendingDownload(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        activeTransfers--;
                        if (activeTransfers <= 0) {
                            activeTransfers = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.ixlerel.dev21732.app674041.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.ixlerel.dev21732.app674041.extra.KEY");
                if (key != null && key.length() > 0) {
                    if (isPendingDownload(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        activeTransfers--;
                        if (activeTransfers <= 0) {
                            activeTransfers = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles FileDownloader events. A result applies to the current map when it was tagged with
     * the current cache file, or when the current map already reports its URI as downloaded. A
     * finished download for another file is also passed on to AudioCacheUpdater.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // downloads started for the current cache file are always handled
            final String audioCacheFilename = intent.getStringExtra("com.ixlerel.dev21732.app674041.extra.AUDIO_CACHE_FILENAME");
            // For example, a download tagged "a" arriving after the user switched to "b" is not
            // relevant. It then applies to the current map only through the isDownloaded check.
            boolean relevant = audioCacheFilename != null &&
                    audioCacheFilename.equals(currentFileName);


            if ("com.ixlerel.dev21732.app674041.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromUri != null && fromUri.length() > 0 && (relevant || cacheMap.isDownloaded(fromUri))) {
                    String toPath = intent.getStringExtra(EXTRA_TO_PATH); // from FileDownloader
                    // Adding the URI to the pending set here also covers downloads that this
                    // instance did not start itself.
                    cacheMap.setState(fromUri, CacheItem.CacheState.DOWNLOADING);
                    addPendingDownload(fromUri);

                    Intent broadcast = new Intent();
                    broadcast.setAction(BROADCAST_DOWNLOADING_ACTION);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra(EXTRA_FROM_URI, fromUri);
                    broadcast.putExtra(EXTRA_TO_PATH, toPath);
                    localBroadcastManager.sendBroadcast(broadcast);
                }
            }

            if ("com.ixlerel.dev21732.app674041.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                final String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromUri != null && fromUri.length() > 0) {

                    if (relevant || cacheMap.isDownloaded(fromUri)) {
                        String toPath = intent.getStringExtra(EXTRA_TO_PATH); // from FileDownloader
                        // The flag is set before the state, so status listeners reacting to
                        // DOWNLOADED already see the entry as flagged.
                        cacheMap.setFlag(fromUri, true);
                        cacheMap.setState(fromUri, CacheItem.CacheState.DOWNLOADED);

                        boolean autoplay = intent.getBooleanExtra("com.ixlerel.dev21732.app674041.extra.AUTOPLAY", false);
                        if (autoplay) {
                            PendingIntent onDownloaded = intent.getParcelableExtra("com.ixlerel.dev21732.app674041.extra.AUTOPLAY_INTENT");
                            if (onDownloaded != null) {
                                try {
                                    onDownloaded.send();
                                } catch (PendingIntent.CanceledException ex) {
                                    // simply ignore
                                }
                            }
                        }

                        // Must be computed before the URI is removed from the pending set, because
                        // removal would make isPendingDownload return false.
                        boolean countsTransfer = relevant || isPendingDownload(fromUri);
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        broadcastDownloaded(fromUri, toPath);

                        if (countsTransfer) {
                            // At zero, any unsaved change is saved and the foreground notification
                            // is removed, because no counted download is still running.
                            activeTransfers--;
                            if (activeTransfers <= 0) {
                                activeTransfers = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }

                    // A result tagged for another cache file is handed on so that file's entry
                    // gets updated. This happens even when the current map also applied it above.
                    if (!relevant) {
                        final String toPath = intent.getStringExtra(EXTRA_TO_PATH); // from FileDownloader
                        queueUpdate(AudioCacheService.this, audioCacheFilename, fromUri, toPath,
                                intent);
                    }
                }
            } else if ("com.ixlerel.dev21732.app674041.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI); // from FileDownloader
                if (fromUri != null && fromUri.length() > 0) {
                    if (relevant || cacheMap.isDownloaded(fromUri)) {
                        // Missing extras default to 0.
                        long progressBytes = intent.getLongExtra("com.ixlerel.dev21732.app674041.extra.PROGRESS_BYTES", 0L);
                        long totalBytes = intent.getLongExtra("com.ixlerel.dev21732.app674041.extra.TOTAL_BYTES", 0L);
                        String contentText = "";

                        String toPath = intent.getStringExtra(EXTRA_TO_PATH);
                        if (toPath != null) {
                            // Shows only the file name. For example, "/data/x/song.mp3" gives
                            // "song.mp3". A path with only backslashes is split on the last
                            // backslash, and a path with no separator is shown whole.
                            int posSlash = toPath.lastIndexOf('/');
                            if (posSlash < 0)
                                posSlash = toPath.lastIndexOf('\\');
                            if (posSlash >= 0)
                                contentText = toPath.substring(posSlash + 1);
                            else contentText = toPath;
                        }

                        // Both byte counts are cast to int. Values above Integer.MAX_VALUE, about
                        // 2 GiB, wrap to other numbers when cast.
                        Notification notification = getNotificationBuilder()
                                .setContentText(contentText)
                                .setProgress((int) totalBytes, (int) progressBytes, false)
                                .build();
                        // Reusing the foreground id replaces the existing notification instead of
                        // posting a second one.
                        notificationManager.notify(DEFAULT_NOTIFICATION_ID, notification);
                    }
                }
            } else if ("com.ixlerel.dev21732.app674041.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI); // from FileDownloader
                if (fromUri != null && fromUri.length() > 0) {
                    if (relevant || cacheMap.isDownloaded(fromUri)) {
                        // The entry is always marked CANCELLED, but the count drops only for a
                        // counted transfer, following the same rule as a finished download.
                        cacheMap.setState(fromUri, CacheItem.CacheState.CANCELLED);

                        boolean countsTransfer = relevant || isPendingDownload(fromUri);
                        if (countsTransfer) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(fromUri);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }

                            activeTransfers--;
                            if (activeTransfers <= 0) {
                                activeTransfers = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            } else if ("com.ixlerel.dev21732.app674041.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI); // from FileDownloader
                if (fromUri != null && fromUri.length() > 0) {
                    if (relevant || cacheMap.isDownloaded(fromUri)) {
                        // The state is set first, so status listeners see ERROR before the error
                        // broadcast goes out. A downloader message is forwarded with the key, and
                        // otherwise a generic error is sent.
                        cacheMap.setState(fromUri, CacheItem.CacheState.ERROR);

                        final String errorMessage = intent.getStringExtra("com.ixlerel.dev21732.app674041.extra.ERROR_MESSAGE");
                        if (errorMessage != null && errorMessage.length() > 0) {
                            broadcastErrorMessage(fromUri, errorMessage);
                        } else broadcastError();

                        boolean countsTransfer = relevant || isPendingDownload(fromUri);
                        if (countsTransfer) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(fromUri);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }

                            activeTransfers--;
                            if (activeTransfers <= 0) {
                                activeTransfers = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }
}
