package com.elvovia.ad;

final class SlotContentFinder {
    /**
     * The content whose id the slot's placement names, or null when the ad has none for the slot.
     */
    static AdResponse.Content find(AdResponse ad, String slotId) {
        for (AdResponse.Placement placement : ad.placements) {
            if (!placement.slotId.equals(slotId)) {
                continue;
            }
            for (AdResponse.Content content : ad.contents) {
                if (content.id == placement.contentId) {
                    return content;
                }
            }
        }
        return null;
    }
}
