/*
 * Drives the approval-setup endpoints and the approval workflow through HTTP requests made as
 * named test users, reading JSON answers and checking fields and refusal codes. Setup tests
 * create, read, rename, re-level and deactivate routes; workflow tests submit a student's EXAMS
 * document and move it through the levels with APPROVE, RETURN, REJECT and resubmit. Several tests
 * change the shared submit-undo delay through undoSeconds, so each one that depends on it sets it
 * first. The delayed-submit tests depend on a scheduled job and wait for it with awaitRouted.
 * Random tags from tag() keep codes and titles apart from rows made by other tests.
 */
package com.miterel.udms.controller;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.*;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.*;

import com.fasterxml.jackson.databind.JsonNode;
import com.miterel.udms.ApiTestSupport;
import com.miterel.udms.repo.ApprovalRequestRepo;
import com.miterel.udms.repo.DepartmentRepo;
import com.miterel.udms.repo.DocumentCategoryRepo;
import com.miterel.udms.repo.DocumentLinkRepo;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;

/** Approval setups, and approvals on GOVERNANCE_CHAIN (Registry, Pro-VC office, VC office). */
class ApprovalControllerTest extends ApiTestSupport {
    private static final String SETUPS = "/api/approval-setups";
    /**
     * Repositories are used to resolve seeded ids from codes and, in the scheduled-submit test, to
     * read stored rows directly instead of through the API.
     */
    @Autowired DocumentCategoryRepo categories;
    @Autowired DepartmentRepo departments;
    @Autowired ApprovalRequestRepo approvals;
    @Autowired DocumentLinkRepo documents;

    @Test
    void setupIsCreatedReadUpdatedGivenNewLevelsAndDeactivated() throws Exception {
        String code = "ROUTE_" + tag().toUpperCase();
        // The code is sent in lower case and expected back in upper case, so creation normalises
        // it; for example, route_ab12cd34 comes back as ROUTE_AB12CD34.
        JsonNode created = ok("vc.admin", setup(code.toLowerCase(), level(1, "REGISTRY"), level(2, "VC_OFFICE")));
        assertThat(at(created, "code")).isEqualTo(code);
        String path = SETUPS + "/" + at(created, "id");
        assertThat(codes("")).contains(code);

        Long exams = categories.findByCodeIgnoreCase("EXAMS").orElseThrow().getId();
        JsonNode updated = ok("vc.admin", withJson(put(path), Map.of("name", "Exams", "categoryId", exams)));
        assertThat(at(updated, "categoryName")).isEqualTo("Exams");
        // Changing only name and category leaves the two existing levels in place.
        assertThat(updated.path("levels")).hasSize(2);

        // Levels are sent as 3, 1, 2 and replace the old two; the read below lists them by level
        // number, giving BUS, REGISTRY, VC_OFFICE and a count of 3.
        ok("vc.admin", withJson(put(path + "/levels"),
                Map.of("levels", List.of(level(3, "VC_OFFICE"), level(1, "BUS"), level(2, "REGISTRY")))));
        JsonNode read = ok("pro.vc", get(path));
        assertThat(at(read, "numberOfLevels")).isEqualTo("3");
        assertThat(read.path("levels").findValuesAsText("departmentCode")).containsExactly("BUS", "REGISTRY", "VC_OFFICE");

        // Delete deactivates rather than removes: the setup drops out of the default list but
        // still appears with includeInactive=true.
        assertThat(at(ok("vc.admin", delete(path)), "active")).isEqualTo("false");
        assertThat(codes("")).doesNotContain(code);
        assertThat(codes("?includeInactive=true")).contains(code);
    }

