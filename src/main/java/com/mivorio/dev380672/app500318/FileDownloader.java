/*
 * Runs file downloads one intent at a time on the IntentService worker thread and reports each
 * stage through local broadcasts that carry the starting intent's extras. onHandleIntent reads the
 * URL, destination, Accept header, rejected MIME types and overwrite flag, then downloadFile
 * resolves the target file, holds a Wi-Fi lock and hands the transfer to DownloadUtils with a
 * ProgressListener. Cancel requests arrive through onStartCommand on the main thread, which sets
 * the volatile cancelled flags that the worker and the listener read.
 */
package com.mivorio.dev380672.app500318;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

public class FileDownloader extends IntentService {
    /**
     * Written by the worker thread in onHandleIntent and read by onStartCommand on the main
     * thread, so a cancel can be matched against the download in progress.
     */
    private volatile String downloadUrl;
    private volatile long timestamp;
    /**
     * Set by a matching cancel or by onDestroy, and checked after downloadFile returns to choose a
     * CANCELLED broadcast over DOWNLOADED.
     */
    private volatile boolean cancelled;

    LocalBroadcastManager broadcastManager;
    /**
     * Replaced for each download; its cancelled flag is what onProgress returns to DownloadUtils.
     */
    volatile ProgressListener progressListener;

    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * Returns the written file, the existing file when overwrite is false, or null when an input
     * is null or an IOException occurs. It throws IllegalArgumentException when a directory is
     * given and no file name can be guessed.
     */
    private File downloadFile(String downloadUrl, String outFilePath, String acceptHeader,
                              Collection<String> unacceptableMimeTypes, boolean overwrite,
                              Intent sourceIntent) {
        if ((downloadUrl == null) || (outFilePath == null)) return null;

        File outFile = new File(outFilePath);
        // A directory destination gets a name derived from the URL: for example, a URL ending in
        // /files/report.pdf with the directory /sdcard/Download gives /sdcard/Download/report.pdf.
        if (outFile.isDirectory()) {
            String suggestedFileName = URLUtil.guessFileName(downloadUrl, null, null);
            if (suggestedFileName == null) {
                throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
            }

            outFile = new File(outFile, suggestedFileName);
        }

        // No DOWNLOADING or progress broadcast is sent here. onHandleIntent still reports
        // DOWNLOADED with the existing path.
        if (!overwrite && (outFile.exists())) return outFile;

        // Keep the Wi-Fi radio awake while downloading
        WifiManager wifi = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiManager.WifiLock wifiLock = wifi.createWifiLock(WifiManager.WIFI_MODE_FULL, "Mivorio-FileDownloader");
        try {
            if (wifiLock != null) {
                // Without reference counting, the single release in finally frees the lock however
                // many times it was acquired.
                wifiLock.setReferenceCounted(false);
                try {
                    wifiLock.acquire();
                } catch (UnsupportedOperationException uoe) {
                    // Log error, but wifi lock should not in any way gate download attempt
                    uoe.printStackTrace();
                }
            }

            String destinationPath = outFile.getAbsolutePath();
            broadcastDownloading(downloadUrl, destinationPath, sourceIntent);

            // The listener gets its own copy of the request intent for use in its progress
            // broadcasts.
            progressListener = new ProgressListener(downloadUrl, new Intent(sourceIntent));
            DownloadUtils.download(downloadUrl, outFile, acceptHeader, unacceptableMimeTypes, progressListener);
        } catch (IOException e) {
            // Report error
            e.printStackTrace();
            broadcastError(downloadUrl, e.getMessage(), sourceIntent);
            // A null result keeps onHandleIntent from sending a DOWNLOADED broadcast after the
            // error broadcast.
            outFile = null;
        } finally {
            // This runs however the try block exits, so the lock is not left held after a failed
            // download.
            if ((wifiLock != null) && (wifiLock.isHeld())) {
                wifiLock.release();
            }
        }

        return outFile;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Marks the current download as cancelled so its listener stops sending progress and
        // returns true to DownloadUtils.
        cancelled = true;
        if (progressListener != null) {
            progressListener.cancelled = true;
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Cancel requests are handled in onStartCommand
        if ("com.mivorio.dev380672.app500318.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            return;
        }
        // The timestamp defaults to 0 when absent, which turns off the timestamp check in
        // onStartCommand. Overwrite defaults to true.
        downloadUrl = intent.getStringExtra("com.mivorio.dev380672.app500318.extra.FROM_URI");
        timestamp = intent.getLongExtra("com.mivorio.dev380672.app500318.extra.TIMESTAMP", 0);
        String outFilePath = intent.getStringExtra("com.mivorio.dev380672.app500318.extra.TO_PATH");
        String acceptHeader = intent.getStringExtra("com.mivorio.dev380672.app500318.extra.ACCEPT_HEADER");
        ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra(
                "com.mivorio.dev380672.app500318.extra.UNACCEPTABLE_MIME_TYPES");
        boolean overwrite = intent.getBooleanExtra("com.mivorio.dev380672.app500318.extra.OVERWRITE", true);

        if ((downloadUrl == null) || (outFilePath == null)) {
            broadcastError(downloadUrl, getString(R.string.error_invalid_parameters), intent);
            return;
        }

        File downloadedFile = downloadFile(downloadUrl, outFilePath, acceptHeader,
                unacceptableMimeTypes, overwrite, intent);

        // If download was cancelled, report the cancellation instead
        if (cancelled) {
            // Cancellation wins even if the file finished downloading, so the caller gets
            // CANCELLED and not DOWNLOADED.
            broadcastCancelled(downloadUrl, intent);
            return;
        }

        // If file was successfully downloaded
        if (downloadedFile != null) {
            broadcastDownloaded(downloadUrl, downloadedFile.getAbsolutePath(), intent);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This method is invoked on the main thread before the above onHandleIntent(Intent intent)
        if (intent != null) {
            String action = intent.getAction();
            if ((action != null) && action.equals("com.mivorio.dev380672.app500318.FileDownloader.action.CANCEL")) {
                String fromUri = intent.getStringExtra("com.mivorio.dev380672.app500318.extra.FROM_URI");
                long intentTimestamp = intent.getLongExtra("com.mivorio.dev380672.app500318.extra.TIMESTAMP", 0);
                // Timestamps are compared only when both are nonzero. For example, a cancel
                // stamped 100 against a download stamped 200 is stale and ignored, while one
                // stamped 200, 300 or 0 is accepted.
                boolean checkTimestamps = !((intentTimestamp == 0) || (timestamp == 0));
                boolean cancelIntentValid = !checkTimestamps || !(intentTimestamp < timestamp);
                // A cancel without FROM_URI stops whatever is running. One with FROM_URI must be
                // nonempty, equal the current URL and pass the timestamp check; otherwise it is
                // only queued, and onHandleIntent discards it.
                if ((fromUri != null) && ((fromUri.length() == 0) || !fromUri.equals(downloadUrl)
                        || !cancelIntentValid)) return super.onStartCommand(intent, flags, startId);

                // Attempt to cancel download
                cancelled = true;
                if (progressListener != null) {
                    progressListener.cancelled = true;
                }
                broadcastCancelled(downloadUrl, intent);
                // Stopping the service leads to onDestroy, which sets the same flags again.
                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * The source intent's extras are copied first, so FROM_URI and TO_PATH overwrite any values of
     * the same name.
     */
    private void broadcastDownloaded(String fromUri, String destinationPath, Intent sourceIntent) {
        // Prepare intent which is triggered if the download is complete
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev380672.app500318.FileDownloader.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (sourceIntent != null) {
            intent.putExtras(sourceIntent.getExtras());
        }
        intent.putExtra("com.mivorio.dev380672.app500318.extra.FROM_URI", fromUri);
        intent.putExtra("com.mivorio.dev380672.app500318.extra.TO_PATH", destinationPath);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastDownloading(String fromUri, String destinationPath, Intent sourceIntent) {
        // Prepare intent which is triggered when the download starts
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev380672.app500318.FileDownloader.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (sourceIntent != null) {
            intent.putExtras(sourceIntent.getExtras());
        }
        intent.putExtra("com.mivorio.dev380672.app500318.extra.FROM_URI", fromUri);
        intent.putExtra("com.mivorio.dev380672.app500318.extra.TO_PATH", destinationPath);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastError(String fromUri, String errorMessage, Intent sourceIntent) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev380672.app500318.FileDownloader.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (sourceIntent != null) {
            intent.putExtras(sourceIntent.getExtras());
        }
        intent.putExtra("com.mivorio.dev380672.app500318.extra.FROM_URI", fromUri);
        intent.putExtra("com.mivorio.dev380672.app500318.extra.ERROR_MESSAGE", errorMessage);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * The CANCELLED broadcast carries FROM_URI but no TO_PATH, unlike DOWNLOADED and DOWNLOADING.
     */
    private void broadcastCancelled(String fromUri, Intent sourceIntent) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev380672.app500318.FileDownloader.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (sourceIntent != null && sourceIntent.getExtras() != null) {
            intent.putExtras(sourceIntent.getExtras());
        }
        intent.putExtra("com.mivorio.dev380672.app500318.extra.FROM_URI", fromUri);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Broadcasts PROGRESS intents for one download and reports cancellation back to DownloadUtils
     * through onProgress's return value.
     */
    private final class ProgressListener implements DownloadUtils.Callback {
        private long totalBytes;
        private String fromUri;
        volatile boolean cancelled;
        private Intent sourceIntent;

        ProgressListener(String fromUri, Intent sourceIntent) {
            this.fromUri = fromUri;
            this.sourceIntent = sourceIntent;
        }

        // Bytes between progress reports: 5% of the total, at least 2 MiB
        @Override
        public final int getProgressInterval() {
            // For example, a 100 MiB total gives 5 MiB, a 10 MiB total gives 0.5 MiB and is raised
            // to the 2 MiB floor, and an unset total of 0 also gives 2 MiB.
            return Math.max((int)(0.05 * totalBytes), 2 * 1024 * 1024);
        }

        @Override
        public final void setTotalBytes(long totalBytes) {
            this.totalBytes = totalBytes;
        }

        @Override
        public final boolean onProgress(long progressBytes) {
            // Once cancelled, no further progress is broadcast, and true is returned on every
            // call.
            if (!cancelled) {
                // Prepare intent which is triggered while downloading
                Intent intent = new Intent();
                intent.setAction("com.mivorio.dev380672.app500318.FileDownloader.broadcast.PROGRESS");
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                if (sourceIntent != null) {
                    intent.putExtras(sourceIntent.getExtras());
                }

                intent.putExtra("com.mivorio.dev380672.app500318.extra.FROM_URI", fromUri);
                intent.putExtra("com.mivorio.dev380672.app500318.extra.PROGRESS_BYTES", progressBytes);
                intent.putExtra("com.mivorio.dev380672.app500318.extra.TOTAL_BYTES", totalBytes);

                broadcastManager.sendBroadcast(intent);
            }

            return cancelled;
        }
    }

}
