/*
 * Finds collaborator entries on a library, folder or document. Every finder skips rows whose
 * removedAt is set, so removal keeps the row but hides it from these queries.
 */
package com.miterel.udms.repo;

import com.miterel.udms.model.RecordCollaborator;

import java.util.List;
import java.util.Optional;

import org.springframework.data.jpa.repository.JpaRepository;

public interface RecordCollaboratorRepo extends JpaRepository<RecordCollaborator, Long> {

    List<RecordCollaborator> findByLibraryIdAndRemovedAtIsNull(Long libraryId);

    List<RecordCollaborator> findByFolderIdAndRemovedAtIsNull(Long folderId);

    List<RecordCollaborator> findByDocumentIdAndRemovedAtIsNull(Long documentId);

    /**
     * Returns empty for a removed collaborator even though the row is still in the table.
     */
    Optional<RecordCollaborator> findByIdAndRemovedAtIsNull(Long id);
}
