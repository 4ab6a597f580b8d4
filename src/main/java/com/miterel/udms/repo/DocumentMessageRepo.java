/*
 * Reads the non-deleted messages of one document's thread, always oldest first with id breaking
 * ties on equal createdAt. One finder returns the whole thread, one limits it to a single
 * visibility, and findVisibleForUser narrows it to what one user may see.
 */
package com.miterel.udms.repo;

import com.miterel.udms.enums.MessageVisibility;
import com.miterel.udms.model.DocumentMessage;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;

public interface DocumentMessageRepo extends JpaRepository<DocumentMessage, Long> {

    List<DocumentMessage> findByDocumentIdAndDeletedFalseOrderByCreatedAtAscIdAsc(Long documentId);

    /**
     * Same ordering and deleted filter as the finder above, plus an exact match on one visibility
     * value.
     */
    List<DocumentMessage> findByDocumentIdAndVisibilityAndDeletedFalseOrderByCreatedAtAscIdAsc(
            Long documentId, MessageVisibility visibility);

    /**
     * Visible-to-user scope for a document's thread:
     *   - PUBLIC messages
     *   - messages the user wrote or is a recipient of
     */
    @Query("""
            SELECT m FROM DocumentMessage m
            WHERE m.document.id = :documentId
              AND m.deleted = false
              AND (
                   m.visibility = :publicVis
                OR m.author.id = :userId
                OR EXISTS (
                     SELECT 1 FROM DocumentMessage m2 JOIN m2.recipients r
                     WHERE m2 = m AND r.id = :userId
                   )
              )
            ORDER BY m.createdAt ASC, m.id ASC
            """)
    List<DocumentMessage> findVisibleForUser(@Param("documentId") Long documentId,
                                             @Param("userId") Long userId,
                                             @Param("publicVis") MessageVisibility publicVis);

    /**
     * Binds PUBLIC. A user sees every public message, plus any they wrote or are named as a
     * recipient on. The recipient test is an EXISTS subquery rather than a join, so a message with
     * several recipients still comes back once.
     */
    default List<DocumentMessage> findVisibleForUser(Long documentId, Long userId) {
        return findVisibleForUser(documentId, userId, MessageVisibility.PUBLIC);
    }
}
