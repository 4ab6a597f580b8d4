/*
 * One access grant on a document as returned to clients. User grants and role grants share this
 * flat shape.
 */
package com.miterel.udms.dto;

import com.miterel.udms.enums.RecordPrincipalType;

import java.time.Instant;

/** A USER collaborator carries the user fields, a ROLE collaborator the role fields. */
public class DocumentCollaboratorResponse {

    /**
     * Id of the grant itself, separate from userId and roleId.
     */
    private Long id;
    private RecordPrincipalType principalType;
    /**
     * The user fields: the id together with username and full name for display.
     */
    private Long userId;
    private String username;
    private String fullName;
    /**
     * The role fields: the id together with role code and role name.
     */
    private Long roleId;
    private String roleCode;
    private String roleName;
    /**
     * The permission flags are primitives, so each is true or false in the output, whereas the add
     * request accepts null.
     */
    private boolean canView;
    private boolean canModify;
    private boolean canDelete;
    /**
     * Time the grant was created.
     */
    private Instant createdAt;

    public Long getId() { return id; }
    public void setId(Long id) { this.id = id; }
    public RecordPrincipalType getPrincipalType() { return principalType; }
    public void setPrincipalType(RecordPrincipalType principalType) { this.principalType = principalType; }
    public Long getUserId() { return userId; }
    public void setUserId(Long userId) { this.userId = userId; }
    public String getUsername() { return username; }
    public void setUsername(String username) { this.username = username; }
    public String getFullName() { return fullName; }
    public void setFullName(String fullName) { this.fullName = fullName; }
    public Long getRoleId() { return roleId; }
    public void setRoleId(Long roleId) { this.roleId = roleId; }
    public String getRoleCode() { return roleCode; }
    public void setRoleCode(String roleCode) { this.roleCode = roleCode; }
    public String getRoleName() { return roleName; }
    public void setRoleName(String roleName) { this.roleName = roleName; }
    public boolean isCanView() { return canView; }
    public void setCanView(boolean canView) { this.canView = canView; }
    public boolean isCanModify() { return canModify; }
    public void setCanModify(boolean canModify) { this.canModify = canModify; }
    public boolean isCanDelete() { return canDelete; }
    public void setCanDelete(boolean canDelete) { this.canDelete = canDelete; }
    public Instant getCreatedAt() { return createdAt; }
    public void setCreatedAt(Instant createdAt) { this.createdAt = createdAt; }
}
