/*
 * Seeds demo accounts at startup and, when enabled, a demo document catalogue, all through a
 * CommandLineRunner bean. The runner first makes sure seven user accounts exist, then can wipe
 * document and approval data, then opens the current level for pending approval requests that have
 * no actions yet. Documents are seeded only when the demo flag is on, the catalogue is empty and
 * the default approval setup has steps. The seed is five pending documents with open approval
 * requests, two approved ones with decided requests and two approved ones with no request. The
 * helpers share the repositories passed in and the ApprovalService that opens levels.
 */
package com.miterel.udms.config;

import com.miterel.udms.enums.ApprovalStatus;
import com.miterel.udms.enums.ConfidentialityLevel;
import com.miterel.udms.enums.UniversityRole;
import com.miterel.udms.model.ApprovalLevelStep;
import com.miterel.udms.model.ApprovalRequest;
import com.miterel.udms.model.ApprovalSetup;
import com.miterel.udms.model.Department;
import com.miterel.udms.model.DocumentCategory;
import com.miterel.udms.model.DocumentLink;
import com.miterel.udms.model.Role;
import com.miterel.udms.model.UserAccount;
import com.miterel.udms.repo.ApprovalActionRepo;
import com.miterel.udms.repo.ApprovalLevelStepRepo;
import com.miterel.udms.repo.ApprovalRequestRepo;
import com.miterel.udms.repo.ApprovalSetupRepo;
import com.miterel.udms.repo.DepartmentRepo;
import com.miterel.udms.repo.DocumentCategoryRepo;
import com.miterel.udms.repo.DocumentCollaboratorRepo;
import com.miterel.udms.repo.DocumentLinkRepo;
import com.miterel.udms.repo.DocumentMessageRepo;
import com.miterel.udms.repo.DocumentSignatureRepo;
import com.miterel.udms.repo.RoleRepo;
import com.miterel.udms.repo.UserAccountRepo;
import com.miterel.udms.service.ApprovalService;

import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.CommandLineRunner;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.env.Environment;
import org.springframework.security.crypto.password.PasswordEncoder;

@Configuration
public class DataSeeder {
    private static final Logger log = LoggerFactory.getLogger(DataSeeder.class);

    /** Password of the seeded accounts, from the setting {@code udms.seed.default-password}. */
    @Value("${udms.seed.default-password}")
    private String defaultPassword;

