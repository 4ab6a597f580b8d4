/*
 * Returns what a login hands back: a token plus the user's id, usernames, full name, role,
 * permission strings and department, as plain bean properties with no validation or defaults.
 */
package com.miterel.udms.dto;

import java.util.List;

public class LoginResponse {
    /**
     * An opaque string to this class; nothing here parses, checks or expires it.
     */
    private String token;
    private Long userId;
    private String username;
    private String fullName;
    private String role;
    /**
     * Plain strings stored by reference, so later changes to the passed list show through.
     */
    private List<String> permissions;
    private Long departmentId;
    private String departmentName;

    public String getToken() { return token; }
    public void setToken(String token) { this.token = token; }
    public Long getUserId() { return userId; }
    public void setUserId(Long userId) { this.userId = userId; }
    public String getUsername() { return username; }
    public void setUsername(String username) { this.username = username; }
    public String getFullName() { return fullName; }
    public void setFullName(String fullName) { this.fullName = fullName; }
    public String getRole() { return role; }
    public void setRole(String role) { this.role = role; }
    public List<String> getPermissions() { return permissions; }
    public void setPermissions(List<String> permissions) { this.permissions = permissions; }
    public Long getDepartmentId() { return departmentId; }
    public void setDepartmentId(Long departmentId) { this.departmentId = departmentId; }
    public String getDepartmentName() { return departmentName; }
    public void setDepartmentName(String departmentName) { this.departmentName = departmentName; }
}
