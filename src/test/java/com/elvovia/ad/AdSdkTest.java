/*
 * Runs the SDK startup against a stub ad server and checks what it leaves on disk. Every stored
 * file must come with a "_SUCCESS" marker, and the fetched ad must be selectable with a movie file
 * in place. A second case starts with nothing listening: the SDK must report NETWORK_ERROR, then
 * fetch again once a connectivity broadcast arrives and the server is up.
 */
package com.elvovia.ad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.ConnectivityManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.net.ServerSocket;

import stubs.AdServer;

@RunWith(RobolectricTestRunner.class)
public class AdSdkTest {
    /**
     * The storage directory the SDK writes into, inside the app's files dir.
     */
    private final File storageDir = new File(RuntimeEnvironment.getApplication().getFilesDir(), "com.elvovia.ad");

    @Test
    public void startFetchesAdsIntoStorageReadyToShow() throws Exception {
        try (AdServer server = TestHost.startServer(0)) {
            AdComponents components = TestHost.startWithAds(server);

            for (String name : new String[] {"media_config.json", "ad-1.response.json", "ad-2.response.json",
                    "resource.ad1-snapshot.png", "resource.ad1-logo.png", "resource.ad2-snapshot.png"}) {
                assertTrue(name, new File(storageDir, name).exists());
                // Each stored file needs its marker file; a file without one is not treated as
                // saved.
                assertTrue(name, new File(storageDir, name + "_SUCCESS").exists());
            }
            Either<FiveAdListener.ErrorCode, AdResponse> selected =
                    components.adFetcher.selectToShow(FiveAdFormat.INTERSTITIAL_LANDSCAPE, "interstitial");
            assertTrue(new File(selected.right.deliveryTypes.adDelivery).isFile());
            // Nothing has been shown yet, so no event may have reached the server.
            assertTrue(server.events.isEmpty());
        }
    }

    @Test
    public void networkErrorWaitsForConnectionThenFetchesAgain() throws Exception {
        int port;
        // Binding port 0 and closing the socket at once yields a port with no listener, so the
        // first fetch fails with a refused connection.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        AdComponents components = TestHost.start("http://localhost:" + port);
        TestHost.waitFor(() -> components.networkError.get() == FiveAdListener.ErrorCode.NETWORK_ERROR);

        // The stub server now listens on that same port, so only a refetch can succeed.
        try (AdServer server = TestHost.startServer(port)) {
            // The connectivity broadcast is what makes the SDK retry; without it the test would
            // wait forever.
            RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
            TestHost.awaitAds(components);
            // A successful fetch clears the stored network error.
            assertNull(components.networkError.get());
            assertEquals(2, components.mediaConfigRef.get().slots.size());
        }
    }
}
