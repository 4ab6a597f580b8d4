/*
 * Carries one access grant as input: who receives it, by principal type plus a user or role id,
 * and three optional permission flags.
 */
package com.miterel.udms.dto;

import com.miterel.udms.enums.RecordPrincipalType;

/** Grant on a library, folder or file to a user or a role; canView defaults to true. */
public class RecordCollaboratorRequest {
    /**
     * Nothing here ties principalType to which of userId or roleId is filled; both fields are
     * independent and nullable.
     */
    private RecordPrincipalType principalType;
    private Long userId;
    private Long roleId;
    /**
     * Boxed Booleans, so null means not supplied rather than false.
     */
    private Boolean canView;
    private Boolean canModify;
    private Boolean canDelete;

    public RecordPrincipalType getPrincipalType() { return principalType; }
    public void setPrincipalType(RecordPrincipalType principalType) { this.principalType = principalType; }
    public Long getUserId() { return userId; }
    public void setUserId(Long userId) { this.userId = userId; }
    public Long getRoleId() { return roleId; }
    public void setRoleId(Long roleId) { this.roleId = roleId; }
    public Boolean getCanView() { return canView; }
    public void setCanView(Boolean canView) { this.canView = canView; }
    public Boolean getCanModify() { return canModify; }
    public void setCanModify(Boolean canModify) { this.canModify = canModify; }
    public Boolean getCanDelete() { return canDelete; }
    public void setCanDelete(Boolean canDelete) { this.canDelete = canDelete; }
}
