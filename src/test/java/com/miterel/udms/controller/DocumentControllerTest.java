package com.miterel.udms.controller;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.*;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.*;

import com.fasterxml.jackson.databind.JsonNode;
import com.miterel.udms.ApiTestSupport;
import com.miterel.udms.repo.DocumentCategoryRepo;
import com.miterel.udms.repo.UserAccountRepo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;

/** Documents without files, messages, collaborators, signatures and the inbox. */
class DocumentControllerTest extends ApiTestSupport {
    /**
     * Map.of is immutable, so createRequest copies it before adding title and category.
     */
    private static final Map<String, Object> DRAFT = Map.of("submitForApproval", false);
    @Autowired UserAccountRepo users;
    @Autowired DocumentCategoryRepo categories;

    @Test
    void requestsAreCreatedAsDraftOrSubmittedListedSearchedAndRead() throws Exception {
        // Submission setting is global, so every test that expects immediate routing sets it
        // itself.
        routeAtOnce();
        // A random tag keeps list and search results down to this test's documents.
        String tag = tag();
        JsonNode draft = create("s.student", "Draft " + tag, "EXAMS", DRAFT);
        assertThat(at(draft, "approvalStatus")).isEqualTo("DRAFT");
        JsonNode sent = create("s.student", "Sent " + tag, "EXAMS", Map.of());
        // A submitted EXAMS request starts at level 1 of 3.
        assertThat(at(sent, "approvalStatus") + at(sent, "currentLevel") + "/" + at(sent, "totalLevels"))
                .isEqualTo("PENDING1/3");
        // STUDENT_RECORDS is priced, so submission waits for payment instead of going PENDING; 50
        // is the amount due.
        JsonNode paid = create("s.student", "Paid " + tag, "STUDENT_RECORDS", Map.of());
        assertThat(at(paid, "approvalStatus")).isEqualTo("AWAITING_PAYMENT");
        assertThat(paid.path("amountDue").decimalValue()).isEqualByComparingTo("50");

        assertThat(ok("s.student", get("/api/documents?q=" + tag)).findValuesAsText("title"))
                .containsExactlyInAnyOrder("Draft " + tag, "Sent " + tag, "Paid " + tag);
        // Only two of the three are EXAMS; "Paid" is in STUDENT_RECORDS.
        assertThat(at(ok("s.student", get("/api/documents/search?q=" + tag + "&categoryId=" + cat("EXAMS"))),
                "totalElements")).isEqualTo("2");
        assertThat(at(ok("s.student", get("/api/documents/" + at(sent, "id"))), "title")).isEqualTo("Sent " + tag);

        String many = tag();
        // 101 matching drafts all come back from the plain list, so it is not truncated.
        for (int i = 0; i < 101; i++) create("s.student", "Many " + many + " " + i, "EXAMS", DRAFT);
        assertThat(ok("s.student", get("/api/documents?q=" + many))).hasSize(101);
    }

    @Test
    void categoryOwnershipAndViewRulesHold() throws Exception {
        String tag = tag();
        // A student cannot use a COUNCIL category; the admin passes the audience check but COUNCIL
        // is not a request category.
        refused("s.student", createRequest("x", "COUNCIL", DRAFT), 403, "CATEGORY_AUDIENCE");
        refused("vc.admin", createRequest("x", "COUNCIL", DRAFT), 400, "CATEGORY_NOT_REQUEST");
        // Only staff may name another owner, and the named owner must be a student.
        refused("s.student", createRequest("x", "EXAMS", Map.of("ownerUserId", userId("d.dean"))), 403, "OWNER_OVERRIDE");
        refused("r.clerk", createRequest("x", "EXAMS", Map.of("ownerUserId", userId("d.dean"))), 400, "NOT_STUDENT");

        // The department comes from the owner, not from the clerk who created it.
        JsonNode forStudent = create("r.clerk", "For student " + tag, "EXAMS", Map.of("ownerUserId", userId("s.student")));
        assertThat(at(forStudent, "departmentCode")).isEqualTo("BUS");
        String path = "/api/documents/" + at(forStudent, "id");
        ok("d.dean", get(path));
        refused("f.officer", get(path), 403, "FORBIDDEN");
        // A reader without access gets an empty list, not a refusal.
        assertThat(ok("f.officer", get("/api/documents?q=" + tag))).isEmpty();

        JsonNode clerkOwn = create("r.clerk", "Clerk own " + tag, "EXAMS", DRAFT);
        refused("s.student", get("/api/documents/" + at(clerkOwn, "id")), 403, "FORBIDDEN");
        // The student sees the request made on their behalf but never the clerk's own draft.
        assertThat(ok("s.student", get("/api/documents?q=" + tag)).findValuesAsText("title"))
                .containsExactly("For student " + tag);
    }

