/*
 * Decides whether a cached ad may be shown in a slot and whether a slot request may go ahead.
 * isEligibleFor runs checks in order and stops at the first failure: slot content, readiness,
 * isEligible, enabled formats, slot deny and allow lists, thread requirement, format against ad
 * size, then the frequency limit. isEligible checks the disabled flag, expiry, a condition tree
 * tested against installed packages, and placement references. validateSlot looks the slot up in
 * the media config and applies random suppression.
 */
package com.elvovia.ad;

import android.content.Context;
import android.content.pm.PackageManager;
import android.support.annotation.Nullable;

import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class DefaultAdShowCondition implements AdShowCondition {
    private final static String TAG =
            DefaultAdShowCondition.class.toString();

    private final Context context;
    private final FiveAdConfig config;
    /**
     * Used only by validateSlot to draw the suppression value.
     */
    private final Random random;
    /**
     * Gives the next allowed show time for each frequency key.
     */
    private final MutableMetaData frequencyStore;


    @Override
    public final boolean isEligibleFor(AdResponse ad, String slotId, FiveAdFormat format) {
        if (SlotContentFinder.find(ad, slotId) == null) {
            return false;
        }

        if (!ad.isReady()) {
            return false;
        }
        if (!isEligible(ad)) {
            return false;
        }
        // The format must also be enabled in the app's FiveAdConfig.
        if (!config.formats.contains(format)) {
            return false;
        }

        // The deny list is checked first, so a slot in both lists is refused. A null list places
        // no limit.
        if (ad.excludedSlotIds != null && ad.excludedSlotIds.contains(slotId)) {
            return false;
        }

        if (ad.allowedSlotIds != null && !ad.allowedSlotIds.contains(slotId)) {
            return false;
        }

        // A requirement with a non-null value allows only the main thread; a requirement whose
        // value is null places no limit.
        if (ad.threadRequirement != null) {
            boolean isThreadAllowed = !(ad.threadRequirement != null && ad.threadRequirement.value != null
                                            && AdEvents.currentThreadType() != ThreadType.MAIN);
            if (!isThreadAllowed) {
                return false;
            }
        }

        boolean isValidFormat = false;
        AdSize size = ad.adSize;
        AdResponse.Content config = SlotContentFinder.find(ad, slotId);
        if (config != null) {
            // Each format needs its own content block. Landscape interstitial and bounce also need
            // one of four fixed sizes. W320_H180 accepts 320x180 or 640x360, and W300_H250 accepts
            // 300x250 or 600x500. Portrait refuses free size and portrait-sized ads that have no
            // portrait asset. Custom layout and video reward only need their block, and any other
            // format passes.
            switch (format) {
                case INTERSTITIAL_LANDSCAPE:
                    isValidFormat =
                            config.landscapeConfig != null &&
                            (size.kind == AdSize.Kind.W320_H180
                            || size.kind == AdSize.Kind.W640_H360
                            || size.kind == AdSize.Kind.W300_H250
                            || size.kind == AdSize.Kind.W600_H500);
                    break;
                case INTERSTITIAL_PORTRAIT:
                    isValidFormat =
                            config.portraitConfig != null
                            && !(size.isPortrait()
                                    && config.portraitConfig.portraitAsset == null)
                            && size.kind != AdSize.Kind.FREE_SIZE;
                    break;
                case IN_FEED:
                    isValidFormat =
                            config.inFeed != null
                            && size.kind != AdSize.Kind.FREE_SIZE;
                    break;
                case BOUNCE:
                    isValidFormat =
                            config.bounce != null
                            && (size.kind == AdSize.Kind.W320_H180
                            || size.kind == AdSize.Kind.W640_H360
                            || size.kind == AdSize.Kind.W300_H250
                            || size.kind == AdSize.Kind.W600_H500);
                    break;
                case W320_H180:
                    isValidFormat =
                            config.w320h180 != null
                            && (size.kind == AdSize.Kind.W320_H180
                            || size.kind == AdSize.Kind.W640_H360);
                    break;
                case W300_H250:
                    isValidFormat =
                            config.w300h250 != null
                            && (size.kind == AdSize.Kind.W300_H250
                            || size.kind == AdSize.Kind.W600_H500);
                    break;
                case CUSTOM_LAYOUT:
                    isValidFormat = config.customLayout != null;
                    break;
                case VIDEO_REWARD:
                    isValidFormat = config.videoReward != null;
                    break;
                default:
                    isValidFormat = true;
                    break;
            }
        }
        if (!isValidFormat) {
            return false;
        }

        // No stored time means no frequency limit. A time equal to now still passes, because only
        // a later time blocks the ad.
        Long nextAdAllowedDate = frequencyStore.getNextAllowedTime(ad.frequencyKey);
        if (nextAdAllowedDate == null) {
            return true;
        }
        if (nextAdAllowedDate > System.currentTimeMillis()) {
            return false;
        }
        return true;
    }

    /**
     * Evaluate a complex condition json as logical condition.
     */
    private boolean evaluateCondition(Object obj) {
        // A string leaf is true only when a package with that name is installed, that is, when
        // getApplicationInfo does not throw.
        if (obj instanceof String) {
            String bundleId = obj.toString();
            try {
                context.getPackageManager()
                       .getApplicationInfo(bundleId, PackageManager.GET_META_DATA);
                return true;
            } catch (PackageManager.NameNotFoundException e) {
                return false;
            }
        } else if (obj instanceof JSONObject) {
            try {
                JSONObject json = (JSONObject) obj;
                String operator = json.getString("op");
                JSONArray params = json.getJSONArray("v");
                // "n" negates exactly one operand, "a" needs every operand true and is true when
                // empty, and "o" needs any operand true and is false when empty. For example,
                // {"op":"a","v":["p.one",{"op":"n","v":["p.two"]}]} is true when p.one is
                // installed and p.two is not.
                if (operator.equals("n")) {
                    if (params.length() != 1) {
                        throw new JSONException(
                                "not operator should take exact one param.");
                    }
                    return !evaluateCondition(params.get(0));
                } else if (operator.equals("a")) {
                    for (int i = 0; i < params.length(); ++i) {
                        if (!evaluateCondition(params.get(i))) {
                            return false;
                        }
                    }
                    return true;
                } else if (operator.equals("o")) {
                    for (int i = 0; i < params.length(); ++i) {
                        if (evaluateCondition(params.get(i))) {
                            return true;
                        }
                    }
                    return false;
                } else {
                    throw new JSONException("unsupported operator: " + operator);
                }
            } catch (JSONException e) {
                return false;
            }
        } else {
            // Numbers, arrays and any other types count as false.
            return false;
        }
    }

    public DefaultAdShowCondition(Context context, FiveAdConfig config, Random random, MutableMetaData frequencyStore) {
        this.context = context;
        this.config = config;
        this.random = random;
        this.frequencyStore = frequencyStore;
    }

    @Nullable
    @Override
    public final FiveAdListener.ErrorCode validateSlot(String slotId, FiveAdFormat format, MediaConfig config) {
        // Without a media config, no slot can be checked.
        if (config == null) {
            return FiveAdListener.ErrorCode.NO_CACHED_AD;
        }

        // The first slot that matches both format and id decides the result. With a
        // suppressionRate of 0.25, about a quarter of calls return SUPPRESSED; 0 never suppresses
        // and 1 always does.
        for (MediaConfig.Slot slot : config.slots) {
            if (slot.formats.contains(format) && slot.slotId.equals(slotId)) {
                if (random.nextDouble() < slot.suppressionRate) {
                    return FiveAdListener.ErrorCode.SUPPRESSED;
                } else {
                    return null;
                }
            }
        }
        // No matching slot was found.
        return FiveAdListener.ErrorCode.BAD_SLOT_ID;
    }

    @Override
    public final boolean isEligible(AdResponse ad) {
        // ad disabled
        if (ad.disabled) {
            return false;
        }
        // ad expired
        if (ad.expireTime < System.currentTimeMillis()) {
            return false;
        }
        // check condition
        if (ad.condition != null) {
            if (!evaluateCondition(ad.condition)) {
                return false;
            }
        }
        // at least one content has to be referenced by a placement
        for (AdResponse.Content content : ad.contents) {
            boolean definedForThisPlacement = false;
            for (AdResponse.Placement placement : ad.placements) {
                if (placement.contentId == content.id) {
                    definedForThisPlacement = true;
                    break;
                }
            }
            if (definedForThisPlacement) {
                return true;
            }
        }
        return false;
    }
}
