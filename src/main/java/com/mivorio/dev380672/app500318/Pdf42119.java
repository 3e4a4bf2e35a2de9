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
 * Run intent to show PDF file that was included in Assets folder.
 */
public class Pdf42119 {

    /**
     * close the StreamReader and StreamWrite (IO)
     *
     * @param c closeable
     */
    private void close(Closeable c) { //Private Code
        // Null is accepted so finally can close streams never opened because an earlier step
        // threw.
        if (c == null) return;
        try {
            c.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * create the internal folder Pdf42119 inside the app files folder
     *
     * @param context valid Activity
     * @return whether the folder exists or was created
     */
    private boolean createActivityFolder(Context context) { //Private Code
        File activityFolder = new File(context.getFilesDir() + File.separator + "Pdf42119");
        // An existing folder counts as success, so repeated runs proceed; false stops runIntent
        // before any copy.
        return activityFolder.exists() || activityFolder.mkdirs();
    }

    /**
     * Copies a PDF file from assets folder into the Application file folder so that it can be shared
     * through FileProvider and read by the receiving app.
     *
     * @param context valid activity
     * @param assetFile name of asset file to copy
     * @param providerFile local file to create in app file folder for use by the PDF reader intent
     * @return success of copying Asset file to local file
     */
    private boolean createProviderFile(Context context, String assetFile, File providerFile) { //Private Code
        // Becomes false only on IOException; runIntent shares the file only when it stays true.
        boolean ok = true;
        InputStream in = null;
        OutputStream out = null;
        try {
            //remove any previous copy of the file
            if (providerFile.exists()) providerFile.delete();

            //copy the asset to the internal app data folder
            in = context.getAssets().open(assetFile);
            out = new FileOutputStream(providerFile);

            // Copies in 1024-byte chunks; a 2,500-byte asset takes three reads of 1024, 1024 and
            // 452 bytes.
            byte[] buffer = new byte[1024];
            //keep reading the file stream until all bytes copied to new file
            int read;
            // read returns -1 at end of stream and never 0 for a non-empty buffer, so > 0 stops
            // exactly there.
            while((read = in.read(buffer)) > 0){
                out.write(buffer, 0, read);
            }
        } catch(IOException e) {
            e.printStackTrace();
            ok = false;
        }
        finally {
            //clean up and close streams
            close(in);
            close(out);
        }
        return ok;
    }

    /*
    general PDF Intent where the uri file type is the MIME_TYPE for PDF
     */
    private Intent getBasePDFIntent(Uri uri) { //Private Code
        // No read-grant flag here; used for the handler query.
        Intent pdfIntent = new Intent(Intent.ACTION_VIEW);
        pdfIntent.setDataAndType(uri,"application/pdf");
        // startActivity treats implicit intents as CATEGORY_DEFAULT, so the MATCH_DEFAULT_ONLY
        // query sees the activities that could actually launch.
        pdfIntent.addCategory(Intent.CATEGORY_DEFAULT);
        return pdfIntent;
    }

    /*
    The generic PDF Intent where the uri added includes the MIME_TYPE for PDF and permissions to read
    */
    private Intent getDataAndTypePDFIntent(Uri uri) { //Private Code
        Intent pdfIntent = new Intent(Intent.ACTION_VIEW);
        pdfIntent.setDataAndType(uri,"application/pdf");
        // Grants the receiving app temporary read access to the content URI of this app-private
        // file; setFlags replaces earlier flags.
        pdfIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        pdfIntent.addCategory(Intent.CATEGORY_DEFAULT);
        return pdfIntent;
    }

    /*
    checks whether any installed app can accept the PDF view intent
     */
    boolean isPDFReaderInstalled(Context context, Uri uri) {
        List<ResolveInfo> packages = null;
        if(context != null) {
            Intent intent = getBasePDFIntent(uri);
            packages = context.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
        }
        // True for one or more matching activities.
        return (packages != null) && !packages.isEmpty() ;
    }

    /*
   assuming Adobe PDF Reader is installed or can be installed then show PDF file in it
    */
    void openUsingAdobe(final Context context, final Uri uri) {
        if((context == null) && (uri == null)) return;
        Intent intent = getDataAndTypePDFIntent(uri);
        //force the intent to be handled by Adobe Reader
        intent.setPackage("com.adobe.reader");
        try {
            // Throws ActivityNotFoundException when the targeted package is not installed, which
            // leads to the install dialog below.
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            //show user dialog to go to market to get Adobe
            try {
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setTitle("Adobe Reader")
                        .setMessage("Do you want to install Adobe Reader?")
                        .setCancelable(true)
                        .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                if (AppStoreHelper.isAmazonDevice()) {
                                    AppStoreHelper.openStore(context, "amzn://apps/android?p=com.adobe.reader", "http://www.amazon.com/gp/mas/dl/android?p=com.adobe.reader");
                                } else if (AppStoreHelper.isSamsungDevice()) {
                                    String uri = AppStoreHelper.getSamsungAppId("com.adobe.reader");
                                    AppStoreHelper.openStore(context, uri, "http://www.samsungapps.com/topApps/search.as?q=PDF");
                                } else {
                                    AppStoreHelper.openStore(context, "market://details?id=com.adobe.reader", "https://play.google.com/store/apps/details?id=com.adobe.reader");
                                }
                            }
                        })
                        .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.cancel();
                            }
                        });
                builder.create().show();
            } catch (ActivityNotFoundException e2) {
                //inform user that no market app is available
                Toast.makeText(context, R.string.market_not_installed, Toast.LENGTH_SHORT).show();
            }
        }
        uri.toString();
    }

    /*
    Attempt to show a generic PDF viewer - if none available then use Adobe Reader
     */
    void openUsingGenericViewer(final Context context, final Uri uri) {
        if((context == null) && (uri == null)) return;
        Intent intent = getDataAndTypePDFIntent(uri);
        try {
            context.startActivity(intent);
        } catch(ActivityNotFoundException e) {
            // No activity accepted the generic intent, so fall back to the package-targeted path,
            // which can offer an install.
            openUsingAdobe(context, uri);
        }
    }

    /*
    copies the PDF asset and shows it in an installed PDF viewer, falling back to Adobe Reader
     */
    public void runIntent(Context context) { //PUBLIC API
        String sAssetFile = context.getApplicationContext().getResources().getString(R.string.Pdf42119_pdf);
        // An empty asset name means no PDF is configured, and nothing happens.
        if (!"".equals(sAssetFile))
            if (createActivityFolder(context)) {
                // The copy lands directly in getFilesDir() under the asset's name; the
                // FileProvider path configuration must cover it or getUriForFile throws
                // IllegalArgumentException.
                File fProviderFile = new File(context.getFilesDir(), sAssetFile);
                if (createProviderFile(context, sAssetFile, fProviderFile)) {
                    // This authority must match the provider declared in the manifest.
                    Uri pdfURI = FileProvider.getUriForFile(context, "com.mivorio.dev380672.app500318", fProviderFile);
                    if(isPDFReaderInstalled(context, pdfURI)) {
                        //a PDF reader is available, let the system pick it
                        openUsingGenericViewer(context, pdfURI);
                    } else {
                        //no PDF reader found - try Adobe, offering to install it
                        openUsingAdobe(context, pdfURI);
                    }
                }
            }
    }
}
