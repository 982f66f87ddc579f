package com.elvovia.ad;

/**
 * A content (non-ad) object as the host sees it.
 */
interface FiveContentInterface {
}
