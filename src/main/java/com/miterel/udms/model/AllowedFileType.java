/*
 * JPA entity mapped to allowed_file_types; its lifecycle events also reach AuditTrailListener.
 * Fields are plain columns with getters and setters and no logic.
 */
package com.miterel.udms.model;

import com.miterel.udms.config.AuditTrailListener;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.EntityListeners;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

/** A file type uploads are checked against (code such as PDF, extension, MIME type, size cap). */
@EntityListeners(AuditTrailListener.class)
@Entity
@Table(name = "allowed_file_types")
public class AllowedFileType {
  /**
   * Assigned by the database identity column, so it is null until the row is first saved.
   */
  @Id
  @GeneratedValue(strategy = GenerationType.IDENTITY)
  private Long id;
  /**
   * Unique, at most 20 characters; saving a second row with the same code fails on the database
   * constraint.
   */
  @Column(nullable = false, unique = true, length = 20) private String code;
  @Column(nullable = false, length = 120) private String label;
  @Column(nullable = false, length = 20) private String extension;
  @Column(nullable = false, length = 120) private String mimeType;
  /**
   * Size cap in megabytes, 25 on new rows unless set.
   */
  @Column(nullable = false) private int maxSizeMb = 25;
  /**
   * New rows start active.
   */
  @Column(nullable = false) private boolean active = true;
  public Long getId(){return id;}
  public void setId(Long id){this.id=id;}
  public String getCode(){return code;}
  public void setCode(String code){this.code=code;}
  public String getLabel(){return label;}
  public void setLabel(String label){this.label=label;}
  public String getExtension(){return extension;}
  public void setExtension(String extension){this.extension=extension;}
  public String getMimeType(){return mimeType;}
  public void setMimeType(String mimeType){this.mimeType=mimeType;}
  public int getMaxSizeMb(){return maxSizeMb;}
  public void setMaxSizeMb(int maxSizeMb){this.maxSizeMb=maxSizeMb;}
  public boolean isActive(){return active;}
  public void setActive(boolean active){this.active=active;}
}
