/*
 * Maps a record in document_links as a JPA entity, tying a unique reference number and title to a
 * required mayanDocumentId, a category, department, owner, library and folder, plus approval
 * status, confidentiality and record kind. Those five links load eagerly, so reading one record
 * also reads their rows. Enum columns hold constant names, and confidentiality, approval status,
 * record kind and creation time get defaults when the object is built. The repository queries read
 * a set deletedAt as deleted and a set scheduledSubmitAt as a pending submission.
 */
package com.miterel.udms.model;

import com.miterel.udms.config.AuditTrailListener;
import com.miterel.udms.enums.ApprovalStatus;
import com.miterel.udms.enums.ConfidentialityLevel;
import com.miterel.udms.enums.DocumentRecordKind;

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

/**
 * JPA invokes AuditTrailListener's annotated callback methods on this entity's lifecycle events.
 */
@EntityListeners(AuditTrailListener.class)
@Entity
@Table(name = "document_links")
public class DocumentLink {
  @Id
  @GeneratedValue(strategy = GenerationType.IDENTITY)
  private Long id;
  /**
   * referenceNumber is unique across rows, so saving a duplicate fails at the database;
   * findByReferenceNumber depends on this to find at most one row.
   */
  @Column(nullable = false, unique = true, length = 80) private String referenceNumber; @Column(nullable = false, length = 255) private String title;
  @Column(nullable = false, length = 64) private String mayanDocumentId;
  /**
   * Eager fetch: every load of a record also loads its category, as it does department, owner,
   * library and folder below; a null foreign key leaves the field null.
   */
  @ManyToOne(fetch = FetchType.EAGER) @JoinColumn(name = "category_id") private DocumentCategory category;
  @ManyToOne(fetch = FetchType.EAGER) @JoinColumn(name = "department_id") private Department department;
  /**
   * Stored as the constant's name, so renaming a constant leaves existing rows unreadable and each
   * name must fit in 30 characters; new records start INTERNAL and, below, DRAFT.
   */
  @Enumerated(EnumType.STRING) @Column(nullable = false, length = 30) private ConfidentialityLevel confidentiality = ConfidentialityLevel.INTERNAL;
  @Enumerated(EnumType.STRING) @Column(nullable = false, length = 20) private ApprovalStatus approvalStatus = ApprovalStatus.DRAFT;
  @Column(length = 120) private String stageLabel; @Column(length = 20) private String fileType; @Column(length = 40) private String fileSizeLabel; @Column(length = 20) private String urgency;
  @ManyToOne(fetch = FetchType.EAGER) @JoinColumn(name = "owner_user_id") private UserAccount owner;
  /**
   * Defaults to REQUEST; the per-owner counts in DocumentLinkRepo filter on this kind.
   */
  @Enumerated(EnumType.STRING) @Column(name = "record_kind", nullable = false, length = 20) private DocumentRecordKind recordKind = DocumentRecordKind.REQUEST;
  @Column(name = "external_url", length = 2000) private String externalUrl;
  /**
   * A null library still counts toward the owner's personal catalogue; with a library set, a null
   * folder puts the record at that library's top level.
   */
  @ManyToOne(fetch = FetchType.EAGER) @JoinColumn(name = "library_id") private RecordLibrary library;
  @ManyToOne(fetch = FetchType.EAGER) @JoinColumn(name = "folder_id") private RecordFolder folder;
  @Column(name = "original_filename") private String originalFilename;
  @Column(name = "content_type", length = 120) private String contentType;
  /**
   * Null means live; folder listings and findByIdAndDeletedAtIsNull skip rows where it is set, and
   * the deleted-documents query lists them newest first.
   */
  @Column(name = "deleted_at") private Instant deletedAt;
  /**
   * Once set and not later than the time given to the scheduled-submit finder, the record is
   * returned as due; clearing it drops the record from that query.
   */
  @Column(name = "scheduled_submit_at") private Instant scheduledSubmitAt;
  /**
   * Plain id column rather than an association, so JPA neither checks nor loads the setup it
   * names.
   */
  @Column(name = "scheduled_setup_id") private Long scheduledSetupId;
  /**
   * updatedAt stays null until a caller sets it; nothing in this class changes it.
   */
  @Column(nullable = false) private Instant createdAt = Instant.now(); @Column private Instant updatedAt;
  public Long getId(){return id;}
  public void setId(Long id){this.id=id;}
  public String getReferenceNumber(){return referenceNumber;}
  public void setReferenceNumber(String referenceNumber){this.referenceNumber=referenceNumber;}
  public String getTitle(){return title;}
  public void setTitle(String title){this.title=title;}
  public String getMayanDocumentId(){return mayanDocumentId;}
  public void setMayanDocumentId(String mayanDocumentId){this.mayanDocumentId=mayanDocumentId;}
  public DocumentCategory getCategory(){return category;}
  public void setCategory(DocumentCategory category){this.category=category;}
  public Department getDepartment(){return department;}
  public void setDepartment(Department department){this.department=department;}
  public ConfidentialityLevel getConfidentiality(){return confidentiality;}
  public void setConfidentiality(ConfidentialityLevel confidentiality){this.confidentiality=confidentiality;}
  public ApprovalStatus getApprovalStatus(){return approvalStatus;}
  public void setApprovalStatus(ApprovalStatus approvalStatus){this.approvalStatus=approvalStatus;}
  public String getStageLabel(){return stageLabel;}
  public void setStageLabel(String stageLabel){this.stageLabel=stageLabel;}
  public String getFileType(){return fileType;}
  public void setFileType(String fileType){this.fileType=fileType;}
  public String getFileSizeLabel(){return fileSizeLabel;}
  public void setFileSizeLabel(String fileSizeLabel){this.fileSizeLabel=fileSizeLabel;}
  public String getUrgency(){return urgency;}
  public void setUrgency(String urgency){this.urgency=urgency;}
  public UserAccount getOwner(){return owner;}
  public void setOwner(UserAccount owner){this.owner=owner;}
  public DocumentRecordKind getRecordKind(){return recordKind;}
  public void setRecordKind(DocumentRecordKind recordKind){this.recordKind=recordKind;}
  public String getExternalUrl(){return externalUrl;}
  public void setExternalUrl(String externalUrl){this.externalUrl=externalUrl;}
  public RecordLibrary getLibrary(){return library;}
  public void setLibrary(RecordLibrary library){this.library=library;}
  public RecordFolder getFolder(){return folder;}
  public void setFolder(RecordFolder folder){this.folder=folder;}
  public String getOriginalFilename(){return originalFilename;}
  public void setOriginalFilename(String originalFilename){this.originalFilename=originalFilename;}
  public String getContentType(){return contentType;}
  public void setContentType(String contentType){this.contentType=contentType;}
  public Instant getDeletedAt(){return deletedAt;}
  public void setDeletedAt(Instant deletedAt){this.deletedAt=deletedAt;}
  public Instant getScheduledSubmitAt(){return scheduledSubmitAt;}
  public void setScheduledSubmitAt(Instant scheduledSubmitAt){this.scheduledSubmitAt=scheduledSubmitAt;}
  public Long getScheduledSetupId(){return scheduledSetupId;}
  public void setScheduledSetupId(Long scheduledSetupId){this.scheduledSetupId=scheduledSetupId;}
  public Instant getCreatedAt(){return createdAt;}
  public void setCreatedAt(Instant createdAt){this.createdAt=createdAt;}
  public Instant getUpdatedAt(){return updatedAt;}
  public void setUpdatedAt(Instant updatedAt){this.updatedAt=updatedAt;}
}
