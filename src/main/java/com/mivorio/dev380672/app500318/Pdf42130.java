/*
 * Copies a PDF asset, named by a string resource, into the app's internal files directory and
 * hands it to another app through a FileProvider content URI. runIntent runs the steps in a fixed
 * order: read the name, ensure the folder, copy the asset, build the URI, then pick a viewer. When
 * the package manager finds a default PDF handler, a generic ACTION_VIEW launch is tried first.
 * Otherwise, or if that launch fails, one fixed reader package is targeted, and if it is missing a
 * dialog offers an app store chosen by AppStoreHelper.
 */
package com.mivorio.dev380672.app500318;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AlertDialog;
import android.widget.Toast;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

@SuppressWarnings("unused")
public class Pdf42130 {

    /**
     * Returns true when the folder under getFilesDir() already exists or mkdirs() creates it;
     * runIntent stops when this is false.
     */
    private boolean createActivityFolder(Context ctx) {
        // Folder in the app's internal storage.
        File mFolder = new File(ctx.getFilesDir() + File.separator + "Pdf42130");
        return mFolder.exists() || mFolder.mkdirs();
    }

    // Copies the asset with the given name into the given file.
    private boolean createProviderFile(Context ctx, String fileName, File file) {
        // Deleting any previous copy makes each run write the asset afresh instead of reusing an
        // old file.
        if (file.exists()) {
            file.delete();
        }
        InputStream in = null;
        OutputStream out = null;
        try {
            in = ctx.getAssets().open(fileName);
            out = new FileOutputStream(file);
            byte[] buffer = new byte[1024];
            int read;
            // read() returns -1 at end of stream, which ends the loop; a 2,500-byte asset read in
            // full chunks arrives as 1024, 1024 and 452 bytes, and only the count read is written
            // each time.
            while ((read = in.read(buffer)) > 0) {
                out.write(buffer, 0, read);
            }
            // The finally block still closes both streams before this true reaches the caller.
            return true;
        } catch (IOException e) {
            // A failure in opening the asset, creating the file or copying is only logged, and
            // control falls through to return false.
            e.printStackTrace();
        } finally {
            close(in);
            close(out);
        }
        return false;
    }

    /**
     * Either stream is still null if the step that creates it failed; a close error is logged, not
     * thrown, so the second close in createProviderFile still runs.
     */
    private void close(Closeable c) {
        if (c == null) return;
        try {
            c.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * This intent is used only for the resolver query in isPDFReaderInstalled; it has no grant
     * flag because flags do not change which activities match.
     */
    private Intent getBasePDFIntent(Uri fileUri) {
        Intent genericViewer = new Intent(Intent.ACTION_VIEW);
        genericViewer.setDataAndType(fileUri, "application/pdf");
        genericViewer.addCategory(Intent.CATEGORY_DEFAULT);

        return genericViewer;
    }

    /**
     * This is the intent that is actually launched; the read-grant flag lets the receiving app
     * open the FileProvider URI, which it otherwise cannot read.
     */
    private Intent getDataAndTypePDFIntent(Uri fileUri) {
        Intent genericViewer = new Intent(Intent.ACTION_VIEW);
        genericViewer.setDataAndType(fileUri, "application/pdf");
        genericViewer.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        genericViewer.addCategory(Intent.CATEGORY_DEFAULT);

        return genericViewer;
    }

    boolean isPDFReaderInstalled(Context context, Uri fileUri) {
        if (context != null) {
            PackageManager mPackageManager = context.getPackageManager();
            Intent mIntent = getBasePDFIntent(fileUri);
            // MATCH_DEFAULT_ONLY keeps only activities that declare CATEGORY_DEFAULT, the ones an
            // implicit startActivity can resolve to.
            List<ResolveInfo> list = mPackageManager.queryIntentActivities(mIntent, PackageManager.MATCH_DEFAULT_ONLY);
            return list != null && !list.isEmpty();
        }
        return false;
    }

    void openUsingAdobe(final Context context, Uri fileUri) {
        if (context == null && fileUri == null) return;

        Intent intent = getDataAndTypePDFIntent(fileUri);
        // Pinning the package means the launch throws ActivityNotFoundException when that one app
        // is not installed, which leads to the install dialog.
        intent.setPackage("com.adobe.reader");
        try {
            context.startActivity(intent);
        } catch (android.content.ActivityNotFoundException exception) {
            try {
                AlertDialog.Builder installAdobeDialog = new AlertDialog.Builder(context);
                String adobeAppName = "Adobe Reader";
                installAdobeDialog.setTitle(adobeAppName)
                        .setMessage("Do you want to install Adobe Reader?")
                        .setCancelable(true)
                        .setPositiveButton(android.R.string.yes,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        if (AppStoreHelper.isAmazonDevice()) {
                                            AppStoreHelper.openStore(context, "amzn://apps/android?p=com.adobe.reader", "http://www.amazon.com/gp/mas/dl/android?p=com.adobe.reader");
                                        } else if (AppStoreHelper.isSamsungDevice()) {
                                            String samsungProductUrl = AppStoreHelper.getSamsungAppId("com.adobe.reader");
                                            AppStoreHelper.openStore(context, samsungProductUrl, "http://www.samsungapps.com/topApps/search.as?q=PDF");
                                        } else {
                                            AppStoreHelper.openStore(context, "market://details?id=com.adobe.reader", "https://play.google.com/store/apps/details?id=com.adobe.reader");
                                        }
                                    }
                                })
                        .setNegativeButton(android.R.string.no,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // Nothing else happens on no; setCancelable(true) also
                                        // lets back or an outside touch close the dialog.
                                        dialog.cancel();
                                    }
                                });

                AlertDialog alert = installAdobeDialog.create();
                alert.show();
            } catch (ActivityNotFoundException noMarket) {
                Toast.makeText(context, R.string.market_not_installed, Toast.LENGTH_SHORT).show();
            }
        }
        fileUri.toString();
        return;
    }

    /**
     * Launches the PDF intent with the read grant for any default viewer, and hands off to
     * openUsingAdobe when no activity takes it.
     */
    void openUsingGenericViewer(Context context, Uri fileUri) {
        if (context == null && fileUri == null) return;

        Intent genericViewer = getDataAndTypePDFIntent(fileUri);
        try {
            context.startActivity(genericViewer);
        } catch (android.content.ActivityNotFoundException exception) {
            openUsingAdobe(context, fileUri);
        }
    }

    public void runIntent(Context context) {
        Context ctx = context.getApplicationContext();

        String pdfName = ctx.getResources().getString(R.string.Pdf42130_pdf);

        // Stops before any file work when the resource holds no name.
        if ("".equals(pdfName)) {
            return;
        }

        if (!createActivityFolder(context)) {
            return;
        }

        // The resource value serves as both the asset name and the output file name, directly
        // under getFilesDir().
        final File fileToView = new File(context.getFilesDir(), pdfName);

        if (!createProviderFile(context, pdfName, fileToView)) {
            return;
        }

        // getUriForFile requires this authority to match a FileProvider declared for the app and
        // the file to lie under a path it shares, otherwise it throws IllegalArgumentException.
        final Uri uriFile = FileProvider.getUriForFile(context, "com.mivorio.dev380672.app500318", fileToView);

        if (isPDFReaderInstalled(context, uriFile)) {
            openUsingGenericViewer(context, uriFile);
        } else {
            openUsingAdobe(context, uriFile);
        }
    }
}
