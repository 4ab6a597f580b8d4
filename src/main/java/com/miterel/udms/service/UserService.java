/*
 * Manages user accounts: filtered and paged search, CSV export of students, creation, update,
 * activation, and two ways of importing students from CSV. Searches share one Specification
 * builder and a sort by name then id. createAccount is the single place a new account is built,
 * reached from create, importStudentsCsv and StudentImportService. CSV work is split into
 * readStudentCsv, studentRowProblem and studentRequest, so both import paths apply the same rules.
 * Each change is audited under the current user's name, or "system" when there is none.
 */
package com.miterel.udms.service;

import com.miterel.udms.dto.BulkUserImportResponse;
import com.miterel.udms.dto.PageResponse;
import com.miterel.udms.dto.UserCreateRequest;
import com.miterel.udms.dto.UserResponse;
import com.miterel.udms.dto.UserUpdateRequest;
import com.miterel.udms.enums.UniversityRole;
import com.miterel.udms.exception.UdmsException;
import com.miterel.udms.exception.UdmsNotFoundException;
import com.miterel.udms.model.Department;
import com.miterel.udms.model.Role;
import com.miterel.udms.model.UserAccount;
import com.miterel.udms.repo.DepartmentRepo;
import com.miterel.udms.repo.RoleRepo;
import com.miterel.udms.repo.UserAccountRepo;

import jakarta.persistence.criteria.Predicate;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.time.Instant;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Sort;
import org.springframework.data.jpa.domain.Specification;
import org.springframework.http.HttpStatus;
import org.springframework.security.crypto.password.PasswordEncoder;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.StringUtils;
import org.springframework.web.multipart.MultipartFile;

/**
 * User accounts: listing and search, creation (with a generated temporary password when none is given),
 * updates, activation, and the student CSV format shared with {@link StudentImportService}.
 */
@Service
public class UserService {

    private static final Logger log = LoggerFactory.getLogger(UserService.class);

    /** Columns of the student CSV, in template order; username, fullName and email are required. */
    public static final List<String> STUDENT_CSV_COLUMNS =
            List.of("username", "fullName", "email", "phone", "departmentCode");
    /**
     * The first three entries of STUDENT_CSV_COLUMNS must appear in the header; phone and
     * departmentCode may be absent.
     */
    private static final int REQUIRED_COLUMNS = 3;
    private static final Pattern EMAIL = Pattern.compile("^[^@\\s]+@[^@\\s]+\\.[^@\\s]+$");
    /**
     * The alphabet has 56 symbols; I, O, l, o, 0 and 1 are not among them.
     */
    private static final String TEMP_PASSWORD_CHARS = "ABCDEFGHJKLMNPQRSTUVWXYZabcdefghijkmnpqrstuvwxyz23456789";
    /**
     * Sorts by name and then id, so equal names keep a fixed order between pages.
     */
    private static final Sort BY_NAME = Sort.by("fullName").ascending().and(Sort.by("id"));

    /** One data line of a student CSV; rowNumber is the line number in the file (the header is line 1). */
    public record StudentCsvRow(int rowNumber, String username, String fullName, String email,
                                String phone, String departmentCode) {}

    private final UserAccountRepo userAccountRepo;
    private final RoleRepo roleRepo;
    private final DepartmentRepo departmentRepo;
    private final PasswordEncoder passwordEncoder;
    private final NotificationService notificationService;
    private final AuditService auditService;
    private final CurrentUserService currentUserService;
    /**
     * Used only to draw temporary passwords.
     */
    private final SecureRandom secureRandom = new SecureRandom();

    public UserService(UserAccountRepo userAccountRepo, RoleRepo roleRepo, DepartmentRepo departmentRepo,
                       PasswordEncoder passwordEncoder, NotificationService notificationService,
                       AuditService auditService, CurrentUserService currentUserService) {
        this.userAccountRepo = userAccountRepo;
        this.roleRepo = roleRepo;
        this.departmentRepo = departmentRepo;
        this.passwordEncoder = passwordEncoder;
        this.notificationService = notificationService;
        this.auditService = auditService;
        this.currentUserService = currentUserService;
    }

