/*
 * Runs HTTP downloads as a started service and reports each request's progress and outcome through
 * local broadcasts. onStartCommand records cancels at once and hands every request to a single
 * worker thread. download() reads the response into a temporary file, checks the shared cancel map
 * between chunks, and then renames the file into place. Each task ends with stopSelf for its own
 * start id, so the service stops only after the last request received has run.
 */
package com.dralerio.sholawathabib;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Downloads FROM_URI to TO_PATH, one request at a time in the order they came. The file is
 * written to TO_PATH + ".part" and renamed when complete, so TO_PATH never holds a partial file.
 * CANCEL is handled as it arrives: it stops the running download, and downloads still queued, of
 * FROM_URI requested before its TIMESTAMP. Every broadcast carries the request's extras
 * (FROM_URI, TO_PATH, AUDIO_CACHE_FILENAME, AUTOPLAY, AUTOPLAY_INTENT, ...).
 */
public class FileDownloader extends Service {

    /**
     * One thread runs the requests one after another in arrival order, so two downloads never
     * write at once.
     */
    private final ExecutorService queue = Executors.newSingleThreadExecutor();
    /** The time of the last cancel request, by URI. */
    private final Map<String, Long> cancelTimes = new ConcurrentHashMap<>();

    @Override
    public IBinder onBind(Intent intent)
    {
        return null;
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, final int startId)
    {
        // A cancel is recorded here on the main thread before anything is queued, so a download
        // already running on the worker sees it at its next chunk.
        final boolean cancel = "com.example.sholawathabib.FileDownloader.action.CANCEL".equals(intent.getAction());
        if (cancel)
            cancelTimes.put(intent.getStringExtra("com.example.sholawathabib.extra.FROM_URI"),
                    intent.getLongExtra("com.example.sholawathabib.extra.TIMESTAMP", 0));
        // Cancels still go through the queue, as tasks that only call stopSelf, so the start ids
        // are released in order.
        queue.execute(new Runnable() {
            @Override
            public void run() {
                if (!cancel)
                    download(intent);
                // stopSelf(startId) stops the service only when no later start id has arrived, so
                // a request received meanwhile keeps it running.
                stopSelf(startId);
            }
        });
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy()
    {
        queue.shutdown();
        super.onDestroy();
    }

    private boolean isCancelled(Intent request)
    {
        Long cancelTime = cancelTimes.get(request.getStringExtra("com.example.sholawathabib.extra.FROM_URI"));
        // Example: a cancel stamped 2000 cancels that URI's requests stamped 2000 or earlier, but
        // not one stamped 2500 that arrives later. A missing stamp reads as 0, so a cancel without
        // one stops only requests that also have none.
        return cancelTime != null && cancelTime >= request.getLongExtra("com.example.sholawathabib.extra.TIMESTAMP", 0);
    }

    private void reply(Intent request, String event, String errorMessage, long position, long total)
    {
        Intent intent = new Intent("com.example.sholawathabib.FileDownloader.broadcast." + event);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The request's extras are copied first, so the three extras added below overwrite any of
        // the same name.
        intent.putExtras(request);
        intent.putExtra("com.example.sholawathabib.extra.ERROR_MESSAGE", errorMessage);
        intent.putExtra("com.example.sholawathabib.extra.PROGRESS_BYTES", position);
        intent.putExtra("com.example.sholawathabib.extra.TOTAL_BYTES", total);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    private void download(Intent request)
    {
        if (isCancelled(request)) {
            reply(request, "CANCELLED", null, 0, 0);
            return;
        }
        reply(request, "DOWNLOADING", null, 0, 0);

        File file = new File(request.getStringExtra("com.example.sholawathabib.extra.TO_PATH"));
        File temp = new File(file.getPath() + ".part");
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(request.getStringExtra("com.example.sholawathabib.extra.FROM_URI")).openConnection();
            String accept = request.getStringExtra("com.example.sholawathabib.extra.ACCEPT_HEADER");
            if (accept != null)
                connection.setRequestProperty("Accept", accept);
            // Example: 200 and 206 pass the code / 100 check, while 304 or 404 become an
            // IOException that is caught below and reported as ERROR.
            int code = connection.getResponseCode();
            if (code / 100 != 2)
                throw new IOException("HTTP " + code + " " + connection.getResponseMessage());
            String type = connection.getContentType();
            ArrayList<String> unacceptable = request.getStringArrayListExtra("com.example.sholawathabib.extra.UNACCEPTABLE_MIME_TYPES");
            // Only the media type before any ';' parameters is compared: "audio/mpeg; charset=x"
            // is checked as "audio/mpeg".
            if (type != null && unacceptable != null && unacceptable.contains(type.split(";")[0].trim()))
                throw new IOException("Unacceptable content type " + type);

            // getContentLength gives -1 when the length is unknown, and that -1 is passed on as
            // TOTAL_BYTES.
            long total = connection.getContentLength();
            long position = 0;
            // Starting at 0 makes the first chunk report at once; after that, PROGRESS goes out at
            // most every 500 ms.
            long reported = 0;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(temp)) {
                byte[] buffer = new byte[16384];
                int n;
                // Stops at the end of the stream, or as soon as a cancel for this request is
                // recorded. The streams are closed before the check below.
                while ((n = in.read(buffer)) > 0 && !isCancelled(request)) {
                    out.write(buffer, 0, n);
                    position += n;
                    if (System.currentTimeMillis() - reported >= 500) {
                        reported = System.currentTimeMillis();
                        reply(request, "PROGRESS", null, position, total);
                    }
                }
            }
            // Checked again because the loop may have ended on the cancel. In that case the
            // partial file is removed, not renamed.
            if (isCancelled(request)) {
                temp.delete();
                reply(request, "CANCELLED", null, position, total);
                return;
            }
            // renameTo reports failure by returning false, which is turned into the ERROR path so
            // the .part file is deleted.
            if (!temp.renameTo(file))
                throw new IOException("Unable to rename " + temp);
            // A final PROGRESS carries the full byte count, which the 500 ms throttle may have
            // skipped.
            reply(request, "PROGRESS", null, position, total);
            reply(request, "DOWNLOADED", null, position, total);
        } catch (IOException | RuntimeException e) {
            temp.delete();
            // On error, progress is reported as 0 of 0, whatever had been read.
            reply(request, "ERROR", e.getMessage(), 0, 0);
        } finally {
            if (connection != null)
                connection.disconnect();
        }
    }
}
