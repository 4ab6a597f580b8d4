/*
 * Describes one file attached to a document: its name, type, size label, MIME type, ordering,
 * where it is stored and whether a preview exists, as a mutable bean.
 */
package com.miterel.udms.dto;

import java.time.Instant;

public class DocumentAttachmentResponse {

    private Long id;
    private String originalFilename;
    private String fileType;
    private String fileSizeLabel;
    private String contentType;
    /**
     * externalUrl and storageLocation are plain strings, and this bean does not require either one
     * to be set.
     */
    private String externalUrl;
    /**
     * Primitive int defaulting to 0, so attachments never given an order all share position 0.
     */
    private int sortOrder;
    private Instant createdAt;
    private String storageLocation;
    /**
     * Reads false unless it is set explicitly.
     */
    private boolean previewAvailable;

    public Long getId() { return id; }
    public void setId(Long id) { this.id = id; }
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
    public int getSortOrder() { return sortOrder; }
    public void setSortOrder(int sortOrder) { this.sortOrder = sortOrder; }
    public Instant getCreatedAt() { return createdAt; }
    public void setCreatedAt(Instant createdAt) { this.createdAt = createdAt; }
    public String getStorageLocation() { return storageLocation; }
    public void setStorageLocation(String storageLocation) { this.storageLocation = storageLocation; }
    public boolean isPreviewAvailable() { return previewAvailable; }
    public void setPreviewAvailable(boolean previewAvailable) { this.previewAvailable = previewAvailable; }
}
