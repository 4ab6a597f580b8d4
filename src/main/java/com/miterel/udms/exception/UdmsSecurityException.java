package com.miterel.udms.exception;

import org.springframework.http.HttpStatus;

/** Access refused: missing permission or failed credentials (403). */
public class UdmsSecurityException extends UdmsException {

    public UdmsSecurityException(String message) {
        // Always 403 with code FORBIDDEN, even for failed credentials, never 401.
        super(HttpStatus.FORBIDDEN, "FORBIDDEN", message);
    }
}
