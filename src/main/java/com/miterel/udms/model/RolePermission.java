/*
 * Maps one row of the role_permissions join table, whose only state is its composite key.
 * AuditTrailListener is registered for its JPA lifecycle callbacks.
 */
package com.miterel.udms.model;

import com.miterel.udms.config.AuditTrailListener;

import jakarta.persistence.EmbeddedId;
import jakarta.persistence.Entity;
import jakarta.persistence.EntityListeners;
import jakarta.persistence.Table;

/** Grant of one permission to one role, keyed by both ids. */
@EntityListeners(AuditTrailListener.class)
@Entity
@Table(name = "role_permissions")
public class RolePermission {
  @EmbeddedId private RolePermissionId id;
  /**
   * The no-argument constructor is protected so that JPA can instantiate the entity while
   * application code passes a key.
   */
  protected RolePermission() {}
  public RolePermission(RolePermissionId id){this.id=id;}
  public RolePermissionId getId(){return id;}
  public void setId(RolePermissionId id){this.id=id;}
}
