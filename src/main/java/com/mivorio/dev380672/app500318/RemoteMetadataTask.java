/*
 * Opens the first URL given to doInBackground with a MediaMetadataRetriever, reads its tags
 * through MetadataTask's readTags and releases the retriever on every path; onPostExecute hands
 * the result and the listener to report.
 */
package com.mivorio.dev380672.app500318;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the tags of a web track from the URL it is executed with.
 */
public class RemoteMetadataTask extends MetadataTask<String, String[]> {
    private final Listener listener;

    public RemoteMetadataTask(Listener listener)
    {
        this.listener = listener;
    }

    @Override
    protected String[] doInBackground(String... params)
    {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // A network source needs the form with request headers.
            retriever.setDataSource(params[0], new HashMap<String, String>());
            return readTags(retriever);
        } catch (RuntimeException e) {
            e.printStackTrace();
            // A source that cannot be opened or read yields null, and that null still goes to
            // report.
            return null;
        } finally {
            release(retriever);
        }
    }

    @Override
    protected void onPostExecute(String[] tags)
    {
        report(listener, tags);
    }
}
