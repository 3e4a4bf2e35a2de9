/*
 * Copies a PDF asset, named by a string resource, into internal storage and opens it in another
 * app through a FileProvider content URI. runIntent runs the steps in order: folder check, asset
 * copy, URI creation, then a query for apps that view application/pdf. If one resolves, a generic
 * view intent is sent. Otherwise, or if that launch fails, an intent pinned to one reader package
 * is tried, and when that package is absent a dialog offers its app store page.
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
import java.util.List;

public class Pdf42134
{
    /**
     * Tolerates null because a stream may never have opened; an IOException is printed and
     * swallowed so the second close still runs.
     */
    private void close(Closeable closeable)
    {
        if (closeable == null) return;
        try
        {
            closeable.close();
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
    }

    /**
     * True when a folder named after this class already exists under the internal files directory
     * or mkdirs creates it; runIntent stops on false.
     */
    private boolean createActivityFolder(Context context)
    {
        File activityPath = new File(context.getFilesDir() + File.separator + "Pdf42134");
        return activityPath.exists() || activityPath.mkdirs();
    }

    // Copies the named asset into the target file, replacing any existing copy.
    private boolean createProviderFile(Context context, String sourceName, File targetFile)
    {
        // Any earlier copy is deleted before the new one is written; the result of delete is not
        // checked.
        if (targetFile.exists())
            targetFile.delete();
        InputStream sourceStream = null;
        FileOutputStream targetStream = null;

        try
        {
            sourceStream = context.getAssets().open(sourceName);
            targetStream = new FileOutputStream(targetFile);

            // Copies in 1024-byte chunks: a 2500-byte asset is written as 1024, 1024 and 452
            // bytes, then read returns -1 and the loop ends.
            byte[] buffer = new byte[1024];
            int count;

            while ((count = sourceStream.read(buffer)) > 0)
            {
                targetStream.write(buffer, 0, count);
            }
        }
        catch (IOException e)
        {
            e.printStackTrace();
            // An IOException, such as a name with no matching asset, makes runIntent return
            // without launching anything.
            return false;
        }
        finally
        {
            close(sourceStream);
            close(targetStream);
        }
        return true;
    }

    /**
     * Without a grant flag, this intent serves only to query which activities handle a PDF.
     */
    private Intent getBasePDFIntent(Uri fileNameUri)
    {
        Intent intentCall = new Intent(Intent.ACTION_VIEW);
        intentCall.setDataAndType(fileNameUri, "application/pdf");
        intentCall.addCategory(Intent.CATEGORY_DEFAULT);
        return intentCall;
    }

    private Intent getDataAndTypePDFIntent(Uri fileNameUri)
    {
        Intent intentCall = new Intent(Intent.ACTION_VIEW);
        intentCall.setDataAndType(fileNameUri, "application/pdf");
        // setFlags replaces any earlier flags with the read grant, letting the receiving app open
        // the FileProvider content URI.
        intentCall.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intentCall.addCategory(Intent.CATEGORY_DEFAULT);
        return intentCall;
    }

    /**
     * A null context yields false. MATCH_DEFAULT_ONLY keeps only activities that accept
     * CATEGORY_DEFAULT, the category that implicit startActivity calls require.
     */
    boolean isPDFReaderInstalled(Context context, Uri fileNameUri)
    {
        boolean result = false;
        if (context != null)
        {
            Intent intentCall = getBasePDFIntent(fileNameUri);
            List<ResolveInfo> resInfoList = context.getPackageManager().queryIntentActivities(intentCall, PackageManager.MATCH_DEFAULT_ONLY);
            result = (resInfoList != null) && (!resInfoList.isEmpty());
        }
        return result;
    }

    void openUsingAdobe(Context context, Uri fileNameUri)
    {
        if ((context == null) && (fileNameUri == null)) return;

        Intent adobeIntent = getDataAndTypePDFIntent(fileNameUri);
        // Pinning the package makes startActivity throw ActivityNotFoundException when that
        // package is missing, rather than using another viewer.
        adobeIntent.setPackage("com.adobe.reader");

        try
        {
            context.startActivity(adobeIntent);
        }
        catch (ActivityNotFoundException e)
        {
            // Adobe Reader is missing: offer to open its page in the matching app store.
            try {
                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(context);
                builder.setTitle("Adobe Reader")
                        .setMessage("Do you want to install Adobe Reader?")
                        .setCancelable(true)
                        .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public final void onClick(DialogInterface dialog, int id)
                            {
                                // Picks a store by device type through AppStoreHelper, passing a
                                // store target first and a web URL second to openStore.
                                if (AppStoreHelper.isAmazonDevice())
                                    AppStoreHelper.openStore(context,
                                            "amzn://apps/android?p=com.adobe.reader",
                                            "http://www.amazon.com/gp/mas/dl/android?p=com.adobe.reader");
                                else if (AppStoreHelper.isSamsungDevice())
                                {
                                    String appPage = AppStoreHelper.getSamsungAppId("com.adobe.reader");
                                    AppStoreHelper.openStore(context, appPage, "http://www.samsungapps.com/topApps/search.as?q=PDF");
                                }
                                else
                                    AppStoreHelper.openStore(context,
                                            "market://details?id=com.adobe.reader",
                                            "https://play.google.com/store/apps/details?id=com.adobe.reader");
                            }
                        }).setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public final void onClick(DialogInterface dialog, int id)
                            {
                                dialog.cancel();
                            }
                        }
                        );
                builder.create().show();
            }
            catch (ActivityNotFoundException ex)
            {
                Toast.makeText(context, R.string.market_not_installed, Toast.LENGTH_SHORT).show();
            }
        }

        fileNameUri.toString();
    }

    void openUsingGenericViewer(Context context, Uri fileNameUri)
    {
        if (context != null || fileNameUri != null)
        {
            Intent intentCall = getDataAndTypePDFIntent(fileNameUri);
            try
            {
                // With no package set, the system picks among installed PDF handlers; if none
                // starts, the package-pinned attempt follows.
                context.startActivity(intentCall);
            }
            catch (ActivityNotFoundException e)
            {
                openUsingAdobe(context, fileNameUri);
            }
        }
    }

    public void runIntent(Context context)
    {
        String sourceName = context.getApplicationContext().getResources().getString(R.string.Pdf42134_pdf);
        // An empty resource string or a folder that cannot be created ends the call before any
        // file work.
        if (sourceName.isEmpty() || !createActivityFolder(context))
            return;

        // The copy sits directly in the files directory under the asset's own name, replaced on
        // each run.
        File targetFile = new File(context.getFilesDir(), sourceName);
        if (!createProviderFile(context, sourceName, targetFile))
            return;
        // The authority must match a FileProvider declared for this app, and the file's location
        // must be covered by its configured paths, or getUriForFile throws
        // IllegalArgumentException.
        Uri fileNameUri = FileProvider.getUriForFile(context, "com.mivorio.dev380672.app500318", targetFile);

        // Any resolving PDF handler leads to the generic viewer; none leads straight to the
        // pinned-package attempt.
        boolean openUsingAdobe = !isPDFReaderInstalled(context, fileNameUri);
        if (!openUsingAdobe)
        {
            openUsingGenericViewer(context, fileNameUri);
            return;
        }
        openUsingAdobe(context, fileNameUri);
    }
}
