package com.elvovia.ad;

/**
 * An ad as the host sees it.
 */
interface FiveAdInterface {
    void loadAd();

    void enableSound(boolean soundEnabled);

    boolean isSoundEnabled();

    String getSlotId();

    String getAdParameter();

    FiveAdState getState();

    FiveAdListener getListener();

    void setListener(FiveAdListener listener);
}
