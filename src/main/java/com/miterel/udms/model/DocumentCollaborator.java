/*
 * Grants one principal, either a user or a role, rights to view, modify and delete a document, and
 * records who added the grant and when. principalType tells which of the user and role links to
 * read. The two unique constraints allow one row per user per document and one row per role per
 * document. The entity is registered with AuditTrailListener.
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
import jakarta.persistence.UniqueConstraint;

import java.time.Instant;

/** A user or role a document is shared with (one row per principal per document). */
@EntityListeners(AuditTrailListener.class)
@Entity
@Table(name = "document_collaborators", uniqueConstraints = {
    @UniqueConstraint(columnNames = {"document_id", "user_id"}),
    @UniqueConstraint(columnNames = {"document_id", "role_id"})})
public class DocumentCollaborator {
  // The database assigns the id on insert, so it is null until the row is saved.
  @Id
  @GeneratedValue(strategy = GenerationType.IDENTITY)
  private Long id;
  // The required document being shared, loaded eagerly.
  @ManyToOne(fetch = FetchType.EAGER, optional = false) @JoinColumn(name = "document_id", nullable = false) private DocumentLink document;
  // Starts as USER, so a role grant must change this when it sets role.
  @Enumerated(EnumType.STRING) @Column(nullable = false, length = 20) private RecordPrincipalType principalType = RecordPrincipalType.USER;
  // Nullable, and part of the unique (document_id, user_id) pair. A second row for the same user
  // and document fails at insert. Under standard SQL unique rules, rows whose user is null do not
  // collide with each other.
  @ManyToOne(fetch = FetchType.EAGER) @JoinColumn(name = "user_id") private UserAccount user;
  // The same rule applies here through the (document_id, role_id) pair.
  @ManyToOne(fetch = FetchType.EAGER) @JoinColumn(name = "role_id") private Role role;
  // Three independent primitive flags that all start false, so a grant saved without setting them
  // gives no rights, and no flag implies another.
  @Column(nullable = false) private boolean canView; @Column(nullable = false) private boolean canModify; @Column(nullable = false) private boolean canDelete;
  // Optional, and null when the adding user is not recorded.
  @ManyToOne(fetch = FetchType.EAGER) @JoinColumn(name = "added_by_id") private UserAccount addedBy;
  // Set from the clock when the object is built.
  @Column(nullable = false) private Instant createdAt = Instant.now();
  public Long getId(){return id;}
  public void setId(Long id){this.id=id;}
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
}
