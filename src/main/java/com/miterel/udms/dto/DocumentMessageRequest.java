/*
 * Carries the input for posting a message on a document: the required text, an optional parent
 * message id and an optional list of recipient user ids.
 */
package com.miterel.udms.dto;

import jakarta.validation.constraints.NotBlank;

import java.util.List;

/** With recipients the message is a direct message to those stakeholders, otherwise public. */
public class DocumentMessageRequest {

    /**
     * Bean Validation rejects a null, empty or whitespace-only body when the request is validated.
     */
    @NotBlank
    private String body;
    private Long parentId;
    private List<Long> recipientUserIds;

    public String getBody() { return body; }
    public void setBody(String body) { this.body = body; }
    public Long getParentId() { return parentId; }
    public void setParentId(Long parentId) { this.parentId = parentId; }
    public List<Long> getRecipientUserIds() { return recipientUserIds; }
    public void setRecipientUserIds(List<Long> recipientUserIds) { this.recipientUserIds = recipientUserIds; }
}
