/*
 * Turns one ad's JSON text into an AdResponse, throwing JSONException on malformed input.
 */
package com.elvovia.ad;

import org.json.JSONException;

interface AdResponseParser {
    AdResponse parse(String json) throws JSONException;
}
