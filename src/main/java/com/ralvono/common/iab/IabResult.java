package com.ralvono.common.iab;

/**
 * Outcome of an in-app billing operation: the store's response code and a message.
 */
public class IabResult {

    public static final int BILLING_RESPONSE_RESULT_OK = 0;

    private final int response;
    private final String message;

    public IabResult(int response, String message) {
        this.response = response;
        this.message = message;
    }

    public boolean isSuccess() {
        return response == BILLING_RESPONSE_RESULT_OK;
    }

    public String getMessage() {
        return message;
    }

    @Override
    public String toString() {
        return "IabResult{response=" + response + ", message='" + message + "'}";
    }
}
