/*
 * Holds one document message as sent back to a client: its id, the owning document, an optional
 * parent message id, the text, a visibility string, the author's id and names, the recipients and
 * the creation time. Each field is a mutable bean property set on its own, so any field the
 * building code skips stays null.
 */
package com.miterel.udms.dto;

import java.time.Instant;
import java.util.List;

public class DocumentMessageResponse {

    private Long id;
    private Long documentId;
    private Long parentId;
    private String body;
    /**
     * A free-form string; nothing in this class limits it to particular values or ties it to
     * whether recipients is filled.
     */
    private String visibility;
    private Long authorId;
    private String authorName;
    private String authorUsername;
    /**
     * Each recipient reuses StakeholderResponse; the setter keeps the given list by reference with
     * no copy, and it is null until set.
     */
    private List<StakeholderResponse> recipients;
    private Instant createdAt;

    public Long getId() { return id; }
    public void setId(Long id) { this.id = id; }
    public Long getDocumentId() { return documentId; }
    public void setDocumentId(Long documentId) { this.documentId = documentId; }
    public Long getParentId() { return parentId; }
    public void setParentId(Long parentId) { this.parentId = parentId; }
    public String getBody() { return body; }
    public void setBody(String body) { this.body = body; }
    public String getVisibility() { return visibility; }
    public void setVisibility(String visibility) { this.visibility = visibility; }
    public Long getAuthorId() { return authorId; }
    public void setAuthorId(Long authorId) { this.authorId = authorId; }
    public String getAuthorName() { return authorName; }
    public void setAuthorName(String authorName) { this.authorName = authorName; }
    public String getAuthorUsername() { return authorUsername; }
    public void setAuthorUsername(String authorUsername) { this.authorUsername = authorUsername; }
    public List<StakeholderResponse> getRecipients() { return recipients; }
    public void setRecipients(List<StakeholderResponse> recipients) { this.recipients = recipients; }
    public Instant getCreatedAt() { return createdAt; }
    public void setCreatedAt(Instant createdAt) { this.createdAt = createdAt; }
}
