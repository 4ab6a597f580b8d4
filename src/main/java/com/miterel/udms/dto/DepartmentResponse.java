/*
 * Department as returned to clients, with its parent given by id.
 */
package com.miterel.udms.dto;

import com.miterel.udms.enums.DepartmentType;

public class DepartmentResponse {

    private Long id;
    private String code;
    private String name;
    private DepartmentType type;
    /**
     * Primitive boolean, so unlike the boxed field in the request it is never null in the
     * response.
     */
    private boolean active;
    /**
     * The parent is referenced by id only, not as a nested department.
     */
    private Long parentDepartmentId;

    public Long getId() { return id; }
    public void setId(Long id) { this.id = id; }
    public String getCode() { return code; }
    public void setCode(String code) { this.code = code; }
    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public DepartmentType getType() { return type; }
    public void setType(DepartmentType type) { this.type = type; }
    public boolean isActive() { return active; }
    public void setActive(boolean active) { this.active = active; }
    public Long getParentDepartmentId() { return parentDepartmentId; }
    public void setParentDepartmentId(Long parentDepartmentId) { this.parentDepartmentId = parentDepartmentId; }
}
