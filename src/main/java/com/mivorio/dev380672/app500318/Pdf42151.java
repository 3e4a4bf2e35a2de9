/*
 * Writes a bundled PDF asset into internal storage, wraps it in a FileProvider content URI and
 * launches a viewer for it. runIntent is the only entry point and calls the helpers in a fixed
 * order: folder check, asset copy, URI creation, then a reader query. If some activity handles
 * PDFs, openUsingGenericViewer starts it; otherwise openUsingAdobe targets one package and, when
 * that fails, asks whether to open a store listing. Each step that fails returns quietly, and no
 * state outlives a call.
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

public class Pdf42151 {

	/**
	 * Closing errors are only printed, so one failed close cannot stop the other stream from
	 * closing.
	 */
	private void close(Closeable closeable)
	{
		if(closeable==null)
		{
			return;
		}

		try {
			closeable.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	private boolean createActivityFolder(Context context)
	{
		File extFolder = new File(context.getFilesDir() + File.separator + "Pdf42151");
		// Returns true if the folder already exists or mkdirs creates it.
		if(extFolder.exists() || extFolder.mkdirs())
		{
			return true;
		}
		return false;
	}

	private boolean createProviderFile(Context context, String assetsName, File destFile)
	{
		InputStream is = null;
		OutputStream os = null;

		// Deleting first means a stale copy never survives if the new copy is shorter.
		if(destFile.exists())
		{
			destFile.delete();
		}
		try {
			is = context.getAssets().open(assetsName);
			os = new FileOutputStream(destFile);
			byte buffer[] = new byte[1024];
			int length;
			// Reads up to 1024 bytes at a time and writes exactly the count returned. For example,
			// 1500 bytes arrive as 1024 and then 476, and the loop exits when read returns -1.
			while ((length = is.read(buffer)) > 0) {
				os.write(buffer, 0, length);
			}
			return true;
		} catch (IOException e){
			// Reached when the asset cannot be opened or the file cannot be written. The method
			// then returns false after both streams are closed.
			e.printStackTrace();
		} finally {
			close(is);
			close(os);
		}
		return false;
	}

	/**
	 * Get base PDF intent
	 * @param data PDF file URI
	 * @return intent
	 */
	private Intent getBasePDFIntent(Uri data){
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(data, "application/pdf");
		intent.addCategory(Intent.CATEGORY_DEFAULT);

		return intent;
	}

	/**
	 * Get data and type PDF intent
	 * @param data PDF file URI
	 * @return intent
	 */
	private Intent getDataAndTypePDFIntent(Uri data){
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(data, "application/pdf");
		// Without this grant the chosen viewer could not read a URI served by this app's
		// FileProvider.
		intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		intent.addCategory(Intent.CATEGORY_DEFAULT);

		return intent;
	}

	/**
	 * Check if any PDF reader app is installed on the device.
	 * @param data file URI
	 * @return true if at least one PDF reader is installed, otherwise false.
	 */
	boolean isPDFReaderInstalled(Context context, Uri data){
		boolean result = false;

		if(context != null){
			PackageManager pm = context.getPackageManager();
			Intent intent = getBasePDFIntent(data);
			List<ResolveInfo> resolveInfoList = pm.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);

			// A non-empty list means at least one activity can take a default VIEW intent for
			// application/pdf.
			if(resolveInfoList != null && !resolveInfoList.isEmpty()){
				result = true;
			}
		}

		return result;
	}

	void openUsingAdobe(final Context context, final Uri data){
		if(context != null || data != null){
			Intent adobeIntent = getDataAndTypePDFIntent(data);
			// Restricting the intent to this package means only that app can receive it, so its
			// absence shows up as ActivityNotFoundException.
			adobeIntent.setPackage("com.adobe.reader");
			try {
				context.startActivity(adobeIntent);

			} catch(ActivityNotFoundException ex) {
				try {
					// Show dialog building:
					AlertDialog.Builder builder = new AlertDialog.Builder(context);
					builder.setTitle("Adobe Reader")
							.setMessage("Do you want to install Adobe Reader?")
							.setCancelable(true)
							// dialog on yes
							.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									// Store selection relies on AppStoreHelper, and each branch
									// passes a store URI plus a web fallback URI to openStore.
									if(AppStoreHelper.isAmazonDevice()){
										AppStoreHelper.openStore(context, "amzn://apps/android?p=com.adobe.reader", "http://www.amazon.com/gp/mas/dl/android?p=com.adobe.reader");
										return;
									}
									if(AppStoreHelper.isSamsungDevice()){
										String query = AppStoreHelper.getSamsungAppId("com.adobe.reader");
										AppStoreHelper.openStore(context, query, "http://www.samsungapps.com/topApps/search.as?q=PDF");
										return;
									}
									AppStoreHelper.openStore(context, "market://details?id=com.adobe.reader", "https://play.google.com/store/apps/details?id=com.adobe.reader");
								}
							})

							// on no
							.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener(){
								@Override
								public void onClick(DialogInterface dialog, int which) {
									dialog.cancel();
								}
							});

					// create alert dialog
					AlertDialog dialog = builder.create();
					// show alert dialog
					dialog.show();

				}catch(ActivityNotFoundException exc){
					// Covers an ActivityNotFoundException thrown while the dialog is built or
					// shown.
					Toast.makeText(context, R.string.market_not_installed, Toast.LENGTH_SHORT).show();
				}
			}

			data.toString();
		}
	}

	void openUsingGenericViewer(Context context, Uri data){
		if(context != null || data != null){
			Intent intent = getDataAndTypePDFIntent(data);
			try {
				context.startActivity(intent);

			} catch (ActivityNotFoundException e) {
				// The generic intent found no taker at launch time, so the package-specific route
				// is tried next.
				openUsingAdobe(context, data);
			}
		}
	}

	public void runIntent(Context context) {

		// The resource string names both the asset to read and the destination file under
		// getFilesDir(). An empty string ends the run early.
		String pdfPath = context.getApplicationContext().getResources().getString(R.string.Pdf42151_pdf);
		if(pdfPath.isEmpty()) {
			return;
		}

		if(!createActivityFolder(context))
		{
			return;
		}

		File providerFile = new File(context.getFilesDir(), pdfPath);
		if(!createProviderFile(context, pdfPath, providerFile))
		{
			return;
		}

		// The authority has to match a FileProvider declared in the manifest, and the file has to
		// lie in a path it exposes, or getUriForFile throws IllegalArgumentException.
		Uri data = FileProvider.getUriForFile(context, "com.mivorio.dev380672.app500318", providerFile);

		if(isPDFReaderInstalled(context, data)){
			openUsingGenericViewer(context, data);
		}
		else {
			openUsingAdobe(context, data);
		}


	}
}
