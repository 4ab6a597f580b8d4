/*
 * Maps one role to the roles table: a unique short code, a display name, an optional description
 * and a flag for system roles. AuditTrailListener is registered for its JPA lifecycle callbacks.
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

/** A role; system roles carry a {@code UniversityRole} name as code. */
@EntityListeners(AuditTrailListener.class)
@Entity
@Table(name = "roles")
public class Role {
  @Id
  @GeneratedValue(strategy = GenerationType.IDENTITY)
  private Long id;
  /**
   * The column is unique and limited to 40 characters, so two roles cannot share a code. A
   * duplicate fails at insert time.
   */
  @Column(nullable = false, unique = true, length = 40) private String code;
  @Column(nullable = false, length = 120) private String name;
  @Column(length = 500) private String description;
  /**
   * This flag starts false on a new instance. Only code that sets it marks a role as a system
   * role.
   */
  @Column(nullable = false) private boolean systemRole;
  public Long getId(){return id;}
  public void setId(Long id){this.id=id;}
  public String getCode(){return code;}
  public void setCode(String code){this.code=code;}
  public String getName(){return name;}
  public void setName(String name){this.name=name;}
  public String getDescription(){return description;}
  public void setDescription(String description){this.description=description;}
  public boolean isSystemRole(){return systemRole;}
  public void setSystemRole(boolean systemRole){this.systemRole=systemRole;}
}