    public List<UserResponse> list() {
        return userAccountRepo.findAllByOrderByFullNameAsc().stream().map(this::toResponse).toList();
    }

    public PageResponse<UserResponse> searchUsers(String q, Long roleId, Long departmentId, Boolean active,
                                                  int page, int size) {
        // roleCode and both date bounds stay null, so they add no conditions.
        return page(filter(q, roleId, null, departmentId, active, null, null), page, size);
    }

    /** Active students, by name. */
    public List<UserResponse> listStudents() {
        // Inactive students are left out, and the list is not paged.
        return userAccountRepo.findByRole_CodeAndActiveTrueOrderByFullNameAsc(UniversityRole.STUDENT.name())
                .stream().map(this::toResponse).toList();
    }

    /** Students matching the filter; from/to bound the account creation time. */
    public PageResponse<UserResponse> searchStudents(String q, Long departmentId, Boolean active,
                                                     Instant from, Instant to, int page, int size) {
        return page(filter(q, null, UniversityRole.STUDENT.name(), departmentId, active, from, to), page, size);
    }

    /** Every student matching the filter, as rows and as CSV text the client can save under filename. */
    public Map<String, Object> exportStudents(String q, Long departmentId, Boolean active, Instant from, Instant to) {
        // The whole matching set is loaded at once, in name order.
        List<UserAccount> students = userAccountRepo.findAll(
                filter(q, null, UniversityRole.STUDENT.name(), departmentId, active, from, to), BY_NAME);
        // The header adds active and createdAt to the import columns; readStudentCsv looks up only
        // its own columns, so these two are ignored if the file is read back in.
        StringBuilder csv = new StringBuilder("username,fullName,email,phone,departmentCode,active,createdAt\n");
        for (UserAccount u : students) {
            csv.append(String.join(",", csvField(u.getUsername()), csvField(u.getFullName()),
                    csvField(u.getEmail()), csvField(u.getPhone()),
                    csvField(u.getDepartment() != null ? u.getDepartment().getCode() : null),
                    String.valueOf(u.isActive()), String.valueOf(u.getCreatedAt()))).append('\n');
        }
        Map<String, Object> out = new LinkedHashMap<>();
        // The filename uses the server's local date in ISO form, such as students-YYYY-MM-DD.csv.
        out.put("filename", "students-" + LocalDate.now() + ".csv");
        out.put("contentType", "text/csv");
        out.put("count", students.size());
        out.put("rows", students.stream().map(this::toResponse).toList());
        out.put("csv", csv.toString());
        return out;
    }

    public UserResponse get(Long id) {
        return toResponse(find(id));
    }

    @Transactional
    public UserResponse create(UserCreateRequest request) {
        // Accounts created through this entry point are audited under the current user.
        return toResponse(createAccount(request, actor()));
    }

    /**
     * Creates an account: unique username, role and department by id or code (STUDENT when no role is given),
     * BCrypt hash; without a password a temporary one is generated and sent to the user.
     */
    @Transactional
    public UserAccount createAccount(UserCreateRequest request, String actor) {
        // The username is trimmed and compared ignoring case, so "JDoe" is refused with 409 when
        // "jdoe" exists.
        String username = request.getUsername().trim();
        if (userAccountRepo.existsByUsernameIgnoreCase(username)) {
            throw new UdmsException(HttpStatus.CONFLICT, "DUPLICATE", "Username already exists: " + username);
        }
        // roleId wins over roleCode; with neither, role is null and the account becomes a STUDENT
        // below.
        Role role = resolveRole(request.getRoleId(), request.getRoleCode());
        UserAccount user = new UserAccount();
        user.setUsername(username);
        user.setFullName(request.getFullName().trim());
        user.setEmail(trimToNull(request.getEmail()));
        user.setPhone(trimToNull(request.getPhone()));
        user.setRole(role != null ? role : roleByCode(UniversityRole.STUDENT.name()));
        // Department is optional: with no id and no code it stays null.
        user.setDepartment(resolveDepartment(request.getDepartmentId(), request.getDepartmentCode()));
        // A null or blank password means one is generated, and only in that case are credentials
        // sent.
        boolean generated = !StringUtils.hasText(request.getPassword());
        String password = generated ? tempPassword() : request.getPassword();
        // Only the encoded value is stored on the account; the plain password is kept only to pass
        // to the notification.
        user.setPasswordHash(passwordEncoder.encode(password));
        UserAccount saved = userAccountRepo.save(user);
        // The audit entry is written before any notification attempt.
        auditService.record("USER_CREATE", actor,
                "Created user " + saved.getUsername() + " (" + saved.getRole().getCode() + ")");
        // Delivery problems are logged and swallowed, so the account stays created whether or not
        // the message goes out.
        if (generated) {
            try {
                if (!notificationService.notifyAccountCreated(saved, password)) {
                    log.warn("Credentials for {} were not delivered (no channel succeeded)", saved.getUsername());
                }
            } catch (RuntimeException e) {
                log.warn("Could not send credentials to {}: {}", saved.getUsername(), e.getMessage());
            }
        }
        return saved;
    }

