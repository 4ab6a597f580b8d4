/*
 * Input for creating or editing a role, where only the name must be non-blank. Code, description
 * and the permission list may be null, and the list is stored as given, with no check here for
 * duplicates or for an empty list.
 */
package com.miterel.udms.dto;

import jakarta.validation.constraints.NotBlank;

import java.util.List;

/** Code and permissions are used on create only; update changes name and description. */
public class RoleRequest {

    private String code;
    @NotBlank
    private String name;
    private String description;
    private List<String> permissions;

    public String getCode() { return code; }
    public void setCode(String code) { this.code = code; }
    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public String getDescription() { return description; }
    public void setDescription(String description) { this.description = description; }
    public List<String> getPermissions() { return permissions; }
    public void setPermissions(List<String> permissions) { this.permissions = permissions; }
}
