/*
 * Downloads files on the single IntentService worker thread, which takes job intents in the order
 * they were started. A job is an intent with no action, carrying FROM_URI, TO_PATH, TIMESTAMP and
 * the optional OVERWRITE, ACCEPT_HEADER and UNACCEPTABLE_MIME_TYPES extras. A CANCEL intent is
 * recorded in cancelTimes on the main thread by onStartCommand. The worker polls cancelTimes
 * before the job starts, between reads and after the transfer. Every outcome is sent as a local
 * broadcast that copies the job's extras, so receivers can tell jobs apart.
 */
package com.bradavik.kamenrider.wallpapers.imdev;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Worker service that downloads FROM_URI over HTTP into TO_PATH, one job at a time, and reports
 * each job as local DOWNLOADING, PROGRESS, DOWNLOADED, CANCELLED or ERROR broadcasts carrying the
 * job's extras. PROGRESS_BYTES is the count received so far. A CANCEL for a URI stops every job for
 * it requested at or before the cancel's TIMESTAMP, whether running or still queued.
 */
public class FileDownloader extends IntentService {

    /**
     * Set in onCreate, which the service runs before any intent reaches onHandleIntent.
     */
    private LocalBroadcastManager localBroadcastManager;

    /**
     * Cancel times by URI, written on the main thread and read by the worker.
     */
    private final Map<String, Long> cancelTimes = new ConcurrentHashMap<>();

    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * Builds an action such as the broadcast prefix plus "PROGRESS" and copies every extra of the
     * job, so each report names the same FROM_URI and TO_PATH the caller sent.
     */
    private Intent result(String what, Intent forIntent) {
        Intent intent = new Intent("com.bradavik.kamenrider.wallpapers.imdev.FileDownloader.broadcast." + what);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtras(forIntent.getExtras());
        return intent;
    }

    private void sendErrorBroadcast(Intent forIntent, String msg) {
        localBroadcastManager.sendBroadcast(result("ERROR", forIntent)
                .putExtra("com.bradavik.kamenrider.wallpapers.imdev.extra.ERROR_MESSAGE", msg));
    }

