/*
 * Exposes four script-callable methods under one global name. WebView calls them on a background
 * thread, and each posts its call to the main looper. The listener therefore runs on the main
 * thread, in the order the script made the calls.
 */
package com.elvovia.ad;

import android.os.Handler;
import android.os.Looper;
import android.webkit.JavascriptInterface;

/**
 * The bridge that an HTML layer's script calls; each call reaches the listener on the main
 * thread.
 */
final class InteractionEvents {
    /**
     * The global name scripts call through, e.g. adEvents.click(). AdView registers the bridge
     * under it.
     */
    static final String NAME = "adEvents";

    interface Listener {
        void onError(Throwable error);

        void onClick();

        void onClose();

        void onAnswer(int questionId);
    }

    private final Listener listener;
    /**
     * Bound to the main looper when the bridge is built, so it may be constructed on any thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    InteractionEvents(Listener listener) {
        this.listener = listener;
    }

    @JavascriptInterface
    public void click() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onClick();
            }
        });
    }

    @JavascriptInterface
    public void close() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onClose();
            }
        });
    }

    @JavascriptInterface
    public void answer(final int questionId) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onAnswer(questionId);
            }
        });
    }

    @JavascriptInterface
    public void error(final String message) {
        // The script's message is wrapped in a plain Exception so that the listener receives a
        // Throwable.
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onError(new Exception(message));
            }
        });
    }
}
