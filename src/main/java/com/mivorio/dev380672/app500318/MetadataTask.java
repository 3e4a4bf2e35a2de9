/*
 * Gives track-info lookups shared helpers on top of AsyncTask. A subclass reads tags through
 * readTags from a retriever whose source it has set, releases it with release, and hands the four
 * values to report. The indexes of the tags array tie readTags to report.
 */
package com.mivorio.dev380672.app500318;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * Base of the track info lookups. The activity keeps whichever lookup runs in one field of this
 * type so that it can cancel it. A cancelled lookup reports nothing.
 */
public abstract class MetadataTask<Params, Result> extends AsyncTask<Params, Void, Result> {
    /**
     * Receives a track's tags. Any of them may be null when the file has no such tag or could not
     * be read.
     */
    public interface Listener {
        void onMetadataLoaded(String title, String artist, String album, String year);
    }

    /**
     * Reads title, artist, album and year from a retriever whose data source is set.
     */
    static String[] readTags(MediaMetadataRetriever retriever)
    {
        // The order is title, artist, album, year, and report reads the array by these indexes.
        // extractMetadata gives null for a missing tag.
        return new String[] {
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE),
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM),
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR) };
    }

    static void release(MediaMetadataRetriever retriever)
    {
        // A release failure is only printed, so cleanup never turns a finished lookup into a
        // failed one.
        try {
            retriever.release();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Tags that could not be read are reported as nulls, so the activity still opens its dialog
     * with the playlist data.
     */
    static void report(Listener listener, String[] tags)
    {
        // With no listener attached, nothing is reported and the tags are dropped.
        if (listener != null) {
            if (tags == null) {
                listener.onMetadataLoaded(null, null, null, null);
            } else {
                // A non-null array must hold at least four entries in the order readTags builds.
                listener.onMetadataLoaded(tags[0], tags[1], tags[2], tags[3]);
            }
        }
    }
}
