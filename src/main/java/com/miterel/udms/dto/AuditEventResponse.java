/*
 * Read-only view of one audit log entry: the action, who performed it, free-text detail and when
 * it happened.
 */
package com.miterel.udms.dto;

import java.time.Instant;

public class AuditEventResponse {

    private Long id;
    private String action;
    /**
     * The actor is identified by username rather than by id.
     */
    private String actorUsername;
    private String detail;
    private Instant createdAt;

    public Long getId() { return id; }
    public void setId(Long id) { this.id = id; }
    public String getAction() { return action; }
    public void setAction(String action) { this.action = action; }
    public String getActorUsername() { return actorUsername; }
    public void setActorUsername(String actorUsername) { this.actorUsername = actorUsername; }
    public String getDetail() { return detail; }
    public void setDetail(String detail) { this.detail = detail; }
    public Instant getCreatedAt() { return createdAt; }
    public void setCreatedAt(Instant createdAt) { this.createdAt = createdAt; }
}
