/*
 * JPA entity for one document's pass through an approval setup, holding its overall status, open
 * level and notification flag; all relations load eagerly, and lifecycle events reach
 * AuditTrailListener.
 */
package com.miterel.udms.model;

import com.miterel.udms.config.AuditTrailListener;
import com.miterel.udms.enums.ApprovalStatus;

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

/** A document's run through an approval setup; currentLevel points at the open level. */
@EntityListeners(AuditTrailListener.class)
@Entity
@Table(name = "approval_requests")
public class ApprovalRequest {
  /**
   * Identity-generated, null until saved.
   */
  @Id
  @GeneratedValue(strategy = GenerationType.IDENTITY)
  private Long id;
  /**
   * The only required relation; requester, assignee and setup may all be null.
   */
  @ManyToOne(fetch = FetchType.EAGER, optional = false) @JoinColumn(name = "document_link_id", nullable = false) private DocumentLink documentLink;
  @ManyToOne(fetch = FetchType.EAGER) @JoinColumn(name = "requested_by_id") private UserAccount requestedBy;
  @ManyToOne(fetch = FetchType.EAGER) @JoinColumn(name = "assigned_to_id") private UserAccount assignedTo;
  /**
   * Optional, so a request can exist without any setup.
   */
  @ManyToOne(fetch = FetchType.EAGER) @JoinColumn(name = "setup_id") private ApprovalSetup setup;
  /**
   * Starts as PENDING and is stored by constant name, so renaming an ApprovalStatus constant
   * breaks existing rows.
   */
  @Enumerated(EnumType.STRING) @Column(nullable = false, length = 20) private ApprovalStatus status = ApprovalStatus.PENDING;
  /**
   * A boxed Integer, so it can be null when no level is open, unlike the int level on
   * ApprovalAction.
   */
  @Column private Integer currentLevel;
  /**
   * At most 120 characters.
   */
  @Column(length = 120) private String stageLabel;
  /**
   * A text column, so it has no length cap.
   */
  @Column(columnDefinition = "text") private String comments;
  /**
   * A primitive that starts false; it is stored only and nothing in this class sets it.
   */
  @Column(nullable = false) private boolean notificationSent;
  /**
   * createdAt comes from the JVM clock when the object is built and is required; decidedAt on the
   * same line is nullable and stays null until decided.
   */
  @Column(nullable = false) private Instant createdAt = Instant.now(); @Column private Instant decidedAt;
  public Long getId(){return id;}
  public void setId(Long id){this.id=id;}
  public DocumentLink getDocumentLink(){return documentLink;}
  public void setDocumentLink(DocumentLink documentLink){this.documentLink=documentLink;}
  public UserAccount getRequestedBy(){return requestedBy;}
  public void setRequestedBy(UserAccount requestedBy){this.requestedBy=requestedBy;}
  public UserAccount getAssignedTo(){return assignedTo;}
  public void setAssignedTo(UserAccount assignedTo){this.assignedTo=assignedTo;}
  public ApprovalSetup getSetup(){return setup;}
  public void setSetup(ApprovalSetup setup){this.setup=setup;}
  public ApprovalStatus getStatus(){return status;}
  public void setStatus(ApprovalStatus status){this.status=status;}
  public Integer getCurrentLevel(){return currentLevel;}
  public void setCurrentLevel(Integer currentLevel){this.currentLevel=currentLevel;}
  public String getStageLabel(){return stageLabel;}
  public void setStageLabel(String stageLabel){this.stageLabel=stageLabel;}
  public String getComments(){return comments;}
  public void setComments(String comments){this.comments=comments;}
  public boolean isNotificationSent(){return notificationSent;}
  public void setNotificationSent(boolean notificationSent){this.notificationSent=notificationSent;}
  public Instant getCreatedAt(){return createdAt;}
  public void setCreatedAt(Instant createdAt){this.createdAt=createdAt;}
  public Instant getDecidedAt(){return decidedAt;}
  public void setDecidedAt(Instant decidedAt){this.decidedAt=decidedAt;}
}
