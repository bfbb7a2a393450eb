/*
 * Downloads one URI per request into a path on the IntentService worker thread, while CANCEL
 * requests are recorded on the main thread in onStartCommand and matched by timestamp. A request
 * cancelled before it starts gets only CANCELLED; otherwise it broadcasts DOWNLOADING, then
 * PROGRESS while reading, and ends with CANCELLED, ERROR or DOWNLOADED. The body is streamed into
 * a .part file and renamed to the target only after a complete, uncancelled read. AUTOPLAY and
 * AUTOPLAY_INTENT are passed back only with DOWNLOADED.
 */
package com.selberix.sdco;

import android.app.IntentService;
import android.app.PendingIntent;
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
 * An {@link IntentService} that downloads one URI at a time over HTTP into a file and reports
 * through LocalBroadcastManager. Every broadcast carries FROM_URI and AUDIO_CACHE_FILENAME.
 */
public class FileDownloader extends IntentService {

    /**
     * The latest CANCEL timestamp per URI, put on the main thread and read on the worker thread.
     * A download is cancelled when its own TIMESTAMP is no later than this.
     */
    private final Map<String, Long> cancelTimes = new ConcurrentHashMap<>();

    /**
     * Set in onCreate, which the platform runs before any onStartCommand or onHandleIntent.
     */
    private LocalBroadcastManager localBroadcastManager;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Cancel is handled here, not queued behind the download it stops. The running download
        // checks it before every read, a queued one before it starts.
        if (intent != null && "com.selberix.sdco.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            String fromUri = intent.getStringExtra("com.selberix.sdco.extra.FROM_URI");
            if (fromUri != null) {
                // A missing TIMESTAMP counts as 0. Each CANCEL replaces the stored time for its
                // URI, even with a smaller one, and this class never removes entries.
                cancelTimes.put(fromUri, intent.getLongExtra("com.selberix.sdco.extra.TIMESTAMP", 0));
            }
        }
        // CANCEL intents still go on to the queue; onHandleIntent drops them by their action.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Example: a cancel stamped 1000 stops requests stamped 1000 or earlier, while one stamped
     * 1001 runs; a URI never cancelled is never stopped.
     */
    private boolean isCancelled(String fromUri, long timestamp) {
        Long cancelTime = cancelTimes.get(fromUri);
        return cancelTime != null && timestamp <= cancelTime;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A download request has no action; CANCEL was handled in onStartCommand.
        if (intent == null || intent.getAction() != null) {
            return;
        }
        String fromUri = intent.getStringExtra("com.selberix.sdco.extra.FROM_URI");
        String toPath = intent.getStringExtra("com.selberix.sdco.extra.TO_PATH");
        long timestamp = intent.getLongExtra("com.selberix.sdco.extra.TIMESTAMP", 0);
        // A request that waited in the queue is checked here, so a cancel that arrived in the
        // meantime stops it before any connection is opened.
        if (isCancelled(fromUri, timestamp)) {
            localBroadcastManager.sendBroadcast(createBroadcast("CANCELLED", intent));
            return;
        }
        Intent downloading = createBroadcast("DOWNLOADING", intent);
        downloading.putExtra("com.selberix.sdco.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(downloading);

        boolean overwrite = intent.getBooleanExtra("com.selberix.sdco.extra.OVERWRITE", false);
        ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra("com.selberix.sdco.extra.UNACCEPTABLE_MIME_TYPES");
        String acceptHeader = intent.getStringExtra("com.selberix.sdco.extra.ACCEPT_HEADER");
        File toFile = new File(toPath);
        File partFile = null;
        HttpURLConnection connection = null;
        boolean cancelled = false;
        String error = null;
        try {
            connection = (HttpURLConnection) new URL(fromUri).openConnection();
            if (acceptHeader != null) {
                connection.setRequestProperty("Accept", acceptHeader);
            }
            int code = connection.getResponseCode();
            String type = connection.getContentType();
            // Keeps only the media type, lower-cased, e.g. Audio/MPEG; charset=x becomes
            // audio/mpeg; no header gives an empty type.
            type = type != null ? type.split(";")[0].trim().toLowerCase(Locale.ROOT) : "";
            // Any code other than 200, including 206, becomes an error naming the code, the
            // message and the URI.
            if (code != HttpURLConnection.HTTP_OK) {
                error = "HTTP " + code + " " + connection.getResponseMessage() + ": " + fromUri;
            } else if (unacceptableMimeTypes != null && unacceptableMimeTypes.contains(type)) {
                error = "Unacceptable MIME type " + type + ": " + fromUri;
            } else {
                // The body goes to a file beside toPath, renamed to it only when complete.
                long total = connection.getContentLength();
                partFile = new File(toPath + ".part");
                InputStream in = connection.getInputStream();
                OutputStream out = new FileOutputStream(partFile);
                try {
                    byte[] buffer = new byte[8192];
                    long bytes = 0;
                    // Starting at 0 makes the first chunk always report progress.
                    long progressTime = 0;
                    int count;
                    // cancelled is assigned before each read, so a cancel stops the loop at the
                    // next chunk and stays true for the checks below; end of stream leaves it
                    // false.
                    while (!(cancelled = isCancelled(fromUri, timestamp)) && (count = in.read(buffer)) >= 0) {
                        out.write(buffer, 0, count);
                        bytes += count;
                        // Progress is reported at most twice a second.
                        long now = System.currentTimeMillis();
                        if (now - progressTime >= 500) {
                            progressTime = now;
                            Intent progress = createBroadcast("PROGRESS", intent);
                            progress.putExtra("com.selberix.sdco.extra.PROGRESS_BYTES", bytes);
                            progress.putExtra("com.selberix.sdco.extra.TOTAL_BYTES", total);
                            progress.putExtra("com.selberix.sdco.extra.TO_PATH", toPath);
                            localBroadcastManager.sendBroadcast(progress);
                        }
                    }
                } finally {
                    // out closes before in; an exception from closing still reaches the catch
                    // below.
                    out.close();
                    in.close();
                }
                // Without OVERWRITE an existing file is never replaced.
                if (!cancelled) {
                    // Checked after the body is read, so an existing target without OVERWRITE
                    // still costs the full download.
                    if (!overwrite && toFile.exists()) {
                        error = "File already exists: " + toPath;
                    } else if (!partFile.renameTo(toFile)) {
                        error = "Unable to write " + toPath;
                    }
                }
            }
        } catch (IOException e) {
            // The error text is the exception's toString, its class name and message.
            error = String.valueOf(e);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
            // After a successful rename the temporary file is gone already.
            if (partFile != null) {
                partFile.delete();
            }
        }

        // Cancellation is reported ahead of any error, and no .part file remains either way.
        if (cancelled) {
            localBroadcastManager.sendBroadcast(createBroadcast("CANCELLED", intent));
        } else if (error != null) {
            Intent errorIntent = createBroadcast("ERROR", intent);
            errorIntent.putExtra("com.selberix.sdco.extra.ERROR_MESSAGE", error);
            localBroadcastManager.sendBroadcast(errorIntent);
        } else {
            Intent downloaded = createBroadcast("DOWNLOADED", intent);
            downloaded.putExtra("com.selberix.sdco.extra.TO_PATH", toPath);
            downloaded.putExtra("com.selberix.sdco.extra.AUTOPLAY", intent.getBooleanExtra("com.selberix.sdco.extra.AUTOPLAY", false));
            // The cast picks the typed putExtra; a missing extra passes null along.
            downloaded.putExtra("com.selberix.sdco.extra.AUTOPLAY_INTENT", (PendingIntent) intent.getParcelableExtra("com.selberix.sdco.extra.AUTOPLAY_INTENT"));
            localBroadcastManager.sendBroadcast(downloaded);
        }
    }

    /**
     * The action is the fixed prefix plus name, e.g. ERROR gives the prefix followed by ERROR;
     * CATEGORY_DEFAULT is added to each.
     */
    private Intent createBroadcast(String name, Intent request) {
        Intent intent = new Intent("com.selberix.sdco.FileDownloader.broadcast." + name);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.selberix.sdco.extra.FROM_URI", request.getStringExtra("com.selberix.sdco.extra.FROM_URI"));
        intent.putExtra("com.selberix.sdco.extra.AUDIO_CACHE_FILENAME", request.getStringExtra("com.selberix.sdco.extra.AUDIO_CACHE_FILENAME"));
        return intent;
    }
}
