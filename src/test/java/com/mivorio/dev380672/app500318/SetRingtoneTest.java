/*
 * Robolectric tests that drive the long-press track menu of the Audio73519 screen and check how
 * the Ringtone, Notification sound and Alarm sound choices reach SetRingtoneService. setUp
 * registers MediaStoreStandIn under the "media" authority and reports external storage as mounted.
 * It also binds AudioService and listens on the local broadcast manager for the service's
 * RINGTONE_SET and ERROR actions, keeping each action's last segment in outcomes. Every test calls
 * openScreen first because it fills playlist, and the helpers track, trackMenu, titles and choose
 * all read that playlist and the open activity. Started services never run on their own:
 * runSetRingtoneService takes the recorded start and calls onHandleIntent directly.
 */
package com.mivorio.dev380672.app500318;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Track menu: Ringtone, Notification sound and Alarm sound, through SetRingtoneService. */
@RunWith(RobolectricTestRunner.class)
public class SetRingtoneTest {
    /**
     * This prefix is shared by the service's action and extra names. The trailing dot lets a bare
     * suffix such as "ERROR" be appended, and the receiver cuts at the last dot to get that suffix
     * back.
     */
    private static final String SERVICE = "com.mivorio.dev380672.app500318.SetRingtoneService.";

    /** The device's media store, which is the host's part: rows kept in memory. */
    public static class MediaStoreStandIn extends ContentProvider {
        /**
         * Rows are addressed by list index, and a row's index is the id in the URI that insert
         * hands back.
         */
        final List<ContentValues> rows = new ArrayList<>();
        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri uri, String[] p, String s, String[] a, String o) { return null; }
        /**
         * This reads the MIME type that the inserted values carried. Because row indexes the list
         * directly, a URI with an id that insert never issued throws IndexOutOfBoundsException.
         */
        @Override public String getType(Uri uri) { return row(uri).getAsString(MediaStore.MediaColumns.MIME_TYPE); }
        /**
         * The new row's id is its index in the list. For example, the first insert returns an id
         * of 0 and the second returns 1, and row parses that id back to reach the values.
         */
        @Override public Uri insert(Uri uri, ContentValues values) { rows.add(values); return ContentUris.withAppendedId(uri, rows.size() - 1); }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
        /**
         * The long id is cast to int and used as the list index, so only URIs built by insert
         * resolve.
         */
        ContentValues row(Uri uri) { return rows.get((int) ContentUris.parseId(uri)); }
    }

    private Application app;
    private MediaStoreStandIn media;
    /**
     * These are action suffixes in arrival order. Tests compare the list's toString, so
     * "[RINGTONE_SET]" means exactly one success broadcast and no ERROR.
     */
    private final List<String> outcomes = new ArrayList<>();
    private Audio73519 activity;
    private Playlist playlist;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // This clears the static current playlist so a test does not start with one left by an
        // earlier test.
        Audio73519_PlaylistManager.setCurrentPlaylist(null);
        // LocalBroadcastManager keeps a process-wide instance in mInstance. Nulling it makes
        // getInstance build a fresh one for this test's application, which drops receivers
        // registered by earlier tests.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        // Registering under the MediaStore authority sends resolver calls on MediaStore URIs to
        // the in-memory rows.
        media = Robolectric.setupContentProvider(MediaStoreStandIn.class, "media");
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Binding to AudioService hands back the binder of a real created instance, so the
        // screen's bindService connects.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
                Robolectric.buildService(AudioService.class).create().get().onBind(new Intent()));
        IntentFilter filter = new IntentFilter(SERVICE + "RINGTONE_SET");
        filter.addAction(SERVICE + "ERROR");
        // An intent's categories must all appear in the filter, so this lets broadcasts that carry
        // the default category still match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // For example, an action of SERVICE + "ERROR" is stored as "ERROR".
                outcomes.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
            }
        }, filter);
    }

    /** Opens the audio screen and runs the playlist manager's work until the track list shows. */
    private void openScreen() {
        // setup() takes the activity through create, start and resume.
        activity = Robolectric.buildActivity(Audio73519.class).setup().get();
        ShadowLooper.idleMainLooper();
        Intent intent;
        // Each playlist manager start is run through HostPart.runManager. The loop idles after
        // each one so that work posted to the main looper runs before the next start is looked
        // for.
        while ((intent = nextStartedService(Audio73519_PlaylistManager.class)) != null) {
            HostPart.runManager(intent);
            ShadowLooper.idleMainLooper();
        }
        // The private field is read by reflection, and the helpers that follow depend on it being
        // filled.
        playlist = ReflectionHelpers.getField(activity, "playlist");
    }

    /**
     * This consumes the recorded start queue and discards intents for any other class, so a later
     * lookup cannot see them. Every recorded intent needs a component, or getComponent() here
     * throws.
     */
    private Intent nextStartedService(Class<?> type) {
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if (intent.getComponent().getClassName().equals(type.getName())) {
                return intent;
            }
        }
        return null;
    }

    /**
     * Returns the index of the first row of the given kind. Throwing AssertionError names the
     * missing kind in the test failure.
     */
    private int track(AudioItem.TrackType type) {
        for (int i = 0; i < playlist.size(); i++) {
            if (playlist.getItem(i).trackType == type) {
                return i;
            }
        }
        throw new AssertionError("no " + type + " track");
    }

    /** Long-presses the row; returns the menu dialog the window shows. */
    private AlertDialog trackMenu(int position) {
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
        // Scrolling and then idling lets the row at that position get bound. Without it,
        // findViewHolderForAdapterPosition can return null.
        list.scrollToPosition(position);
        ShadowLooper.idleMainLooper();
        // performLongClick is true only when a listener handled the press, which means the menu
        // was asked for.
        assertTrue(list.findViewHolderForAdapterPosition(position).itemView.performLongClick());
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /**
     * The labels come back in menu order, converted through String.valueOf, so a null item reads
     * as "null".
     */
    private List<String> titles(AlertDialog menu) {
        List<String> titles = new ArrayList<>();
        ListView items = menu.getListView();
        for (int i = 0; i < items.getCount(); i++) {
            titles.add(String.valueOf(items.getItemAtPosition(i)));
        }
        return titles;
    }

    private void choose(int position, int titleId) {
        AlertDialog menu = trackMenu(position);
        // indexOf gives -1 when the label is missing, and the assertion message then lists what
        // the menu did show.
        int index = titles(menu).indexOf(app.getString(titleId));
        assertTrue(app.getString(titleId) + " in " + titles(menu), index >= 0);
        // No row view is passed, and both the position and the id are the item index.
        menu.getListView().performItemClick(null, index, index);
        ShadowLooper.idleMainLooper();
    }

    /** Runs the SetRingtoneService request the screen started, as the host would. */
    private void runSetRingtoneService() {
        Intent intent = nextStartedService(SetRingtoneService.class);
        assertNotNull("SetRingtoneService started", intent);
        // onHandleIntent is called directly on the test thread, so the service's work is finished
        // before the idle below delivers its local broadcast.
        Robolectric.buildService(SetRingtoneService.class, intent).create().get().onHandleIntent(intent);
        ShadowLooper.idleMainLooper();
    }

    private static byte[] read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The stream is read one byte at a time until read returns -1.
        for (int b; (b = in.read()) != -1; ) {
            out.write(b);
        }
        return out.toByteArray();
    }

    /**
     * Checks a chain of facts: the default alarm URI leads to a MediaStoreStandIn row, and that
     * row is flagged as an alarm and not a ringtone. The row's DATA path sits in the public Alarms
     * directory, and the file's bytes equal the asset at playlist.folder plus the track uri.
     */
    private void assertDefaultAlarmIsCopyOf(int position) throws IOException {
        Uri alarm = RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM);
        assertNotNull(alarm);
        // This works only because the URI's id indexes the in-memory rows.
        ContentValues row = media.row(alarm);
        assertTrue(row.getAsBoolean(MediaStore.Audio.AudioColumns.IS_ALARM));
        assertFalse(row.getAsBoolean(MediaStore.Audio.AudioColumns.IS_RINGTONE));
        File copy = new File(row.getAsString(MediaStore.MediaColumns.DATA));
        assertEquals(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_ALARMS), copy.getParentFile());
        byte[] track = read(app.getAssets().open(playlist.folder + "/" + playlist.getItem(position).uri));
        assertArrayEquals(track, Files.readAllBytes(copy.toPath()));
        assertEquals("[RINGTONE_SET]", outcomes.toString());
    }

    @Test
    public void alarmSoundOnAssetTrackBecomesTheDefaultAlarm() throws IOException {
        // The permission is granted before the screen opens, so choosing the sound starts the
        // service without a prompt.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        openScreen();
        int asset = track(AudioItem.TrackType.ASSET);
        choose(asset, R.string.audio_context_menu_alarm_sound);
        runSetRingtoneService();
        assertDefaultAlarmIsCopyOf(asset);
    }

    @Test
    public void liveStreamIsRefusedWithAToast() {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        openScreen();
        // The live stream row is expected to refuse the choice on the screen, with a toast that
        // names the sound type.
        choose(track(AudioItem.TrackType.LIVE_STREAM), R.string.audio_context_menu_notification_sound);
        assertEquals(app.getString(R.string.unable_to_set_live_stream, app.getString(R.string.notification_sound)),
                ShadowToast.getTextOfLatestToast());
        // A null here means no SetRingtoneService start was recorded at all, since the lookup
        // drains the queue.
        assertNull(nextStartedService(SetRingtoneService.class));
    }

    @Test
    public void ringtoneItemOnlyWithTelephony() {
        openScreen();
        int asset = track(AudioItem.TrackType.ASSET);
        AlertDialog menu = trackMenu(asset);
        assertTrue(titles(menu).contains(app.getString(R.string.audio_context_menu_ringtone)));
        // The first menu is dismissed so the second long-press shows a fresh one.
        menu.dismiss();
        TelephonyManager telephony = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        // The phone type changes after the first menu, so the second menu shows whether each
        // long-press reads it again.
        shadowOf(telephony).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        List<String> titles = titles(trackMenu(asset));
        assertFalse(titles.contains(app.getString(R.string.audio_context_menu_ringtone)));
        assertTrue(titles.contains(app.getString(R.string.audio_context_menu_notification_sound)));
        assertTrue(titles.contains(app.getString(R.string.audio_context_menu_alarm_sound)));
    }

    @Test
    public void storagePermissionIsAskedForThenTheSoundIsSet() throws IOException {
        // The permission is not granted and a rationale is requested, so choosing the sound must
        // first show an explanation dialog instead of starting the service.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(
                Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
        openScreen();
        int asset = track(AudioItem.TrackType.ASSET);
        choose(asset, R.string.audio_context_menu_alarm_sound);
        assertNull(nextStartedService(SetRingtoneService.class));
        android.app.Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.file_save_permission_request),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        ((android.support.v7.app.AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        // The positive button must have led to a permission request for exactly the storage
        // permission.
        org.robolectric.shadows.ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, request.requestedPermissions);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Robolectric does not deliver a permission result by itself, so the test grants the
        // permission and then feeds the recorded request code back to the activity.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[] { PackageManager.PERMISSION_GRANTED });
        runSetRingtoneService();
        assertDefaultAlarmIsCopyOf(asset);
    }

    @Test
    public void unreadableTrackReportsError() {
        openScreen();
        // The intent is built by hand, using the same extra names the screen is expected to send.
        Intent intent = new Intent(app, SetRingtoneService.class);
        intent.putExtra(SERVICE + "AUDIO_ITEM", playlist.getItem(track(AudioItem.TrackType.ASSET)));
        // No asset exists under this folder, so opening the track fails inside the service.
        intent.putExtra(SERVICE + "AUDIO_FOLDER", "no_such_folder");
        intent.putExtra(SERVICE + "RINGTONE_TYPE", RingtoneManager.TYPE_NOTIFICATION);
        Robolectric.buildService(SetRingtoneService.class, intent).create().get().onHandleIntent(intent);
        ShadowLooper.idleMainLooper();
        assertEquals("[ERROR]", outcomes.toString());
        // After the failure, no default notification sound has been written.
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION));
    }
}