    @Test
    void stakeholdersExchangePublicAndDirectMessages() throws Exception {
        // Once routed, the stakeholders include d.dean and e.registrar; f.officer is not one.
        routeAtOnce();
        String doc = newDoc("Messages " + tag(), Map.of());
        assertThat(ok("s.student", get(doc + "/stakeholders")).findValuesAsText("username"))
                .contains("s.student", "d.dean", "e.registrar").doesNotContain("f.officer");

        long publicId = ok("s.student", message(doc, "Any news?")).path("id").asLong();
        ok("s.student", message(doc, "For registry", "e.registrar"));
        ok("e.registrar", withJson(post(doc + "/messages"),
                Map.of("body", "Reply", "parentId", publicId, "recipientUserIds", List.of(userId("s.student")))));

        // Direct messages reach only sender and recipients, so the dean sees only the public one.
        assertThat(ok("d.dean", get(doc + "/messages")).findValuesAsText("body")).containsExactly("Any news?");
        assertThat(ok("e.registrar", get(doc + "/messages")).findValuesAsText("body"))
                .containsExactly("Any news?", "For registry", "Reply");
        // visibility=DIRECT drops the public message.
        assertThat(ok("s.student", get(doc + "/messages?visibility=DIRECT")).findValuesAsText("body"))
                .containsExactly("For registry", "Reply");

        // A recipient must be a stakeholder other than the sender; a non-stakeholder cannot post
        // at all.
        refused("s.student", message(doc, "x", "f.officer"), 400, "NOT_STAKEHOLDER");
        refused("s.student", message(doc, "x", "s.student"), 400, "INVALID_RECIPIENT");
        refused("f.officer", message(doc, "x", "s.student"), 403, "NOT_STAKEHOLDER");
    }

    @Test
    void ownerSharesWithACollaboratorWhoGainsAccessUntilRemoved() throws Exception {
        String tag = tag();
        String doc = newDoc("Shared " + tag, DRAFT);
        refused("f.officer", get(doc), 403, "FORBIDDEN");
        // The owner is never offered as a candidate.
        assertThat(ok("s.student", get(doc + "/collaborators/candidates")).findValuesAsText("username"))
                .contains("f.officer").doesNotContain("s.student");

        long collaborator = ok("s.student", withJson(post(doc + "/collaborators"), Map.of("userId", userId("f.officer"))))
                .path("id").asLong();
        assertThat(ok("s.student", get(doc + "/collaborators")).findValuesAsText("username")).containsExactly("f.officer");
        assertThat(ok("f.officer", get("/api/documents?q=" + tag)).findValuesAsText("title")).containsExactly("Shared " + tag);

        // The owner cannot be added as a collaborator, and only the owner may add one.
        refused("s.student", withJson(post(doc + "/collaborators"), Map.of("userId", userId("s.student"))), 400, "OWNER");
        refused("d.dean", withJson(post(doc + "/collaborators"), Map.of("userId", userId("r.clerk"))), 403, "FORBIDDEN");

        // Removal uses the collaborator record id, not the user id.
        ok("s.student", delete(doc + "/collaborators/" + collaborator));
        refused("f.officer", get(doc), 403, "FORBIDDEN");
    }

    @Test
    void stakeholdersSignTypedAndDrawnAndSignaturesAreRemoved() throws Exception {
        String doc = newDoc("Signed " + tag(), DRAFT);
        // signatureType defaults to TYPED.
        JsonNode typed = ok("s.student", withJson(post(doc + "/signatures"), Map.of("signedName", "Sam Student")));
        assertThat(at(typed, "signatureType")).isEqualTo("TYPED");
        // A user holds at most one active signature per document.
        refused("s.student", withJson(post(doc + "/signatures"), Map.of("signedName", "Again")), 409, "EXISTS");
        // A DRAWN signature needs imageData.
        refused("d.dean", withJson(post(doc + "/signatures"),
                Map.of("signatureType", "DRAWN", "signedName", "Clara")), 400, "IMAGE");
        ok("d.dean", withJson(post(doc + "/signatures"), Map.of("signatureType", "DRAWN", "signedName", "Clara",
                "imageData", "data:image/png;base64,iVBORw0KGgo=")));
        refused("r.clerk", withJson(post(doc + "/signatures"), Map.of("signedName", "Mia")), 403, "NOT_STAKEHOLDER");

        String typedPath = doc + "/signatures/" + typed.path("id").asLong();
        // Others' signatures need admin rights to remove; a user's own goes through
        // /signatures/me.
        refused("d.dean", delete(typedPath), 403, "FORBIDDEN");
        ok("d.dean", delete(doc + "/signatures/me"));
        assertThat(ok("d.dean", get(doc + "/signatures")).findValuesAsText("username")).containsExactly("s.student");
        ok("vc.admin", delete(typedPath));
        assertThat(ok("s.student", get(doc + "/signatures"))).isEmpty();
        // Removal is soft: both removed rows come back with includeRemoved.
        assertThat(ok("s.student", get(doc + "/signatures?includeRemoved=true")).findValuesAsText("status"))
                .containsExactly("REMOVED", "REMOVED");
    }

