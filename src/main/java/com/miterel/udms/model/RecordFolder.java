/*
 * Maps one folder of a record library to record_folders. The folder belongs to a required library
 * and may nest under another folder through a self-reference. Creation, update and soft-delete
 * times are kept on the row, and AuditTrailListener is registered for its JPA lifecycle callbacks.
 */
package com.miterel.udms.model;

import com.miterel.udms.config.AuditTrailListener;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.EntityListeners;
import jakarta.persistence.FetchType;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.Table;

import java.time.Instant;

/** A folder in a record library; parent is null at the library root. Soft-deleted via deletedAt. */
@EntityListeners(AuditTrailListener.class)
@Entity
@Table(name = "record_folders")
public class RecordFolder {
  @Id
  @GeneratedValue(strategy = GenerationType.IDENTITY)
  private Long id;
  /**
   * Required on both the JPA side (optional = false) and the column side, so a folder cannot be
   * saved without its library.
   */
  @ManyToOne(fetch = FetchType.EAGER, optional = false) @JoinColumn(name = "library_id", nullable = false) private RecordLibrary library;
  /**
   * This is a self-reference fetched eagerly. Loading a deep folder therefore also loads its
   * parent, that folder's parent, and so on up to the root.
   */
  @ManyToOne(fetch = FetchType.EAGER) @JoinColumn(name = "parent_id") private RecordFolder parent;
  @Column(nullable = false) private String name;
  /**
   * Mapped to an unbounded text column, unlike name, which uses the provider's default string
   * length.
   */
  @Column(columnDefinition = "text") private String description;
  @ManyToOne(fetch = FetchType.EAGER) @JoinColumn(name = "created_by_id") private UserAccount createdBy;
  /**
   * createdAt is set when the object is constructed. updatedAt and deletedAt stay null until a
   * caller sets them; a null deletedAt marks a live folder.
   */
  @Column(nullable = false) private Instant createdAt = Instant.now(); @Column private Instant updatedAt; @Column private Instant deletedAt;
  public Long getId(){return id;}
  public void setId(Long id){this.id=id;}
  public RecordLibrary getLibrary(){return library;}
  public void setLibrary(RecordLibrary library){this.library=library;}
  public RecordFolder getParent(){return parent;}
  public void setParent(RecordFolder parent){this.parent=parent;}
  public String getName(){return name;}
  public void setName(String name){this.name=name;}
  public String getDescription(){return description;}
  public void setDescription(String description){this.description=description;}
  public UserAccount getCreatedBy(){return createdBy;}
  public void setCreatedBy(UserAccount createdBy){this.createdBy=createdBy;}
  public Instant getCreatedAt(){return createdAt;}
  public void setCreatedAt(Instant createdAt){this.createdAt=createdAt;}
  public Instant getUpdatedAt(){return updatedAt;}
  public void setUpdatedAt(Instant updatedAt){this.updatedAt=updatedAt;}
  public Instant getDeletedAt(){return deletedAt;}
  public void setDeletedAt(Instant deletedAt){this.deletedAt=deletedAt;}
}
