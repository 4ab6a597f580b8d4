/*
 * Request body for creating or updating a department.
 */
package com.miterel.udms.dto;

import com.miterel.udms.enums.DepartmentType;

import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.NotNull;

public class DepartmentRequest {

    @NotBlank
    private String code;
    @NotBlank
    private String name;
    @NotNull
    private DepartmentType type;
    /**
     * These fields are optional and unvalidated: a null parentDepartmentId gives no parent, and
     * active is boxed so it can be omitted.
     */
    private Long parentDepartmentId;
    private Boolean active;

    public String getCode() { return code; }
    public void setCode(String code) { this.code = code; }
    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public DepartmentType getType() { return type; }
    public void setType(DepartmentType type) { this.type = type; }
    public Long getParentDepartmentId() { return parentDepartmentId; }
    public void setParentDepartmentId(Long parentDepartmentId) { this.parentDepartmentId = parentDepartmentId; }
    public Boolean getActive() { return active; }
    public void setActive(Boolean active) { this.active = active; }
}
