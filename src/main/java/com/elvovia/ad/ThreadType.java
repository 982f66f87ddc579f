/*
 * Names the two thread kinds: the main thread and a background thread.
 */
package com.elvovia.ad;

enum ThreadType {
    MAIN,
    BACKGROUND
}
