/*
 * Maps a department or office row identified by a unique code, with a type and an active flag. An
 * optional parent link lets departments form a tree.
 */
package com.miterel.udms.model;

import com.miterel.udms.config.AuditTrailListener;
import com.miterel.udms.enums.DepartmentType;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.EntityListeners;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.FetchType;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.Table;

/** A university department or office, optionally nested under a parent. */
@EntityListeners(AuditTrailListener.class)
@Entity
@Table(name = "departments")
public class Department {
  /**
   * The database assigns the id on insert, so it is null until the row is saved.
   */
  @Id
  @GeneratedValue(strategy = GenerationType.IDENTITY)
  private Long id;
  /**
   * Required, unique across all departments and at most 40 characters. A duplicate code fails at
   * insert through the database constraint.
   */
  @Column(nullable = false, unique = true, length = 40) private String code;
  @Column(nullable = false, length = 200) private String name;
  /**
   * Stored as the constant's name, not its ordinal, so reordering DepartmentType constants keeps
   * existing rows valid, but renaming one does not. The column is nullable.
   */
  @Enumerated(EnumType.STRING) @Column(length = 20) private DepartmentType type;
  /**
   * Null for a top-level department. Because it is loaded eagerly, loading a deeply nested
   * department also loads every ancestor above it.
   */
  @ManyToOne(fetch = FetchType.EAGER) @JoinColumn(name = "parent_id") private Department parent;
  /**
   * New departments start active, and setting it to false keeps the row in place.
   */
  @Column(nullable = false) private boolean active = true;
  public Long getId(){return id;}
  public void setId(Long id){this.id=id;}
  public String getCode(){return code;}
  public void setCode(String code){this.code=code;}
  public String getName(){return name;}
  public void setName(String name){this.name=name;}
  public DepartmentType getType(){return type;}
  public void setType(DepartmentType type){this.type=type;}
  public Department getParent(){return parent;}
  public void setParent(Department parent){this.parent=parent;}
  public boolean isActive(){return active;}
  public void setActive(boolean active){this.active=active;}
}
