/*
 * Works the records officer's filing cabinet through MockMvc. An admin creates a fresh person, the
 * clerk opens a folder for them and files records both into it and loose. The people listing, the
 * person summary, the documents list and the folder list must then agree on the counts, and a
 * downloaded file must match its upload byte for byte. The date-filter test shows that a file put
 * in a record library does not make a person appear in the cabinet, while a cabinet upload does.
 * The last test covers three refusals: an upload with nothing attached, a duplicate folder name,
 * and a folder that belongs to another person.
 */
package com.miterel.udms.controller;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.multipart;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.fasterxml.jackson.databind.JsonNode;
import com.miterel.udms.ApiTestSupport;

import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.Map;
import java.util.Random;

import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockMultipartFile;

/** The filing cabinet (people, person, their documents and folders, filing records) as the records officer. */
class DocumentRecordControllerTest extends ApiTestSupport {
    /**
     * The records-officer account that every cabinet call in these tests runs as.
     */
    private static final String CLERK = "r.clerk";

    /**
     * Fills 1500 random bytes, so each upload has its own content and the download comparison
     * cannot pass by matching some other file. Every upload here sends its parts under the name
     * "files" and supplies no content type.
     */
    private static MockMultipartFile file(String name) {
        byte[] bytes = new byte[1500];
        new Random().nextBytes(bytes);
        return new MockMultipartFile("files", name, null, bytes);
    }

    /** A new student account so counts do not depend on other tests' records. */
    private long newStudent(String username) throws Exception {
        // Returns the new student's id. Its values are later used as ownerUserId and in the
        // /people/{id} paths.
        return ok("vc.admin", withJson(post("/api/users"), Map.of("username", username, "fullName", "Cabinet " + username,
                "email", username + "@cabinet.example", "password", PASSWORD, "roleCode", "STUDENT",
                "departmentCode", "BUS"))).path("id").asLong();
    }

    @Test
    void recordsOfficerFilesRecordsIntoPersonFolder() throws Exception {
        String username = "cab" + System.nanoTime();
        long person = newStudent(username);
        String base = "/api/document-records/people/" + person;
        // The query is the unique username, so it should match just this person, and with nothing
        // filed the count starts at zero.
        JsonNode people = ok(CLERK, get("/api/document-records/people").param("q", username));
        assertThat(people.path("items")).hasSize(1);
        assertThat(people.path("items").get(0).path("documentCount").asLong()).isZero();

        long folder = ok(CLERK, withJson(post(base + "/folders"), Map.of("name", "Transcripts"))).path("id").asLong();
        MockMultipartFile first = file("year_1.pdf");
        // Two files in one request become two records in the folder. The titles checked below show
        // how each is named: the shared title plus a suffix from its file name. Both "year_1.pdf"
        // and "year-2.png" become "year N", so underscores and hyphens are treated alike.
        JsonNode filed = ok(CLERK, multipart("/api/document-records/upload").file(first).file(file("year-2.png"))
                .param("title", "Results").param("categoryId", "1").param("ownerUserId", String.valueOf(person))
                .param("folderId", String.valueOf(folder)));
        assertThat(filed.findValuesAsText("folderName")).containsExactly("Transcripts", "Transcripts");
        // No folderId is sent, so this record is filed loose, outside any folder, yet it still
        // counts toward the person's total.
        ok(CLERK, multipart("/api/document-records/upload").file(file("loose.pdf"))
                .param("title", "Loose").param("categoryId", "1").param("ownerUserId", String.valueOf(person)));

        // 3 is the two records in the folder plus the loose one. The person summary and the people
        // listing must both report it.
        assertThat(ok(CLERK, get(base)).path("documentCount").asLong()).isEqualTo(3);
        assertThat(ok(CLERK, get("/api/document-records/people").param("q", username))
                .path("items").get(0).path("documentCount").asLong()).isEqualTo(3);
        JsonNode docs = ok(CLERK, get(base + "/documents"));
        assertThat(docs.path("items").findValuesAsText("title")).containsExactlyInAnyOrder(
                "Results — year 1", "Results — year 2", "Loose");
        assertThat(ok(CLERK, get(base + "/folders")).findValuesAsText("name")).containsExactly("Transcripts");
        // Content of a filed record is served by the general documents endpoint. The bytes must
        // equal the first uploaded file exactly.
        byte[] back = as(CLERK, get("/api/documents/" + filed.get(0).path("id").asLong() + "/content"))
                .andExpect(status().isOk()).andReturn().getResponse().getContentAsByteArray();
        assertThat(back).isEqualTo(first.getBytes());
        // A range in the year 2000 hides the person even though they have three records, so the
        // filter applies to when records were filed.
        assertThat(ok(CLERK, get("/api/document-records/people").param("q", username)
                .param("from", "2000-01-01").param("to", "2000-01-02")).path("items")).isEmpty();
    }

