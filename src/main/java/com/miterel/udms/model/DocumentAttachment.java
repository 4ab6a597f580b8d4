/*
 * Maps one file belonging to a document. It holds the file's position in the document's list, its
 * display details such as name, type and size label, and where its content is found, either a
 * stored-document id or an external URL. Every row must point at a document, and createdAt is set
 * from the clock when the object is built. The entity is registered with AuditTrailListener.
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

/** A file uploaded with a document, stored in Mayan (or a LOCAL-/EXTERNAL- placeholder id). */
@EntityListeners(AuditTrailListener.class)
@Entity
@Table(name = "document_attachments")
public class DocumentAttachment {
  @Id
  @GeneratedValue(strategy = GenerationType.IDENTITY)
  private Long id;
  /**
   * The required owning document. It is loaded eagerly, so reading an attachment also loads its
   * document.
   */
  @ManyToOne(fetch = FetchType.EAGER, optional = false) @JoinColumn(name = "document_id", nullable = false) private DocumentLink document;
  /**
   * A primitive int that defaults to 0. Attachments saved without an explicit order therefore all
   * share position 0, and this field alone then leaves their order tied.
   */
  @Column(nullable = false) private int sortOrder;
  /**
   * Both are optional. contentType is capped at 120 characters, and the filename uses the default
   * column length.
   */
  @Column private String originalFilename; @Column(length = 120) private String contentType;
  /**
   * fileSizeLabel is display text rather than a byte count, so sizes cannot be summed or compared
   * from it. fileType allows 20 characters.
   */
  @Column(length = 20) private String fileType; @Column(length = 40) private String fileSizeLabel;
  /**
   * Both are nullable. The id column is limited to 64 characters, so a longer id is rejected by
   * the database, while externalUrl allows 2000 characters.
   */
  @Column(length = 64) private String mayanDocumentId; @Column(length = 2000) private String externalUrl;
  @Column(nullable = false) private Instant createdAt = Instant.now();
  public Long getId(){return id;}
  public void setId(Long id){this.id=id;}
  public DocumentLink getDocument(){return document;}
  public void setDocument(DocumentLink document){this.document=document;}
  public int getSortOrder(){return sortOrder;}
  public void setSortOrder(int sortOrder){this.sortOrder=sortOrder;}
  public String getOriginalFilename(){return originalFilename;}
  public void setOriginalFilename(String originalFilename){this.originalFilename=originalFilename;}
  public String getContentType(){return contentType;}
  public void setContentType(String contentType){this.contentType=contentType;}
  public String getFileType(){return fileType;}
  public void setFileType(String fileType){this.fileType=fileType;}
  public String getFileSizeLabel(){return fileSizeLabel;}
  public void setFileSizeLabel(String fileSizeLabel){this.fileSizeLabel=fileSizeLabel;}
  public String getMayanDocumentId(){return mayanDocumentId;}
  public void setMayanDocumentId(String mayanDocumentId){this.mayanDocumentId=mayanDocumentId;}
  public String getExternalUrl(){return externalUrl;}
  public void setExternalUrl(String externalUrl){this.externalUrl=externalUrl;}
  public Instant getCreatedAt(){return createdAt;}
  public void setCreatedAt(Instant createdAt){this.createdAt=createdAt;}
}
