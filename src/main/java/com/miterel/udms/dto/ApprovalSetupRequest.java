/*
 * Request body for creating or updating an approval setup. It names the setup, optionally ties it
 * to a category, and lists its levels.
 */
package com.miterel.udms.dto;

import jakarta.validation.Valid;
import jakarta.validation.constraints.NotBlank;

import java.util.List;

/** Code is checked by the service on create and ignored on update; levels are required on create. */
public class ApprovalSetupRequest {

    /**
     * Carries no constraint; a blank or missing code is left for the service to judge.
     */
    private String code;
    @NotBlank
    private String name;
    private Long categoryId;
    private Boolean active;
    @Valid
    private List<ApprovalLevelRequest> levels;

    public String getCode() { return code; }
    public void setCode(String code) { this.code = code; }
    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public Long getCategoryId() { return categoryId; }
    public void setCategoryId(Long categoryId) { this.categoryId = categoryId; }
    public Boolean getActive() { return active; }
    public void setActive(Boolean active) { this.active = active; }
    public List<ApprovalLevelRequest> getLevels() { return levels; }
    public void setLevels(List<ApprovalLevelRequest> levels) { this.levels = levels; }
}
