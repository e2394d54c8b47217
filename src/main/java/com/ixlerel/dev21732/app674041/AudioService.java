/*
 * Drives one MediaPlayer at a time: onStartCommand maps each action to play, pause, stop or a
 * playlist step, playItem builds and prepares a fresh player, onPrepared starts it and
 * onCompletion asks the playlist for the next track. Every state change goes through setState,
 * which mirrors it into the playlist and broadcasts it. The static instance and its handler let
 * the managers' static hooks reach the running service and run their work on its thread; both are
 * set in onCreate, so hooks called before it or after onDestroy do nothing.
 */
package com.ixlerel.dev21732.app674041;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import java.io.IOException;

/**
 * Plays the playlist it is given, bound by the screens and started with the play actions. It
 * reports through local broadcasts and keeps the playlist's playerState up to date, and it runs in
 * the foreground while a track plays.
 *
 * A PLAY for a playlist it does not hold (download-then-play) fires the intent that reloads that
 * playlist and plays the track once the manager hands the playlist over in onPlaylistLoaded.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    /**
     * Preparing lasts from playItem until onPrepared; Stopped is the initial state and the state
     * after stop or any failure.
     */
    public enum State {Preparing, Playing, Paused, Stopped}

    private static final String TAG = "AudioService";

    /**
     * Actions sent with startService; the getters below hand them out so callers need not copy the
     * strings.
     */
    private static final String ACTION_PLAY = "com.ixlerel.dev21732.app674041.audio.action.PLAY";
    private static final String ACTION_PAUSE = "com.ixlerel.dev21732.app674041.audio.action.PAUSE";
    private static final String ACTION_STOP = "com.ixlerel.dev21732.app674041.audio.action.STOP";
    private static final String ACTION_NEXT = "com.ixlerel.dev21732.app674041.audio.action.NEXT";
    private static final String ACTION_PREVIOUS = "com.ixlerel.dev21732.app674041.audio.action.PREVIOUS";

    /**
     * An index of -1, or none, means the playlist's current track, or the first when none is
     * chosen.
     */
    private static final String EXTRA_TRACK_INDEX = "com.ixlerel.dev21732.app674041.extra.TRACK_INDEX";
    private static final String EXTRA_PLAYLIST_ID = "com.ixlerel.dev21732.app674041.extra.PLAYLIST_ID";
    private static final String EXTRA_PLAYLIST_LOAD_INTENT = "com.ixlerel.dev21732.app674041.extra.PLAYLIST_LOAD_INTENT";
    private static final String EXTRA_STATE = "com.ixlerel.dev21732.app674041.extra.STATE";
    private static final String EXTRA_SEEK_POSITION = "com.ixlerel.dev21732.app674041.extra.SEEK_POSITION";
    private static final String EXTRA_NOW_PLAYING_TEXT = "com.ixlerel.dev21732.app674041.extra.NOW_PLAYING_TEXT";
    private static final String EXTRA_ERROR_MESSAGE = "com.ixlerel.dev21732.app674041.extra.ERROR_MESSAGE";

    private static final String BROADCAST_STATE_CHANGED = "com.ixlerel.dev21732.app674041.broadcast.STATE_CHANGED";
    private static final String BROADCAST_POSITION_CHANGED = "com.ixlerel.dev21732.app674041.broadcast.POSITION_CHANGED";
    private static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = "com.ixlerel.dev21732.app674041.broadcast.NOW_PLAYING_TEXT_CHANGED";
    private static final String BROADCAST_TRACK_CHANGED = "com.ixlerel.dev21732.app674041.broadcast.TRACK_CHANGED";
    private static final String BROADCAST_ERROR = "com.ixlerel.dev21732.app674041.broadcast.ERROR";

    private static final String CHANNEL_ID = "playback";
    /**
     * One id for every update, so pause and resume replace the same notification instead of adding
     * another.
     */
    private static final int NOTIFICATION_ID = 1;

    // sourceType of a playlist the service reloaded itself; a screen that hands one over sets 0.
    private static final int SOURCE_RELOADED = 1;

    // The running service, for the managers' hooks, which run on their worker threads.
    private static volatile AudioService instance;

    /** Where the playlist came from: 0 when a screen handed it over. */
    public int sourceType;

    private Playlist playlist;
    private State state = State.Stopped;
    private MediaPlayer player;
    private AudioItem currentItem;
    private Handler handler;

    // A PLAY waiting for its playlist to be reloaded.
    private boolean restoring;
    private String restorePlaylistId;
    private int restoreIndex;

    /**
     * The manager has read a playlist from its file. A PLAY waiting for that playlist now plays
     * its track.
     */
    public static void onPlaylistLoaded(final Playlist loaded) {
        // The volatile is read once, so a concurrent onDestroy clearing it cannot null the
        // reference between check and use; the work is posted to the handler made in onCreate.
        final AudioService service = instance;
        if (service != null) {
            service.handler.post(new Runnable() {
                @Override
                public void run() {
                    service.restore(loaded);
                }
            });
        }
    }

    /**
     * The manager has expanded a playlist; it passes the playlist from before the expansion. A PLAY
     * still waiting for that playlist is dropped, since its track index named a track of the old
     * list.
     */
    public static void onPlaylistExpanded(final Playlist original) {
        final AudioService service = instance;
        if (service != null) {
            service.handler.post(new Runnable() {
                @Override
                public void run() {
                    // Only a PLAY for this very playlist id is dropped; whatever is playing keeps
                    // playing.
                    if (service.isRestoring(original)) {
                        service.restoring = false;
                    }
                }
            });
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The handler is set before instance is published, so a hook that sees the instance always
        // finds its handler.
        handler = new Handler();
        instance = this;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<AudioService>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if (ACTION_PLAY.equals(action)) {
            play(intent);
        } else if (ACTION_PAUSE.equals(action)) {
            pause();
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (ACTION_NEXT.equals(action)) {
            if (playlist != null) {
                // MANUAL marks a user skip, AUTOMATIC a track end; a null result means no track,
                // which playItem ignores.
                playItem(playlist.next(Playlist.Advance.MANUAL));
            }
        } else if (ACTION_PREVIOUS.equals(action)) {
            if (playlist != null) {
                playItem(playlist.previous());
            }
        }
        // The service is not restarted with a null intent after the process is killed; a PLAY has
        // to be sent again.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        // Clears the static only if a newer instance has not already replaced it.
        if (instance == this) {
            instance = null;
        }
        stopForeground(true);
        super.onDestroy();
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    /** false drops a PLAY that waits for its playlist to be reloaded. */
    public void setRestoring(boolean restoring) {
        this.restoring = restoring;
    }

    public State getState() {
        return state;
    }

    public boolean isPlaying() {
        return state == State.Playing;
    }

    public boolean isPaused() {
        return state == State.Paused;
    }

    public boolean isStopped() {
        return state == State.Stopped;
    }

    /** The current track plays from the network. */
    public boolean isStreaming() {
        return currentItem != null && currentItem.isRemote();
    }

    public boolean hasTrack() {
        return currentItem != null;
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public String getNowPlayingText() {
        if (currentItem == null) {
            return getString(R.string.no_track);
        }
        // A null or empty title falls back to the location, e.g. a URL track titled "" shows its
        // URL.
        return currentItem.title != null && currentItem.title.length() > 0 ? currentItem.title : currentItem.location;
    }

    /** Milliseconds, -1 when unknown. */
    public int getCurrentPosition() {
        // Position and duration are asked only of a started player; while Preparing or Stopped the
        // player may be missing or unprepared.
        return hasStarted() ? player.getCurrentPosition() : -1;
    }

    /** Milliseconds, -1 when unknown. */
    public int getDuration() {
        return hasStarted() ? player.getDuration() : -1;
    }

    public void seekTo(int position) {
        if (hasStarted()) {
            // The new position is broadcast at once, without waiting for the seek to complete.
            player.seekTo(position);
            Intent intent = new Intent(BROADCAST_POSITION_CHANGED);
            intent.putExtra(EXTRA_SEEK_POSITION, position);
            broadcast(intent);
        }
    }

    public Playlist.RepeatMode getRepeatMode() {
        // Without a playlist the service reports OFF and SEQUENTIAL, and setRepeatMode does
        // nothing.
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    private void play(Intent intent) {
        int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
        String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
        // A PLAY naming another playlist, or any playlist while none is held, is recorded and the
        // load intent sent; the track plays later in restore. A PLAY without an id uses the held
        // playlist.
        if (playlistId != null && (playlist == null || !playlistId.equals(playlist.playlistId))) {
            restoring = true;
            restorePlaylistId = playlistId;
            restoreIndex = index;
            sourceType = SOURCE_RELOADED;
            PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
            try {
                loadIntent.send();
            } catch (PendingIntent.CanceledException e) {
                Log.w(TAG, "cannot reload playlist " + playlistId, e);
                // A cancelled load intent means no playlist will arrive, so the request is dropped
                // instead of left waiting.
                restoring = false;
            }
            return;
        }
        if (playlist == null) {
            return;
        }
        if (index == -1) {
            // E.g. a current index of -1, nothing chosen yet, gives track 0.
            index = Math.max(playlist.getCurrentIndex(), 0);
        }
        AudioItem item = playlist.getItem(index);
        // Nothing changes for an index without an item, since the current index is set only after
        // this check.
        if (item == null) {
            return;
        }
        playlist.setCurrentIndex(index);
        // Resuming the same paused track restarts the existing player where it stopped; another
        // track, or any other state, rebuilds the player.
        if (state == State.Paused && item.isSameTrack(currentItem)) {
            player.start();
            setState(State.Playing);
            // startForeground again because pause dropped the foreground status and kept only the
            // notification.
            startForeground(NOTIFICATION_ID, buildNotification());
        } else {
            playItem(item);
        }
    }

    private boolean isRestoring(Playlist loaded) {
        // Requests are matched by playlist id alone.
        return restoring && loaded != null && restorePlaylistId != null
                && restorePlaylistId.equals(loaded.playlistId);
    }

    private void restore(Playlist loaded) {
        if (!isRestoring(loaded)) {
            return;
        }
        // Cleared first, so a second load of the same playlist does not play the track again.
        restoring = false;
        // A screen that has handed over this playlist meanwhile keeps its instance.
        if (sourceType != 0 || !loaded.isSamePlaylist(playlist)) {
            playlist = loaded;
            sourceType = SOURCE_RELOADED;
        }
        // The index came from the original PLAY; if the playlist has no such index nothing plays,
        // and the request is still used up.
        if (playlist.isValidIndex(restoreIndex)) {
            playlist.setCurrentIndex(restoreIndex);
            playItem(playlist.getItem(restoreIndex));
        }
    }

    private void playItem(AudioItem item) {
        if (item == null) {
            return;
        }
        // The old player is released before the new one is made; its late callbacks are ignored
        // because the listeners compare mp with player.
        releasePlayer();
        currentItem = item;
        setState(State.Preparing);
        broadcast(new Intent(BROADCAST_TRACK_CHANGED));
        broadcastNowPlayingText();
        // The service goes to the foreground before the asynchronous prepare, so it keeps running
        // even when no screen is bound.
        startForeground(NOTIFICATION_ID, buildNotification());

        player = new MediaPlayer();
        // A partial wake lock keeps the CPU running while playing with the screen off; it needs
        // the WAKE_LOCK permission.
        player.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            if (item.isAsset()) {
                // Asset locations are relative to the playlist folder: folder "music" and location
                // "a.mp3" open "music/a.mp3"; a null or empty folder opens the location as is.
                String folder = playlist != null ? playlist.folder : null;
                AssetFileDescriptor afd = getAssets().openFd(
                        folder != null && folder.length() > 0 ? folder + "/" + item.location : item.location);
                try {
                    player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                } finally {
                    // The player keeps its own reference once setDataSource returns, so the
                    // descriptor can be closed here.
                    afd.close();
                }
            } else {
                // A path on the device, or the URL of a remote track or stream.
                player.setDataSource(item.location);
            }
            // Returns at once; onPrepared or onError follows, so a slow network source does not
            // block the calling thread.
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            Log.w(TAG, "cannot play " + item.location, e);
            // openFd and setDataSource throw IOException, and a player in a wrong state throws
            // IllegalStateException; all of them end in fail, which stops the service.
            fail(item);
        }
    }

    private void pause() {
        if (state == State.Playing) {
            player.pause();
            setState(State.Paused);
            // false keeps the notification visible with the paused track; as it is rebuilt with
            // setOngoing false, the user can now dismiss it.
            stopForeground(false);
            NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            manager.notify(NOTIFICATION_ID, buildNotification());
        }
    }

    private void stop() {
        releasePlayer();
        currentItem = null;
        // currentItem is cleared before setState, so the now-playing text broadcast afterwards is
        // empty.
        setState(State.Stopped);
        broadcastNowPlayingText();
        stopForeground(true);
        // Ends the started service; while a screen is still bound it lives on until the last
        // unbind.
        stopSelf();
    }

    private void fail(AudioItem item) {
        // stop clears currentItem, which is why the failed item is passed in; STATE_CHANGED with
        // Stopped reaches receivers before the error.
        stop();
        Intent intent = new Intent(BROADCAST_ERROR);
        intent.putExtra(EXTRA_ERROR_MESSAGE, "Cannot play " + (item.title != null ? item.title : item.location));
        broadcast(intent);
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // Ignores callbacks from a player that playItem or stop has already replaced.
        if (mp == player) {
            mp.start();
            setState(State.Playing);
        }
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        if (mp != player) {
            return;
        }
        // The playlist's repeat and shuffle modes pick the next track; none ends the playback.
        AudioItem next = playlist != null ? playlist.next(Playlist.Advance.AUTOMATIC) : null;
        if (next != null) {
            playItem(next);
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        if (mp == player) {
            Log.w(TAG, "player error " + what + "/" + extra);
            fail(currentItem);
        }
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion.
        return true;
    }

    private boolean hasStarted() {
        // Only a Playing or Paused player has a meaningful position and duration.
        return player != null && (state == State.Playing || state == State.Paused);
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    private void setState(State newState) {
        state = newState;
        if (playlist != null) {
            // The playlist carries the state with it, so whoever holds the playlist sees it
            // without listening for broadcasts.
            playlist.playerState = newState;
        }
        Intent intent = new Intent(BROADCAST_STATE_CHANGED);
        intent.putExtra(EXTRA_STATE, newState.name());
        broadcast(intent);
    }

    private void broadcastNowPlayingText() {
        Intent intent = new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
        // Sends an empty text when no track is held, rather than the no_track string
        // getNowPlayingText returns.
        intent.putExtra(EXTRA_NOW_PLAYING_TEXT, currentItem != null ? getNowPlayingText() : "");
        broadcast(intent);
    }

    private void broadcast(Intent intent) {
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    // Tapping the notification opens the screen that owns the playlist: its id is the class name.
    private Notification buildNotification() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            // Creating a channel that already exists is allowed, so doing it on every build is
            // harmless.
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW));
        }
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(state == State.Paused ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(getNowPlayingText())
                .setOngoing(state != State.Paused);
        if (playlist != null && playlist.playlistId != null) {
            Intent open = new Intent();
            open.setClassName(this, playlist.playlistId);
            open.putExtra("fromNotification", true);
            int flags = PendingIntent.FLAG_UPDATE_CURRENT;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // From M on the intent is made immutable; FLAG_UPDATE_CURRENT still refreshes the
                // extras of the one request code 0 intent.
                flags |= PendingIntent.FLAG_IMMUTABLE;
            }
            builder.setContentIntent(PendingIntent.getActivity(this, 0, open, flags));
        }
        return builder.build();
    }
}
