/*
 * Spring Data repository for the level steps of an approval setup, read in level order.
 */
package com.miterel.udms.repo;

import com.miterel.udms.model.ApprovalLevelStep;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;

public interface ApprovalLevelStepRepo extends JpaRepository<ApprovalLevelStep, Long> {
  List<ApprovalLevelStep> findBySetupIdOrderByLevelNumberAsc(Long setupId);
  /**
   * Derived delete, so it needs an active transaction.
   */
  void deleteBySetupId(Long setupId);
  boolean existsByDepartmentId(Long departmentId);
}
