/*
 * Tests the default show condition on hand-built media configs and ads. validateSlot checks that
 * the config has the slot and its format and that the slot is not suppressed. isEligible checks
 * the ad's own flags, expiry and installed-package condition tree. isEligibleFor adds saved files,
 * allowed and excluded slots, size fit and the frequency cap. The cap is read from the metaData
 * store shared with the condition, so tests move next allowed times directly.
 */
package com.elvovia.ad;

import static com.elvovia.ad.FiveAdFormat.INTERSTITIAL_LANDSCAPE;
import static com.elvovia.ad.FiveAdFormat.INTERSTITIAL_PORTRAIT;
import static com.elvovia.ad.FiveAdFormat.W300_H250;
import static com.elvovia.ad.TestHost.ad;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Random;

@RunWith(RobolectricTestRunner.class)
public class DefaultAdShowConditionTest {
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Shared with the condition, so setNextAllowedTime below changes what isEligibleFor sees.
     */
    private final MetaDataStore metaData = new MetaDataStore();
    private final DefaultAdShowCondition condition =
            new DefaultAdShowCondition(context, new FiveAdConfig("app"), new Random(), metaData);

    @Test
    public void validateSlotChecksTheMediaConfig() throws Exception {
        // With no config yet, no slot can be checked, so the answer is NO_CACHED_AD.
        assertEquals(FiveAdListener.ErrorCode.NO_CACHED_AD, condition.validateSlot("s", INTERSTITIAL_LANDSCAPE, null));
        MediaConfig config = new MediaConfig("{\"slots\":["
                + "{\"slotId\":\"s\",\"formats\":[\"INTERSTITIAL_LANDSCAPE\"]},"
                + "{\"slotId\":\"muted\",\"formats\":[\"INTERSTITIAL_LANDSCAPE\"],\"suppressionRate\":1}]}");
        assertNull(condition.validateSlot("s", INTERSTITIAL_LANDSCAPE, config));
        assertEquals(FiveAdListener.ErrorCode.BAD_SLOT_ID, condition.validateSlot("unknown", INTERSTITIAL_LANDSCAPE, config));
        // A known slot asked for a format it does not list is also BAD_SLOT_ID.
        assertEquals(FiveAdListener.ErrorCode.BAD_SLOT_ID, condition.validateSlot("s", INTERSTITIAL_PORTRAIT, config));
        // A suppressionRate of 1 on the slot gives SUPPRESSED.
        assertEquals(FiveAdListener.ErrorCode.SUPPRESSED, condition.validateSlot("muted", INTERSTITIAL_LANDSCAPE, config));
    }

    @Test
    public void isEligibleNeedsAnEnabledUnexpiredAdWhoseConditionHolds() throws Exception {
        // The app's own package is always installed under Robolectric, so a condition naming it
        // holds; the other package is not installed.
        String installed = context.getPackageName();
        String missing = "com.example.missing";
        assertTrue(condition.isEligible(ad()));
        assertFalse(condition.isEligible(ad("disabled", true)));
        // An expire time of 1000 ms after the epoch has long passed.
        assertFalse(condition.isEligible(ad("expireTime", 1000)));
        assertTrue(condition.isEligible(ad("condition", installed)));
        assertFalse(condition.isEligible(ad("condition", missing)));
        // As these cases show, n negates, a needs every value to hold and o needs any one.
        assertTrue(condition.isEligible(ad("condition", op("n", missing))));
        assertFalse(condition.isEligible(ad("condition", op("a", installed, missing))));
        assertTrue(condition.isEligible(ad("condition", op("o", missing, installed))));
        // an unknown operator is false, so under n it is true.
        assertTrue(condition.isEligible(ad("condition", op("n", op("x", installed)))));
        assertFalse(condition.isEligible(ad("placements", new JSONArray("[{\"slotId\":\"s\",\"contentId\":2}]"))));
    }

    @Test
    public void isEligibleForChecksReadinessSlotsSizeAndFrequency() throws Exception {
        // A plain ad has neither its movie nor its first resource saved, so it is not ready.
        assertFalse("movie not saved", condition.isEligibleFor(ad(), "s", INTERSTITIAL_LANDSCAPE));
        assertTrue(condition.isEligibleFor(ready(ad()), "s", INTERSTITIAL_LANDSCAPE));
        assertFalse(condition.isEligibleFor(ready(ad()), "other", INTERSTITIAL_LANDSCAPE));
        assertFalse(condition.isEligibleFor(ready(ad("excludedSlotIds", new JSONArray("[\"s\"]"))), "s", INTERSTITIAL_LANDSCAPE));
        assertFalse(condition.isEligibleFor(ready(ad("allowedSlotIds", new JSONArray("[\"t\"]"))), "s", INTERSTITIAL_LANDSCAPE));
        assertTrue(condition.isEligibleFor(ready(ad("allowedSlotIds", new JSONArray("[\"s\"]"))), "s", INTERSTITIAL_LANDSCAPE));
        // A 600x500 size, twice 300x250, is accepted for that format.
        assertFalse("640x360 does not fit W300_H250", condition.isEligibleFor(ready(ad()), "s", W300_H250));
        assertTrue(condition.isEligibleFor(ready(ad("adSize", new JSONObject("{\"kind\":\"W600_H500\",\"width\":600,\"height\":500}"))), "s", W300_H250));

        // "a" is the id of the default test ad; a next allowed time a minute ahead blocks it, and
        // one already past lets it through.
        metaData.setNextAllowedTime("a", System.currentTimeMillis() + 60000);
        assertFalse(condition.isEligibleFor(ready(ad()), "s", INTERSTITIAL_LANDSCAPE));
        metaData.setNextAllowedTime("a", System.currentTimeMillis() - 1);
        assertTrue(condition.isEligibleFor(ready(ad()), "s", INTERSTITIAL_LANDSCAPE));
    }

    /**
     * Marks the files that the ready check looks at as saved, without writing anything to disk.
     */
    private static AdResponse ready(AdResponse ad) {
        ad.movie.saved = true;
        ad.resources.get(0).saved = true;
        return ad;
    }

    /**
     * Builds a condition node as {"op": operator, "v": [values]}, and values may be further nodes.
     */
    private static JSONObject op(String operator, Object... values) throws Exception {
        return new JSONObject().put("op", operator).put("v", new JSONArray(values));
    }
}
