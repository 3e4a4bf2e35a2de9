/*
 * Copies a PDF asset, named by a string resource, into the app's private files directory and opens
 * it in an external viewer through a FileProvider content URI. runIntent runs the steps in order:
 * name lookup, folder creation, asset copy, URI creation and viewer choice. A query with the plain
 * view intent decides between any PDF viewer and one fixed reader package. If that package cannot
 * be started, a dialog offers to open an app store listing for it. An empty name, a folder that
 * cannot be made or a failed copy ends runIntent without showing anything.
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

public class Pdf42145 {
    /**
     * Accepts null because a stream whose open failed is still null. A failing close is logged and
     * swallowed, so the second close in the finally block still runs.
     */
    private void close(Closeable closeable) {
        if (null == closeable)
            return;

        try {
            closeable.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Ensures a folder named Pdf42145 exists under the private files directory. An existing folder
     * counts as success, and a false result stops runIntent before any copy.
     */
    private boolean createActivityFolder(Context context)
    {
        File activityFolder = new File(context.getFilesDir() + File.separator + "Pdf42145");
        if (true == activityFolder.exists())
            return true;

        if (!activityFolder.mkdirs())
            return false;

        return true;
    }

    private boolean createProviderFile(Context context, String pdfFileName, File providerFile)
    {
        // Any earlier copy is removed first, so each run writes the asset afresh.
        if (providerFile.exists())
            providerFile.delete();

        InputStream in = null;
        OutputStream out = null;

        // Opening an asset name that is not present throws IOException, which lands in the catch
        // and makes the method return false.
        try {
            in = context.getAssets().open(pdfFileName);
            out = new FileOutputStream(providerFile);

            byte[] buffer = new byte[1024];
            int read;
            // Copies in 1024-byte chunks until read returns -1. A 1500-byte asset is written as
            // 1024 and then 476 bytes.
            while ((read = in.read(buffer)) > 0) {
                out.write(buffer, 0, read);
            }
            // The finally block still closes both streams before this true reaches the caller.
            return true;
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            close(in);
            close(out);
        }
        return false;
    }

    /**
     * Builds the view intent shared by the query and by both launches. The default category
     * matches the MATCH_DEFAULT_ONLY filter used in isPDFReaderInstalled.
     */
    private Intent getBasePDFIntent(Uri pdfUri) {
        Intent openIntent = new Intent(Intent.ACTION_VIEW);
        openIntent.setDataAndType(pdfUri, "application/pdf");
        openIntent.addCategory(Intent.CATEGORY_DEFAULT);
        return openIntent;
    }

    private Intent getDataAndTypePDFIntent(Uri pdfUri) {
        Intent openIntent = getBasePDFIntent(pdfUri);
        // setFlags replaces any existing flags. The read grant lets the external viewer open the
        // content URI even though the file sits in private storage.
        openIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        return openIntent;
    }

    // True as soon as at least one app can handle the PDF view intent
    boolean isPDFReaderInstalled(final Context context, Uri pdfUri) {
        boolean isPDFViewerReady = false;
        // A null context skips the query and leaves the result false.
        if (null != context) {
            Intent openIntent = getBasePDFIntent(pdfUri);
            PackageManager packageManager = context.getPackageManager();
            // The query uses the intent without the read grant, because resolving activities
            // depends only on action, type and category.
            List<ResolveInfo> listApps = packageManager.queryIntentActivities(openIntent, PackageManager.MATCH_DEFAULT_ONLY);
            if (listApps != null && !listApps.isEmpty()){
                isPDFViewerReady = true;
            }
        }
        return  isPDFViewerReady;
    }

    /**
     * Launches the view intent pinned to one reader package. When no activity in that package
     * matches, it shows a dialog whose positive button opens a store listing for it.
     */
    void openUsingAdobe(final Context context, Uri pdfUri) {

        if ((null == context) && (null == pdfUri))
            return;

        Intent intent = getDataAndTypePDFIntent(pdfUri);
        // Pinning the package makes startActivity throw ActivityNotFoundException when that reader
        // is absent, even if other viewers exist.
        intent.setPackage("com.adobe.reader");
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException ex) {
            try {
                AlertDialog.Builder install_dialog = new AlertDialog.Builder(context);
                install_dialog.setTitle("Adobe Reader").setMessage("Do you want to install Adobe Reader?").setCancelable(true)
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    public final void onClick(DialogInterface dialog, int id) {
                        // AppStoreHelper's device checks run in order to choose the store. Each
                        // branch passes a store-scheme address and a web address.
                        if(AppStoreHelper.isAmazonDevice()) {
                            AppStoreHelper.openStore(context, "amzn://apps/android?p=" + "com.adobe.reader",
                                    "http://www.amazon.com/gp/mas/dl/android?p=" + "com.adobe.reader");
                        } else if(AppStoreHelper.isSamsungDevice()) {
                            String samsungStoreName = AppStoreHelper.getSamsungAppId("com.adobe.reader");
                            AppStoreHelper.openStore(context, samsungStoreName,
                                    "http://www.samsungapps.com/topApps/search.as?q=" + "PDF");
                        } else {
                            AppStoreHelper.openStore(context, "market://details?id=" + "com.adobe.reader",
                                    "https://play.google.com/store/apps/details?id=" + "com.adobe.reader");
                        }
                    }
                }).setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                    public final void onClick(DialogInterface dialog, int id) {
                        // Declining only dismisses the dialog, and no viewer is opened.
                        dialog.cancel();
                    }
                });
                install_dialog.create().show();
            } catch (ActivityNotFoundException marketEx) {
                // If ActivityNotFoundException escapes the dialog code, a short toast from the
                // market_not_installed string is shown instead.
                Toast.makeText(context, R.string.market_not_installed, Toast.LENGTH_SHORT).show();
            }
        }
        pdfUri.toString();
    }

    /**
     * Tries any app that handles the PDF view intent with the read grant. If none can be started,
     * it falls back to openUsingAdobe and its install prompt.
     */
    void openUsingGenericViewer(final Context context, Uri pdfUri) {

            if ((null == context) && (null == pdfUri))
                return;

            Intent openIntent = getDataAndTypePDFIntent(pdfUri);
            try {
                context.startActivity(openIntent);
            } catch (ActivityNotFoundException ex) {
                openUsingAdobe(context, pdfUri);
            }
    }

    public void runIntent(Context context) {
        // The asset name is read through the application context, and an empty name ends the call
        // at once.
        String pdfFileName = context.getApplicationContext().getResources().getString(R.string.Pdf42145_pdf);
        if("".equals(pdfFileName))
            return;

        if (false == createActivityFolder(context))
            return;

        // The copy goes directly under the files directory with the asset's name, so an asset
        // named guide.pdf becomes files/guide.pdf.
        File providerFile = new File(context.getFilesDir(), pdfFileName);

        if (false == createProviderFile(context, pdfFileName, providerFile))
            return;

        // The authority must match a FileProvider declared for this app, and the file must lie
        // under one of its configured paths. Otherwise getUriForFile throws
        // IllegalArgumentException.
        Uri data = FileProvider.getUriForFile(context, "com.mivorio.dev380672.app500318", providerFile);

        // If at least one viewer resolves, the generic launch is used. Otherwise the
        // pinned-package path is taken, which ends in the install dialog when that package is
        // missing.
        if(isPDFReaderInstalled(context, data)){
            openUsingGenericViewer(context, data);
        } else {
            openUsingAdobe(context, data);
        }
    }
}
