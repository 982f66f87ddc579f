package com.elvovia.ad;

/**
 * The user's request settings, stored as user_config.txt.
 */
final class AdRequest {
}