    @Test
    void invalidSetupsAndTheDefaultRouteAreRefused() throws Exception {
        String code = "GAP_" + tag().toUpperCase();
        // Levels 1 and 3 leave a gap at 2, so the setup is refused, and the next line proves
        // nothing was stored under that code.
        refused("vc.admin", setup(code, level(1, "REGISTRY"), level(3, "VC_OFFICE")), 400, "INVALID_LEVELS");
        assertThat(codes("?includeInactive=true")).doesNotContain(code);
        refused("vc.admin", setup("9BAD", level(1, "REGISTRY")), 400, "INVALID_CODE");
        // The duplicate check ignores case, because lower-case governance_chain collides with the
        // seeded GOVERNANCE_CHAIN.
        refused("vc.admin", setup("governance_chain", level(1, "REGISTRY")), 409, "DUPLICATE");
        // findParents returns every object that has a code field; the one whose code is
        // GOVERNANCE_CHAIN supplies the id of the default route.
        String chain = ok("pro.vc", get(SETUPS)).findParents("code").stream()
                .filter(s -> at(s, "code").equals("GOVERNANCE_CHAIN")).findFirst().map(s -> at(s, "id")).orElseThrow();
        refused("vc.admin", delete(SETUPS + "/" + chain), 409, "DEFAULT_SETUP");
    }

    @Test
    void submittedRequestClimbsEachLevelToApproved() throws Exception {
        // A zero undo delay routes a submission at once, so approvalRequestId is present in the
        // response to submit.
        undoSeconds(0);
        String tag = tag();
        JsonNode doc = submit("Climb " + tag);
        long id = doc.path("approvalRequestId").asLong();
        assertThat(pendingFor("e.registrar")).contains(id);
        assertThat(ok("s.student", get("/api/approvals?status=PENDING")).findValuesAsText("title")).contains("Climb " + tag);
        // The search matches exactly one request because the tag is unique to this run.
        assertThat(at(ok("e.registrar", get("/api/approvals/search?q=" + tag)), "totalElements")).isEqualTo("1");
        assertThat(ids("e.registrar", "/api/approvals/pending")).contains(id);
        assertThat(at(ok("s.student", get("/api/approvals/" + id)), "levelLabel")).isEqualTo("Registry review");

        // Each APPROVE moves currentLevel up by one and takes the request out of the previous
        // approver's queue.
        assertThat(at(decide("e.registrar", id, "APPROVE"), "currentLevel")).isEqualTo("2");
        assertThat(pendingFor("e.registrar")).doesNotContain(id);
        assertThat(pendingFor("pro.vc")).contains(id);
        // Lower-case "approve" is accepted, so decision words are matched without regard to case.
        assertThat(at(decide("pro.vc", id, "approve"), "currentLevel")).isEqualTo("3");
        assertThat(pendingFor("vc.admin")).contains(id);
        // Approving at the last level, level 3, ends the request as APPROVED, and the document's
        // approvalStatus follows.
        assertThat(at(decide("vc.admin", id, "APPROVE"), "status")).isEqualTo("APPROVED");
        assertThat(at(document(doc), "approvalStatus")).isEqualTo("APPROVED");

        // The history keeps one entry per decision; collecting the level numbers of APPROVED
        // entries in order must give 1, 2, 3.
        List<Integer> approvedLevels = new ArrayList<>();
        ok("s.student", get("/api/approvals/" + id)).path("history").forEach(a -> {
            if (at(a, "status").equals("APPROVED")) approvedLevels.add(a.path("levelNumber").asInt());
        });
        assertThat(approvedLevels).containsExactly(1, 2, 3);
    }

    @Test
    void returnRejectResubmitAndRefusedDecisionsFollowTheLevels() throws Exception {
        undoSeconds(0);
        JsonNode doc = submit("Rules " + tag());
        long id = doc.path("approvalRequestId").asLong();
        // pro.vc approves level 2, so acting while the request is still at level 1 is refused with
        // 403.
        refused("pro.vc", decision(id, "APPROVE"), 403, "NOT_LEVEL_APPROVER");
        refused("e.registrar", decision(id, "MAYBE"), 400, "INVALID_DECISION");

        decide("e.registrar", id, "APPROVE");
        // RETURN at level 2 sends the request back to level 1 and keeps it PENDING; status and
        // level are joined so one assertion checks both, "PENDING" + "1".
        JsonNode back = decide("pro.vc", id, "RETURN");
        assertThat(at(back, "status") + at(back, "currentLevel")).isEqualTo("PENDING1");
        assertThat(pendingFor("e.registrar")).contains(id);
        assertThat(pendingFor("pro.vc")).doesNotContain(id);

        // RETURN at level 1 has no level to go back to, so the request ends as RETURNED and
        // accepts no further decisions.
        assertThat(at(decide("e.registrar", id, "RETURN"), "status")).isEqualTo("RETURNED");
        assertThat(at(document(doc), "approvalStatus")).isEqualTo("RETURNED");
        refused("e.registrar", decision(id, "APPROVE"), 409, "ALREADY_DECIDED");

        String resubmit = "/api/approvals/" + id + "/resubmit";
        // Only the requester may resubmit, and resubmitting restarts at level 1; a second resubmit
        // is refused because the request is no longer returned.
        refused("d.dean", post(resubmit), 403, "NOT_REQUESTER");
        JsonNode again = ok("s.student", post(resubmit));
        assertThat(at(again, "status") + at(again, "currentLevel")).isEqualTo("PENDING1");
        refused("s.student", post(resubmit), 409, "NOT_RESUBMITTABLE");

        decide("e.registrar", id, "APPROVE");
        // REJECT at level 2 ends the request at once, without reaching level 3.
        assertThat(at(decide("pro.vc", id, "REJECT"), "status")).isEqualTo("REJECTED");
        assertThat(at(document(doc), "approvalStatus")).isEqualTo("REJECTED");
        assertThat(pendingFor("pro.vc")).doesNotContain(id);
    }

