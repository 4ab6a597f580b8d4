package com.miterel.udms.controller;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.delete;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.put;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.fasterxml.jackson.databind.JsonNode;
import com.miterel.udms.ApiTestSupport;
import com.miterel.udms.repo.DocumentCategoryRepo;
import com.miterel.udms.repo.UserAccountRepo;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;

/** Jobs 13 (documents without files), 14 (messages, stakeholders), 15 (collaborators), 16 (signatures). */
class DocumentControllerTest extends ApiTestSupport {
    @Autowired UserAccountRepo users;
    @Autowired DocumentCategoryRepo categories;

    @Test
    void requestsAreCreatedAsDraftOrSubmittedListedSearchedAndRead() throws Exception {
        routeAtOnce();
        String tag = tag();
        JsonNode draft = create("s.student", "Draft " + tag, "EXAMS", Map.of("submitForApproval", false));
        assertThat(draft.path("approvalStatus").asText()).isEqualTo("DRAFT");
        assertThat(draft.path("departmentCode").asText()).isEqualTo("BUS");
        assertThat(draft.path("approvalRequestId").isNull()).isTrue();
        JsonNode sent = create("s.student", "Sent " + tag, "EXAMS", Map.of());
        assertThat(sent.path("approvalStatus").asText()).isEqualTo("PENDING");
        assertThat(sent.path("currentLevel").asInt()).isEqualTo(1);
        assertThat(sent.path("totalLevels").asInt()).isEqualTo(3);
        JsonNode paid = create("s.student", "Paid " + tag, "STUDENT_RECORDS", Map.of());
        assertThat(paid.path("approvalStatus").asText()).isEqualTo("AWAITING_PAYMENT");
        assertThat(paid.path("amountDue").decimalValue()).isEqualByComparingTo("50");

        assertThat(ok("s.student", get("/api/documents?q=" + tag)).findValuesAsText("title"))
                .containsExactlyInAnyOrder("Draft " + tag, "Sent " + tag, "Paid " + tag);
        JsonNode page = ok("s.student", get("/api/documents/search?q=" + tag + "&categoryId=" + cat("EXAMS")));
        assertThat(page.path("totalElements").asInt()).isEqualTo(2);
        assertThat(ok("s.student", get("/api/documents/" + sent.path("id").asLong())).path("title").asText())
                .isEqualTo("Sent " + tag);
    }

    @Test
    void categoryOwnershipAndViewRulesHold() throws Exception {
        String tag = tag();
        Map<String, Object> draft = Map.of("submitForApproval", false);
        refused("s.student", createRequest("x", "COUNCIL", draft), 403, "CATEGORY_AUDIENCE");
        refused("vc.admin", createRequest("x", "COUNCIL", draft), 400, "CATEGORY_NOT_REQUEST");
        refused("s.student", createRequest("x", "EXAMS", Map.of("ownerUserId", userId("d.dean"))), 403, "OWNER_OVERRIDE");
        refused("r.clerk", createRequest("x", "EXAMS", Map.of("ownerUserId", userId("d.dean"))), 400, "NOT_STUDENT");

        JsonNode forStudent = create("r.clerk", "For student " + tag, "EXAMS",
                Map.of("ownerUserId", userId("s.student"), "submitForApproval", false));
        assertThat(forStudent.path("ownerId").asLong()).isEqualTo(userId("s.student"));
        assertThat(forStudent.path("departmentCode").asText()).isEqualTo("BUS");
        String path = "/api/documents/" + forStudent.path("id").asLong();
        ok("s.student", get(path));
        ok("d.dean", get(path));
        refused("f.officer", get(path), 403, "FORBIDDEN");
        assertThat(ok("f.officer", get("/api/documents?q=" + tag))).isEmpty();

        JsonNode clerkOwn = create("r.clerk", "Clerk own " + tag, "EXAMS", draft);
        refused("s.student", get("/api/documents/" + clerkOwn.path("id").asLong()), 403, "FORBIDDEN");
        assertThat(ok("s.student", get("/api/documents?q=" + tag)).findValuesAsText("title"))
                .containsExactly("For student " + tag);
    }

    @Test
    void stakeholdersExchangePublicAndDirectMessages() throws Exception {
        routeAtOnce();
        String doc = "/api/documents/" + create("s.student", "Messages " + tag(), "EXAMS", Map.of()).path("id").asLong();
        assertThat(ok("s.student", get(doc + "/stakeholders")).findValuesAsText("username"))
                .contains("s.student", "d.dean", "e.registrar").doesNotContain("f.officer");

        long publicId = ok("s.student", withJson(post(doc + "/messages"), Map.of("body", "Any news?"))).path("id").asLong();
        JsonNode direct = ok("s.student", withJson(post(doc + "/messages"),
                Map.of("body", "For registry", "recipientUserIds", List.of(userId("e.registrar")))));
        assertThat(direct.path("visibility").asText()).isEqualTo("DIRECT");
        ok("e.registrar", withJson(post(doc + "/messages"),
                Map.of("body", "Reply", "parentId", publicId, "recipientUserIds", List.of(userId("s.student")))));

        assertThat(ok("d.dean", get(doc + "/messages")).findValuesAsText("body")).containsExactly("Any news?");
        assertThat(ok("e.registrar", get(doc + "/messages")).findValuesAsText("body"))
                .containsExactly("Any news?", "For registry", "Reply");
        assertThat(ok("s.student", get(doc + "/messages?visibility=DIRECT")).findValuesAsText("body"))
                .containsExactly("For registry", "Reply");

        refused("s.student", withJson(post(doc + "/messages"),
                Map.of("body", "x", "recipientUserIds", List.of(userId("f.officer")))), 400, "NOT_STAKEHOLDER");
        refused("s.student", withJson(post(doc + "/messages"),
                Map.of("body", "x", "recipientUserIds", List.of(userId("s.student")))), 400, "INVALID_RECIPIENT");
        refused("f.officer", withJson(post(doc + "/messages"),
                Map.of("body", "x", "recipientUserIds", List.of(userId("s.student")))), 403, "NOT_STAKEHOLDER");
    }

