/*
 * Maps a notification template row with a code, a channel, an optional subject and a required
 * body. The unique (code, channel) pair lets one code carry different text for each channel. The
 * entity is registered with AuditTrailListener.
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
import jakarta.persistence.UniqueConstraint;

/** Notification text for one template code on one channel (SMS or EMAIL). */
@EntityListeners(AuditTrailListener.class)
@Entity
@Table(name = "message_templates", uniqueConstraints = @UniqueConstraint(columnNames = {"code", "channel"}))
public class MessageTemplate {
  @Id
  @GeneratedValue(strategy = GenerationType.IDENTITY)
  private Long id;
  // Required, up to 80 characters, and unique only in combination with channel.
  @Column(nullable = false, length = 80) private String code;
  // A plain string rather than an enum, so any value up to 20 characters is accepted.
  @Column(nullable = false, length = 20) private String channel;
  // Optional, up to 255 characters.
  @Column(length = 255) private String subject;
  // Required, up to 4000 characters.
  @Column(nullable = false, length = 4000) private String body;
  public Long getId(){return id;}
  public void setId(Long id){this.id=id;}
  public String getCode(){return code;}
  public void setCode(String code){this.code=code;}
  public String getChannel(){return channel;}
  public void setChannel(String channel){this.channel=channel;}
  public String getSubject(){return subject;}
  public void setSubject(String subject){this.subject=subject;}
  public String getBody(){return body;}
  public void setBody(String body){this.body=body;}
}
