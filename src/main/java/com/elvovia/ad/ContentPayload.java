package com.elvovia.ad;

import android.support.annotation.Nullable;

/**
 * Response payload for a named request. Payloads built with a code have isRaw true; the name-only
 * form has isRaw false, code 0 and no body.
 */
final class ContentPayload {
    boolean isRaw;
    int code;
    private String name, contentType;
    String text;
    byte[] bytes;

    /**
     * Payload without body.
     * @param name name of the payload
     * @param code response code
     */
    ContentPayload(String name, int code) {
        this(name, code, null, null, null);
    }

    /**
     * Payload with body text.
     * @param name name of the payload
     * @param code response code
     * @param contentType Content-Type
     * @param text body text
     */
    ContentPayload(String name, int code, String contentType, String text) {
        this(name, code, contentType, null, text);
    }

    /**
     * Payload with raw body.
     * @param name name of the payload
     * @param code response code
     * @param contentType Content-Type
     * @param bytes raw body
     */
    ContentPayload(String name, int code, String contentType, byte[] bytes) {
        this(name, code, contentType, bytes, null);
    }

    private ContentPayload(String name, int code, String contentType, byte[] bytes, String text) {
        this.name = name;
        this.isRaw = true;
        this.code = code;
        this.contentType = contentType;
        this.text = text;
        this.bytes = bytes;
    }

    /**
     * Name-only form: code stays 0 and both body fields stay null, so getBody returns null.
     */
    ContentPayload(String name) {
        this.name = name;
        this.isRaw = false;
    }

    @Nullable
    public final byte[] getBody() {
        // Raw bytes take precedence over text when both are set. Text is encoded with
        // TextEncoding.CHARSET on every call, so each call returns a fresh array. The result is
        // null when neither body is set.
        if (this.bytes != null) {
            return this.bytes;
        } else if (this.text != null) {
            return this.text.getBytes(TextEncoding.CHARSET);
        } else {
            return null;
        }
    }
}
