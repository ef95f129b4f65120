package com.mivorio.dev476632.app478960;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collection;

/**
 * Requests run one at a time on a worker thread, but cancel intents arrive in onStartCommand on
 * the main thread, hence the volatile fields shared between the two.
 */
public class FileDownloader extends IntentService {

    private static final String ACTION_DOWNLOADING = "com.mivorio.dev476632.app478960.FileDownloader.broadcast.DOWNLOADING";
    private static final String ACTION_DOWNLOADED = "com.mivorio.dev476632.app478960.FileDownloader.broadcast.DOWNLOADED";
    private static final String ACTION_CANCELLED = "com.mivorio.dev476632.app478960.FileDownloader.broadcast.CANCELLED";
    private static final String ACTION_ERROR = "com.mivorio.dev476632.app478960.FileDownloader.broadcast.ERROR";
    private static final String ACTION_PROGRESS = "com.mivorio.dev476632.app478960.FileDownloader.broadcast.PROGRESS";
    private static final String ACTION_CANCEL = "com.mivorio.dev476632.app478960.FileDownloader.action.CANCEL";

    private static final String EXTRA_FROM_URI = "com.mivorio.dev476632.app478960.extra.FROM_URI";
    private static final String EXTRA_TO_PATH = "com.mivorio.dev476632.app478960.extra.TO_PATH";
    private static final String EXTRA_ERROR_MESSAGE = "com.mivorio.dev476632.app478960.extra.ERROR_MESSAGE";
    private static final String EXTRA_TIMESTAMP = "com.mivorio.dev476632.app478960.extra.TIMESTAMP";
    private static final String EXTRA_ACCEPT_HEADER = "com.mivorio.dev476632.app478960.extra.ACCEPT_HEADER";
    private static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.mivorio.dev476632.app478960.extra.UNACCEPTABLE_MIME_TYPES";
    private static final String EXTRA_OVERWRITE = "com.mivorio.dev476632.app478960.extra.OVERWRITE";
    private static final String EXTRA_PROGRESS_BYTES = "com.mivorio.dev476632.app478960.extra.PROGRESS_BYTES";
    private static final String EXTRA_TOTAL_BYTES = "com.mivorio.dev476632.app478960.extra.TOTAL_BYTES";

    /** The uri. */
    private volatile String uri;

    /** The timestamp. */
    private volatile long timestamp;

    /** The is cancelled. */
    private volatile boolean cancelled;

    /** The local broadcast manager. */
    LocalBroadcastManager broadcaster;

    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * Download file.
     *
     * @param uri                    the uri
     * @param toPath                 the to path
     * @param acceptHeader           the accept header
     * @param unacceptableMimeTypes  the unacceptable mime types
     * @param overwrite              the overwrite
     * @param initialIntent            the intent
     * @return the file
     */
    private File downloadFile(String uri, String toPath, String acceptHeader, Collection<String> unacceptableMimeTypes,
            boolean overwrite, Intent initialIntent) {
        File file = null;
        if (uri != null && toPath != null) {
            file = new File(toPath);
            if (file.isDirectory()) {
                String name = URLUtil.guessFileName(uri, null, null);
                if (name == null) {
                    // Thrown before the try, so this is not turned into an error broadcast.
                    throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
                } else {
                    file = new File(file, name);
                }
            }

            // An existing file is returned without a download or a DOWNLOADING broadcast, and the
            // caller then reports it as DOWNLOADED.
            if (!overwrite && file.exists()) {
                return file;
            }

            // keep Wi-Fi awake so the download can continue while the screen is off
            WifiManager wm = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            WifiManager.WifiLock wifiLock = wm.createWifiLock(WifiManager.WIFI_MODE_FULL, "Mivorio-FileDownloader");
            try {
                if (wifiLock != null) {
                    // Not reference counted, so the single release in finally frees the lock
                    // however often it was acquired.
                    wifiLock.setReferenceCounted(false);
                    try {
                        wifiLock.acquire();
                    } catch (UnsupportedOperationException e) {
                        e.printStackTrace();
                    }
                }

                // tell listeners that the download is starting
                {
                    Intent intent = new Intent();
                    intent.setAction(ACTION_DOWNLOADING);
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    if (initialIntent != null) {
                        // The caller's extras are copied so listeners can match this broadcast to
                        // the request; FROM_URI and TO_PATH then overwrite them, and TO_PATH
                        // becomes the resolved file path.
                        intent.putExtras(initialIntent.getExtras());
                    }
                    intent.putExtra(EXTRA_FROM_URI, uri);
                    intent.putExtra(EXTRA_TO_PATH, file.getAbsolutePath());
                    broadcaster.sendBroadcast(intent);
                }

                // Stored in a field so that onStartCommand and onDestroy can flag it; it gets its
                // own copy of the request intent.
                progressListener = new ProgressListener(uri, new Intent(initialIntent));
                if (uri == null) {
                    throw new IllegalArgumentException("spec cannot be null");
                }
                HttpURLConnection conn = HttpUtils.openConnection(
                        uri, acceptHeader, null, 30000, 60000);
                if (conn != null) {
                    if (unacceptableMimeTypes != null && HttpUtils.hasUnacceptableContentType(
                            conn, unacceptableMimeTypes)) {
                        // FileNotFoundException is an IOException, so it ends in the catch below
                        // as an error broadcast and a null result.
                        conn.disconnect();
                        throw new FileNotFoundException("Unacceptable content-type.");
                    }
                    HttpUtils.download(conn, file,
                            progressListener);
                }
            } catch (IOException ex) {
                ex.printStackTrace();
                broadcastError(uri, ex.getMessage(), initialIntent);
                file = null;
            } finally {
                if (wifiLock != null && wifiLock.isHeld()) {
                    wifiLock.release();
                }
            }
        }
        return file;
    }

