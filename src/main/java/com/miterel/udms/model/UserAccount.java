/*
 * Maps one sign-in account to user_accounts. It stores a unique username, a password hash, a full
 * name, optional contact fields, a required role, an optional department, an active flag and a
 * creation time. JwtAuthenticationFilter finds accounts here by username and reads active and
 * role. AuditTrailListener is registered for its JPA lifecycle callbacks.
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

/** A person who signs in: staff or student, with one role and an optional department. */
@EntityListeners(AuditTrailListener.class)
@Entity
@Table(name = "user_accounts")
public class UserAccount {
  @Id
  @GeneratedValue(strategy = GenerationType.IDENTITY)
  private Long id;
  /**
   * The column is unique and limited to 100 characters. JwtAuthenticationFilter looks accounts up
   * by username ignoring case.
   */
  @Column(nullable = false, unique = true, length = 100) private String username;
  /**
   * Holds the stored hash, never the password itself, and is required.
   */
  @Column(nullable = false) private String passwordHash;
  @Column(nullable = false) private String fullName;
  @Column private String email; @Column(length = 40) private String phone;
  /**
   * The role is required and loaded eagerly. JwtAuthenticationFilter reads its id to load the
   * account's permission codes.
   */
  @ManyToOne(fetch = FetchType.EAGER, optional = false) @JoinColumn(name = "role_id", nullable = false) private Role role;
  @ManyToOne(fetch = FetchType.EAGER) @JoinColumn(name = "department_id") private Department department;
  /**
   * Starts true. JwtAuthenticationFilter leaves a request unauthenticated when the account is not
   * active.
   */
  @Column(nullable = false) private boolean active = true;
  /**
   * Set when the object is constructed, not when the row is inserted.
   */
  @Column(nullable = false) private Instant createdAt = Instant.now();
  public Long getId(){return id;}
  public void setId(Long id){this.id=id;}
  public String getUsername(){return username;}
  public void setUsername(String username){this.username=username;}
  public String getPasswordHash(){return passwordHash;}
  public void setPasswordHash(String passwordHash){this.passwordHash=passwordHash;}
  public String getFullName(){return fullName;}
  public void setFullName(String fullName){this.fullName=fullName;}
  public String getEmail(){return email;}
  public void setEmail(String email){this.email=email;}
  public String getPhone(){return phone;}
  public void setPhone(String phone){this.phone=phone;}
  public Role getRole(){return role;}
  public void setRole(Role role){this.role=role;}
  public Department getDepartment(){return department;}
  public void setDepartment(Department department){this.department=department;}
  public boolean isActive(){return active;}
  public void setActive(boolean active){this.active=active;}
  public Instant getCreatedAt(){return createdAt;}
  public void setCreatedAt(Instant createdAt){this.createdAt=createdAt;}
}