    /**
     * Spring Boot runs this runner once the application context has started. Every repository and
     * service it uses is injected here as a parameter.
     */
    @Bean
    CommandLineRunner seedDemoData(
            UserAccountRepo userAccountRepo,
            RoleRepo roleRepo,
            DepartmentRepo departmentRepo,
            DocumentCategoryRepo categoryRepo,
            DocumentLinkRepo documentLinkRepo,
            ApprovalRequestRepo approvalRequestRepo,
            ApprovalSetupRepo setupRepo,
            ApprovalLevelStepRepo stepRepo,
            ApprovalActionRepo actionRepo,
            DocumentMessageRepo messageRepo,
            DocumentCollaboratorRepo collaboratorRepo,
            DocumentSignatureRepo signatureRepo,
            ApprovalService approvalService,
            PasswordEncoder passwordEncoder,
            Environment env) {
        return args -> {
            // Both flags are false when their property is missing.
            boolean seedDemoDocuments = env.getProperty("udms.seed.demo-documents", Boolean.class, false);
            boolean resetDocuments = env.getProperty("udms.seed.reset-documents-on-startup", Boolean.class, false);

            // ensureUser matches by username, ignoring case, so restarts create no duplicates.
            // Existing accounts keep their password and only get a phone number when theirs is
            // blank.
            ensureUser(userAccountRepo, roleRepo, departmentRepo, passwordEncoder, "vc.admin", "Prof. Lena Hart", UniversityRole.VC, "VC_OFFICE", "vc@university.example", "5550000001");
            ensureUser(userAccountRepo, roleRepo, departmentRepo, passwordEncoder, "pro.vc", "Dr. Nora Field", UniversityRole.PRO_VC, "PRO_VC_OFFICE", "provc@university.example", "5550000002");
            ensureUser(userAccountRepo, roleRepo, departmentRepo, passwordEncoder, "e.registrar", "Evan Registrar", UniversityRole.REGISTRAR, "REGISTRY", "registrar@university.example", "5550000003");
            ensureUser(userAccountRepo, roleRepo, departmentRepo, passwordEncoder, "f.officer", "Tom Ledger", UniversityRole.FINANCE, "FINANCE_DEPT", "finance@university.example", "5550000004");
            ensureUser(userAccountRepo, roleRepo, departmentRepo, passwordEncoder, "d.dean", "Dr. Clara Stone", UniversityRole.DEAN, "BUS", "dean.business@university.example", "5550000005");
            ensureUser(userAccountRepo, roleRepo, departmentRepo, passwordEncoder, "r.clerk", "Mia Records", UniversityRole.RECORDS_OFFICER, "ACAD_REG", "records@university.example", "5550000006");
            ensureUser(userAccountRepo, roleRepo, departmentRepo, passwordEncoder, "s.student", "Sam Student", UniversityRole.STUDENT, "BUS", "student@university.example", "5550000007");

            // Runs only when documents exist, and leaves users untouched. Deletion goes from
            // messages, collaborators, signatures and actions to approval requests, and documents
            // are deleted last.
            if (resetDocuments && documentLinkRepo.count() > 0) {
                log.warn("Resetting {} existing documents / approvals (udms.seed.reset-documents-on-startup=true)", documentLinkRepo.count());
                messageRepo.deleteAll();
                collaboratorRepo.deleteAll();
                signatureRepo.deleteAll();
                actionRepo.deleteAll();
                approvalRequestRepo.deleteAll();
                documentLinkRepo.deleteAll();
            }

            // The default setup is looked up by code, ignoring case. Its steps come back sorted by
            // ascending level number, which seedPending relies on when it indexes the list.
            ApprovalSetup chain = setupRepo.findByCodeIgnoreCase(ApprovalService.DEFAULT_SETUP_CODE).orElse(null);
            List<ApprovalLevelStep> steps = chain != null
                    ? stepRepo.findBySetupIdOrderByLevelNumberAsc(chain.getId())
                    : List.of();

            // Runs whatever the seed flags are, as long as the chain has steps. Right after a
            // reset nothing pending remains, so it does nothing then.
            if (chain != null && !steps.isEmpty()) {
                backfillPendingActions(approvalRequestRepo, approvalService, chain, steps);
            }

            // Users and the backfill have already been handled when this early return happens.
            if (!seedDemoDocuments) {
                log.info("Demo document seed disabled (udms.seed.demo-documents=false) — catalogue has {} documents", documentLinkRepo.count());
                return;
            }

            // Seeding happens only on an empty catalogue, so each restart after the first seed
            // stops here.
            if (documentLinkRepo.count() > 0) {
                log.info("Demo documents already present ({}) — skipping document seed", documentLinkRepo.count());
                return;
            }

            // A chain with at least one step is required, because seedPending and
            // createDecidedApproval index into or count its steps.
            if (chain == null || steps.isEmpty()) {
                log.warn("GOVERNANCE_CHAIN approval setup missing — skipping demo document seed");
                return;
            }

            // These accounts were saved by ensureUser above. A missing one would throw
            // NoSuchElementException and abort the runner.
            UserAccount records = userAccountRepo.findByUsernameIgnoreCase("r.clerk").orElseThrow();
            UserAccount registrar = userAccountRepo.findByUsernameIgnoreCase("e.registrar").orElseThrow();
            UserAccount finance = userAccountRepo.findByUsernameIgnoreCase("f.officer").orElseThrow();
            UserAccount dean = userAccountRepo.findByUsernameIgnoreCase("d.dean").orElseThrow();
            UserAccount vc = userAccountRepo.findByUsernameIgnoreCase("vc.admin").orElseThrow();

            // Each pending document starts at the level given after the urgency. The owner is its
            // requester, and its creation time is set back from now.
            seedPending(documentLinkRepo, approvalRequestRepo, approvalService, chain, steps, categoryRepo, departmentRepo,
                    "2026 Graduation List — Business School", "STUDENT_RECORDS", "ACAD_REG",
                    ConfidentialityLevel.CONFIDENTIAL, "PDF", "2.4 MB", "urgent", 1, records, Instant.now().minus(2, ChronoUnit.HOURS));

            seedPending(documentLinkRepo, approvalRequestRepo, approvalService, chain, steps, categoryRepo, departmentRepo,
                    "Council Minutes — 14 Oct 2026 (Draft)", "COUNCIL", "VC_OFFICE",
                    ConfidentialityLevel.HIGHLY_RESTRICTED, "DOCX", "840 KB", "urgent", 3, registrar, Instant.now().minus(5, ChronoUnit.HOURS));

            seedPending(documentLinkRepo, approvalRequestRepo, approvalService, chain, steps, categoryRepo, departmentRepo,
                    "Revised BSc Energy Fee Schedule", "FINANCE_CAT", "FINANCE_DEPT",
                    ConfidentialityLevel.INTERNAL, "XLSX", "310 KB", "normal", 1, finance, Instant.now().minus(1, ChronoUnit.DAYS));

            seedPending(documentLinkRepo, approvalRequestRepo, approvalService, chain, steps, categoryRepo, departmentRepo,
                    "Accreditation Evidence Pack — Law", "ACCREDITATION", "LAW",
                    ConfidentialityLevel.CONFIDENTIAL, "ZIP", "88 MB", "normal", 2, dean, Instant.now().minus(1, ChronoUnit.DAYS));

            seedPending(documentLinkRepo, approvalRequestRepo, approvalService, chain, steps, categoryRepo, departmentRepo,
                    "Disciplinary Committee Report 09/2026", "DISCIPLINARY", "REGISTRY",
                    ConfidentialityLevel.HIGHLY_RESTRICTED, "PDF", "1.3 MB", "low", 1, records, Instant.now().minus(2, ChronoUnit.DAYS));

            // The first two completed documents get an approved request decided by a named
            // assignee.
            DocumentLink handbook = createDocOnly(documentLinkRepo, categoryRepo, departmentRepo,
                    "Staff Handbook Rev 2026", "STAFF_RECORDS", "REGISTRY",
                    ConfidentialityLevel.INTERNAL, "PDF", "4.1 MB", "low", "Complete",
                    ApprovalStatus.APPROVED, records, Instant.now().minus(3, ChronoUnit.DAYS));
            createDecidedApproval(approvalRequestRepo, chain, steps, handbook, records, registrar, ApprovalStatus.APPROVED, "Complete");

            DocumentLink itPolicy = createDocOnly(documentLinkRepo, categoryRepo, departmentRepo,
                    "IT Security Policy v4", "POLICIES", "IT",
                    ConfidentialityLevel.HIGHLY_RESTRICTED, "PDF", "2.1 MB", "low", "Complete",
                    ApprovalStatus.APPROVED, records, Instant.now().minus(5, ChronoUnit.DAYS));
            createDecidedApproval(approvalRequestRepo, chain, steps, itPolicy, records, vc, ApprovalStatus.APPROVED, "Complete");

            // These last two approved documents have no approval request at all.
            createDocOnly(documentLinkRepo, categoryRepo, departmentRepo,
                    "Exam Timetable Sem 2 2026", "EXAMS", "ACAD_REG",
                    ConfidentialityLevel.INTERNAL, "PDF", "560 KB", "normal", "Published",
                    ApprovalStatus.APPROVED, records, Instant.now().minus(8, ChronoUnit.DAYS));

            createDocOnly(documentLinkRepo, categoryRepo, departmentRepo,
                    "2026 Graduation Ceremony Programme", "STUDENT_RECORDS", "ACAD_REG",
                    ConfidentialityLevel.PUBLIC, "PDF", "840 KB", "low", "Published",
                    ApprovalStatus.APPROVED, records, Instant.now().minus(10, ChronoUnit.DAYS));

            log.info("Seeded demo users and {} documents / approvals", documentLinkRepo.count());
        };
    }

