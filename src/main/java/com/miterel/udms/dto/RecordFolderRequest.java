/*
 * Input for creating or changing a folder. Bean validation, when applied, rejects a name that is
 * null, empty or whitespace only, while the description and the parent id are optional and may be
 * null.
 */
package com.miterel.udms.dto;

import jakarta.validation.constraints.NotBlank;

public class RecordFolderRequest {
    @NotBlank private String name;
    private String description;
    private Long parentFolderId;

    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public String getDescription() { return description; }
    public void setDescription(String description) { this.description = description; }
    public Long getParentFolderId() { return parentFolderId; }
    public void setParentFolderId(Long parentFolderId) { this.parentFolderId = parentFolderId; }
}
