/*
 * Maps one row of the audittrail table as a JPA entity, storing the acting user's id and name, the
 * request route, remote IP and user agent, the table, field and key touched, and old and new
 * values as text. State is plain fields with getters and setters, so callers fill an instance and
 * hand it to the persistence context. Nothing here checks or fills in values except the action
 * time. Being Serializable, instances can also be passed around outside the database.
 */
package com.miterel.udms.model;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import java.io.Serializable;
import java.time.Instant;

@Entity
@Table(name = "audittrail")
public class Audittrail implements Serializable {
  /**
   * Fixed version id for Java serialization; change it only when older serialized instances must
   * stop matching.
   */
  private static final long serialVersionUID = 1L;

  /**
   * Assigned by the database's identity column on insert, so it stays null on a new instance until
   * it is persisted.
   */
  @Id
  @GeneratedValue(strategy = GenerationType.IDENTITY)
  private Long id;

  /**
   * Defaults to the moment of construction, so a row saved without calling setActiontime still
   * meets the not-null column; passing null to the setter would be rejected by that column.
   */
  @Column(name = "actiontime", nullable = false)
  private Instant actiontime = Instant.now();

  @Column(name = "route", length = 255)
  private String route;

  @Column(name = "userid", length = 20)
  private String userid;

  @Column(name = "username", length = 255)
  private String username;

  @Column(name = "action", length = 40)
  private String action;

  @Column(name = "actiontable", length = 100)
  private String actiontable;

  @Column(name = "actionfield", length = 100)
  private String actionfield;

  @Column(name = "keyfield", length = 100)
  private String keyfield;

  @Column(name = "keyvalue", length = 100)
  private String keyvalue;

  /**
   * Old and new values are sized to 4000 characters in the schema only; nothing here shortens
   * longer text, so the database may refuse such a row.
   */
  @Column(name = "oldvalue", length = 4000)
  private String oldvalue;

  @Column(name = "newvalue", length = 4000)
  private String newvalue;

  @Column(name = "remoteip", length = 255)
  private String remoteip;

  @Column(name = "useragent", length = 255)
  private String useragent;

  @Column(name = "other", length = 4000)
  private String other;

  /**
   * Length 36 fits a UUID in its usual text form, 32 hex digits plus 4 hyphens.
   */
  @Column(name = "batch_uuid", length = 36)
  private String batchUuid;

  public Long getId() {
    return id;
  }

  public void setId(Long id) {
    this.id = id;
  }

  public Instant getActiontime() {
    return actiontime;
  }

  public void setActiontime(Instant actiontime) {
    this.actiontime = actiontime;
  }

  public String getRoute() {
    return route;
  }

  public void setRoute(String route) {
    this.route = route;
  }

  public String getUserid() {
    return userid;
  }

  public void setUserid(String userid) {
    this.userid = userid;
  }

  public String getUsername() {
    return username;
  }

  public void setUsername(String username) {
    this.username = username;
  }

  public String getAction() {
    return action;
  }

  public void setAction(String action) {
    this.action = action;
  }

  public String getActiontable() {
    return actiontable;
  }

  public void setActiontable(String actiontable) {
    this.actiontable = actiontable;
  }

  public String getActionfield() {
    return actionfield;
  }

  public void setActionfield(String actionfield) {
    this.actionfield = actionfield;
  }

  public String getKeyfield() {
    return keyfield;
  }

  public void setKeyfield(String keyfield) {
    this.keyfield = keyfield;
  }

  public String getKeyvalue() {
    return keyvalue;
  }

  public void setKeyvalue(String keyvalue) {
    this.keyvalue = keyvalue;
  }

  public String getOldvalue() {
    return oldvalue;
  }

  public void setOldvalue(String oldvalue) {
    this.oldvalue = oldvalue;
  }

  public String getNewvalue() {
    return newvalue;
  }

  public void setNewvalue(String newvalue) {
    this.newvalue = newvalue;
  }

  public String getRemoteip() {
    return remoteip;
  }

  public void setRemoteip(String remoteip) {
    this.remoteip = remoteip;
  }

  public String getUseragent() {
    return useragent;
  }

  public void setUseragent(String useragent) {
    this.useragent = useragent;
  }

  public String getOther() {
    return other;
  }

  public void setOther(String other) {
    this.other = other;
  }

  public String getBatchUuid() {
    return batchUuid;
  }

  public void setBatchUuid(String batchUuid) {
    this.batchUuid = batchUuid;
  }
}
