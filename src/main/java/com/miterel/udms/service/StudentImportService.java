/*
 * Runs a two-step student import tracked by a batch whose status string moves through VALIDATING,
 * VALIDATED, CREATING and COMPLETED, or ends in FAILED. enqueueUpload parses the CSV through
 * UserService, stores the batch with one PENDING row per data line, and calls
 * StudentImportJobs.validateAsync. runValidation marks rows VALID or INVALID.
 * enqueueCreateAccounts accepts only a VALIDATED batch that has valid rows and hands off again,
 * and runAccountCreation then creates accounts row by row. Per-status counts in responses are
 * recomputed from the rows on every call rather than stored.
 */
package com.miterel.udms.service;

import com.miterel.udms.dto.PageResponse;
import com.miterel.udms.dto.StudentImportBatchResponse;
import com.miterel.udms.dto.StudentImportRowResponse;
import com.miterel.udms.enums.StudentImportRowStatus;
import com.miterel.udms.exception.UdmsException;
import com.miterel.udms.exception.UdmsNotFoundException;
import com.miterel.udms.model.StudentImportBatch;
import com.miterel.udms.model.StudentImportRow;
import com.miterel.udms.model.UserAccount;
import com.miterel.udms.repo.StudentImportBatchRepo;
import com.miterel.udms.repo.StudentImportRowRepo;

import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.Lazy;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageRequest;
import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Service;
import org.springframework.util.StringUtils;
import org.springframework.web.multipart.MultipartFile;

/**
 * Managed student import: an uploaded CSV becomes a batch of rows, validated in the background
 * (VALIDATING → VALIDATED), then accounts are created for the valid rows in the background
 * (CREATING → COMPLETED); a batch whose job broke ends FAILED.
 */
@Service
public class StudentImportService {

    private static final Logger log = LoggerFactory.getLogger(StudentImportService.class);

    /**
     * Batch statuses are plain strings stored on the batch; enqueueCreateAccounts compares against
     * VALIDATED exactly.
     */
    public static final String VALIDATING = "VALIDATING";
    public static final String VALIDATED = "VALIDATED";
    public static final String CREATING = "CREATING";
    public static final String COMPLETED = "COMPLETED";
    public static final String FAILED = "FAILED";

    private final StudentImportBatchRepo batchRepo;
    private final StudentImportRowRepo rowRepo;
    private final UserService userService;
    private final CurrentUserService currentUserService;
    private final AuditService auditService;
    /**
     * A lazy proxy is injected, so the jobs bean is looked up only on its first call.
     */
    private final StudentImportJobs jobs;

    public StudentImportService(StudentImportBatchRepo batchRepo, StudentImportRowRepo rowRepo,
                                UserService userService, CurrentUserService currentUserService,
                                AuditService auditService, @Lazy StudentImportJobs jobs) {
        this.batchRepo = batchRepo;
        this.rowRepo = rowRepo;
        this.userService = userService;
        this.currentUserService = currentUserService;
        this.auditService = auditService;
        this.jobs = jobs;
    }

    /** The header row the import reads. */
    public byte[] templateCsvBytes() {
        // Produces only the header line, "username,fullName,email,phone,departmentCode" plus a
        // newline, encoded as UTF-8.
        return (String.join(",", UserService.STUDENT_CSV_COLUMNS) + "\n").getBytes(StandardCharsets.UTF_8);
    }

    /** Stores the batch and its rows (PENDING), then starts validation in the background. */
    public StudentImportBatchResponse enqueueUpload(MultipartFile file) {
        // Parsing runs before anything is stored, so an empty, unreadable or badly headed file
        // fails without leaving a batch behind.
        List<UserService.StudentCsvRow> parsed = userService.readStudentCsv(file);
        UserAccount me = currentUserService.requireCurrentUser();
        StudentImportBatch batch = new StudentImportBatch();
        // Text is cut to fixed maximum lengths; for example, a 300-character filename keeps its
        // first 255 characters.
        batch.setOriginalFilename(cut(file.getOriginalFilename(), 255));
        batch.setStatus(VALIDATING);
        batch.setTotalRows(parsed.size());
        batch.setUploadedBy(me);
        batch.setUpdatedAt(Instant.now());
        // The batch is saved first so each row can point to its generated id.
        StudentImportBatch saved = batchRepo.save(batch);
        List<StudentImportRow> rows = new ArrayList<>();
        for (UserService.StudentCsvRow p : parsed) {
            StudentImportRow row = new StudentImportRow();
            row.setBatch(saved);
            row.setRowNumber(p.rowNumber());
            row.setUsername(cut(p.username(), 100));
            row.setFullName(cut(p.fullName(), 255));
            row.setEmail(cut(p.email(), 255));
            row.setPhone(cut(p.phone(), 40));
            row.setDepartmentCode(cut(p.departmentCode(), 40));
            // runValidation selects PENDING rows, so each row is validated only once.
            row.setStatus(StudentImportRowStatus.PENDING);
            rows.add(row);
        }
        rowRepo.saveAll(rows);
        auditService.record("STUDENT_IMPORT_UPLOAD", me.getUsername(),
                "Batch " + saved.getId() + " (" + saved.getOriginalFilename() + "): " + rows.size() + " rows");
        // Validation starts only after the rows are saved; the response is built straight away
        // from the current row counts.
        jobs.validateAsync(saved.getId());
        return toResponse(saved);
    }

