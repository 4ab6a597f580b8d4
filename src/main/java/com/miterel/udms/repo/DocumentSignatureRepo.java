/*
 * Looks up document signatures, either all of a document's signatures or only those in one status,
 * both sorted by signedAt ascending. It also looks up the single signature for a document-and-user
 * pair.
 */
package com.miterel.udms.repo;

import com.miterel.udms.enums.SignatureStatus;
import com.miterel.udms.model.DocumentSignature;

import java.util.List;
import java.util.Optional;

import org.springframework.data.jpa.repository.JpaRepository;

public interface DocumentSignatureRepo extends JpaRepository<DocumentSignature, Long> {

    List<DocumentSignature> findByDocumentIdAndStatusOrderBySignedAtAsc(Long documentId, SignatureStatus status);

    List<DocumentSignature> findByDocumentIdOrderBySignedAtAsc(Long documentId);

    /**
     * Returns an Optional, so if two rows exist for the same document and user, Spring Data throws
     * a result-size error instead of picking one.
     */
    Optional<DocumentSignature> findByDocumentIdAndUserId(Long documentId, Long userId);

    boolean existsByDocumentIdAndUserIdAndStatus(Long documentId, Long userId, SignatureStatus status);

    /**
     * A derived delete loads the matching entities and removes them one by one, so it has to run
     * inside a transaction.
     */
    void deleteByDocumentId(Long documentId);
}
