package com.elvovia.ad;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.SurfaceTexture;
import android.os.Looper;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.nio.file.Paths;
import java.time.Duration;
import java.util.concurrent.CyclicBarrier;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import stubs.AdServer;

/**
 * The host's part in tests: the ad server stand-in, the start, and what a device does that
 * Robolectric does not (a decoded movie, a drawn surface).
 */
final class TestHost {
    static final String AD_JSON = "{\"id\":\"a\",\"expireTime\":4102444800000,\"frequencyKey\":\"a\","
            + "\"adSize\":{\"kind\":\"W640_H360\",\"width\":640,\"height\":360},"
            + "\"movie\":{\"url\":\"http://localhost:1/a.mp4\",\"extension\":\"mp4\"},"
            + "\"resources\":[{\"name\":\"a-image\",\"url\":\"http://localhost:1/a.png\",\"extension\":\"png\"}],"
            + "\"placements\":[{\"slotId\":\"s\",\"contentId\":1}],"
            + "\"contents\":[{\"id\":1,\"landscapeConfig\":{},\"w300h250\":{}}]}";

    /** A small ad, with the given keys set over AD_JSON's. */
    static AdResponse ad(Object... keysAndValues) throws Exception {
        JSONObject json = new JSONObject(AD_JSON);
        for (int i = 0; i < keysAndValues.length; i += 2) {
            json.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return new JsonParserFactory().parse(json.toString());
    }

    static AdServer startServer(int port) throws Exception {
        return new AdServer(port, Paths.get("stubs/data"));
    }

    static AdComponents start(String serverUrl) {
        FiveAdConfig config = new FiveAdConfig("app-1");
        config.serverUrl = serverUrl;
        return AdSdk.initialize(RuntimeEnvironment.getApplication(), config);
    }

    /** Starts the library against the stand-in and waits until both of its ads are stored. */
    static AdComponents startWithAds(AdServer server) {
        AdComponents components = start(server.baseUrl());
        awaitAds(components);
        return components;
    }

    /** Waits until the fetch and the downloads that it queued have run. */
    static void awaitAds(AdComponents components) {
        shadowOf(Looper.getMainLooper()).idle();
        drain(components.workerA, 1);
        drain(components.workerB, 3);
    }

    /** Returns once every thread of the queue has reached a task posted now: all before it ran. */
    private static void drain(TaskQueue queue, int threads) {
        CyclicBarrier barrier = new CyclicBarrier(threads + 1);
        for (int i = 0; i < threads; i++) {
            queue.post(() -> {
                try {
                    barrier.await();
                } catch (Exception e) {
                    throw new AssertionError(e);
                }
            });
        }
        try {
            barrier.await(10, TimeUnit.SECONDS);
        } catch (Exception e) {
            throw new AssertionError("queue did not drain", e);
        }
    }

    /** Runs the main looper until the condition holds, for ten seconds at most. */
    static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        assertTrue("condition not met in time", condition.getAsBoolean());
    }

    /** The device's part: the movie decodes to the given length, and each new surface is drawn. */
    static void playable(String moviePath, int durationMs) {
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(moviePath),
                new ShadowMediaPlayer.MediaInfo(durationMs, 0));
    }

    /** The first view of the type under the view, or null. */
    static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) return type.cast(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Runs the main looper's clock forward. */
    static void play(long ms) {
        for (long t = 0; t < ms; t += 200) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        }
    }

    /** Calls the surface listener of each TextureView under the view that has no surface yet. */
    static void drawSurfaces(View view) {
        if (view instanceof TextureView) {
            TextureView texture = (TextureView) view;
            if (texture.getSurfaceTextureListener() != null && !texture.isAvailable()) {
                texture.getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(0), 640, 360);
            }
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                drawSurfaces(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