    @Test
    void dateFilterListsOnlyPeopleWithRecordsTheCabinetCounts() throws Exception {
        String username = "cabgen" + System.nanoTime();
        // A records officer rather than a student, created without an email. Its id is later used
        // as the owner of a cabinet upload.
        long person = ok("vc.admin", withJson(post("/api/users"), Map.of("username", username, "fullName", "Cabinet " + username,
                "password", PASSWORD, "roleCode", "RECORDS_OFFICER", "departmentCode", "REGISTRY"))).path("id").asLong();
        // The new user, acting as themself, creates a general library and files a document into
        // it, so this person now has a file dated today.
        long general = ok(username, withJson(post("/api/record-libraries"), Map.of("name", username, "scope", "GENERAL")))
                .path("id").asLong();
        ok(username, multipart("/api/record-libraries/" + general + "/files").file(file("minutes.pdf")).param("categoryId", "2"));
        // Today's date in UTC is used as both ends of the range, so the range covers uploads made
        // during this test.
        String today = LocalDate.now(ZoneOffset.UTC).toString();
        var filtered = get("/api/document-records/people").param("q", username).param("from", today).param("to", today);
        // Empty even though the library upload above happened today, so library files are not
        // records the cabinet counts.
        assertThat(ok(CLERK, filtered).path("items")).isEmpty();

        ok(CLERK, multipart("/api/document-records/upload").file(file("loose.pdf"))
                .param("title", "Loose").param("categoryId", "1").param("ownerUserId", String.valueOf(person)));
        // After one cabinet upload the same filtered query lists the person with a count of 1.
        // findValuesAsText returns the number as the text "1".
        assertThat(ok(CLERK, filtered).path("items").findValuesAsText("documentCount")).containsExactly("1");
    }

    @Test
    void filingCabinetRefusals() throws Exception {
        long person = newStudent("cabref" + System.nanoTime());
        long other = newStudent("cabother" + System.nanoTime());
        String base = "/api/document-records/people/" + person;
        // A request with no file and no URL is refused with FILE_OR_URL and the exact message
        // asserted.
        as(CLERK, multipart("/api/document-records/upload").param("title", "Nothing").param("categoryId", "1")
                .param("ownerUserId", String.valueOf(person)))
                .andExpect(status().isBadRequest()).andExpect(jsonPath("$.code").value("FILE_OR_URL"))
                .andExpect(jsonPath("$.message").value("Provide a file upload and/or an external document URL"));
        long folder = ok(CLERK, withJson(post(base + "/folders"), Map.of("name", "Letters"))).path("id").asLong();
        // Folder names are unique per person regardless of case, so "letters" clashes with
        // "Letters" and gives 409.
        as(CLERK, withJson(post(base + "/folders"), Map.of("name", "letters"))).andExpect(status().isConflict());
        // A folder of one person's library is not a place for another person's records
        as(CLERK, multipart("/api/document-records/upload").file(file("x.pdf")).param("title", "X")
                .param("categoryId", "1").param("ownerUserId", String.valueOf(other)).param("folderId", String.valueOf(folder)))
                .andExpect(status().isNotFound());
    }
}
