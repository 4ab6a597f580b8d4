/*
 * Spring Data repository for Department rows: case-insensitive code lookup and existence check,
 * name-ordered lists filtered by type, active flag or both, and a count of active departments of
 * one type.
 */
package com.miterel.udms.repo;

import com.miterel.udms.enums.DepartmentType;
import com.miterel.udms.model.Department;

import java.util.List;
import java.util.Optional;

import org.springframework.data.jpa.repository.JpaRepository;

public interface DepartmentRepo extends JpaRepository<Department, Long> {
  Optional<Department> findByCodeIgnoreCase(String code);
  List<Department> findByTypeAndActiveTrueOrderByNameAsc(DepartmentType type);
  List<Department> findByActiveTrueOrderByNameAsc();
  List<Department> findAllByOrderByNameAsc();
  List<Department> findByTypeOrderByNameAsc(DepartmentType type);
  boolean existsByCodeIgnoreCase(String code);
  long countByTypeAndActiveTrue(DepartmentType type);
}
