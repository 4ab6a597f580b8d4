/*
 * Carries the document id for a payment checkout request; @NotNull makes validation reject a
 * missing id.
 */
package com.miterel.udms.dto;

import jakarta.validation.constraints.NotNull;

public class PaymentCheckoutRequest {

    @NotNull
    private Long documentId;

    public Long getDocumentId() {
        return documentId;
    }

    public void setDocumentId(Long documentId) {
        this.documentId = documentId;
    }
}