    @Test
    void unreadDirectMessagesStayInTheInboxUntilTheRecipientMarksThemRead() throws Exception {
        String doc = newDoc("Inbox " + tag(), DRAFT);
        long first = ok("s.student", message(doc, "First", "d.dean")).path("id").asLong();
        long publicOne = ok("s.student", message(doc, "Public")).path("id").asLong();
        JsonNode inbox = ok("d.dean", get("/api/inbox"));
        // The dean's inbox also holds other tests' messages, so the count is checked relative to
        // this baseline.
        long unread = inbox.path("unreadCount").asLong();
        // Public messages never reach the inbox.
        assertThat(inboxIds(inbox)).contains(first).doesNotContain(publicOne);

        ok("d.dean", post("/api/inbox/messages/" + first + "/read"));
        inbox = ok("d.dean", get("/api/inbox"));
        assertThat(inbox.path("unreadCount").asLong()).isEqualTo(unread - 1);
        assertThat(inboxIds(inbox)).doesNotContain(first);

        long second = ok("s.student", message(doc, "Second", "d.dean")).path("id").asLong();
        // Only the recipient's read mark counts; the sender's leaves the dean's inbox unchanged.
        ok("s.student", post("/api/inbox/messages/" + second + "/read"));
        assertThat(inboxIds(ok("d.dean", get("/api/inbox")))).contains(second);
        // Marking the whole document read clears every message of it from the inbox.
        ok("d.dean", post(doc.replace("/api/documents/", "/api/inbox/documents/") + "/read"));
        assertThat(inboxIds(ok("d.dean", get("/api/inbox")))).doesNotContain(second);

        refused("d.dean", post("/api/inbox/messages/999999/read"), 404, "NOT_FOUND");
    }

    /** A public message, or a direct one when recipients are named. */
    private MockHttpServletRequestBuilder message(String doc, String body, String... to) throws Exception {
        // With no recipients an empty list is still sent; userId fails the test on an unknown
        // username.
        return withJson(post(doc + "/messages"), Map.of("body", body,
                "recipientUserIds", Arrays.stream(to).map(this::userId).toList()));
    }

    private static List<Long> inboxIds(JsonNode inbox) {
        List<Long> ids = new ArrayList<>();
        // An inbox without items yields an empty list.
        inbox.path("items").forEach(i -> ids.add(i.path("messageId").asLong()));
        return ids;
    }

    private void routeAtOnce() throws Exception {
        // Zero undo seconds routes a submitted request at once.
        ok("vc.admin", withJson(put("/api/settings/uploads"), Map.of("requestSubmitUndoSeconds", 0)));
    }

    private static String at(JsonNode node, String field) {
        return node.path(field).asText();
    }

    private static String tag() {
        // The first eight characters of a random UUID.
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
        // extra may be immutable, so it is copied before the title and category are added.
        Map<String, Object> body = new HashMap<>(extra);
        body.put("title", title);
        body.put("categoryId", cat(category));
        return withJson(post("/api/documents"), body);
    }

    /** A request of the student in category EXAMS; returns its path. */
    private String newDoc(String title, Map<String, Object> extra) throws Exception {
        return "/api/documents/" + at(create("s.student", title, "EXAMS", extra), "id");
    }

    private JsonNode create(String user, String title, String category, Map<String, Object> extra) throws Exception {
        return ok(user, createRequest(title, category, extra));
    }

    private void refused(String user, MockHttpServletRequestBuilder request, int status, String code) throws Exception {
        // Checks both the HTTP status and the error code in the body.
        as(user, request).andExpect(status().is(status)).andExpect(jsonPath("$.code").value(code));
    }
}