    @Test
    void delayedSubmitCanBeUndoneOrIsSubmittedByTheScheduledJob() throws Exception {
        token("d.dean");
        token("s.student");
        // With a 4-second undo window the document stays DRAFT and offers canUndoSubmit until the
        // window passes or the owner undoes it.
        undoSeconds(4);
        JsonNode kept = submit("Kept " + tag());
        assertThat(at(kept, "approvalStatus") + at(kept, "canUndoSubmit")).isEqualTo("DRAFTtrue");
        String undo = "/api/documents/" + at(kept, "id") + "/undo-submit";
        // Undo is refused for anyone but the owner, and a second undo by the owner is refused
        // because nothing is scheduled any more.
        refused("d.dean", post(undo), 403, "FORBIDDEN");
        assertThat(at(ok("s.student", post(undo)), "stageLabel")).isEqualTo("Draft");
        refused("s.student", post(undo), 409, "NO_SCHEDULED_SUBMIT");

        // This second document is left to its window, so it has no approval request yet;
        // awaitRouted waits for the scheduled job to route it.
        JsonNode sent = submit("Sent later " + tag());
        assertThat(sent.path("approvalRequestId").isNull()).isTrue();
        JsonNode routed = awaitRouted(sent.path("id").asLong());
        assertThat(at(routed, "approvalStatus")).isEqualTo("PENDING");
        assertThat(pendingFor("e.registrar")).contains(routed.path("approvalRequestId").asLong());
        // The undone document is still DRAFT, so the job only submits documents that remain
        // scheduled.
        assertThat(at(document(kept), "approvalStatus")).isEqualTo("DRAFT");
        // The delay is set back to zero so later tests route submissions at once.
        undoSeconds(0);
    }

    @Test
    void scheduledSubmitWithoutApproversStaysScheduledUntilTheLevelHasOne() throws Exception {
        // Builds a department with no users, a category and a one-level setup pointing at that
        // department, so the level has no approver.
        String code = "EMPTY_" + tag().toUpperCase();
        long dept = ok("vc.admin", withJson(post("/api/departments"),
                Map.of("code", code, "name", "Empty " + code, "type", "ACADEMIC"))).path("id").asLong();
        long category = ok("vc.admin", withJson(post("/api/document-categories"),
                Map.of("code", code, "name", "Empty " + code, "audience", "STUDENT"))).path("id").asLong();
        ok("vc.admin", withJson(post(SETUPS), Map.of("code", code, "name", "Empty " + code, "categoryId", category,
                "levels", List.of(Map.of("levelNumber", 1, "label", "Empty", "departmentId", dept)))));
        undoSeconds(1);
        long doc = ok("s.student", withJson(post("/api/documents"), Map.of("title", "Waits " + code,
                "categoryId", category))).path("id").asLong();
        // The document was created under a 1-second delay; setting the delay back to zero does not
        // clear its scheduled time.
        undoSeconds(0);
        // Five seconds is well past the 1-second delay, so the job has had its chance; the request
        // is still missing and scheduledSubmitAt is still set.
        Thread.sleep(5_000);
        assertThat(approvals.findByDocumentLinkIdOrderByCreatedAtDesc(doc)).isEmpty();
        assertThat(documents.findById(doc).orElseThrow().getScheduledSubmitAt()).isNotNull();

        // Creating a REGISTRAR in the empty department gives the level an approver, after which
        // the job routes the waiting document to PENDING.
        ok("vc.admin", withJson(post("/api/users"), Map.of("username", code.toLowerCase(), "fullName", "Late approver",
                "password", PASSWORD, "roleCode", "REGISTRAR", "departmentCode", code)));
        assertThat(at(awaitRouted(doc), "approvalStatus")).isEqualTo("PENDING");
    }

