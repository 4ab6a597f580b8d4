/*
 * Records when one user read one message. The composite key of message id and user id allows only
 * one row per pair, so saving the same pair again targets the existing row. The entity is
 * registered with AuditTrailListener.
 */
package com.miterel.udms.model;

import com.miterel.udms.config.AuditTrailListener;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.EntityListeners;
import jakarta.persistence.Id;
import jakarta.persistence.IdClass;
import jakarta.persistence.Table;

import java.io.Serializable;
import java.time.Instant;
import java.util.Objects;

/** Read receipt of a direct message by one user; keyed by (messageId, userId). */
@EntityListeners(AuditTrailListener.class)
@Entity
@IdClass(DocumentMessageRead.Pk.class)
@Table(name = "document_message_reads")
public class DocumentMessageRead {
  /**
   * Plain id columns with no entity associations, so no message or user is loaded along with a
   * receipt.
   */
  @Id @Column(name = "message_id") private Long messageId;
  @Id @Column(name = "user_id") private Long userId;
  /**
   * Set from the clock when the object is built, so a receipt built before it is saved carries the
   * build time.
   */
  @Column(nullable = false) private Instant readAt = Instant.now();
  public Long getMessageId(){return messageId;}
  public void setMessageId(Long messageId){this.messageId=messageId;}
  public Long getUserId(){return userId;}
  public void setUserId(Long userId){this.userId=userId;}
  public Instant getReadAt(){return readAt;}
  public void setReadAt(Instant readAt){this.readAt=readAt;}

  public static class Pk implements Serializable {
    private Long messageId;
    private Long userId;
    public Pk() {}
    @Override public boolean equals(Object o) {
      return o instanceof Pk p && Objects.equals(messageId, p.messageId) && Objects.equals(userId, p.userId);
    }
    @Override public int hashCode() { return Objects.hash(messageId, userId); }
  }
}
