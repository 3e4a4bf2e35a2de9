/*
 * Robolectric tests for AudioService, driven both through the audio screen and by starting the
 * service directly with play intents. setUp makes every source a 90 s track that needs 300 ms to
 * prepare, binds the service, and collects the message of each error broadcast into errors. Time
 * moves only through advance, which runs the main looper and then hands over pending service
 * intents. A track therefore ends after advancing LENGTH, and the next one starts after advancing
 * PREPARING. tones and playThrough build a three-track playlist and record what follows each
 * track's end under each repeat and shuffle setting.
 */
package com.mivorio.dev380672.app500318;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.DataOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** AudioService: driven by the audio screen, and directly for its rules at a track's end. */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    /**
     * Prefix for the service's action and extra names that the tests build by hand.
     */
    private static final String B = "com.mivorio.dev380672.app500318.";
    /**
     * Milliseconds; both match the media info provider, so advancing by them ends or prepares
     * exactly one track.
     */
    private static final int LENGTH = 90000;
    private static final int PREPARING = 300;

    private Application app;
    private ServiceController<AudioService> player;
    /**
     * Filled by the broadcast receiver in the order the service reports errors.
     */
    private final List<String> errors = new ArrayList<>();

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // The device's decoder: every source is a 90 s track that takes 300 ms to prepare
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(LENGTH, PREPARING));
        player = Robolectric.buildService(AudioService.class).create();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
                player.get().onBind(new Intent()));
        IntentFilter filter = new IntentFilter(B + "broadcast.ERROR");
        // The filter also accepts error broadcasts that carry the default category, which a filter
        // without categories would reject.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                errors.add(intent.getStringExtra(B + "extra.ERROR_MESSAGE"));
            }
        }, filter);
    }

    /** The host's part: hands each started service intent to its service, until none is left. */
    private void deliver() {
        HostPart.deliver(app, player);
    }

    private void advance(int millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        deliver();
    }

    /**
     * Scrolls the row into view first, because only laid-out rows have a view holder to click.
     * After the click, deliver hands the play intent to the service, and advance(PREPARING) lets
     * the 300 ms preparation finish, so the track is playing on return.
     */
    private Audio73519 playFromScreen(int position) {
        Audio73519 activity = Robolectric.buildActivity(Audio73519.class).setup().get();
        deliver();
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
        list.scrollToPosition(position);
        shadowOf(Looper.getMainLooper()).idle();
        list.findViewHolderForAdapterPosition(position).itemView.performClick();
        deliver();
        advance(PREPARING);
        return activity;
    }

    private static String text(Audio73519 activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static void assertPauseShown(Audio73519 activity, boolean shown) {
        assertEquals(shown ? View.VISIBLE : View.GONE, activity.findViewById(R.id.pause).getVisibility());
        assertEquals(shown ? View.GONE : View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
    }

    private void click(Audio73519 activity, int id) {
        activity.findViewById(id).performClick();
        deliver();
    }

    /**
     * Three tracks loaded from resources under Audio73519/tones, titled A, C and E. The playlist
     * mode is set after build, so it overrides whatever the builder gave.
     */
    private static Playlist tones(Playlist.PlaylistMode mode, Playlist.RepeatMode repeat) {
        Playlist.Builder builder = new Playlist.Builder(RuntimeEnvironment.getApplication());
        builder.path = "Audio73519/tones";
        builder.loadMode = Playlist.Builder.LoadMode.FROM_RESOURCES;
        builder.repeatMode = repeat;
        builder.setTracks(new String[] { "tone_a.wav", "tone_c.wav", "tone_e.wav" }, new String[] { "A", "C", "E" },
                new String[] { "", "", "" }, new String[] { "asset", "asset", "asset" });
        Playlist playlist = builder.build();
        playlist.playlistMode = mode;
        return playlist;
    }

    private Intent play(int index) {
        Intent intent = new Intent(player.get().getPlayAction(), null, app, AudioService.class);
        intent.putExtra(B + "extra.TRACK_INDEX", index);
        return intent;
    }

    /** Plays the list from a track and returns the tracks started at each end, until it stops. */
    private List<String> playThrough(Playlist playlist, int first, int ends) {
        AudioService service = player.get();
        service.setPlaylist(playlist);
        player.withIntent(play(first)).startCommand(0, 1);
        advance(PREPARING);
        List<String> titles = new ArrayList<>();
        titles.add(service.getCurrentItem().title);
        for (int i = 0; i < ends && !service.isStopped(); i++) {
            advance(LENGTH);
            advance(PREPARING);
            titles.add(service.isPlaying() ? service.getCurrentItem().title : service.getState().name());
        }
        return titles;
    }

    @Test
    public void tappingATrackPlaysItAndTheScreenShowsIt() {
        Audio73519 activity = playFromScreen(1);
        AudioService service = player.get();
        assertTrue(service.isPlaying());
        assertEquals("Tone C", service.getCurrentItem().title);
        assertPauseShown(activity, true);
        assertEquals("Tone C", text(activity, R.id.track_title));
        assertEquals("1:30", text(activity, R.id.time_total));
        // The position follows while playing
        advance(2000);
        // 2000 ms of looper time moves the player 2 s, and the screen's time label and seek bar
        // follow it.
        assertEquals(2, service.getCurrentPosition() / 1000);
        assertEquals("0:02", text(activity, R.id.time_current));
        assertEquals(2, ((SeekBar) activity.findViewById(R.id.seekbar)).getProgress() / 1000);
    }

    @Test
    public void pausePlayAndStopActOnThePlayer() {
        Audio73519 activity = playFromScreen(0);
        AudioService service = player.get();
        advance(5000);
        click(activity, R.id.pause);
        assertTrue(service.isPaused());
        assertPauseShown(activity, false);
        int paused = service.getCurrentPosition();
        assertEquals(5, paused / 1000);
        // While paused, advancing time must leave the position unchanged.
        advance(5000);
        assertEquals(paused, service.getCurrentPosition());

        // Play goes on from where the track was paused
        click(activity, R.id.play);
        assertTrue(service.isPlaying());
        assertPauseShown(activity, true);
        // Positions are compared in 100 ms steps, so resuming must continue from the paused point
        // and not restart the track.
        assertEquals(paused / 100, service.getCurrentPosition() / 100);

        // Stop, in the menu
        assertTrue(activity.onOptionsItemSelected(new RoboMenuItem(R.id.stop)));
        deliver();
        assertTrue(service.isStopped());
        // Once stopped, no track is loaded and the duration reads -1.
        assertEquals(-1, service.getDuration());
        assertPauseShown(activity, false);
        assertEquals("0:00", text(activity, R.id.time_current));
    }

    @Test
    public void nextPreviousAndSeekingActOnThePlayer() {
        Audio73519 activity = playFromScreen(0);
        AudioService service = player.get();
        click(activity, R.id.next);
        advance(PREPARING);
        assertEquals("Tone C", service.getCurrentItem().title);
        assertEquals("Tone C", text(activity, R.id.track_title));
        assertPauseShown(activity, true);
        click(activity, R.id.prev);
        advance(PREPARING);
        assertEquals("Tone A", service.getCurrentItem().title);
        assertEquals("Tone A", text(activity, R.id.track_title));

        SeekBar seekBar = (SeekBar) activity.findViewById(R.id.seekbar);
        assertEquals(LENGTH, seekBar.getMax());
        // Calls the listener directly with fromUser true, as a drag on the bar would. advance(0)
        // then runs the posted work without moving time, so the position is exactly 61000 ms.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 61000, true);
        advance(0);
        assertEquals(61000, service.getCurrentPosition());
        assertEquals("1:01", text(activity, R.id.time_current));
    }

    @Test
    public void withRepeatOffPlaybackStopsAfterTheLastTrack() {
        // Starts at the screen list's row 3. Its end leads to "Live Stream", and with repeat off
        // the end of that track stops playback.
        Audio73519 activity = playFromScreen(3);
        AudioService service = player.get();
        assertEquals(Playlist.RepeatMode.OFF, service.getRepeatMode());
        advance(LENGTH);
        advance(PREPARING);
        assertEquals("Live Stream", service.getCurrentItem().title);
        assertTrue(service.isPlaying());
        advance(LENGTH);
        assertTrue(service.isStopped());
        assertPauseShown(activity, false);
        assertEquals("0:00", text(activity, R.id.time_current));
    }

    @Test
    public void atATracksEndTheNextFollowsRepeatAndShuffle() {
        // One track: the same track again; all tracks: after the last comes the first
        assertEquals(Arrays.asList("C", "C", "C"),
                playThrough(tones(Playlist.PlaylistMode.SEQUENTIAL, Playlist.RepeatMode.ONE_TRACK), 1, 2));
        assertEquals(Arrays.asList("C", "E", "A", "C"),
                playThrough(tones(Playlist.PlaylistMode.SEQUENTIAL, Playlist.RepeatMode.ALL_TRACKS), 1, 3));
        // Shuffle goes by the list's shuffle order
        Playlist shuffled = tones(Playlist.PlaylistMode.SHUFFLE, Playlist.RepeatMode.OFF);
        shuffled.shuffleOrder = new ArrayList<>(Arrays.asList(2, 0, 1));
        assertEquals(Arrays.asList("E", "A", "C", "Stopped"), playThrough(shuffled, 2, 5));
    }

    @Test
    public void aTrackThatCannotBeOpenedStopsWithAnError() {
        Playlist playlist = tones(Playlist.PlaylistMode.SEQUENTIAL, Playlist.RepeatMode.OFF);
        // Track A points to a file that does not exist, and track C is a web track whose source is
        // registered to throw an IOException. Both play intents are queued before a single
        // deliver, each fails in turn with an error naming its title, and the service ends
        // stopped.
        playlist.items.get(0).uri = "missing.wav";
        playlist.items.get(1).trackType = AudioItem.TrackType.WEB;
        playlist.items.get(1).uri = "http://localhost:8765/web_track.mp3";
        ShadowMediaPlayer.addException(DataSource.toDataSource(playlist.items.get(1).uri), new IOException("refused"));
        AudioService service = player.get();
        service.setPlaylist(playlist);
        player.withIntent(play(0)).startCommand(0, 1);
        player.withIntent(play(1)).startCommand(0, 1);
        deliver();
        assertTrue(service.isStopped());
        assertEquals(Arrays.asList("Unable to play A", "Unable to play C"), errors);
    }

    @Test
    public void playWithoutAPlaylistReloadsItThenPlays() throws Exception {
        Playlist saved = tones(Playlist.PlaylistMode.SEQUENTIAL, Playlist.RepeatMode.OFF);
        // Saves the playlist to the app's files as the screen does, so the load intent can read it
        // back.
        try (DataOutputStream out = new DataOutputStream(app.openFileOutput("Audio73519_playlist.json", 0))) {
            new Playlist.PlaylistLoader(saved).write(out);
        }
        // As the audio screen asks a finished download to play a track
        Intent intent = play(2);
        intent.putExtra(B + "extra.PLAYLIST_ID", saved.id);
        intent.putExtra(B + "extra.TITLE", "E");
        // The play intent carries the playlist id, the title to show at once, and a PendingIntent
        // the service can fire to load the playlist it lacks.
        intent.putExtra(B + "extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(app, 1,
                Audio73519_PlaylistManager.createLoadIntent(app, "Audio73519_playlist.json"), PendingIntent.FLAG_IMMUTABLE));
        player.withIntent(intent).startCommand(0, 1);
        AudioService service = player.get();
        // The title extra is shown before any intent is delivered, while the playlist is still
        // being loaded.
        assertEquals("E", service.getNowPlayingText());
        deliver();
        advance(PREPARING);
        assertTrue(service.isPlaying());
        // After deliver runs the load intent and the held play request, the loaded playlist must
        // match the saved one and play index 2.
        assertTrue(saved.isSameAs(service.getPlaylist()));
        assertEquals(2, service.getPlaylist().getCurrentIndex());
        assertEquals("E", service.getCurrentItem().title);
    }
}
