package com.mivorio.dev380672.app500318;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/*
 * Manages loading, saving and expanding Playlists on a worker thread.
 * Most operations end up broadcasting a message to indicate success or failure.
 * Operation can be cancelled by sending an Intent with the CANCEL action.
 * Means to load, expand and save a playlist are to create Intents with an appropriate action
 * and send them to this IntentService.
 * The current Playlist is kept in a static field so that it can be shared across activities.
 */
public class Audio73519_PlaylistManager extends IntentService {
	// The most recently loaded or expanded Playlist, shared across instances
	private static Playlist currentPlaylist;

	// Returns the most recently loaded or expanded Playlist
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	// Replaces the shared current Playlist
	static void setCurrentPlaylist(Playlist value) {
		currentPlaylist = value;
	}

	// The current playlist status
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	// The PlaylistLoader object used to load and save a Playlist
	private volatile Playlist.PlaylistLoader playlistLoader;

	// The PlaylistExpander object used to expand a Playlist
	private volatile Playlist.PlaylistExpander playlistExpander;

	// Set when a cancel request arrives; separate from the loader's and expander's own state
	private volatile boolean isCancelled;

	// Used to send this service's broadcasts within the app
	private LocalBroadcastManager broadcastManager;

	// Prefix shared by this service's actions, broadcasts and preferences
	public static String getActionPrefix() {
		// Extra keys are written out in full and do not use this prefix.
		return "com.mivorio.dev380672.app500318.Audio73519.PlaylistManager.";
	}

