/*
 * Copies a PDF bundled in the app's assets into internal storage and opens it in an external
 * viewer through a content URI. runIntent sets the order: it reads the file name from a string
 * resource, ensures a private folder exists, copies the asset with createProviderFile, and builds
 * a FileProvider URI for the copy. When some installed activity can view PDFs,
 * openUsingGenericViewer launches one. Otherwise, or if that launch fails, openUsingAdobe targets
 * one fixed reader package and offers to open an app store when that package is absent.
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
import android.widget.Toast;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

public class Pdf42147 {
    /**
     * Skips null and only logs a failed close, so the caller's finally block still reaches its
     * second stream.
     */
    private void close(Closeable closeable) {
        if (closeable != null) try {
            closeable.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
    private boolean createActivityFolder(Context context) {
        // This is a subfolder named after the class inside the app's internal files directory.
        File fileDir = new File(context.getFilesDir() + File.separator + "Pdf42147");
        // mkdirs runs only when the folder is absent; false makes runIntent return before copying.
        return fileDir.exists() || fileDir.mkdirs();
    }
    /**
     * Returns true only after the full asset is written; a missing asset or an unopenable target
     * throws IOException, which is logged and yields false.
     */
    private boolean createProviderFile(Context context, String assetName, File target) {InputStream input = null;
        OutputStream output = null;
        int read;
        // Any earlier copy at the target path is removed before writing starts.
        if (target.exists()) {
            target.delete();
        }
        try {
            input = context.getAssets().open(assetName);
            output = new FileOutputStream(target);
            byte[] buffer = new byte[1024];
            // read returns -1 at end of stream; for example, a 3000-byte asset is written as 1024,
            // 1024 and 952 bytes, then the loop stops.
            while ((read = input.read(buffer)) > 0) {
                output.write(buffer, 0, read);
            }
            // The finally block still runs after this return, so both streams are closed on
            // success too.
            return true;
        } catch (IOException e1) {
            e1.printStackTrace();
        } finally {
            // A stream remains null if its open call threw, which close tolerates.
            close(input);
            close(output);
        }
        return false;
    }
    /**
     * Carries no grant flag because it is used only for the activity query, where flags do not
     * change the match.
     */
    private Intent getBasePDFIntent(Uri uri) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(uri, "application/pdf");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        return intent;
    }
    private Intent getDataAndTypePDFIntent(Uri uri) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(uri, "application/pdf");
        // Allows the receiving viewer to read the content URI; setFlags overwrites any earlier
        // flags.
        intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        return intent;
    }
    boolean isPDFReaderInstalled(Context context, Uri uri) {
        if (context != null) {
            Intent pdfIntent = getBasePDFIntent(uri);
            PackageManager pm = context.getPackageManager();
            // MATCH_DEFAULT_ONLY keeps only activities with CATEGORY_DEFAULT, the ones an implicit
            // startActivity can reach.
            List<ResolveInfo> list = pm.queryIntentActivities(pdfIntent, PackageManager.MATCH_DEFAULT_ONLY);
            return (list != null && !list.isEmpty());
        }
        return false;
    }
    void openUsingAdobe(final Context context, Uri uri) {
        if (context != null || uri != null) {
            Intent pdfIntent = getDataAndTypePDFIntent(uri);
            // Once a package is set, only that app can resolve the intent, so startActivity throws
            // ActivityNotFoundException if it is not installed.
            pdfIntent.setPackage("com.adobe.reader");
            try {
                context.startActivity(pdfIntent);
            } catch (ActivityNotFoundException e) { // User needs to get Adobe Reader to view the pdf.
                try {
                    // The dialog is built on the passed context, so that context must be able to
                    // host a dialog, such as an activity.
                    android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(context);
                    builder.setTitle("Adobe Reader").setMessage("Do you want to install Adobe Reader?").setCancelable(true).setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface dialog, int which) {
                            // Device checks are tried in order, with the final branch as the
                            // default; each openStore call gets a store-scheme URI and then a web
                            // URI.
                            if (AppStoreHelper.isAmazonDevice()) {
                                AppStoreHelper.openStore(context, "amzn://apps/android?p=com.adobe.reader",
                                        "http://www.amazon.com/gp/mas/dl/android?p=com.adobe.reader");
                            } else if (AppStoreHelper.isSamsungDevice()) {
                                // The store identifier for this platform comes from the helper
                                // instead of a fixed link.
                                String samsungAppStoreUri = AppStoreHelper.getSamsungAppId("com.adobe.reader");
                                AppStoreHelper.openStore(context, samsungAppStoreUri, "http://www.samsungapps.com/topApps/search.as?q=PDF");
                            } else {
                                AppStoreHelper.openStore(context, "market://details?id=com.adobe.reader", "https://play.google.com/store/apps/details?id=com.adobe.reader");
                            }
                        }
                    }).setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface dialog, int which) {
                            // Cancelling only dismisses the dialog, since no cancel listener is
                            // registered.
                            dialog.cancel();
                        }
                    });
                    builder.create().show();
                } catch (ActivityNotFoundException e1) {
                    // Reached only if an ActivityNotFoundException escapes while the dialog is
                    // built or shown.
                    Toast.makeText(context, R.string.market_not_installed, Toast.LENGTH_SHORT).show();
                }
            }

            uri.toString();
        }
    }
    void openUsingGenericViewer(Context context, Uri uri) {
        if (context != null || uri != null) {
            Intent pdfIntent = getDataAndTypePDFIntent(uri);
            try {
                // An implicit intent lets the system choose the viewer; a failed launch falls back
                // to the single-package path.
                context.startActivity(pdfIntent);
            } catch (ActivityNotFoundException e) {
                openUsingAdobe(context, uri);
            }
        }
    }
    public void runIntent(Context context) {
        // The same string serves as the asset name and the output file name; for example,
        // report.pdf copies asset report.pdf to files/report.pdf.
        String fileName = context.getApplicationContext().getResources().getString(R.string.Pdf42147_pdf);
        if (fileName.isEmpty()) {
            return;
        }
        if (!createActivityFolder(context)) {
            return;
        }
        // The copy is written directly into the files directory, not into the class-named
        // subfolder.
        File pdfPath = new File(context.getFilesDir(), fileName);
        if (!createProviderFile(context, fileName, pdfPath)) {
            return;
        }
        // The authority must match a FileProvider the app declares, and the file must lie under
        // one of its shared paths, or getUriForFile throws IllegalArgumentException.
        Uri uri = FileProvider.getUriForFile(context, "com.mivorio.dev380672.app500318", pdfPath);
        // When no viewer is found, the generic launch is skipped and the fixed reader package is
        // tried directly.
        if (isPDFReaderInstalled(context, uri)){
            openUsingGenericViewer(context, uri);
        } else {
            openUsingAdobe(context, uri);
        }
    }
}
