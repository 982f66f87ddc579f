/*
 * Keeps frequency-key times in memory, with every method synchronized on the store. load merges
 * stored lines into the map, and toString writes the map back out in the same form.
 */
package com.elvovia.ad;

import java.util.HashMap;
import java.util.Map;

/**
 * The next allowed show time of each frequency key, stored as CSV lines "key,time".
 */
final class MetaDataStore implements MutableMetaData {
    private final Map<String, Long> nextAllowedTimes = new HashMap<>();

    @Override
    public synchronized Long getNextAllowedTime(String frequencyKey) {
        // Null means no time is recorded for the key.
        return nextAllowedTimes.get(frequencyKey);
    }

    @Override
    public synchronized void setNextAllowedTime(String frequencyKey, long time) {
        nextAllowedTimes.put(frequencyKey, time);
    }

    @Override
    public synchronized void load(String stored) {
        for (String line : stored.split("\n")) {
            // The last comma splits each line, so a key may itself contain commas: a,b,100 gives
            // key a,b and time 100. Lines with no comma, or starting with one, are skipped; a
            // non-numeric time throws NumberFormatException.
            int comma = line.lastIndexOf(',');
            if (comma > 0) {
                // A loaded time overwrites any time already held for the same key.
                nextAllowedTimes.put(line.substring(0, comma), Long.parseLong(line.substring(comma + 1)));
            }
        }
    }

    @Override
    public synchronized String toString() {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, Long> entry : nextAllowedTimes.entrySet()) {
            sb.append(entry.getKey()).append(',').append(entry.getValue()).append('\n');
        }
        return sb.toString();
    }
}
