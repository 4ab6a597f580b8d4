/*
 * Spring Data repository for AllowedFileType: case-insensitive lookup and existence check by code,
 * and lists sorted by label, all or only active ones.
 */
package com.miterel.udms.repo;

import com.miterel.udms.model.AllowedFileType;

import java.util.List;
import java.util.Optional;

import org.springframework.data.jpa.repository.JpaRepository;

public interface AllowedFileTypeRepo extends JpaRepository<AllowedFileType, Long> {
  Optional<AllowedFileType> findByCodeIgnoreCase(String code);
  List<AllowedFileType> findByActiveTrueOrderByLabelAsc();
  List<AllowedFileType> findAllByOrderByLabelAsc();
  boolean existsByCodeIgnoreCase(String code);
}
