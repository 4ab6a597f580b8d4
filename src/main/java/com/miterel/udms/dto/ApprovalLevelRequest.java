/*
 * One level of an approval setup: its position, the department that handles it and a display
 * label. All three are required once the enclosing request is validated.
 */
package com.miterel.udms.dto;

import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.NotNull;

public class ApprovalLevelRequest {

    @NotNull
    private Integer levelNumber;
    @NotNull
    private Long departmentId;
    @NotBlank
    private String label;

    public Integer getLevelNumber() { return levelNumber; }
    public void setLevelNumber(Integer levelNumber) { this.levelNumber = levelNumber; }
    public Long getDepartmentId() { return departmentId; }
    public void setDepartmentId(Long departmentId) { this.departmentId = departmentId; }
    public String getLabel() { return label; }
    public void setLabel(String label) { this.label = label; }
}
