/*
 * Gathers what a client needs to show one document or request in a single mutable bean: identity
 * and storage location, attachments and submit-undo state, category and payment, department and
 * confidentiality, file details, owner, and approval progress. Each field is written on its own
 * through its setter, and nothing here derives one field from another or checks that related
 * fields agree, so the code that fills it must keep them consistent. Primitive fields read zero or
 * false until set, while boxed and object fields read null.
 */
package com.miterel.udms.dto;

import java.math.BigDecimal;
import java.time.Instant;
import java.util.List;

/** A document or request with its storage, payment and approval-progress details. */
public class DocumentResponse {

    private Long id;
    /**
     * A String kept apart from the numeric id; the two are set separately.
     */
    private String referenceNumber;
    private String title;
    /**
     * Held as a String rather than a Long, unlike the other id fields in this class.
     */
    private String mayanDocumentId;
    /**
     * recordKind, urgency, confidentiality and the status fields are free strings; this class does
     * not limit them to a set of values.
     */
    private String recordKind;
    private String externalUrl;
    /**
     * Library and folder ids are boxed Longs, so either may be null; folderName is set on its own
     * and is not looked up from folderId.
     */
    private Long libraryId;
    private Long folderId;
    private String folderName;
    private String storageLocation;
    /**
     * Stored apart from the attachments list, so the count and the list length can differ unless
     * both are set together.
     */
    private int attachmentCount;
    private boolean previewAvailable;
    /**
     * Kept by reference as given to the setter, with no copy, and null until set.
     */
    private List<DocumentAttachmentResponse> attachments;
    /**
     * A primitive int, so it reads 0 until set; it is separate from undoSubmitUntil and neither is
     * computed from the other.
     */
    private int submitUndoSeconds;
    private boolean canAppendFiles;
    /**
     * canUndoSubmit and canAppendFiles are plain flags whose getters use the is prefix, so
     * JavaBeans-style property names stay canUndoSubmit and canAppendFiles.
     */
    private boolean canUndoSubmit;
    /**
     * An Instant, so a point on the UTC timeline with no zone attached.
     */
    private Instant undoSubmitUntil;
    private Long categoryId;
    private String categoryCode;
    private String categoryName;
    /**
     * paymentRequired does not force amountDue or currency to be set; those stay null unless
     * filled.
     */
    private boolean paymentRequired;
    private String currency;
    /**
     * BigDecimal keeps exact decimal amounts; null until set, unlike the zero defaults in
     * PaymentTotalsResponse.
     */
    private BigDecimal amountDue;
    private String paymentStatus;
    private String departmentCode;
    private String departmentName;
    private String confidentiality;
    private String approvalStatus;
    private String stageLabel;
    private String fileType;
    /**
     * A display string rather than a byte count, so it cannot be summed or compared numerically.
     */
    private String fileSizeLabel;
    private String urgency;
    private Long ownerId;
    private String ownerName;
    /**
     * Only the owner's id and name are carried; ownerName is not looked up from ownerId here.
     */
    private Instant createdAt;
    /**
     * The approval fields are boxed or object types, so each may be null; nothing checks that
     * currentLevel lies within totalLevels or that levelLabels has totalLevels entries.
     */
    private Long approvalRequestId;
    private Integer currentLevel;
    private String setupName;
    private Integer totalLevels;
    private List<String> levelLabels;
    /**
     * Primitive, so it reads false unless a setter turns it on.
     */
    private boolean canDecide;

