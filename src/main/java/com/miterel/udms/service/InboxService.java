package com.miterel.udms.service;

import com.miterel.udms.dto.InboxMessageResponse;
import com.miterel.udms.exception.UdmsNotFoundException;
import com.miterel.udms.model.DocumentMessage;
import com.miterel.udms.model.DocumentMessageRead;
import com.miterel.udms.model.UserAccount;
import com.miterel.udms.repo.DocumentMessageReadRepo;
import com.miterel.udms.repo.DocumentMessageRepo;

import java.time.Instant;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Unread state comes from read rows per message and user; a message with no such row counts as
 * unread.
 */
@Service
public class InboxService {

    private final DocumentMessageReadRepo readRepo;
    private final DocumentMessageRepo messageRepo;
    private final CurrentUserService currentUserService;

    public InboxService(
            DocumentMessageReadRepo readRepo,
            DocumentMessageRepo messageRepo,
            CurrentUserService currentUserService
    ) {
        this.readRepo = readRepo;
        this.messageRepo = messageRepo;
        this.currentUserService = currentUserService;
    }

    public Map<String, Object> summary() {
        UserAccount me = currentUserService.requireCurrentUser();
        // The count is its own query, so unreadCount can exceed the 20 items returned.
        long count = readRepo.countUnreadForUser(me.getId());
        // Keeps at most the first 20 messages in the order the repository returns them.
        List<InboxMessageResponse> items = readRepo.findUnreadForUser(me.getId()).stream()
                .limit(20)
                .map(m -> toInbox(m, true))
                .toList();
        Map<String, Object> out = new HashMap<>();
        out.put("unreadCount", count);
        out.put("items", items);
        return out;
    }

    @Transactional
    public void markRead(Long messageId) {
        UserAccount me = currentUserService.requireCurrentUser();
        DocumentMessage message = messageRepo.findById(messageId)
                .orElseThrow(() -> new UdmsNotFoundException("Message not found"));
        // A caller who is not a recipient is ignored without an error and no read row is written.
        boolean recipient = message.getRecipients().stream().anyMatch(u -> u.getId().equals(me.getId()));
        if (!recipient) {
            return;
        }
        // This check keeps repeated calls from writing a second read row for the same message and
        // user.
        if (readRepo.existsByMessageIdAndUserId(messageId, me.getId())) {
            return;
        }
        DocumentMessageRead row = new DocumentMessageRead();
        row.setMessageId(messageId);
        row.setUserId(me.getId());
        row.setReadAt(Instant.now());
        readRepo.save(row);
    }

    @Transactional
    public void markDocumentRead(Long documentId) {
        UserAccount me = currentUserService.requireCurrentUser();
        // Every unread message for the caller is loaded, and only those for this document are
        // kept.
        List<DocumentMessage> unread = readRepo.findUnreadForUser(me.getId()).stream()
                .filter(m -> m.getDocument() != null && m.getDocument().getId().equals(documentId))
                .toList();
        for (DocumentMessage m : unread) {
            if (!readRepo.existsByMessageIdAndUserId(m.getId(), me.getId())) {
                DocumentMessageRead row = new DocumentMessageRead();
                row.setMessageId(m.getId());
                row.setUserId(me.getId());
                row.setReadAt(Instant.now());
                readRepo.save(row);
            }
        }
    }

    private InboxMessageResponse toInbox(DocumentMessage m, boolean unread) {
        InboxMessageResponse r = new InboxMessageResponse();
        r.setMessageId(m.getId());
        if (m.getDocument() != null) {
            r.setDocumentId(m.getDocument().getId());
            r.setDocumentTitle(m.getDocument().getTitle());
            r.setDocumentReference(m.getDocument().getReferenceNumber());
        }
        if (m.getAuthor() != null) {
            r.setAuthorId(m.getAuthor().getId());
            // The author's username is used when there is no full name.
            r.setAuthorName(m.getAuthor().getFullName() != null
                    ? m.getAuthor().getFullName()
                    : m.getAuthor().getUsername());
        }
        String body = m.getBody() != null ? m.getBody() : "";
        // A preview keeps 140 characters plus an ellipsis, so a 200-character body gives 141
        // characters.
        r.setBodyPreview(body.length() > 140 ? body.substring(0, 140) + "…" : body);
        r.setCreatedAt(m.getCreatedAt());
        r.setUnread(unread);
        return r;
    }
}
