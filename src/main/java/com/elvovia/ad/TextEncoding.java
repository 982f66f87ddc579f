/*
 * Holds the charset, UTF-8, used to turn downloaded bytes into text.
 */
package com.elvovia.ad;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

final class TextEncoding {
    static final Charset CHARSET = StandardCharsets.UTF_8;
}
