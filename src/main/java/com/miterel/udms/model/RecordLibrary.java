/*
 * Maps one record library, the root of a filing tree, to record_libraries. It holds a name, an
 * optional description, a scope, an optional owner account and creation, update and soft-delete
 * times. AuditTrailListener is registered for its JPA lifecycle callbacks.
 */
package com.miterel.udms.model;

import com.miterel.udms.config.AuditTrailListener;
import com.miterel.udms.enums.RecordLibraryScope;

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

import java.time.Instant;

/** Top of a record-filing tree (GENERAL or a user's PERSONAL library); soft-deleted via deletedAt. */
@EntityListeners(AuditTrailListener.class)
@Entity
@Table(name = "record_libraries")
public class RecordLibrary {
  @Id
  @GeneratedValue(strategy = GenerationType.IDENTITY)
  private Long id;
  @Column(nullable = false) private String name;
  @Column(columnDefinition = "text") private String description;
  /**
   * Stored as the enum constant's name in at most 20 characters, and required. Renaming a constant
   * orphans the rows that hold the old name.
   */
  @Enumerated(EnumType.STRING) @Column(nullable = false, length = 20) private RecordLibraryScope scope;
  /**
   * The owner is nullable and loaded eagerly together with the library.
   */
  @ManyToOne(fetch = FetchType.EAGER) @JoinColumn(name = "owner_id") private UserAccount owner;
  /**
   * createdAt is set when the object is constructed. updatedAt and deletedAt stay null until a
   * caller sets them.
   */
  @Column(nullable = false) private Instant createdAt = Instant.now(); @Column private Instant updatedAt; @Column private Instant deletedAt;
  public Long getId(){return id;}
  public void setId(Long id){this.id=id;}
  public String getName(){return name;}
  public void setName(String name){this.name=name;}
  public String getDescription(){return description;}
  public void setDescription(String description){this.description=description;}
  public RecordLibraryScope getScope(){return scope;}
  public void setScope(RecordLibraryScope scope){this.scope=scope;}
  public UserAccount getOwner(){return owner;}
  public void setOwner(UserAccount owner){this.owner=owner;}
  public Instant getCreatedAt(){return createdAt;}
  public void setCreatedAt(Instant createdAt){this.createdAt=createdAt;}
  public Instant getUpdatedAt(){return updatedAt;}
  public void setUpdatedAt(Instant updatedAt){this.updatedAt=updatedAt;}
  public Instant getDeletedAt(){return deletedAt;}
  public void setDeletedAt(Instant deletedAt){this.deletedAt=deletedAt;}
}
