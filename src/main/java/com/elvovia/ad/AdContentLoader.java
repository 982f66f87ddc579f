package com.elvovia.ad;

/**
 * Picks a stored ad for a slot and format, and counts its shows for the frequency cap.
 */
interface AdContentLoader {
    Either<FiveAdListener.ErrorCode, AdResponse> selectToShow(FiveAdFormat format, String slotId);

    void countStarted(String adId);

    void countMeasured(String adId);
}
