/*
 * Robolectric tests that run every Pdf entry against MainActivity under different package-manager
 * setups: a registered PDF viewer, no viewer, or Adobe Reader missing with or without a store or
 * browser. Helpers register fake activities with intent filters, then read the intents the
 * activity started and the dialogs it showed. The order matters in each test: register activities,
 * run the entry, then take the next started activity or latest dialog. setUp resets FileProvider's
 * cache and builds a fresh activity so no test sees another's roots or started intents.
 */
package com.mivorio.dev380672.app500318;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AlertDialog;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * The PDF entries as the launcher opens them: new PdfNNNNN().runIntent(activity).
 * One entry of each differently written group of Pdf classes.
 */
@RunWith(RobolectricTestRunner.class)
public class PdfTest {

    /**
     * Wraps each Pdf class's runIntent so the tests can loop over the entries by index.
     */
    interface Entry {
        void run(Context context);
    }

    private static final String AUTHORITY = "com.mivorio.dev380672.app500318";
    private static final String ADOBE = "com.adobe.reader";

    /**
     * NAMES[i] belongs to ENTRIES[i]; each name gives the asset file NAME.pdf and the string
     * resource NAME_pdf.
     */
    private static final String[] NAMES = {"Pdf42118", "Pdf42122", "Pdf42126", "Pdf42130", "Pdf42134",
            "Pdf42138", "Pdf42142", "Pdf42146", "Pdf42150"};
    private static final Entry[] ENTRIES = {
            c -> new Pdf42118().runIntent(c), c -> new Pdf42122().runIntent(c), c -> new Pdf42126().runIntent(c),
            c -> new Pdf42130().runIntent(c), c -> new Pdf42134().runIntent(c), c -> new Pdf42138().runIntent(c),
            c -> new Pdf42142().runIntent(c), c -> new Pdf42146().runIntent(c), c -> new Pdf42150().runIntent(c)};

    private MainActivity activity;

