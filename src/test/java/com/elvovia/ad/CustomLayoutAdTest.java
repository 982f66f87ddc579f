/*
 * Drives a custom-layout ad: it must build one view per layout layer inside an AdView held by a
 * container. Each test starts the stub server and runs the showAndPlay helper, which leaves the
 * movie playing one second in. The tests then check layer geometry, the countdown and progress
 * bar, each action type, the HTML bridge and aspect-ratio sizing. Listener callbacks are collected
 * in order and compared as lists, so each check depends on the steps before it in the same test.
 */
package com.elvovia.ad;

import static com.elvovia.ad.TestHost.find;
import static com.elvovia.ad.TestHost.play;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.View.MeasureSpec;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;

import stubs.AdServer;

@RunWith(RobolectricTestRunner.class)
public class CustomLayoutAdTest {
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    private final RecordingListener listener = new RecordingListener();
    private final AdView adView = new AdView(activity);
    /**
     * Set by showAndPlay; the measuring checks use it after the ad is shown.
     */
    private AdContainerView container;

    /** The host's part: the ad in a container in the activity's layout, shown and playing. */
    private CustomLayoutAd showAndPlay(AdComponents components, String slotId) {
        CustomLayoutAd ad = new CustomLayoutAd(activity, slotId, adView, components);
        container = new AdContainerView(activity, ad, 0);
        FrameLayout root = new FrameLayout(activity);
        root.addView(container);
        activity.setContentView(root);
        ad.setListener(listener);
        ad.showAd();
        // Runs the main-looper work that showAd posted, so the layers and callbacks exist before
        // the checks.
        shadowOf(Looper.getMainLooper()).idle();
        // videoView stays null when the slot has no custom layout, as the error test shows; then
        // there is no movie to start.
        if (ad.videoView != null) {
            // This is the device's part so the movie plays; 10000 is the movie length in ms that
            // the countdown and progress checks divide by, and the ad ends one second in.
            TestHost.playable(ad.videoView.url, 10000);
            TestHost.drawSurfaces(adView);
            play(1000);
        }
        return ad;
    }

    /**
     * Builds an action by hand so that tests can call eventListener.onAction directly, without a
     * layer view to click.
     */
    private AdResponse.Content.Action action(AdResponse.Content.ActionType type, String url) {
        AdResponse.Content.Action action = new AdResponse.Content.Action();
        action.type = type;
        action.url = url;
        return action;
    }

    /**
     * Takes the next queued activity intent from the shadow application, or null once none are
     * left.
     */
    private Intent nextOpened() {
        return shadowOf(activity.getApplication()).getNextStartedActivity();
    }

    @Test
    public void showsOneViewPerLayerAndFollowsProgress() throws Exception {
        try (AdServer server = TestHost.startServer(0)) {
            CustomLayoutAd ad = new CustomLayoutAd(activity, "custom", adView, TestHost.startWithAds(server));
            // An ad that was never shown has no loaded response, so its URL is empty.
            assertEquals("", ad.getAdUrl());
            ad = showAndPlay(TestHost.startWithAds(server), "custom");
            assertEquals(server.baseUrl() + "/landing/ad-1", ad.getAdUrl());
            assertEquals("param-ad-1", ad.getAdParameter());
            container.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
                    MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
            // Measured with no limits, the container takes the layout's own 320x240 size.
            assertEquals(320, container.getMeasuredWidth());
            assertEquals(240, container.getMeasuredHeight());

            assertEquals(5, adView.getChildCount());
            // Layer order sets child order: the movie is first, the countdown is third at left
            // 260, then the image pair and then the WebView.
            assertSame(ad.videoView, adView.getChildAt(0));
            assertEquals(180, adView.getChildAt(0).getHeight());
            assertTrue(adView.getChildAt(2) instanceof CountdownView);
            assertEquals(260, adView.getChildAt(2).getLeft());
            assertTrue(adView.getChildAt(3) instanceof ImagePairView);
            assertTrue(adView.getChildAt(4) instanceof WebView);
            assertEquals(Arrays.asList("load", "start"), listener.calls);

            // After pause, 3000 ms of play plus the 1000 from showAndPlay puts the position past
            // 3000; the extra 400 ms confirms nothing moves.
            play(3000);
            ad.controller.pause();
            play(400);
            int position = ad.videoView.getPosition();
            assertTrue(position > 3000);
            // The countdown shows the remaining whole seconds; at position 3400 that is (10000 -
            // 3400) / 1000 = 6.
            assertEquals(String.valueOf((10000 - position) / 1000),
                    find(adView.getChildAt(2), TextView.class).getText().toString());
            View progress = ((FrameLayout) adView.getChildAt(3)).getChildAt(1);
            // The progress bar is 200 px at full length; at position 3400 it is 200 * 3400 / 10000
            // = 68 px wide.
            assertEquals(200 * position / 10000, progress.getLayoutParams().width);

            ad.showAd();
            shadowOf(Looper.getMainLooper()).idle();
            // A second showAd adds no callback; the trailing "pause" comes from the
            // controller.pause call above.
            assertEquals("a second show does nothing", Arrays.asList("load", "start", "pause"), listener.calls);
            // a progress layer whose images cannot be read stays empty as the movie goes on.
            AdResponse.Content.ProgressImages missing = new AdResponse.Content.ProgressImages();
            missing.backgroundImage = new AdResponse.ResourceFile();
            missing.backgroundImage.path = "missing.png";
            missing.progressImage = missing.backgroundImage;
            // as on a device, a file that is missing decodes to no bitmap.
            ShadowBitmapFactory.setAllowInvalidImageData(false);
            // The missing image decodes to no bitmap, so the view adds no children, even after a
            // progress update.
            ImagePairView unreadable = new ImagePairView(activity, missing);
            unreadable.updateProgress(2000, 8000);
            assertEquals(0, unreadable.getChildCount());
        }
    }

