/*
 * Robolectric tests for the Track info entry in the long-press menu of the Audio73519 screen, and
 * for how ShoutcastInfoTask reads a stream server's status page. trackInfo opens the screen, runs
 * the recorded playlist manager starts and lays out the list. It then picks Track info, checks the
 * progress dialog and polls until another dialog replaces it. Tag tests register metadata with
 * ShadowMediaMetadataRetriever before opening the dialog, and tearDown resets DataSource so those
 * keys and the descriptor transform do not carry over. Live-stream and status tests start a
 * StreamServer, and fetch runs the task and polls for its callback.
 */
package com.mivorio.dev380672.app500318;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.mivorio.dev380672.app500318.stubs.StreamServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.InputStream;
import java.net.URL;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
    /**
     * Expected multi-line texts are joined with the platform line separator.
     */
    private static final String NL = System.getProperty("line.separator");

    private Application app;
    private Audio73519 activity;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        Audio73519_PlaylistManager.setCurrentPlaylist(null);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
                Robolectric.buildService(AudioService.class).create().get().onBind(new Intent()));
    }

    @After
    public void tearDown() {
        DataSource.reset();
    }

    // The host's part: runs each recorded start of the playlist manager through the service
    private void runManager() {
        ShadowLooper.idleMainLooper();
        Intent intent;
        // Unlike the queue scan in SetRingtoneTest, this lets intents with no component or another
        // class pass by, dropping them.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if (intent.getComponent() != null
                    && Audio73519_PlaylistManager.class.getName().equals(intent.getComponent().getClassName())) {
                HostPart.runManager(intent);
            }
            ShadowLooper.idleMainLooper();
        }
    }

    /**
     * Makes up to 1000 rounds of idling the main looper, checking the condition and sleeping 10
     * ms, so the limit is about ten seconds plus work. The sleep gives background threads time to
     * finish and post back.
     */
    private static void waitFor(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 1000; i++) {
            ShadowLooper.idleMainLooper();
            if (condition.call()) {
                return;
            }
            Thread.sleep(10);
        }
        fail("timed out");
    }

    /** Long-presses the track, picks Track info, checks the progress dialog and returns the info dialog. */
    private Dialog trackInfo(int position) throws Exception {
        activity = Robolectric.buildActivity(Audio73519.class).setup().get();
        runManager();
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
        // An explicit 1080 by 1920 measure and layout makes the list bind rows, so view holders
        // exist for the positions the tests use.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        assertTrue(list.findViewHolderForAdapterPosition(position).itemView.performLongClick());
        ListView menu = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        String label = activity.getString(R.string.audio_context_menu_track_info);
        // Finds the first menu index whose label equals the Track info string.
        int index = 0;
        while (!label.equals(String.valueOf(menu.getItemAtPosition(index)))) {
            index++;
        }
        // Unlike choose in SetRingtoneTest, this passes a built row view and the item's real id.
        menu.performItemClick(menu.getAdapter().getView(index, null, menu), index, menu.getItemIdAtPosition(index));
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress instanceof ProgressDialog && progress.isShowing());
        assertEquals(activity.getString(R.string.getting_track_info),
                shadowOf((ProgressDialog) progress).getMessage().toString());
        // The comparison is by identity, and the wait ends as soon as a newer dialog than the
        // progress one is shown.
        waitFor(() -> ShadowDialog.getLatestDialog() != progress);
        Dialog info = ShadowDialog.getLatestDialog();
        // Robolectric's removeDialog forgets the dialog without dismissing it
        assertNull(shadowOf(activity).getDialogById(3));
        assertSame(info, shadowOf(activity).getDialogById(2));
        assertTrue(info.isShowing());
        assertEquals(activity.getString(R.string.track_info_dialog_title),
                ((TextView) info.findViewById(android.support.v7.appcompat.R.id.alertTitle)).getText().toString());
        return info;
    }

    /** The text of a section, or null when the section (heading, line and text) is hidden. */
    private static String section(Dialog dialog, String name) {
        // Each section is three views named name_heading, name_line and name_text, which must
        // share one visibility. Both INVISIBLE and GONE give null.
        View heading = dialog.findViewById(id(name + "_heading"));
        View line = dialog.findViewById(id(name + "_line"));
        TextView text = (TextView) dialog.findViewById(id(name + "_text"));
        assertEquals(text.getVisibility(), heading.getVisibility());
        assertEquals(text.getVisibility(), line.getVisibility());
        return text.getVisibility() == View.VISIBLE ? text.getText().toString() : null;
    }

    private static int id(String name) {
        // The id is resolved by reflection on R.id, so an unknown name fails there.
        return ReflectionHelpers.getStaticField(R.id.class, name);
    }

    private static String title(Dialog dialog) {
        return ((TextView) dialog.findViewById(R.id.title_text)).getText().toString();
    }

    @Test
    public void assetTrackShowsItsTagsAndDescription() throws Exception {
        // The host's tag reader keys a descriptor by its offset in the package
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        AssetFileDescriptor afd = app.getAssets().openFd("Audio73519/tone_a.wav");
        // The source is built from the asset's start offset, so the transform gives the same key
        // that a retriever handed that asset's descriptor would produce. Only the offset matters,
        // so closing afd right after is fine.
        DataSource source = DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
        afd.close();
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, "A tagged");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Tone Band");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Tones");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2019");

        Dialog info = trackInfo(0);
        assertEquals("A tagged", title(info));
        assertEquals("Tone Band", section(info, "artist"));
        assertEquals("Tones", section(info, "album"));
        assertEquals("2019", section(info, "year"));
        assertNull(section(info, "shoutcast"));
        assertEquals("A 440 Hz tone, 1.5 seconds", section(info, "description"));
    }

    @Test
    public void webTrackTagsComeThroughRemoteMetadataTaskAndMissingTagsAreHidden() throws Exception {
        String url = "http://localhost:8765/web_track.mp3";
        // Metadata is keyed by the exact URL string, and only the title and year are given, so
        // artist and album must stay hidden.
        ShadowMediaMetadataRetriever.addMetadata(url, MediaMetadataRetriever.METADATA_KEY_TITLE, "Web tagged");
        ShadowMediaMetadataRetriever.addMetadata(url, MediaMetadataRetriever.METADATA_KEY_YEAR, "2020");

        Dialog info = trackInfo(3);
        assertEquals("Web tagged", title(info));
        assertNull(section(info, "artist"));
        assertNull(section(info, "album"));
        assertEquals("2020", section(info, "year"));
        assertEquals("A file downloaded from the web, which can be cached", section(info, "description"));
    }

    @Test
    public void liveStreamShowsTheRunningServersStatus() throws Exception {
        StreamServer server = new StreamServer(8765);
        server.start();
        // Opening the stream and reading a first chunk makes this connection a listener before the
        // dialog asks for status. The expected text then shows current listeners 1, 1 and peak 1.
        try (InputStream listener = new URL("http://localhost:8765/stream").openStream()) {
            assertTrue(listener.read(new byte[64]) > 0);
            Dialog info = trackInfo(4);
            // The title is the track name, a blank line, then the server's song title.
            assertEquals("Live Stream" + NL + NL + StreamServer.SONG_TITLE, title(info));
            assertEquals(activity.getString(R.string.metadata_status_online) + NL
                    + activity.getString(R.string.metadata_current_listeners, 1, 1) + NL
                    + activity.getString(R.string.metadata_peak_listeners, 1) + NL
                    + activity.getString(R.string.metadata_max_listeners, StreamServer.MAX_LISTENERS) + NL
                    + activity.getString(R.string.metadata_bitrate, StreamServer.BITRATE), section(info, "shoutcast"));
            assertNull(section(info, "artist"));
            assertEquals("A live stream, played as it arrives", section(info, "description"));
        } finally {
            server.stop();
        }
    }

    @Test
    public void liveStreamWithTheServerDownShowsTitleAndDescriptionOnly() throws Exception {
        // No server is started, so the status fetch fails and only the title and description
        // remain.
        Dialog info = trackInfo(4);
        assertEquals("Live Stream", title(info));
        assertNull(section(info, "artist"));
        assertNull(section(info, "album"));
        assertNull(section(info, "year"));
        assertNull(section(info, "shoutcast"));
        assertEquals("A live stream, played as it arrives", section(info, "description"));
    }

    private static ShoutcastInfo fetch(String streamUrl) throws Exception {
        // A one-element array lets the callback lambda store the result, and waitFor polls it
        // until it is no longer null.
        final ShoutcastInfo[] loaded = new ShoutcastInfo[1];
        new ShoutcastInfoTask(info -> loaded[0] = info).execute(streamUrl);
        waitFor(() -> loaded[0] != null);
        return loaded[0];
    }

    @Test
    public void statusLineFieldsAreReadInTheirOrderAndTheTitleKeepsItsCommas() throws Exception {
        // Port 0 takes any free port, and getPort reports the one chosen.
        StreamServer server = new StreamServer(0);
        server.start();
        try {
            String stream = "http://localhost:" + server.getPort() + "/radio/stream";
            // The fields are read in order: current, status, peak, max, unique, bitrate, then the
            // title. The title is everything after the sixth comma, so "Band, The - Song, live"
            // keeps its commas.
            server.setStatusHtml("<html><body>5,1,9,64,4,128,Band, The - Song, live</body></html>");
            ShoutcastInfo info = fetch(stream);
            assertEquals(5, info.currentListeners);
            assertEquals(1, info.status);
            assertEquals(9, info.peakListeners);
            assertEquals(64, info.maxListeners);
            assertEquals(4, info.uniqueListeners);
            assertEquals(128, info.bitrate);
            assertEquals("Band, The - Song, live", info.getSongTitle());

            // A server without a source: offline, no song
            server.setStatusHtml("<html><body>0,0,3,64,0,0,</body></html>");
            info = fetch(stream);
            assertEquals(0, info.status);
            assertEquals(3, info.peakListeners);
            assertEquals("", info.getSongTitle());
        } finally {
            server.stop();
        }
    }

    @Test
    public void unreadableStatusGivesTheEmptyInfo() throws Exception {
        StreamServer server = new StreamServer(0);
        server.start();
        String stream = "http://localhost:" + server.getPort() + "/stream";
        try {
            server.setStatusHtml("<html><body>Server busy</body></html>");
            // A body without the number fields gives the shared empty instance, which the test
            // checks by identity.
            assertSame(ShoutcastInfo.empty(), fetch(stream));
            server.setStatusHtml("<html><body>1,1,x,32,1,128,Song</body></html>");
            // A non-numeric peak field ("x") also gives the empty instance, not a partial one.
            assertSame(ShoutcastInfo.empty(), fetch(stream));
        } finally {
            server.stop();
        }
        // With the server stopped, the connection fails and the result is again the empty
        // instance.
        assertSame(ShoutcastInfo.empty(), fetch(stream));
    }
}
