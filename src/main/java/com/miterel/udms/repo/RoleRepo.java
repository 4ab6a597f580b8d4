/*
 * Looks up roles by code, checks whether a code is taken, and lists roles sorted by name, with
 * specification queries for filtered searches.
 */
package com.miterel.udms.repo;

import com.miterel.udms.model.Role;

import java.util.List;
import java.util.Optional;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.JpaSpecificationExecutor;

public interface RoleRepo extends JpaRepository<Role, Long>, JpaSpecificationExecutor<Role> {
    Optional<Role> findByCode(String code);

    boolean existsByCode(String code);

    List<Role> findAllByOrderByNameAsc();
}
