/*
 * JPA entity for a named approval route, optionally bound to a document category; its level rows
 * point back at it, and lifecycle events reach AuditTrailListener.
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

/** A named approval route; its levels are {@link ApprovalLevelStep} rows. */
@EntityListeners(AuditTrailListener.class)
@Entity
@Table(name = "approval_setups")
public class ApprovalSetup {
  /**
   * Identity-generated, null until saved.
   */
  @Id
  @GeneratedValue(strategy = GenerationType.IDENTITY)
  private Long id;
  /**
   * Unique and at most 60 characters; a duplicate code fails at the database.
   */
  @Column(nullable = false, unique = true, length = 60) private String code;
  @Column(nullable = false) private String name;
  /**
   * Optional, so a setup may apply without a category.
   */
  @ManyToOne(fetch = FetchType.EAGER) @JoinColumn(name = "document_category_id") private DocumentCategory documentCategory;
  /**
   * New setups start active.
   */
  @Column(nullable = false) private boolean active = true;
  /**
   * A plain count with no link to the step rows in this class, so keeping it equal to the number
   * of ApprovalLevelStep rows is up to the code that writes both.
   */
  @Column(nullable = false) private int numberOfLevels;
  /**
   * Set from the JVM clock when the object is built.
   */
  @Column(nullable = false) private Instant createdAt = Instant.now();
  public Long getId(){return id;}
  public void setId(Long id){this.id=id;}
  public String getCode(){return code;}
  public void setCode(String code){this.code=code;}
  public String getName(){return name;}
  public void setName(String name){this.name=name;}
  public DocumentCategory getDocumentCategory(){return documentCategory;}
  public void setDocumentCategory(DocumentCategory documentCategory){this.documentCategory=documentCategory;}
  public boolean isActive(){return active;}
  public void setActive(boolean active){this.active=active;}
  public int getNumberOfLevels(){return numberOfLevels;}
  public void setNumberOfLevels(int numberOfLevels){this.numberOfLevels=numberOfLevels;}
  public Instant getCreatedAt(){return createdAt;}
  public void setCreatedAt(Instant createdAt){this.createdAt=createdAt;}
}
