/*
 * Immutable value holder filled by ShoutcastInfoTask.parse; a null song title is stored as "", so
 * getSongTitle never returns null.
 */
package com.mivorio.dev380672.app500318;

/**
 * A stream server's status as its SHOUTcast v1 status page (/7.html) gives it. status is 0 when
 * the server has no source (offline) and 1 when it streams; bitrate is in kbit/s.
 */
public class ShoutcastInfo {
    /**
     * A parsed page of all zeros with an empty title is a different instance, so only comparing
     * with empty() by == tells a failed read from a real offline reading.
     */
    private static final ShoutcastInfo EMPTY = new ShoutcastInfo(0, 0, 0, 0, 0, 0, "");

    public final int status;
    public final int currentListeners;
    public final int uniqueListeners;
    public final int peakListeners;
    public final int maxListeners;
    public final int bitrate;
    private final String songTitle;

    public ShoutcastInfo(int status, int currentListeners, int uniqueListeners, int peakListeners,
                         int maxListeners, int bitrate, String songTitle)
    {
        this.status = status;
        this.currentListeners = currentListeners;
        this.uniqueListeners = uniqueListeners;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.bitrate = bitrate;
        this.songTitle = songTitle != null ? songTitle : "";
    }

    /**
     * The one instance that stands for "no status could be read"; callers compare with ==.
     */
    public static ShoutcastInfo empty()
    {
        return EMPTY;
    }

    public String getSongTitle()
    {
        return songTitle;
    }
}
