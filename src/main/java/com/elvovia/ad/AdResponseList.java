/*
 * Holds the parsed ads; AdFetcher iterates responses from the stored result.
 */
package com.elvovia.ad;

import java.util.List;

final class AdResponseList {
    List<AdResponse> responses;
}
