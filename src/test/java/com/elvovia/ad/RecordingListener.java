/*
 * Records each FiveAdListener callback as a short name in one list, in the order the callbacks
 * arrive, so a test can compare the whole sequence at once.
 */
package com.elvovia.ad;

import java.util.ArrayList;
import java.util.List;

/** The host's listener in tests: records each callback's name. */
final class RecordingListener implements FiveAdListener {
    /**
     * Each callback appends one entry and ignores the ad it is given; the list is never cleared,
     * so it keeps every callback since construction.
     */
    final List<String> calls = new ArrayList<>();

    @Override public void onFiveAdLoad(FiveAdInterface ad) { calls.add("load"); }
    /**
     * The entry is "error " followed by the code's string form, so errors with different codes
     * give different entries.
     */
    @Override public void onFiveAdError(FiveAdInterface ad, ErrorCode errorCode) { calls.add("error " + errorCode); }
    @Override public void onFiveAdClick(FiveAdInterface ad) { calls.add("click"); }
    @Override public void onFiveAdClose(FiveAdInterface ad) { calls.add("close"); }
    @Override public void onFiveAdStart(FiveAdInterface ad) { calls.add("start"); }
    @Override public void onFiveAdPause(FiveAdInterface ad) { calls.add("pause"); }
    @Override public void onFiveAdResume(FiveAdInterface ad) { calls.add("resume"); }
    @Override public void onFiveAdViewThrough(FiveAdInterface ad) { calls.add("viewThrough"); }
    @Override public void onFiveAdReplay(FiveAdInterface ad) { calls.add("replay"); }
}
