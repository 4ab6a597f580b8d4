/*
 * Handles user and student accounts under /api/users. General listing, search, lookup, creation,
 * update and activation go to UserService, and student routes use the same service under separate
 * student permissions. Student-list import has two paths. /import parses a CSV synchronously
 * through UserService and reports the created count. /students/import hands the file to
 * StudentImportService, which validates it in the background. On that path the client uploads,
 * polls the batch and its rows, then calls the batch create route, which starts account creation
 * in the background. Spring prefers the literal /search and /students routes to /{id}.
 */
package com.miterel.udms.controller;

import com.miterel.udms.dto.ApiResponse;
import com.miterel.udms.dto.BulkUserImportResponse;
import com.miterel.udms.dto.PageResponse;
import com.miterel.udms.dto.StudentImportBatchResponse;
import com.miterel.udms.dto.StudentImportRowResponse;
import com.miterel.udms.dto.UserActiveRequest;
import com.miterel.udms.dto.UserCreateRequest;
import com.miterel.udms.dto.UserResponse;
import com.miterel.udms.dto.UserUpdateRequest;
import com.miterel.udms.enums.PermissionName;
import com.miterel.udms.security.HasPermission;
import com.miterel.udms.service.StudentImportService;
import com.miterel.udms.service.UserService;

import jakarta.validation.Valid;

import java.time.Instant;
import java.util.List;
import java.util.Map;

import org.springframework.format.annotation.DateTimeFormat;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PatchMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RequestPart;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.multipart.MultipartFile;

@RestController
@RequestMapping("/api/users")
public class UserController {

    /**
     * Both services are injected once and shared across requests. studentImportService backs only
     * the template and the /students/import routes, and every other handler, including the
     * synchronous /import, uses userService.
     */
    private final UserService userService;
    private final StudentImportService studentImportService;

    public UserController(UserService userService, StudentImportService studentImportService) {
        this.userService = userService;
        this.studentImportService = studentImportService;
    }

    @GetMapping
    @HasPermission(PermissionName.USER_VIEW)
    public ResponseEntity<ApiResponse<List<UserResponse>>> list() {
        return ResponseEntity.ok(ApiResponse.success(userService.list()));
    }

    /**
     * Every filter is optional and passed through as null when omitted. page defaults to 0 and
     * size to 20.
     */
    @GetMapping("/search")
    @HasPermission(PermissionName.USER_VIEW)
    public ResponseEntity<ApiResponse<PageResponse<UserResponse>>> search(
            @RequestParam(required = false) String q,
            @RequestParam(required = false) Long roleId,
            @RequestParam(required = false) Long departmentId,
            @RequestParam(required = false) Boolean active,
            @RequestParam(defaultValue = "0") int page,
            @RequestParam(defaultValue = "20") int size) {
        return ResponseEntity.ok(ApiResponse.success(userService.searchUsers(q, roleId, departmentId, active, page, size)));
    }

    /** All students, for callers allowed to create documents. */
    @GetMapping("/students")
    @HasPermission(PermissionName.DOCUMENT_CREATE)
    public ResponseEntity<ApiResponse<List<UserResponse>>> listStudents() {
        return ResponseEntity.ok(ApiResponse.success(userService.listStudents()));
    }

    /** Paged, filterable student list. */
    @GetMapping("/students/search")
    @HasPermission(PermissionName.STUDENT_MANAGE)
    public ResponseEntity<ApiResponse<PageResponse<UserResponse>>> searchStudents(
            @RequestParam(required = false) String q,
            @RequestParam(required = false) Long departmentId,
            @RequestParam(required = false) Boolean active,
            @RequestParam(required = false) @DateTimeFormat(iso = DateTimeFormat.ISO.DATE_TIME) Instant from,
            @RequestParam(required = false) @DateTimeFormat(iso = DateTimeFormat.ISO.DATE_TIME) Instant to,
            @RequestParam(defaultValue = "0") int page,
            @RequestParam(defaultValue = "20") int size) {
        // from and to bind from ISO-8601 date-time strings via DateTimeFormat, and a value that
        // does not parse fails binding before the service is called. Paging defaults to page 0
        // with size 20.
        return ResponseEntity.ok(ApiResponse.success(
                userService.searchStudents(q, departmentId, active, from, to, page, size)));
    }

    @GetMapping("/students/export")
    @HasPermission(PermissionName.STUDENT_EXPORT)
    public ResponseEntity<ApiResponse<Map<String, Object>>> exportStudents(
            @RequestParam(required = false) String q,
            @RequestParam(required = false) Long departmentId,
            @RequestParam(required = false) Boolean active,
            @RequestParam(required = false) @DateTimeFormat(iso = DateTimeFormat.ISO.DATE_TIME) Instant from,
            @RequestParam(required = false) @DateTimeFormat(iso = DateTimeFormat.ISO.DATE_TIME) Instant to) {
        // Takes the same filters as searchStudents but no paging, and returns the service's map as
        // JSON data inside the envelope rather than as a file download.
        return ResponseEntity.ok(ApiResponse.success(
                userService.exportStudents(q, departmentId, active, from, to)));
    }

    /** Create a single student account. */
    @PostMapping("/students")
    @HasPermission(PermissionName.STUDENT_MANAGE)
    public ResponseEntity<ApiResponse<UserResponse>> createStudent(@Valid @RequestBody UserCreateRequest request) {
        // Calls the same userService.create as the general create route. Only the required
        // permission (STUDENT_MANAGE instead of USER_MANAGE) and the message differ.
        return ResponseEntity.ok(ApiResponse.success("Student created", userService.create(request)));
    }