	// Creates an Intent that loads the given file regardless of its age
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent("com.mivorio.dev380672.app500318.Audio73519.PlaylistManager.action.LOAD", null,
				context, Audio73519_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev380672.app500318.PlaylistManager.extra.FILENAME", filename);
		// Zero disables the age check in loadPlaylist; without this extra the 24-hour default
		// applies.
		intent.putExtra("com.mivorio.dev380672.app500318.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}

	/*
	 * Gets whether the stored status says a Playlist is being expanded
	 */
	static boolean isExpanding(ContextWrapper context) {
		// Read from preferences, not the instance field, so it works without a running service and
		// reflects the last status written.
		PlaylistStatus status = loadStatus(context);
		return status == PlaylistStatus.EXPANDING;
	}

	/*
	 * Gets whether the stored status says a Playlist is being loaded or expanded
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = loadStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	/*
	 * Gets whether the stored status says a Playlist is being saved or expanded
	 */
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = loadStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	public Audio73519_PlaylistManager() {
		// Names the worker thread that runs onHandleIntent.
		super("Audio73519_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();

		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/*
	 * Override onDestroy to flag that we need to abandon (cancel) any loads and expands that are in
	 * progress
	 */
	@Override
	public void onDestroy() {
		// Transition to the cancelled state unless we're saving
		if (status != PlaylistStatus.SAVING && playlistLoader != null) {
			// A save in progress keeps its loader state and only loads are marked cancelled,
			// because saving reuses the same playlistLoader field.
			if (playlistLoader.state == Playlist.PlaylistLoader.LoadState.IDLE
					|| playlistLoader.state == Playlist.PlaylistLoader.LoadState.IN_PROGRESS) {
				playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
		}

		if (playlistExpander != null) {
			if (playlistExpander.state == Playlist.PlaylistExpander.ExpandState.IDLE
					|| playlistExpander.state == Playlist.PlaylistExpander.ExpandState.IN_PROGRESS) {
				playlistExpander.cancel();
			}
		}

		super.onDestroy();
	}

	// Handles load, expand and save requests on the worker thread
	@Override
	protected void onHandleIntent(Intent intent) {
		// IntentService can pass a null intent when the service is restarted after its process has
		// gone away.
		if (intent == null) {
			return;
		}
		final String action = intent.getAction();
		if ((getActionPrefix() + "action.LOAD").equals(action)) {
			setStatus(PlaylistStatus.LOADING);

			final String filename = intent.getStringExtra("com.mivorio.dev380672.app500318.PlaylistManager.extra.FILENAME");

			// By default, load only if the Playlist file is no more than 24 hours old
			final long maxAgeMillis = intent.getLongExtra(
				"com.mivorio.dev380672.app500318.PlaylistManager.extra.MAX_AGE_MILLISECS",
				86400000L
			);
			if (filename != null && !"".equals(filename)) {

				// Try to load from the supplied filename
				// loadPlaylist returns null if the file cannot be loaded or is too old; the reason
				// is left in status
				Playlist playlist = loadPlaylist(filename, maxAgeMillis);
				// Cancellation wins over a successful load. The playlist is neither made current
				// nor reported as loaded, though loadPlaylist has already passed it to
				// AudioService.
				if (isCancelled || (playlistLoader != null && playlistLoader.isCancelled())
						|| (playlistExpander != null && playlistExpander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				}
				else if (playlist != null) {
					// Store this as the current Playlist
					if (playlist != null) {
						Intent completedIntent = new Intent();
						completedIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
						completedIntent.addCategory(Intent.CATEGORY_DEFAULT);

						// Make this the current playlist
						setCurrentPlaylist(playlist);
						completedIntent.putExtra(
							"com.mivorio.dev380672.app500318.PlaylistManager.extra.FILENAME",
							filename
						);
						completedIntent.putExtra(
							"com.mivorio.dev380672.app500318.PlaylistManager.extra.PLAYLIST_ID",
							playlist.id
						);
						broadcastManager.sendBroadcast(completedIntent);
					}
				} else {
					Intent completedIntent = new Intent();
					completedIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
					completedIntent.addCategory(Intent.CATEGORY_DEFAULT);

					// status holds the reason recorded by loadPlaylist, such as NOT_FOUND or
					// STALE.
					completedIntent.putExtra(
						"com.mivorio.dev380672.app500318.PlaylistManager.extra.STATUS",
						status.name()
					);
					// For convenience, populate EXTRA_FILENAME item too (contents wil just be what
					// was in the Intent passed to us)
					completedIntent.putExtra(
						"com.mivorio.dev380672.app500318.PlaylistManager.extra.FILENAME",
						filename
					);
					broadcastManager.sendBroadcast(completedIntent);
				}
			} else {
				// Reached for a null or empty filename.
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
			}
		}
		else if ((getActionPrefix() + "action.EXPAND").equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			boolean saveAfterExpanding = false;

			final Playlist currentPlaylist = getCurrentPlaylist();
			if (currentPlaylist == null) {
				// Nothing to expand
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				// No filename or playlist ID is known yet, so both extras are omitted.
				broadcastError(null, null);
				return;
			}
			// Kept so error broadcasts name the playlist the expansion started from.
			String fromPlaylistId = currentPlaylist.id;

			// Resource-IDS for the contents of the expanded Playlist
			int filesResId = intent.getIntExtra("com.mivorio.dev380672.app500318.PlaylistManager.extra.FILES_RES_ID", 0);
			int titlesResId = intent.getIntExtra("com.mivorio.dev380672.app500318.PlaylistManager.extra.TITLES_RES_ID", 0);
			int descriptionsResId =
				intent.getIntExtra("com.mivorio.dev380672.app500318.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
			int trackTypesResId =
				intent.getIntExtra("com.mivorio.dev380672.app500318.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);

			final String filename = intent.getStringExtra("com.mivorio.dev380672.app500318.PlaylistManager.extra.FILENAME");
			// A null filename passes this test, so saving can be requested without a name;
			// savePlaylist then reports ERROR_SAVING.
			if (!"".equals(filename)) {
				saveAfterExpanding = intent.getBooleanExtra(
					"com.mivorio.dev380672.app500318.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false
				);
			} else {
				saveAfterExpanding = false;
			}

			Playlist playlist = null;
			// isCancelled is only ever set in this class, so after a cancel every later expand
			// handled by this instance stops here.
			if (isCancelled) {
				// Cancelled before we even started
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, currentPlaylist.id);
			} else if (currentPlaylist != null) {
				Resources resources = getResources();
				if (resources != null) {
					// Create a new expander for the current Playlist
					playlistExpander = new Playlist.PlaylistExpander(
						currentPlaylist.id,
						currentPlaylist.name
					);
					if (playlistExpander != null) {
						// Each ID must name a string-array resource. getStringArray throws
						// Resources.NotFoundException for 0 or a missing ID, and nothing here
						// catches it.
						String[] files = resources.getStringArray(filesResId);
						String[] titles = resources.getStringArray(titlesResId);
						String[] descriptions = resources.getStringArray(descriptionsResId);
						String[] trackTypes = resources.getStringArray(trackTypesResId);

						// Set other data members with data from currentPlaylist
						playlistExpander.description = currentPlaylist.description;
						playlistExpander.author = currentPlaylist.author;
						playlistExpander.artwork = currentPlaylist.artwork;
						playlistExpander.genre = currentPlaylist.genre;

						playlist = playlistExpander.expand(
							files, titles, descriptions, trackTypes
						).build();
					}
				}
			}
			// Cancelled during or after expanding?
			if (playlistExpander != null && playlistExpander.isCancelled()) {
				// Cancelled during or after expanding ...
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, fromPlaylistId);
			} else if (playlist != null) {
				setStatus(PlaylistStatus.EXPANDED);
				AudioService.onPlaylistExpanded(playlist);
				if (playlist != null) {
					Intent completedIntent = new Intent();
					completedIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
					completedIntent.addCategory(Intent.CATEGORY_DEFAULT);

					// Make this the current Playlist
					setCurrentPlaylist(playlist);

					completedIntent.putExtra(
						"com.mivorio.dev380672.app500318.PlaylistManager.extra.PLAYLIST_ID",
						playlist.id
					);
					broadcastManager.sendBroadcast(completedIntent);
				}

				// If saveAfterExpand was passed in the Intent, save it now
				if (saveAfterExpanding) {
					// Runs in the same request after the expanded broadcast, so status moves from
					// EXPANDED to SAVED or ERROR_SAVING and a second broadcast follows.
					savePlaylist(playlist, filename);
				}
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, fromPlaylistId);
			}
		}
		else if ((getActionPrefix() + "action.SAVE").equals(action)) {
			setStatus(PlaylistStatus.SAVING);
			savePlaylist(getCurrentPlaylist(), intent.getStringExtra("com.mivorio.dev380672.app500318.PlaylistManager.extra.FILENAME"));
		}
		else if ((getActionPrefix() + "action.CANCEL").equals(action)) {
			// Cancelling is handled in onStartCommand
		}
	}

	// Save a Playlist to file
	private void savePlaylist(Playlist playlist, String filename) {
		// A null playlist or a null or empty filename skips writing and falls through to the
		// ERROR_SAVING broadcast.
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);

			playlistLoader = new Playlist.PlaylistLoader(playlist);
			if (playlistLoader == null) {
				return;
			}
			try {
				playlistLoader.state = Playlist.PlaylistLoader.LoadState.IN_PROGRESS;
				DataOutputStream dataOut = null;
				try {
					// MODE_PRIVATE replaces any existing file of that name in the app's private
					// storage.
					dataOut = new DataOutputStream(
						new BufferedOutputStream(
							openFileOutput(filename, Context.MODE_PRIVATE)
						)
					);
					playlistLoader.write(dataOut);
					playlistLoader.state = Playlist.PlaylistLoader.LoadState.DONE;
				} catch (IOException e) {
					playlistLoader.state = Playlist.PlaylistLoader.LoadState.FAILED;
					// Rethrown so the outer catch broadcasts ERROR_SAVING. The finally block
					// flushes and closes first, and an IOException there also lands in the outer
					// catch.
					throw e;
				} finally {
					if (dataOut != null) {
						try {
							dataOut.flush();
						} finally {
							dataOut.close();
						}
					}
				}
				setStatus(PlaylistStatus.SAVED);

				Intent completedIntent = new Intent();
				completedIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
				completedIntent.addCategory(Intent.CATEGORY_DEFAULT);
				completedIntent.putExtra(
					"com.mivorio.dev380672.app500318.PlaylistManager.extra.FILENAME",
					filename
				);
				broadcastManager.sendBroadcast(completedIntent);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	// Cancel requests take effect immediately instead of waiting for the queued work
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			// onStartCommand runs on the main thread before the intent is queued, so the cancel
			// flags are set while the worker may still be inside a load or expand.
			if ((getActionPrefix() + "action.CANCEL").equals(action)) {
				isCancelled = true;
				if (playlistLoader != null) {
					playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
				// Stopping the service triggers onDestroy, which cancels whatever is still idle or
				// in progress.
				stopSelf();
			}
		}
		// The cancel intent is still queued, and its branch in onHandleIntent does nothing.
		return super.onStartCommand(intent, flags, startId);
	}

	// Stores the status in this instance and in the shared preferences
	private void setStatus(PlaylistStatus value) {
		status = value;
		SharedPreferences sharedPref = getSharedPreferences("com.mivorio.dev380672.app500318.Audio73519.PlaylistManager", Context.MODE_PRIVATE);
		if (sharedPref != null) {
			SharedPreferences.Editor editor = sharedPref.edit();
			if (editor != null) {
				editor.putString("STATUS", value.name());
				// commit writes synchronously, so a loadStatus call elsewhere right after sees the
				// new value.
				editor.commit();
			}
		}
	}

	// Convenience function for broadcast errors
	// filename can be null for expand errors in which case EXTRA_FILENAME is omitted, otherwise it
	// is used to populate EXTRA_FILENAME
	private void broadcastError(String filename, String playlistId) {
		Intent completedIntent = new Intent();
		completedIntent.setAction(getActionPrefix() + "broadcast.ERROR");
		completedIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Add the current Playlist status to help with error reporting
		completedIntent.putExtra(
			"com.mivorio.dev380672.app500318.PlaylistManager.extra.STATUS",
			status.name()
		);
		// For convenience, populate EXTRA_FILENAME item too (contents wil just be what
		// was in the Intent passed to us)
		if (filename != null) {
			completedIntent.putExtra(
				"com.mivorio.dev380672.app500318.PlaylistManager.extra.FILENAME",
				filename
			);
		}
		// For expand, populate EXTRA_PLAYLIST_ID item too (contents wil just be whatever the ID of
		// the current playlist is)
		if (playlistId != null) {
			completedIntent.putExtra(
				"com.mivorio.dev380672.app500318.PlaylistManager.extra.PLAYLIST_ID",
				playlistId
			);
		}
		broadcastManager.sendBroadcast(completedIntent);
	}

	// Convenience function to load a Playlist and record the status
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;
		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader != null) {
			try {
				// Sampled before load so the time spent reading the file doesn't count toward its
				// age.
				final long currentTimeMillis = System.currentTimeMillis();
				playlistLoader.load(this, filename);
				// If we were cancelled or loading failed, don't create the Playlist object
				if (!playlistLoader.isCancelled() && playlistLoader.state != Playlist.PlaylistLoader.LoadState.FAILED) {
					// The file's age: now minus the stored timestamp. A timestamp 1,000 ms in the
					// past gives 1,000; one in the future gives a negative value, which the check
					// below treats as stale.
					final long fileAgeMillis = currentTimeMillis - playlistLoader.timestamp;
					// A maxAgeMillis of zero or less skips the age check entirely, which is how
					// createLoadIntent forces a load of any age.
					if (maxAgeMillis <= 0 || (fileAgeMillis >= 0 && fileAgeMillis <= maxAgeMillis)) {
						playlist = new Playlist(playlistLoader, this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				} else if (playlistLoader.state == Playlist.PlaylistLoader.LoadState.FAILED) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	// Reads the last stored status, or UNKNOWN if none has been stored
	static PlaylistStatus loadStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences sharedPref = context.getSharedPreferences("com.mivorio.dev380672.app500318.Audio73519.PlaylistManager", Context.MODE_PRIVATE);
		if (sharedPref != null && sharedPref.contains("STATUS")) {
			// valueOf throws IllegalArgumentException if the stored name is not a current
			// constant, so renaming a PlaylistStatus value breaks previously stored statuses.
			status = PlaylistStatus.valueOf(
				sharedPref.getString(
					"STATUS",
					PlaylistStatus.UNKNOWN.name()
				)
			);
		}
		return status;
	}
}