    @Test
    void ownerSharesWithACollaboratorWhoGainsAccessUntilRemoved() throws Exception {
        String tag = tag();
        String doc = "/api/documents/" + create("s.student", "Shared " + tag, "EXAMS",
                Map.of("submitForApproval", false)).path("id").asLong();
        refused("f.officer", get(doc), 403, "FORBIDDEN");
        assertThat(ok("s.student", get(doc + "/collaborators/candidates")).findValuesAsText("username"))
                .contains("f.officer").doesNotContain("s.student");

        long collaborator = ok("s.student", withJson(post(doc + "/collaborators"), Map.of("userId", userId("f.officer"))))
                .path("id").asLong();
        assertThat(ok("s.student", get(doc + "/collaborators")).findValuesAsText("username")).containsExactly("f.officer");
        assertThat(ok("s.student", get(doc + "/collaborators/candidates")).findValuesAsText("username"))
                .doesNotContain("f.officer");
        ok("f.officer", get(doc));
        assertThat(ok("f.officer", get("/api/documents?q=" + tag)).findValuesAsText("title")).containsExactly("Shared " + tag);

        refused("s.student", withJson(post(doc + "/collaborators"), Map.of("userId", userId("s.student"))), 400, "OWNER");
        refused("d.dean", withJson(post(doc + "/collaborators"), Map.of("userId", userId("r.clerk"))), 403, "FORBIDDEN");

        ok("s.student", delete(doc + "/collaborators/" + collaborator));
        refused("f.officer", get(doc), 403, "FORBIDDEN");
    }

    @Test
    void stakeholdersSignTypedAndDrawnAndSignaturesAreRemoved() throws Exception {
        String doc = "/api/documents/" + create("s.student", "Signed " + tag(), "EXAMS",
                Map.of("submitForApproval", false)).path("id").asLong();
        JsonNode typed = ok("s.student", withJson(post(doc + "/signatures"), Map.of("signedName", "Sam Student")));
        assertThat(typed.path("signatureType").asText()).isEqualTo("TYPED");
        refused("s.student", withJson(post(doc + "/signatures"), Map.of("signedName", "Again")), 409, "EXISTS");
        refused("d.dean", withJson(post(doc + "/signatures"),
                Map.of("signatureType", "DRAWN", "signedName", "Clara")), 400, "IMAGE");
        ok("d.dean", withJson(post(doc + "/signatures"), Map.of("signatureType", "DRAWN", "signedName", "Clara",
                "imageData", "data:image/png;base64,iVBORw0KGgo=")));
        refused("r.clerk", withJson(post(doc + "/signatures"), Map.of("signedName", "Mia")), 403, "NOT_STAKEHOLDER");

        String typedPath = doc + "/signatures/" + typed.path("id").asLong();
        refused("d.dean", delete(typedPath), 403, "FORBIDDEN");
        ok("d.dean", delete(doc + "/signatures/me"));
        assertThat(ok("d.dean", get(doc + "/signatures")).findValuesAsText("username")).containsExactly("s.student");
        ok("vc.admin", delete(typedPath));
        assertThat(ok("s.student", get(doc + "/signatures"))).isEmpty();
        assertThat(ok("s.student", get(doc + "/signatures?includeRemoved=true")).findValuesAsText("status"))
                .containsExactly("REMOVED", "REMOVED");
    }

    private void routeAtOnce() throws Exception {
        ok("vc.admin", withJson(put("/api/settings/uploads"), Map.of("requestSubmitUndoSeconds", 0)));
    }

    private static String tag() {
        return UUID.randomUUID().toString().substring(0, 8);
    }

    private Long userId(String username) {
        return users.findByUsernameIgnoreCase(username).orElseThrow().getId();
    }

    private Long cat(String code) {
        return categories.findByCodeIgnoreCase(code).orElseThrow().getId();
    }

    private MockHttpServletRequestBuilder createRequest(String title, String category, Map<String, Object> extra)
            throws Exception {
        Map<String, Object> body = new HashMap<>(extra);
        body.put("title", title);
        body.put("categoryId", cat(category));
        return withJson(post("/api/documents"), body);
    }

    private JsonNode create(String user, String title, String category, Map<String, Object> extra) throws Exception {
        return ok(user, createRequest(title, category, extra));
    }

    private void refused(String user, MockHttpServletRequestBuilder request, int status, String code) throws Exception {
        as(user, request).andExpect(status().is(status)).andExpect(jsonPath("$.code").value(code));
    }
}
