/*
 * Keeps event URLs from sendEvent and add in one list per instance and hands them to the resource
 * store in batches on flush. sendEvent writes its fixed keys in insertion order, then the tracking
 * context, then the extra params. The static state and currentThreadType are shared by every
 * instance.
 */
package com.elvovia.ad;

import android.os.Looper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Queues the event addresses of one ad and sends them to the ad server on flush. The static
 * state tells whether the library has started.
 */
final class AdEvents {
    enum AdEventType {
        AD_EVT_START,
        AD_EVT_PAUSED,
        AD_EVT_PLAYING
    }

    /**
     * volatile, so a state set on one thread is seen on the others; it is null until setState
     * runs.
     */
    private static volatile AdEventsState state;

    static AdEventsState getState() {
        return state;
    }

    static void setState(AdEventsState newState) {
        state = newState;
    }

    static ThreadType currentThreadType() {
        // MAIN only on the main looper's thread; a thread without a looper counts as BACKGROUND.
        return Looper.myLooper() == Looper.getMainLooper() ? ThreadType.MAIN : ThreadType.BACKGROUND;
    }

    private final AdRequestBuilder requestBuilder;
    private final ResourceStore resourceStore;
    private final List<String> queue = new ArrayList<>();

    AdEvents(AdRequestBuilder requestBuilder, ResourceStore resourceStore) {
        this.requestBuilder = requestBuilder;
        this.resourceStore = resourceStore;
    }

    void sendEvent(AdResponse ad, FiveAdFormat format, String sessionId, String contentId,
                   long impressionTimestampMs, int viewCount, int position, EventType type,
                   Map<String, String> trackingContext, Map<String, String> params) {
        Map<String, String> query = new LinkedHashMap<>();
        query.put("type", type.name());
        query.put("ad_id", ad.id);
        query.put("format", format.name());
        query.put("session_id", sessionId);
        query.put("content_id", contentId);
        query.put("impression_time", String.valueOf(impressionTimestampMs));
        query.put("view_count", String.valueOf(viewCount));
        query.put("position", String.valueOf(position));
        // Later putAll calls replace keys of the same name, so an extra param named position would
        // override the position written above.
        query.putAll(trackingContext);
        if (params != null) {
            query.putAll(params);
        }
        add(requestBuilder.eventUrl(query));
    }

    synchronized void add(String url) {
        queue.add(url);
    }

    /**
     * Sends what is queued, off the main thread.
     */
    void flush() {
        final List<String> urls;
        // Copying and clearing happen under the same lock as add, so each URL goes into exactly
        // one batch.
        synchronized (this) {
            urls = new ArrayList<>(queue);
            queue.clear();
        }
        // Each flush starts a new thread, even for an empty batch, and loads its URLs in queue
        // order.
        new Thread(new Runnable() {
            @Override
            public void run() {
                for (String url : urls) {
                    resourceStore.load(url);
                }
            }
        }).start();
    }
}