    /**
     * Returns the existing account if one is found, saving it only when its phone is null or
     * blank. A new account gets the configured default password encoded, is marked active and is
     * saved.
     */
    private UserAccount ensureUser(UserAccountRepo users, RoleRepo roles, DepartmentRepo depts,
                                   PasswordEncoder encoder, String username, String fullName, UniversityRole role,
                                   String deptCode, String email, String phone) {
        return users.findByUsernameIgnoreCase(username).map(existing -> {
            if (existing.getPhone() == null || existing.getPhone().isBlank()) {
                existing.setPhone(phone);
                return users.save(existing);
            }
            return existing;
        }).orElseGet(() -> {
        UserAccount u = new UserAccount();
        u.setUsername(username);
        u.setPasswordHash(encoder.encode(defaultPassword));
        u.setFullName(fullName);
        u.setEmail(email);
        u.setPhone(phone);
        // The role must already exist under the enum constant's name, otherwise the lookup throws
        // and seeding stops.
        u.setRole(roles.findByCode(role.name()).orElseThrow());
        // An unknown department code leaves the account without a department instead of failing.
        u.setDepartment(depts.findByCodeIgnoreCase(deptCode).orElse(null));
        u.setActive(true);
        return users.save(u);
        });
    }

    private void seedPending(DocumentLinkRepo docs, ApprovalRequestRepo approvals, ApprovalService approvalService,
                             ApprovalSetup chain,
                             List<ApprovalLevelStep> steps,
                             DocumentCategoryRepo cats,
                             DepartmentRepo depts,
                             String title, String catCode, String deptCode,
                             ConfidentialityLevel conf, String fileType, String size, String urgency,
                             int level, UserAccount owner, Instant createdAt) {
        // The step index is min(level, steps.size()) - 1, so level must be at least 1. For
        // example, with four steps, level 3 picks index 2 and level 5 is clamped to index 3, the
        // last step.
        DocumentLink doc = createDocOnly(docs, cats, depts, title, catCode, deptCode, conf, fileType, size,
                urgency, steps.get(Math.min(level, steps.size()) - 1).getLabel(),
                ApprovalStatus.PENDING, owner, createdAt);
        ApprovalRequest a = new ApprovalRequest();
        a.setDocumentLink(doc);
        a.setRequestedBy(owner);
        a.setSetup(chain);
        // The level is stored as given, even when the label and the opened step come from the
        // clamped index.
        a.setCurrentLevel(level);
        a.setStatus(ApprovalStatus.PENDING);
        a.setStageLabel(steps.get(Math.min(level, steps.size()) - 1).getLabel());
        a.setCreatedAt(createdAt);
        ApprovalRequest saved = approvals.save(a);
        // The request is saved before its level is opened, so openLevel receives the persisted
        // instance.
        approvalService.openLevel(saved, steps.get(Math.min(level, steps.size()) - 1));
    }

