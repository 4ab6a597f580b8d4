/*
 * Spring Data repository for ApprovalAction rows, read per approval request in creation order, per
 * request, level and status, or per department and status.
 */
package com.miterel.udms.repo;

import com.miterel.udms.enums.ApprovalActionStatus;
import com.miterel.udms.model.ApprovalAction;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;

public interface ApprovalActionRepo extends JpaRepository<ApprovalAction, Long> {
  List<ApprovalAction> findByApprovalRequestIdOrderByCreatedAtAscIdAsc(Long approvalRequestId);
  List<ApprovalAction> findByApprovalRequestIdAndLevelNumberAndStatus(
      Long approvalRequestId, int levelNumber, ApprovalActionStatus status);
  List<ApprovalAction> findByDepartmentIdAndStatus(Long departmentId, ApprovalActionStatus status);
  long countByApprovalRequestId(Long approvalRequestId);
  /**
   * Derived delete: loads the matching actions and removes each, so it needs an active
   * transaction.
   */
  void deleteByApprovalRequestId(Long approvalRequestId);
}
