/*
 * Stores read receipts for document messages and works out which direct messages a user has not
 * read yet. The count and the list use the same filter: the user is a recipient, the message is
 * not deleted, its visibility is DIRECT, someone else wrote it, and there is no receipt row for
 * that message and user. The one-argument defaults bind the visibility to DIRECT. Once a receipt
 * for a message and user is saved, that message drops out of both the count and the list.
 */
package com.miterel.udms.repo;

import com.miterel.udms.enums.MessageVisibility;
import com.miterel.udms.model.DocumentMessage;
import com.miterel.udms.model.DocumentMessageRead;

import java.util.Collection;
import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;

public interface DocumentMessageReadRepo extends JpaRepository<DocumentMessageRead, DocumentMessageRead.Pk> {

    boolean existsByMessageIdAndUserId(Long messageId, Long userId);

    /**
     * Loads one user's receipts for a batch of message ids in a single query; ids with no receipt
     * give no row, so a missing entry means unread.
     */
    List<DocumentMessageRead> findByUserIdAndMessageIdIn(Long userId, Collection<Long> messageIds);

    /**
     * Unread DIRECT messages addressed to a user: recipient row exists,
     * not authored by them, and no read receipt for (message, user).
     */
    @Query("""
            SELECT COUNT(m) FROM DocumentMessage m
            JOIN m.recipients r
            WHERE r.id = :userId
              AND m.deleted = false
              AND m.visibility = :direct
              AND m.author.id <> :userId
              AND NOT EXISTS (
                SELECT 1 FROM DocumentMessageRead rd
                WHERE rd.messageId = m.id AND rd.userId = :userId
              )
            """)
    long countUnreadForUser(@Param("userId") Long userId,
                            @Param("direct") MessageVisibility direct);

    /**
     * Binds :direct to DIRECT, so PUBLIC or other visibilities are never counted as unread.
     */
    default long countUnreadForUser(Long userId) {
        return countUnreadForUser(userId, MessageVisibility.DIRECT);
    }

    /**
     * Uses the same filter as the count, but fetch-joins document and author so callers can read
     * them without extra lazy loads. Results are newest first, with a higher id winning when
     * createdAt is equal.
     */
    @Query("""
            SELECT m FROM DocumentMessage m
            JOIN FETCH m.document
            JOIN FETCH m.author
            JOIN m.recipients r
            WHERE r.id = :userId
              AND m.deleted = false
              AND m.visibility = :direct
              AND m.author.id <> :userId
              AND NOT EXISTS (
                SELECT 1 FROM DocumentMessageRead rd
                WHERE rd.messageId = m.id AND rd.userId = :userId
              )
            ORDER BY m.createdAt DESC, m.id DESC
            """)
    List<DocumentMessage> findUnreadForUser(@Param("userId") Long userId,
                                            @Param("direct") MessageVisibility direct);

    /**
     * Binds DIRECT for the list in the same way the count default does, so the list and the count
     * agree.
     */
    default List<DocumentMessage> findUnreadForUser(Long userId) {
        return findUnreadForUser(userId, MessageVisibility.DIRECT);
    }
}