    @Test
    public void pauseWhileNotPlayingKeepsTheMovieStopped() throws Exception {
        try (AdServer server = TestHost.startServer(0)) {
            CustomLayoutAd ad = showAndPlay(TestHost.startWithAds(server), "custom");
            // Hiding the container pauses the movie; the later pause call must not start it again.
            container.setVisibility(View.INVISIBLE);
            play(400);
            assertFalse("hidden, so paused", ad.videoView.isPlaying());
            ad.controller.pause();
            assertFalse(ad.videoView.isPlaying());
        }
    }

    @Test
    public void eachActionOfALayerWorks() throws Exception {
        try (AdServer server = TestHost.startServer(0)) {
            CustomLayoutAd ad = showAndPlay(TestHost.startWithAds(server), "custom");
            AdContentView cv = ad.videoView;

            // The second layer is the redirect, which opens the ad's landing URL.
            assertTrue("REDIRECT", adView.getChildAt(1).performClick());
            assertEquals(server.baseUrl() + "/landing/ad-1", nextOpened().getDataString());
            ad.eventListener.onAction(action(AdResponse.Content.ActionType.OPEN_URL, "https://example.com/x"), 0);
            // An OPEN_URL action with no URL opens nothing, so exactly one intent follows the
            // redirect and then the queue is empty.
            ad.eventListener.onAction(action(AdResponse.Content.ActionType.OPEN_URL, null), 0);
            assertEquals("https://example.com/x", nextOpened().getDataString());
            assertEquals(null, nextOpened());

            // Clicking the countdown layer toggles the sound, which sets the player's volume to 0.
            assertTrue("TOGGLE_SOUND", adView.getChildAt(2).performClick());
            assertFalse(ad.isSoundEnabled());
            assertEquals(0f, shadowOf(cv.getMediaPlayer()).getLeftVolume(), 0f);

            // Clicking the movie toggles between pause and play.
            assertTrue("PAUSE_RESUME", cv.performClick());
            assertFalse(cv.isPlaying());
            cv.performClick();
            assertTrue(cv.isPlaying());

            // Fullscreen moves the AdView into a dialog, so its root becomes the dialog's decor
            // view; the surfaces must be drawn again for the movie to play there.
            ad.eventListener.onAction(action(AdResponse.Content.ActionType.PLAY_IN_FULLSCREEN, null), 0);
            shadowOf(Looper.getMainLooper()).idle();
            Dialog fullscreen = ShadowDialog.getLatestDialog();
            assertTrue(fullscreen.isShowing());
            assertSame(fullscreen.getWindow().getDecorView(), adView.getRootView());
            TestHost.drawSurfaces(adView);
            play(400);
            assertTrue(cv.isPlaying());
            fullscreen.dismiss();
            shadowOf(Looper.getMainLooper()).idle();
            // Dismissing the dialog puts the AdView back into its container.
            assertSame(container, adView.getParent());

            TestHost.drawSurfaces(adView);
            // 10000 ms runs the movie to its end, which gives viewThrough; replay then restarts
            // it, so one second later the position is at most 1000.
            play(10000);
            ad.eventListener.onAction(action(AdResponse.Content.ActionType.REPLAY, null), 0);
            TestHost.drawSurfaces(adView);
            play(1000);
            assertTrue(cv.isPlaying());
            assertTrue(cv.getPosition() <= 1000);

            // The close action carries the current position.
            ad.eventListener.onAction(action(AdResponse.Content.ActionType.CLOSE, null), cv.getPosition());
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(FiveAdState.CLOSED, ad.getState());
            // moving the view into the dialog and back detaches it each time, which pauses the movie.
            assertEquals(Arrays.asList("load", "start", "click", "click", "pause", "resume", "pause", "pause",
                            "viewThrough", "replay", "close"),
                    listener.calls);
        }
    }

