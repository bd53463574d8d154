package com.garvolin.core.model;

/**
 * Error body sent by the backend with a non-2xx answer.
 */
public class ErrorResponse {

    private int errorCode;
    private String message;

    public int getErrorCode() {
        return errorCode;
    }

    public String getMessage() {
        return message;
    }
}