    /**
     * Broadcast cancelled.
     *
     * @param fromUri       the from uri
     * @param initialIntent
     */
    private void broadcastCancelled(String fromUri, Intent initialIntent) {
        Intent intent = new Intent();
        intent.setAction(ACTION_CANCELLED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (initialIntent != null) {
            intent.putExtras(initialIntent.getExtras());
        }
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        broadcaster.sendBroadcast(intent);
    }

    /**
     * Broadcast error.
     *
     * @param fromUri       the from uri
     * @param msg           the msg
     * @param initialIntent
     */
    private void broadcastError(String fromUri, String msg, Intent initialIntent) {
        Intent intent = new Intent();
        intent.setAction(ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (initialIntent != null) {
            intent.putExtras(initialIntent.getExtras());
        }
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_ERROR_MESSAGE, msg);
        broadcaster.sendBroadcast(intent);
    }

    /**
     * This method is invoked on the worker thread with a request to process.
     * Only one Intent is processed at a time, but the processing happens on a
     * worker thread that runs independently from other application logic.
     * So, if this code takes a long time, it will hold up other requests to
     * the same IntentService, but it will not hold up anything else.
     * When all requests have been handled, the IntentService stops itself,
     * so you should not call {@link #stopSelf}.
     *
     * @param intent The value passed to {@link Context#startService(Intent)}.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        // A cancel is handled in onStartCommand and reaches this queue only so that the service
        // still stops in turn; it is no download request.
        if (ACTION_CANCEL.equals(intent.getAction())) {
            return;
        }
        // Kept in fields so that onStartCommand can match a cancel request against the download in
        // progress.
        uri = intent.getStringExtra(EXTRA_FROM_URI);
        timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
        String toPath = intent.getStringExtra(EXTRA_TO_PATH);
        String acceptHeader = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
        ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra(
                EXTRA_UNACCEPTABLE_MIME_TYPES);
        // Without the extra, existing files are replaced.
        boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, true);
        if (uri != null && toPath != null) {
            File file = downloadFile(uri, toPath, acceptHeader, unacceptableMimeTypes, overwrite, intent);
            // Checked before the file, so a cancelled download never reports DOWNLOADED; with a
            // null file and no cancel, the error was already broadcast in downloadFile.
            if (cancelled) {
                // onStartCommand also broadcasts CANCELLED, so listeners may see it twice for one
                // cancel.
                broadcastCancelled(uri, intent);
            } else if (file != null) {
                String fromUri = uri;
                String path = file.getAbsolutePath();
                Intent localIntent = new Intent();
                localIntent.setAction(ACTION_DOWNLOADED);
                localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                if (intent != null) {
                    localIntent.putExtras(intent.getExtras());
                }
                localIntent.putExtra(EXTRA_FROM_URI, fromUri);
                localIntent.putExtra(EXTRA_TO_PATH, path);
                broadcaster.sendBroadcast(localIntent);
            }
        } else {
            broadcastError(uri, getString(R.string.error_invalid_parameters), intent);
        }
    }

    /**
     * Called when the service is being created.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Called by the system to notify a Service that it is no longer used and is being removed.  The
     * service should clean up any resources it holds (threads, registered
     * receivers, etc) at this point.  Upon return, there will be no more calls
     * in to this Service object and it is effectively dead.  Do not call this method directly.
     */
    @Override
    public void onDestroy() {
        // Flags both the service and the listener so a running download sees the cancel at its
        // next progress report.
        cancelled = true;
        if (progressListener != null) {
            progressListener.cancelled = true;
        }

        super.onDestroy();
    }

    /**
     * Called by the system each time a client starts the service; handles cancel requests.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (action != null && action.equals(ACTION_CANCEL)) {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                long timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
                // A zero timestamp on either side means unset and always passes; otherwise the
                // cancel must not be older than the running request, e.g. running 1000, cancel 900
                // is ignored, cancel 1000 is accepted.
                boolean doCancel = timestamp == 0 || this.timestamp == 0
                        || timestamp >= this.timestamp;
                //noinspection ConstantConditions
                if (fromUri == null || fromUri.length() > 0 && fromUri.equals(this.uri)
                        && doCancel) {
                    cancelled = true;
                    //noinspection ConstantConditions
                    if (progressListener != null) {
                        progressListener.cancelled = true;
                    }
                    broadcastCancelled(uri, intent);
                    // Stopping the service also reaches onDestroy, which sets the same flags.
                    stopSelf();
                }
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /** The progress listener. */
    ProgressListener progressListener;

    /**
     * Broadcasts download progress and reports whether the download was cancelled.
     */
    final class ProgressListener implements HttpUtils.DownloadListener {

        /** The from uri. */
        private String fromUri;

        /** The intent. */
        private Intent intent;

        /** The is cancelled. */
        volatile boolean cancelled;

        /** The total bytes. */
        private long totalBytes;

        /**
         * Instantiates a new progress listener.
         *
         * @param fromUri the from uri
         * @param intent  the intent
         */
        ProgressListener(String fromUri, Intent intent) {
            super();
            this.fromUri = fromUri;
            this.intent = intent;
        }

        /**
         * Bytes between progress reports: 5% of the total, at least 2 MiB.
         *
         * @return the int
         */
        @Override
        public final int getProgressInterval() {
            // E.g. 100 MiB total gives 5 MiB, 10 MiB gives 2 MiB, and an unknown total of 0 gives
            // 2 MiB; the int cast saturates, so very large totals yield Integer.MAX_VALUE.
            return Math.max((int) (0.05D * totalBytes), 2097152);
        }

        /**
         * Progress.
         *
         * @param progress the progress
         * @return true, if cancelled
         */
        @Override
        public final boolean onProgress(long progress) {
            // No progress is broadcast after a cancel; the flag is returned so the caller can
            // stop.
            if (!cancelled) {
                broadcastProgress(fromUri, progress, totalBytes,
                        intent);
            }

            return cancelled;
        }

        /**
         * File length.
         *
         * @param length the length
         */
        @Override
        public final void setTotalBytes(long length) {
            // If this is never called, reports carry a total of 0 and the interval stays at 2 MiB.
            totalBytes = length;
        }
    }

    /**
     * Broadcast progress.
     *
     * @param fromUri       the from uri
     * @param progress      the progress
     * @param totalBytes    the total bytes
     * @param initialIntent
     */
    private void broadcastProgress(String fromUri, long progress, long totalBytes,
            Intent initialIntent) {
        Intent intent = new Intent();
        intent.setAction(ACTION_PROGRESS);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (initialIntent != null) {
            intent.putExtras(initialIntent.getExtras());
        }
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_PROGRESS_BYTES, progress);
        intent.putExtra(EXTRA_TOTAL_BYTES, totalBytes);
        broadcaster.sendBroadcast(intent);
    }
}
