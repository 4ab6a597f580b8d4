/*
 * Spring Data repository for ApprovalSetup rows, found by case-insensitive code or by document
 * category.
 */
package com.miterel.udms.repo;

import com.miterel.udms.model.ApprovalSetup;

import java.util.List;
import java.util.Optional;

import org.springframework.data.jpa.repository.JpaRepository;

public interface ApprovalSetupRepo extends JpaRepository<ApprovalSetup, Long> {
  Optional<ApprovalSetup> findByCodeIgnoreCase(String code);
  boolean existsByCodeIgnoreCase(String code);
  /**
   * If several active setups share a category, the lowest id wins.
   */
  Optional<ApprovalSetup> findFirstByDocumentCategoryIdAndActiveTrueOrderByIdAsc(Long categoryId);
  List<ApprovalSetup> findAllByOrderByNameAsc();
}
