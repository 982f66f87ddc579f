package com.elvovia.ad;

/**
 * A result without a value: success, or failure with an error code.
 */
final class AdResult2 extends AdResult<Void> {
    private AdResult2(boolean success, FiveAdListener.ErrorCode errorCode) {
        super(success, errorCode, null);
    }

    static AdResult2 success() {
        return new AdResult2(true, null);
    }

    public static AdResult2 error(FiveAdListener.ErrorCode errorCode) {
        return new AdResult2(false, errorCode);
    }
}
