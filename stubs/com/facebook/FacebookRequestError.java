// Stand-in for the Facebook SDK (a sign-in service, not rebuilt): why a graph request failed.
package com.facebook;

/**
 * Keeps a graph request's error. Unlike the SDK, the user message and the user title only repeat
 * the message and the type.
 */
public final class FacebookRequestError {
    private final int errorCode;
    private final String errorType;
    private final String errorMessage;

    public FacebookRequestError(int errorCode, String errorType, String errorMessage) {
        this.errorCode = errorCode;
        this.errorType = errorType;
        this.errorMessage = errorMessage;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getErrorType() {
        return errorType;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public String getErrorUserMessage() {
        return errorMessage;
    }

    public String getErrorUserTitle() {
        return errorType;
    }
}
