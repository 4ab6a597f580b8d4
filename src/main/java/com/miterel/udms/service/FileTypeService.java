/*
 * Maintains the catalogue of allowed upload file types: listing, lookup of an active type by code,
 * and create and update from a request. Codes are stored trimmed and upper-cased, and uniqueness
 * is checked case-insensitively before saving. create and update copy fields through apply, which
 * normalizes them, then save the entity and write an audit entry naming the acting user, or
 * "system" when none can be resolved.
 */
package com.miterel.udms.service;

import com.miterel.udms.dto.FileTypeRequest;
import com.miterel.udms.dto.FileTypeResponse;
import com.miterel.udms.exception.UdmsException;
import com.miterel.udms.exception.UdmsNotFoundException;
import com.miterel.udms.model.AllowedFileType;
import com.miterel.udms.repo.AllowedFileTypeRepo;

import java.util.List;
import java.util.Locale;

import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class FileTypeService {

    private final AllowedFileTypeRepo fileTypeRepo;
    private final AuditService auditService;
    private final CurrentUserService currentUserService;

    public FileTypeService(
            AllowedFileTypeRepo fileTypeRepo,
            AuditService auditService,
            CurrentUserService currentUserService
    ) {
        this.fileTypeRepo = fileTypeRepo;
        this.auditService = auditService;
        this.currentUserService = currentUserService;
    }

    /**
     * Both branches sort by label ascending; includeInactive only decides whether inactive types
     * are left out.
     */
    public List<FileTypeResponse> list(boolean includeInactive) {
        var types = includeInactive
                ? fileTypeRepo.findAllByOrderByLabelAsc()
                : fileTypeRepo.findByActiveTrueOrderByLabelAsc();
        return types.stream().map(this::toResponse).toList();
    }

    /**
     * A null code is searched as the empty string. An inactive type is handled like a missing one,
     * giving 400 FILE_TYPE, and the message shows the code as it was passed.
     */
    public AllowedFileType requireActiveByCode(String code) {
        return fileTypeRepo.findByCodeIgnoreCase(code == null ? "" : code.trim())
                .filter(AllowedFileType::isActive)
                .orElseThrow(() -> new UdmsException(
                        HttpStatus.BAD_REQUEST,
                        "FILE_TYPE",
                        "File type is not allowed: " + code
                ));
    }

    /**
     * The duplicate check runs only for a non-null code. active defaults to true when the request
     * omits it.
     */
    @Transactional
    public FileTypeResponse create(FileTypeRequest request) {
        if (request.getCode() != null && fileTypeRepo.existsByCodeIgnoreCase(normalizeCode(request.getCode()))) {
            throw new UdmsException(HttpStatus.CONFLICT, "DUPLICATE", "File type code already exists");
        }
        AllowedFileType type = new AllowedFileType();
        apply(type, request);
        type.setActive(request.getActive() == null || request.getActive());
        AllowedFileType saved = fileTypeRepo.save(type);
        auditService.record("FILE_TYPE_CREATE", actor(), "Created " + saved.getCode());
        return toResponse(saved);
    }

    /**
     * The duplicate check ignores a match on this same row, so keeping the code or changing only
     * its case, such as "pdf" to "PDF", passes. A null active leaves the stored flag unchanged.
     */
    @Transactional
    public FileTypeResponse update(Long id, FileTypeRequest request) {
        AllowedFileType type = fileTypeRepo.findById(id)
                .orElseThrow(() -> new UdmsNotFoundException("File type not found"));
        String code = normalizeCode(request.getCode());
        fileTypeRepo.findByCodeIgnoreCase(code).ifPresent(existing -> {
            if (!existing.getId().equals(id)) {
                throw new UdmsException(HttpStatus.CONFLICT, "DUPLICATE", "File type code already exists");
            }
        });
        apply(type, request);
        if (request.getActive() != null) {
            type.setActive(request.getActive());
        }
        AllowedFileType saved = fileTypeRepo.save(type);
        auditService.record("FILE_TYPE_UPDATE", actor(), "Updated " + saved.getCode());
        return toResponse(saved);
    }

    /**
     * label, extension and mimeType are trimmed without a null check, so all three must be
     * present. The extension is lower-cased and one leading dot is removed, so " .PDF " becomes
     * "pdf". maxSizeMb defaults to 25 when omitted.
     */
    private void apply(AllowedFileType type, FileTypeRequest request) {
        type.setCode(normalizeCode(request.getCode()));
        type.setLabel(request.getLabel().trim());
        String ext = request.getExtension().trim().toLowerCase(Locale.ROOT);
        if (ext.startsWith(".")) {
            ext = ext.substring(1);
        }
        type.setExtension(ext);
        type.setMimeType(request.getMimeType().trim().toLowerCase(Locale.ROOT));
        type.setMaxSizeMb(request.getMaxSizeMb() != null ? request.getMaxSizeMb() : 25);
    }

    private static String normalizeCode(String code) {
        return code.trim().toUpperCase(Locale.ROOT);
    }

    /**
     * Any exception from resolving the current user falls back to "system", so the audit record is
     * still written when no authenticated user is available.
     */
    private String actor() {
        try {
            return currentUserService.requireCurrentUser().getUsername();
        } catch (Exception e) {
            return "system";
        }
    }

    private FileTypeResponse toResponse(AllowedFileType type) {
        FileTypeResponse r = new FileTypeResponse();
        r.setId(type.getId());
        r.setCode(type.getCode());
        r.setLabel(type.getLabel());
        r.setExtension(type.getExtension());
        r.setMimeType(type.getMimeType());
        r.setMaxSizeMb(type.getMaxSizeMb());
        r.setActive(type.isActive());
        return r;
    }
}
