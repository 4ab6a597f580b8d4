/*
 * Stores one user to notify for the default route. It maps the user_id column twice: once as a
 * writable id and once as a read-only user association. The entity is registered with
 * AuditTrailListener.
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

/** A user notified of requests routed through the default setup. Written by userId; user is a read-only view of it. */
@EntityListeners(AuditTrailListener.class)
@Entity
@Table(name = "default_route_watchers")
public class DefaultRouteWatcher {
  @Id
  @GeneratedValue(strategy = GenerationType.IDENTITY)
  private Long id;
  /**
   * The writable side of user_id. Set this field to choose the watcher, because changes to the
   * association are ignored.
   */
  @Column(name = "user_id", nullable = false) private Long userId;
  /**
   * Both insertable and updatable are false, so nothing in this field is ever written, and the
   * class has no setter for it. It only reflects userId once the row is read from the database.
   */
  @ManyToOne(fetch = FetchType.EAGER) @JoinColumn(name = "user_id", insertable = false, updatable = false) private UserAccount user;
  /**
   * Set from the clock when the object is built.
   */
  @Column(nullable = false) private Instant createdAt = Instant.now();
  public Long getId(){return id;}
  public void setId(Long id){this.id=id;}
  public Long getUserId(){return userId;}
  public void setUserId(Long userId){this.userId=userId;}
  public UserAccount getUser(){return user;}
  public Instant getCreatedAt(){return createdAt;}
  public void setCreatedAt(Instant createdAt){this.createdAt=createdAt;}
}
