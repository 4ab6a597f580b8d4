/*
 * Spring Data repository for DocumentCollaborator entries, each naming a user or a role with
 * rights on a document, with lookups, deletes and a JPQL access check.
 */
package com.miterel.udms.repo;

import com.miterel.udms.model.DocumentCollaborator;

import java.util.List;
import java.util.Optional;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;

public interface DocumentCollaboratorRepo extends JpaRepository<DocumentCollaborator, Long> {

  List<DocumentCollaborator> findByDocumentIdOrderByCreatedAtAsc(Long documentId);

  /**
   * More than one matching row makes the call fail rather than pick one.
   */
  Optional<DocumentCollaborator> findByDocumentIdAndUserId(Long documentId, Long userId);

  /** Collaborator entry of a role on a document. */
  Optional<DocumentCollaborator> findByDocumentIdAndRoleId(Long documentId, Long roleId);

  boolean existsByDocumentIdAndUserId(Long documentId, Long userId);

  List<DocumentCollaborator> findByUserId(Long userId);

  /**
   * Derived delete, so it needs an active transaction.
   */
  void deleteByDocumentIdAndUserId(Long documentId, Long userId);

  /**
   * True when an entry on the document names this user (USER type) or this role (ROLE type) and
   * has view, modify or delete set; a ROLE entry for roleId 3 with only canModify grants view to a
   * caller passing 3.
   */
  @Query("""
      select case when count(c) > 0 then true else false end from DocumentCollaborator c
      where c.document.id = :documentId
        and (
             (c.principalType = com.miterel.udms.enums.RecordPrincipalType.USER and c.user.id = :userId)
          or (c.principalType = com.miterel.udms.enums.RecordPrincipalType.ROLE and c.role.id = :roleId)
        )
        and (c.canView = true or c.canModify = true or c.canDelete = true)
      """)
  boolean hasViewAccess(
      @Param("documentId") Long documentId,
      @Param("userId") Long userId,
      @Param("roleId") Long roleId);
}
