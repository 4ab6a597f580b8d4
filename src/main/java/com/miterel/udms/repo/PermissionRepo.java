/*
 * Looks up permissions by their unique-looking code and lists them all sorted by that code.
 */
package com.miterel.udms.repo;

import com.miterel.udms.model.Permission;

import java.util.List;
import java.util.Optional;

import org.springframework.data.jpa.repository.JpaRepository;

public interface PermissionRepo extends JpaRepository<Permission, Long> {
    Optional<Permission> findByPermissionCode(String permissionCode);

    List<Permission> findAllByOrderByPermissionCodeAsc();
}
