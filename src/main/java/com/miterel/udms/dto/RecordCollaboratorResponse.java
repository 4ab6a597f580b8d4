/*
 * Describes a stored access grant: the target by type string and id, the principal as user or role
 * details, the three permission flags, who added it and when. The flags are primitive booleans
 * here, so unlike in RecordCollaboratorRequest an unset flag reads false rather than null.
 */
package com.miterel.udms.dto;

import com.miterel.udms.enums.RecordPrincipalType;

import java.time.Instant;

public class RecordCollaboratorResponse {
    private Long id;
    /**
     * A plain String, whereas principalType uses the RecordPrincipalType enum.
     */
    private String targetType;
    private Long targetId;
    private RecordPrincipalType principalType;
    /**
     * User and role fields sit side by side; this class fills neither, and any left unset stays
     * null.
     */
    private Long userId;
    private String userName;
    private Long roleId;
    private String roleCode;
    private String roleName;
    private boolean canView;
    private boolean canModify;
    private boolean canDelete;
    /**
     * Only the adder's name is carried, with no id.
     */
    private String addedByName;
    private Instant createdAt;

    public Long getId() { return id; }
    public void setId(Long id) { this.id = id; }
    public String getTargetType() { return targetType; }
    public void setTargetType(String targetType) { this.targetType = targetType; }
    public Long getTargetId() { return targetId; }
    public void setTargetId(Long targetId) { this.targetId = targetId; }
    public RecordPrincipalType getPrincipalType() { return principalType; }
    public void setPrincipalType(RecordPrincipalType principalType) { this.principalType = principalType; }
    public Long getUserId() { return userId; }
    public void setUserId(Long userId) { this.userId = userId; }
    public String getUserName() { return userName; }
    public void setUserName(String userName) { this.userName = userName; }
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
    public String getAddedByName() { return addedByName; }
    public void setAddedByName(String addedByName) { this.addedByName = addedByName; }
    public Instant getCreatedAt() { return createdAt; }
    public void setCreatedAt(Instant createdAt) { this.createdAt = createdAt; }
}
