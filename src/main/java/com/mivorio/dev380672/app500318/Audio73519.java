/*
 * Screen that lists a playlist of audio tracks and controls their playback through a bound
 * AudioService, with an optional AudioCacheService for downloaded copies. The playlist is either
 * built directly from four parallel string-array resources, or loaded, expanded and saved by the
 * Audio73519_PlaylistManager service, which hands the result back through its static
 * current-playlist slot and announces it with a local broadcast. Player events arrive the same way
 * and drive the seek bar, the time labels, the play/pause buttons and the title line. onStart
 * binds the player and registers the receivers, and onStop saves, unbinds and unregisters them.
 * The `playlist` field, the two service references and the shuffle and repeat preferences are the
 * state that all these paths share. A per-track context menu starts the set-as-ringtone permission
 * chain, sharing, download actions, and a two-dialog flow that fetches and shows track details.
 */
package com.mivorio.dev380672.app500318;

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
import android.content.res.Resources;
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
import java.util.ArrayList;

/**
 * Serves as the click listener for the control buttons and as the PlaylistAdapter callback for row
 * taps and per-row context menus, so the adapter reports straight back into playTrack and
 * onCreateTrackMenu.
 */
public class Audio73519 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuCreator {
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            isCachingEnabled();
        }
    }
    /**
     * Receives player broadcasts registered in onStart through LocalBroadcastManager. Every event
     * is dropped unless the service currently holds this activity's playlist, so playback started
     * from another screen does not overwrite this screen's controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // isPlayingPlaylist only compares playlists with isSameAs; it does not mean audio is
            // audible. A paused or preparing track of this playlist still passes this check.
            if (!isPlayingPlaylist()) {
                return;
            }
            if ("com.mivorio.dev380672.app500318.broadcast.STATE_CHANGED".equals(action)) {
                // The state travels as an enum constant name. Enum.valueOf throws on an unknown
                // name and on a null name, so a STATE_CHANGED broadcast without this extra would
                // throw here.
                String stateName = intent.getStringExtra("com.mivorio.dev380672.app500318.extra.STATE");
                intent.getIntExtra("com.mivorio.dev380672.app500318.extra.PLAYER_TYPE", 0);
                AudioService.PlayerState state = AudioService.PlayerState.valueOf(stateName);
                switch (state) {
                    // Preparing shows the pause button at once (updatePlayPauseButtons(true)) and
                    // resets progress to zero before the track's duration is known.
                    // refreshPlayerUi sets the real maximum later, when Playing arrives.
                    case Preparing: {
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    }
                    case Stopped: {
                        // onStop sets seekBar to null, so a Stopped event that comes in before
                        // refreshPlayerUi runs again has to look the view up first.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        // The title is blanked only if it does not already show the no-track text.
                        // An idle screen keeps its placeholder, while a finished track's title is
                        // cleared.
                        if (trackTitle != null) {
                            if (!trackTitle.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                        }
                        break;
                    }
                    case Playing: {
                        // refreshPlayerUi reads the duration and position from the service,
                        // enables the seek bar and starts the one-second progressUpdater loop.
                        // That loop is what moves the bar while a track plays.
                        isSeekBarEnabled();
                        refreshPlayerUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    }
                    case Paused: {
                        updatePlayPauseButtons(false);
                        // Paused keeps the current-time label flashing until stopBlinking runs on
                        // the next Preparing, Stopped or Playing event.
                        startBlinking();
                        break;
                    }
                    default: {
                        break;
                    }
                }
                // Each state change redraws the whole list so that the row indicators, which the
                // adapter draws from the shared playlist, follow the new state. playlistView is
                // set in onCreate, before any receiver is registered.
                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev380672.app500318.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The position has the same unit as the seek bar maximum, which
                    // refreshPlayerUi takes from getDuration. The same number moves the bar and is
                    // formatted for the label. A missing extra counts as position 0.
                    int seekPosition = intent.getIntExtra("com.mivorio.dev380672.app500318.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                    return;
                }
                isDebugLogging();
            } else if ("com.mivorio.dev380672.app500318.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                isNowPlayingTextEnabled();
                String message = intent.getStringExtra("com.mivorio.dev380672.app500318.extra.NOW_PLAYING_TEXT");
                // An empty or missing text falls back to the no-track string. A real text is still
                // dropped when the service reports Stopped and the title is not the placeholder,
                // which matches the blanking done in the Stopped case above.
                if (message == null || message.length() == 0) {
                    message = getString(R.string.no_track);
                } else {
                    if (audioService != null) {
                        AudioService.PlayerState playerState = audioService.getState();
                        if (playerState == AudioService.PlayerState.Stopped) {
                            if (trackTitle != null) {
                                if (!trackTitle.equals(getString(R.string.no_track))) {
                                    message = "";
                                }
                            }
                        }
                    }
                }
                setTrackTitle(message);
            } else if (!"com.mivorio.dev380672.app500318.broadcast.TRACK_CHANGED".equals(action)
                    && "com.mivorio.dev380672.app500318.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.mivorio.dev380672.app500318.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }
    /**
     * Handles results from Audio73519_PlaylistManager. The playlist itself does not travel in the
     * intent: it is read from the manager's static getCurrentPlaylist slot, which savePlaylist and
     * expandPlaylist also fill before they start the service.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev380672.app500318.Audio73519.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean useAudioServicePlaylist = false;
                if (audioService != null) {
                    if (audioService.getPlaylist() == null) {
                        useAudioServicePlaylist = true;
                    } else {
                        if (audioService.getPlaylist().isSameAs(Audio73519.this.playlist)) {
                            useAudioServicePlaylist = true;
                        }
                    }
                }
                // Both modes come from the app preferences and overwrite whatever the loaded
                // playlist carried, so the user's last shuffle and repeat choice survives a
                // reload.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.PlaylistMode playlistMode = getPlaylistMode();
                Playlist loadedPlaylist = Audio73519_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    Audio73519.this.playlist = loadedPlaylist;
                    Audio73519.this.playlist.repeatMode = repeatMode;
                    Audio73519.this.playlist.playlistMode = playlistMode;
                    // Called after the field is reassigned, so inside syncServicePlaylist the
                    // field and the argument are the same object. The comparison there is
                    // therefore between the loaded list and the service's list.
                    syncServicePlaylist(Audio73519.this.playlist);

                    refreshPlaylistView();
                    updateShuffleIcon(getPlaylistMode());
                    updateRepeatIcon(getRepeatMode());

                    // After a load, the playlist goes straight back to the manager to be saved
                    // under the same file name. The save also refreshes the manager's static slot
                    // with this instance.
                    savePlaylist();

                    if (useAudioServicePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }

                    isSeekBarEnabled();
                    refreshPlayerUi();
                    isDebugLogging();

                    // If the service was already paused on this playlist before the reload, the
                    // time label starts flashing again, because refreshPlayerUi does not restart
                    // blinking by itself.
                    if (audioService != null) {
                        if (isPlayingPlaylist()) {
                            AudioService.PlayerState playerState = audioService.getState();
                            if (playerState == AudioService.PlayerState.Paused) {
                                startBlinking();
                            }
                        }
                    }
                    isCachingEnabled();
                }
            } else if ("com.mivorio.dev380672.app500318.Audio73519.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // When no saved playlist could be loaded, the activity falls back to expanding the
                // playlist from resources. That request ends in PLAYLIST_EXPANDED or in an ERROR
                // with ERROR_EXPANDING.
                expandPlaylist();
            } else if ("com.mivorio.dev380672.app500318.Audio73519.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same adoption decision as the loaded branch, made before the field changes. This
                // branch does not call savePlaylist because expandPlaylist already asked the
                // manager to save after expanding.
                boolean useAudioServicePlaylist = false;
                if (audioService != null) {
                    if (audioService.getPlaylist() == null) {
                        useAudioServicePlaylist = true;
                    } else {
                        if (audioService.getPlaylist().isSameAs(Audio73519.this.playlist)) {
                            useAudioServicePlaylist = true;
                        }
                    }
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.PlaylistMode playlistMode = getPlaylistMode();
                Playlist loadedPlaylist = Audio73519_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    Audio73519.this.playlist = loadedPlaylist;
                    Audio73519.this.playlist.repeatMode = repeatMode;
                    Audio73519.this.playlist.playlistMode = playlistMode;
                    syncServicePlaylist(Audio73519.this.playlist);

                    refreshPlaylistView();
                    updateShuffleIcon(getPlaylistMode());
                    updateRepeatIcon(getRepeatMode());

                    if (useAudioServicePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }
                    isCachingEnabled();
                }
                // The refresh animation stops here even when no playlist came back, so the action
                // view never stays expanded after an expansion finishes.
                stopRefreshAnimation();
            } else if (!"com.mivorio.dev380672.app500318.Audio73519.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.mivorio.dev380672.app500318.Audio73519.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status is a PlaylistStatus constant name. Only ERROR_EXPANDING changes the
                // screen, by stopping the refresh animation that expandPlaylist started. Save and
                // load errors leave the UI unchanged.
                String statusString = intent.getStringExtra("com.mivorio.dev380672.app500318.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    PlaylistStatus statusValue = PlaylistStatus.valueOf(statusString);
                    switch (statusValue) {
                        case ERROR_SAVING:
                        case ERROR_LOADING: {
                            break;
                        }
                        case ERROR_EXPANDING: {
                            stopRefreshAnimation();
                            break;
                        }
                        default: {
                            break;
                        }
                    }
                }
            }
        }
    }
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev380672.app500318.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.mivorio.dev380672.app500318.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }
    /**
     * Background pass that brings each playlist track's cache entry in line with the files on
     * storage and with what the player is doing, and reports through its Boolean result whether
     * anything changed. The activity field must be assigned before execute, since every step reads
     * the activity's playlist and services through it. onStop cancels a running pass.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio73519 activity;
        @Override
        protected final Object doInBackground(final Object[] params) {
            Playlist playlist = activity.playlist;
            boolean needUpdate = false;
            // With no playlist or no bound cache service the pass does nothing and reports false,
            // so onPostExecute leaves the list alone.
            if (playlist != null && activity.cacheService != null) {
                String state = Environment.getExternalStorageState();
                boolean hasStorage = Environment.MEDIA_MOUNTED.equals(state);
                boolean readOnly = Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);
                // Read-only media counts as available because the pass only checks whether files
                // exist. Writable storage is not needed for that.
                hasStorage = (hasStorage || readOnly);
                // Queued downloads start only on Wi-Fi. That flag is read once per pass rather
                // than once per track.
                final boolean onWifi = NetworkState.isOnWifi();
                int index;
                int trackCount;
                String cacheFilename;
                if (activity.audioService != null) {
                    // isPlaylistService is true only when the service holds this playlist.
                    // Otherwise the current item becomes AudioItem.empty, so no row is treated as
                    // the track the player is on.
                    final boolean isPlaylistService = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem currentTrackItem;
                    if (isPlaylistService) {
                        currentTrackItem = activity.audioService.getCurrentItem();
                    } else {
                        currentTrackItem = AudioItem.empty();
                    }
                    trackCount = activity.playlist.size();
                    needUpdate = false;
                    // Cancellation is checked once per track, so cancel(true) from onStop ends the
                    // loop before the next track.
                    for (index = 0; index < trackCount; index++) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = activity.playlist.getItem(index);
                        if (item != null) {
                            // Cache entries are keyed by the track uri itself, so two tracks with
                            // the same uri share one entry.
                            cacheFilename = item.uri;
                            boolean isCurrentTrack = false;
                            if (currentTrackItem != null) {
                                if (item.uri != null) {
                                    if (currentTrackItem.uri != null) {
                                        // Both uris are normalized and compared ignoring case, so
                                        // variants that normalizeUri maps to the same form and
                                        // that differ only in letter case still mark the row as
                                        // the current track.
                                        String trackFromUrl = AudioItem.normalizeUri(item.uri);
                                        String currentTrackFromUrl = AudioItem.normalizeUri(currentTrackItem.uri);
                                        if (trackFromUrl.equalsIgnoreCase(currentTrackFromUrl)) {
                                            isCurrentTrack = true;
                                        }
                                    }
                                }
                            }
                            // Reconcile the cache entry with the files on storage
                            if (activity.cacheService.hasEntry(cacheFilename)) {
                                CacheItem cacheItem = activity.cacheService.getItem(cacheFilename);
                                CacheItem.CacheState cacheState;
                                // For arbitrary-file entries only a missing file, or unavailable
                                // storage, changes anything: the flag is cleared. A present file
                                // leaves the entry untouched and needUpdate unchanged.
                                if (cacheItem.arbitraryFile) {
                                    if (!(hasStorage && activity.cacheFileExists(cacheItem.fileName))) {
                                        activity.cacheService.setItemFlag(cacheFilename, false);
                                        needUpdate = true;
                                    }
                                } else {
                                    cacheState = cacheItem.state;
                                    // A downloaded entry gets its flag set when the file is there.
                                    // When the file is gone its state falls back to NONE, so the
                                    // row stops showing a cached copy. Either way the list is
                                    // marked for a redraw.
                                    if (cacheState == CacheItem.CacheState.DOWNLOADED) {
                                        if (hasStorage && activity.cacheFileExists(cacheItem.fileName)) {
                                            activity.cacheService.setItemFlag(cacheFilename, true);
                                        } else {
                                            activity.cacheService.setItemState(cacheFilename, CacheItem.CacheState.NONE);
                                        }
                                        needUpdate = true;
                                    }
                                }
                                cacheState = cacheItem.state;
                                // Queued entries start downloading only on Wi-Fi and only for
                                // downloadable items that are not live streams. Starting a
                                // download does not set needUpdate.
                                if (onWifi && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.trackType.isLiveStream()) {
                                        activity.cacheService.download(item.uri);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING) || (cacheState == CacheItem.CacheState.STREAMING)) {
                                    // A PLAYING or STREAMING state left on a track that is not the
                                    // service's current track of this playlist is reset to
                                    // STOPPED. Example: after switching from track 2 to track 5,
                                    // track 2's leftover PLAYING becomes STOPPED here.
                                    if (!isPlaylistService || !isCurrentTrack) {
                                        // Clear stuck "playing" status
                                        activity.cacheService.setItemState(cacheFilename, CacheItem.CacheState.STOPPED);
                                        needUpdate = true;
                                    }
                                }
                            }
                            // The current track's state is derived from the player: playing and
                            // streaming gives STREAMING, playing from a file gives PLAYING, paused
                            // gives PAUSED. Any other player state skips the track through
                            // continue and writes nothing.
                            if (isPlaylistService && isCurrentTrack) {
                                CacheItem.CacheState cacheState;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        cacheState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        cacheState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    cacheState = CacheItem.CacheState.PAUSED;
                                }
                                activity.cacheService.setItemState(cacheFilename, cacheState);
                                needUpdate = true;
                            }
                        }
                    }
                } else {
                    // No audio service is bound
                    trackCount = activity.playlist.size();
                    // Without a bound player only the storage reconciliation runs. Queued
                    // downloads and playing states are not touched. The continue statements skip
                    // tracks whose entries need no change, so needUpdate stays false for them.
                    needUpdate = false;
                    for (index = 0; index < trackCount; index++) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = activity.playlist.getItem(index);
                        if (item != null) {
                            cacheFilename = item.uri;
                            if (activity.cacheService.hasEntry(cacheFilename)) {
                                CacheItem cacheItem = activity.cacheService.getItem(cacheFilename);
                                if (cacheItem.arbitraryFile) {
                                    if (hasStorage && activity.cacheFileExists(cacheItem.fileName)) {
                                        // An arbitrary file that is still present needs no change,
                                        // so the loop skips to the next track before needUpdate is
                                        // set.
                                        continue;
                                    }
                                    activity.cacheService.setItemFlag(cacheFilename, false);
                                } else {
                                    // Only DOWNLOADED entries are checked against storage in this
                                    // branch. Queued, playing and other states are left exactly as
                                    // they are.
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (hasStorage && activity.cacheFileExists(cacheItem.fileName)) {
                                        activity.cacheService.setItemFlag(cacheFilename, true);
                                    } else {
                                        activity.cacheService.setItemState(cacheFilename, CacheItem.CacheState.NONE);
                                    }
                                }
                                needUpdate = true;
                            }
                        }
                    }
                }
            }
            // The flag is boxed because the raw AsyncTask passes Object results. onPostExecute
            // casts it back to Boolean.
            return new Boolean(needUpdate);
        }
        @Override
        protected final void onCancelled() {
        }
        @Override
        protected final void onPostExecute(final Object result) {
            Boolean needUpdate = (Boolean) result;
            if (!isCancelled() && needUpdate && activity.playlistView != null) {
                RecyclerView.Adapter adapter = activity.playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
    private static boolean flagEnabled = true;
    /**
     * One checker instance is shared by every instance of this activity and used by
     * isParentReachable.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
    /**
     * Toolbar primary color received in onToolbarSwatchReady and painted behind the music
     * controls.
     */
    private int swatchColor;
    /**
     * Last text passed to setTrackTitle. It is saved as "StatusText", and receivers compare it
     * with the no-track string to decide whether to blank the title.
     */
    private String trackTitle;
    /**
     * Set in onServiceConnected and cleared in onDestroy. Every player call checks it for null
     * first, and null means the controls stay in their idle state.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private boolean cacheBound;
    /**
     * Set by cacheConnection. CacheSyncTask, cacheFileExists and the download-related context
     * actions use it, and most of them fall back to starting AudioCacheService by intent when it
     * is null.
     */
    private AudioCacheService cacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Background cache pass. onStop cancels it and clears the reference.
     */
    private CacheSyncTask cacheTask;
    /**
     * Content view of dialog 2, inflated in onCreateDialog. onPrepareDialog fills it, and
     * onSaveInstanceState reads its scroll offset from it.
     */
    private View trackInfoView;
    /**
     * Vertical scroll offset of the track-info text. It is saved while dialog 2 shows and applied
     * in a posted runnable from onPrepareDialog once the text is set.
     */
    int trackInfoScrollY;
    /**
     * trackInfoTitle through trackInfoDescription hold the text sections of dialog 2. All of them
     * are saved in onSaveInstanceState and restored in onCreate so the dialog keeps its content
     * across recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose details are being fetched while progress dialog 3 shows. It is saved as a
     * parcelable and counts as an open track-info dialog when onCreate restores state.
     */
    AudioItem pendingItem;
    /**
     * The running details fetch. The progress dialog's cancel listener and onDestroy cancel it. It
     * also holds the live-stream info task, which therefore has to be assignable to this type.
     */
    MetadataTask trackInfoTask;
    /**
     * Compared with a live stream's uri in isNewHtml to decide whether stream info must be fetched
     * again. It is saved and restored under the key "LastBad7Html".
     */
    volatile String lastHtml;
    /**
     * True when the playlist goes through Audio73519_PlaylistManager rather than straight from
     * resources. It decides whether onStop saves and whether onRestart reloads.
     */
    private boolean playlistExpandable;
    /**
     * One-shot request to play track 0 once both the playlist and the service are ready.
     * refreshPlaylistView or onServiceConnected consumes it, whichever finds both present first.
     */
    private boolean playFirstPending;
    private boolean isRetaining;
    protected RecyclerView playlistView;
    protected LinearLayoutManager layoutManager;
    /**
     * refreshItem is the menu's refresh action while the menu exists. refreshPending remembers an
     * animation start requested before the menu was built. needRefresh decides whether the refresh
     * item is kept in the menu at all.
     */
    private MenuItem refreshItem;
    private boolean refreshPending;
    private boolean needRefresh;
    boolean showingTrackInfo;
    /**
     * The playlist this screen shows and plays. onServiceConnected may swap it for the service's
     * own instance when the two are the same list, so both then share the current index and state.
     */
    private Playlist playlist;
    private AudioCacheApi cacheApi;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Position of this class in the activity_000_classes array, found in onCreate. It stays -1
     * when no entry matches and is passed to TitleHelper for the fallback share text.
     */
    int activityIndex = -1;
    /**
     * Pending set-as-sound request: type 1 ringtone, 2 notification, 3 alarm, together with the
     * row position. -1 in either field means nothing is pending. The type also serves as the
     * storage-permission request code.
     */
    private int permissionRequestType = -1;
    private int permissionItemIndex = -1;
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;
    /**
     * Both colors start from the same constant. applyThemeColor in onCreate always recomputes
     * tintColor and replaces accentColor only when a toolbar theme or an explicit color is
     * available.
     */
    private int accentColor = -536870913;
    private int tintColor = -536870913;
    /**
     * serviceBound is true between onServiceConnected and onStop. serviceStarting marks a bind
     * already requested, so onStart and playTrack do not bind twice.
     */
    private boolean serviceBound = false;
    private boolean serviceStarting = false;
    /**
     * These flags decide which entries onCreateTrackMenu offers and which groups
     * onContextItemSelected acts on. showShareItem decides whether the toolbar share action is
     * kept.
     */
    private boolean ringtoneAllowed = true;
    private boolean notificationAllowed = true;
    private boolean alarmAllowed = true;
    private boolean shareAllowed = true;
    private boolean showShareItem = true;
    /**
     * Flipped on every blink tick. The next tick shows the current-time label when it is true and
     * hides it when it is false.
     */
    private boolean titleBlinkVisible = false;
    /**
     * Created with the activity, so posted runnables run on the main thread. Fetch callbacks use
     * it to open and close dialogs from background completion.
     */
    private final Handler handler = new Handler();
    private int rotation = -1;
    /**
     * Row requested through the "AutoPlayTrack" intent extra, -1 for none. It is consumed once by
     * refreshPlaylistView or onServiceConnected and then reset to -1.
     */
    private int autoPlayTrack = -1;
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder only carries a reference to the service through serviceRef. The code
            // below checks audioService for null before each use.
            audioService = (AudioService) ((LocalBinder) binder).serviceRef.get();
            serviceBound = true;
            refreshPlayerUi();
            isDebugLogging();
            // If the service was already paused on this playlist when the screen came back, the
            // time label flashes again.
            if (audioService != null && isPlayingPlaylist() && audioService.getState() == AudioService.PlayerState.Paused) {
                startBlinking();
            }
            if (playlist != null && audioService != null) {
                // Three outcomes: when the service holds a non-empty list that isSameAs ours, this
                // screen adopts the service's instance and points the adapter at it. When the
                // service's list is empty or missing, the service is given ours. When it holds a
                // different non-empty list, nothing is exchanged and that list keeps playing.
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSameAs(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.resumePosition = 0;
                        audioService.setCachingEnabled(isCachingEnabled());
                        isCachingEnabled();
                        PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.resumePosition = 0;
                    audioService.setCachingEnabled(isCachingEnabled());
                }
                isCachingEnabled();
                // An explicit autoplay row wins over the play-first request, and both are cleared,
                // so each request is honoured at most once. Example: AutoPlayTrack=3 plays row 3
                // and sets autoPlayTrack back to -1.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    playFirstPending = false;
                } else if (playFirstPending) {
                    playTrack(0);
                    playFirstPending = false;
                }
            }
            // Icons are refreshed from the preferences even when no playlist exists yet, so the
            // indicators match the stored modes from the first bind.
            updateShuffleIcon(getPlaylistMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared here. audioService keeps pointing at the old instance until
            // onDestroy.
            serviceBound = false;
        }
    };
    /**
     * Binds the cache and makes "audio_cache.dat" the active cache file. A different file that is
     * already open is saved and closed first, an empty current name selects the shared file with
     * true, and no loaded map selects it with false.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            cacheService = (AudioCacheService) ((LocalBinder) binder).serviceRef.get();
            cacheBound = true;
            if ("audio_cache.dat".length() > 0) {
                if (cacheService.cacheMap != null) {
                    if (!"audio_cache.dat".equals(cacheService.currentFilename)) {
                        if (cacheService.currentFilename == null || cacheService.currentFilename.length() <= 0) {
                            cacheService.selectFile("audio_cache.dat", true);
                        } else {
                            cacheService.startSaving(cacheService.currentFilename);
                            cacheService.closeCache(cacheService.currentFilename);
                            cacheService.selectFile("audio_cache.dat", false);
                        }
                    }
                } else {
                    cacheService.selectFile("audio_cache.dat", false);
                }
            }
            // Merge this activity's own cache file into the shared one
            if ("Audio73519_cache.dat".length() > 0 && !AudioCacheService.isMarkedNotFound(cacheService, "Audio73519_cache.dat")
                    && !"Audio73519_cache.dat".equals(cacheService.currentFilename)) {
                // The merge runs in AudioCacheLoader, started from the cache service's context
                // with the per-activity file name and the merge-and-delete flag.
                Intent intent = new Intent(cacheService, AudioCacheLoader.class);
                intent.putExtra("com.mivorio.dev380672.app500318.extra.FILENAME", "Audio73519_cache.dat");
                // The per-activity cache file is merged into the shared one and then deleted.
                // isMarkedNotFound and the file name check keep this from repeating on every bind.
                intent.putExtra("com.mivorio.dev380672.app500318.extra.MERGE_AND_DELETE", true);
                cacheService.startService(intent);
            }
            isCachingEnabled();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only cacheApi is cleared here. cacheService keeps its last reference, which the null
            // checks elsewhere do not catch.
            cacheBound = false;
            cacheApi = null;
            isCachingEnabled();
        }
    };
    /**
     * Each run flips the visibility of the current-time label. startBlinking posts it through the
     * controller's own handler and interval, and stopBlinking removes it and leaves the label
     * visible.
     */
    private BlinkController blinkController = new BlinkController(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                if (titleBlinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                titleBlinkVisible = !titleBlinkVisible;
            }
        }
    });
    /**
     * Moves the seek bar and time label once a second. It posts itself again only while the
     * service reports isPlaying, so the loop ends by itself on pause or stop. It also ends when
     * seekBar is null, as it is after onStop.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getCurrentPosition();
                    // -1 means the player has no position. The label then shows 0:00 while the raw
                    // value still goes to the seek bar, and ProgressBar clamps progress into its
                    // 0..max range.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(Audio73519.this.progressUpdater, 1000L);
                    }
                    return;
                }
                isDebugLogging();
            }
        }
    };

    // Fixed feature switches; some call sites ignore the result
    private static boolean isSeekBarEnabled() {
        return true;
    }

    private static boolean isDebugLogging() {
        return false;
    }

    private static boolean isNowPlayingTextEnabled() {
        return true;
    }

    private static boolean isCachingEnabled() {
        return false;
    }

    // Name of the analytics event for this activity type
    private static String getAnalyticsEventName() {
        // Always evaluates to "audio_event". Callers only invoke it next to
        // getActivityTitleForAnalytics and do not use the string.
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Builds the share line for one item: the title, then any of artist, album and year in
     * parentheses separated by commas, then the uri for items with a web link. Example: title
     * "Song", artist "A", no album, year "2001" gives "Song (A, 2001)". Without a title the uri
     * alone is used. The result is always wrapped in the listening_to string.
     */
    private String buildNowPlayingText(AudioItem item)
    {
        String nowPlayingText = "";
        if (item != null) {
            String text = item.title;
            if ((text != null) && (text.length() > 0))
            {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist;
                if ((artist != null) && (artist.length() > 0)) {
                    hasArtist = true;
                } else {
                    hasArtist = false;
                }
                boolean hasAlbum;
                if ((album == null) || (album.length() <= 0)) {
                    hasAlbum = false;
                } else {
                    hasAlbum = true;
                }
                boolean hasYear;
                if ((year == null) || (year.length() <= 0)) {
                    hasYear = false;
                } else {
                    hasYear = true;
                }
                // The parenthesis is opened only if at least one of the three fields is present,
                // so a bare title gets no empty "()".
                if ((hasArtist) || (hasAlbum) || (hasYear))
                {
                    text = text + " (";
                    if (hasArtist)
                    {
                        text = text + artist;
                        if (hasAlbum) {
                            text = text + ", " + album;
                        }
                        if (hasYear) {
                            text = text + ", " + year;
                        }
                    }
                    else if (hasAlbum)
                    {
                        text = text + album;
                        if (hasYear) {
                            text = text + ", " + year;
                        }
                    }
                    else if (hasYear)
                    {
                        text = text + year;
                    }
                    text = text + ")";
                }
                if (item.hasWebLink())
                {
                    if (text.length() > 0) {
                        text = text + " ";
                    }
                    text = text + item.uri;
                }
                nowPlayingText = text;
            }
            else
            {
                // A titleless item falls back to its raw uri. Without a uri either, the
                // listening_to string is formatted with an empty value.
                text = item.uri;
                if ((text != null) && (text.length() > 0)) {
                    nowPlayingText = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, nowPlayingText);
    }
    /**
     * The playlist has to be put into the manager's static slot before the service starts, because
     * the SAVE intent carries only the file name and the service reads the list from that slot.
     */
    private void savePlaylist()
    {
        Intent intentToSavePlaylist = new Intent("com.mivorio.dev380672.app500318.Audio73519.PlaylistManager.action.SAVE", null, this, Audio73519_PlaylistManager.class);
        intentToSavePlaylist.putExtra("com.mivorio.dev380672.app500318.PlaylistManager.extra.FILENAME", "Audio73519_playlist.json");
        Audio73519_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intentToSavePlaylist);
    }
    /**
     * Seeds the manager with an empty playlist that carries the shared path, the current modes and
     * this class as owner. It then sends the resource ids of the four parallel track arrays so the
     * manager can fill and save it, and starts the refresh animation. The result arrives as
     * PLAYLIST_EXPANDED or as an ERROR broadcast.
     */
    private void expandPlaylist()
    {
        // The application context is used for this intent, while load and save use the activity
        // itself.
        Intent intentToExpandPlaylist = new Intent("com.mivorio.dev380672.app500318.Audio73519.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio73519_PlaylistManager.class);
        Playlist.Builder builder = new Playlist.Builder(this);
        builder.path = "Audio73519" + "/playlist" + "_500318" + "_380672" + "_73519";
        builder.source = Playlist.Source.AUTOMATIC;
        builder.playlistMode = getPlaylistMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();
        Audio73519_PlaylistManager.setCurrentPlaylist(builder.build());
        intentToExpandPlaylist.putExtra("com.mivorio.dev380672.app500318.PlaylistManager.extra.FILES_RES_ID", R.array.Audio73519_track_files);
        intentToExpandPlaylist.putExtra("com.mivorio.dev380672.app500318.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio73519_track_titles);
        intentToExpandPlaylist.putExtra("com.mivorio.dev380672.app500318.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio73519_track_descriptions);
        intentToExpandPlaylist.putExtra("com.mivorio.dev380672.app500318.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio73519_track_types);
        intentToExpandPlaylist.putExtra("com.mivorio.dev380672.app500318.PlaylistManager.extra.FILENAME", "Audio73519_playlist.json");
        intentToExpandPlaylist.putExtra("com.mivorio.dev380672.app500318.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intentToExpandPlaylist);
        updateRefreshItem();
    }
    /**
     * Asks the manager to read the saved playlist JSON. The age limit goes along as
     * MAX_AGE_MILLISECS: callers pass 86400000 ms, one day, or 0 while track info is on screen.
     * The outcome arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxAgeMillis)
    {
        Intent loadIntent = new Intent("com.mivorio.dev380672.app500318.Audio73519.PlaylistManager.action.LOAD", null, this, Audio73519_PlaylistManager.class);
        loadIntent.putExtra("com.mivorio.dev380672.app500318.PlaylistManager.extra.FILENAME", "Audio73519_playlist.json");
        loadIntent.putExtra("com.mivorio.dev380672.app500318.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(loadIntent);
    }
    /**
     * Starts the refresh animation by expanding the refresh item's action view. If the options
     * menu has not been built yet, it records refreshPending instead, and onCreateOptionsMenu
     * calls this again once the item exists.
     */
    private void updateRefreshItem()
    {
        if (refreshItem != null)
        {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
        }
        else
        {
            refreshPending = true;
            return;
        }
        refreshPending = false;
    }
    /**
     * Collapses the refresh action view if there is one and always clears the pending flag, so a
     * later menu build does not restart an animation that has already finished.
     */
    private void stopRefreshAnimation()
    {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        refreshPending = false;
    }
    /**
     * Hands a freshly loaded playlist to the player while keeping the player on the track it is
     * already on. The player is not touched when it holds a different, unrelated playlist. When
     * its list differs only in content but isSameAs the loaded one, the current index is carried
     * over by matching the player's current item in the new list.
     */
    private void syncServicePlaylist(Playlist loadedPlaylist)
    {
        if (audioService != null && loadedPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.getEquality();
                Playlist current = playlist;
                boolean same = true;
                // The same instance, or a field-by-field match over name, id, source, folder, both
                // modes, origin, revision, items and shuffle order, counts as unchanged and skips
                // the index search.
                if (current != servicePlaylist) {
                    if (current instanceof Playlist) {
                        if (!EqualsUtils.areEqual(servicePlaylist.name, current.name)
                                || !EqualsUtils.areEqual(servicePlaylist.id, current.id)
                                || !EqualsUtils.areEqual(servicePlaylist.source, current.source)
                                || !EqualsUtils.areEqual(servicePlaylist.folder, current.folder)
                                || !EqualsUtils.areEqual(servicePlaylist.playlistMode, current.playlistMode)
                                || !EqualsUtils.areEqual(servicePlaylist.origin, current.origin)
                                || !EqualsUtils.areEqual(servicePlaylist.repeatMode, current.repeatMode)
                                || !EqualsUtils.areEqual(servicePlaylist.revision, current.revision)
                                || !EqualsUtils.areEqual(servicePlaylist.items, current.items)
                                || !EqualsUtils.areEqual(servicePlaylist.shuffleOrder, current.shuffleOrder)) {
                            same = false;
                        }
                    } else {
                        same = false;
                    }
                }
                if (!same) {
                    // A service list that is not the same playlist as the loaded one belongs to
                    // other playback, so the method returns before the service is given anything.
                    if (!servicePlaylist.isSameAs(loadedPlaylist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    search: {
                        // The service's own index is kept when it still points at the track the
                        // player is on. Otherwise the player's current item is searched in the
                        // loaded list.
                        if (index == -1 || !AudioItem.isSameTrack(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                            AudioItem audioItem = audioService.getCurrentItem();
                            if (audioItem != null) {
                                // First pass looks for an equal item. break exactMatch keeps the
                                // found index and skips the reset to -1.
                                exactMatch: {
                                    if (loadedPlaylist.items != null && audioItem != null) {
                                        int count = loadedPlaylist.items.size();
                                        for (index = 0; index < count; index++) {
                                            if (audioItem.equals(loadedPlaylist.items.get(index))) {
                                                break exactMatch;
                                            }
                                        }
                                    }
                                    index = -1;
                                }
                                if (index == -1) {
                                    // Second pass compares uris ignoring case. Example: the player
                                    // is on "Track.mp3", and the loaded list has "track.mp3" at
                                    // position 4 but as a non-equal item, so the index becomes 4
                                    // and break search keeps it.
                                    String filePath = audioItem.uri;
                                    if (loadedPlaylist.items != null && filePath != null) {
                                        int count = loadedPlaylist.items.size();
                                        for (index = 0; index < count; index++) {
                                            if (filePath.equalsIgnoreCase(loadedPlaylist.items.get(index).uri)) {
                                                break search;
                                            }
                                        }
                                        index = -1;
                                    } else {
                                        index = -1;
                                    }
                                }
                            } else {
                                index = -1;
                            }
                        }
                    }
                    // An index that the search could not find (-1), or that the loaded list cannot
                    // hold, is ignored and leaves the loaded list's own current index as it was.
                    if (loadedPlaylist.isValidIndex(index)) {
                        loadedPlaylist.setCurrentIndex(index);
                    }
                }
                // The loaded list takes over the player's state so its rows show the right playing
                // or paused marker.
                loadedPlaylist.playerState = audioService.getState();
            }
            // Reached whenever the service holds no list, the same list, or a list that isSameAs
            // the loaded one, so in each of those cases the service ends up with the loaded
            // instance and a zero resume position.
            audioService.setPlaylist(loadedPlaylist);
            audioService.resumePosition = 0;
        }
    }
    /**
     * position is the playlist position and type a RingtoneManager type. The storage must be
     * mounted writable, which is stricter than the cache sync that also accepts read-only.
     */
    private void setAsSound(int position, int type)
    {
        // Only MEDIA_MOUNTED passes. The message names the sound type, so an unsupported type
        // would throw from getRingtoneTypeName before the toast is shown.
        String state = Environment.getExternalStorageState();
        if (!Environment.MEDIA_MOUNTED.equals(state))
        {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
            return;
        }
        if (playlist != null)
        {
            AudioItem audioItem = null;
            if (playlist.isValidIndex(position))
            {
                audioItem = playlist.getItem(position);
            }
            if (audioItem != null)
            {
                // Live streams cannot be set as sounds, presumably because there is no file to
                // copy, and the refusal message names the chosen sound type.
                if (audioItem.trackType.isLiveStream())
                {
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
                    return;
                }
                if (!hasTelephony())
                {
                    // Devices without telephony refuse only the ringtone, while notification and
                    // alarm sounds still go through.
                    if (type == RingtoneManager.TYPE_RINGTONE)
                    {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                }
                // SetRingtoneService gets the item, the playlist folder and the RingtoneManager
                // type. Its outcome comes back as RINGTONE_SET or ERROR to SetRingtoneReceiver.
                Intent intentToSetRingtone = new Intent(this, SetRingtoneService.class);
                intentToSetRingtone.putExtra("com.mivorio.dev380672.app500318.SetRingtoneService.AUDIO_ITEM", audioItem);
                intentToSetRingtone.putExtra("com.mivorio.dev380672.app500318.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                intentToSetRingtone.putExtra("com.mivorio.dev380672.app500318.SetRingtoneService.RINGTONE_TYPE", type);
                startService(intentToSetRingtone);
                return;
            }
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
    }
    /**
     * Maps the three RingtoneManager types to display strings. Any other value throws
     * IllegalArgumentException, so every caller has to pass one of TYPE_RINGTONE,
     * TYPE_NOTIFICATION or TYPE_ALARM.
     */
    private String getRingtoneTypeName(int type)
    {
        int resourceId;
        if (type != RingtoneManager.TYPE_ALARM) {
            switch (type) {
                case RingtoneManager.TYPE_RINGTONE:
                    resourceId = R.string.ringtone;
                    break;
                case RingtoneManager.TYPE_NOTIFICATION:
                    resourceId = R.string.notification_sound;
                    break;
                default:
                    throw new IllegalArgumentException("Invalid type: " + type);
            }
        } else {
            resourceId = R.string.alarm_sound;
        }
        return getString(resourceId);
    }
    /**
     * Reports telephony unless TelephonyManager says PHONE_TYPE_NONE. A missing TelephonyManager
     * counts as having telephony. The result gates both the ringtone menu entry and setAsSound.
     */
    private boolean hasTelephony()
    {
        boolean hasTelephony = true;
        TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        if (tm != null)
        {
            if (tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE)
            {
                hasTelephony = false;
            }
        }
        return hasTelephony;
    }
    /**
     * The label is looked up lazily and cached. When the layout has no such view the text is
     * silently dropped.
     */
    private void setCurrentTimeText(String value)
    {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(value);
        }
    }
    private void setTotalTimeText(String value)
    {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(value);
        }
    }
    /**
     * Shows exactly one of play and pause. Pause appears only when the caller says audio is
     * playing and the service holds this playlist. Example: playing=true while another screen's
     * list plays still shows play.
     */
    private void updatePlayPauseButtons(boolean playing)
    {
        boolean showPauseButton = false;
        if (playing) {
            showPauseButton = isPlayingPlaylist();
        } else {
            showPauseButton = false;
        }
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            if (showPauseButton) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPauseButton) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }
    /**
     * True only with a bound cache service, a non-empty name, and a file at the path the service
     * resolves for that name. Every other case reads as a missing file to CacheSyncTask.
     */
    private boolean cacheFileExists(String fileName)
    {
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getFilePath(fileName)).exists();
    }
    /**
     * Saves everything dialogs 2 and 3, the refresh animation and the title line need after
     * recreation. The matching keys are read back in onCreate.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live view only while dialog 2 is showing. Otherwise
        // the key is omitted and onCreate falls back to 0.
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View scrollLayout = trackInfoView.findViewById(R.id.scrollview);
                if (scrollLayout != null) {
                    trackInfoScrollY = scrollLayout.getScrollY();
                    outState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", refreshPending);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", trackTitle);
    }
    /**
     * Applies a repeat mode to the service, the playlist, the icon and the REPEAT_MODE preference,
     * in that order. getRepeatMode reads that preference first, so it is what later reads see.
     * commit writes synchronously. An empty or null notification shows no toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String notification)
    {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIcon(repeatMode);
        SharedPreferences prefs = getAppPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if ((notification != null) && (notification.length() > 0)) {
            showToast(notification);
        }
    }
    /**
     * OFF uses the plain repeat icon with the inactive tint, ONE_TRACK the repeat-one icon and
     * ALL_TRACKS the plain icon, both ending with the accent color through the shared filter call
     * after the switch. The default branch returns early after setting its own tint.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode)
    {
        int iconColor;
        ImageView repeatIcon = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIcon != null) {
            switch (repeatMode) {
                case OFF:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    iconColor = tintColor;
                    break;
                case ONE_TRACK:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    iconColor = accentColor;
                    break;
                case ALL_TRACKS:
                    iconColor = accentColor;
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    break;
                default:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            repeatIcon.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
    }
    /**
     * SEQUENTIAL resets to the shuffle icon with the inactive tint. SHUFFLE keeps the current
     * drawable and only switches to the accent tint.
     */
    private void updateShuffleIcon(Playlist.PlaylistMode shuffleMode)
    {
        int iconColor;
        ImageButton shuffleIcon = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIcon != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    iconColor = tintColor;
                    break;
                case SHUFFLE:
                    iconColor = accentColor;
                    break;
                default:
                    shuffleIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIcon.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            shuffleIcon.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
    }
    /**
     * Reuses one Toast, so quick repeated taps replace the visible text instead of queuing several
     * toasts. Null or empty messages are ignored.
     */
    private void showToast(String message)
    {
        if (message != null) {
            if (message.length() > 0) {
                if (toast == null) {
                    toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                }
                if (toast != null) {
                    toast.setText(message);
                    toast.show();
                }
            }
        }
    }
    /**
     * The same click listener serves both buttons and tells them apart by the which argument. The
     * cancel listener covers back-press or outside-touch dismissal.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
    {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }
    /**
     * Switching to SHUFFLE reshuffles this screen's list. The service's list copies that order
     * when it has no items or the same number of items, so both play the same sequence, and it
     * shuffles on its own otherwise. Example: 10 items and a 10-entry order copy across, while 12
     * service items trigger a separate shuffle.
     */
    private void setPlaylistMode(Playlist.PlaylistMode playlistMode, String notification)
    {
        if (playlist != null) {
            playlist.playlistMode = playlistMode;
            if (playlistMode == Playlist.PlaylistMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.playlistMode = playlistMode;
            if (playlistMode == Playlist.PlaylistMode.SHUFFLE) {
                boolean match = false;
                if (playlist != null) {
                    if ((playlist.shuffleOrder != null)) {
                        if ((servicePlaylist.items == null) || (servicePlaylist.items.size() == 0)) {
                            servicePlaylist.shuffleOrder = new ArrayList<>(playlist.shuffleOrder);
                            match = true;
                        } else {
                            if (playlist.shuffleOrder.size() == servicePlaylist.items.size()) {
                                servicePlaylist.shuffleOrder = new ArrayList<>(playlist.shuffleOrder);
                                match = true;
                            }
                        }
                    }
                }
                if (!match) {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIcon(playlistMode);
        SharedPreferences prefs = getAppPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", playlistMode.name());
                editor.commit();
            }
        }
        if ((notification != null) && (notification.length() > 0)) {
            showToast(notification);
        }
    }
    /**
     * The PLAYLIST_MODE preference wins and defaults to SEQUENTIAL when unset, so the playlist and
     * service fallbacks only apply when no preferences object is returned. A stored name that is
     * not a constant makes valueOf throw.
     */
    private Playlist.PlaylistMode getPlaylistMode()
    {
        Playlist.PlaylistMode mode = null;
        SharedPreferences prefs = getAppPreferences();
        if (prefs != null) {
            mode = Playlist.PlaylistMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.PlaylistMode.SEQUENTIAL.name()));
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.playlistMode;
            } else {
                if (audioService != null) {
                    mode = audioService.getPlaylistMode();
                } else {
                    mode = Playlist.PlaylistMode.SEQUENTIAL;
                }
            }
        }
        return mode;
    }
    /**
     * Same lookup as getPlaylistMode for the REPEAT_MODE key, with OFF as the default when the key
     * is unset.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getAppPreferences();
        if (prefs != null) {
            mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else {
                if (audioService != null) {
                    mode = audioService.getRepeatMode();
                } else {
                    mode = Playlist.RepeatMode.OFF;
                }
            }
        }
        return mode;
    }
    private SharedPreferences getAppPreferences()
    {
        // A private preferences file named after the package plus ".AudioActivity" holds the
        // shuffle and repeat modes. It is separate from the activity's own getPreferences file
        // used for the list position.
        return getSharedPreferences("com.mivorio.dev380672.app500318" + ".AudioActivity", MODE_PRIVATE);
    }
    /**
     * Creates the adapter on first use and afterwards only swaps its playlist. It then scrolls to
     * the row saved by savePlaybackState and honours a pending autoplay or play-first request if
     * the service is bound. Without a service both requests stay pending for onServiceConnected.
     */
    private void refreshPlaylistView()
    {
        if (playlistView == null) {
            return;
        }
        if (playlistView.getAdapter() == null) {
            playlistView.setAdapter(new PlaylistAdapter(this, this, this, playlist));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        // Scroll to previous item index
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
        if (playlist != null) {
            if (audioService != null) {
                boolean needPlay = (autoPlayTrack >= 0);
                if (needPlay) {
                    boolean playIsOurs = playlist.isSameAs(audioService.getPlaylist());
                    // Playback is started only when the service is stopped, or paused on another
                    // playlist, so a paused track of this playlist is not restarted. The request
                    // is cleared even when it did not start anything.
                    if (audioService.isStopped() || (audioService.isPaused() && !playIsOurs)) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    playFirstPending = false;
                    return;
                }
                if (playFirstPending) {
                    boolean playIsOurs = playlist.isSameAs(audioService.getPlaylist());
                    if (audioService.isStopped() || (audioService.isPaused() && !playIsOurs)) {
                        playTrack(0);
                    }
                    playFirstPending = false;
                }
            }
        }
    }
    /**
     * Negative positions, such as RecyclerView.NO_POSITION, are ignored. Valid ones play
     * immediately.
     */
    @Override
    public final void onTrackSelected(int position)
    {
        if (position < 0) {
            return;
        }
        playTrack(position);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }
    /**
     * Moves the current index, takes the item from the adapter's playlist, hands this playlist to
     * the service and sends the play action with the row index through startService, so playback
     * continues after the activity unbinds. Without a service only the index moves. playlistView
     * must already exist.
     */
    private void playTrack(int position)
    {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = adapter.playlist != null ? adapter.playlist.getItem(position) : null;
        }
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.resumePosition = 0;
                audioService.setCachingEnabled(false);
                Intent intentToStartService = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intentToStartService.putExtra("com.mivorio.dev380672.app500318.extra.TRACK_INDEX", position);
                startService(intentToStartService);
                // The cached title view is dropped so the next setTrackTitle looks it up again.
                trackTitleView = null;
                // If the service reference exists but is not bound, for example after
                // onServiceDisconnected, the play intent is reused to bind again. The UI is
                // refreshed by onServiceConnected instead of here.
                if (!serviceBound) {
                    serviceStarting = true;
                    bindService(intentToStartService, playerConnection, BIND_AUTO_CREATE);
                } else {
                    refreshPlayerUi();
                }
            }
        }
    }
    /**
     * True when the service holds a playlist that isSameAs this screen's, whatever its play state.
     * Most UI updates are gated on it.
     */
    private boolean isPlayingPlaylist()
    {
        boolean playing = false;
        if (audioService != null) {
            if (playlist != null) {
                Playlist current = audioService.getPlaylist();
                if (playlist.isSameAs(current)) {
                    playing = true;
                }
            }
        }
        return playing;
    }
    /**
     * Without stream info, only the item title is used and the stream section is empty. With info,
     * the song title follows the item title after a blank line, and the stream section lists
     * status, current and unique listeners, peak, maximum and bitrate on five lines. Example:
     * status 0 gives the offline status text. Artist, album and year are always cleared here.
     */
    private void setTrackInfo(AudioItem item, ShoutcastInfo info)
    {
        String description;
        if (info == null || info == ShoutcastInfo.empty()) {
            trackInfoTitle = item.title;
            description = "";
        } else {
            String localSeparator = System.getProperty("line.separator");
            if (info.getSongTitle().length() > 0) {
                trackInfoTitle = item.title + localSeparator + localSeparator + info.getSongTitle();
            } else {
                trackInfoTitle = item.title;
            }
            description =
                    getString(info.status == 0 ? R.string.metadata_status_offline : R.string.metadata_status_online) + localSeparator +
                            getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + localSeparator +
                            getString(R.string.metadata_peak_listeners, info.peakListeners) + localSeparator +
                            getString(R.string.metadata_max_listeners, info.maxListeners) + localSeparator +
                            getString(R.string.metadata_bitrate, info.bitrate);
        }
        trackInfoShoutcast = description;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }
    /**
     * Can be called from a task callback, so the dialog work is posted to the main thread. It
     * removes progress dialog 3 before filling the fields and showing dialog 2.
     */
    private void showTrackInfo(final AudioItem item, final ShoutcastInfo info)
    {
        trackInfoTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run()
                {
                    removeDialog(3);
                    setTrackInfo(item, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewHtml(item.uri);
                }
            });
        }
    }
    /**
     * True only for a non-null value that differs from lastHtml. A null uri therefore never
     * triggers a new fetch and goes straight to the empty-info dialog.
     */
    private boolean isNewHtml(String html)
    {
        if ((html != null)) {
            if (!html.equals(lastHtml)) {
                return true;
            }
        }
        return false;
    }
    /**
     * Menu group ids carry the action: 6 info, 1 ringtone, 2 notification, 3 alarm, 4 share. Every
     * entry uses the row position as its item id, which is how onContextItemSelected gets the row
     * back. The info entry needs a non-null item, and the ringtone entry needs telephony.
     */
    @Override
    public final void onCreateTrackMenu(ContextMenu menu, int position)
    {
        if (playlist != null) {
            if (playlist.isValidIndex(position)) {
                AudioItem audioItem = playlist.getItem(position);
                if (audioItem != null) {
                    menu.setHeaderTitle(audioItem.title);
                    menu.add(6, position, 0, R.string.audio_context_menu_track_info);
                } else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }
                if (ringtoneAllowed) {
                    if (hasTelephony()) {
                        menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
                    }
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
        }
    }
    /**
     * Request code 50 is the return from the write-settings screen opened by
     * requestWriteSettingsPermission. With permission granted and a full pending request, the
     * set-as-sound chain continues with the storage check. A refusal drops the pending request.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (requestCode == 50) {
            // Returning from the Write Settings permission request activity
            if (canWriteSettings()) {
                if (permissionRequestType != -1) {
                    if (permissionItemIndex != -1) {
                        // We now have permission to modify settings - need to run the pending operation
                        setSoundWithPermission(permissionRequestType, permissionItemIndex);
                    }
                }
            } else {
                permissionRequestType = -1;
                permissionItemIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }
    private boolean canWriteSettings()
    {
        boolean canWrite = true;
        // Before Android M, modifying system settings needs no runtime grant, so the check passes.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Android M+ allows apps to request a special permission to modify system settings
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }
    /**
     * Stores the pending request before asking, because the answer comes back later in
     * onActivityResult. Only the OK button leaves it in place: cancel, back and any other button
     * clear it.
     */
    private void requestWriteSettingsPermission(int type, int index)
    {
        permissionRequestType = type;
        permissionItemIndex = index;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(final DialogInterface dialog, final int which)
            {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        Intent writeSettingsIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The settings screen is opened for this package only, and its result
                        // returns with request code 50.
                        writeSettingsIntent.setData(Uri.parse("package:com.mivorio.dev380672.app500318"));
                        startActivityForResult(writeSettingsIntent, 50);
                        break;
                    }
                    case DialogInterface.BUTTON_NEGATIVE: {
                        // Clear the pending operation
                        permissionRequestType = -1;
                        permissionItemIndex = -1;
                        break;
                    }
                    default: {
                        // Clear the pending operation
                        permissionRequestType = -1;
                        permissionItemIndex = -1;
                        break;
                    }
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(final DialogInterface dialog)
            {
                // Clear the pending operation
                permissionRequestType = -1;
                permissionItemIndex = -1;
            }
        });
    }
    /**
     * Second gate of the set-as-sound chain: external storage write permission. Without it, the
     * type is reused as the permission request code, with a rationale dialog first when the
     * platform asks for one, and onRequestPermissionsResult finishes the job. With it, the type
     * picks the RingtoneManager type and the pending request is cleared.
     */
    private void setSoundWithPermission(final int type, final int position)
    {
        permissionRequestType = type;
        permissionItemIndex = position;
        int permissionState = ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionState != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(final DialogInterface dialog, final int which)
                    {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                // The request code is the stored type, 1 to 3, so
                                // onRequestPermissionsResult can map the grant back to the right
                                // sound type.
                                ActivityCompat.requestPermissions(Audio73519.this, new String[] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE }, permissionRequestType);
                                break;
                            }
                            case DialogInterface.BUTTON_NEGATIVE: {
                                // Clear the pending operation
                                permissionRequestType = -1;
                                permissionItemIndex = -1;
                                break;
                            }
                            default: {
                                // Clear the pending operation
                                permissionRequestType = -1;
                                permissionItemIndex = -1;
                                break;
                            }
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialog)
                    {
                        // Clear the pending operation
                        permissionRequestType = -1;
                        permissionItemIndex = -1;
                    }
                });
                return;
            }
            // The request code is the type so that onRequestPermissionsResult can dispatch on 1, 2
            // and 3. The row position stays in permissionItemIndex until then.
            ActivityCompat.requestPermissions(this, new String[] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE }, type);
            return;
        }

        // Types other than 1 to 3 do nothing but still clear the pending request.
        switch (type) {
            case 1: {
                setAsSound(position, RingtoneManager.TYPE_RINGTONE);
                break;
            }
            case 2: {
                setAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
                break;
            }
            case 3: {
                setAsSound(position, RingtoneManager.TYPE_ALARM);
                break;
            }
            default: {
                break;
            }
        }
        // Clear the pending operation
        permissionRequestType = -1;
        permissionItemIndex = -1;
    }
    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }
    @Override
    public void onClick(View view)
    {
        if (view != null) {
            // When the service holds this playlist, previous, next, pause and stop go to it as
            // intents. Otherwise previous and next only move this screen's index and redraw, so
            // the next play starts from the new row.
            switch (view.getId()) {
                case R.id.play: {
                    if (audioService != null) {
                        // Play always hands this screen's playlist to the service and resumes at
                        // its current index. With no playlist the index sent is 0.
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                        Intent intentToStartService = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                        int index = 0;
                        if (playlist != null) {
                            index = playlist.getCurrentIndex();
                        }
                        intentToStartService.putExtra("com.mivorio.dev380672.app500318.extra.TRACK_INDEX", index);
                        intentToStartService.putExtra("com.mivorio.dev380672.app500318.extra.PLAYER_TYPE", 0);
                        startService(intentToStartService);
                        getAnalyticsEventName();
                        getActivityTitleForAnalytics();
                    }
                    break;
                }
                case R.id.pause: {
                    if (audioService != null) {
                        Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(pauseIntent);
                    }
                    break;
                }
                case R.id.stop: {
                    if (audioService != null) {
                        Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(stopIntent);
                    }
                    break;
                }
                case R.id.prev: {
                    if (isPlayingPlaylist()) {
                        Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                        startService(prevIntent);
                    } else {
                        if (playlist != null) {
                            playlist.previous();
                            RecyclerView.Adapter adapter = playlistView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                    }
                    break;
                }
                case R.id.next: {
                    if (isPlayingPlaylist()) {
                        Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                        startService(nextIntent);
                    } else {
                        if (playlist != null) {
                            playlist.next(Playlist.AdvanceType.MANUAL);
                            RecyclerView.Adapter adapter = playlistView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                    }
                    break;
                }
                case R.id.indicator_shuffle: {
                    // Shuffle toggles between the two modes. Repeat cycles OFF, ONE_TRACK,
                    // ALL_TRACKS and back to OFF, with a toast for each step.
                    if (getPlaylistMode() == Playlist.PlaylistMode.SEQUENTIAL) {
                        setPlaylistMode(Playlist.PlaylistMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    } else {
                        setPlaylistMode(Playlist.PlaylistMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    }
                    break;
                }
                case R.id.indicator_repeat: {
                    Playlist.RepeatMode repeat = getRepeatMode();
                    switch (repeat) {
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
                        default: {
                            break;
                        }
                    }
                    break;
                }
                default: {
                    break;
                }
            }
        }
    }
    @Override
    public boolean onContextItemSelected(final MenuItem item)
    {
        // The item id is the row position set by onCreateTrackMenu. -1 skips straight to the
        // superclass.
        final int index = item.getItemId();
        if (index != -1) {
            // Process a non-root menu item for track-specific functionality
            final int group = item.getGroupId();
            if (group != 6) {
                Intent intent = null;
                boolean refreshNeeded = false;
                // break groups and the plain breaks of the outer switch end at the final return
                // true without analytics. Plain breaks inside the inner switch fall to the
                // analytics calls, which only the autoplay download and the play actions reach.
                groups:
                switch (group) {
                    case 1: {
                        // The sound actions check write-settings permission first. The storage
                        // permission is checked inside setSoundWithPermission or after the
                        // settings screen returns.
                        if (ringtoneAllowed) {
                            if (canWriteSettings()) {
                                setSoundWithPermission(1, index);
                                return true;
                            }
                            requestWriteSettingsPermission(1, index);
                            return true;
                        }
                        break;
                    }
                    case 2: {
                        if (notificationAllowed) {
                            if (canWriteSettings()) {
                                setSoundWithPermission(2, index);
                                return true;
                            }
                            requestWriteSettingsPermission(2, index);
                            return true;
                        }
                        break;
                    }
                    case 3: {
                        if (alarmAllowed) {
                            if (canWriteSettings()) {
                                setSoundWithPermission(3, index);
                                return true;
                            }
                            requestWriteSettingsPermission(3, index);
                            return true;
                        }
                        break;
                    }
                    case 4: {
                        if (shareAllowed) {
                            if (playlist != null) {
                                AudioItem audioItem = playlist.getItem(index);
                                if (audioItem != null) {
                                    String nowPlayingText = buildNowPlayingText(audioItem);
                                    // The listening_to wrapper makes an empty result unlikely, but
                                    // an empty one would still be replaced by the activity title
                                    // from TitleHelper.
                                    if (nowPlayingText.length() == 0) {
                                        nowPlayingText =
                                                getString(R.string.listening_to, TitleHelper.getActivityTitle(this, activityIndex));
                                    }
                                    intent = new Intent(Intent.ACTION_SEND);
                                    intent.setType("text/plain");
                                    intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                                } else {
                                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                                }
                            } else {
                                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                            }
                            if (intent != null) {
                                startActivity(intent);
                                return true;
                            }
                        }
                        break;
                    }
                    default: {
                        switch (group) {
                            case 11: {
                                if (playlist != null) {
                                    AudioItem audioItem = playlist.getItem(index);
                                    // Only downloadable, non-live items can be downloaded. Others
                                    // end silently through break groups.
                                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.trackType.isLiveStream()) {
                                        // Two separate request ids keep the play PendingIntent and
                                        // the playlist-load PendingIntent from matching and
                                        // replacing each other.
                                        int requestId = RequestIds.next();
                                        Playlist currentPlaylist = playlist;
                                        String title = audioItem.title;
                                        // The play intent carries the row, the playlist id, the
                                        // manager's action prefix, the title and a pending load
                                        // intent, so it can be fired after the download without
                                        // this screen being alive.
                                        Intent playIntent = new Intent("com.mivorio.dev380672.app500318.audio.action.PLAY", null, this, AudioService.class);
                                        playIntent.putExtra("com.mivorio.dev380672.app500318.extra.TRACK_INDEX", index);
                                        playIntent.putExtra("com.mivorio.dev380672.app500318.extra.PLAYER_TYPE", 0);
                                        if (currentPlaylist != null) {
                                            playIntent.putExtra("com.mivorio.dev380672.app500318.extra.PLAYLIST_ID", currentPlaylist.id);
                                        }
                                        playIntent.putExtra("com.mivorio.dev380672.app500318.extra.PLAYLIST_MANAGER_PREFIX", Audio73519_PlaylistManager.getActionPrefix());
                                        if (title != null && !title.isEmpty()) {
                                            playIntent.putExtra("com.mivorio.dev380672.app500318.extra.TITLE", title);
                                        }
                                        Intent loadIntent = Audio73519_PlaylistManager.createLoadIntent(this, "Audio73519_playlist.json");
                                        playIntent.putExtra("com.mivorio.dev380672.app500318.extra.PLAYLIST_LOAD_INTENT",
                                                PendingIntent.getService(this, RequestIds.next(), loadIntent, 0));
                                        PendingIntent autoplayIntent = PendingIntent.getService(this, requestId, playIntent, 0);
                                        if (autoplayIntent != null) {
                                            // A bound cache service takes the download and the
                                            // play intent directly. Otherwise the same request
                                            // goes to AudioCacheService as a DOWNLOAD intent with
                                            // AUTOPLAY set.
                                            if (cacheService != null) {
                                                cacheService.downloadAudio(audioItem.uri, false, true, autoplayIntent);
                                                break;
                                            }
                                            // We have to start the service, since it needs to run standalone
                                            intent = new Intent("com.mivorio.dev380672.app500318.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                            intent.putExtra("com.mivorio.dev380672.app500318.extra.FROM_URI", audioItem.uri);
                                            intent.putExtra("com.mivorio.dev380672.app500318.extra.AUTOPLAY", true);
                                            intent.putExtra("com.mivorio.dev380672.app500318.extra.AUTOPLAY_INTENT", autoplayIntent);
                                            startService(intent);
                                            break;
                                        }
                                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                        return true;
                                    }
                                }
                                break groups;
                            }
                            case 12: {
                                if (playlist != null) {
                                    AudioItem audioItem = playlist.getItem(index);
                                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.trackType.isLiveStream()) {
                                        if (cacheService != null) {
                                            cacheService.download(audioItem.uri);
                                            return true;
                                        }
                                        // We have to start the service, since it needs to run standalone
                                        intent = new Intent("com.mivorio.dev380672.app500318.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                        intent.putExtra("com.mivorio.dev380672.app500318.extra.FROM_URI", audioItem.uri);
                                        intent.putExtra("com.mivorio.dev380672.app500318.extra.AUTOPLAY", false);
                                        startService(intent);
                                        return true;
                                    }
                                }
                                break groups;
                            }
                            case 13: {
                                if (playlist != null && cacheService != null) {
                                    AudioItem audioItem = playlist.getItem(index);
                                    if (audioItem != null) {
                                        String uri = audioItem.uri;
                                        if (cacheService.cacheMap != null && uri != null && uri.length() > 0) {
                                            CacheItem.CacheState state = cacheService.cacheMap.getState(uri);
                                            // Only a QUEUED or DOWNLOADING entry can be cancelled.
                                            // The cancel goes to FileDownloader with the uri, a
                                            // timestamp and the active cache file name. Any other
                                            // state ends without action.
                                            if (state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING) {
                                                Intent cancelIntent = new Intent("com.mivorio.dev380672.app500318.FileDownloader.action.CANCEL",
                                                        null, cacheService.getApplicationContext(), FileDownloader.class);
                                                cancelIntent.putExtra("com.mivorio.dev380672.app500318.extra.FROM_URI", uri);
                                                cancelIntent.putExtra("com.mivorio.dev380672.app500318.extra.TIMESTAMP", System.currentTimeMillis());
                                                cancelIntent.putExtra("com.mivorio.dev380672.app500318.extra.AUDIO_CACHE_FILENAME", cacheService.currentFilename);
                                                cacheService.startService(cancelIntent);
                                                return true;
                                            }
                                        }
                                    }
                                }
                                break groups;
                            }
                            case 14:
                            case 15: {
                                // Groups 14 and 15 both just play the row, with the same path as a
                                // tap.
                                playTrack(index);
                                break;
                            }
                            case 16: {
                                // Pause and stop apply only when the service holds this playlist
                                // and the row is its current track. Any other row ends without
                                // sending anything.
                                if (audioService != null && playlist != null
                                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                                    audioService.resumePosition = 0;
                                    audioService.setCachingEnabled(false);
                                    intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                                    startService(intent);
                                    return true;
                                }
                                break groups;
                            }
                            case 17: {
                                if (audioService != null && playlist != null
                                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                                    audioService.resumePosition = 0;
                                    audioService.setCachingEnabled(false);
                                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                                    startService(intent);
                                    return true;
                                }
                                break groups;
                            }
                            case 18: {
                                // For the current track the player is sought back to 0 and the
                                // stored position cleared. For any other row only the stored
                                // position is cleared. Without a cache service only the
                                // current-track case counts as done.
                                if (audioService != null && playlist != null) {
                                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                                        audioService.resumePosition = 0;
                                        audioService.setCachingEnabled(false);
                                        audioService.seekTo(0);
                                        if (cacheService != null) {
                                            cacheService.setPlaybackPosition(playlist.getItemUri(index), 0);
                                        }
                                        refreshNeeded = true;
                                    } else if (cacheService != null) {
                                        cacheService.setPlaybackPosition(playlist.getItemUri(index), 0);
                                        refreshNeeded = true;
                                    }
                                    if (refreshNeeded) {
                                        RecyclerView.Adapter adapter = playlistView.getAdapter();
                                        if (adapter != null) {
                                            adapter.notifyDataSetChanged();
                                            return true;
                                        }
                                    }
                                }
                                break groups;
                            }
                            case 19: {
                                if (playlist != null) {
                                    AudioItem audioItem = playlist.getItem(index);
                                    if (audioItem != null) {
                                        if (cacheService != null) {
                                            cacheService.deleteCachedFile(audioItem.uri);
                                            return true;
                                        }
                                        // We have to start the service, since it needs to run standalone
                                        intent = new Intent("com.mivorio.dev380672.app500318.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                        intent.putExtra("com.mivorio.dev380672.app500318.extra.FROM_URI", audioItem.uri);
                                        startService(intent);
                                        return true;
                                    }
                                }
                                break groups;
                            }
                            default: {
                                // Groups that neither switch knows go to the superclass, which
                                // lets it handle entries it added itself.
                                return super.onContextItemSelected(item);
                            }
                        }
                        getAnalyticsEventName();
                        getActivityTitleForAnalytics();
                        return true;
                    }
                }
            } else if (playlist != null) {
                // The info action only records the item and shows progress dialog 3.
                // onPrepareDialog for that dialog starts the actual fetch.
                AudioItem audioItem = playlist.getItem(index);
                if (audioItem != null) {
                    audioItem.trackType.isLiveStream();
                    pendingItem = audioItem;
                    showDialog(3);
                }
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }
    /**
     * Wires the control bar and list, finds this activity's index, restores the dialog and title
     * state, reads any autoplay request, and then either asks the playlist manager for a list or
     * builds one directly from resources. It finishes by loading the ad and applying theme colors.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        boolean showingPending;
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio73519_activity_title);
        ViewStub musicStub = (ViewStub) findViewById(R.id.music_controls);
        if (musicStub != null) {
            musicStub.setLayoutResource(R.layout.music_controls);
            // NO_ID keeps the inflated layout's own id, so later lookups of R.id.music_controls
            // find the layout root.
            musicStub.setInflatedId(View.NO_ID);
            View inflated = musicStub.inflate();
            if (inflated == null) {
                musicStub.setVisibility(View.GONE);
            }
        }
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
        ImageButton button = (ImageButton) findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }
        playlistView = (RecyclerView) findViewById(R.id.recycler);
        // setHasFixedSize is allowed because adapter changes do not change the RecyclerView's own
        // size.
        playlistView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        playlistView.setLayoutManager(layoutManager);
        // Identify the activity
        if (activityIndex == -1) {
            String[] values = getResources().getStringArray(R.array.activity_000_classes);
            String fullActivityName = getClass().getName();
            String namespace = getPackageName();
            namespace = namespace + ".";
            // Matches this class against entries given relative to the package. Example: with
            // package "p" and entry "Audio73519", "p.Audio73519" must equal getClass().getName().
            // Without a match the index stays -1.
            int count = values.length;
            int found = -1;
            for (int i = 0; i < count; i++) {
                if (fullActivityName.equals(namespace + values[i])) {
                    found = i;
                    break;
                }
            }
            activityIndex = found;
        }
        // Restore saved state
        if (savedInstanceState != null) {
            showingPending = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = showingPending;
            lastHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // A fetch that was still running when state was saved counts as an open track-info
            // dialog, which makes the playlist load below use a max age of 0.
            if (pendingItem != null) {
                showingPending = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            trackTitle = savedInstanceState.getString("StatusText");
            if (trackTitle != null) {
                setTrackTitle(trackTitle);
            }
            refreshPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else
        {
            showingPending = false;
        }

        Intent intent = getIntent();
        if (intent != null) {
            // AutoPlayTrack picks a row to play once both the playlist and the service are ready.
            // It defaults to -1, meaning none.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        // Play-first is cleared on each creation. Nothing in this class sets it true.
        playFirstPending = false;
        // Load the playlist
        if (!Audio73519_PlaylistManager.isLoadingOrExpanding(this) && !Audio73519_PlaylistManager.isSavingOrExpanding(this)) {
            // If the manager is not busy, an expandable playlist is requested from its saved file
            // and the refresh item is kept. A non-expandable one is built at once from the four
            // resource arrays and shown.
            playlistExpandable = Playlist.isExpandable(this);
            if (playlistExpandable) {
                needRefresh = true;
                // Load the saved playlist
                loadPlaylist((showingTrackInfo || showingPending) ? 0L : 86400000L);
            } else {
                // Use the current playlist files from string resources
                Playlist.Builder builder = new Playlist.Builder(this);
                // The expand path uses the same path string, so both ways of building the list
                // refer to the same playlist location.
                builder.path = "Audio73519" + "/playlist" + "_500318" + "_380672" + "_73519";
                builder.loadMode = Playlist.Builder.LoadMode.FROM_RESOURCES;
                Resources resources = getResources();
                builder.setTracks(resources.getStringArray(R.array.Audio73519_track_files),
                        resources.getStringArray(R.array.Audio73519_track_titles),
                        resources.getStringArray(R.array.Audio73519_track_descriptions),
                        resources.getStringArray(R.array.Audio73519_track_types));
                builder.source = Playlist.Source.AUTOMATIC;
                builder.playlistMode = getPlaylistMode();
                builder.repeatMode = getRepeatMode();
                builder.ownerClassName = getClass().getName();
                playlist = builder.build();

                refreshPlaylistView();
            }
        } else {
            // Playlist manager is busy
            if (savedInstanceState == null) {
                // While the manager is busy, its result will arrive through the receivers
                // registered in onStart. On a fresh start only the expandable flag is recomputed,
                // and a restored instance keeps its saved flags.
                playlistExpandable = Playlist.isExpandable(this);
                needRefresh = playlistExpandable;
            }
            // A still-running expansion restarts the refresh animation, or marks it pending until
            // the menu exists.
            if (Audio73519_PlaylistManager.isExpanding(this)) {
                updateRefreshItem();
            }
        }
        // Set up volume hard buttons to change the music volume
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // The ad goes into contentAdLayout. onDelayedAdLoad repeats the call with the same layout.
        LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadAd(this, layout);
        // Remember the current rotation
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        // The display rotation is recorded for this instance, and nothing else in this class reads
        // it.
        if (display != null) {
            rotation = display.getRotation();
        }
        // -1 means no explicit color, so the colors come from the toolbar theme when one is set.
        applyThemeColor(-1);
    }
    @Override
    public void onDelayedAdLoad()
    {
        // Repeats the ad load into the same layout once the superclass signals a delayed load.
        super.onDelayedAdLoad();
        LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadAd(this, layout);
    }
    /**
     * An explicit color becomes the accent, and -1 means use the toolbar theme's foreground color
     * if a toolbar theme exists. The inactive tint is derived from that theme, or equals the
     * accent without one. Transport buttons, title and times use the accent, and the shuffle and
     * repeat indicators start with the tint.
     */
    private void applyThemeColor(int color)
    {
        if (color == -1) {
            // Check the theme for an overriding toolbar theme
            int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                color = ThemeUtils.getForegroundColor(ThemeUtils.loadTheme(this, themeId));
                accentColor = color;
            }
        } else {
            accentColor = color;
        }

        // The tint color of inactive indicators defaults to the accent color
        tintColor = accentColor;
        // Looked up again because the explicit-color branch skipped the first lookup, and the tint
        // needs the theme in both cases.
        int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            tintColor = ThemeUtils.getInactiveColor(ThemeUtils.loadTheme(this, themeId), accentColor);
        }

        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }
        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }
    }
    /**
     * Builds the two managed dialogs: 2 shows track details and 3 is the progress spinner shown
     * while they are fetched. The content is filled later in onPrepareDialog, which runs on every
     * show.
     */
    @Override
    protected Dialog onCreateDialog(final int id)
    {
        Dialog toBuild;
        switch (id) {
            case 2: {
                LayoutInflater factory = LayoutInflater.from(this);
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder = builder.setTitle(R.string.track_info_dialog_title).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(final DialogInterface dialog, final int which)
                    {
                        // Both dismissal paths of dialog 2 clear showingTrackInfo, so state saved
                        // afterwards does not reopen it or force a max-age-0 load.
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialog)
                    {
                        showingTrackInfo = false;
                    }
                });
                toBuild = builder.create();
                break;
            }
            case 3: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialog)
                    {
                        // Cancelling the spinner cancels the fetch and removes the dialog, so the
                        // next info request builds a fresh one and fetches again.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                toBuild = progressDialog;
                break;
            }
            default:
                toBuild = super.onCreateDialog(id);
                break;
        }
        return toBuild;
    }
    /**
     * Fills or starts the work of a managed dialog each time it is shown. For 2 it copies the
     * saved text fields into the view. For 3 it starts the fetch suited to pendingItem.
     */
    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2: {
                // The title always shows, with a placeholder when empty. Each other section, made
                // of a heading, a divider and text, is shown only for a non-empty value and hidden
                // otherwise.
                if (showingTrackInfo) {
                    if (trackInfoView != null) {
                        TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                        if (textView != null) {
                            String trackTitle = "";
                            if ((trackInfoTitle != null)) {
                                if (trackInfoTitle.length() > 0) {
                                    trackTitle = trackInfoTitle;
                                }
                            }
                            if (trackTitle.length() == 0) {
                                trackTitle = getString(R.string.track_has_no_title);
                            }
                            textView.setText(trackTitle);
                        }
                        View headingView = trackInfoView.findViewById(R.id.artist_heading);
                        View lineView = trackInfoView.findViewById(R.id.artist_line);
                        TextView contentView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                        if ((trackInfoArtist != null)) {
                            if (trackInfoArtist.length() > 0) {
                                if (headingView != null) {
                                    headingView.setVisibility(View.VISIBLE);
                                }
                                if (lineView != null) {
                                    lineView.setVisibility(View.VISIBLE);
                                }
                                if (contentView != null) {
                                    contentView.setText(trackInfoArtist);
                                    contentView.setVisibility(View.VISIBLE);
                                }
                            } else {
                                if (headingView != null) {
                                    headingView.setVisibility(View.GONE);
                                }
                                if (lineView != null) {
                                    lineView.setVisibility(View.GONE);
                                }
                                if (contentView != null) {
                                    contentView.setVisibility(View.GONE);
                                }
                            }
                        } else {
                            if (headingView != null) {
                                headingView.setVisibility(View.GONE);
                            }
                            if (lineView != null) {
                                lineView.setVisibility(View.GONE);
                            }
                            if (contentView != null) {
                                contentView.setVisibility(View.GONE);
                            }
                        }
                        headingView = trackInfoView.findViewById(R.id.album_heading);
                        lineView = trackInfoView.findViewById(R.id.album_line);
                        contentView = (TextView) trackInfoView.findViewById(R.id.album_text);
                        if ((trackInfoAlbum != null)) {
                            if (trackInfoAlbum.length() > 0) {
                                if (headingView != null) {
                                    headingView.setVisibility(View.VISIBLE);
                                }
                                if (lineView != null) {
                                    lineView.setVisibility(View.VISIBLE);
                                }
                                if (contentView != null) {
                                    contentView.setText(trackInfoAlbum);
                                    contentView.setVisibility(View.VISIBLE);
                                }
                            } else {
                                if (headingView != null) {
                                    headingView.setVisibility(View.GONE);
                                }
                                if (lineView != null) {
                                    lineView.setVisibility(View.GONE);
                                }
                                if (contentView != null) {
                                    contentView.setVisibility(View.GONE);
                                }
                            }
                        } else {
                            if (headingView != null) {
                                headingView.setVisibility(View.GONE);
                            }
                            if (lineView != null) {
                                lineView.setVisibility(View.GONE);
                            }
                            if (contentView != null) {
                                contentView.setVisibility(View.GONE);
                            }
                        }
                        headingView = trackInfoView.findViewById(R.id.year_heading);
                        lineView = trackInfoView.findViewById(R.id.year_line);
                        contentView = (TextView) trackInfoView.findViewById(R.id.year_text);
                        if ((trackInfoYear != null)) {
                            if (trackInfoYear.length() > 0) {
                                if (headingView != null) {
                                    headingView.setVisibility(View.VISIBLE);
                                }
                                if (lineView != null) {
                                    lineView.setVisibility(View.VISIBLE);
                                }
                                if (contentView != null) {
                                    contentView.setText(trackInfoYear);
                                    contentView.setVisibility(View.VISIBLE);
                                }
                            } else {
                                if (headingView != null) {
                                    headingView.setVisibility(View.GONE);
                                }
                                if (lineView != null) {
                                    lineView.setVisibility(View.GONE);
                                }
                                if (contentView != null) {
                                    contentView.setVisibility(View.GONE);
                                }
                            }
                        } else {
                            if (headingView != null) {
                                headingView.setVisibility(View.GONE);
                            }
                            if (lineView != null) {
                                lineView.setVisibility(View.GONE);
                            }
                            if (contentView != null) {
                                contentView.setVisibility(View.GONE);
                            }
                        }
                        headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                        lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                        contentView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                        if ((trackInfoShoutcast != null)) {
                            if (trackInfoShoutcast.length() > 0) {
                                if (headingView != null) {
                                    headingView.setVisibility(View.VISIBLE);
                                }
                                if (lineView != null) {
                                    lineView.setVisibility(View.VISIBLE);
                                }
                                if (contentView != null) {
                                    contentView.setText(trackInfoShoutcast);
                                    contentView.setVisibility(View.VISIBLE);
                                }
                            } else {
                                if (headingView != null) {
                                    headingView.setVisibility(View.GONE);
                                }
                                if (lineView != null) {
                                    lineView.setVisibility(View.GONE);
                                }
                                if (contentView != null) {
                                    contentView.setVisibility(View.GONE);
                                }
                            }
                        } else {
                            if (headingView != null) {
                                headingView.setVisibility(View.GONE);
                            }
                            if (lineView != null) {
                                lineView.setVisibility(View.GONE);
                            }
                            if (contentView != null) {
                                contentView.setVisibility(View.GONE);
                            }
                        }
                        headingView = trackInfoView.findViewById(R.id.description_heading);
                        lineView = trackInfoView.findViewById(R.id.description_line);
                        contentView = (TextView) trackInfoView.findViewById(R.id.description_text);
                        if ((trackInfoDescription != null)) {
                            if (trackInfoDescription.length() > 0) {
                                if (headingView != null) {
                                    headingView.setVisibility(View.VISIBLE);
                                }
                                if (lineView != null) {
                                    lineView.setVisibility(View.VISIBLE);
                                }
                                if (contentView != null) {
                                    contentView.setText(trackInfoDescription);
                                    contentView.setVisibility(View.VISIBLE);
                                    final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                                    if (scrollView != null) {
                                        // Scrolling is posted so it runs after the new text has
                                        // been laid out. Otherwise the restored offset could be
                                        // clamped against the old content height.
                                        scrollView.post(new Runnable() {
                                            @Override
                                            public final void run()
                                            {
                                                scrollView.scrollTo(0, Audio73519.this.trackInfoScrollY);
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
                                if (contentView != null) {
                                    contentView.setVisibility(View.GONE);
                                }
                            }
                        } else {
                            if (headingView != null) {
                                headingView.setVisibility(View.GONE);
                            }
                            if (lineView != null) {
                                lineView.setVisibility(View.GONE);
                            }
                            if (contentView != null) {
                                contentView.setVisibility(View.GONE);
                            }
                        }
                    }
                }
                break;
            }
            case 3: {
                final AudioItem item = pendingItem;
                if (item != null) {
                    // A live stream fetches stream info only when its uri differs from lastHtml.
                    // Otherwise dialog 2 opens at once with empty stream info, which leaves just
                    // the item title and description.
                    if (item.trackType.isLiveStream()) {
                        if (isNewHtml(item.uri)) {
                            pendingItem = item;
                            ShoutcastInfoTask shoutcastTask = new ShoutcastInfoTask(new ShoutcastInfoTask.Listener() {
                                @Override
                                public void onShoutcastInfoLoaded(ShoutcastInfo info)
                                {
                                    showTrackInfo(item, info);
                                }
                            });
                            trackInfoTask = shoutcastTask;
                            shoutcastTask.execute(new String[] { item.uri });
                            return;
                        }
                        showTrackInfo(item, ShoutcastInfo.empty());
                        return;
                    }
                    pendingItem = item;
                    // The listener may be called off the main thread, so it posts the dialog
                    // switch through handler. An empty fetched title falls back to the item title.
                    MetadataTask.Listener metadataListener = new MetadataTask.Listener() {
                        @Override
                        public void onMetadataLoaded(final String title, final String artist, final String album, final String year)
                        {
                            trackInfoTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public final void run()
                                    {
                                        removeDialog(3);
                                        trackInfoTitle = title != null && title.length() > 0 ? title : item.title;
                                        trackInfoArtist = artist;
                                        trackInfoAlbum = album;
                                        trackInfoYear = year;
                                        trackInfoShoutcast = "";
                                        trackInfoDescription = item.description;
                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog(2);
                                    }
                                });
                            }
                        }
                    };
                    // A packaged asset is opened at folder/uri, or just uri when the playlist
                    // folder is empty, and its file descriptor goes to AssetMetadataTask. Other
                    // items are fetched by uri through RemoteMetadataTask.
                    if (item.isAsset()) {
                        AssetMetadataTask assetTask = new AssetMetadataTask(metadataListener);
                        trackInfoTask = assetTask;
                        try {
                            String fileName = item.uri;
                            String folder = playlist.folder;
                            String assetPath = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
                            assetTask.execute(new AssetFileDescriptor[] { getAssets().openFd(assetPath) });
                            return;
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public final void run()
                                    {
                                        removeDialog(3);
                                        setTrackInfo(item, null);
                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog(2);
                                    }
                                });
                            }
                            return;
                        }
                    }
                    RemoteMetadataTask remoteTask = new RemoteMetadataTask(metadataListener);
                    trackInfoTask = remoteTask;
                    remoteTask.execute(new String[] { item.uri });
                    return;
                }
                // With nothing pending, for example after a restore without a fetch in progress,
                // the spinner is removed on the next main-thread turn.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public final void run()
                        {
                            removeDialog(3);
                        }
                    });
                }
                break;
            }
            default: {
                break;
            }
        }
    }
    /**
     * Puts the share action always on the toolbar when allowed. The refresh item is kept only
     * while needRefresh holds, and any animation requested before the menu existed starts now. The
     * superclass finishes through its own three-argument overload.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        if (showShareItem) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefresh) {
            refreshItem = menu.findItem(R.id.refresh);
            if (refreshPending) {
                updateRefreshItem();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }
    /**
     * A running details fetch is cancelled so its callback cannot open dialogs on a destroyed
     * activity. The service reference is dropped here rather than in onStop.
     */
    @Override
    protected void onDestroy()
    {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }
    /**
     * Shuffle items return handled=false and so still reach the superclass, while repeat items
     * count as handled only when a playlist exists. Refresh saves the list position and re-expands
     * from resources.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = false;
        int id = item.getItemId();
        switch (id) {
            case R.id.shuffle_mode_off: {
                setPlaylistMode(Playlist.PlaylistMode.SEQUENTIAL, null);
                break;
            }
            case R.id.shuffle_mode_on: {
                setPlaylistMode(Playlist.PlaylistMode.SHUFFLE, null);
                break;
            }

            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            }
            case R.id.refresh: {
                savePlaybackState();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            }
            case R.id.share: {
                String message = "";
                // A prepared player supplies its own now-playing text plus the uri of a web-link
                // item, even when it plays another screen's list. Otherwise the playlist's current
                // item is formatted, and with no current index the activity title is used.
                if (audioService != null && audioService.isPrepared()) {
                    String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null) {
                        if (trackTitle.length() > 0) {
                            if (!trackTitle.equals(getString(R.string.no_track))) {
                                message = getString(R.string.listening_to, trackTitle);
                            }
                        }
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null) {
                        if (audioItem.hasWebLink()) {
                            if (message.length() > 0) {
                                message = message + " ";
                            }
                            message = message + audioItem.uri;
                        }
                    }
                } else {
                    if (playlist != null) {
                        int index = playlist.getCurrentIndex();
                        if (index != -1) {
                            AudioItem audioItem = playlist.getCurrentItem();
                            message = buildNowPlayingText(audioItem);
                        }
                    }
                }
                if (message.length() == 0) {
                    message = getString(R.string.listening_to, TitleHelper.getActivityTitle(this, activityIndex));
                }
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, message);
                startActivity(sendIntent);
                handled = true;
                break;
            }
            case R.id.goto_current_track: {
                // This action only reports that there is no current track and does not scroll the
                // list.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }
            case R.id.stop: {
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;
            }
            default: {
                break;
            }
        }
        if (!handled) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }
            return false;
        }
        else {
            return true;
        }
    }
    /**
     * Checks the radio entries of the shuffle and repeat submenus from the stored preferences each
     * time the menu opens, so they match changes made with the indicator buttons.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // Select the proper menu item, based on the current state of the playlist
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if ((item != null)) {
            SubMenu subMenu = item.getSubMenu();
            if ((subMenu != null)) {
                Playlist.PlaylistMode playlistMode = getPlaylistMode();
                int resourceId = R.id.shuffle_mode_off;
                switch (playlistMode) {
                    case SEQUENTIAL: {
                        resourceId = R.id.shuffle_mode_off;
                        break;
                    }
                    case SHUFFLE: {
                        resourceId = R.id.shuffle_mode_on;
                        break;
                    }
                }
                item = subMenu.findItem(resourceId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        item = menu.findItem(R.id.repeat_mode);
        if ((item != null)) {
            SubMenu subMenu = item.getSubMenu();
            if ((subMenu != null)) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int resourceId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case OFF: {
                        resourceId = R.id.repeat_mode_off;
                        break;
                    }
                    case ONE_TRACK: {
                        resourceId = R.id.repeat_mode_single;
                        break;
                    }
                    case ALL_TRACKS: {
                        resourceId = R.id.repeat_mode_all;
                        break;
                    }
                }
                item = subMenu.findItem(resourceId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }
    /**
     * Codes 1 to 3 come from setSoundWithPermission and finish the request with the stored row
     * only when the first result is a grant. Other codes go to the superclass. The pending request
     * is cleared for every code.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch (requestCode) {
            case 1: {
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsSound(permissionItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsSound(permissionItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsSound(permissionItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                // Let derived activities handle their request codes
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        // Clear the pending operation
        permissionRequestType = -1;
        permissionItemIndex = -1;
    }
    @Override
    protected void onPause()
    {
        super.onPause();
        // Save the current list scroll position and player state
        savePlaybackState();
        // savePlaybackState records the list position before the activity leaves the foreground.
        // isRetaining is set true only in onRetainCustomNonConfigurationInstance.
        isRetaining = false;
    }
    @Override
    protected void onResume()
    {
        super.onResume();
    }
    @Override
    protected void onRestart()
    {
        super.onRestart();
        // Only manager-backed playlists are refreshed on return. An EXPANDED status re-expands
        // from resources, a SAVED status reloads with the one-day age, and any other status
        // changes nothing.
        if (playlistExpandable) {
            AdHelper.reset();
            PlaylistStatus status = Audio73519_PlaylistManager.loadStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else {
                if (status == PlaylistStatus.SAVED) {
                    loadPlaylist(86400000L);
                }
            }
        }
    }
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }
    /**
     * Writes the first fully visible row, or 0 when none is, to the activity's own preferences,
     * where refreshPlaylistView reads it back. It also stores the playlist's player state name and
     * index, which requires playerState to be non-null.
     */
    private void savePlaybackState()
    {
        if (layoutManager == null) {
            return;
        }
        int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (listIndex == RecyclerView.NO_POSITION) {
            listIndex = 0;
        }
        // Store current list scroll position
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putInt("listIndex", listIndex);
                if (playlist != null) {
                    editor.putString("playerState", playlist.playerState.name());
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }
                editor.commit();
            }
        }
    }
    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Marks that the instance is being carried across a configuration change. onPause sets it
        // back to false.
        isRetaining = true;
        return super.onRetainCustomNonConfigurationInstance();
    }
    @Override
    protected void onStart()
    {
        // Binds the player without starting it: BIND_AUTO_CREATE creates the service for the
        // binding, and playTrack later sends startService so playback outlives the binding. The
        // receivers are registered only when onStop has cleared them, so each is registered once
        // per start.
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound) {
            if (!serviceStarting) {
                serviceStarting = true;
                Intent intentToStartService = new Intent("com.mivorio.dev380672.app500318.audio.action.START", null, this, AudioService.class);
                intentToStartService.putExtra("com.mivorio.dev380672.app500318.extra.PLAYER_TYPE", 0);
                bindService(intentToStartService, playerConnection, BIND_AUTO_CREATE);
            }
        }
        // Register the audio listener
        if (audioServiceReceiver == null) {
            IntentFilter statusIntentFilter = new IntentFilter("com.mivorio.dev380672.app500318.broadcast.STATE_CHANGED");
            statusIntentFilter.addAction("com.mivorio.dev380672.app500318.broadcast.NOW_PLAYING_TEXT_CHANGED");
            statusIntentFilter.addAction("com.mivorio.dev380672.app500318.broadcast.POSITION_CHANGED");
            statusIntentFilter.addAction("com.mivorio.dev380672.app500318.broadcast.TRACK_CHANGED");
            statusIntentFilter.addAction("com.mivorio.dev380672.app500318.broadcast.ERROR");
            statusIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, statusIntentFilter);
            }
        }
        // Register the ringtone setter listener
        if (setRingtoneReceiver == null) {
            IntentFilter statusIntentFilter = new IntentFilter("com.mivorio.dev380672.app500318.SetRingtoneService.RINGTONE_SET");
            statusIntentFilter.addAction("com.mivorio.dev380672.app500318.SetRingtoneService.ERROR");
            statusIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, statusIntentFilter);
            }
        }
        // Register the playlist manager listener
        if (playlistManagerReceiver == null) {
            IntentFilter statusIntentFilter = new IntentFilter("com.mivorio.dev380672.app500318.Audio73519.PlaylistManager.broadcast.PLAYLIST_LOADED");
            statusIntentFilter.addAction("com.mivorio.dev380672.app500318.Audio73519.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            statusIntentFilter.addAction("com.mivorio.dev380672.app500318.Audio73519.PlaylistManager.broadcast.PLAYLIST_SAVED");
            statusIntentFilter.addAction("com.mivorio.dev380672.app500318.Audio73519.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            statusIntentFilter.addAction("com.mivorio.dev380672.app500318.Audio73519.PlaylistManager.broadcast.ERROR");
            statusIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, statusIntentFilter);
            }
        }
        refreshPlayerUi();
    }
    /**
     * Stores the text for state saving and the no-track comparisons, and shows it if the title
     * view exists. The view is cached until onStop or playTrack clears it.
     */
    private void setTrackTitle(String title)
    {
        trackTitle = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }
    /**
     * Rebuilds the control bar from the service. While the service holds this playlist it enables
     * seeking, sets the maximum and times once prepared, starts the progress loop during playback
     * and installs a drag listener. Otherwise, or without a service, everything goes back to 0:00
     * with the no-track title.
     */
    private void refreshPlayerUi()
    {
        // Always looked up again because onStop sets seekBar to null. Without a seek bar in the
        // layout the whole refresh is skipped.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null) {
                if (isPlayingPlaylist()) {
                    seekBar.setEnabled(true);
                    if (audioService.isPrepared()) {
                        seekBar.setMax(audioService.getDuration());
                        // The player's text replaces the title only when the title is empty or the
                        // placeholder, so an error message set by the receiver survives. When the
                        // view is not cached yet, the text is set unconditionally.
                        if (trackTitleView != null) {
                            if (trackTitle != null) {
                                if (trackTitle.equals(getString(R.string.no_track))) {
                                    setTrackTitle(audioService.getNowPlayingText());
                                }
                            } else {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                        } else {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        int position = audioService.getCurrentPosition();
                        if (position != -1) {
                            seekBar.setProgress(position);
                            setCurrentTimeText(TimeFormatter.format(position));
                        } else {
                            seekBar.setProgress(0);
                            setCurrentTimeText("0:00");
                        }
                        int duration = audioService.getDuration();
                        if (duration != -1) {
                            setTotalTimeText(TimeFormatter.format(duration));
                        } else {
                            setTotalTimeText("0:00");
                        }
                        // Start the progress bar updating loop
                        if (audioService.isPlaying()) {
                            // Each call here that finds the player playing posts the progress
                            // runnable once. Later ticks repost it themselves while playback
                            // continues.
                            seekBar.postDelayed(progressUpdater, 1000L);
                        }
                    } else {
                        seekBar.setProgress(0);
                    }
                    seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                        @Override
                        public final void onProgressChanged(final SeekBar seekBar, final int progress, final boolean fromUser)
                        {
                            // Only user drags seek the player, and only when the service holds
                            // this playlist. The label follows the drag either way.
                            if (fromUser) {
                                if (audioService != null) {
                                    if (isPlayingPlaylist()) {
                                        audioService.seekTo(progress);
                                    }
                                    String time = TimeFormatter.format(progress);
                                    setCurrentTimeText(time);
                                }
                            }
                        }
                        @Override
                        public final void onStartTrackingTouch(final SeekBar seekBar)
                        {
                        }
                        @Override
                        public final void onStopTrackingTouch(final SeekBar seekBar)
                        {
                        }
                    });
                    updatePlayPauseButtons(audioService.isPlaying());
                } else {
                    seekBar.setEnabled(false);
                    seekBar.setProgress(0);
                    updatePlayPauseButtons(false);
                    setCurrentTimeText("0:00");
                    setTotalTimeText("0:00");
                    setTrackTitle(getString(R.string.no_track));
                    stopBlinking();
                    RecyclerView.Adapter adapter = playlistView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();
                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
    /**
     * Saves a manager-backed playlist when the manager is idle, cancels the cache pass, unbinds
     * the player and unregisters the three receivers. View references are dropped so the next
     * onStart looks them up again. Playback started through startService continues after
     * unbinding.
     */
    @Override
    protected void onStop()
    {
        super.onStop();
        if (playlistExpandable) {
            if (!Audio73519_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        if (serviceBound) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceStarting = false;
        }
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
        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }
    private void startBlinking()
    {
        // Start the blinking animation unless it is already running
        if (blinkController != null) {
            // The running flag keeps a second start from posting the blink task twice.
            if (!blinkController.running) {
                blinkController.handler.postDelayed(blinkController.task, blinkController.interval);
                blinkController.running = true;
            }
        }
    }
    private void stopBlinking()
    {
        // Stop the blinking animation
        if (blinkController != null) {
            // Removes pending blink ticks and makes the label visible again, so playback never
            // leaves it hidden. It does nothing while the label has not been looked up yet.
            if (currentTimeView != null) {
                blinkController.handler.removeCallbacks(blinkController.task);
                blinkController.running = false;
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }
    @Override
    public String[] getParentClassNamesArray()
    {
        // Same class-name array that onCreate searches for activityIndex.
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }
    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }
    @Override
    protected String getActivityTitleForAnalytics()
    {
        return this.getString(R.string.Audio73519_activity_title);
    }
    @Override
    protected boolean isParentReachable()
    {
        // Reachability is decided by the shared static checker with the "material" key.
        return parentChecker.isReachable(this, "material");
    }
    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }
    @Override
    protected void setContentView()
    {
        // audio_main must provide the views looked up by id throughout this class, such as the
        // recycler, the music_controls stub and the ad layout.
        setContentView(R.layout.audio_main);
    }
    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }
    @Override
    protected void onToolbarSwatchReady(int primaryColor, int textColor)
    {
        // -1 means no primary color was extracted, so the controls keep their background. The text
        // color is always passed on, and -1 there makes applyThemeColor fall back to the toolbar
        // theme.
        if (primaryColor != -1) {
            swatchColor = primaryColor;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(swatchColor);
            }
        }
        applyThemeColor(textColor);
    }
    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }
    /**
     * The empty override replaces any leave-hint handling of the superclass, so leaving the screen
     * through Home triggers nothing here.
     */
    @Override
    protected void onUserLeaveHint()
    {
    }
}
