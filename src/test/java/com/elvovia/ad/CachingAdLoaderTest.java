/*
 * Tests the caching loader against an in-process HTTP server on loopback. The server counts every
 * request, serves three bytes for /movie.mp4, and answers 404 for any other path. This shows
 * whether a saved part is reused from storage instead of downloaded again. It also shows how
 * failures are mapped: a 404 becomes INTERNAL_ERROR and a refused connection becomes
 * NETWORK_ERROR.
 */
package com.elvovia.ad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class CachingAdLoaderTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final FileAdStorage storage = new FileAdStorage(context, new JsonParserFactory());
    private final CachingAdLoader loader = new CachingAdLoader(storage, new AssetStore(context), new AdCache());
    private final AtomicInteger requests = new AtomicInteger();
    private final HttpServer server;
    private final String base;

    public CachingAdLoaderTest() throws Exception {
        storage.createStorageDir();
        // Port 0 picks a free port on the loopback address; the second argument 0 takes the
        // default backlog.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            requests.incrementAndGet();
            boolean found = exchange.getRequestURI().getPath().equals("/movie.mp4");
            // A length of -1 tells HttpServer there is no body, so the 404 carries none; 3 matches
            // the three bytes written next.
            exchange.sendResponseHeaders(found ? 200 : 404, found ? 3 : -1);
            exchange.getResponseBody().write(found ? new byte[] {1, 2, 3} : new byte[0]);
            exchange.close();
        });
        server.start();
        base = "http://localhost:" + server.getAddress().getPort();
    }

    @After
    public void stop() {
        // Stops the server with no grace delay after each test, so ports do not pile up.
        server.stop(0);
    }

    @Test
    public void downloadedPartIsSavedAndNotDownloadedAgain() throws Exception {
        AdResponse ad = TestHost.ad();
        ad.movie.url = base + "/movie.mp4";
        assertTrue(loader.loadMovie(ad, ad.movie).success);
        assertTrue(ad.movie.saved);
        assertEquals(3, new File(ad.movie.path).length());

        // A fresh response with the same movie URL must be served from storage, so the request
        // count stays at the single download.
        AdResponse again = TestHost.ad();
        again.movie.url = ad.movie.url;
        assertTrue(loader.loadMovie(again, again.movie).success);
        assertTrue(again.movie.saved);
        assertEquals(1, requests.get());
    }

    @Test
    public void missingFileIsInternalErrorAndNoServerIsNetworkError() throws Exception {
        AdResponse ad = TestHost.ad();
        ad.resources.get(0).url = base + "/missing.png";
        // The server is reachable but the file is absent, which is an internal error rather than a
        // network one, and nothing is marked saved.
        assertEquals(FiveAdListener.ErrorCode.INTERNAL_ERROR, loader.loadResource(ad.resources.get(0)).errorCode);
        assertFalse(ad.resources.get(0).saved);

        // Closing the socket at once leaves the port with no listener, so the movie download is
        // refused.
        try (ServerSocket socket = new ServerSocket(0)) {
            ad.movie.url = "http://localhost:" + socket.getLocalPort() + "/movie.mp4";
        }
        assertEquals(FiveAdListener.ErrorCode.NETWORK_ERROR, loader.loadMovie(ad, ad.movie).errorCode);
    }
}
