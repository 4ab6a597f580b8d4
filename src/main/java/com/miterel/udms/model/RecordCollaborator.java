/*
 * Maps one access-control entry to the record_collaborators table. It joins a target (library,
 * folder or document), a principal (a user account or a role, tagged by principalType), three
 * permission flags and the account that added the entry. Every link is fetched eagerly, so loading
 * an entry also loads its target, its principal and addedBy. AuditTrailListener is registered for
 * the JPA lifecycle callbacks of this entity.
 */
package com.miterel.udms.model;

import com.miterel.udms.config.AuditTrailListener;
import com.miterel.udms.enums.RecordPrincipalType;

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

/** ACL entry on exactly one of library, folder or document; removed entries keep removedAt. */
@EntityListeners(AuditTrailListener.class)
@Entity
@Table(name = "record_collaborators")
public class RecordCollaborator {
  /**
   * Filled by the database identity column on insert, so it stays null on a new entry until it is
   * persisted and flushed.
   */
  @Id
  @GeneratedValue(strategy = GenerationType.IDENTITY)
  private Long id;
  /**
   * The three target links are nullable foreign keys, and the entity fills none of them itself.
   * The caller decides which target a given entry points at.
   */
  @ManyToOne(fetch = FetchType.EAGER) @JoinColumn(name = "library_id") private RecordLibrary library;
  @ManyToOne(fetch = FetchType.EAGER) @JoinColumn(name = "folder_id") private RecordFolder folder;
  @ManyToOne(fetch = FetchType.EAGER) @JoinColumn(name = "document_id") private DocumentLink document;
  /**
   * Stored as the enum constant's name in at most 20 characters. Renaming a constant leaves rows
   * that hold the old name.
   */
  @Enumerated(EnumType.STRING) @Column(nullable = false, length = 20) private RecordPrincipalType principalType;
  /**
   * The user and role links are both nullable. principalType records which kind of principal the
   * entry names.
   */
  @ManyToOne(fetch = FetchType.EAGER) @JoinColumn(name = "user_id") private UserAccount user;
  @ManyToOne(fetch = FetchType.EAGER) @JoinColumn(name = "role_id") private Role role;
  /**
   * The three flags are NOT NULL columns and start false on a new instance. A grant therefore has
   * to set each wanted flag explicitly.
   */
  @Column(nullable = false) private boolean canView; @Column(nullable = false) private boolean canModify; @Column(nullable = false) private boolean canDelete;
  @ManyToOne(fetch = FetchType.EAGER) @JoinColumn(name = "added_by_id") private UserAccount addedBy;
  /**
   * createdAt takes the JVM clock when the object is constructed, not when the row is inserted.
   * removedAt stays null while the entry is in force.
   */
  @Column(nullable = false) private Instant createdAt = Instant.now(); @Column private Instant removedAt;
  public Long getId(){return id;}
  public void setId(Long id){this.id=id;}
  public RecordLibrary getLibrary(){return library;}
  public void setLibrary(RecordLibrary library){this.library=library;}
  public RecordFolder getFolder(){return folder;}
  public void setFolder(RecordFolder folder){this.folder=folder;}
  public DocumentLink getDocument(){return document;}
  public void setDocument(DocumentLink document){this.document=document;}
  public RecordPrincipalType getPrincipalType(){return principalType;}
  public void setPrincipalType(RecordPrincipalType principalType){this.principalType=principalType;}
  public UserAccount getUser(){return user;}
  public void setUser(UserAccount user){this.user=user;}
  public Role getRole(){return role;}
  public void setRole(Role role){this.role=role;}
  public boolean isCanView(){return canView;}
  public void setCanView(boolean canView){this.canView=canView;}
  public boolean isCanModify(){return canModify;}
  public void setCanModify(boolean canModify){this.canModify=canModify;}
  public boolean isCanDelete(){return canDelete;}
  public void setCanDelete(boolean canDelete){this.canDelete=canDelete;}
  public UserAccount getAddedBy(){return addedBy;}
  public void setAddedBy(UserAccount addedBy){this.addedBy=addedBy;}
  public Instant getCreatedAt(){return createdAt;}
  public void setCreatedAt(Instant createdAt){this.createdAt=createdAt;}
  public Instant getRemovedAt(){return removedAt;}
  public void setRemovedAt(Instant removedAt){this.removedAt=removedAt;}
}
