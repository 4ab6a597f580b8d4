/*
 * Browses the live folder tree of a library one level at a time and lists its soft-deleted
 * folders. A folder counts as deleted when deletedAt is set.
 */
package com.miterel.udms.repo;

import com.miterel.udms.model.RecordFolder;

import java.util.List;
import java.util.Optional;

import org.springframework.data.jpa.repository.JpaRepository;

public interface RecordFolderRepo extends JpaRepository<RecordFolder, Long> {

    /**
     * The top level of a library is the folders with no parent; each level below is fetched by
     * parent id. Both are sorted by name.
     */
    List<RecordFolder> findByLibraryIdAndParentIsNullAndDeletedAtIsNullOrderByNameAsc(Long libraryId);

    List<RecordFolder> findByLibraryIdAndParentIdAndDeletedAtIsNullOrderByNameAsc(Long libraryId, Long parentId);

    /**
     * Lists only deleted folders, with the most recently deleted first.
     */
    List<RecordFolder> findByLibraryIdAndDeletedAtIsNotNullOrderByDeletedAtDesc(Long libraryId);

    Optional<RecordFolder> findByIdAndDeletedAtIsNull(Long id);
}
