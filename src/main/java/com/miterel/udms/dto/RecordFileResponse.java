/*
 * Carries one filed document's details out to the client as a mutable bean with a getter and
 * setter for each field and no logic of its own. Every value, including the three permission
 * flags, is whatever the code that builds the response sets, and nothing here checks that the
 * fields agree with one another. The boolean fields start false, so a flag the builder skips reads
 * as a right not granted. The wrapper-typed ids and the timestamps stay null until set.
 */
package com.miterel.udms.dto;

import java.time.Instant;

/** A document filed in a record library. */
public class RecordFileResponse {
    private Long id;
    private Long libraryId;
    private Long folderId;
    private String title;
    private String originalFilename;
    private String fileType;
    /**
     * Size arrives as ready-made display text rather than a byte count, so a client cannot sort or
     * sum it without parsing.
     */
    private String fileSizeLabel;
    private String contentType;
    private String externalUrl;
    /**
     * Kept as a plain string, as is the storage location after it, so neither is checked against a
     * fixed set of values here or tied to the other.
     */
    private String mayanDocumentId;
    /** MAYAN, EXTERNAL_URL or LOCAL_METADATA. */
    private String storageLocation;
    /**
     * Defaults to false, so a preview is advertised only when the builder sets it explicitly.
     */
    private boolean previewAvailable;
    private Long uploadedByUserId;
    private String uploadedByName;
    private Instant createdAt;
    private Instant updatedAt;
    /**
     * Null until set; the class itself attaches no behaviour to whether it is filled.
     */
    private Instant deletedAt;
    /**
     * The three can-flags are independent booleans and nothing here makes one imply another, so a
     * response with delete allowed but modify false can be built.
     */
    private boolean canModify;
    private boolean canDelete;
    private boolean canShare;

    public Long getId() { return id; }
    public void setId(Long id) { this.id = id; }
    public Long getLibraryId() { return libraryId; }
    public void setLibraryId(Long libraryId) { this.libraryId = libraryId; }
    public Long getFolderId() { return folderId; }
    public void setFolderId(Long folderId) { this.folderId = folderId; }
    public String getTitle() { return title; }
    public void setTitle(String title) { this.title = title; }
    public String getOriginalFilename() { return originalFilename; }
    public void setOriginalFilename(String originalFilename) { this.originalFilename = originalFilename; }
    public String getFileType() { return fileType; }
    public void setFileType(String fileType) { this.fileType = fileType; }
    public String getFileSizeLabel() { return fileSizeLabel; }
    public void setFileSizeLabel(String fileSizeLabel) { this.fileSizeLabel = fileSizeLabel; }
    public String getContentType() { return contentType; }
    public void setContentType(String contentType) { this.contentType = contentType; }
    public String getExternalUrl() { return externalUrl; }
    public void setExternalUrl(String externalUrl) { this.externalUrl = externalUrl; }
    public String getMayanDocumentId() { return mayanDocumentId; }
    public void setMayanDocumentId(String mayanDocumentId) { this.mayanDocumentId = mayanDocumentId; }
    public String getStorageLocation() { return storageLocation; }
    public void setStorageLocation(String storageLocation) { this.storageLocation = storageLocation; }
    public boolean isPreviewAvailable() { return previewAvailable; }
    public void setPreviewAvailable(boolean previewAvailable) { this.previewAvailable = previewAvailable; }
    public Long getUploadedByUserId() { return uploadedByUserId; }
    public void setUploadedByUserId(Long uploadedByUserId) { this.uploadedByUserId = uploadedByUserId; }
    public String getUploadedByName() { return uploadedByName; }
    public void setUploadedByName(String uploadedByName) { this.uploadedByName = uploadedByName; }
    public Instant getCreatedAt() { return createdAt; }
    public void setCreatedAt(Instant createdAt) { this.createdAt = createdAt; }
    public Instant getUpdatedAt() { return updatedAt; }
    public void setUpdatedAt(Instant updatedAt) { this.updatedAt = updatedAt; }
    public Instant getDeletedAt() { return deletedAt; }
    public void setDeletedAt(Instant deletedAt) { this.deletedAt = deletedAt; }
    public boolean isCanModify() { return canModify; }
    public void setCanModify(boolean canModify) { this.canModify = canModify; }
    public boolean isCanDelete() { return canDelete; }
    public void setCanDelete(boolean canDelete) { this.canDelete = canDelete; }
    public boolean isCanShare() { return canShare; }
    public void setCanShare(boolean canShare) { this.canShare = canShare; }
}
