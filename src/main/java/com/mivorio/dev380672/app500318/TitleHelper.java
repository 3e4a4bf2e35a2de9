/*
 * Looks the title up by position in the string array on every call; an index outside the array
 * throws ArrayIndexOutOfBoundsException.
 */
package com.mivorio.dev380672.app500318;

import android.content.Context;

/**
 * Titles of the app's entries: entry index of R.array.activity_000_titles belongs to entry index
 * of R.array.activity_000_classes.
 */
public final class TitleHelper {
    private TitleHelper() {
    }

    public static String getActivityTitle(Context context, int index) {
        return context.getResources().getStringArray(R.array.activity_000_titles)[index];
    }
}
