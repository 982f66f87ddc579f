/*
 * Forwards playback and lifecycle events (load, error, click, close, start, pause, resume,
 * view-through, replay, stall and recovery) to listener callbacks on the main thread. Each notify
 * method posts a Runnable to a Handler on the main looper, so it may be called from any thread and
 * returns before the callback runs. An instance serves an ad with its listener, a content item
 * with its listener, or both. Each pairing fires only when both of its fields are non-null at the
 * moment the Runnable runs. Stall and recovery exist only for content.
 */
package com.elvovia.ad;

import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

/** 広告イベントをmain threadで通知する. */
final class AdEventNotifier {

    /**
     * These fields are package-private and are read when the posted Runnable executes, not when
     * notify is called. Setting one to null before then silently drops already queued events for
     * that side.
     */
    @Nullable
    FiveAdInterface ad = null;
    @Nullable
    FiveAdListener adListener = null;
    @Nullable
    FiveContentInterface content = null;
    @Nullable
    FiveContentListener contentListener = null;

    // instance must have either ad+adListener or content+contentListener set.
    private AdEventNotifier() {
    }

    /**
     * This is the only non-private constructor, so the content pair can only be filled by
     * assigning the fields directly from within the package.
     */
    public AdEventNotifier(FiveAdInterface fiveAd, FiveAdListener fiveAdListener) {
        this();
        ad = fiveAd;
        adListener = fiveAdListener;
    }

    /**
     * Because it is bound to Looper.getMainLooper(), the notifier can be constructed on a
     * background thread and still deliver on the UI thread.
     */
    @NonNull
    private Handler mainHandler = new Handler(Looper.getMainLooper());

    final void notifyLoad() {
        // Posting preserves order: events notified in sequence from one thread reach the listeners
        // in that same sequence.
        mainHandler.post(new Runnable() {
            @Override
            public final void run() {
                // The two checks are independent. An instance with both pairs set delivers the
                // event to both listeners, the ad listener first.
                if (ad != null && adListener != null)
                    adListener.onFiveAdLoad(ad);
                if (content != null && contentListener != null)
                    contentListener.onFiveContentLoad(content);
            }
        });
    }

    final void notifyError(final FiveAdListener.ErrorCode errorCode) {
        mainHandler.post(new Runnable() {
            @Override
            public final void run() {
                if (ad != null && adListener != null)
                    adListener.onFiveAdError(ad, errorCode);
                if (content != null && contentListener != null)
                    contentListener.onFiveContentError(content, errorCode);
            }
        });
    }

    final void notifyClick() {
        mainHandler.post(new Runnable() {
            @Override
            public final void run() {
                if (ad != null && adListener != null)
                    adListener.onFiveAdClick(ad);
                if (content != null && contentListener != null)
                    contentListener.onFiveContentClick(content);
            }
        });
    }

    final void notifyClose() {
        mainHandler.post(new Runnable() {
            @Override
            public final void run() {
                if (ad != null && adListener != null)
                    adListener.onFiveAdClose(ad);
                if (content != null && contentListener != null)
                    contentListener.onFiveContentClose(content);
            }
        });
    }

    final void notifyStart() {
        mainHandler.post(new Runnable() {
            @Override
            public final void run() {
                if (ad != null && adListener != null)
                    adListener.onFiveAdStart(ad);
                if (content != null && contentListener != null)
                    contentListener.onFiveContentStart(content);
            }
        });
    }

    final void notifyPause() {
        mainHandler.post(new Runnable() {
            @Override
            public final void run() {
                if (ad != null && adListener != null)
                    adListener.onFiveAdPause(ad);
                if (content != null && contentListener != null)
                    contentListener.onFiveContentPause(content);
            }
        });
    }

    final void notifyResume() {
        mainHandler.post(new Runnable() {
            @Override
            public final void run() {
                if (ad != null && adListener != null)
                    adListener.onFiveAdResume(ad);
                if (content != null && contentListener != null)
                    contentListener.onFiveContentResume(content);
            }
        });
    }

    final void notifyViewThrough() {
        mainHandler.post(new Runnable() {
            @Override
            public final void run() {
                if (ad != null && adListener != null)
                    adListener.onFiveAdViewThrough(ad);
                if (content != null && contentListener != null)
                    contentListener.onFiveContentViewThrough(content);
            }
        });
    }

    final void notifyReplay() {
        mainHandler.post(new Runnable() {
            @Override
            public final void run() {
                if (ad != null && adListener != null)
                    adListener.onFiveAdReplay(ad);
                if (content != null && contentListener != null)
                    contentListener.onFiveContentReplay(content);
            }
        });
    }

    // content-specific events.

    final void notifyStalled() {
        // Only the content listener receives this; an ad-only instance posts a Runnable that does
        // nothing.
        mainHandler.post(new Runnable() {
            @Override
            public final void run() {
                if (content != null && contentListener != null)
                    contentListener.onFiveContentStalled(content);
            }
        });
    }

    final void notifyRecovered() {
        mainHandler.post(new Runnable() {
            @Override
            public final void run() {
                if (content != null && contentListener != null)
                    contentListener.onFiveContentRecovered(content);
            }
        });
    }
}
