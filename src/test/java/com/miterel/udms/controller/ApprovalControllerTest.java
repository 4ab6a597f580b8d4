package com.miterel.udms.controller;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.put;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.fasterxml.jackson.databind.JsonNode;
import com.miterel.udms.ApiTestSupport;
import com.miterel.udms.repo.DocumentCategoryRepo;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;

/** Job 17: approvals routed through GOVERNANCE_CHAIN (Registry, Pro-VC office, VC office). */
class ApprovalControllerTest extends ApiTestSupport {
    @Autowired DocumentCategoryRepo categories;

    @Test
    void submittedRequestClimbsEachLevelToApproved() throws Exception {
        undoSeconds(0);
        String tag = UUID.randomUUID().toString().substring(0, 8);
        JsonNode doc = submit("Climb " + tag);
        long id = doc.path("approvalRequestId").asLong();
        assertThat(pendingFor("e.registrar")).contains(id);
        assertThat(pendingFor("pro.vc")).doesNotContain(id);
        assertThat(ok("s.student", get("/api/approvals?status=PENDING")).findValuesAsText("title")).contains("Climb " + tag);
        assertThat(ok("e.registrar", get("/api/approvals/search?q=" + tag)).path("totalElements").asInt()).isEqualTo(1);
        assertThat(ids("e.registrar", "/api/approvals/pending")).contains(id);
        assertThat(ok("s.student", get("/api/approvals/" + id)).path("levelLabel").asText()).isEqualTo("Registry review");

        assertThat(decide("e.registrar", id, "APPROVE").path("currentLevel").asInt()).isEqualTo(2);
        assertThat(pendingFor("e.registrar")).doesNotContain(id);
        assertThat(pendingFor("pro.vc")).contains(id);
        assertThat(decide("pro.vc", id, "approve").path("currentLevel").asInt()).isEqualTo(3);
        assertThat(pendingFor("vc.admin")).contains(id);
        assertThat(decide("vc.admin", id, "APPROVE").path("status").asText()).isEqualTo("APPROVED");

        assertThat(document(doc).path("approvalStatus").asText()).isEqualTo("APPROVED");
        List<Integer> approvedLevels = new ArrayList<>();
        ok("s.student", get("/api/approvals/" + id)).path("history").forEach(a -> {
            if (a.path("status").asText().equals("APPROVED")) approvedLevels.add(a.path("levelNumber").asInt());
        });
        assertThat(approvedLevels).containsExactly(1, 2, 3);
    }

    @Test
    void returnRejectResubmitAndRefusedDecisionsFollowTheLevels() throws Exception {
        undoSeconds(0);
        JsonNode doc = submit("Rules " + UUID.randomUUID());
        long id = doc.path("approvalRequestId").asLong();
        refused("pro.vc", decideRequest(id, "APPROVE"), 403, "NOT_LEVEL_APPROVER");
        refused("e.registrar", decideRequest(id, "MAYBE"), 400, "INVALID_DECISION");

        decide("e.registrar", id, "APPROVE");
        JsonNode back = decide("pro.vc", id, "RETURN");
        assertThat(back.path("status").asText()).isEqualTo("PENDING");
        assertThat(back.path("currentLevel").asInt()).isEqualTo(1);
        assertThat(pendingFor("e.registrar")).contains(id);
        assertThat(pendingFor("pro.vc")).doesNotContain(id);

        assertThat(decide("e.registrar", id, "RETURN").path("status").asText()).isEqualTo("RETURNED");
        assertThat(document(doc).path("approvalStatus").asText()).isEqualTo("RETURNED");
        refused("e.registrar", decideRequest(id, "APPROVE"), 409, "ALREADY_DECIDED");

        refused("d.dean", post("/api/approvals/" + id + "/resubmit"), 403, "NOT_REQUESTER");
        JsonNode again = ok("s.student", post("/api/approvals/" + id + "/resubmit"));
        assertThat(again.path("status").asText()).isEqualTo("PENDING");
        assertThat(again.path("currentLevel").asInt()).isEqualTo(1);
        refused("s.student", post("/api/approvals/" + id + "/resubmit"), 409, "NOT_RESUBMITTABLE");

        decide("e.registrar", id, "APPROVE");
        assertThat(decide("pro.vc", id, "REJECT").path("status").asText()).isEqualTo("REJECTED");
        assertThat(document(doc).path("approvalStatus").asText()).isEqualTo("REJECTED");
        assertThat(pendingFor("pro.vc")).doesNotContain(id);
    }

    @Test
    void delayedSubmitCanBeUndoneOrIsSubmittedByTheScheduledJob() throws Exception {
        token("d.dean");
        token("s.student");
        undoSeconds(4);
        JsonNode kept = submit("Kept " + UUID.randomUUID());
        assertThat(kept.path("approvalStatus").asText()).isEqualTo("DRAFT");
        assertThat(kept.path("canUndoSubmit").asBoolean()).isTrue();
        String undo = "/api/documents/" + kept.path("id").asLong() + "/undo-submit";
        refused("d.dean", post(undo), 403, "FORBIDDEN");
        assertThat(ok("s.student", post(undo)).path("stageLabel").asText()).isEqualTo("Draft");
        refused("s.student", post(undo), 409, "NO_SCHEDULED_SUBMIT");

        JsonNode sent = submit("Sent later " + UUID.randomUUID());
        assertThat(sent.path("approvalRequestId").isNull()).isTrue();
        long deadline = System.currentTimeMillis() + 20_000;
        while (!document(sent).path("approvalStatus").asText().equals("PENDING")
                && System.currentTimeMillis() < deadline) {
            Thread.sleep(500);
        }
        JsonNode routed = document(sent);
        assertThat(routed.path("approvalStatus").asText()).isEqualTo("PENDING");
        assertThat(pendingFor("e.registrar")).contains(routed.path("approvalRequestId").asLong());
        assertThat(document(kept).path("approvalStatus").asText()).isEqualTo("DRAFT");
        assertThat(document(kept).path("approvalRequestId").isNull()).isTrue();
        undoSeconds(0);
    }

    private void undoSeconds(int seconds) throws Exception {
        ok("vc.admin", withJson(put("/api/settings/uploads"), Map.of("requestSubmitUndoSeconds", seconds)));
    }

    private JsonNode submit(String title) throws Exception {
        return ok("s.student", withJson(post("/api/documents"),
                Map.of("title", title, "categoryId", categories.findByCodeIgnoreCase("EXAMS").orElseThrow().getId())));
    }

    private JsonNode document(JsonNode doc) throws Exception {
        return ok("s.student", get("/api/documents/" + doc.path("id").asLong()));
    }

    private List<Long> pendingFor(String user) throws Exception {
        return ids(user, "/api/approvals/pending/me");
    }

    private List<Long> ids(String user, String path) throws Exception {
        List<Long> ids = new ArrayList<>();
        ok(user, get(path)).forEach(a -> ids.add(a.path("id").asLong()));
        return ids;
    }

    private MockHttpServletRequestBuilder decideRequest(long id, String decision) throws Exception {
        return withJson(post("/api/approvals/" + id + "/decide"), Map.of("decision", decision, "comment", "by test"));
    }

    private JsonNode decide(String user, long id, String decision) throws Exception {
        return ok(user, decideRequest(id, decision));
    }

    private void refused(String user, MockHttpServletRequestBuilder request, int status, String code) throws Exception {
        as(user, request).andExpect(status().is(status)).andExpect(jsonPath("$.code").value(code));
    }
}