    /** Replaces name, contact details and department; the role changes only when one is given. */
    @Transactional
    public UserResponse update(Long id, UserUpdateRequest request) {
        UserAccount user = find(id);
        user.setFullName(request.getFullName().trim());
        // A blank email or phone clears the stored value.
        user.setEmail(trimToNull(request.getEmail()));
        user.setPhone(trimToNull(request.getPhone()));
        // A null role keeps the current one.
        Role role = resolveRole(request.getRoleId(), request.getRoleCode());
        if (role != null) {
            user.setRole(role);
        }
        // Without a department id or code, the user's department is cleared.
        user.setDepartment(resolveDepartment(request.getDepartmentId(), request.getDepartmentCode()));
        UserAccount saved = userAccountRepo.save(user);
        auditService.record("USER_UPDATE", actor(), "Updated user " + saved.getUsername());
        return toResponse(saved);
    }

    @Transactional
    public UserResponse setActive(Long id, boolean active) {
        UserAccount user = find(id);
        // Only the flag changes; the audit type depends on the new value.
        user.setActive(active);
        UserAccount saved = userAccountRepo.save(user);
        auditService.record(active ? "USER_ACTIVATE" : "USER_DEACTIVATE", actor(),
                (active ? "Activated user " : "Deactivated user ") + saved.getUsername());
        return toResponse(saved);
    }

    /** One-shot import: creates a student for each valid row; the others are skipped with their reason. */
    public BulkUserImportResponse importStudentsCsv(MultipartFile file) {
        // Resolved once, so every row and the summary share the same actor.
        String actor = actor();
        BulkUserImportResponse result = new BulkUserImportResponse();
        // Shared across rows, so a username repeated in the file is caught from its second
        // occurrence on.
        Map<String, Integer> seen = new HashMap<>();
        for (StudentCsvRow row : readStudentCsv(file)) {
            // Rows that fail these checks skip creation. For valid rows, createAccount can still
            // throw a UdmsException, whose message becomes the skip reason; any other exception
            // leaves the loop.
            String problem = studentRowProblem(row.rowNumber(), row.username(), row.fullName(), row.email(),
                    row.departmentCode(), seen);
            if (problem == null) {
                try {
                    createAccount(studentRequest(row.username(), row.fullName(), row.email(), row.phone(),
                            row.departmentCode()), actor);
                    // continue skips the bookkeeping for skipped rows below.
                    result.setCreated(result.getCreated() + 1);
                    continue;
                } catch (UdmsException e) {
                    problem = e.getMessage();
                }
            }
            result.setSkipped(result.getSkipped() + 1);
            // Errors read like "Row 4: Missing email".
            result.getErrors().add("Row " + row.rowNumber() + ": " + problem);
        }
        auditService.record("USER_IMPORT", actor, "Student CSV import: " + result.getCreated() + " created, "
                + result.getSkipped() + " skipped");
        return result;
    }