    public Long getId() { return id; }
    public void setId(Long id) { this.id = id; }
    public String getReferenceNumber() { return referenceNumber; }
    public void setReferenceNumber(String referenceNumber) { this.referenceNumber = referenceNumber; }
    public String getTitle() { return title; }
    public void setTitle(String title) { this.title = title; }
    public String getMayanDocumentId() { return mayanDocumentId; }
    public void setMayanDocumentId(String mayanDocumentId) { this.mayanDocumentId = mayanDocumentId; }
    public String getRecordKind() { return recordKind; }
    public void setRecordKind(String recordKind) { this.recordKind = recordKind; }
    public String getExternalUrl() { return externalUrl; }
    public void setExternalUrl(String externalUrl) { this.externalUrl = externalUrl; }
    public Long getLibraryId() { return libraryId; }
    public void setLibraryId(Long libraryId) { this.libraryId = libraryId; }
    public Long getFolderId() { return folderId; }
    public void setFolderId(Long folderId) { this.folderId = folderId; }
    public String getFolderName() { return folderName; }
    public void setFolderName(String folderName) { this.folderName = folderName; }
    public String getStorageLocation() { return storageLocation; }
    public void setStorageLocation(String storageLocation) { this.storageLocation = storageLocation; }
    public int getAttachmentCount() { return attachmentCount; }
    public void setAttachmentCount(int attachmentCount) { this.attachmentCount = attachmentCount; }
    public boolean isPreviewAvailable() { return previewAvailable; }
    public void setPreviewAvailable(boolean previewAvailable) { this.previewAvailable = previewAvailable; }
    public List<DocumentAttachmentResponse> getAttachments() { return attachments; }
    public void setAttachments(List<DocumentAttachmentResponse> attachments) { this.attachments = attachments; }
    public int getSubmitUndoSeconds() { return submitUndoSeconds; }
    public void setSubmitUndoSeconds(int submitUndoSeconds) { this.submitUndoSeconds = submitUndoSeconds; }
    public boolean isCanAppendFiles() { return canAppendFiles; }
    public void setCanAppendFiles(boolean canAppendFiles) { this.canAppendFiles = canAppendFiles; }
    public boolean isCanUndoSubmit() { return canUndoSubmit; }
    public void setCanUndoSubmit(boolean canUndoSubmit) { this.canUndoSubmit = canUndoSubmit; }
    public Instant getUndoSubmitUntil() { return undoSubmitUntil; }
    public void setUndoSubmitUntil(Instant undoSubmitUntil) { this.undoSubmitUntil = undoSubmitUntil; }
    public Long getCategoryId() { return categoryId; }
    public void setCategoryId(Long categoryId) { this.categoryId = categoryId; }
    public String getCategoryCode() { return categoryCode; }
    public void setCategoryCode(String categoryCode) { this.categoryCode = categoryCode; }
    public String getCategoryName() { return categoryName; }
    public void setCategoryName(String categoryName) { this.categoryName = categoryName; }
    public boolean isPaymentRequired() { return paymentRequired; }
    public void setPaymentRequired(boolean paymentRequired) { this.paymentRequired = paymentRequired; }
    public String getCurrency() { return currency; }
    public void setCurrency(String currency) { this.currency = currency; }
    public BigDecimal getAmountDue() { return amountDue; }
    public void setAmountDue(BigDecimal amountDue) { this.amountDue = amountDue; }
    public String getPaymentStatus() { return paymentStatus; }
    public void setPaymentStatus(String paymentStatus) { this.paymentStatus = paymentStatus; }
    public String getDepartmentCode() { return departmentCode; }
    public void setDepartmentCode(String departmentCode) { this.departmentCode = departmentCode; }
    public String getDepartmentName() { return departmentName; }
    public void setDepartmentName(String departmentName) { this.departmentName = departmentName; }
    public String getConfidentiality() { return confidentiality; }
    public void setConfidentiality(String confidentiality) { this.confidentiality = confidentiality; }
    public String getApprovalStatus() { return approvalStatus; }
    public void setApprovalStatus(String approvalStatus) { this.approvalStatus = approvalStatus; }
    public String getStageLabel() { return stageLabel; }
    public void setStageLabel(String stageLabel) { this.stageLabel = stageLabel; }
    public String getFileType() { return fileType; }
    public void setFileType(String fileType) { this.fileType = fileType; }
    public String getFileSizeLabel() { return fileSizeLabel; }
    public void setFileSizeLabel(String fileSizeLabel) { this.fileSizeLabel = fileSizeLabel; }
    public String getUrgency() { return urgency; }
    public void setUrgency(String urgency) { this.urgency = urgency; }
    public Long getOwnerId() { return ownerId; }
    public void setOwnerId(Long ownerId) { this.ownerId = ownerId; }
    public String getOwnerName() { return ownerName; }
    public void setOwnerName(String ownerName) { this.ownerName = ownerName; }
    public Instant getCreatedAt() { return createdAt; }
    public void setCreatedAt(Instant createdAt) { this.createdAt = createdAt; }
    public Long getApprovalRequestId() { return approvalRequestId; }
    public void setApprovalRequestId(Long approvalRequestId) { this.approvalRequestId = approvalRequestId; }
    public Integer getCurrentLevel() { return currentLevel; }
    public void setCurrentLevel(Integer currentLevel) { this.currentLevel = currentLevel; }
    public String getSetupName() { return setupName; }
    public void setSetupName(String setupName) { this.setupName = setupName; }
    public Integer getTotalLevels() { return totalLevels; }
    public void setTotalLevels(Integer totalLevels) { this.totalLevels = totalLevels; }
    public List<String> getLevelLabels() { return levelLabels; }
    public void setLevelLabels(List<String> levelLabels) { this.levelLabels = levelLabels; }
    public boolean isCanDecide() { return canDecide; }
    public void setCanDecide(boolean canDecide) { this.canDecide = canDecide; }
}