    @Before
    public void setUp() {
        // FileProvider keeps each authority's roots in a static cache; every test has its own
        // files directory, so the roots of an earlier test must not be reused.
        ReflectionHelpers.<Map<?, ?>>getStaticField(FileProvider.class, "sCache").clear();
        // setup() drives the activity through create, start and resume, so each entry gets a fully
        // started context.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /**
     * Gives PackageManager a handler pkg.Main for intents matching filter, so an entry's resolve
     * check finds it.
     */
    private void addActivity(String pkg, IntentFilter filter) {
        ComponentName component = new ComponentName(pkg, pkg + ".Main");
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(component);
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(component, filter);
    }

    /**
     * Implicit startActivity calls add CATEGORY_DEFAULT, so a view filter without it would never
     * match.
     */
    private static IntentFilter viewFilter() {
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        return filter;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[512];
        int read;
        // Stops at the first read of zero or -1 bytes, then closes the stream.
        while ((read = in.read(buffer)) > 0) {
            out.write(buffer, 0, read);
        }
        in.close();
        return out.toByteArray();
    }

    /** Runs the entry with Adobe Reader missing (unresolvable intents throw) and returns its dialog. */
    private AlertDialog adobeDialog(Entry entry) {
        // With activity checking on, starting an intent nothing resolves throws, which pushes the
        // entries into the install dialog instead of starting an intent.
        shadowOf(activity.getApplication()).checkActivities(true);
        entry.run(activity);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        return (AlertDialog) dialog;
    }

    private void click(AlertDialog dialog, int which) {
        dialog.getButton(which).performClick();
        // Idling runs the click handler's posted work before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void viewerOpensProviderUriOfTheAssetCopy() throws Exception {
        IntentFilter filter = viewFilter();
        // Only a viewer that accepts application/pdf makes the content URI intent resolve.
        filter.addDataType("application/pdf");
        addActivity("com.example.pdfviewer", filter);
        for (int i = 0; i < ENTRIES.length; i++) {
            String asset = NAMES[i] + ".pdf";
            // Each entry's string resource must name its own asset, as in Pdf42118_pdf giving
            // Pdf42118.pdf.
            assertEquals(asset, activity.getString(activity.getResources().getIdentifier(
                    NAMES[i] + "_pdf", "string", activity.getPackageName())));
            ENTRIES[i].run(activity);
            Intent intent = shadowOf(activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, intent.getAction());
            assertEquals("application/pdf", intent.getType());
            assertTrue((intent.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
            assertNull(intent.getPackage());
            Uri uri = intent.getData();
            assertEquals("content", uri.getScheme());
            assertEquals(AUTHORITY, uri.getAuthority());
            // file_paths.xml names getFilesDir() "files"
            assertEquals("/files/" + asset, uri.getPath());
            // The entry copies the asset into getFilesDir; matching its bytes to the asset proves
            // a full copy, and the %PDF- header proves it is a PDF.
            byte[] bytes = Files.readAllBytes(new File(activity.getFilesDir(), asset).toPath());
            assertArrayEquals(NAMES[i], readAll(activity.getAssets().open(asset)), bytes);
            assertTrue(new String(bytes, "US-ASCII").startsWith("%PDF-"));
        }
        // No dialog means no entry took the missing-Adobe path while a viewer existed.
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void withoutViewerTargetsAdobeReader() {
        for (int i = 0; i < ENTRIES.length; i++) {
            // No viewer is registered and activity checking is off, so Robolectric records the
            // intent unresolved; each entry must have aimed it at Adobe Reader's package.
            ENTRIES[i].run(activity);
            Intent intent = shadowOf(activity).getNextStartedActivity();
            assertEquals(NAMES[i], ADOBE, intent.getPackage());
            assertTrue(NAMES[i], (intent.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
            assertEquals(Intent.ACTION_VIEW, intent.getAction());
            assertEquals("application/pdf", intent.getType());
            assertEquals(AUTHORITY, intent.getData().getAuthority());
            assertEquals(NAMES[i] + ".pdf", intent.getData().getLastPathSegment());
        }
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void adobeMissingDialogYesOpensTheDevicesStore() {
        IntentFilter filter = viewFilter();
        filter.addDataScheme("market");
        filter.addDataScheme("amzn");
        filter.addDataScheme("samsungapps");
        addActivity("com.example.store", filter);
        String[] makers = {"samsung", "Amazon", "Google"};
        String[] stores = {"samsungapps://ProductDetail/" + ADOBE, "amzn://apps/android?p=" + ADOBE,
                "market://details?id=" + ADOBE};
        for (int i = 0; i < ENTRIES.length; i++) {
            ShadowBuild.setManufacturer(makers[i % 3]);
            AlertDialog dialog = adobeDialog(ENTRIES[i]);
            assertEquals("Adobe Reader",
                    ((TextView) dialog.findViewById(android.support.v7.appcompat.R.id.alertTitle)).getText().toString());
            assertEquals("Do you want to install Adobe Reader?",
                    ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
            // Nothing starts until the user answers the dialog.
            assertNull(shadowOf(activity).getNextStartedActivity());
            click(dialog, DialogInterface.BUTTON_POSITIVE);
            Intent intent = shadowOf(activity).getNextStartedActivity();
            assertEquals(NAMES[i], Intent.ACTION_VIEW, intent.getAction());
            assertEquals(NAMES[i], stores[i % 3], intent.getDataString());
            assertFalse(dialog.isShowing());
        }
    }

    @Test
    public void adobeMissingDialogNoCancels() {
        AlertDialog dialog = adobeDialog(ENTRIES[2]);
        final AtomicBoolean cancelled = new AtomicBoolean();
        // Checking the cancel listener, not only that the dialog closed, shows the negative button
        // cancels rather than just dismisses.
        dialog.setOnCancelListener(d -> cancelled.set(true));
        click(dialog, DialogInterface.BUTTON_NEGATIVE);
        assertTrue(cancelled.get());
        assertFalse(dialog.isShowing());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void storeFallsBackToItsWebLinkThenToMarketNotInstalled() {
        // A Google maker picks the market: scheme; with no store or browser registered and
        // checking on, nothing resolves, so the entry shows the market_not_installed toast and
        // starts nothing.
        ShadowBuild.setManufacturer("Google");
        click(adobeDialog(ENTRIES[7]), DialogInterface.BUTTON_POSITIVE);
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals(activity.getString(R.string.market_not_installed), ShadowToast.getTextOfLatestToast());

        // Once an https handler exists, the same click falls back to the Play Store web link.
        IntentFilter filter = viewFilter();
        filter.addDataScheme("https");
        addActivity("com.example.browser", filter);
        click(adobeDialog(ENTRIES[7]), DialogInterface.BUTTON_POSITIVE);
        assertEquals("https://play.google.com/store/apps/details?id=" + ADOBE,
                shadowOf(activity).getNextStartedActivity().getDataString());
    }
}
