/*
 * Loads an ad movie part or a resource file and returns an AdResult2.
 */
package com.elvovia.ad;

interface AdLoader {
    AdResult2 loadMovie(AdResponse ad, AdResponse.AdPart part);
    AdResult2 loadResource(AdResponse.ResourceFile resource);
}