    /** Opens the current level for pending requests that have no approval actions yet. */
    private void backfillPendingActions(ApprovalRequestRepo approvals, ApprovalService approvalService,
                                        ApprovalSetup chain, List<ApprovalLevelStep> steps) {
        // Pending requests are handled oldest first, and requests that already have actions are
        // left alone.
        for (ApprovalRequest req : approvals.findByStatusOrderByCreatedAtAsc(ApprovalStatus.PENDING)) {
            if (hasActions(req)) continue;
            // A null current level is treated as level 1.
            int level = req.getCurrentLevel() != null ? req.getCurrentLevel() : 1;
            // Matches the step by level number and falls back to the first step. For example,
            // level 7 in a four-step chain opens step 1. The caller guarantees steps is non-empty,
            // so get(0) is valid.
            ApprovalLevelStep step = steps.stream()
                    .filter(s -> s.getLevelNumber() == level)
                    .findFirst()
                    .orElse(steps.get(0));
            approvalService.openLevel(req, step);
        }
    }

    /**
     * Fetches the action repository from the Spring context and reports true when the request has
     * any actions.
     */
    private boolean hasActions(ApprovalRequest req) {
        return SpringContextHelper.getBean(ApprovalActionRepo.class)
                .countByApprovalRequestId(req.getId()) > 0;
    }

    /**
     * Builds and saves a document with no approval request. Unknown category or department codes
     * leave those fields null.
     */
    private DocumentLink createDocOnly(DocumentLinkRepo docs, DocumentCategoryRepo cats, DepartmentRepo depts,
                                       String title, String catCode, String deptCode,
                                       ConfidentialityLevel conf, String fileType, String size, String urgency,
                                       String stage, ApprovalStatus status, UserAccount owner, Instant createdAt) {
        DocumentLink d = new DocumentLink();
        // The suffix is the absolute value of the title's hashCode, so the same title always gives
        // the same reference number and document id.
        d.setReferenceNumber("AMU-DEMO-" + Math.abs(title.hashCode()));
        d.setTitle(title);
        d.setMayanDocumentId("LOCAL-DEMO-" + Math.abs(title.hashCode()));
        d.setCategory(cats.findByCodeIgnoreCase(catCode).orElse(null));
        d.setDepartment(depts.findByCodeIgnoreCase(deptCode).orElse(null));
        d.setConfidentiality(conf);
        d.setFileType(fileType);
        d.setFileSizeLabel(size);
        d.setUrgency(urgency);
        d.setStageLabel(stage);
        d.setApprovalStatus(status);
        d.setOwner(owner);
        d.setCreatedAt(createdAt);
        return docs.save(d);
    }

    /**
     * Saves an already decided request without calling openLevel. Its creation time is copied from
     * the document.
     */
    private void createDecidedApproval(ApprovalRequestRepo repo, ApprovalSetup chain,
                                       List<ApprovalLevelStep> steps,
                                       DocumentLink doc, UserAccount requester, UserAccount assignee,
                                       ApprovalStatus status, String stage) {
        ApprovalRequest a = new ApprovalRequest();
        a.setDocumentLink(doc);
        a.setRequestedBy(requester);
        a.setAssignedTo(assignee);
        a.setSetup(chain);
        // The current level is set to the number of steps, which puts the request at the last
        // level of the chain.
        a.setCurrentLevel(steps.size());
        a.setStatus(status);
        a.setStageLabel(stage);
        a.setCreatedAt(doc.getCreatedAt());
        // The decision time is set to one day before now.
        a.setDecidedAt(Instant.now().minus(1, ChronoUnit.DAYS));
        repo.save(a);
    }
}
