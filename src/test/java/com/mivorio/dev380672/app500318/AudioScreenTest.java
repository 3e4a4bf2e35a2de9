/*
 * Robolectric tests that open the audio screen as a user would, by clicking its entry in the
 * launcher list, with a real AudioService bound so the screen and service work together. setUp
 * makes every media source a 90 s track and registers the service's binder. openFromLauncher
 * starts the screen and then calls deliver, so intents the screen sent during startup reach the
 * service before any assertion. Each test then acts on the screen's rows, toolbar menu, controls
 * or saved state. It calls deliver after each action that sends the service an intent, since only
 * deliver hands those intents over.
 */
package com.mivorio.dev380672.app500318;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

/** The audio screen opened from the launcher, with the player service bound and its intents delivered. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h420dp")
public class AudioScreenTest {
    private Application app;
    private ServiceController<AudioService> player;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // The device's decoder: every source is a 90 s track.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(90000, 0));
        // One service instance per test: its binder is registered for AudioService's component, so
        // the screen's bindService gets this same object, and player.get() later reads the state
        // the screen drove.
        player = Robolectric.buildService(AudioService.class).create();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
                player.get().onBind(new Intent()));
    }

    /** The host's part: hands each started service intent to its service, until none is left. */
    private void deliver() {
        HostPart.deliver(app, player);
    }

    /**
     * Clicks the launcher row whose text equals the screen's title string; if no row matches,
     * index stays -1, and if two rows match, the last one wins. The intent the launcher starts is
     * checked to name Audio73519 and is then used to build the activity, so the screen starts from
     * exactly what the launcher sends.
     */
    private ActivityController<Audio73519> openFromLauncher() {
        MainActivity launcher = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView list = findList(launcher.getWindow().getDecorView());
        int index = -1;
        for (int i = 0; i < list.getCount(); i++) {
            if (app.getString(R.string.Audio73519_activity_title).equals(list.getItemAtPosition(i))) {
                index = i;
            }
        }
        shadowOf(list).performItemClick(index);
        Intent intent = shadowOf(launcher).getNextStartedActivity();
        assertEquals(Audio73519.class.getName(), intent.getComponent().getClassName());
        ActivityController<Audio73519> controller = Robolectric.buildActivity(Audio73519.class, intent).setup();
        deliver();
        return controller;
    }

    /**
     * Depth-first walk of the view tree that returns the first ListView found, or null if the tree
     * has none; the launcher's list is located this way rather than by id.
     */
    private static ListView findList(View view) {
        if (view instanceof ListView) {
            return (ListView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                ListView found = findList(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * Only rows that have been laid out have a view holder; for a position outside the 420dp-high
     * window the lookup gives null and this throws, so callers use rows near the top.
     */
    private static View row(Audio73519 activity, int position) {
        RecyclerView recycler = (RecyclerView) activity.findViewById(R.id.recycler);
        return recycler.findViewHolderForAdapterPosition(position).itemView;
    }

    /**
     * Contrast ratio as defined by WCAG: (lighter luminance + 0.05) / (darker luminance + 0.05).
     * Black on white gives 1.05 / 0.05 = 21, and equal colours give 1; the tests require at least
     * 4.5.
     */
    private static double contrast(int foreground, int background) {
        double a = Color.luminance(foreground) + 0.05;
        double b = Color.luminance(background) + 0.05;
        return Math.max(a, b) / Math.min(a, b);
    }

    /**
     * True only when the button's filter equals an SRC_IN filter of exactly this colour, so a tint
     * in another colour or another mode counts as not filtered.
     */
    private static boolean filteredWith(ImageButton button, int color) {
        return new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN).equals(button.getColorFilter());
    }

    /**
     * Native graphics mode makes draw produce real pixels for the screenshot taken at the end.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void opensFromLauncherWithRowsAndControlsInReadableColours() throws Exception {
        Audio73519 activity = openFromLauncher().get();
        String[] titles = app.getResources().getStringArray(R.array.Audio73519_track_titles);
        assertEquals("Audio tracks", ((Toolbar) activity.findViewById(R.id.toolbar)).getTitle().toString());
        assertEquals(titles.length, ((RecyclerView) activity.findViewById(R.id.recycler)).getAdapter().getItemCount());
        TextView rowTitle = (TextView) row(activity, 0).findViewById(R.id.row_title);
        assertEquals(titles[0], rowTitle.getText().toString());
        // The window and controls backgrounds are cast to ColorDrawable, so a background that is
        // not a solid colour makes this test fail with a ClassCastException.
        int windowBackground = ((ColorDrawable) activity.getWindow().getDecorView().getBackground()).getColor();
        assertTrue(contrast(rowTitle.getCurrentTextColor(), windowBackground) >= 4.5);

        int controlsBackground = ((ColorDrawable) activity.findViewById(R.id.music_controls).getBackground()).getColor();
        for (int id : new int[] { R.id.track_title, R.id.time_current, R.id.time_total }) {
            assertTrue(contrast(((TextView) activity.findViewById(id)).getCurrentTextColor(), controlsBackground) >= 4.5);
        }
        assertEquals(app.getString(R.string.no_track), ((TextView) activity.findViewById(R.id.track_title)).getText().toString());
        // Shuffle off is drawn dimmer than the active controls; turned on, it takes their colour.
        int active = ((TextView) activity.findViewById(R.id.time_current)).getCurrentTextColor();
        ImageButton shuffle = (ImageButton) activity.findViewById(R.id.indicator_shuffle);
        assertTrue(filteredWith((ImageButton) activity.findViewById(R.id.play), active));
        assertFalse(filteredWith(shuffle, active));
        shuffle.performClick();
        assertTrue(filteredWith(shuffle, active));

        View root = activity.getWindow().getDecorView();
        // The whole window is drawn into a bitmap and saved as target/audio_screen.png for a
        // person to look at; nothing asserts on the image.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        new File("target").mkdirs();
        try (FileOutputStream out = new FileOutputStream("target/audio_screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    @Test
    public void longPressOnRowGivesTrackMenuWhoseShareSendsTheTrack() {
        Audio73519 activity = openFromLauncher().get();
        // performLongClick returns true only if a long-click listener consumed the press.
        assertTrue(row(activity, 0).performLongClick());
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView items = dialog.getListView();
        String[] expected = { "Track info", "Ringtone", "Notification sound", "Alarm sound", "Share" };
        assertEquals(expected.length, items.getCount());
        for (int i = 0; i < expected.length; i++) {
            assertEquals(expected[i], items.getItemAtPosition(i).toString());
        }
        // Item 4 is "Share" in the expected list; the text it sends names the track on row 0.
        shadowOf(dialog).clickOnItem(4);
        Intent sent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("Listening to Tone A", sent.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void optionsItemsAct() {
        Audio73519 activity = openFromLauncher().get();
        Toolbar toolbar = (Toolbar) activity.findViewById(R.id.toolbar);
        Menu menu = toolbar.getMenu();

        // performIdentifierAction returns whether the screen handled the item.
        assertTrue(menu.performIdentifierAction(R.id.share, 0));
        Intent sent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertTrue(sent.getStringExtra(Intent.EXTRA_TEXT).startsWith("Listening to "));

        menu.performIdentifierAction(R.id.goto_current_track, 0);
        assertEquals(app.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());

        // Refresh shows its spinner until the playlist is expanded again.
        menu.performIdentifierAction(R.id.refresh, 0);
        // Refresh expands its action view into a ProgressBar. The deliver call lets the service
        // handle the reload, after which the screen collapses the view again.
        assertTrue(menu.findItem(R.id.refresh).isActionViewExpanded());
        assertTrue(menu.findItem(R.id.refresh).getActionView() instanceof ProgressBar);
        deliver();
        assertFalse(menu.findItem(R.id.refresh).isActionViewExpanded());

        int[][] choices = { { R.id.shuffle_mode, R.id.shuffle_mode_on }, { R.id.repeat_mode, R.id.repeat_mode_single },
                { R.id.repeat_mode, R.id.repeat_mode_all }, { R.id.shuffle_mode, R.id.shuffle_mode_off } };
        // Each pair is {submenu, item}. After choosing an item, the menu is invalidated and the
        // looper idled so the toolbar rebuilds the menu, and getMenu is fetched again. Afterwards,
        // repeat-all is still checked while repeat-single is not: repeat choices exclude each
        // other, and turning shuffle off left repeat as it was.
        for (int[] choice : choices) {
            menu.performIdentifierAction(choice[1], 0);
            activity.invalidateOptionsMenu();
            shadowOf(Looper.getMainLooper()).idle();
            menu = toolbar.getMenu();
            assertTrue(menu.findItem(choice[0]).getSubMenu().findItem(choice[1]).isChecked());
        }
        assertTrue(menu.findItem(R.id.repeat_mode).getSubMenu().findItem(R.id.repeat_mode_all).isChecked());
        assertFalse(menu.findItem(R.id.repeat_mode).getSubMenu().findItem(R.id.repeat_mode_single).isChecked());

        // Stop stops a playing track.
        row(activity, 0).performClick();
        deliver();
        assertTrue(player.get().isPlaying());
        menu.performIdentifierAction(R.id.stop, 0);
        deliver();
        assertTrue(player.get().isStopped());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void upReturnsToLauncher() {
        Audio73519 activity = openFromLauncher().get();
        Toolbar toolbar = (Toolbar) activity.findViewById(R.id.toolbar);
        assertNotNull(toolbar.getNavigationIcon());
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            View child = toolbar.getChildAt(i);
            // The navigation button has no id, so it is found as the ImageButton that shows the
            // toolbar's navigation icon.
            if (child instanceof ImageButton && ((ImageButton) child).getDrawable() == toolbar.getNavigationIcon()) {
                child.performClick();
            }
        }
        Intent up = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), up.getComponent().getClassName());
        // Up must carry FLAG_ACTIVITY_CLEAR_TOP so the launcher already in the task is reused, and
        // the screen must finish.
        assertTrue((up.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        assertTrue(activity.isFinishing());
    }

    /**
     * Samples the current time's visibility every 500 ms for 2 s. Blinking must toggle at every
     * sample, giving 4 changes, so the time flips every 500 ms. Not blinking must give 0 changes
     * and leave the time visible.
     */
    private static void assertBlinking(Audio73519 activity, boolean blinking) {
        View time = activity.findViewById(R.id.time_current);
        int changes = 0;
        int last = time.getVisibility();
        for (int i = 0; i < 4; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            if (time.getVisibility() != last) {
                changes++;
                last = time.getVisibility();
            }
        }
        assertEquals(blinking ? 4 : 0, changes);
        if (!blinking) {
            assertEquals(View.VISIBLE, time.getVisibility());
        }
    }

    @Test
    public void timeBlinksOnlyWhilePausedAndStateComesBackAfterRecreation() {
        ActivityController<Audio73519> controller = openFromLauncher();
        Audio73519 activity = controller.get();
        assertBlinking(activity, false);
        row(activity, 1).performClick();
        deliver();
        assertTrue(player.get().isPlaying());
        String title = ((TextView) activity.findViewById(R.id.track_title)).getText().toString();
        assertEquals(player.get().getNowPlayingText(), title);
        assertNotEquals(app.getString(R.string.no_track), title);
        assertBlinking(activity, false);

        activity.findViewById(R.id.pause).performClick();
        deliver();
        assertTrue(player.get().isPaused());
        assertBlinking(activity, true);

        // Scroll so the second row is the first one shown, then pause and recreate the screen.
        RecyclerView recycler = (RecyclerView) activity.findViewById(R.id.recycler);
        ((LinearLayoutManager) recycler.getLayoutManager()).scrollToPositionWithOffset(1, 0);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, ((LinearLayoutManager) recycler.getLayoutManager()).findFirstCompletelyVisibleItemPosition());
        // recreate destroys the activity and builds a new instance. deliver then lets the new
        // screen's requests reach the service, so the scroll position, track title and blinking
        // must all come back from saved state and the still-paused service.
        controller.recreate();
        deliver();
        Audio73519 recreated = controller.get();
        assertNotEquals(activity, recreated);
        recycler = (RecyclerView) recreated.findViewById(R.id.recycler);
        assertEquals(1, ((LinearLayoutManager) recycler.getLayoutManager()).findFirstCompletelyVisibleItemPosition());
        assertEquals(title, ((TextView) recreated.findViewById(R.id.track_title)).getText().toString());
        assertBlinking(recreated, true);

        recreated.findViewById(R.id.play).performClick();
        deliver();
        assertTrue(player.get().isPlaying());
        assertBlinking(recreated, false);
    }
}
