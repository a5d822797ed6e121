// Stand-in for the ads SDK (not served by any registry here): only what the adapters call.
package com.google.ads.interactivemedia.v3.api;

/**
 * The SDK's AdError extends Exception and carries an error type; this stub does neither.
 */
public class AdError {
    public enum AdErrorCode {
        VAST_MALFORMED_RESPONSE(100),
        VAST_LOAD_TIMEOUT(301),
        VIDEO_PLAY_ERROR(400),
        VAST_EMPTY_RESPONSE(1009),
        UNKNOWN_AD_RESPONSE(1010),
        ADS_REQUEST_NETWORK_ERROR(1012);

        private final int errorNumber;

        AdErrorCode(int errorNumber) { this.errorNumber = errorNumber; }

        public int getErrorNumber() { return errorNumber; }
    }

    private final AdErrorCode errorCode;
    private final String message;

    public AdError(AdErrorCode errorCode, String message) {
        this.errorCode = errorCode;
        this.message = message;
    }

    public AdErrorCode getErrorCode() { return errorCode; }
    public String getMessage() { return message; }
}