    @Test
    public void htmlLayerBridgeReportsClickAnswerCloseAndError() throws Exception {
        try (AdServer server = TestHost.startServer(0)) {
            CustomLayoutAd ad = showAndPlay(TestHost.startWithAds(server), "custom");
            // The WebView layer exposes its bridge object to scripts under InteractionEvents.NAME.
            InteractionEvents bridge = (InteractionEvents) shadowOf((WebView) adView.getChildAt(4))
                    .getJavascriptInterface(InteractionEvents.NAME);
            bridge.click();
            bridge.answer(7);
            bridge.close();
            bridge.error("broken script");
            // Idles the main looper so any work the bridge calls posted has run before the checks.
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(server.baseUrl() + "/landing/ad-1", nextOpened().getDataString());
            // An error from the script arrives as INTERNAL_ERROR, and the click opens the landing
            // page.
            assertEquals(Arrays.asList("load", "start", "click", "close", "error INTERNAL_ERROR"), listener.calls);
            // The answer reaches the server in the background, so the test polls until an ANSWER
            // event with question_id 7 shows up.
            TestHost.waitFor(() -> server.events.stream().anyMatch(e -> e.startsWith("type=ANSWER") && e.contains("question_id=7")));
        }
    }

    @Test
    public void slotWithoutCustomLayoutReportsAnError() throws Exception {
        try (AdServer server = TestHost.startServer(0)) {
            // The interstitial slot has no custom layout, so showing it ends in ERROR with
            // BAD_SLOT_ID and no load callback.
            CustomLayoutAd ad = showAndPlay(TestHost.startWithAds(server), "interstitial");
            assertEquals(FiveAdState.ERROR, ad.getState());
            assertEquals(Arrays.asList("error BAD_SLOT_ID"), listener.calls);
        }
    }

    @Test
    public void sizingFollowsTheLayoutsAspectRatio() throws Exception {
        try (AdServer server = TestHost.startServer(0)) {
            CustomLayoutAd ad = new CustomLayoutAd(activity, "custom", adView, TestHost.startWithAds(server));
            // With no layout loaded there is no ratio, so the result is 0.
            assertEquals("not loaded", 0, ad.widthToHeight(640));
            ad = showAndPlay(TestHost.startWithAds(server), "custom");
            // The layout is 4:3, so 640 wide gives 480 high and 300 high gives 400 wide.
            assertEquals(480, ad.widthToHeight(640));
            assertEquals(400, ad.heightToWidth(300));

            // resizeView fits the ratio inside the box: 400x400 is limited by width and gives
            // 400x300, while 640x240 is limited by height and gives 320x240.
            ad.resizeView(400, 400);
            assertEquals(400, adView.getLayoutParams().width);
            assertEquals(300, adView.getLayoutParams().height);
            ad.resizeView(640, 240);
            assertEquals(320, adView.getLayoutParams().width);
            assertEquals(240, adView.getLayoutParams().height);

            int unspecified = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
            // An exact height of 120 gives a width of 120 * 4 / 3 = 160, and an exact width of 640
            // gives a height of 480.
            container.measure(unspecified, MeasureSpec.makeMeasureSpec(120, MeasureSpec.EXACTLY));
            assertEquals(160, container.getMeasuredWidth());
            container.measure(MeasureSpec.makeMeasureSpec(640, MeasureSpec.EXACTLY), unspecified);
            assertEquals(480, container.getMeasuredHeight());
        }
    }
}