    /** Marks each pending row VALID or INVALID with its reasons; the batch becomes VALIDATED. */
    public void runValidation(Long batchId) {
        // An unknown batch id is logged and ignored rather than thrown.
        StudentImportBatch batch = batchRepo.findById(batchId).orElse(null);
        if (batch == null) {
            log.warn("Student import batch {} not found for validation", batchId);
            return;
        }
        try {
            // seen is shared by all rows of the batch. If rows 2 and 5 both say "jdoe", row 2
            // passes that check and row 5 is INVALID with "Duplicate username in file (row 2)".
            Map<String, Integer> seen = new HashMap<>();
            // Rows are taken in file order, which decides which duplicate counts as the earlier
            // one.
            List<StudentImportRow> rows =
                    rowRepo.findByBatch_IdAndStatusOrderByRowNumberAsc(batchId, StudentImportRowStatus.PENDING);
            for (StudentImportRow row : rows) {
                String problem = userService.studentRowProblem(row.getRowNumber(), row.getUsername(),
                        row.getFullName(), row.getEmail(), row.getDepartmentCode(), seen);
                row.setStatus(problem == null ? StudentImportRowStatus.VALID : StudentImportRowStatus.INVALID);
                // Valid rows get a null message; reasons longer than 1000 characters are cut.
                row.setMessage(cut(problem, 1000));
            }
            rowRepo.saveAll(rows);
            // The summary counts come from the stored rows after saving, for example "8 valid, 2
            // invalid".
            finish(batch, VALIDATED, count(batchId, StudentImportRowStatus.VALID) + " valid, "
                    + count(batchId, StudentImportRowStatus.INVALID) + " invalid");
        } catch (RuntimeException e) {
            log.error("Validation of student import batch {} failed", batchId, e);
            finish(batch, FAILED, "Validation failed: " + e.getMessage());
        }
    }

    public PageResponse<StudentImportBatchResponse> listBatches(int page, int size) {
        Page<StudentImportBatch> result = batchRepo.findAllByOrderByCreatedAtDesc(pageRequest(page, size));
        List<StudentImportBatchResponse> items = result.getContent().stream().map(this::toResponse).toList();
        return new PageResponse<>(items, result.getNumber(), result.getSize(),
                result.getTotalElements(), result.getTotalPages());
    }

    public StudentImportBatchResponse getBatch(Long id) {
        return toResponse(findBatch(id));
    }

    /** Rows of a batch in file order, optionally only those with the given status. */
    public PageResponse<StudentImportRowResponse> listRows(Long id, String status, int page, int size) {
        // Checks that the batch exists first, so an unknown id gives not-found instead of an empty
        // page.
        findBatch(id);
        Page<StudentImportRow> result;
        if (StringUtils.hasText(status)) {
            StudentImportRowStatus wanted;
            try {
                // The status is trimmed and matched ignoring case, so " valid " selects VALID; an
                // unknown value becomes a 400 INVALID_STATUS error.
                wanted = StudentImportRowStatus.valueOf(status.trim().toUpperCase(Locale.ROOT));
            } catch (IllegalArgumentException e) {
                throw new UdmsException(HttpStatus.BAD_REQUEST, "INVALID_STATUS", "Unknown row status: " + status);
            }
            result = rowRepo.findByBatch_IdAndStatusOrderByRowNumberAsc(id, wanted, pageRequest(page, size));
        } else {
            result = rowRepo.findByBatch_IdOrderByRowNumberAsc(id, pageRequest(page, size));
        }
        List<StudentImportRowResponse> items = result.getContent().stream().map(this::toRowResponse).toList();
        return new PageResponse<>(items, result.getNumber(), result.getSize(),
                result.getTotalElements(), result.getTotalPages());
    }

    /** Starts account creation for a validated batch in the background. */
    public StudentImportBatchResponse enqueueCreateAccounts(Long id) {
        StudentImportBatch batch = findBatch(id);
        // Only a VALIDATED batch may start; any other status, including CREATING or COMPLETED,
        // gives 409 NOT_VALIDATED.
        if (!VALIDATED.equals(batch.getStatus())) {
            throw new UdmsException(HttpStatus.CONFLICT, "NOT_VALIDATED",
                    "Accounts can be created once the batch is validated (status is " + batch.getStatus() + ")");
        }
        // A batch whose rows are all invalid is rejected with 400 rather than starting an empty
        // run.
        if (count(id, StudentImportRowStatus.VALID) == 0) {
            throw new UdmsException(HttpStatus.BAD_REQUEST, "NO_VALID_ROWS", "The batch has no valid rows");
        }
        // CREATING is saved before the job starts, so a second request for the same batch fails
        // the status check above.
        batch.setStatus(CREATING);
        batch.setUpdatedAt(Instant.now());
        StudentImportBatch saved = batchRepo.save(batch);
        // The audit actor is the current user, or "system" when none can be found.
        auditService.record("STUDENT_IMPORT_CREATE", actor(), "Batch " + id + ": account creation started");
        jobs.createAccountsAsync(id);
        return toResponse(saved);
    }

