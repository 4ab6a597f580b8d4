/*
 * Describes a role to the client as a getter-and-setter bean with no logic. The user count and the
 * three boolean flags are primitives, so they read 0 and false until set. The id, the text fields
 * and the permission list stay null.
 */
package com.miterel.udms.dto;

import java.util.List;

public class RoleResponse {

    private Long id;
    private String code;
    private String name;
    private String description;
    private long userCount;
    /**
     * The builder sets these flags separately; this class does not derive deletability or locking
     * from the system-role flag or from the user count.
     */
    private boolean systemRole;
    private boolean deletable;
    private boolean permissionsLocked;
    private List<String> permissions;

    public Long getId() { return id; }
    public void setId(Long id) { this.id = id; }
    public String getCode() { return code; }
    public void setCode(String code) { this.code = code; }
    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public String getDescription() { return description; }
    public void setDescription(String description) { this.description = description; }
    public long getUserCount() { return userCount; }
    public void setUserCount(long userCount) { this.userCount = userCount; }
    public boolean isSystemRole() { return systemRole; }
    public void setSystemRole(boolean systemRole) { this.systemRole = systemRole; }
    public boolean isDeletable() { return deletable; }
    public void setDeletable(boolean deletable) { this.deletable = deletable; }
    public boolean isPermissionsLocked() { return permissionsLocked; }
    public void setPermissionsLocked(boolean permissionsLocked) { this.permissionsLocked = permissionsLocked; }
    public List<String> getPermissions() { return permissions; }
    public void setPermissions(List<String> permissions) { this.permissions = permissions; }
}
