package com.elvovia.ad;

/**
 * Frequency data: the next time an ad with a frequency key may be shown. toString() and load()
 * give and take its stored form.
 */
interface MutableMetaData {
    Long getNextAllowedTime(String frequencyKey);

    void setNextAllowedTime(String frequencyKey, long time);

    void load(String stored);
}
