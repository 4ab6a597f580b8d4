/*
 * JPA entity for one row in audit_events: a required action name, an optional actor and detail,
 * and a creation time; no entity listener is attached.
 */
package com.miterel.udms.model;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import java.time.Instant;

/** A business event (login, create, decide...). Itself an audit record, so no AuditTrailListener (AuditService mirrors it). */
@Entity
@Table(name = "audit_events")
public class AuditEvent {
  /**
   * Identity-generated, null until saved.
   */
  @Id
  @GeneratedValue(strategy = GenerationType.IDENTITY)
  private Long id;
  /**
   * Required, at most 80 characters.
   */
  @Column(nullable = false, length = 80) private String action;
  /**
   * Nullable, so events without a known actor can be stored.
   */
  @Column(length = 255) private String actorUsername;
  /**
   * The column holds at most 1000 characters.
   */
  @Column(length = 1000) private String detail;
  /**
   * Set from the JVM clock when the object is built.
   */
  @Column(nullable = false) private Instant createdAt = Instant.now();
  public Long getId(){return id;}
  public void setId(Long id){this.id=id;}
  public String getAction(){return action;}
  public void setAction(String action){this.action=action;}
  public String getActorUsername(){return actorUsername;}
  public void setActorUsername(String actorUsername){this.actorUsername=actorUsername;}
  public String getDetail(){return detail;}
  public void setDetail(String detail){this.detail=detail;}
  public Instant getCreatedAt(){return createdAt;}
  public void setCreatedAt(Instant createdAt){this.createdAt=createdAt;}
}
