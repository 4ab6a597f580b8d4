/*
 * Spring Data repository for a document's attachments, ordered by sort order with id breaking
 * ties.
 */
package com.miterel.udms.repo;

import com.miterel.udms.model.DocumentAttachment;

import java.util.List;
import java.util.Optional;

import org.springframework.data.jpa.repository.JpaRepository;

public interface DocumentAttachmentRepo extends JpaRepository<DocumentAttachment, Long> {
  List<DocumentAttachment> findByDocumentIdOrderBySortOrderAscIdAsc(Long documentId);
  /**
   * Empty when the attachment exists but belongs to another document.
   */
  Optional<DocumentAttachment> findByIdAndDocumentId(Long id, Long documentId);
  long countByDocumentId(Long documentId);
}
