/*
 * Tests for ShoutcastFetchTask, which takes a stream URL and reports either ShoutcastMetadata or
 * an error id through its Callback. The status page is read from /7.html on the stream's host and
 * port, and its comma-separated fields are current, status, peak, max, unique, bitrate, then
 * title. fetch() records each callback in calls, waits for the task, then drains the main looper
 * so the callbacks run.
 */
package com.dralerio.sholawathabib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.RemoteHost;

@RunWith(RobolectricTestRunner.class)
public class ShoutcastFetchTaskTest {
    private final List<Object> calls = new ArrayList<>();
    /**
     * Volatile because the HTTP handler thread reads the page that the test thread sets.
     */
    private volatile String page;

    private List<Object> fetch(String url) throws Exception {
        ShoutcastFetchTask task = new ShoutcastFetchTask(new ShoutcastFetchTask.Callback() {
            @Override
            public void onMetadata(ShoutcastMetadata metadata) {
                calls.add(metadata);
            }

            @Override
            public void onError(String failedUrl, int errorId) {
                calls.add(failedUrl + " " + errorId);
            }
        });
        // get() waits only for the background work; the callbacks are posted to the main looper
        // and need the idle that follows.
        task.execute(url).get(10, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
        // calls is a field that keeps growing between fetches, so a test clears it before reusing
        // it.
        return calls;
    }

    @Test
    public void statusPageFieldsKeepCommasInTheTitle() throws Exception {
        RemoteHost.start();
        ShoutcastMetadata m = (ShoutcastMetadata) fetch("http://localhost:18080/live.ogg").get(0);
        assertEquals("3 1 12 100 2 128 Majelis Live - Sholawat Badar", m.currentListeners + " " + m.serverStatus
                + " " + m.peakListeners + " " + m.maxListeners + " " + m.uniqueListeners + " " + m.bitrate
                + " " + m.getSongTitle());

        // A second server on its own port lets each fetch get a different status page, which
        // RemoteHost's fixed files cannot do.
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 18082), 0);
        server.createContext("/7.html", exchange -> {
            byte[] bytes = page.getBytes("UTF-8");
            exchange.sendResponseHeaders(200, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        server.start();
        try {
            calls.clear();
            // Everything after the sixth comma is the title, so "Song, with, commas" stays whole.
            page = "<HTML><BODY>5,0,7,50,4,64,Song, with, commas</BODY></HTML>";
            m = (ShoutcastMetadata) fetch("http://localhost:18082/stream").get(0);
            assertEquals("Song, with, commas", m.getSongTitle());
            assertEquals(0, m.serverStatus);

            calls.clear();
            // With only four fields the task reports error -3 first and then the shared empty
            // metadata, which assertSame checks by identity.
            page = "<html><body>5,0,7,50</body></html>";
            assertEquals("http://localhost:18082/stream -3", fetch("http://localhost:18082/stream").get(0));
            assertSame(ShoutcastMetadata.empty(), calls.get(1));
        } finally {
            // Stopped in finally so that port 18082 is released even when an assert fails.
            server.stop(0);
        }
    }

    @Test
    public void unreachableStatusPageIsAFetchError() throws Exception {
        // Nothing in these tests listens on 18081, so the connection fails, giving -1 followed by
        // the empty metadata.
        List<Object> result = fetch("http://localhost:18081/live.ogg");
        assertEquals("http://localhost:18081/live.ogg -1", result.get(0));
        assertSame(ShoutcastMetadata.empty(), result.get(1));
    }
}
