/*
 * Maps one data line of a student import to student_import_rows. Each row belongs to a required
 * batch and keeps its position, a status that starts at PENDING, and the parsed username, name,
 * email, phone and department code. It also holds a message and, once an account exists, a link to
 * that account. AuditTrailListener is registered for its JPA lifecycle callbacks.
 */
package com.miterel.udms.model;

import com.miterel.udms.config.AuditTrailListener;
import com.miterel.udms.enums.StudentImportRowStatus;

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

/** One data line of a student import: the values read, its state and, once created, the account. */
@EntityListeners(AuditTrailListener.class)
@Entity
@Table(name = "student_import_rows")
public class StudentImportRow {
  @Id
  @GeneratedValue(strategy = GenerationType.IDENTITY)
  private Long id;
  /**
   * The batch is required on both the JPA side and the column side, and it is loaded eagerly with
   * every row.
   */
  @ManyToOne(fetch = FetchType.EAGER, optional = false) @JoinColumn(name = "batch_id", nullable = false) private StudentImportBatch batch;
  /**
   * This is a primitive int that holds the line's position in the upload. It reads 0 until set.
   */
  @Column(nullable = false) private int rowNumber;
  /**
   * Starts as PENDING on a new instance and is stored as the enum constant's name in at most 20
   * characters.
   */
  @Enumerated(EnumType.STRING) @Column(nullable = false, length = 20) private StudentImportRowStatus status = StudentImportRowStatus.PENDING;
  /**
   * These text fields are nullable and sized by their column definitions: username 100, fullName
   * 255, email 255, phone 40, departmentCode 40. Longer parsed values do not fit these columns.
   */
  @Column(length = 100) private String username; @Column(length = 255) private String fullName;
  @Column(length = 255) private String email; @Column(length = 40) private String phone;
  @Column(length = 40) private String departmentCode;
  /**
   * The message is capped at 1000 characters by the column definition.
   */
  @Column(length = 1000) private String message;
  /**
   * Stays null until an account has been created for this row.
   */
  @ManyToOne(fetch = FetchType.EAGER) @JoinColumn(name = "created_user_id") private UserAccount createdUser;
  public Long getId(){return id;}
  public void setId(Long id){this.id=id;}
  public StudentImportBatch getBatch(){return batch;}
  public void setBatch(StudentImportBatch batch){this.batch=batch;}
  public int getRowNumber(){return rowNumber;}
  public void setRowNumber(int rowNumber){this.rowNumber=rowNumber;}
  public StudentImportRowStatus getStatus(){return status;}
  public void setStatus(StudentImportRowStatus status){this.status=status;}
  public String getUsername(){return username;}
  public void setUsername(String username){this.username=username;}
  public String getFullName(){return fullName;}
  public void setFullName(String fullName){this.fullName=fullName;}
  public String getEmail(){return email;}
  public void setEmail(String email){this.email=email;}
  public String getPhone(){return phone;}
  public void setPhone(String phone){this.phone=phone;}
  public String getDepartmentCode(){return departmentCode;}
  public void setDepartmentCode(String departmentCode){this.departmentCode=departmentCode;}
  public String getMessage(){return message;}
  public void setMessage(String message){this.message=message;}
  public UserAccount getCreatedUser(){return createdUser;}
  public void setCreatedUser(UserAccount createdUser){this.createdUser=createdUser;}
}
