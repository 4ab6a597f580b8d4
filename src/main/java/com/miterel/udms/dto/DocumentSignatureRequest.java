/*
 * Request body for signing a document. It needs a signer name that is not blank and at most 160
 * characters, and it accepts an optional type of up to 20 characters, an optional note of up to
 * 500, image data and an approval request id.
 */
package com.miterel.udms.dto;

import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.Size;

public class DocumentSignatureRequest {

    @Size(max = 20)
    private String signatureType;

    @NotBlank
    @Size(max = 160)
    private String signedName;

    /**
     * Carries no validation annotation, so null or any length passes here.
     */
    private String imageData;

    @Size(max = 500)
    private String note;

    private Long approvalRequestId;

    public String getSignatureType() {
        return signatureType;
    }

    public void setSignatureType(String signatureType) {
        this.signatureType = signatureType;
    }

    public String getSignedName() {
        return signedName;
    }

    public void setSignedName(String signedName) {
        this.signedName = signedName;
    }

    public String getImageData() {
        return imageData;
    }

    public void setImageData(String imageData) {
        this.imageData = imageData;
    }

    public String getNote() {
        return note;
    }

    public void setNote(String note) {
        this.note = note;
    }

    public Long getApprovalRequestId() {
        return approvalRequestId;
    }

    public void setApprovalRequestId(Long approvalRequestId) {
        this.approvalRequestId = approvalRequestId;
    }
}
