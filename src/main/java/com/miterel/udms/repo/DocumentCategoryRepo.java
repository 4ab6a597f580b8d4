/*
 * Spring Data repository for DocumentCategory rows, with specification filtering, code lookup and
 * name-ordered lists.
 */
package com.miterel.udms.repo;

import com.miterel.udms.model.DocumentCategory;

import java.util.List;
import java.util.Optional;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.JpaSpecificationExecutor;

/** Repository for managing document categories. */
public interface DocumentCategoryRepo
    extends JpaRepository<DocumentCategory, Long>,
        JpaSpecificationExecutor<DocumentCategory> {

  /**
   * If two codes differ only by case, both match and the call fails instead of choosing one.
   */
  Optional<DocumentCategory> findByCodeIgnoreCase(String code);

  List<DocumentCategory> findByActiveTrueOrderByNameAsc();

  List<DocumentCategory> findAllByOrderByNameAsc();

  boolean existsByCodeIgnoreCase(String code);
}
