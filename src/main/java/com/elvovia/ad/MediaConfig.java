/*
 * Parses the slots array at construction, so no half-built config is returned. Each slot needs
 * slotId and formats, with format names matching FiveAdFormat exactly. A missing key throws
 * JSONException, and an unknown format name throws IllegalArgumentException.
 */
package com.elvovia.ad;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;

/**
 * The app's slots as the ad server gives them; json is kept for storage.
 */
final class MediaConfig {
    static final class Slot {
        String slotId;
        Set<FiveAdFormat> formats = EnumSet.noneOf(FiveAdFormat.class);
        double suppressionRate;
    }

    final String json;
    final List<Slot> slots = new ArrayList<>();

    MediaConfig(String json) throws JSONException {
        this.json = json;
        JSONArray array = new JSONObject(json).getJSONArray("slots");
        for (int i = 0; i < array.length(); i++) {
            JSONObject object = array.getJSONObject(i);
            Slot slot = new Slot();
            slot.slotId = object.getString("slotId");
            JSONArray formats = object.getJSONArray("formats");
            for (int j = 0; j < formats.length(); j++) {
                slot.formats.add(FiveAdFormat.valueOf(formats.getString(j)));
            }
            // optDouble gives 0 for a missing key or a value that is not a number.
            slot.suppressionRate = object.optDouble("suppressionRate", 0);
            slots.add(slot);
        }
    }
}
