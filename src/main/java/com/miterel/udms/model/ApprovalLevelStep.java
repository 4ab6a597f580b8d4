/*
 * JPA entity for one numbered level of an approval setup together with the department that decides
 * it; lifecycle events also reach AuditTrailListener.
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
import jakarta.persistence.UniqueConstraint;

/** One level of an approval setup, decided by a department. */
@EntityListeners(AuditTrailListener.class)
@Entity
@Table(name = "approval_level_steps", uniqueConstraints = @UniqueConstraint(columnNames = {"setup_id", "level_number"}))
public class ApprovalLevelStep {
  // Identity-generated, null until saved.
  @Id
  @GeneratedValue(strategy = GenerationType.IDENTITY)
  private Long id;
  // Required owner; with level_number it forms the unique pair, so a setup cannot hold two steps
  // at the same level, and a duplicate insert fails at the database.
  @ManyToOne(fetch = FetchType.EAGER, optional = false) @JoinColumn(name = "setup_id", nullable = false) private ApprovalSetup setup;
  // A primitive int, so an unset level is 0.
  @Column(nullable = false) private int levelNumber;
  // Required, unlike the optional department on ApprovalAction.
  @ManyToOne(fetch = FetchType.EAGER, optional = false) @JoinColumn(name = "department_id", nullable = false) private Department department;
  // Required; with no length given, the provider's default column length applies.
  @Column(nullable = false) private String label;
  public Long getId(){return id;}
  public void setId(Long id){this.id=id;}
  public ApprovalSetup getSetup(){return setup;}
  public void setSetup(ApprovalSetup setup){this.setup=setup;}
  public int getLevelNumber(){return levelNumber;}
  public void setLevelNumber(int levelNumber){this.levelNumber=levelNumber;}
  public Department getDepartment(){return department;}
  public void setDepartment(Department department){this.department=department;}
  public String getLabel(){return label;}
  public void setLabel(String label){this.label=label;}
}