    /** Downloadable CSV template for the student-list import. */
    @GetMapping(value = "/students/import/template", produces = "text/csv")
    @HasPermission(PermissionName.STUDENT_MANAGE)
    public ResponseEntity<byte[]> studentImportTemplate() {
        // The header marks the response as an attachment with a fixed filename, so the bytes are
        // offered as a download named student-import-template.csv.
        byte[] csv = studentImportService.templateCsvBytes();
        return ResponseEntity.ok()
                .header(HttpHeaders.CONTENT_DISPOSITION, "attachment; filename=\"student-import-template.csv\"")
                .contentType(MediaType.parseMediaType("text/csv"))
                .body(csv);
    }

    /**
     * Upload a student-list file; validation runs in the background. Returns 202 with the batch
     * to poll. Accounts are created through the batch create endpoint.
     */
    @PostMapping(value = "/students/import", consumes = MediaType.MULTIPART_FORM_DATA_VALUE)
    @HasPermission(PermissionName.STUDENT_MANAGE)
    public ResponseEntity<ApiResponse<StudentImportBatchResponse>> importStudentsManaged(
            @RequestPart("file") MultipartFile file) {
        // Answers 202 Accepted with the batch as queued. Validation results are not in this
        // response and are read later through getImportBatch and listImportRows.
        var batch = studentImportService.enqueueUpload(file);
        return ResponseEntity.accepted().body(
                ApiResponse.success("Upload accepted \u2014 validation running in the background", batch));
    }

    @GetMapping("/students/import/batches")
    @HasPermission(PermissionName.STUDENT_MANAGE)
    public ResponseEntity<ApiResponse<PageResponse<StudentImportBatchResponse>>> listImportBatches(
            @RequestParam(defaultValue = "0") int page,
            @RequestParam(defaultValue = "20") int size) {
        return ResponseEntity.ok(ApiResponse.success(studentImportService.listBatches(page, size)));
    }

    @GetMapping("/students/import/batches/{id}")
    @HasPermission(PermissionName.STUDENT_MANAGE)
    public ResponseEntity<ApiResponse<StudentImportBatchResponse>> getImportBatch(@PathVariable Long id) {
        return ResponseEntity.ok(ApiResponse.success(studentImportService.getBatch(id)));
    }

    @GetMapping("/students/import/batches/{id}/rows")
    @HasPermission(PermissionName.STUDENT_MANAGE)
    public ResponseEntity<ApiResponse<PageResponse<StudentImportRowResponse>>> listImportRows(
            @PathVariable Long id,
            @RequestParam(required = false) String status,
            @RequestParam(defaultValue = "0") int page,
            @RequestParam(defaultValue = "50") int size) {
        // status is an optional string filter on rows, passed through unchanged. Rows default to
        // 50 per page, unlike the 20 used by the other paged routes.
        return ResponseEntity.ok(ApiResponse.success(studentImportService.listRows(id, status, page, size)));
    }

    /** Start account creation for a batch in the background. */
    @PostMapping("/students/import/batches/{id}/create")
    @HasPermission(PermissionName.STUDENT_MANAGE)
    public ResponseEntity<ApiResponse<StudentImportBatchResponse>> createImportAccounts(@PathVariable Long id) {
        // Like the upload, this answers 202 with the batch as returned when creation is queued,
        // and progress is seen by polling the batch.
        var batch = studentImportService.enqueueCreateAccounts(id);
        return ResponseEntity.accepted().body(
                ApiResponse.success("Account creation started in the background", batch));
    }

    @GetMapping("/{id}")
    @HasPermission(PermissionName.USER_VIEW)
    public ResponseEntity<ApiResponse<UserResponse>> get(@PathVariable Long id) {
        return ResponseEntity.ok(ApiResponse.success(userService.get(id)));
    }

    @PostMapping
    @HasPermission(PermissionName.USER_MANAGE)
    public ResponseEntity<ApiResponse<UserResponse>> create(@Valid @RequestBody UserCreateRequest request) {
        return ResponseEntity.ok(ApiResponse.success("User created", userService.create(request)));
    }

    @PostMapping(value = "/import", consumes = MediaType.MULTIPART_FORM_DATA_VALUE)
    @HasPermission(PermissionName.USER_MANAGE)
    public ResponseEntity<ApiResponse<BulkUserImportResponse>> importStudents(
            @RequestPart("file") MultipartFile file) {
        // Runs to completion inside the request and answers 200 under USER_MANAGE. The message
        // shows only the created count from the result, so 12 created gives "Import finished: 12
        // created".
        BulkUserImportResponse result = userService.importStudentsCsv(file);
        return ResponseEntity.ok(ApiResponse.success(
                "Import finished: " + result.getCreated() + " created", result));
    }

    @PutMapping("/{id}")
    @HasPermission(PermissionName.USER_MANAGE)
    public ResponseEntity<ApiResponse<UserResponse>> update(
            @PathVariable Long id, @Valid @RequestBody UserUpdateRequest request) {
        return ResponseEntity.ok(ApiResponse.success("User updated", userService.update(id, request)));
    }

    /** Activate / deactivate a user. Body: {@code { "active": true|false }}. */
    @PatchMapping("/{id}/active")
    @HasPermission(PermissionName.USER_MANAGE)
    public ResponseEntity<ApiResponse<UserResponse>> setActive(
            @PathVariable Long id, @Valid @RequestBody UserActiveRequest request) {
        // request.getActive() is passed on as given. The message is chosen from the returned
        // user's active flag, so it reports the state the service returned, not the one requested.
        UserResponse updated = userService.setActive(id, request.getActive());
        return ResponseEntity.ok(ApiResponse.success(
                updated.isActive() ? "User activated" : "User deactivated", updated));
    }
}
