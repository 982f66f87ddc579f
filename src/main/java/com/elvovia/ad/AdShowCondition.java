package com.elvovia.ad;

import android.support.annotation.Nullable;

/**
 * Decides whether a cached ad may be shown for a slot and format, and whether the slot is usable.
 */
interface AdShowCondition {
    /**
     * The top-level method to check if we can show an ad.
     */
    boolean isEligibleFor(AdResponse ad, String slotId, FiveAdFormat format);

    /*
     * The method to check if we can display an ad.
     */
    boolean isEligible(AdResponse ad);

    /**
     * Retrieve the error code if the slot is invalid, or null if slot is valid.
     */
    @Nullable FiveAdListener.ErrorCode validateSlot(
            String slotId,
            FiveAdFormat format,
            @Nullable MediaConfig mediaConfig);
}
