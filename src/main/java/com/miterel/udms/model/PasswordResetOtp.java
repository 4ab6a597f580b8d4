/*
 * Maps one password-reset code issued to a user. It keeps a hash of the code along with its expiry
 * time, consumption time and attempt count. isExpired checks the expiry against the current clock,
 * while consumedAt and attempts change only through their setters. The entity is registered with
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

/** A hashed one-time code for resetting a user's password; open until consumed or expired. */
@EntityListeners(AuditTrailListener.class)
@Entity
@Table(name = "password_reset_otps")
public class PasswordResetOtp {
  @Id
  @GeneratedValue(strategy = GenerationType.IDENTITY)
  private Long id;
  /**
   * The required user the code was issued to, loaded eagerly.
   */
  @ManyToOne(fetch = FetchType.EAGER, optional = false) @JoinColumn(name = "user_id", nullable = false) private UserAccount user;
  @Column(nullable = false) private String otpHash;
  /**
   * expiresAt is required, and consumedAt stays null until it is set.
   */
  @Column(nullable = false) private Instant expiresAt; @Column private Instant consumedAt;
  /**
   * Starts at 0 and changes only through setAttempts.
   */
  @Column(nullable = false) private int attempts;
  @Column(nullable = false) private Instant createdAt = Instant.now();
  /**
   * Returns true when no expiry is set or the expiry is strictly before now. At 10:00:00 with an
   * expiry of 10:00:00 it returns false, and at 10:00:01 it returns true. It does not look at
   * consumedAt.
   */
  public boolean isExpired(){return expiresAt == null || expiresAt.isBefore(Instant.now());}
  public Long getId(){return id;}
  public void setId(Long id){this.id=id;}
  public UserAccount getUser(){return user;}
  public void setUser(UserAccount user){this.user=user;}
  public String getOtpHash(){return otpHash;}
  public void setOtpHash(String otpHash){this.otpHash=otpHash;}
  public Instant getExpiresAt(){return expiresAt;}
  public void setExpiresAt(Instant expiresAt){this.expiresAt=expiresAt;}
  public Instant getConsumedAt(){return consumedAt;}
  public void setConsumedAt(Instant consumedAt){this.consumedAt=consumedAt;}
  public int getAttempts(){return attempts;}
  public void setAttempts(int attempts){this.attempts=attempts;}
  public Instant getCreatedAt(){return createdAt;}
  public void setCreatedAt(Instant createdAt){this.createdAt=createdAt;}
}
