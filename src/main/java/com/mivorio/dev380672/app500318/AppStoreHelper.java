/*
 * Reaches a store page for an app. Two checks read Build.MANUFACTURER to tell which vendor made
 * the device, one builds a Samsung store link from a package name, and openStore sends ACTION_VIEW
 * intents in falling order, ending with a toast when no activity takes either link.
 */
package com.mivorio.dev380672.app500318;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.widget.Toast;

/**
 * Opens an app's page in the app store of the device (Amazon, Samsung or Google Play).
 */
public class AppStoreHelper {

    /**
     * @return whether the device was made by Amazon (Kindle Fire and other Fire devices)
     */
    public static boolean isAmazonDevice() {
        // The literal is the receiver of equalsIgnoreCase, so a null manufacturer gives false
        // instead of throwing.
        return "amazon".equalsIgnoreCase(Build.MANUFACTURER);
    }

    /**
     * @return whether the device was made by Samsung
     */
    public static boolean isSamsungDevice() {
        return "samsung".equalsIgnoreCase(Build.MANUFACTURER);
    }

    /**
     * @param packageName package of the app to show
     * @return the Samsung Apps store URI of the app's page
     */
    public static String getSamsungAppId(String packageName) {
        return "samsungapps://ProductDetail/" + packageName;
    }

    /**
     * Shows a store page: the store URI first, the alternative URI when nothing handles the first,
     * and the toast market_not_installed when nothing handles either.
     *
     * @param context valid Activity
     * @param storeUri store app URI of the page
     * @param alternativeUri second link to the page, tried when the store URI fails
     */
    public static void openStore(Context context, String storeUri, String alternativeUri) {
        try {
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(storeUri)));
        } catch (ActivityNotFoundException e) {
            // Only ActivityNotFoundException leads here; other exceptions from startActivity, such
            // as a SecurityException, reach the caller.
            try {
                context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(alternativeUri)));
            } catch (ActivityNotFoundException e2) {
                Toast.makeText(context, R.string.market_not_installed, Toast.LENGTH_SHORT).show();
            }
        }
    }
}
