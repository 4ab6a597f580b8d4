/*
 * Maps one user's signature on a document. It holds the signature type, the signed name, an
 * optional image and note, a status, and the times of signing and removal, with an optional link
 * to an approval request. Because (document, user) is unique, signing again must update the
 * existing row rather than insert a new one, or the insert fails. The entity is registered with
 * AuditTrailListener.
 */
package com.miterel.udms.model;

import com.miterel.udms.config.AuditTrailListener;
import com.miterel.udms.enums.SignatureStatus;
import com.miterel.udms.enums.SignatureType;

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

/** A user's signature on a document; one row per (document, user), re-used when re-signing after removal. */
@EntityListeners(AuditTrailListener.class)
@Entity
@Table(name = "document_signatures", uniqueConstraints = @UniqueConstraint(columnNames = {"document_id", "user_id"}))
public class DocumentSignature {
  // The database assigns the id on insert, so it is null until the row is saved.
  @Id
  @GeneratedValue(strategy = GenerationType.IDENTITY)
  private Long id;
  // The required signed document, loaded eagerly.
  @ManyToOne(fetch = FetchType.EAGER, optional = false) @JoinColumn(name = "document_id", nullable = false) private DocumentLink document;
  // The required signer. Together with document it forms the unique key.
  @ManyToOne(fetch = FetchType.EAGER, optional = false) @JoinColumn(name = "user_id", nullable = false) private UserAccount user;
  // Optional, and null for a signature that is not tied to an approval request.
  @ManyToOne(fetch = FetchType.EAGER) @JoinColumn(name = "approval_request_id") private ApprovalRequest approvalRequest;
  // Stored by constant name. It is required and, unlike status, has no default, so it must be set
  // before saving.
  @Enumerated(EnumType.STRING) @Column(nullable = false, length = 20) private SignatureType signatureType;
  // Required, with the default column length.
  @Column(nullable = false) private String signedName;
  // A nullable text column that holds the image data as a string. It is null when there is no
  // image.
  @Column(columnDefinition = "text") private String imageData;
  @Column(columnDefinition = "text") private String note;
  // Stored by constant name, and new signatures start as ACTIVE.
  @Enumerated(EnumType.STRING) @Column(nullable = false, length = 20) private SignatureStatus status = SignatureStatus.ACTIVE;
  // signedAt is set when the object is built, so a re-used row keeps its first time unless it is
  // set again. removedAt stays null until it is set.
  @Column(nullable = false) private Instant signedAt = Instant.now(); @Column private Instant removedAt;
  public Long getId(){return id;}
  public void setId(Long id){this.id=id;}
  public DocumentLink getDocument(){return document;}
  public void setDocument(DocumentLink document){this.document=document;}
  public UserAccount getUser(){return user;}
  public void setUser(UserAccount user){this.user=user;}
  public ApprovalRequest getApprovalRequest(){return approvalRequest;}
  public void setApprovalRequest(ApprovalRequest approvalRequest){this.approvalRequest=approvalRequest;}
  public SignatureType getSignatureType(){return signatureType;}
  public void setSignatureType(SignatureType signatureType){this.signatureType=signatureType;}
  public String getSignedName(){return signedName;}
  public void setSignedName(String signedName){this.signedName=signedName;}
  public String getImageData(){return imageData;}
  public void setImageData(String imageData){this.imageData=imageData;}
  public String getNote(){return note;}
  public void setNote(String note){this.note=note;}
  public SignatureStatus getStatus(){return status;}
  public void setStatus(SignatureStatus status){this.status=status;}
  public Instant getSignedAt(){return signedAt;}
  public void setSignedAt(Instant signedAt){this.signedAt=signedAt;}
  public Instant getRemovedAt(){return removedAt;}
  public void setRemovedAt(Instant removedAt){this.removedAt=removedAt;}
}
