/*
 * Spring Data repository for ApprovalRequest rows, listed by status, assignee, document link or
 * creation time, with a count per status.
 */
package com.miterel.udms.repo;

import com.miterel.udms.enums.ApprovalStatus;
import com.miterel.udms.model.ApprovalRequest;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;

public interface ApprovalRequestRepo extends JpaRepository<ApprovalRequest, Long> {
  List<ApprovalRequest> findByStatusOrderByCreatedAtAsc(ApprovalStatus status);
  /**
   * Requests assigned to one user with the given status, oldest first.
   */
  List<ApprovalRequest> findByAssignedToIdAndStatusOrderByCreatedAtAsc(
      Long userId, ApprovalStatus status);
  List<ApprovalRequest> findAllByOrderByCreatedAtDesc();
  List<ApprovalRequest> findByDocumentLinkIdOrderByCreatedAtDesc(Long documentLinkId);
  long countByStatus(ApprovalStatus status);
}
