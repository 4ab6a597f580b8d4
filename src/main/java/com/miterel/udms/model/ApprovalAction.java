/*
 * JPA entity for one approver's row at one level; every relation is loaded eagerly, so fetching an
 * action also loads its request, department and users, and lifecycle events reach
 * AuditTrailListener.
 */
package com.miterel.udms.model;

import com.miterel.udms.config.AuditTrailListener;
import com.miterel.udms.enums.ApprovalActionStatus;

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

/** One approver's row at one level of an approval request. */
@EntityListeners(AuditTrailListener.class)
@Entity
@Table(name = "approval_actions")
public class ApprovalAction {
  /**
   * Identity-generated, null until saved.
   */
  @Id
  @GeneratedValue(strategy = GenerationType.IDENTITY)
  private Long id;
  /**
   * Required: JPA and the NOT NULL column both reject an action without its request.
   */
  @ManyToOne(fetch = FetchType.EAGER, optional = false) @JoinColumn(name = "approval_request_id", nullable = false) private ApprovalRequest approvalRequest;
  /**
   * A primitive int, so an unset level is stored as 0 rather than null.
   */
  @Column(nullable = false) private int levelNumber;
  /**
   * department and assignedUser are both optional, so an action may name a department, a user,
   * both or neither.
   */
  @ManyToOne(fetch = FetchType.EAGER) @JoinColumn(name = "department_id") private Department department;
  @ManyToOne(fetch = FetchType.EAGER) @JoinColumn(name = "assigned_user_id") private UserAccount assignedUser;
  /**
   * Starts as PENDING and is stored by constant name, so renaming an ApprovalActionStatus constant
   * leaves existing rows unreadable.
   */
  @Enumerated(EnumType.STRING) @Column(nullable = false, length = 20) private ApprovalActionStatus status = ApprovalActionStatus.PENDING;
  @Column(columnDefinition = "text") private String comment;
  /**
   * decidedBy and decidedAt stay null until the action is decided.
   */
  @ManyToOne(fetch = FetchType.EAGER) @JoinColumn(name = "decided_by_id") private UserAccount decidedBy;
  @Column private Instant decidedAt;
  /**
   * Set from the JVM clock when the object is built, not by the database; JPA overwrites it with
   * the stored value when loading.
   */
  @Column(nullable = false) private Instant createdAt = Instant.now();
  public Long getId(){return id;}
  public void setId(Long id){this.id=id;}
  public ApprovalRequest getApprovalRequest(){return approvalRequest;}
  public void setApprovalRequest(ApprovalRequest approvalRequest){this.approvalRequest=approvalRequest;}
  public int getLevelNumber(){return levelNumber;}
  public void setLevelNumber(int levelNumber){this.levelNumber=levelNumber;}
  public Department getDepartment(){return department;}
  public void setDepartment(Department department){this.department=department;}
  public UserAccount getAssignedUser(){return assignedUser;}
  public void setAssignedUser(UserAccount assignedUser){this.assignedUser=assignedUser;}
  public ApprovalActionStatus getStatus(){return status;}
  public void setStatus(ApprovalActionStatus status){this.status=status;}
  public String getComment(){return comment;}
  public void setComment(String comment){this.comment=comment;}
  public UserAccount getDecidedBy(){return decidedBy;}
  public void setDecidedBy(UserAccount decidedBy){this.decidedBy=decidedBy;}
  public Instant getDecidedAt(){return decidedAt;}
  public void setDecidedAt(Instant decidedAt){this.decidedAt=decidedAt;}
  public Instant getCreatedAt(){return createdAt;}
  public void setCreatedAt(Instant createdAt){this.createdAt=createdAt;}
}
