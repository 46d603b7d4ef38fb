/*
 * Carries a failure as a message and an int code; the fields default to empty and zero, but the
 * only constructor sets both.
 */
package com.zalbebex.model;

/**
 * Error handed to a caller's errorBlock or to an observer. The code tells the failure apart, the
 * message describes it.
 */
public class NCError {
    private String message = "";
    private int code = 0;

    public NCError(String message, int code) {
        this.message = message;
        this.code = code;
    }

    public String getMessage() {
        return message;
    }

    public int getCode() {
        return code;
    }
}
