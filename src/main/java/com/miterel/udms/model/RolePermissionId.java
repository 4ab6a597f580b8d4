/*
 * Holds the two ids that together key a RolePermission row. It has value-based equality so that
 * the persistence context can match keys.
 */
package com.miterel.udms.model;

import jakarta.persistence.Column;
import jakarta.persistence.Embeddable;

import java.io.Serializable;
import java.util.Objects;

/** Composite key of {@link RolePermission}. */
@Embeddable
public class RolePermissionId implements Serializable {
  private static final long serialVersionUID = 1L;
  @Column(name = "role_id", nullable = false) private Long roleId;
  @Column(name = "permission_id", nullable = false) private Long permissionId;
  protected RolePermissionId() {}
  public RolePermissionId(Long roleId, Long permissionId){this.roleId=roleId; this.permissionId=permissionId;}
  public Long getRoleId(){return roleId;}
  public Long getPermissionId(){return permissionId;}
  /**
   * Compares both ids with Objects.equals, so two keys whose ids are both null count as equal.
   */
  @Override public boolean equals(Object o){
    return this == o || (o instanceof RolePermissionId other
        && Objects.equals(roleId, other.roleId) && Objects.equals(permissionId, other.permissionId));
  }
  /**
   * Hashes the same two fields that equals compares, so equal keys always hash alike.
   */
  @Override public int hashCode(){return Objects.hash(roleId, permissionId);}
  /**
   * A key with role 3 and permission 17 prints as "3:17".
   */
  @Override public String toString(){return roleId + ":" + permissionId;}
}
