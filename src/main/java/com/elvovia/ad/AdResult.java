/*
 * Holds the outcome of an operation. A success carries a value, and a failure carries an error
 * code with a null value.
 */
package com.elvovia.ad;

class AdResult<T> {
    boolean success;
    FiveAdListener.ErrorCode errorCode;
    T value;

    protected AdResult() {
    }

    protected AdResult(boolean success, FiveAdListener.ErrorCode errorCode, T value) {
        this.success = success;
        this.errorCode = errorCode;
        this.value = value;
    }

    public static <T> AdResult<T> error(FiveAdListener.ErrorCode errorCode) {
        return new AdResult<>(false, errorCode, null);
    }

    /**
     * A success leaves errorCode null.
     */
    public static <T> AdResult<T> success(T value) {
        return new AdResult<>(true, null, value);
    }
}
