/*
 * Runs the app's launcher under Robolectric, prints each screen's visible text and saves a PNG of
 * it, and can tap one launcher entry chosen with -Dentry. start keeps a StreamServer on port 8765
 * running for the whole run and stops it in finally. Between those steps, runHost plays the host:
 * it idles every looper and hands each recorded service start to one cached instance per service
 * class, obtained through service(). show and print only produce output, with print walking the
 * view tree and show also drawing the window into target/start-NAME.png.
 */
package com.mivorio.dev380672.app500318;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.mivorio.dev380672.app500318.stubs.StreamServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.Map;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start example: runs the app under Robolectric, the Android host, and does the host's part
 * (services the app starts, the media decoder, the stand-in stream server). Not part of the tests:
 * mvn -B test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false [-Dentry=TITLE_OR_CLASS]
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        StreamServer server = new StreamServer(8765);
        server.start();
        try {
            // Robolectric's media player needs a duration for each source that the app plays.
            ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(180000, 0));
            Application app = RuntimeEnvironment.getApplication();
            // AudioService is bound through the same cached instance that runHost starts, so bound
            // calls and started commands reach one object.
            shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
                    service(AudioService.class).onBind(new Intent()));
            Activity launcher = Robolectric.buildActivity(MainActivity.class).setup().get();
            show(launcher, "launcher");
            // With no entry given, only the launcher is shown.
            String entry = System.getProperty("entry", "");
            if (entry.isEmpty()) {
                return;
            }
            String[] classes = launcher.getResources().getStringArray(R.array.activity_000_classes);
            int position = -1;
            // An entry matches either the class name or the activity title. The loop has no break,
            // so when several rows match, the last one wins.
            for (int i = 0; i < classes.length; i++) {
                if (entry.equals(classes[i]) || entry.equals(TitleHelper.getActivityTitle(launcher, i))) {
                    position = i;
                }
            }
            if (position < 0) {
                throw new IllegalArgumentException("No entry " + entry);
            }
            // This expects the content view's first child to be the launcher's ListView; any other
            // view type throws ClassCastException.
            ListView list = (ListView) ((ViewGroup) launcher.findViewById(android.R.id.content)).getChildAt(0);
            System.out.println("Tapping " + list.getItemAtPosition(position));
            // A freshly built row view stands in as the clicked view, and the position doubles as
            // the item id.
            list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
            runHost();
            Intent next = shadowOf(launcher).getNextStartedActivity();
            // Only activities in the app's own package are built and shown. Anything else, such as
            // an intent with no component, is printed instead.
            if (next != null && next.getComponent() != null
                    && next.getComponent().getPackageName().equals(launcher.getPackageName())) {
                Class<? extends Activity> type = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
                Activity screen = Robolectric.buildActivity(type, next).setup().get();
                runHost();
                show(screen, classes[position]);
                return;
            }
            // Prints the intent's data, type, package and flags in hex, or just "null" when
            // nothing was started.
            System.out.println("Started: " + next + (next == null ? "" : " data=" + next.getData()
                    + " type=" + next.getType() + " package=" + next.getPackage() + " flags=0x" + Integer.toHexString(next.getFlags())));
            // Falls back to the latest dialog, and prints it only if it is still showing.
            Dialog dialog = ShadowDialog.getLatestDialog();
            if (dialog != null && dialog.isShowing()) {
                System.out.println("Dialog:");
                print(dialog.getWindow().getDecorView(), "  ");
            }
        } finally {
            server.stop();
        }
    }

    /**
     * This map is static, so cached services outlive a single call and are never destroyed.
     */
    private static final Map<Class<?>, Service> services = new HashMap<>();

    /** One running instance of each service, as the system keeps. */
    private static Service service(Class<? extends Service> type) {
        Service service = services.get(type);
        if (service == null) {
            service = Robolectric.buildService(type).create().get();
            services.put(type, service);
        }
        return service;
    }

    /**
     * Runs the services that the app started and the loopers' work, until two passes in a row
     * find nothing more to start (a service's work may post back to the main looper).
     */
    private static void runHost() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // quiet counts passes in a row that found no service start, and any start resets it. For
        // example, the sequence start, empty, empty ends after three passes.
        for (int quiet = 0; quiet < 2; ) {
            for (Looper looper : ShadowLooper.getAllLoopers()) {
                shadowOf(looper).idle();
            }
            Intent intent = shadowOf(app).getNextStartedService();
            if (intent == null) {
                quiet++;
            } else {
                quiet = 0;
                Class<? extends Service> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
                // Every start is delivered with flags 0 and startId 1.
                service(type).onStartCommand(intent, 0, 1);
            }
        }
    }

    private static void show(Activity activity, String name) throws Exception {
        View decor = activity.getWindow().getDecorView();
        System.out.println("Screen " + activity.getClass().getSimpleName() + " \"" + activity.getTitle() + "\":");
        print(decor, "  ");
        // createBitmap throws for a zero width or height, so the window must already be laid out.
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        // Real pixels need the native graphics mode set on this class.
        decor.draw(new Canvas(bitmap));
        // The path is relative to the working directory, and FileOutputStream fails if target does
        // not exist.
        File png = new File("target", "start-" + name + ".png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Wrote " + png);
    }

    /**
     * Prints one line per visible view, all at the same indent. INVISIBLE and GONE views are
     * skipped along with their children. A ListView prints its adapter items numbered from 1
     * instead of its child views. Other views print their text if any, otherwise their content
     * description in brackets.
     */
    private static void print(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof ListView) {
            AdapterView<?> list = (AdapterView<?>) view;
            for (int i = 0; i < list.getCount(); i++) {
                System.out.println(indent + (i + 1) + ". " + list.getItemAtPosition(i));
            }
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(indent + ((TextView) view).getText());
        } else if (view.getContentDescription() != null) {
            System.out.println(indent + "[" + view.getContentDescription() + "]");
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                print(group.getChildAt(i), indent);
            }
        }
    }
}
