/*
 * Maps a permission row made of a unique code of up to 80 characters and an optional description
 * of up to 255 characters. The entity is registered with AuditTrailListener.
 */
package com.miterel.udms.model;

import com.miterel.udms.config.AuditTrailListener;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.EntityListeners;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

/** A permission code (a {@code PermissionName} name) that roles may be granted. */
@EntityListeners(AuditTrailListener.class)
@Entity
@Table(name = "permissions")
public class Permission {
  /**
   * The database assigns the id on insert, so it is null until the row is saved.
   */
  @Id
  @GeneratedValue(strategy = GenerationType.IDENTITY)
  private Long id;
  /**
   * Required and unique, so each code can exist once, and inserting a duplicate fails at the
   * database.
   */
  @Column(nullable = false, unique = true, length = 80) private String permissionCode;
  @Column(length = 255) private String description;
  public Long getId(){return id;}
  public void setId(Long id){this.id=id;}
  public String getPermissionCode(){return permissionCode;}
  public void setPermissionCode(String permissionCode){this.permissionCode=permissionCode;}
  public String getDescription(){return description;}
  public void setDescription(String description){this.description=description;}
}
