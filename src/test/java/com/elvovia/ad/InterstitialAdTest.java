/*
 * Tests interstitial ads against the stub server: loading, showing in a dialog, layout scaling in
 * both orientations, callbacks, events and errors. load attaches the recording listener and idles
 * the main looper, so load or error callbacks are recorded before checks. showAndPlay then shows
 * the ad and plays its movie one second in. Listener calls are checked as ordered lists, so each
 * check also covers every callback before it in the test.
 */
package com.elvovia.ad;

import static com.elvovia.ad.TestHost.find;
import static com.elvovia.ad.TestHost.play;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.Surface;
import android.view.View;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.net.ServerSocket;
import java.util.Arrays;

import stubs.AdServer;

@RunWith(RobolectricTestRunner.class)
public class InterstitialAdTest {
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    private final RecordingListener listener = new RecordingListener();

    private InterstitialAdImpl load(AdComponents components, FiveAdFormat format) {
        InterstitialAdImpl ad = new InterstitialAdImpl(format, activity, "interstitial", components);
        ad.setListener(listener);
        ad.loadAd();
        // Runs posted main-looper work so that the load or error callback has already arrived.
        shadowOf(Looper.getMainLooper()).idle();
        return ad;
    }

    /** Shows the ad and does the device's part, so that the movie plays. */
    private AdContentView showAndPlay(InterstitialAdImpl ad) {
        // show2 must succeed, since the steps below need the dialog it opens.
        assertTrue(ad.show2());
        AdContentView cv = find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), AdContentView.class);
        TestHost.playable(cv.url, 10000);
        TestHost.drawSurfaces(cv);
        play(1000);
        return cv;
    }

    @Test
    @Config(qualifiers = "w470dp-h320dp-land")
    public void landscapeAdLoadsShowsPlaysAndCloses() throws Exception {
        try (AdServer server = TestHost.startServer(0)) {
            AdComponents components = TestHost.startWithAds(server);
            // Pushing ad-1's next allowed time to the end caps it, so the landscape slot selects
            // ad-2, as its parameter shows.
            components.metaData.setNextAllowedTime("ad-1", Long.MAX_VALUE);
            // Rotating the display together with the landscape qualifier gives the landscape
            // screen this format needs.
            shadowOf(activity.getWindowManager().getDefaultDisplay()).setRotation(Surface.ROTATION_90);
            InterstitialAdImpl ad = load(components, FiveAdFormat.INTERSTITIAL_LANDSCAPE);
            assertEquals(Arrays.asList("load"), listener.calls);
            assertEquals(FiveAdState.LOADED, ad.getState());
            assertEquals("param-ad-2", ad.getAdParameter());

            AdContentView cv = showAndPlay(ad);
            Dialog dialog = ShadowDialog.getLatestDialog();
            assertTrue(dialog.isShowing());
            // The activity is held in landscape while the ad shows, then set back to UNSPECIFIED
            // on close.
            assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());
            // the 320x180 ad fills the 470 px wide landscape screen.
            View adUnit = (View) cv.getParent().getParent();
            assertEquals(470, adUnit.getLayoutParams().width);
            // The 320x180 ad scaled to 470 px wide is 470 * 180 / 320 = 264.375, truncated to 264.
            assertEquals(264, adUnit.getLayoutParams().height);
            assertTrue(cv.isPlaying());
            assertEquals(FiveAdState.SHOWING, ad.getState());
            assertEquals(Arrays.asList("load", "start"), listener.calls);
            TestHost.waitFor(() -> !server.events.isEmpty());
            // The impression is the first event sent, with view_count 1.
            assertTrue(server.events.get(0).startsWith("type=IMPRESSION&ad_id=ad-2&format=INTERSTITIAL_LANDSCAPE"));
            assertTrue(server.events.get(0).contains("&view_count=1&"));
            // Counting the impression sets a next allowed time in the future, which caps the ad.
            assertTrue("counted", components.metaData.getNextAllowedTime("ad-2") > System.currentTimeMillis());

            // Turning the sound off sets the player's volume to 0.
            ad.enableSound(false);
            assertEquals(0f, shadowOf(cv.getMediaPlayer()).getLeftVolume(), 0f);
            // 9000 ms after the first 1000 reaches the 10000 ms end, which gives viewThrough.
            play(9000);
            assertEquals(Arrays.asList("load", "start", "viewThrough"), listener.calls);

            // Back closes the ad, which dismisses the dialog and releases the orientation.
            dialog.onBackPressed();
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(Arrays.asList("load", "start", "viewThrough", "close"), listener.calls);
            assertEquals(FiveAdState.CLOSED, ad.getState());
            assertFalse(dialog.isShowing());
            assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, activity.getRequestedOrientation());
        }
    }

    @Test
    public void portraitAdShowsPopupThatClicksThrough() throws Exception {
        try (AdServer server = TestHost.startServer(0)) {
            AdComponents components = TestHost.startWithAds(server);
            InterstitialAdImpl ad = load(components, FiveAdFormat.INTERSTITIAL_PORTRAIT);
            AdContentView cv = showAndPlay(ad);
            FrameLayout adUnit = (FrameLayout) cv.getParent().getParent();
            // base image, display-only popup, then the movie; a 320 px wide screen on 660 base units.
            assertEquals(3, adUnit.getChildCount());
            assertEquals(320, adUnit.getChildAt(0).getLayoutParams().width);
            assertEquals(349, adUnit.getChildAt(0).getLayoutParams().height);
            FrameLayout.LayoutParams popup = (FrameLayout.LayoutParams) adUnit.getChildAt(1).getLayoutParams();
            // The popup is 600 units wide: 600 * 320 / 660 = 290.9, so 290 px.
            assertEquals((int) (600 * 320 / 660.0), popup.width);
            // Its top margin is 120 + 360 + 40 = 520 units: 520 * 320 / 660 = 252.1, so 252 px.
            assertEquals((int) ((120 + 360 + 40) * 320 / 660.0), popup.topMargin);
            assertFalse(((FrameLayout) adUnit.getChildAt(1)).getChildAt(0).hasOnClickListeners());
            assertNotNull("HTML prompt", find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), WebView.class));

            // Pausing adds a fourth child to the unit and resuming removes it again.
            cv.presenter.pause();
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(4, adUnit.getChildCount());
            cv.presenter.resume();
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(3, adUnit.getChildCount());
            assertEquals(Arrays.asList("load", "start", "pause", "resume"), listener.calls);

            // 2500 ms more puts the movie at 3500 ms, past the close action's delay, so a
            // clickable popup is added as the fourth child.
            play(2500);
            assertEquals("clickable popup after the close action's delay", 4, adUnit.getChildCount());
            ImageView clickable = (ImageView) ((FrameLayout) adUnit.getChildAt(3)).getChildAt(0);
            // Clicking it opens the landing page, then closes the ad, so click is followed by
            // close.
            assertTrue(clickable.performClick());
            shadowOf(Looper.getMainLooper()).idle();
            Intent opened = shadowOf(activity.getApplication()).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, opened.getAction());
            assertEquals(server.baseUrl() + "/landing/ad-1", opened.getDataString());
            assertEquals(Arrays.asList("load", "start", "pause", "resume", "click", "close"), listener.calls);
            assertEquals(FiveAdState.CLOSED, ad.getState());
        }
    }

    @Test
    public void mistakesTheCodeChecks() throws Exception {
        int port;
        // A port with no listener makes the early load fail: ERROR, NO_CACHED_AD, and show2
        // refuses.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        InterstitialAdImpl early = load(TestHost.start("http://localhost:" + port), FiveAdFormat.INTERSTITIAL_PORTRAIT);
        assertEquals(FiveAdState.ERROR, early.getState());
        assertFalse(early.show2());

        try (AdServer server = TestHost.startServer(0)) {
            AdComponents components = TestHost.startWithAds(server);
            // An unknown slot reports BAD_SLOT_ID to the listener.
            InterstitialAdImpl unknown = new InterstitialAdImpl(FiveAdFormat.INTERSTITIAL_PORTRAIT, activity, "unknown", components);
            unknown.setListener(listener);
            unknown.loadAd();
            shadowOf(Looper.getMainLooper()).idle();

            InterstitialAdImpl notLoaded = new InterstitialAdImpl(FiveAdFormat.INTERSTITIAL_PORTRAIT, activity, "interstitial", components);
            // An ad never loaded cannot show, and with no listener set it records nothing.
            assertFalse(notLoaded.show2());

            InterstitialAdImpl landscape = load(components, FiveAdFormat.INTERSTITIAL_LANDSCAPE);
            // Loading again adds no second load callback, as the final list shows.
            landscape.loadAd();
            shadowOf(Looper.getMainLooper()).idle();
            assertFalse("portrait screen", landscape.show2());
            // The display is portrait, so the landscape ad refuses and no dialog is ever created
            // in this test.
            assertNull(ShadowDialog.getLatestDialog());
            assertEquals(Arrays.asList("error NO_CACHED_AD", "error BAD_SLOT_ID", "load"), listener.calls);
        }
    }

    @Test
    public void playerErrorsAreRetriedThenReportedAndCloseTheAd() throws Exception {
        try (AdServer server = TestHost.startServer(0)) {
            InterstitialAdImpl ad = load(TestHost.startWithAds(server), FiveAdFormat.INTERSTITIAL_PORTRAIT);
            AdContentView cv = showAndPlay(ad);
            // The first three player errors each replace the player with a new one instead of
            // ending the ad.
            for (int i = 0; i < 3; i++) {
                MediaPlayer player = cv.getMediaPlayer();
                shadowOf(player).invokeErrorListener(-38, 0);
                assertNotSame("a new player", player, cv.getMediaPlayer());
            }
            // A fourth error is reported as INTERNAL_ERROR and closes the ad and its dialog.
            shadowOf(cv.getMediaPlayer()).invokeErrorListener(-38, 0);
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(Arrays.asList("load", "start", "error INTERNAL_ERROR", "close"), listener.calls);
            assertFalse(ShadowDialog.getLatestDialog().isShowing());
            // The server receives a STALLED event for the ad, sent in the background, so the test
            // polls for it.
            TestHost.waitFor(() -> server.events.stream().anyMatch(e -> e.startsWith("type=STALLED&ad_id=ad-1&")));
        }
    }
}
