/*
 * Carries an HTTP failure as an IOException, keeping the status code, reason, detail and a
 * nullable retryable flag as fields.
 */
package com.lanroren.android;

import java.io.IOException;

public final class HttpException extends IOException {
    public final int statusCode;
    public final String reason;
    public final String detail;
    public final Boolean retryable;

    public HttpException(final int statusCode, final String reason, final String detail, final Boolean retryable) {
        // The message reads like "Not Found (HTTP 404, missing)", and a null reason or detail
        // prints as "null".
        super(reason + " (HTTP " + statusCode + ", " + detail + ")");
        this.statusCode = statusCode;
        this.reason = reason;
        this.detail = detail;
        this.retryable = retryable;
    }
}
