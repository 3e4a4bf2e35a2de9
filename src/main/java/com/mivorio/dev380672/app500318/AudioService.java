/*
 * Owns one MediaPlayer at a time and a Playlist, and takes commands as start intents on the main
 * thread. startCurrentTrack builds a fresh player for the playlist's current item and prepares it
 * asynchronously; onPrepared seeks to resumePosition and starts it. Completion advances the
 * playlist, while errors and stops release the player and stop the service. Every state change is
 * broadcast, and the position goes out once a second while playing. The static instance lets the
 * playlist manager's worker thread hand loaded lists over, and they are taken on the main thread.
 */
package com.mivorio.dev380672.app500318;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Plays the tracks of a playlist with MediaPlayer. Audio73519 binds it (LocalBinder) to read the
 * player, and starts it with the play, pause, stop, previous and next actions. State, position,
 * now-playing text, track changes and errors go out as local broadcasts.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {
    /**
     * Preparing lasts from the creation of a new player until onPrepared; only Playing and Paused
     * have a usable position and duration.
     */
    public enum PlayerState {
        Preparing,
        Playing,
        Paused,
        Stopped
    }

    // The running service, which onPlaylistLoaded and onPlaylistExpanded hand new lists to
    private static volatile AudioService instance;

    // Where the next start of a track begins, in milliseconds
    public int resumePosition;

    private Playlist playlist;
    /**
     * Null whenever no track is loaded, and releasePlayer sets it back to null. Every use is
     * guarded by the state or by a null check.
     */
    private MediaPlayer player;
    private PlayerState state = PlayerState.Stopped;
    // The track given to the player, null before the first start
    private AudioItem currentItem;
    // Set by the screen; it never turns caching on, so tracks always play from their source
    private boolean cachingEnabled;
    // Set while the playlist is reloaded for a PLAY that came with none
    private boolean reloading;
    /**
     * reloadPlaylistId, reloadTrackIndex and reloadTitle hold a pending PLAY until takePlaylist
     * receives the matching list; in the meantime reloadTitle serves as the now-playing text.
     */
    private String reloadPlaylistId;
    private int reloadTrackIndex;
    private String reloadTitle;
    private LocalBroadcastManager broadcastManager;
    /**
     * Bound to the main looper, so broadcasts, position updates and handed-over playlists run on
     * the same thread as the player callbacks.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    // Sends the position every second while playing
    private final Runnable positionUpdater = new Runnable() {
        @Override
        public final void run() {
            // Stops rescheduling itself once the state leaves Playing, and setState also removes
            // it, so at most one copy is queued.
            if (state == PlayerState.Playing) {
                Intent intent = newBroadcast("com.mivorio.dev380672.app500318.broadcast.POSITION_CHANGED");
                intent.putExtra("com.mivorio.dev380672.app500318.extra.SEEK_POSITION", player.getCurrentPosition());
                broadcastManager.sendBroadcast(intent);
                handler.postDelayed(this, 1000L);
            }
        }
    };

    /**
     * Called by the playlist manager's worker thread. A running service that holds the same list
     * takes the loaded one, as does one waiting for this list to play it.
     */
    public static void onPlaylistLoaded(Playlist loadedPlaylist) {
        handOver(loadedPlaylist);
    }

    public static void onPlaylistExpanded(Playlist expandedPlaylist) {
        handOver(expandedPlaylist);
    }

    /**
     * Posting to the service's handler moves the swap from the worker thread to the main thread.
     * instance is read once into a local, so a concurrent onDestroy cannot null it mid-call.
     */
    private static void handOver(final Playlist newPlaylist) {
        final AudioService service = instance;
        if (service != null && newPlaylist != null) {
            service.handler.post(new Runnable() {
                @Override
                public final void run() {
                    service.takePlaylist(newPlaylist);
                }
            });
        }
    }

    private void takePlaylist(Playlist newPlaylist) {
        if (playlist != null) {
            // While a list is held, any list that is not the same one is ignored, so loading a
            // different playlist never replaces the playing one.
            if (playlist.isSameAs(newPlaylist)) {
                // The track in the player stays the current one
                for (int i = 0; i < newPlaylist.size(); i++) {
                    // The first item with the same normalized uri as the playing track becomes
                    // current. If none matches, the new list keeps the index it arrived with.
                    if (AudioItem.isSameTrack(newPlaylist.getItem(i), currentItem)) {
                        newPlaylist.setCurrentIndex(i);
                        break;
                    }
                }
                playlist = newPlaylist;
            }
        } else if (reloading && EqualsUtils.areEqual(reloadPlaylistId, newPlaylist.id)) {
            reloading = false;
            playlist = newPlaylist;
            play(reloadTrackIndex);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        instance = this;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new LocalBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent leaves action null, which matches no action string, so nothing happens.
        String action = intent != null ? intent.getAction() : null;
        if (getPlayAction().equals(action)) {
            int index = intent.getIntExtra("com.mivorio.dev380672.app500318.extra.TRACK_INDEX", 0);
            if (playlist != null) {
                play(index);
            } else {
                // Started without the activity (a finished download's autoplay): the list is
                // loaded again by the playlist manager, and takePlaylist plays it
                PendingIntent loadIntent = intent.getParcelableExtra("com.mivorio.dev380672.app500318.extra.PLAYLIST_LOAD_INTENT");
                // Without a load intent the PLAY is dropped and the service stays idle.
                if (loadIntent != null) {
                    reloading = true;
                    reloadPlaylistId = intent.getStringExtra("com.mivorio.dev380672.app500318.extra.PLAYLIST_ID");
                    reloadTrackIndex = index;
                    reloadTitle = intent.getStringExtra("com.mivorio.dev380672.app500318.extra.TITLE");
                    try {
                        loadIntent.send();
                    } catch (PendingIntent.CanceledException e) {
                        // A cancelled PendingIntent ends the wait, so takePlaylist will not play a
                        // later list with this id.
                        reloading = false;
                    }
                }
            }
        } else if (getPauseAction().equals(action)) {
            // A pause during Preparing is ignored, and the track still starts once it is prepared.
            if (state == PlayerState.Playing) {
                player.pause();
                setState(PlayerState.Paused);
            }
        } else if (getStopAction().equals(action)) {
            stop();
        } else if (getPreviousAction().equals(action)) {
            // A result of -1 from previous or next leaves the player as it is; any other result
            // starts the playlist's new current item.
            if (playlist != null && playlist.previous() != -1) {
                startCurrentTrack();
            }
        } else if (getNextAction().equals(action)) {
            if (playlist != null && playlist.next(Playlist.AdvanceType.MANUAL) != -1) {
                startCurrentTrack();
            }
        }
        // With START_NOT_STICKY, the service is not recreated after its process is killed until
        // another command starts it.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        // Cleared only if it still points here, so a newer instance that has already registered is
        // kept.
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    public String getPlayAction() {
        return "com.mivorio.dev380672.app500318.audio.action.PLAY";
    }

    public String getPauseAction() {
        return "com.mivorio.dev380672.app500318.audio.action.PAUSE";
    }

    public String getStopAction() {
        return "com.mivorio.dev380672.app500318.audio.action.STOP";
    }

    public String getPreviousAction() {
        return "com.mivorio.dev380672.app500318.audio.action.PREVIOUS";
    }

    public String getNextAction() {
        return "com.mivorio.dev380672.app500318.audio.action.NEXT";
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    public void setCachingEnabled(boolean cachingEnabled) {
        this.cachingEnabled = cachingEnabled;
    }

    public Playlist.RepeatMode getRepeatMode() {
        // Without a playlist OFF is reported, and setRepeatMode does nothing.
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    public Playlist.PlaylistMode getPlaylistMode() {
        return playlist != null ? playlist.playlistMode : Playlist.PlaylistMode.SEQUENTIAL;
    }

    public PlayerState getState() {
        return state;
    }

    public boolean isPlaying() {
        return state == PlayerState.Playing;
    }

    public boolean isPaused() {
        return state == PlayerState.Paused;
    }

    public boolean isStopped() {
        return state == PlayerState.Stopped;
    }

    // The player has a prepared track: getDuration and getCurrentPosition are known
    public boolean isPrepared() {
        return state == PlayerState.Playing || state == PlayerState.Paused;
    }

    // The track is played from the network rather than from the assets
    public boolean isStreaming() {
        return currentItem != null && !currentItem.isAsset();
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    // The track's title (its uri when it has none); "" with no track
    public String getNowPlayingText() {
        if (currentItem == null) {
            // While a reload is pending, the requested title is shown in place of a track.
            return reloading && reloadTitle != null ? reloadTitle : "";
        }
        if (currentItem.title != null && currentItem.title.length() > 0) {
            return currentItem.title;
        }
        return currentItem.uri != null ? currentItem.uri : "";
    }

    // In milliseconds, -1 when no track is prepared
    public int getCurrentPosition() {
        return isPrepared() ? player.getCurrentPosition() : -1;
    }

    // In milliseconds, -1 when no track is prepared
    public int getDuration() {
        return isPrepared() ? player.getDuration() : -1;
    }

    // Before the track is prepared, the position is where it will start
    public void seekTo(int position) {
        // In Stopped or Preparing the position is stored, and onPrepared seeks there once the
        // player is ready.
        if (isPrepared()) {
            player.seekTo(position);
        } else {
            resumePosition = position;
        }
    }

    // A paused track is resumed; any other track starts from resumePosition
    private void play(int index) {
        // Resumes in place only when paused on the same track by uri. A track that is Preparing or
        // Playing, or a different index, restarts from resumePosition. playlist must be non-null
        // here.
        if (state == PlayerState.Paused && AudioItem.isSameTrack(currentItem, playlist.getItem(index))) {
            player.start();
            setState(PlayerState.Playing);
            return;
        }
        playlist.setCurrentIndex(index);
        startCurrentTrack();
    }

    private void startCurrentTrack() {
        // The old player is released first, so its callbacks and the position updates cannot fire
        // for the new track.
        releasePlayer();
        currentItem = playlist.getCurrentItem();
        if (currentItem == null) {
            stop();
            return;
        }
        player = new MediaPlayer();
        // PARTIAL_WAKE_LOCK keeps the CPU running while playing with the screen off; it needs the
        // WAKE_LOCK permission.
        player.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        // Preparing, TRACK_CHANGED and the now-playing text go out before the data source is set,
        // so listeners hear of the track even if opening it fails right after.
        setState(PlayerState.Preparing);
        broadcastManager.sendBroadcast(newBroadcast("com.mivorio.dev380672.app500318.broadcast.TRACK_CHANGED"));
        Intent textIntent = newBroadcast("com.mivorio.dev380672.app500318.broadcast.NOW_PLAYING_TEXT_CHANGED");
        textIntent.putExtra("com.mivorio.dev380672.app500318.extra.NOW_PLAYING_TEXT", getNowPlayingText());
        broadcastManager.sendBroadcast(textIntent);
        try {
            if (currentItem.isAsset()) {
                // Asset tracks are files in the playlist's folder of the assets
                String folder = playlist.folder;
                // For folder "rock" and uri "a.mp3" the asset path is rock/a.mp3; a null or empty
                // folder uses the uri alone.
                String assetPath = folder != null && !"".equals(folder) ? folder + "/" + currentItem.uri : currentItem.uri;
                AssetFileDescriptor afd = getAssets().openFd(assetPath);
                try {
                    player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                } finally {
                    // MediaPlayer duplicates the descriptor, so it may be closed as soon as
                    // setDataSource returns.
                    afd.close();
                }
            } else {
                player.setDataSource(currentItem.uri);
            }
            // prepareAsync returns at once; onPrepared or onError follows later on the main
            // thread.
            player.prepareAsync();
        } catch (IOException e) {
            // An asset that cannot be opened, or an unreachable uri, ends in fail, which stops
            // playback and broadcasts ERROR with the track's title.
            fail();
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // resumePosition is used once and then reset, so the next track starts at 0 unless seekTo
        // sets it again.
        if (resumePosition > 0) {
            mp.seekTo(resumePosition);
            resumePosition = 0;
        }
        mp.start();
        setState(PlayerState.Playing);
    }

    // At a track's end the list's repeat and shuffle modes choose the next one
    @Override
    public void onCompletion(MediaPlayer mp) {
        // A result of -1 means there is no next track, so the service stops itself.
        if (playlist != null && playlist.next(Playlist.AdvanceType.TRACK_ENDED) != -1) {
            startCurrentTrack();
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion.
        fail();
        return true;
    }

    private void fail() {
        String title = getNowPlayingText();
        stop();
        Intent intent = newBroadcast("com.mivorio.dev380672.app500318.broadcast.ERROR");
        intent.putExtra("com.mivorio.dev380672.app500318.extra.ERROR_MESSAGE", getString(R.string.unable_to_play_track, title));
        broadcastManager.sendBroadcast(intent);
    }

    private void stop() {
        releasePlayer();
        setState(PlayerState.Stopped);
        // stopSelf ends the started state, but a bound screen keeps the service alive until it
        // unbinds.
        stopSelf();
    }

    private void releasePlayer() {
        handler.removeCallbacks(positionUpdater);
        if (player != null) {
            player.release();
            player = null;
        }
    }

    private void setState(PlayerState newState) {
        state = newState;
        // Every state change cancels the updater first; only Playing posts it again, which sends
        // the first position at once.
        handler.removeCallbacks(positionUpdater);
        if (newState == PlayerState.Playing) {
            handler.post(positionUpdater);
        }
        Intent intent = newBroadcast("com.mivorio.dev380672.app500318.broadcast.STATE_CHANGED");
        intent.putExtra("com.mivorio.dev380672.app500318.extra.STATE", newState.name());
        // PLAYER_TYPE is always STREAM's ordinal here, whatever the track type.
        intent.putExtra("com.mivorio.dev380672.app500318.extra.PLAYER_TYPE", PlayerType.STREAM.ordinal());
        broadcastManager.sendBroadcast(intent);
    }

    private Intent newBroadcast(String action) {
        Intent intent = new Intent(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        return intent;
    }
}
