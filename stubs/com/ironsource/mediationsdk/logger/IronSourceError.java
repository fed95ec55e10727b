/*
 * The code and message cannot be read back here; the SDK's error exposes them through getErrorCode
 * and getErrorMessage.
 */
package com.ironsource.mediationsdk.logger;

/** Stand-in for the ironSource ad SDK's error (see IronSource): a code and what went wrong. */
public class IronSourceError {
    private final int errorCode;
    private final String errorMessage;

    public IronSourceError(int errorCode, String errorMessage) {
        this.errorCode = errorCode;
        this.errorMessage = errorMessage;
    }
}
