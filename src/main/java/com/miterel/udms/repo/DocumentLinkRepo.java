/*
 * Spring Data repository for DocumentLink records, mixing derived finders and counts by owner,
 * status, kind, library and folder with two JPQL counts. Rows with deletedAt set are left out of
 * the library and folder listings and the id lookup, and listed on their own. The per-owner counts
 * cover a person's catalogue only: live records of one kind with no library or in the owner's own
 * personal library.
 */
package com.miterel.udms.repo;

import com.miterel.udms.enums.ApprovalStatus;
import com.miterel.udms.enums.DocumentRecordKind;
import com.miterel.udms.model.DocumentLink;

import java.time.Instant;
import java.util.Collection;
import java.util.List;
import java.util.Optional;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.JpaSpecificationExecutor;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;

public interface DocumentLinkRepo
    extends JpaRepository<DocumentLink, Long>,
        JpaSpecificationExecutor<DocumentLink> {
  Optional<DocumentLink> findByReferenceNumber(String referenceNumber);

  List<DocumentLink> findByApprovalStatusOrderByCreatedAtDesc(ApprovalStatus status);

  List<DocumentLink> findAllByOrderByCreatedAtDesc();

  long countByApprovalStatus(ApprovalStatus status);

  List<DocumentLink> findByOwnerIdOrderByCreatedAtDesc(Long ownerId);

  List<DocumentLink> findByOwnerIdAndRecordKindOrderByCreatedAtDesc(
      Long ownerId, DocumentRecordKind recordKind);

  long countByOwnerId(Long ownerId);

  long countByOwnerIdAndApprovalStatus(Long ownerId, ApprovalStatus status);

  long countByOwnerIdAndRecordKind(Long ownerId, DocumentRecordKind recordKind);

  /**
   * Records whose scheduled submit time is at or before the argument; passing the current instant
   * gives every due submission.
   */
  List<DocumentLink> findByScheduledSubmitAtIsNotNullAndScheduledSubmitAtLessThanEqual(
      Instant now);

  /**
   * A null folder means the library's top level; deleted rows are left out.
   */
  List<DocumentLink> findByLibraryIdAndFolderIsNullAndDeletedAtIsNullOrderByTitleAsc(Long libraryId);

  List<DocumentLink> findByLibraryIdAndFolderIdAndDeletedAtIsNullOrderByTitleAsc(
      Long libraryId, Long folderId);

  /** Deleted documents of a library, most recently deleted first. */
  List<DocumentLink> findByLibraryIdAndDeletedAtIsNotNullOrderByDeletedAtDesc(Long libraryId);

  Optional<DocumentLink> findByIdAndDeletedAtIsNull(Long id);

  /**
   * Counts per owner of non-deleted documents of the given kind that are in no library
   * or in the owner's personal library.
   */
  @Query("""
      select d.owner.id, count(d) from DocumentLink d left join d.library l
      where d.recordKind = :kind and d.deletedAt is null and d.owner.id in :ownerIds
        and (d.library is null
             or (l.scope = com.miterel.udms.enums.RecordLibraryScope.PERSONAL
                 and l.owner.id = d.owner.id))
      group by d.owner.id
      """)
  List<Object[]> countByOwnerIdsAndRecordKind(
      @Param("ownerIds") Collection<Long> ownerIds,
      @Param("kind") DocumentRecordKind kind);

  /**
   * Same rule as the grouped count above, for one owner; the left join keeps records without a
   * library. Owner 7 with three live records of the kind, one without library, one in their own
   * PERSONAL library and one in another user's library, counts 2.
   */
  @Query("""
      select count(d) from DocumentLink d left join d.library l
      where d.owner.id = :ownerId and d.recordKind = :kind and d.deletedAt is null
        and (d.library is null
             or (l.scope = com.miterel.udms.enums.RecordLibraryScope.PERSONAL
                 and l.owner.id = d.owner.id))
      """)
  long countPersonCatalogueDocuments(@Param("ownerId") Long ownerId,
      @Param("kind") DocumentRecordKind kind);
}
