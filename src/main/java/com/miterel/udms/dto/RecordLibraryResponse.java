/*
 * Sends a record library's details to the client as a getter-and-setter bean with no logic,
 * carrying the scope as the enum rather than as text. Every boolean, the ownership flag and the
 * three rights alike, starts false, so any that the builder omits reads as not granted. Ids, names
 * and timestamps stay null until set.
 */
package com.miterel.udms.dto;

import com.miterel.udms.enums.RecordLibraryScope;

import java.time.Instant;

public class RecordLibraryResponse {
    private Long id;
    private String name;
    private String description;
    private RecordLibraryScope scope;
    /**
     * Owner id and owner name are separate fields; this class does not check that they name the
     * same user or that the ownership flag matches them.
     */
    private Long ownerUserId;
    private String ownerName;
    /** True when the caller owns the library. */
    private boolean owner;
    private Instant createdAt;
    private Instant updatedAt;
    private Instant deletedAt;
    /**
     * Set independently of the ownership flag, so an owner's response may still carry false rights
     * if the builder says so.
     */
    private boolean canModify;
    private boolean canDelete;
    private boolean canShare;

    public Long getId() { return id; }
    public void setId(Long id) { this.id = id; }
    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public String getDescription() { return description; }
    public void setDescription(String description) { this.description = description; }
    public RecordLibraryScope getScope() { return scope; }
    public void setScope(RecordLibraryScope scope) { this.scope = scope; }
    public Long getOwnerUserId() { return ownerUserId; }
    public void setOwnerUserId(Long ownerUserId) { this.ownerUserId = ownerUserId; }
    public String getOwnerName() { return ownerName; }
    public void setOwnerName(String ownerName) { this.ownerName = ownerName; }
    public boolean isOwner() { return owner; }
    public void setOwner(boolean owner) { this.owner = owner; }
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
