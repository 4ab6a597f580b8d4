/*
 * Maps one upload of a student list to student_import_batches. It stores the file's name, a
 * status, a row count, a message, the uploader and creation and update times. StudentImportRow
 * entries point back to it. AuditTrailListener is registered for its JPA lifecycle callbacks.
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

/** One uploaded student-list file; its rows are validated, then turned into accounts, in the background. */
@EntityListeners(AuditTrailListener.class)
@Entity
@Table(name = "student_import_batches")
public class StudentImportBatch {
  @Id
  @GeneratedValue(strategy = GenerationType.IDENTITY)
  private Long id;
  @Column(length = 255) private String originalFilename;
  /**
   * The status is a free-text column of up to 20 characters, not an enum, so the entity accepts
   * any value. The column is NOT NULL, so it must be set before save.
   */
  @Column(nullable = false, length = 20) private String status;
  /**
   * This is a primitive int, so it reads 0 until set and can never be null.
   */
  @Column(nullable = false) private int totalRows;
  /**
   * The message is capped at 1000 characters by the column definition.
   */
  @Column(length = 1000) private String message;
  @ManyToOne(fetch = FetchType.EAGER) @JoinColumn(name = "uploaded_by_id") private UserAccount uploadedBy;
  /**
   * createdAt is set when the object is constructed. updatedAt stays null until a caller sets it.
   */
  @Column(nullable = false) private Instant createdAt = Instant.now(); @Column private Instant updatedAt;
  public Long getId(){return id;}
  public void setId(Long id){this.id=id;}
  public String getOriginalFilename(){return originalFilename;}
  public void setOriginalFilename(String originalFilename){this.originalFilename=originalFilename;}
  public String getStatus(){return status;}
  public void setStatus(String status){this.status=status;}
  public int getTotalRows(){return totalRows;}
  public void setTotalRows(int totalRows){this.totalRows=totalRows;}
  public String getMessage(){return message;}
  public void setMessage(String message){this.message=message;}
  public UserAccount getUploadedBy(){return uploadedBy;}
  public void setUploadedBy(UserAccount uploadedBy){this.uploadedBy=uploadedBy;}
  public Instant getCreatedAt(){return createdAt;}
  public void setCreatedAt(Instant createdAt){this.createdAt=createdAt;}
  public Instant getUpdatedAt(){return updatedAt;}
  public void setUpdatedAt(Instant updatedAt){this.updatedAt=updatedAt;}
}
