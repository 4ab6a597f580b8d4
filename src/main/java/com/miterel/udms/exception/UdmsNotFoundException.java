package com.miterel.udms.exception;

import org.springframework.http.HttpStatus;

/** A requested record does not exist (404). */
public class UdmsNotFoundException extends UdmsException {

    public UdmsNotFoundException(String message) {
        // Fixes status 404 and code NOT_FOUND, so callers supply only the message.
        super(HttpStatus.NOT_FOUND, "NOT_FOUND", message);
    }
}
