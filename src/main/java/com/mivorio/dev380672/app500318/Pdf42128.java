/*
 * Copies one PDF, whose asset name comes from a string resource, into internal storage and opens
 * it in another app through a FileProvider content URI. runIntent chains the steps and quits at
 * the first failing one. If a PDF view intent resolves, the generic launch is tried, falling back
 * to a launch bound to a single reader package. When that package is absent, a dialog offers to
 * open an app store for it.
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

/**
 * Copies a pdf from the assets into the app's files directory and opens it with a pdf viewer.
 */
public class Pdf42128 {
    /**
     * The context must be non-null because it is used immediately, and launching happens only
     * after a successful copy.
     */
    public void runIntent(Context context) {
        // An empty resource string means no PDF is configured, so the call returns at once.
        String pdfFile = context.getApplicationContext().getResources().getString(R.string.Pdf42128_pdf);
        // If we dont have the file just quit
        if (pdfFile.isEmpty()) {
            return;
        }

        // now check if folder exists within filesDir, otherwise create it
        if (!createActivityFolder(context)) {
            return;
        }

        // Copy the pdf from the assets, replacing any earlier copy.
        File providerFile = new File(context.getFilesDir(), pdfFile);
        // The copy is written straight under getFilesDir() with the asset's name, and if it fails,
        // no URI is built.
        if (!createProviderFile(context, pdfFile, providerFile)) {
            return;
        }
        // Now try to load the pdf
        Uri pdfUri = FileProvider.getUriForFile(context, "com.mivorio.dev380672.app500318", providerFile);
        // A matching handler sends the PDF to the generic launch. Otherwise the package-bound
        // launch runs, which can show the install dialog.
        if (isPDFReaderInstalled(context, pdfUri)) {
            openUsingGenericViewer(context, pdfUri);
        } else {
            openUsingAdobe(context, pdfUri);
        }
    }
    
    /**
     * Returns true if a path named after this class exists under the files directory or mkdirs
     * makes it; false ends runIntent.
     */
    private boolean createActivityFolder(Context context) {
        File myFileDir = new File(context.getFilesDir() + File.separator + "Pdf42128");
        if (myFileDir.exists()) {
            return true;
        }
        return myFileDir.mkdirs();
    }
    
    /**
     * Deletes an older copy and streams the asset into a new file. Any IOException, a missing
     * asset included, returns false, and both streams are closed regardless.
     */
    private boolean createProviderFile(Context context, String pdfFile, File providerFile) {
        if (providerFile.exists()) {
            providerFile.delete();
        }
        // Now create the file
        InputStream myInput = null;
        // Starting at null lets close() pass over a stream that was never opened.
        OutputStream myOutput = null;
        try {
            myInput = context.getAssets().open(pdfFile);
            myOutput = new FileOutputStream(providerFile);
            // Copies 1024 bytes at a time: a 1500-byte asset is written as 1024 and 476 bytes, and
            // then read returns -1.
            byte[] buffer = new byte[1024];
            int length;
            while ((length = myInput.read(buffer)) > 0) {
                myOutput.write(buffer, 0, length);
            }
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        } finally {
            close(myInput);
            close(myOutput);
        }
        return true;
    }
    
    /**
     * Skips null and only logs a failed close, leaving createProviderFile's result unchanged.
     */
    private void close(Closeable c) {
        if (c == null)
            return;
        try {
            c.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Serves only the package query, so no read-grant flag is added.
     */
    private Intent getBasePDFIntent(Uri uri) {
        Intent intentUrl = new Intent(Intent.ACTION_VIEW);
        intentUrl.setDataAndType(uri, "application/pdf");
        intentUrl.addCategory(Intent.CATEGORY_DEFAULT);
        return intentUrl;
    }

    /**
     * setFlags sets the read grant as the only flag, so the receiving app can read the content URI
     * it is given.
     */
    private Intent getDataAndTypePDFIntent(Uri uri) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(uri, "application/pdf");
        intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        return intent;
    }

    /**
     * True when at least one default-category activity handles a PDF view of this URI; a null
     * context gives false.
     */
    boolean isPDFReaderInstalled(Context context, Uri uri) {
        if (context != null) {
            Intent intentUrl = getBasePDFIntent(uri);
            List<ResolveInfo> resInfo = context.getPackageManager().queryIntentActivities(intentUrl, PackageManager.MATCH_DEFAULT_ONLY);
            // if this is not empty then return true, false otherwise
            return resInfo != null && !resInfo.isEmpty();
        }
        return false;
    }

    

    void openUsingAdobe(final Context context, Uri uri) {
        if (context == null && uri == null) {
            return;
        }
        Intent intentUrl = getDataAndTypePDFIntent(uri);
        // Binding the intent to this package means a missing install raises
        // ActivityNotFoundException instead of another viewer opening.
        intentUrl.setPackage("com.adobe.reader");
        try {
            context.startActivity(intentUrl);
        } catch (ActivityNotFoundException e) {
            // Adobe Reader is missing: offer to get it from the device's app store
            try {
                AlertDialog.Builder alertDBuilder = new AlertDialog.Builder(context);
                alertDBuilder.setTitle("Adobe Reader").setMessage("Do you want to install Adobe Reader?").setCancelable(true)
                        .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The branch order follows AppStoreHelper's device checks, and
                                // every branch hands openStore two addresses.
                                if (AppStoreHelper.isAmazonDevice()) {
                                    String amazon_id = "com.adobe.reader";
                                    AppStoreHelper.openStore(context,
                                        "amzn://apps/android?p=" + amazon_id,
                                        "http://www.amazon.com/gp/mas/dl/android?p=" + amazon_id);
                                } else if (AppStoreHelper.isSamsungDevice()) {
                                    String samsung_id = "com.adobe.reader";
                                    // This local uri shadows the parameter of the same name and
                                    // holds getSamsungAppId's result for the package id.
                                    String uri = AppStoreHelper.getSamsungAppId(samsung_id);
                                    AppStoreHelper.openStore(context,
                                        uri,
                                        "http://www.samsungapps.com/topApps/search.as?q=PDF");
                                } else {
                                    String play_id = "com.adobe.reader";

                                    AppStoreHelper.openStore(context,
                                        "market://details?id=" + play_id,
                                        "https://play.google.com/store/apps/details?id=" + play_id);
                                }
                            }
                        })
                        .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        });
                AlertDialog alert = alertDBuilder.create();
                alert.show();
            } catch (ActivityNotFoundException ae) {
                // Taken if creating or showing the dialog throws ActivityNotFoundException.
                Toast.makeText(context, R.string.market_not_installed, Toast.LENGTH_SHORT).show();
            }
        }
        uri.toString();
    }

    /**
     * Opens the PDF in whatever app the system resolves; if none resolves, it falls back to
     * openUsingAdobe.
     */
    void openUsingGenericViewer(final Context context, Uri uri) {

        if(context == null && uri == null) {
            return;
        }

        Intent pdfIntent = getDataAndTypePDFIntent(uri);

        try {
            context.startActivity(pdfIntent);
        } catch(ActivityNotFoundException e){
            openUsingAdobe(context, uri);
        }
	
    }
}
