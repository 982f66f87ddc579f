/*
 * Plays through the SDK as a host app would, printing each step. It starts against stub data,
 * waits for the fetch, then loads and shows a landscape interstitial. The movie runs to its end
 * and the ad is closed with back, after which the test waits for events at the server. Last, it
 * shows a custom-layout ad in a container. The device's part (surfaces, playback time) is done
 * with TestHost, as in the other tests.
 */
package com.elvovia.ad;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.Surface;
import android.widget.LinearLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.nio.file.Paths;

import stubs.AdServer;

/**
 * The example: the host app's part, with Robolectric as the device. Run it with
 * mvn -B -q test -Dtest=ExampleApp (the plain test command leaves it out).
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w470dp-h320dp-land")
public class ExampleApp {
    /** The host's listener: prints each callback with its ad's slot. */
    static final class PrintingListener implements FiveAdListener {
        /**
         * Every callback goes through here, so the output names the slot each time.
         */
        private void print(String callback, FiveAdInterface ad) {
            System.out.println(callback + " (slot " + ad.getSlotId() + ")");
        }

        @Override public void onFiveAdLoad(FiveAdInterface ad) { print("onFiveAdLoad", ad); }
        @Override public void onFiveAdError(FiveAdInterface ad, ErrorCode errorCode) { print("onFiveAdError " + errorCode, ad); }
        @Override public void onFiveAdClick(FiveAdInterface ad) { print("onFiveAdClick", ad); }
        @Override public void onFiveAdClose(FiveAdInterface ad) { print("onFiveAdClose", ad); }
        @Override public void onFiveAdStart(FiveAdInterface ad) { print("onFiveAdStart", ad); }
        @Override public void onFiveAdPause(FiveAdInterface ad) { print("onFiveAdPause", ad); }
        @Override public void onFiveAdResume(FiveAdInterface ad) { print("onFiveAdResume", ad); }
        @Override public void onFiveAdViewThrough(FiveAdInterface ad) { print("onFiveAdViewThrough", ad); }
        @Override public void onFiveAdReplay(FiveAdInterface ad) { print("onFiveAdReplay", ad); }
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void run() throws Exception {
        try (AdServer server = new AdServer(0, Paths.get("stubs/data"))) {
            System.out.println("ad server stand-in at " + server.baseUrl());
            Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
            // Rotating the display together with the landscape qualifier gives a landscape screen,
            // which the landscape interstitial needs before it will show.
            shadowOf(activity.getWindowManager().getDefaultDisplay()).setRotation(Surface.ROTATION_90);

            FiveAdConfig config = new FiveAdConfig("example-app");
            // Points the SDK at the stub server instead of its default URL.
            config.serverUrl = server.baseUrl();
            AdComponents components = AdSdk.initialize(activity, config);
            // Blocks until the first fetch has stored the ads, so the count below is final.
            TestHost.awaitAds(components);
            System.out.println("ads stored: " + components.storage.loadAds().value.responses.size());

            InterstitialAdImpl interstitial =
                    new InterstitialAdImpl(FiveAdFormat.INTERSTITIAL_LANDSCAPE, activity, "interstitial", components);
            interstitial.setListener(new PrintingListener());
            interstitial.loadAd();
            // Idles the main looper so the load callback runs before the state is printed.
            idle();
            System.out.println("interstitial after loadAd: " + interstitial.getState());
            interstitial.show2();
            // show2 puts the movie into a dialog, so the movie view is looked up in the dialog's
            // decor.
            AdContentView movie = TestHost.find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), AdContentView.class);
            TestHost.playable(movie.url, 10000);
            TestHost.drawSurfaces(movie);
            TestHost.play(1000);
            System.out.println("interstitial after show2: " + interstitial.getState());
            // Plays past the 10000 ms length, so the movie ends before back closes the ad.
            TestHost.play(10000);
            ShadowDialog.getLatestDialog().onBackPressed();
            idle();
            System.out.println("interstitial after back: " + interstitial.getState());
            // Events reach the server in the background, so the test waits for at least one before
            // printing them.
            TestHost.waitFor(() -> !server.events.isEmpty());
            for (String event : server.events) {
                System.out.println("event received: " + event);
            }

            AdView adView = new AdView(activity);
            CustomLayoutAd custom = new CustomLayoutAd(activity, "custom", adView, components);
            LinearLayout layout = new LinearLayout(activity);
            // The container holds the AdView into which the custom-layout ad builds its layers.
            layout.addView(new AdContainerView(activity, custom, 0));
            activity.setContentView(layout);
            custom.setListener(new PrintingListener());
            custom.showAd();
            idle();
            // Once shown, videoView exists, so this does the same playback steps as for the
            // interstitial.
            TestHost.playable(custom.videoView.url, 10000);
            TestHost.drawSurfaces(adView);
            TestHost.play(1000);
            System.out.println("custom-layout ad after showAd: " + custom.getState());
        }
    }
}
