/*
 * Maps one message on a document's thread. It holds an author, body text, a visibility, an
 * optional parent message for replies, and a recipient set stored in a separate join table.
 * Deletion is only a flag on the row, so a removed message's row and its reply links stay in
 * place. The entity is registered with AuditTrailListener.
 */
package com.miterel.udms.model;

import com.miterel.udms.config.AuditTrailListener;
import com.miterel.udms.enums.MessageVisibility;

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
import jakarta.persistence.JoinTable;
import jakarta.persistence.ManyToMany;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.Table;

import java.time.Instant;
import java.util.LinkedHashSet;
import java.util.Set;

/** A comment (PUBLIC) or direct message (DIRECT, with recipients) on a document thread. */
@EntityListeners(AuditTrailListener.class)
@Entity
@Table(name = "document_messages")
public class DocumentMessage {
  @Id
  @GeneratedValue(strategy = GenerationType.IDENTITY)
  private Long id;
  /**
   * The required document whose thread holds this message, loaded eagerly.
   */
  @ManyToOne(fetch = FetchType.EAGER, optional = false) @JoinColumn(name = "document_id", nullable = false) private DocumentLink document;
  /**
   * Nullable, so a message can be stored without an author.
   */
  @ManyToOne(fetch = FetchType.EAGER) @JoinColumn(name = "author_id") private UserAccount author;
  /**
   * Links a reply to the message it answers. It is loaded eagerly, so loading a reply loads every
   * parent above it in the chain.
   */
  @ManyToOne(fetch = FetchType.EAGER) @JoinColumn(name = "parent_id") private DocumentMessage parent;
  /**
   * Required, and mapped to an unbounded text column instead of a sized one.
   */
  @Column(nullable = false, columnDefinition = "text") private String body;
  /**
   * Stored by constant name. It starts as PUBLIC, so a message is public unless the caller sets it
   * otherwise.
   */
  @Enumerated(EnumType.STRING) @Column(nullable = false, length = 20) private MessageVisibility visibility = MessageVisibility.PUBLIC;
  /**
   * A soft-delete marker that starts false.
   */
  @Column(nullable = false) private boolean deleted;
  /**
   * An eager many-to-many through document_message_recipients with its message_id and user_id
   * columns. The LinkedHashSet keeps users in the order they were added and drops a user added
   * twice, which depends on UserAccount's equals.
   */
  @ManyToMany(fetch = FetchType.EAGER)
  @JoinTable(name = "document_message_recipients", joinColumns = @JoinColumn(name = "message_id"), inverseJoinColumns = @JoinColumn(name = "user_id"))
  private Set<UserAccount> recipients = new LinkedHashSet<>();
  @Column(nullable = false) private Instant createdAt = Instant.now();
  public Long getId(){return id;}
  public void setId(Long id){this.id=id;}
  public DocumentLink getDocument(){return document;}
  public void setDocument(DocumentLink document){this.document=document;}
  public UserAccount getAuthor(){return author;}
  public void setAuthor(UserAccount author){this.author=author;}
  public DocumentMessage getParent(){return parent;}
  public void setParent(DocumentMessage parent){this.parent=parent;}
  public String getBody(){return body;}
  public void setBody(String body){this.body=body;}
  public MessageVisibility getVisibility(){return visibility;}
  public void setVisibility(MessageVisibility visibility){this.visibility=visibility;}
  public boolean isDeleted(){return deleted;}
  public void setDeleted(boolean deleted){this.deleted=deleted;}
  public Set<UserAccount> getRecipients(){return recipients;}
  /**
   * Replaces the whole collection, so passing null leaves recipients null.
   */
  public void setRecipients(Set<UserAccount> recipients){this.recipients=recipients;}
  public Instant getCreatedAt(){return createdAt;}
  public void setCreatedAt(Instant createdAt){this.createdAt=createdAt;}
}