    /** Reads a student CSV (header row naming {@link #STUDENT_CSV_COLUMNS}, any order and case). */
    public List<StudentCsvRow> readStudentCsv(MultipartFile file) {
        // A null or zero-length upload is rejected with 400 EMPTY_FILE.
        if (file == null || file.isEmpty()) {
            throw new UdmsException(HttpStatus.BAD_REQUEST, "EMPTY_FILE", "The file is empty");
        }
        String text;
        try {
            // Bytes are always decoded as UTF-8.
            text = new String(file.getBytes(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new UdmsException(HttpStatus.BAD_REQUEST, "UNREADABLE_FILE", "Could not read the file");
        }
        // A leading byte-order mark is dropped so the first header name still matches.
        if (text.startsWith("\uFEFF")) {
            text = text.substring(1);
        }
        // Lines are split at \n, \r or \r\n; empty text gives no lines.
        List<String> lines = text.lines().toList();
        if (lines.isEmpty()) {
            throw new UdmsException(HttpStatus.BAD_REQUEST, "EMPTY_FILE", "The file is empty");
        }
        // Header names keep only ASCII letters and digits, lower-cased, so "Full Name" and
        // "full_name" both become "fullname".
        List<String> header = splitCsvLine(lines.get(0)).stream()
                .map(h -> h.replaceAll("[^A-Za-z0-9]", "").toLowerCase(Locale.ROOT)).toList();
        // index[i] is the header position of STUDENT_CSV_COLUMNS[i], or -1 when that column is
        // absent.
        int[] index = new int[STUDENT_CSV_COLUMNS.size()];
        for (int i = 0; i < index.length; i++) {
            index[i] = header.indexOf(STUDENT_CSV_COLUMNS.get(i).toLowerCase(Locale.ROOT));
            // Only the required columns must be present; a missing optional column stays -1 and
            // yields null.
            if (i < REQUIRED_COLUMNS && index[i] < 0) {
                throw new UdmsException(HttpStatus.BAD_REQUEST, "INVALID_CSV",
                        "The header row must name the columns " + String.join(",", STUDENT_CSV_COLUMNS));
            }
        }
        List<StudentCsvRow> rows = new ArrayList<>();
        // Entry n of lines is file line n + 1, so the first data line is row 2. Blank lines are
        // skipped but still counted, so rows keep their real line numbers.
        for (int n = 1; n < lines.size(); n++) {
            if (lines.get(n).isBlank()) {
                continue;
            }
            List<String> cells = splitCsvLine(lines.get(n));
            String[] v = new String[index.length];
            for (int i = 0; i < index.length; i++) {
                // Blank cells, and cells missing from the end of a short line, both become null.
                v[i] = index[i] >= 0 && index[i] < cells.size() ? trimToNull(cells.get(index[i])) : null;
            }
            rows.add(new StudentCsvRow(n + 1, v[0], v[1], v[2], v[3], v[4]));
        }
        // A header with no data rows is rejected with 400 NO_ROWS.
        if (rows.isEmpty()) {
            throw new UdmsException(HttpStatus.BAD_REQUEST, "NO_ROWS", "The file has no student rows");
        }
        return rows;
    }

    /**
     * The reasons a student row cannot be imported, joined by "; ", or null when it is valid.
     * {@code seen} maps the lower-cased usernames of earlier rows of the same file to their row numbers.
     */
    public String studentRowProblem(int rowNumber, String username, String fullName, String email,
                                    String departmentCode, Map<String, Integer> seen) {
        // All reasons are collected, so one row can report several at once.
        List<String> problems = new ArrayList<>();
        List<String> missing = new ArrayList<>();
        if (!StringUtils.hasText(username)) {
            missing.add("username");
        }
        if (!StringUtils.hasText(fullName)) {
            missing.add("fullName");
        }
        if (!StringUtils.hasText(email)) {
            missing.add("email");
        }
        if (!missing.isEmpty()) {
            problems.add("Missing " + String.join(", ", missing));
        }
        // A missing email is reported once under Missing, not again as a bad email.
        if (StringUtils.hasText(email) && !EMAIL.matcher(email.trim()).matches()) {
            problems.add("Bad email: " + email.trim());
        }
        if (StringUtils.hasText(username)) {
            String key = username.trim().toLowerCase(Locale.ROOT);
            // putIfAbsent keeps the first row number for each lower-cased username and returns it
            // for later rows: "JDoe" on row 6 after "jdoe" on row 3 gives "Duplicate username in
            // file (row 3)".
            Integer earlier = seen.putIfAbsent(key, rowNumber);
            if (earlier != null) {
                problems.add("Duplicate username in file (row " + earlier + ")");
            } else if (userAccountRepo.existsByUsernameIgnoreCase(username.trim())) {
                problems.add("Username already taken: " + username.trim());
            }
        }
        // Department is optional; a code that is given must exist, compared ignoring case.
        if (StringUtils.hasText(departmentCode) && departmentRepo.findByCodeIgnoreCase(departmentCode.trim()).isEmpty()) {
            problems.add("Unknown department: " + departmentCode.trim());
        }
        // A row with no full name and email "x@y" yields "Missing fullName; Bad email: x@y".
        return problems.isEmpty() ? null : String.join("; ", problems);
    }

    /** The create request for a student row (STUDENT role, department by code, generated password). */
    public UserCreateRequest studentRequest(String username, String fullName, String email, String phone,
                                            String departmentCode) {
        // No password is set, so createAccount generates one and sends it.
        UserCreateRequest request = new UserCreateRequest();
        request.setUsername(username);
        request.setFullName(fullName);
        request.setEmail(email);
        request.setPhone(phone);
        request.setDepartmentCode(departmentCode);
        request.setRoleCode(UniversityRole.STUDENT.name());
        return request;
    }

    /**
     * Role and department fields stay null when the user has none.
     */
    public UserResponse toResponse(UserAccount user) {
        UserResponse r = new UserResponse();
        r.setId(user.getId());
        r.setUsername(user.getUsername());
        r.setFullName(user.getFullName());
        r.setEmail(user.getEmail());
        r.setPhone(user.getPhone());
        r.setActive(user.isActive());
        if (user.getRole() != null) {
            r.setRole(user.getRole().getCode());
            r.setRoleId(user.getRole().getId());
            r.setRoleName(user.getRole().getName());
        }
        if (user.getDepartment() != null) {
            r.setDepartmentId(user.getDepartment().getId());
            r.setDepartmentName(user.getDepartment().getName());
            r.setDepartmentCode(user.getDepartment().getCode());
        }
        return r;
    }

    private UserAccount find(Long id) {
        return userAccountRepo.findById(id).orElseThrow(() -> new UdmsNotFoundException("User not found"));
    }

    private PageResponse<UserResponse> page(Specification<UserAccount> spec, int page, int size) {
        // Page is clamped to at least 0 and size to 1..100.
        int p = Math.max(page, 0);
        int s = Math.min(Math.max(size, 1), 100);
        Page<UserAccount> result = userAccountRepo.findAll(spec, PageRequest.of(p, s, BY_NAME));
        List<UserResponse> items = result.getContent().stream().map(this::toResponse).toList();
        return new PageResponse<>(items, result.getNumber(), result.getSize(),
                result.getTotalElements(), result.getTotalPages());
    }

    private Specification<UserAccount> filter(String q, Long roleId, String roleCode, Long departmentId,
                                              Boolean active, Instant from, Instant to) {
        return (root, query, cb) -> {
            List<Predicate> predicates = new ArrayList<>();
            if (StringUtils.hasText(q)) {
                String like = "%" + q.trim().toLowerCase(Locale.ROOT) + "%";
                // Searches username, full name, email and phone. A null email or phone is compared
                // as an empty string, and phone is matched without lower-casing.
                predicates.add(cb.or(
                        cb.like(cb.lower(root.get("username")), like),
                        cb.like(cb.lower(root.get("fullName")), like),
                        cb.like(cb.lower(cb.coalesce(root.get("email"), "")), like),
                        cb.like(cb.coalesce(root.get("phone"), ""), like)));
            }
            // Each filter is added only when given, and all are combined with AND.
            if (roleId != null) {
                predicates.add(cb.equal(root.get("role").get("id"), roleId));
            }
            if (roleCode != null) {
                predicates.add(cb.equal(root.get("role").get("code"), roleCode));
            }
            if (departmentId != null) {
                predicates.add(cb.equal(root.get("department").get("id"), departmentId));
            }
            if (active != null) {
                predicates.add(cb.equal(root.get("active"), active));
            }
            // Both bounds on the account's creation time are inclusive.
            if (from != null) {
                predicates.add(cb.greaterThanOrEqualTo(root.get("createdAt"), from));
            }
            if (to != null) {
                predicates.add(cb.lessThanOrEqualTo(root.get("createdAt"), to));
            }
            // With no filters the conjunction is empty and matches every user.
            return cb.and(predicates.toArray(new Predicate[0]));
        };
    }

    private Role resolveRole(Long roleId, String roleCode) {
        // An id that does not exist is a not-found error; it does not fall back to the code.
        if (roleId != null) {
            return roleRepo.findById(roleId).orElseThrow(() -> new UdmsNotFoundException("Role not found"));
        }
        // Codes are trimmed and upper-cased, so " student " finds STUDENT; a blank code means no
        // role was chosen.
        return StringUtils.hasText(roleCode) ? roleByCode(roleCode.trim().toUpperCase(Locale.ROOT)) : null;
    }

    private Role roleByCode(String code) {
        return roleRepo.findByCode(code).orElseThrow(() -> new UdmsNotFoundException("Role not found: " + code));
    }

    private Department resolveDepartment(Long departmentId, String departmentCode) {
        // The id is tried first, then the code ignoring case; an unknown id or code is not-found,
        // and neither given returns null.
        if (departmentId != null) {
            return departmentRepo.findById(departmentId)
                    .orElseThrow(() -> new UdmsNotFoundException("Department not found"));
        }
        if (!StringUtils.hasText(departmentCode)) {
            return null;
        }
        return departmentRepo.findByCodeIgnoreCase(departmentCode.trim())
                .orElseThrow(() -> new UdmsNotFoundException("Department not found: " + departmentCode.trim()));
    }

    private String tempPassword() {
        StringBuilder sb = new StringBuilder();
        // Ten characters, each drawn uniformly from the 56 symbols.
        for (int i = 0; i < 10; i++) {
            sb.append(TEMP_PASSWORD_CHARS.charAt(secureRandom.nextInt(TEMP_PASSWORD_CHARS.length())));
        }
        return sb.toString();
    }

    private String actor() {
        try {
            // Any exception, including having no logged-in user, gives "system".
            return currentUserService.requireCurrentUser().getUsername();
        } catch (Exception e) {
            return "system";
        }
    }

    /**
     * Blank or null input becomes null; other text is trimmed.
     */
    private static String trimToNull(String s) {
        return StringUtils.hasText(s) ? s.trim() : null;
    }

    private static String csvField(String value) {
        if (value == null) {
            return "";
        }
        // Values containing a quote, comma or line break are quoted, with inner quotes doubled:
        // a,"b becomes "a,""b".
        boolean quote = value.chars().anyMatch(c -> c == '"' || c == ',' || c == '\n' || c == '\r');
        return quote ? "\"" + value.replace("\"", "\"\"") + "\"" : value;
    }

    /**
     * Splits one line into trimmed cells and honours double quotes, so a, "b,c" ,d gives a, b,c
     * and d. A doubled quote inside quotes is one literal quote; any other quote only toggles
     * quoting and is dropped.
     */
    private static List<String> splitCsvLine(String line) {
        List<String> cells = new ArrayList<>();
        StringBuilder cell = new StringBuilder();
        boolean quoted = false;
        for (int i = 0; i < line.length(); i++) {
            char c = line.charAt(i);
            if (quoted) {
                if (c == '"' && i + 1 < line.length() && line.charAt(i + 1) == '"') {
                    cell.append('"');
                    i++;
                } else if (c == '"') {
                    quoted = false;
                } else {
                    cell.append(c);
                }
            } else if (c == '"') {
                quoted = true;
            } else if (c == ',') {
                cells.add(cell.toString().trim());
                cell.setLength(0);
            } else {
                cell.append(c);
            }
        }
        // The last cell is always added, so a trailing comma yields an empty final cell and an
        // empty line yields one empty cell.
        cells.add(cell.toString().trim());
        return cells;
    }
}