    /** Creates an account for each valid row (as UserService.create does); rows become CREATED or FAILED. */
    public void runAccountCreation(Long batchId) {
        StudentImportBatch batch = batchRepo.findById(batchId).orElse(null);
        if (batch == null) {
            log.warn("Student import batch {} not found for account creation", batchId);
            return;
        }
        // Accounts are attributed to the batch's uploader, or to "system" when the batch has no
        // uploader.
        String actor = batch.getUploadedBy() != null ? batch.getUploadedBy().getUsername() : "system";
        try {
            // Only VALID rows are processed, in file order, and each row is saved as soon as it is
            // handled.
            for (StudentImportRow row
                    : rowRepo.findByBatch_IdAndStatusOrderByRowNumberAsc(batchId, StudentImportRowStatus.VALID)) {
                // A failure on one row marks only that row FAILED with its message, and the loop
                // moves on; a username taken since validation is one such case.
                try {
                    UserAccount user = userService.createAccount(userService.studentRequest(row.getUsername(),
                            row.getFullName(), row.getEmail(), row.getPhone(), row.getDepartmentCode()), actor);
                    row.setStatus(StudentImportRowStatus.CREATED);
                    row.setCreatedUser(user);
                    row.setMessage(null);
                } catch (RuntimeException e) {
                    row.setStatus(StudentImportRowStatus.FAILED);
                    row.setMessage(cut(e.getMessage(), 1000));
                }
                rowRepo.save(row);
            }
            // The batch becomes COMPLETED even when every row failed; the message carries both
            // counts.
            finish(batch, COMPLETED, count(batchId, StudentImportRowStatus.CREATED) + " created, "
                    + count(batchId, StudentImportRowStatus.FAILED) + " failed");
        } catch (RuntimeException e) {
            log.error("Account creation for student import batch {} failed", batchId, e);
            finish(batch, FAILED, "Account creation failed: " + e.getMessage());
        }
    }

    private void finish(StudentImportBatch batch, String status, String message) {
        // Status, truncated message and timestamp are set together and saved in one call.
        batch.setStatus(status);
        batch.setMessage(cut(message, 1000));
        batch.setUpdatedAt(Instant.now());
        batchRepo.save(batch);
    }

    private StudentImportBatch findBatch(Long id) {
        return batchRepo.findById(id).orElseThrow(() -> new UdmsNotFoundException("Import batch not found"));
    }

    private long count(Long batchId, StudentImportRowStatus status) {
        return rowRepo.countByBatch_IdAndStatus(batchId, status);
    }

    /**
     * Each response runs five count queries, one per row status.
     */
    private StudentImportBatchResponse toResponse(StudentImportBatch b) {
        Long id = b.getId();
        return new StudentImportBatchResponse(id, b.getOriginalFilename(), b.getStatus(), b.getMessage(),
                b.getTotalRows(), count(id, StudentImportRowStatus.PENDING), count(id, StudentImportRowStatus.VALID),
                count(id, StudentImportRowStatus.INVALID), count(id, StudentImportRowStatus.CREATED),
                count(id, StudentImportRowStatus.FAILED),
                b.getUploadedBy() != null ? b.getUploadedBy().getUsername() : null, b.getCreatedAt(), b.getUpdatedAt());
    }

    private StudentImportRowResponse toRowResponse(StudentImportRow r) {
        return new StudentImportRowResponse(r.getId(), r.getBatch().getId(), r.getRowNumber(), r.getUsername(),
                r.getFullName(), r.getEmail(), r.getPhone(), r.getDepartmentCode(), r.getStatus(), r.getMessage(),
                r.getCreatedUser() != null ? r.getCreatedUser().getId() : null);
    }

    /**
     * Page is clamped to at least 0 and size to 1..100.
     */
    private static PageRequest pageRequest(int page, int size) {
        return PageRequest.of(Math.max(page, 0), Math.min(Math.max(size, 1), 100));
    }

    /**
     * Any failure to find a current user falls back to "system".
     */
    private String actor() {
        try {
            return currentUserService.requireCurrentUser().getUsername();
        } catch (Exception e) {
            return "system";
        }
    }

    private static String cut(String s, int max) {
        // Truncation handles null: cut("abcdef", 4) gives "abcd", and shorter or null input comes
        // back unchanged.
        return s != null && s.length() > max ? s.substring(0, max) : s;
    }
}
