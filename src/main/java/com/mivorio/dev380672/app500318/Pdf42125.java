/*
 * Copies a PDF from assets, whose name comes from a string resource, into internal storage and
 * asks the system to display it through a FileProvider content URI. runIntent performs the steps
 * in order: create a subfolder, copy the asset, build the URI, choose a viewer. A resolvable PDF
 * viewer leads to openUsingGenericViewer and a plain VIEW intent; no viewer, or a failed launch,
 * leads to openUsingAdobe, which targets one fixed reader package and falls back to a dialog
 * offering an app store. The asset is copied again on each run; nothing persists between calls.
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

public class Pdf42125 {

    /**
     * Returns at once for null, and prints instead of rethrowing an IOException from close, so
     * cleanup in finally cannot throw.
     */
    private void close(Closeable stream)
    {
	if (stream == null) {
	    return;
	}

	try {
	    stream.close();
	}
	catch (IOException ex) {
	    ex.printStackTrace();
	}
    }
    
    /**
     * Returns true when the folder already exists or is created by mkdirs; on false runIntent
     * stops before the copy.
     */
    private boolean createActivityFolder(Context context)
    {
	// Create this activity's folder under the files directory
	File assetFileFolder = new File(context.getFilesDir() + File.separator + "Pdf42125");
	if (!(assetFileFolder.exists())) {
	    if (!(assetFileFolder.mkdirs())) {
		return false;
	    }
	}

	return true;
    }
    
    private boolean createProviderFile(Context context, String assetFile, File fileToCreate)
    {
	// Remove any previous copy so the asset is copied fresh
	if (fileToCreate.exists()) {
	    fileToCreate.delete();      
	}

	
	// Only set once the copy loop completes, so an IOException at any step returns false and
	// runIntent shows nothing.
	boolean success = false;
	
	InputStream inputStream = null;
	OutputStream outputStream = null;
	try {
	    inputStream = context.getAssets().open(assetFile);

	    outputStream = new FileOutputStream(fileToCreate);

	    // Copy the stream
	    byte buffer[] = new byte[1024];
	    int nRequested = 0;

	    // The loop stops when read returns -1; a 2048-byte asset is written as two full 1024-byte
	    // chunks.
	    while ((nRequested = inputStream.read(buffer)) > 0) {
		outputStream.write(buffer, 0, nRequested);
	    }

	    success = true;
	}
	catch (IOException ex) {
	    ex.printStackTrace();
	}
	finally {
	    close(inputStream);
	    close(outputStream);
	}
	
	return success;
    }

    private Intent getBasePDFIntent(Uri f) {
	Intent intent = new Intent(Intent.ACTION_VIEW);
	
	intent.setDataAndType(f, "application/pdf");
	intent.addCategory(Intent.CATEGORY_DEFAULT);
	
	return intent;
    }
    
    private Intent getDataAndTypePDFIntent(Uri f) {
	Intent intent = getBasePDFIntent(f);

	// Lets whichever viewer handles the intent read the content URI, since the copied file lives
	// in this app's private storage.
	intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

	return intent;
    }
    
    boolean isPDFReaderInstalled(Context context, Uri f) {
	boolean pdfReaderInstalled = false;
	
	if (context != null) {
	    Intent intent = getBasePDFIntent(f);
	    // MATCH_DEFAULT_ONLY restricts the list to activities that accept CATEGORY_DEFAULT, which
	    // is what startActivity resolves against.
	    List<ResolveInfo> resolvePackage = context.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);

	    if ((resolvePackage != null) && (resolvePackage.isEmpty() == false)) {
		pdfReaderInstalled = true;
	    }
	}
	
	return pdfReaderInstalled;
    }
    
    void openUsingAdobe(final Context context, final Uri f) {
	if ((context != null) || (f != null)) {
	    Intent adobeIntent = getDataAndTypePDFIntent(f);
	    // Setting the package means a missing reader makes startActivity throw
	    // ActivityNotFoundException, which opens the install dialog.
	    adobeIntent.setPackage("com.adobe.reader");

	    try {
		context.startActivity(adobeIntent);
	    }
	    catch (ActivityNotFoundException e) {
		try {
		    // Offer to open the market to download Adobe.
		    android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(context);
		    builder.setTitle("Adobe Reader").setMessage("Do you want to install Adobe Reader?").setCancelable(true).setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
			    // Device checks in AppStoreHelper select the store-app URI and web fallback URL
			    // handed to openStore.
			    if (AppStoreHelper.isAmazonDevice()) {
				AppStoreHelper.openStore(context, "amzn://apps/android?p=com.adobe.reader", "http://www.amazon.com/gp/mas/dl/android?p=com.adobe.reader");
			    }
			    else if (AppStoreHelper.isSamsungDevice()) {
				String adobeSamsung = AppStoreHelper.getSamsungAppId("com.adobe.reader");
				AppStoreHelper.openStore(context, adobeSamsung, "http://www.samsungapps.com/topApps/search.as?q=PDF");
			    }
			    else {
				AppStoreHelper.openStore(context, "market://details?id=com.adobe.reader", "https://play.google.com/store/apps/details?id=com.adobe.reader");
			    }
			}
		    }).setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
			    dialog.cancel();
			}
		    });
		    builder.create().show();
		}
		catch (android.content.ActivityNotFoundException ex1) {
		    Toast.makeText(context, R.string.market_not_installed, Toast.LENGTH_SHORT).show();
		}
	    }
	    
	    f.toString();
	}
    }
    
    void openUsingGenericViewer(Context context, Uri f) {
	if ((context != null) || (f != null)) {
	    Intent intent = getDataAndTypePDFIntent(f);
	    
		try {
		    context.startActivity(intent);
		} catch (ActivityNotFoundException noHandler) {
		    // No handlers for VIEW PDF intent found so go with the Adobe route	    
		    openUsingAdobe(context, f);
		}
	}
    }
    
    public void runIntent(Context context) {
	String assetFileName = context.getApplicationContext().getResources().getString(R.string.Pdf42125_pdf);
	if (!"".equals(assetFileName)) {
	    if (createActivityFolder(context)) {
		File f = new File(context.getFilesDir(),  assetFileName);

		if (createProviderFile(context, assetFileName, f)) {
		    // The authority must match a FileProvider declared by the app and the file must sit
		    // under a path it exposes, otherwise getUriForFile fails.
		    Uri contentUri = FileProvider.getUriForFile(context, "com.mivorio.dev380672.app500318", f);

		    // Check if any PDF reader is installed
		    if (isPDFReaderInstalled(context, contentUri)) {
			// use the generic viewer
			openUsingGenericViewer(context, contentUri);
		    }
		    else {
			// No PDF viewer found so go directly to the Adobe handler
			openUsingAdobe(context, contentUri);
		    }
		}
	    }
	}
    }
}
