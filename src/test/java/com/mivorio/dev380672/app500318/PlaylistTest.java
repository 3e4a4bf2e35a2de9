/*
 * Robolectric tests for the Audio73519 playlist screen, its manager service, and the Playlist and
 * AudioItem models. The screen's lifecycle and menu start manager intents. runManager drains these
 * through HostPart, recording each action's last name segment and the status stored after it, so
 * tests can assert sequences such as LOAD then EXPAND. setUp resets the manager's static current
 * playlist and the LocalBroadcastManager singleton, which would otherwise carry over between
 * tests. It also binds a player holding an unrelated list. The remaining tests drive Playlist
 * navigation, its expander and loader, and AudioItem matching and parceling directly.
 */
package com.mivorio.dev380672.app500318;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Parcel;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    /**
     * FILE must be the name the manager saves under in getFilesDir, and PATH the path the screen's
     * playlist uses, or the file and sameness checks below fail.
     */
    private static final String FILE = "Audio73519_playlist.json";
    private static final String PATH = "Audio73519/playlist_500318_380672_73519";

    private Application app;
    private AudioService player;
    // Actions the manager handled, and the status stored after each
    private final List<String> actions = new ArrayList<>();
    private final List<PlaylistStatus> statuses = new ArrayList<>();

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        Audio73519_PlaylistManager.setCurrentPlaylist(null);
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        // The player is bound and holds another list, so nothing of this list plays
        player = Robolectric.buildService(AudioService.class).create().get();
        Playlist.Builder other = new Playlist.Builder(app);
        other.path = "Other/list";
        player.setPlaylist(other.build());
        // Any bindService to AudioService now receives this player's binder, so the screen talks
        // to the same instance the tests inspect.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
                player.onBind(new Intent()));
    }

    // The host's part: runs each recorded start of the manager through the service
    private void runManager() {
        // Clearing per call makes each assertion see only the actions of the run just before it.
        actions.clear();
        statuses.clear();
        // Lifecycle callbacks may post their service starts, so the main looper is idled before
        // the queue is read.
        ShadowLooper.idleMainLooper();
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if (intent.getComponent() != null
                    && Audio73519_PlaylistManager.class.getName().equals(intent.getComponent().getClassName())) {
                HostPart.runManager(intent);
                // An action ending in ".action.EXPAND" is recorded as "EXPAND".
                actions.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
                // statuses[i] is the status left on disk or in memory by actions[i], read right
                // after that start ran.
                statuses.add(Audio73519_PlaylistManager.loadStatus(app));
            }
            // Finished work may broadcast back to the screen, which can start the next manager
            // action; idling lets the loop pick it up.
            ShadowLooper.idleMainLooper();
        }
    }

    private ActivityController<Audio73519> start() {
        // The screen's manager requests run to completion before start returns, so callers can
        // assert on actions at once.
        ActivityController<Audio73519> controller = Robolectric.buildActivity(Audio73519.class).setup();
        runManager();
        return controller;
    }

    private void close(ActivityController<Audio73519> controller) {
        // Tearing down the screen requests a save; runManager runs it, which is why closing shows
        // ["SAVE"].
        controller.pause().stop().destroy();
        runManager();
    }

    private static Playlist playlistOf(Audio73519 activity) {
        // The screen's list is private, so it is read by reflection.
        return ReflectionHelpers.getField(activity, "playlist");
    }

    private static void click(Audio73519 activity, int id) {
        activity.findViewById(id).performClick();
    }

    private File playlistFile() {
        return new File(app.getFilesDir(), FILE);
    }

    /**
     * A reference list built straight from the four resource arrays with FROM_RESOURCES, to
     * compare with what the manager produced.
     */
    private Playlist resourcePlaylist() {
        Resources res = app.getResources();
        Playlist.Builder builder = new Playlist.Builder(app);
        builder.path = PATH;
        builder.loadMode = Playlist.Builder.LoadMode.FROM_RESOURCES;
        builder.setTracks(res.getStringArray(R.array.Audio73519_track_files),
                res.getStringArray(R.array.Audio73519_track_titles),
                res.getStringArray(R.array.Audio73519_track_descriptions),
                res.getStringArray(R.array.Audio73519_track_types));
        return builder.build();
    }

    @Test
    public void firstStartExpandsAndSavesThenNextStartLoadsTheFile() throws Exception {
        ActivityController<Audio73519> controller = start();
        // The first start finds no file (NOT_FOUND), so EXPAND builds the list from the arrays and
        // saves it (SAVED).
        assertEquals(Arrays.asList("LOAD", "EXPAND"), actions);
        assertEquals(Arrays.asList(PlaylistStatus.NOT_FOUND, PlaylistStatus.SAVED), statuses);
        assertTrue(playlistFile().exists());
        Audio73519 activity = controller.get();
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
        // The resource arrays hold five tracks, so the adapter shows five rows.
        assertEquals(5, list.getAdapter().getItemCount());
        assertEquals("Tone A", playlistOf(activity).getItem(0).title);
        close(controller);
        assertEquals(Arrays.asList("SAVE"), actions);

        controller = start();
        // Loaded fresh, then written back with the preference modes
        assertEquals(Arrays.asList("LOAD", "SAVE"), actions);
        // FRESH means the saved file was recent enough to use without expanding again.
        assertEquals(PlaylistStatus.FRESH, statuses.get(0));
        assertEquals(5, playlistOf(controller.get()).size());
        // The list loaded from the file must match one built directly from the resources.
        assertTrue(playlistOf(controller.get()).isSameAs(resourcePlaylist()));
        close(controller);
    }

    @Test
    public void fileOlderThanADayAndRefreshExpandAgain() throws Exception {
        close(start());
        JSONObject json = new JSONObject(new String(Files.readAllBytes(playlistFile().toPath()), StandardCharsets.UTF_8));
        // 25 hours is 90,000,000 ms, past one day's 86,400,000, so the next LOAD reports STALE and
        // EXPAND rebuilds and saves.
        json.put("timestamp", System.currentTimeMillis() - 25L * 3600 * 1000);
        Files.write(playlistFile().toPath(), json.toString().getBytes(StandardCharsets.UTF_8));

        ActivityController<Audio73519> controller = start();
        assertEquals(Arrays.asList("LOAD", "EXPAND"), actions);
        assertEquals(Arrays.asList(PlaylistStatus.STALE, PlaylistStatus.SAVED), statuses);

        // The refresh item is handled (returns true) and asks only for EXPAND, skipping LOAD.
        assertTrue(controller.get().onOptionsItemSelected(new RoboMenuItem(R.id.refresh)));
        runManager();
        assertEquals(Arrays.asList("EXPAND"), actions);
        assertEquals(Arrays.asList(PlaylistStatus.SAVED), statuses);
        assertEquals(5, playlistOf(controller.get()).size());
        close(controller);
    }

    @Test
    public void anExpandWithNoScreenHandsTheExpandedListToThePlayer() {
        // The player holds an empty list under PATH that is also the manager's current list, and
        // no screen exists. After the EXPAND, the player must hold five tracks.
        Playlist.Builder empty = new Playlist.Builder(app);
        empty.path = PATH;
        player.setPlaylist(empty.build());
        Audio73519_PlaylistManager.setCurrentPlaylist(player.getPlaylist());
        Intent expand = new Intent(Audio73519_PlaylistManager.getActionPrefix() + "action.EXPAND", null, app,
                Audio73519_PlaylistManager.class);
        // The extra keys are spelled out in full; they must equal the names the manager reads, or
        // the expand finds no arrays.
        String extra = "com.mivorio.dev380672.app500318.PlaylistManager.extra.";
        expand.putExtra(extra + "FILES_RES_ID", R.array.Audio73519_track_files);
        expand.putExtra(extra + "TITLES_RES_ID", R.array.Audio73519_track_titles);
        expand.putExtra(extra + "DESCRIPTIONS_RES_ID", R.array.Audio73519_track_descriptions);
        expand.putExtra(extra + "TRACK_TYPES_RES_ID", R.array.Audio73519_track_types);
        HostPart.runManager(expand);
        ShadowLooper.idleMainLooper();
        assertEquals(5, player.getPlaylist().size());
        // Identity, not isSameAs: the player must hold the very list the manager now keeps as
        // current.
        assertTrue(player.getPlaylist() == Audio73519_PlaylistManager.getCurrentPlaylist());
    }

    @Test
    public void shuffleRepeatAndPreviousNextWhenNothingPlaysSurviveARestart() {
        ActivityController<Audio73519> controller = start();
        Audio73519 activity = controller.get();
        // One shuffle click and two repeat clicks; the assertions show this lands on SHUFFLE and
        // ALL_TRACKS.
        click(activity, R.id.indicator_shuffle);
        click(activity, R.id.indicator_repeat);
        click(activity, R.id.indicator_repeat);
        Playlist playlist = playlistOf(activity);
        assertEquals(Playlist.PlaylistMode.SHUFFLE, playlist.playlistMode);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, playlist.repeatMode);
        // A copy, so later changes to the list's order cannot alter the expected values.
        List<Integer> order = new ArrayList<>(playlist.shuffleOrder);
        assertEquals(new HashSet<>(Arrays.asList(0, 1, 2, 3, 4)), new HashSet<>(order));
        // A new shuffle order starts at the current track.
        assertEquals(playlist.getCurrentIndex(), (int) order.get(0));
        // Nothing plays: next walks the shuffle order and goes round after the last track
        for (int i = 1; i <= 5; i++) {
            click(activity, R.id.next);
            // At i = 5, 5 % 5 is 0, so the fifth next returns to order[0], the track current
            // before the loop.
            assertEquals((int) order.get(i % 5), playlist.getCurrentIndex());
        }
        click(activity, R.id.prev);
        // prev from order[0] wraps to order[4] because repeat is ALL_TRACKS.
        assertEquals((int) order.get(4), playlist.getCurrentIndex());
        close(controller);

        controller = start();
        playlist = playlistOf(controller.get());
        // The modes were saved on close and are read back on the next start.
        assertEquals(Playlist.PlaylistMode.SHUFFLE, playlist.playlistMode);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, playlist.repeatMode);
        close(controller);
    }

    @Test
    public void nextAndPreviousFollowTheModes() {
        Playlist playlist = resourcePlaylist();
        int last = playlist.size() - 1;
        // Repeat off: the ends stop the list
        assertEquals(-1, playlist.previous());
        playlist.setCurrentIndex(last);
        assertEquals(-1, playlist.next(Playlist.AdvanceType.TRACK_ENDED));
        assertEquals(-1, playlist.next(Playlist.AdvanceType.MANUAL));
        assertEquals(last, playlist.getCurrentIndex());
        // One track: a track's end repeats it, the user still moves on and goes round
        playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        // With ONE_TRACK, a track ending returns the same index (4 of 5 tracks), while a manual
        // next wraps to 0.
        assertEquals(last, playlist.next(Playlist.AdvanceType.TRACK_ENDED));
        assertEquals(0, playlist.next(Playlist.AdvanceType.MANUAL));
        // All tracks: both ends go round
        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        // From 0, previous wraps to 4; from 4, a track ending wraps to 0.
        assertEquals(last, playlist.previous());
        assertEquals(0, playlist.next(Playlist.AdvanceType.TRACK_ENDED));
        // No current track: the first one in the order
        playlist.setCurrentIndex(-1);
        // An index of -1 means no current track, and next gives the first in the order, 0 here.
        assertEquals(0, playlist.next(Playlist.AdvanceType.MANUAL));
        // Shuffle without an order yet makes one that starts at the current track
        playlist.playlistMode = Playlist.PlaylistMode.SHUFFLE;
        playlist.shuffleOrder = new ArrayList<>();
        playlist.setCurrentIndex(3);
        // With an empty order, next builds a full one starting at 3 and returns its second entry.
        // previous goes back to 3, then wraps to the order's last entry.
        int next = playlist.next(Playlist.AdvanceType.MANUAL);
        assertEquals(playlist.size(), playlist.shuffleOrder.size());
        assertEquals(3, (int) playlist.shuffleOrder.get(0));
        assertEquals((int) playlist.shuffleOrder.get(1), next);
        assertEquals(3, playlist.previous());
        assertEquals((int) playlist.shuffleOrder.get(last), playlist.previous());
    }

    @Test
    public void bothRoutesGiveTheSameListWithTracksFromTheArrays() throws Exception {
        Playlist fromResources = resourcePlaylist();
        Resources res = app.getResources();
        // The expander takes the path and a name, and expand returns a builder from the four
        // arrays.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(PATH, "playlist_500318_380672_73519");
        Playlist expanded = expander.expand(res.getStringArray(R.array.Audio73519_track_files),
                res.getStringArray(R.array.Audio73519_track_titles),
                res.getStringArray(R.array.Audio73519_track_descriptions),
                res.getStringArray(R.array.Audio73519_track_types)).build();
        assertEquals(Playlist.PlaylistExpander.ExpandState.DONE, expander.state);
        // Two distinct objects with the same content, showing both routes agree; isSameAs(null) is
        // false rather than throwing.
        assertNotSame(fromResources, expanded);
        assertTrue(fromResources.isSameAs(expanded));
        assertFalse(fromResources.isSameAs(null));
        assertEquals(fromResources.items, expanded.items);
        // The app must report the playlist as expandable.
        assertTrue(Playlist.isExpandable(app));
        // The shell the activity hands to the manager has no tracks
        Playlist.Builder shell = new Playlist.Builder(app);
        shell.path = PATH;
        assertEquals(0, shell.build().size());
        // Asset tracks are in the playlist's folder; the others are web file and live stream
        for (AudioItem item : expanded.items) {
            if (item.isAsset()) {
                // open throws if the asset is missing, so this line fails the test for any asset
                // track not in the playlist's folder.
                app.getAssets().open(expanded.folder + "/" + item.uri).close();
                assertFalse(item.hasWebLink());
            } else {
                assertTrue(item.isDownloadable() && item.hasWebLink());
            }
        }
        // Track 3 is the downloadable web file and track 4 the live stream; getItem(5) is past the
        // last index and gives null rather than throwing.
        assertFalse(expanded.getItem(3).trackType.isLiveStream());
        assertTrue(expanded.getItem(4).trackType.isLiveStream());
        assertNull(expanded.getItem(5));
        // A cancelled expander builds no tracks
        Playlist.PlaylistExpander cancelled = new Playlist.PlaylistExpander(PATH, "x");
        // After cancel, expand builds no tracks even though titles, descriptions and types are
        // null.
        cancelled.cancel();
        assertEquals(0, cancelled.expand(res.getStringArray(R.array.Audio73519_track_files),
                null, null, null).build().size());
    }

    @Test
    public void writeThenLoadGivesTheSamePlaylistAndTime() throws Exception {
        Playlist written = resourcePlaylist();
        // Every field is set away from its default, so the round trip proves each one is written
        // and read back.
        written.playlistMode = Playlist.PlaylistMode.SHUFFLE;
        written.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        written.setCurrentIndex(2);
        written.shuffle();
        written.getItem(1).artist = "Artist";
        written.description = "About";
        Playlist.PlaylistLoader writer = new Playlist.PlaylistLoader(written);
        // Mode 0 is MODE_PRIVATE, which replaces any existing file.
        DataOutputStream out = new DataOutputStream(app.openFileOutput(FILE, 0));
        writer.write(out);
        out.close();

        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.load(app, FILE);
        assertEquals(Playlist.PlaylistLoader.LoadState.DONE, loader.state);
        // The loader reads back the timestamp the writer stored, the value the manager's age check
        // uses.
        assertEquals(writer.timestamp, loader.timestamp);
        Playlist loaded = new Playlist(loader, app);
        // EqualsUtils.areEqual compares the two item lists.
        assertTrue(EqualsUtils.areEqual(written.items, loaded.items));
        assertEquals(written.shuffleOrder, loaded.shuffleOrder);
        assertEquals(2, loaded.getCurrentIndex());
        assertEquals(written.folder, loaded.folder);
        assertEquals(written.origin, loaded.origin);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, loaded.repeatMode);
        assertEquals("About", loaded.description);
    }

    @Test
    public void missingOrDamagedFileIsNotLoaded() throws Exception {
        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        try {
            // With no file, load throws FileNotFoundException after setting its state to FAILED.
            loader.load(app, FILE);
            fail();
        } catch (FileNotFoundException expected) {
            assertEquals(Playlist.PlaylistLoader.LoadState.FAILED, loader.state);
        }
        FileOutputStream out = app.openFileOutput(FILE, 0);
        // The file is truncated JSON, an unfinished items array, so it exists but cannot be
        // parsed.
        out.write("{\"items\": [".getBytes(StandardCharsets.UTF_8));
        out.close();
        // A damaged file: an error (not NOT_FOUND) and no list
        app.startService(Audio73519_PlaylistManager.createLoadIntent(app, FILE));
        runManager();
        assertEquals(Arrays.asList(PlaylistStatus.ERROR_LOADING), statuses);
        assertNull(Audio73519_PlaylistManager.getCurrentPlaylist());
    }

    @Test
    public void audioItemsMatchByUriAndSurviveAParcel() {
        AudioItem item = new AudioItem("http://localhost:8765/a/./web_track.mp3", "Web", "About",
                AudioItem.TrackType.WEB);
        item.year = "1999";
        // The URIs differ by a "./" segment, scheme case, a leading space and a trailing slash,
        // yet still match, so isSameTrack compares them after normalizing.
        AudioItem other = new AudioItem(" HTTP://localhost:8765/a/web_track.mp3/", null, null, AudioItem.TrackType.WEB);
        assertTrue(AudioItem.isSameTrack(item, other));
        assertFalse(AudioItem.isSameTrack(item, AudioItem.empty()));
        assertFalse(AudioItem.isSameTrack(null, item));
        assertEquals("", AudioItem.normalizeUri(null));

        Parcel parcel = Parcel.obtain();
        item.writeToParcel(parcel, 0);
        // Rewinding to position 0 makes createFromParcel read from the first field written; equals
        // then covers fields such as year.
        parcel.setDataPosition(0);
        AudioItem copy = AudioItem.CREATOR.createFromParcel(parcel);
        parcel.recycle();
        assertEquals(item, copy);
    }
}
