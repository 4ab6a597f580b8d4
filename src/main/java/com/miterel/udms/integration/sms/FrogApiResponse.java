/*
 * Parsed body of an SMS send response; unknown JSON properties are ignored, so extra fields in the
 * reply do not break parsing.
 */
package com.miterel.udms.integration.sms;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/** Frog send response; success is shown by {@code success}, status {@code ACCEPTD} or an "accepted" message. */
@JsonIgnoreProperties(ignoreUnknown = true)
public class FrogApiResponse {

    /**
     * Boxed so an absent success stays null rather than false; a success check has to allow for
     * null.
     */
    private Boolean success;
    private String status;
    private String message;
    private String reference;

    public Boolean getSuccess() {
        return success;
    }

    public void setSuccess(Boolean success) {
        this.success = success;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getReference() {
        return reference;
    }

    public void setReference(String reference) {
        this.reference = reference;
    }
}
