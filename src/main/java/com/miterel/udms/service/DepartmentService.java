/*
 * Manages departments as a tree. list reads them sorted by name, optionally narrowed by type and
 * by active flag. create and update validate the request, attach a parent, save, record an audit
 * entry with the saved code, and map the entity through toResponse. Codes are stored trimmed and
 * upper-cased and must be unique regardless of case. update also rejects any parent choice that
 * would make a department sit under itself or one of its descendants.
 */
package com.miterel.udms.service;

import com.miterel.udms.dto.DepartmentRequest;
import com.miterel.udms.dto.DepartmentResponse;
import com.miterel.udms.enums.DepartmentType;
import com.miterel.udms.exception.UdmsException;
import com.miterel.udms.exception.UdmsNotFoundException;
import com.miterel.udms.model.Department;
import com.miterel.udms.repo.DepartmentRepo;

import java.util.List;

import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class DepartmentService {

    private final DepartmentRepo departmentRepo;
    private final AuditService auditService;

    public DepartmentService(DepartmentRepo departmentRepo, AuditService auditService) {
        this.departmentRepo = departmentRepo;
        this.auditService = auditService;
    }

    /**
     * Defaults to active departments only; a null type means every type.
     */
    public List<DepartmentResponse> list(DepartmentType type) {
        return list(type, false);
    }

    /**
     * Picks one of four name-sorted repository queries from the two inputs, so both filters run in
     * the database rather than in memory.
     */
    public List<DepartmentResponse> list(DepartmentType type, boolean includeInactive) {
        List<Department> departments;
        if (includeInactive) {
            departments = type == null
                    ? departmentRepo.findAllByOrderByNameAsc()
                    : departmentRepo.findByTypeOrderByNameAsc(type);
        } else {
            departments = type == null
                    ? departmentRepo.findByActiveTrueOrderByNameAsc()
                    : departmentRepo.findByTypeAndActiveTrueOrderByNameAsc(type);
        }
        return departments.stream().map(this::toResponse).toList();
    }

    @Transactional
    public DepartmentResponse create(DepartmentRequest request, String actor) {
        // The check trims but does not upper-case, relying on the case-insensitive query; the
        // stored code is normalised on the next lines, so " cs " and "CS" collide.
        if (departmentRepo.existsByCodeIgnoreCase(request.getCode().trim())) {
            throw new UdmsException(HttpStatus.CONFLICT, "DUPLICATE", "Department code already exists");
        }
        Department department = new Department();
        department.setCode(request.getCode().trim().toUpperCase());
        department.setName(request.getName().trim());
        department.setType(request.getType());
        // A parent id that matches no row aborts the create with a not-found error instead of
        // saving the department without a parent.
        if (request.getParentDepartmentId() != null) {
            Department parent = departmentRepo.findById(request.getParentDepartmentId())
                    .orElseThrow(() -> new UdmsNotFoundException("Parent department not found"));
            department.setParent(parent);
        }
        Department saved = departmentRepo.save(department);
        auditService.record("DEPARTMENT_CREATE", actor, "Created " + saved.getCode());
        return toResponse(saved);
    }

    @Transactional
    public DepartmentResponse update(Long id, DepartmentRequest request, String actor) {
        Department department = departmentRepo.findById(id)
                .orElseThrow(() -> new UdmsNotFoundException("Department not found"));
        String code = request.getCode().trim().toUpperCase();
        // A case-insensitive match on a different id is a conflict; a match on this department
        // itself lets an update keep its own code.
        departmentRepo.findByCodeIgnoreCase(code).ifPresent(existing -> {
            if (!existing.getId().equals(id)) {
                throw new UdmsException(HttpStatus.CONFLICT, "DUPLICATE", "Department code already exists");
            }
        });
        department.setCode(code);
        department.setName(request.getName().trim());
        department.setType(request.getType());
        if (request.getParentDepartmentId() != null) {
            if (request.getParentDepartmentId().equals(id)) {
                throw new UdmsException(HttpStatus.BAD_REQUEST, "INVALID_PARENT",
                        "Department cannot be its own parent");
            }
            // Walks up from the proposed parent through its ancestors; meeting this id means the
            // department would sit under its own descendant. Example: if 1 is parent of 2, setting
            // 1's parent to 2 visits 2, then 1, and throws. A missing parent gives null, skips the
            // walk, and the lookup below then reports not found.
            for (Department a = departmentRepo.findById(request.getParentDepartmentId()).orElse(null); a != null;
                 a = a.getParent()) {
                if (a.getId().equals(id)) {
                    throw new UdmsException(HttpStatus.BAD_REQUEST, "INVALID_PARENT",
                            "Department cannot be placed under one of its own sub-departments");
                }
            }
            department.setParent(departmentRepo.findById(request.getParentDepartmentId())
                    .orElseThrow(() -> new UdmsNotFoundException("Parent department not found")));
        } else {
            // A null parent id in the request clears any existing parent, making this a top-level
            // department.
            department.setParent(null);
        }
        // A null active flag leaves the current state unchanged.
        if (request.getActive() != null) {
            department.setActive(request.getActive());
        }
        Department saved = departmentRepo.save(department);
        auditService.record("DEPARTMENT_UPDATE", actor, "Updated " + saved.getCode());
        return toResponse(saved);
    }

    private DepartmentResponse toResponse(Department department) {
        DepartmentResponse response = new DepartmentResponse();
        response.setId(department.getId());
        response.setCode(department.getCode());
        response.setName(department.getName());
        response.setType(department.getType());
        response.setActive(department.isActive());
        // Top-level departments leave parentDepartmentId unset in the response.
        if (department.getParent() != null) {
            response.setParentDepartmentId(department.getParent().getId());
        }
        return response;
    }
}
