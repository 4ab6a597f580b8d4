/*
 * Request body holding the approval levels to set. Validation rejects a null or empty list, and
 * @Valid also checks each level's own constraints.
 */
package com.miterel.udms.dto;

import jakarta.validation.Valid;
import jakarta.validation.constraints.NotEmpty;

import java.util.List;

public class ApprovalLevelsRequest {
    @NotEmpty(message = "At least one level is required")
    @Valid
    private List<ApprovalLevelRequest> levels;

    public List<ApprovalLevelRequest> getLevels() { return levels; }
    public void setLevels(List<ApprovalLevelRequest> levels) { this.levels = levels; }
}
