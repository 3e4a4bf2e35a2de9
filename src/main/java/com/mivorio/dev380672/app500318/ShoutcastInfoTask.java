/*
 * Builds the status URL from the stream URL, fetches it with ten-second connect and read timeouts,
 * reads roughly the first 16 KB of the body and hands that to parse; onPostExecute passes the
 * result to the listener when one is set. Every failure on the way, whether a bad URL, a status
 * other than 200, an IOException or a line that cannot be parsed, ends in ShoutcastInfo.empty().
 */
package com.mivorio.dev380672.app500318;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads a stream server's status from its SHOUTcast v1 status page, /7.html on the stream's
 * host and port. The page's body is one line:
 * currentListeners,status,peakListeners,maxListeners,uniqueListeners,bitrate,songTitle
 * (the song title may itself hold commas). When the page cannot be read or parsed the listener
 * gets ShoutcastInfo.empty().
 */
public class ShoutcastInfoTask extends MetadataTask<String, ShoutcastInfo> {
    public interface Listener {
        void onShoutcastInfoLoaded(ShoutcastInfo info);
    }

    private static final int TIMEOUT_MILLIS = 10000;
    private static final int MAX_PAGE_BYTES = 16384;

    private final Listener listener;

    public ShoutcastInfoTask(Listener listener)
    {
        this.listener = listener;
    }

    @Override
    protected ShoutcastInfo doInBackground(String... params)
    {
        HttpURLConnection connection = null;
        try {
            // An absolute path resolved against the stream URL keeps its scheme, host and port and
            // drops the rest; a stream at path /live on port 8000 gives /7.html on the same host
            // and port 8000.
            URL statusUrl = new URL(new URL(params[0]), "/7.html");
            connection = (HttpURLConnection) statusUrl.openConnection();
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            // A SHOUTcast v1 server sends the stream itself instead of the page to non-browsers.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            // Any status other than 200 gives the empty info without reading the body.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return ShoutcastInfo.empty();
            }
            return parse(readPage(connection.getInputStream()));
        } catch (IOException e) {
            e.printStackTrace();
            return ShoutcastInfo.empty();
        } finally {
            if (connection != null) {
                // Runs on every path, including the early return for a status other than 200.
                connection.disconnect();
            }
        }
    }

    @Override
    protected void onPostExecute(ShoutcastInfo info)
    {
        if (listener != null) {
            listener.onShoutcastInfoLoaded(info);
        }
    }

    private static String readPage(InputStream in) throws IOException
    {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            byte[] buffer = new byte[1024];
            int count;
            // The size is checked before each read, so the result can exceed MAX_PAGE_BYTES by up
            // to one buffer less a byte: at most 16,384 + 1,023 = 17,407 bytes.
            while (out.size() < MAX_PAGE_BYTES && (count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
        } finally {
            in.close();
        }
        // ISO-8859-1 maps every byte to one char, so any body decodes without error.
        return out.toString("ISO-8859-1");
    }

    /**
     * The markup is dropped and the rest split into the seven fields; fewer fields or a field that
     * is not a number gives ShoutcastInfo.empty().
     */
    static ShoutcastInfo parse(String page)
    {
        // For example, "<body>3,1,10,100,7,128,Song, Title</body>" becomes "3,1,10,100,7,128,Song,
        // Title".
        String line = page.replaceAll("<[^>]*>", "").trim();
        // The limit of 7 leaves any further commas in the last field, so the title above stays
        // "Song, Title".
        String[] fields = line.split(",", 7);
        if (fields.length < 7) {
            return ShoutcastInfo.empty();
        }
        try {
            // The page's field order differs from the constructor's: field 0 is the current
            // listener count and field 1 the status, and they are swapped in the call below.
            int currentListeners = Integer.parseInt(fields[0].trim());
            int status = Integer.parseInt(fields[1].trim());
            int peakListeners = Integer.parseInt(fields[2].trim());
            int maxListeners = Integer.parseInt(fields[3].trim());
            int uniqueListeners = Integer.parseInt(fields[4].trim());
            int bitrate = Integer.parseInt(fields[5].trim());
            return new ShoutcastInfo(status, currentListeners, uniqueListeners, peakListeners, maxListeners,
                    bitrate, fields[6].trim());
        } catch (NumberFormatException e) {
            return ShoutcastInfo.empty();
        }
    }
}
