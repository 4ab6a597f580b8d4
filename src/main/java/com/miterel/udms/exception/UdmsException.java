package com.miterel.udms.exception;

import org.springframework.http.HttpStatus;

/** Application error carrying the HTTP status and a short machine-readable code for the error body. */
public class UdmsException extends RuntimeException {

    private final HttpStatus status;
    private final String code;

    /**
     * status sets the HTTP status and code the error body's code. The message is what getMessage()
     * returns.
     */
    public UdmsException(HttpStatus status, String code, String message) {
        super(message);
        this.status = status;
        this.code = code;
    }

    public HttpStatus getStatus() { return status; }
    public String getCode() { return code; }
}
