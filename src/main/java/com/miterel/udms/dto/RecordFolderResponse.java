/*
 * Returns a folder's details to the client as a plain bean with paired getters and setters and no
 * logic. It carries the same audit timestamps and three permission flags as the file response. The
 * flags start false and the ids and timestamps null until the building code sets them, so an unset
 * flag reads as a refused right.
 */
package com.miterel.udms.dto;

import java.time.Instant;

public class RecordFolderResponse {
    private Long id;
    private Long libraryId;
    /**
     * Null when no parent is set; this class cannot tell a top-level folder from one whose parent
     * was simply never filled in.
     */
    private Long parentFolderId;
    private String name;
    private String description;
    private Long createdByUserId;
    private String createdByName;
    private Instant createdAt;
    private Instant updatedAt;
    private Instant deletedAt;
    /**
     * Each flag is set on its own and nothing here keeps them consistent, so any combination can
     * be sent.
     */
    private boolean canModify;
    private boolean canDelete;
    private boolean canShare;

    public Long getId() { return id; }
    public void setId(Long id) { this.id = id; }
    public Long getLibraryId() { return libraryId; }
    public void setLibraryId(Long libraryId) { this.libraryId = libraryId; }
    public Long getParentFolderId() { return parentFolderId; }
    public void setParentFolderId(Long parentFolderId) { this.parentFolderId = parentFolderId; }
    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public String getDescription() { return description; }
    public void setDescription(String description) { this.description = description; }
    public Long getCreatedByUserId() { return createdByUserId; }
    public void setCreatedByUserId(Long createdByUserId) { this.createdByUserId = createdByUserId; }
    public String getCreatedByName() { return createdByName; }
    public void setCreatedByName(String createdByName) { this.createdByName = createdByName; }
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
