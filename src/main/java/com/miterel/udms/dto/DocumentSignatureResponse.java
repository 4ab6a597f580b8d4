/*
 * Describes one signature on a document for a client: the document, the signer's id, names, role
 * and department, an optional approval request id, the signature type, signed name, image and
 * note, a status with signed and removed times, and a boolean mine flag. All fields are
 * independent mutable bean properties with no defaults beyond Java's own.
 */
package com.miterel.udms.dto;

import java.time.Instant;

public class DocumentSignatureResponse {

    private Long id;
    private Long documentId;
    private Long userId;
    private String username;
    private String fullName;
    private String role;
    private String departmentName;
    /**
     * Boxed Long, so a signature can carry no approval request id.
     */
    private Long approvalRequestId;
    private String signatureType;
    private String signedName;
    /**
     * Image content travels as a String; this class neither decodes nor checks it.
     */
    private String imageData;
    private String note;
    /**
     * status is a free string and removedAt a separate field; nothing here keeps the two in step.
     */
    private String status;
    private Instant signedAt;
    private Instant removedAt;
    /**
     * Primitive, so it reads false until set; its getter isMine gives the bean property name mine.
     */
    private boolean mine;

    public Long getId() { return id; }
    public void setId(Long id) { this.id = id; }
    public Long getDocumentId() { return documentId; }
    public void setDocumentId(Long documentId) { this.documentId = documentId; }
    public Long getUserId() { return userId; }
    public void setUserId(Long userId) { this.userId = userId; }
    public String getUsername() { return username; }
    public void setUsername(String username) { this.username = username; }
    public String getFullName() { return fullName; }
    public void setFullName(String fullName) { this.fullName = fullName; }
    public String getRole() { return role; }
    public void setRole(String role) { this.role = role; }
    public String getDepartmentName() { return departmentName; }
    public void setDepartmentName(String departmentName) { this.departmentName = departmentName; }
    public Long getApprovalRequestId() { return approvalRequestId; }
    public void setApprovalRequestId(Long approvalRequestId) { this.approvalRequestId = approvalRequestId; }
    public String getSignatureType() { return signatureType; }
    public void setSignatureType(String signatureType) { this.signatureType = signatureType; }
    public String getSignedName() { return signedName; }
    public void setSignedName(String signedName) { this.signedName = signedName; }
    public String getImageData() { return imageData; }
    public void setImageData(String imageData) { this.imageData = imageData; }
    public String getNote() { return note; }
    public void setNote(String note) { this.note = note; }
    public String getStatus() { return status; }
    public void setStatus(String status) { this.status = status; }
    public Instant getSignedAt() { return signedAt; }
    public void setSignedAt(Instant signedAt) { this.signedAt = signedAt; }
    public Instant getRemovedAt() { return removedAt; }
    public void setRemovedAt(Instant removedAt) { this.removedAt = removedAt; }
    public boolean isMine() { return mine; }
    public void setMine(boolean mine) { this.mine = mine; }
}
