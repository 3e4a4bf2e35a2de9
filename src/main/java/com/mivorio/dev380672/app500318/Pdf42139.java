/*
 * Copies a PDF asset, named by a string resource, into the app's private files directory and opens
 * it through a FileProvider content URI. runIntent drives the steps in order: ensure a per-class
 * folder exists, copy the asset, build the URI, then ask the package manager whether any default
 * activity views PDFs. A found viewer gets a plain view intent; otherwise, or if that launch
 * fails, a fixed reader package is tried, and if it is absent a dialog offers to open an app
 * store. Nothing is kept between calls, and every run recopies the asset.
 */
package com.mivorio.dev380672.app500318;

import android.content.ActivityNotFoundException;
import android.content.Context;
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

public class Pdf42139 {

    // Method to close open streams
    private void close(Closeable closable)
    {
        // Null is accepted so the finally block can pass a stream whose open never happened
        // because an earlier call threw.
        if(closable == null)
            return;
        try {
            closable.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private boolean createActivityFolder(Context context)
    {
        File folder = new File(context.getFilesDir() + File.separator + "Pdf42139");
        // A folder left by an earlier run counts as success; mkdirs also creates missing parents.
        // The result only gates runIntent.
        return folder.exists() || folder.mkdirs();
    }

    /**
     * Returns true only once the entire asset is written; an IOException, for example a missing
     * asset, prints a trace and yields false.
     */
    private boolean createProviderFile(Context context, String fileName, File file)
    {
        // If file already exists then delete file
        if(file.exists())
        {
            file.delete();
        }

        InputStream inputStream = null;
        OutputStream outputStream = null;
        try {
            inputStream = context.getAssets().open(fileName);
            outputStream = new FileOutputStream(file);
            byte[] buffer = new byte[1024];
            int length;
            // read gives -1 at end of stream, ending the loop; a 3,000-byte asset is written as
            // 1,024, 1,024 and 952 bytes.
            while ( (length = inputStream.read(buffer)) > 0 )
            {
                outputStream.write(buffer, 0, length);
            }
            return true;
        } catch (IOException e) {
            e.printStackTrace();
        }
        finally {
            close(inputStream);
            close(outputStream);
        }
        return false;
    }

    /**
     * One bare view intent is shared by the reader query and, once the grant flag is added, the
     * launch itself.
     */
    private Intent getBasePDFIntent(Uri pdfUri)
    {
        Intent intent=new Intent(Intent.ACTION_VIEW);
        final String mimeType = "application/pdf";

        intent.setDataAndType(pdfUri, mimeType);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        return intent;
    }

    private Intent getDataAndTypePDFIntent(Uri pdfUri)
    {
        Intent intent = getBasePDFIntent(pdfUri);
        // setFlags overwrites any flags with the read grant, so the receiving app can open the
        // FileProvider content URI without its own file access.
        intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        return intent;
    }

    /**
     * True when at least one default activity matches; false for a null context.
     */
    boolean isPDFReaderInstalled(Context context, Uri pdfURI)
    {
        boolean pdfReaderInstalled = false;
        if(context != null)
        {
            Intent intent = getBasePDFIntent(pdfURI);
            final List<ResolveInfo> activities = context.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
            // A null result counts the same as an empty list.
            if(activities != null && !activities.isEmpty())
            {
                pdfReaderInstalled = true;
            }
        }
        return pdfReaderInstalled;
    }

    void openUsingAdobe(Context context, Uri pdfUri)
    {
        if( (context != null) || (pdfUri != null) ) {

            final String adobePackageID = "com.adobe.reader";
            Intent intent = getDataAndTypePDFIntent(pdfUri);
            // With the package pinned, startActivity throws ActivityNotFoundException when that
            // app is not installed, which triggers the install dialog.
            intent.setPackage(adobePackageID);
            try {
                context.startActivity(intent);
            } catch (ActivityNotFoundException ex) {
                try {
                    AlertDialog.Builder dialog = new AlertDialog.Builder(context);
                    dialog.setTitle("Adobe Reader")
                            .setMessage("Do you want to install Adobe Reader?")
                            .setCancelable(true)
                            .setPositiveButton(android.R.string.yes, (dialog1, id) -> {
                                // The store is chosen only on confirmation; AppStoreHelper's
                                // device checks are tried in order with the generic store as
                                // default, and each branch hands openStore a store URI plus a web
                                // link.
                                if (AppStoreHelper.isAmazonDevice()) {
                                    String amazonAppStoreUri = "amzn://apps/android?p=" + adobePackageID;
                                    String amazonWebstoreLink = "http://www.amazon.com/gp/mas/dl/android?p=" + adobePackageID;
                                    AppStoreHelper.openStore(context, amazonAppStoreUri, amazonWebstoreLink);
                                } else if (AppStoreHelper.isSamsungDevice()) {
                                    String samsungAppStoreUri = AppStoreHelper.getSamsungAppId(adobePackageID);
                                    String samsungWebstoreLink = "http://www.samsungapps.com/topApps/search.as?q=PDF";
                                    AppStoreHelper.openStore(context, samsungAppStoreUri, samsungWebstoreLink);
                                } else {
                                    String googlePlayStoreUri = "market://details?id=" + adobePackageID;
                                    String webstoreLink = "https://play.google.com/store/apps/details?id=" + adobePackageID;
                                    AppStoreHelper.openStore(context, googlePlayStoreUri, webstoreLink);
                                }
                            })
                            .setNegativeButton(android.R.string.no, (dialogInterface, i) -> {
                                dialogInterface.cancel();
                            }
                    );
                    AlertDialog alert = dialog.create();
                    alert.show();
                } catch (android.content.ActivityNotFoundException anfe) {
                    // Runs when an ActivityNotFoundException escapes creating or showing the
                    // dialog; the market_not_installed message is shown instead.
                    Toast.makeText(context, R.string.market_not_installed, Toast.LENGTH_SHORT).show();
                }
            }
            pdfUri.toString();
        }
    }

    void openUsingGenericViewer(Context context, Uri pdfUri)
    {
        if((context != null) || (pdfUri != null)){
            Intent intent = getDataAndTypePDFIntent(pdfUri);
            try
            {
                context.startActivity(intent);
            }
            catch(ActivityNotFoundException ex)
            {
                // If no viewer takes the intent after all, fall back to the fixed package and its
                // install prompt.
                openUsingAdobe(context, pdfUri);
            }
        }
    }

    public void runIntent(Context context) {
        String fileName = context.getApplicationContext().getResources().getString(R.string.Pdf42139_pdf);
        // An empty resource string ends the run before any file is touched.
        if (!fileName.isEmpty()) {
            if (createActivityFolder(context)) {
                File offlineFile = new File(context.getFilesDir(), fileName);
                if (createProviderFile(context, fileName, offlineFile)) {
                    // The authority must match a manifest FileProvider whose paths include the
                    // files directory; otherwise getUriForFile throws IllegalArgumentException.
                    Uri uri = FileProvider.getUriForFile(context, "com.mivorio.dev380672.app500318", offlineFile);
                    if (isPDFReaderInstalled(context, uri)) {
                        openUsingGenericViewer(context, uri);
                    }
                    else
                    {
                        openUsingAdobe(context, uri);
                    }
                }
            }
        }
    }

}
