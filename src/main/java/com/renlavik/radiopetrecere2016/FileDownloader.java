/*
 * Downloads one file per queued request on the IntentService worker thread, streaming the HTTP
 * body into the target path and sending local broadcasts that copy the request's extras.
 * Cancellation goes through a static set of source URIs: onStartCommand adds a URI as soon as a
 * CANCEL intent arrives, the download checks and removes it before connecting and before each
 * write, and the CANCEL intent, when its turn in the queue comes, clears any leftover entry. Only
 * intents with no action are download requests.
 */
package com.renlavik.radiopetrecere2016;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Downloads FROM_URI to TO_PATH, broadcasting DOWNLOADING, PROGRESS, then DOWNLOADED, CANCELLED or
 * ERROR. Each broadcast carries the request's extras, so its owner can match it. A CANCEL intent
 * for a URI stops that download.
 */
public class FileDownloader extends IntentService {
    private static final String PREFIX = "com.renlavik.radiopetrecere2016.FileDownloader.";
    /**
     * Synchronized because onStartCommand adds on the main thread while the worker thread removes.
     */
    private static final Set<String> cancelled = Collections.synchronizedSet(new HashSet<String>());

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && (PREFIX + "action.CANCEL").equals(intent.getAction())) {
            // Added here, not in onHandleIntent, so a cancel takes effect before the requests
            // queued ahead of it are handled.
            cancelled.add(intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI));
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null || intent.getAction() != null) {
            if (intent != null && (PREFIX + "action.CANCEL").equals(intent.getAction())) {
                // By now every request queued before this cancel has run, so a leftover entry is
                // dropped and cannot cancel a later download of the same URI.
                cancelled.remove(intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI));
            }
            return;
        }
        String fromUri = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
        File target = new File(intent.getStringExtra(AudioCacheService.EXTRA_TO_PATH));
        // A request cancelled while still queued ends without connecting.
        if (cancelled.remove(fromUri)) {
            broadcast(intent, "CANCELLED", null);
            return;
        }
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(fromUri).openConnection();
            String accept = intent.getStringExtra("com.renlavik.radiopetrecere2016.extra.ACCEPT_HEADER");
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            // getResponseCode sends the request, so an unreachable host or any status other than
            // 200 ends in the ERROR branch.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException(connection.getResponseCode() + " " + connection.getResponseMessage());
            }
            ArrayList<String> unacceptable = intent.getStringArrayListExtra("com.renlavik.radiopetrecere2016.extra.UNACCEPTABLE_MIME_TYPES");
            String type = connection.getContentType();
            // Only the media type before ';' is compared, e.g. "text/html; charset=UTF-8" is
            // checked as "text/html".
            if (type != null && unacceptable != null && unacceptable.contains(type.split(";")[0].trim())) {
                throw new IOException("Unacceptable content type " + type);
            }
            broadcast(intent, "DOWNLOADING", null);
            // Is -1 when the server sends no length, and receivers get that -1 as TOTAL_BYTES.
            long total = connection.getContentLength();
            long done = 0;
            byte[] buffer = new byte[16384];
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(target)) {
                for (int n; (n = in.read(buffer)) != -1; ) {
                    if (cancelled.remove(fromUri)) {
                        // Closed before delete so the partial file is released; the try block's
                        // own close then runs again on the closed stream.
                        out.close();
                        target.delete();
                        broadcast(intent, "CANCELLED", null);
                        return;
                    }
                    out.write(buffer, 0, n);
                    done += n;
                    // One PROGRESS broadcast per read of up to 16384 bytes, carrying the running
                    // byte count.
                    Intent progress = broadcastIntent(intent, "PROGRESS");
                    progress.putExtra("com.renlavik.radiopetrecere2016.extra.PROGRESS_BYTES", done);
                    progress.putExtra("com.renlavik.radiopetrecere2016.extra.TOTAL_BYTES", total);
                    LocalBroadcastManager.getInstance(this).sendBroadcast(progress);
                }
            }
            broadcast(intent, "DOWNLOADED", null);
        } catch (IOException e) {
            // Removes any partial file so a failed download leaves nothing at the target.
            target.delete();
            broadcast(intent, "ERROR", e.getMessage());
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private Intent broadcastIntent(Intent request, String name) {
        Intent broadcast = new Intent(PREFIX + "broadcast." + name);
        // A receiver's filter must list CATEGORY_DEFAULT for this intent to match it.
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtras(request);
        return broadcast;
    }

    private void broadcast(Intent request, String name, String errorMessage) {
        Intent broadcast = broadcastIntent(request, name);
        if (errorMessage != null) {
            broadcast.putExtra(AudioCacheService.EXTRA_ERROR_MESSAGE, errorMessage);
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    /**
     * Reads to the end of the stream into memory and leaves closing the stream to the caller.
     */
    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) != -1; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }
}
