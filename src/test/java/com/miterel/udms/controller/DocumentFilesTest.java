package com.miterel.udms.controller;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.multipart;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.put;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.fasterxml.jackson.databind.JsonNode;
import com.miterel.udms.ApiTestSupport;

import java.util.Map;
import java.util.Random;

import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockMultipartFile;

/** Upload with files, attach, download file and attachment, and the Mayan endpoints, against the stand-in. */
class DocumentFilesTest extends ApiTestSupport {
    /**
     * Random content means a downloaded file can match only if the exact bytes come back.
     */
    private static final Random RANDOM = new Random();

    private static MockMultipartFile file(String name, int size) {
        byte[] bytes = new byte[size];
        RANDOM.nextBytes(bytes);
        // The part is named "files", the field the upload endpoints read.
        return new MockMultipartFile("files", name, null, bytes);
    }

    private byte[] download(String user, String url) throws Exception {
        return as(user, get(url)).andExpect(status().isOk()).andReturn().getResponse().getContentAsByteArray();
    }

    /** Draft EXAMS request with the given files, as vc.admin. */
    private JsonNode uploadDraft(String title, MockMultipartFile... files) throws Exception {
        var request = multipart("/api/documents/upload");
        for (MockMultipartFile f : files) request.file(f);
        // submitForApproval false keeps it a draft, so attachments can still be added.
        return ok("vc.admin", request.param("title", title).param("categoryId", "8").param("submitForApproval", "false"));
    }

    @Test
    void uploadWithTwoFilesThenAttachAndDownloadExactBytes() throws Exception {
        // All sizes are well above the 10 bytes refused as too small.
        MockMultipartFile pdf = file("minutes.pdf", 3000), png = file("scan.png", 2048), jpg = file("photo.jpg", 1500);
        JsonNode doc = uploadDraft("Files round trip", pdf, png);
        long id = doc.path("id").asLong();
        // The id comes from the document store, not from a local fallback prefixed LOCAL-.
        assertThat(doc.path("mayanDocumentId").asText()).isNotBlank().doesNotStartWith("LOCAL-");
        JsonNode attachments = doc.path("attachments");
        assertThat(attachments).hasSize(2);
        // /content serves the first uploaded file; attachments follow upload order, so index 1 is
        // the PNG.
        assertThat(download("vc.admin", "/api/documents/" + id + "/content")).isEqualTo(pdf.getBytes());
        assertThat(download("vc.admin", "/api/documents/" + id + "/attachments/"
                + attachments.get(1).path("id").asLong() + "/content")).isEqualTo(png.getBytes());

        // The response is the whole document, so the new file is the third attachment.
        JsonNode attached = ok("vc.admin", multipart("/api/documents/" + id + "/attachments").file(jpg));
        assertThat(download("vc.admin", "/api/documents/" + id + "/attachments/"
                + attached.path("attachments").get(2).path("id").asLong() + "/content")).isEqualTo(jpg.getBytes());
    }

    @Test
    void mayanDocumentTypesAndDocumentComeFromTheStandIn() throws Exception {
        JsonNode doc = uploadDraft("Mayan view", file("mayan.pdf", 1200));
        ok("vc.admin", get("/api/mayan/document-types"));
        JsonNode mayan = ok("vc.admin", get("/api/mayan/documents/" + doc.path("mayanDocumentId").asText()));
        assertThat(mayan.path("label").asText()).isEqualTo("Mayan view");
        assertThat(mayan.path("file_latest").path("filename").asText()).isEqualTo("mayan.pdf");

        as("vc.admin", get("/api/mayan/documents/999999999")).andExpect(status().isNotFound());
    }

    @Test
    void attachAndDownloadRefusals() throws Exception {
        // Zero undo seconds makes the student's upload PENDING at once.
        ok("vc.admin", withJson(put("/api/settings/uploads"), Map.of("requestSubmitUndoSeconds", 0)));
        long draft = uploadDraft("Refusals", file("r.pdf", 1100)).path("id").asLong();
        String attach = "/api/documents/" + draft + "/attachments";
        // A multipart request with only a plain parameter carries no files.
        as("vc.admin", multipart(attach).param("x", "y"))
                .andExpect(status().isBadRequest()).andExpect(jsonPath("$.code").value("NO_FILES"));
        as("vc.admin", multipart(attach).file(file("notes.txt", 2000)))
                .andExpect(status().isBadRequest()).andExpect(jsonPath("$.code").value("FILE_TYPE"));
        // 10 bytes is below the minimum; 1100 passes.
        as("vc.admin", multipart(attach).file(file("tiny.pdf", 10)))
                .andExpect(status().isBadRequest()).andExpect(jsonPath("$.code").value("FILE_TOO_SMALL"));
        // A student cannot read an admin's draft.
        as("s.student", get("/api/documents/" + draft + "/content")).andExpect(status().isForbidden());

        JsonNode submitted = ok("s.student", multipart("/api/documents/upload").file(file("s.pdf", 1100))
                .param("title", "Submitted").param("categoryId", "8"));
        assertThat(submitted.path("approvalStatus").asText()).isEqualTo("PENDING");
        // A pending request is no longer editable, so attaching gives 409.
        as("s.student", multipart("/api/documents/" + submitted.path("id").asLong() + "/attachments")
                .file(file("late.pdf", 1100)))
                .andExpect(status().isConflict()).andExpect(jsonPath("$.code").value("NOT_EDITABLE"));

        // A request created without a file has nothing to download.
        long noFile = ok("vc.admin", withJson(post("/api/documents"),
                Map.of("title", "No file", "categoryId", 8, "submitForApproval", false))).path("id").asLong();
        as("vc.admin", get("/api/documents/" + noFile + "/content"))
                .andExpect(status().isNotFound()).andExpect(jsonPath("$.code").value("NO_MAYAN_FILE"));
    }
}
