/*
 * Checks how the fetcher picks an ad to show when it talks to a stub ad server. Before the first
 * fetch finishes, selection yields NO_CACHED_AD. After the fetch it returns the one portrait ad,
 * with its movie downloaded to disk. Once that ad is counted as started, it is no longer offered,
 * and the refetched metadata records it.
 */
package com.elvovia.ad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

import stubs.AdServer;

@RunWith(RobolectricTestRunner.class)
public class AdFetcherTest {
    @Test
    public void chosenAdHandsOnItsMovieAndIsCappedOnceCounted() throws Exception {
        // Port 0 lets the stub server take any free port, and try-with-resources shuts it down
        // even when an assertion fails.
        try (AdServer server = TestHost.startServer(0)) {
            AdComponents components = TestHost.start(server.baseUrl());
            // The first selection runs before awaitAds, so no media config has been stored yet.
            assertEquals("no media config yet", FiveAdListener.ErrorCode.NO_CACHED_AD,
                    components.adFetcher.selectToShow(FiveAdFormat.INTERSTITIAL_PORTRAIT, "interstitial").left);
            TestHost.awaitAds(components);

            // ad-1 is the only ad with a portrait config.
            AdResponse ad = components.adFetcher.selectToShow(FiveAdFormat.INTERSTITIAL_PORTRAIT, "interstitial").right;
            assertEquals("ad-1", ad.id);
            // The delivery path is the saved movie's own path, so the player reads the downloaded
            // file rather than a URL.
            assertEquals(ad.movie.path, ad.deliveryTypes.adDelivery);
            assertTrue(new File(ad.deliveryTypes.adDelivery).isFile());

            // Counting a start caps the ad, so the same slot and format then find nothing to show.
            components.adFetcher.countStarted(ad.id);
            assertEquals(FiveAdListener.ErrorCode.NO_CACHED_AD,
                    components.adFetcher.selectToShow(FiveAdFormat.INTERSTITIAL_PORTRAIT, "interstitial").left);
            TestHost.awaitAds(components);
            // The stored metadata after the next fetch starts with the capped ad's id.
            assertTrue(components.storage.loadMetaData().value.startsWith("ad-1,"));
        }
    }
}