    private static String tag() {
        // A UUID string has its first hyphen at index 8, so the first eight characters are always
        // hex digits, for example 3f2a9c1b.
        return UUID.randomUUID().toString().substring(0, 8);
    }

    private static String at(JsonNode node, String field) {
        // path yields a missing node for an absent field, so this returns empty text instead of
        // throwing; numbers come back as text, so currentLevel 2 reads as "2".
        return node.path(field).asText();
    }

    private Map<String, Object> level(int number, String deptCode) {
        // orElseThrow makes the test fail at once if the department code is not seeded.
        return Map.of("levelNumber", number, "label", "Level " + number,
                "departmentId", departments.findByCodeIgnoreCase(deptCode).orElseThrow().getId());
    }

    @SafeVarargs
    private MockHttpServletRequestBuilder setup(String code, Map<String, Object>... levels) throws Exception {
        return withJson(post(SETUPS), Map.of("code", code, "name", "Route " + code, "levels", List.of(levels)));
    }

    /**
     * The query is appended as given, so it must be empty or begin with "?".
     */
    private List<String> codes(String query) throws Exception {
        return ok("pro.vc", get(SETUPS + query)).findValuesAsText("code");
    }

    private void undoSeconds(int seconds) throws Exception {
        ok("vc.admin", withJson(put("/api/settings/uploads"), Map.of("requestSubmitUndoSeconds", seconds)));
    }

    private JsonNode submit(String title) throws Exception {
        // Posting a document as s.student submits it; whether it routes at once depends on the
        // current undo delay.
        return ok("s.student", withJson(post("/api/documents"),
                Map.of("title", title, "categoryId", categories.findByCodeIgnoreCase("EXAMS").orElseThrow().getId())));
    }

    private JsonNode document(JsonNode doc) throws Exception {
        return ok("s.student", get("/api/documents/" + at(doc, "id")));
    }

    /** The student's document once the scheduled job has routed it to PENDING, or as it stands after 20 s. */
    private JsonNode awaitRouted(long documentId) throws Exception {
        // Polls every 500 ms for up to 20 s, about 40 reads, and returns the last read even if it
        // is not PENDING, so the caller's assertion shows the status actually reached.
        long deadline = System.currentTimeMillis() + 20_000;
        JsonNode document = ok("s.student", get("/api/documents/" + documentId));
        while (!at(document, "approvalStatus").equals("PENDING") && System.currentTimeMillis() < deadline) {
            Thread.sleep(500);
            document = ok("s.student", get("/api/documents/" + documentId));
        }
        return document;
    }

    private List<Long> pendingFor(String user) throws Exception {
        return ids(user, "/api/approvals/pending/me");
    }

    private List<Long> ids(String user, String path) throws Exception {
        List<Long> ids = new ArrayList<>();
        // The response is a JSON array, and each element's id is collected in response order.
        ok(user, get(path)).forEach(a -> ids.add(a.path("id").asLong()));
        return ids;
    }

    /**
     * Only builds the request, so refused can send it and check an error while decide checks a
     * success.
     */
    private MockHttpServletRequestBuilder decision(long id, String word) throws Exception {
        return withJson(post("/api/approvals/" + id + "/decide"), Map.of("decision", word, "comment", "by test"));
    }

    private JsonNode decide(String user, long id, String word) throws Exception {
        return ok(user, decision(id, word));
    }

    private void refused(String user, MockHttpServletRequestBuilder request, int status, String code) throws Exception {
        // Error answers carry a code field, which is checked together with the HTTP status.
        as(user, request).andExpect(status().is(status)).andExpect(jsonPath("$.code").value(code));
    }
}
