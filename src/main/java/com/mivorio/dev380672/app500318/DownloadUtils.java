/*
 * Streams an HTTP answer into a file and reports progress through a caller-supplied Callback. The
 * order of steps is fixed: connect, check the content type, tell the callback the total, read the
 * interval, then copy while reporting. Nested finally blocks close the file, the input stream and
 * the connection in reverse order of opening. An incomplete file is deleted on every exit path.
 */
package com.mivorio.dev380672.app500318;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;
import java.util.Locale;

public class DownloadUtils {
    public interface Callback {
        /**
         * Bytes between two onProgress calls. It is read once the total is known.
         */
        int getProgressInterval();

        /**
         * The length the server announced, 0 when it announced none.
         */
        void setTotalBytes(long totalBytes);

        /**
         * Returning true stops the download.
         */
        boolean onProgress(long progressBytes);
    }

    /**
     * Downloads url into the file to, reporting progress every getProgressInterval() bytes and at
     * the end. An answer whose MIME type is listed as unacceptable, or an error status, throws
     * IOException before the file is opened. A file left incomplete, by a failure or by the
     * callback stopping the download, is deleted.
     */
    public static void download(String url, File to, String acceptHeader,
                                Collection<String> unacceptableMimeTypes, Callback callback) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            if (acceptHeader != null) {
                // The header has to be set before getInputStream, because that call sends the
                // request.
                connection.setRequestProperty("Accept", acceptHeader);
            }
            InputStream in = connection.getInputStream();
            try {
                String contentType = connection.getContentType();
                if (contentType != null && unacceptableMimeTypes != null) {
                    // Only the part before any parameters is compared, in lower case. For example,
                    // "Audio/MPEG; charset=x" becomes "audio/mpeg", so entries in
                    // unacceptableMimeTypes must be lower case to match.
                    String mimeType = contentType.split(";")[0].trim().toLowerCase(Locale.US);
                    if (unacceptableMimeTypes.contains(mimeType)) {
                        throw new IOException("Unacceptable content type " + mimeType + " from " + url);
                    }
                }
                // getContentLength gives -1 when the length is unknown, and max turns that into
                // the 0 the callback expects.
                callback.setTotalBytes(Math.max(connection.getContentLength(), 0));
                // An interval of 0 or less makes the check below true after every read, so every
                // chunk is reported.
                int interval = callback.getProgressInterval();
                boolean complete = false;
                // The file is opened only after the type check, so a rejected answer never creates
                // or truncates it.
                OutputStream out = new FileOutputStream(to);
                try {
                    byte[] buffer = new byte[8192];
                    long progressBytes = 0;
                    long reportedBytes = 0;
                    boolean stopped = false;
                    int count;
                    while (!stopped && (count = in.read(buffer)) != -1) {
                        out.write(buffer, 0, count);
                        progressBytes += count;
                        // With 8192-byte reads and an interval of 65536, a report comes after
                        // every eight full reads. Reads can return fewer bytes, so reports fall at
                        // the first total at least 65536 past the previous report.
                        if (progressBytes - reportedBytes >= interval) {
                            reportedBytes = progressBytes;
                            stopped = callback.onProgress(progressBytes);
                        }
                    }
                    // The end is reported too, so a download asked to stop after the last report
                    // is not kept as complete.
                    if (!stopped && progressBytes != reportedBytes) {
                        stopped = callback.onProgress(progressBytes);
                    }
                    // complete stays false if any read, write or callback throws, so the finally
                    // block below deletes the partial file.
                    complete = !stopped;
                } finally {
                    out.close();
                    if (!complete) {
                        to.delete();
                    }
                }
            } finally {
                in.close();
            }
        } finally {
            connection.disconnect();
        }
    }
}