    /**
     * With a cancel recorded at 1000, jobs stamped 990 or 1000 count as cancelled and a job
     * stamped 1010 does not, so a request made after the cancel still runs.
     */
    private boolean isCancelled(String uri, long timestamp) {
        Long cancelTime = cancelTimes.get(uri);
        return (cancelTime != null) && (timestamp <= cancelTime);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The worker may be busy with the very download to stop, so the cancel is noted here, on
        // the main thread, and the worker polls it.
        if ((intent != null) && "com.bradavik.kamenrider.wallpapers.imdev.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            String uri = intent.getStringExtra("com.bradavik.kamenrider.wallpapers.imdev.extra.FROM_URI");
            if (uri != null) {
                // A cancel without TIMESTAMP uses the current time and so stops every job for that
                // URI requested so far; a later cancel replaces the earlier time, and the shown
                // code never removes entries.
                cancelTimes.put(uri, intent.getLongExtra("com.bradavik.kamenrider.wallpapers.imdev.extra.TIMESTAMP",
                        System.currentTimeMillis()));
            }
        }
        // super also queues the CANCEL intent for the worker, which is why onHandleIntent ignores
        // any intent that has an action.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Jobs come without an action; a CANCEL has been dealt with in onStartCommand.
        if ((intent == null) || (intent.getAction() != null)) {
            return;
        }
        String uri = intent.getStringExtra("com.bradavik.kamenrider.wallpapers.imdev.extra.FROM_URI");
        String path = intent.getStringExtra("com.bradavik.kamenrider.wallpapers.imdev.extra.TO_PATH");
        // A job without TIMESTAMP gets 0, so any recorded cancel for its URI stops it.
        long timestamp = intent.getLongExtra("com.bradavik.kamenrider.wallpapers.imdev.extra.TIMESTAMP", 0L);
        // Checked before DOWNLOADING is sent, so a job cancelled while still queued reports only
        // CANCELLED.
        if (isCancelled(uri, timestamp)) {
            localBroadcastManager.sendBroadcast(result("CANCELLED", intent));
            return;
        }
        localBroadcastManager.sendBroadcast(result("DOWNLOADING", intent));
        File target = new File(path);
        // Without OVERWRITE a file already there is kept and counts as downloaded.
        if (target.exists() && !intent.getBooleanExtra("com.bradavik.kamenrider.wallpapers.imdev.extra.OVERWRITE", false)) {
            localBroadcastManager.sendBroadcast(result("DOWNLOADED", intent));
            return;
        }
        // The data goes to a side file that becomes the target only when complete, so the target
        // never holds part of a file.
        File part = new File(path + ".part");
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(uri).openConnection();
            // Connect waits up to 15 s and each read up to 30 s; a timeout is an IOException and
            // ends in the ERROR branch below.
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            String accept = intent.getStringExtra("com.bradavik.kamenrider.wallpapers.imdev.extra.ACCEPT_HEADER");
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            int code = connection.getResponseCode();
            // Any status outside 200 to 299, for example 404, ends the job with an ERROR that
            // carries the code and the server's message.
            if ((code < 200) || (code > 299)) {
                sendErrorBroadcast(intent, getString(R.string.download_error_http, code, connection.getResponseMessage()));
                return;
            }
            // An error or login page sent in place of the file is refused by its MIME type.
            String type = connection.getContentType();
            ArrayList<String> unacceptable = intent.getStringArrayListExtra("com.bradavik.kamenrider.wallpapers.imdev.extra.UNACCEPTABLE_MIME_TYPES");
            if ((type != null) && (unacceptable != null)) {
                // "Text/HTML; charset=UTF-8" becomes "text/html", so entries in the list must be
                // lowercase with no parameters to match.
                String mimeType = type.split(";")[0].trim().toLowerCase(Locale.US);
                if (unacceptable.contains(mimeType)) {
                    sendErrorBroadcast(intent, getString(R.string.download_error_type, mimeType));
                    return;
                }
            }
            // The total is 0 when the server does not give a length.
            long totalBytes = Math.max(connection.getContentLength(), 0);
            long bytesSoFar = 0;
            long reportedBytes = 0;
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(part);
            try {
                byte[] buffer = new byte[8192];
                int count;
                // Cancellation is checked before every read, so a cancel takes effect within one
                // buffer of at most 8192 bytes, or one read timeout.
                while (!isCancelled(uri, timestamp) && ((count = in.read(buffer)) != -1)) {
                    out.write(buffer, 0, count);
                    bytesSoFar += count;
                    // Progress goes out every 64 KiB, so the notification is not flooded.
                    if (bytesSoFar - reportedBytes >= 65536) {
                        reportedBytes = bytesSoFar;
                        localBroadcastManager.sendBroadcast(result("PROGRESS", intent)
                                .putExtra("com.bradavik.kamenrider.wallpapers.imdev.extra.PROGRESS_BYTES", bytesSoFar)
                                .putExtra("com.bradavik.kamenrider.wallpapers.imdev.extra.TOTAL_BYTES", totalBytes));
                    }
                }
            } finally {
                // The streams are closed even when a read or write throws, before the side file is
                // renamed or deleted.
                out.close();
                in.close();
            }
            // Checked again because the loop also ends on a cancel, and a cancel can arrive just
            // after the last read; either way the side file is discarded.
            if (isCancelled(uri, timestamp)) {
                part.delete();
                localBroadcastManager.sendBroadcast(result("CANCELLED", intent));
                return;
            }
            // If the rename fails, the side file is removed and the ERROR reports the target path.
            if (!part.renameTo(target)) {
                part.delete();
                sendErrorBroadcast(intent, getString(R.string.unable_to_open_file, path));
                return;
            }
            localBroadcastManager.sendBroadcast(result("DOWNLOADED", intent));
        } catch (IOException ex) {
            // Any IOException reaches this branch, including a malformed URL, a timeout and a side
            // file that cannot be opened; deleting a side file that was never created just returns
            // false.
            part.delete();
            sendErrorBroadcast(intent, ex.toString());
        } finally {
            if (connection != null) {
                // Runs on every outcome, including the early returns for bad status and refused
                // type.
                connection.disconnect();
            }
        }
    }
}
