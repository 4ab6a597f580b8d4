/*
 * Summarises one received message for an inbox listing: message and document ids, document title
 * and reference, the author's id and name, a preview of the text, the creation time and an unread
 * flag, all set through bean setters.
 */
package com.miterel.udms.dto;

import java.time.Instant;

/** A direct message in the caller's inbox, with a short body preview. */
public class InboxMessageResponse {

    /**
     * Named messageId rather than id, unlike DocumentMessageResponse, so clients read it under
     * that name.
     */
    private Long messageId;
    private Long documentId;
    private String documentTitle;
    private String documentReference;
    private Long authorId;
    private String authorName;
    /**
     * Holds whatever text the setter is given; this class does no shortening itself.
     */
    private String bodyPreview;
    private Instant createdAt;
    /**
     * Primitive, so an entry reads as read (false) unless a setter marks it unread.
     */
    private boolean unread;

    public Long getMessageId() { return messageId; }
    public void setMessageId(Long messageId) { this.messageId = messageId; }
    public Long getDocumentId() { return documentId; }
    public void setDocumentId(Long documentId) { this.documentId = documentId; }
    public String getDocumentTitle() { return documentTitle; }
    public void setDocumentTitle(String documentTitle) { this.documentTitle = documentTitle; }
    public String getDocumentReference() { return documentReference; }
    public void setDocumentReference(String documentReference) { this.documentReference = documentReference; }
    public Long getAuthorId() { return authorId; }
    public void setAuthorId(Long authorId) { this.authorId = authorId; }
    public String getAuthorName() { return authorName; }
    public void setAuthorName(String authorName) { this.authorName = authorName; }
    public String getBodyPreview() { return bodyPreview; }
    public void setBodyPreview(String bodyPreview) { this.bodyPreview = bodyPreview; }
    public Instant getCreatedAt() { return createdAt; }
    public void setCreatedAt(Instant createdAt) { this.createdAt = createdAt; }
    public boolean isUnread() { return unread; }
    public void setUnread(boolean unread) { this.unread = unread; }
}
