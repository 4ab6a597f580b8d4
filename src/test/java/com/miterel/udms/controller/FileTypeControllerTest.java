/*
 * Creates a file type as an admin, then checks how its fields are normalised and which default is
 * filled in. It then updates the type to be inactive and confirms that listings leave it out
 * unless includeInactive is set. Last, it confirms that taking the code of the PDF type the list
 * already holds is refused, both on create and on update.
 */
package com.miterel.udms.controller;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.put;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.fasterxml.jackson.databind.JsonNode;
import com.miterel.udms.ApiTestSupport;

import java.util.Map;

import org.junit.jupiter.api.Test;

/** Allowed file types (list, create, update). */
class FileTypeControllerTest extends ApiTestSupport {

    @Test
    void createListUpdateAndRefuseDuplicates() throws Exception {
        // The code is sent lowercased and expected back upper case, as for categories.
        String code = "FT" + System.nanoTime();
        JsonNode created = ok("vc.admin", withJson(post("/api/file-types"), Map.of(
                "code", code.toLowerCase(), "label", "Text " + code, "extension", ".TXT", "mimeType", "Text/Plain")));
        long id = created.path("id").asLong();
        assertThat(created.path("code").asText()).isEqualTo(code);
        // ".TXT" comes back as "txt", with the leading dot dropped and lowercased. "Text/Plain" is
        // lowercased the same way.
        assertThat(created.path("extension").asText()).isEqualTo("txt");
        assertThat(created.path("mimeType").asText()).isEqualTo("text/plain");
        // maxSizeMb was not sent, so 25 is the value filled in on create.
        assertThat(created.path("maxSizeMb").asInt()).isEqualTo(25);
        // A student may read the list. PDF is expected to be present before the test creates
        // anything.
        assertThat(ok("s.student", get("/api/file-types")).findValuesAsText("code")).contains(code, "PDF");

        JsonNode updated = ok("vc.admin", withJson(put("/api/file-types/" + id), Map.of(
                "code", code, "label", "Plain text", "extension", "txt", "mimeType", "text/plain",
                "maxSizeMb", 3, "active", false)));
        assertThat(updated.path("maxSizeMb").asInt()).isEqualTo(3);
        // Inactive types are left out of the default listing, even for an admin.
        assertThat(ok("vc.admin", get("/api/file-types")).findValuesAsText("code")).doesNotContain(code);
        assertThat(ok("vc.admin", get("/api/file-types").param("includeInactive", "true")).findValuesAsText("code"))
                .contains(code);

        // Code "pdf" is upper-cased to "PDF", which clashes with the existing type.
        Map<String, Object> pdf = Map.of("code", "pdf", "label", "x", "extension", "pdf", "mimeType", "application/pdf");
        as("vc.admin", withJson(post("/api/file-types"), pdf))
                .andExpect(status().isConflict()).andExpect(jsonPath("$.code").value("DUPLICATE"));
        // The update is refused too, so uniqueness is checked against the other types when a code
        // changes.
        as("vc.admin", withJson(put("/api/file-types/" + id), pdf))
                .andExpect(status().isConflict()).andExpect(jsonPath("$.code").value("DUPLICATE"));
    }
}
