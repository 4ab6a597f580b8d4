/*
 * Covers record libraries through MockMvc. The first test walks one library through nested
 * folders, uploads, listing, download, trash and restore at file, folder and library level, then
 * adds and removes a collaborator grant. The second test creates a custom role and two users who
 * hold it, then walks one user through the access levels. With no grant the user is refused. A
 * view-only user grant lets them read. A role grant on a folder reaches its subfolders. A
 * file-level view-only grant overrides the folder grant, and removing the role grant ends access.
 * The helpers create libraries and folders as the clerk and upload under category 2.
 */
package com.miterel.udms.controller;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.delete;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.multipart;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.fasterxml.jackson.databind.JsonNode;
import com.miterel.udms.ApiTestSupport;

import java.util.List;
import java.util.Map;
import java.util.Random;

import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockMultipartFile;

/** Record libraries, and the access rules RecordLibraryService applies (owner, manager, ACL by user and role). */
class RecordLibraryControllerTest extends ApiTestSupport {
    private static final String CLERK = "r.clerk";
    private static final String LIBS = "/api/record-libraries";

    /**
     * Random 1300-byte content, so the download check compares against this file only.
     */
    private static MockMultipartFile file(String name) {
        byte[] bytes = new byte[1300];
        new Random().nextBytes(bytes);
        return new MockMultipartFile("files", name, null, bytes);
    }

    private long id(JsonNode node) {
        return node.path("id").asLong();
    }

    /**
     * Creates a GENERAL library as the clerk. The second test shows that a user without the
     * manager right is refused this scope.
     */
    private long library(String name) throws Exception {
        return id(ok(CLERK, withJson(post(LIBS), Map.of("name", name, "scope", "GENERAL"))));
    }

    /**
     * Two branches because Map.of does not accept a null value for a missing parent.
     */
    private long folder(long library, String name, Long parent) throws Exception {
        return id(ok(CLERK, withJson(post(LIBS + "/" + library + "/folders"),
                parent == null ? Map.of("name", name) : Map.of("name", name, "parentFolderId", parent))));
    }

    /**
     * Sends every given file in one request, into the library root when folder is null. The reply
     * is an array with one entry per file, in the order sent: index 0 is the first file.
     */
    private JsonNode upload(String user, long library, Long folder, MockMultipartFile... files) throws Exception {
        var request = multipart(LIBS + "/" + library + "/files");
        for (MockMultipartFile f : files) request.file(f);
        if (folder != null) request.param("folderId", String.valueOf(folder));
        return ok(user, request.param("categoryId", "2"));
    }

    @Test
    void librariesFoldersFilesTrashAndCollaborators() throws Exception {
        long lib = library("Senate " + System.nanoTime());
        assertThat(ok(CLERK, get(LIBS)).findValuesAsText("id")).contains(String.valueOf(lib));
        long year = folder(lib, "2026", null);
        long minutes = folder(lib, "Minutes", year);
        MockMultipartFile pdf = file("jan.pdf");
        long jan = id(upload(CLERK, lib, minutes, pdf, file("feb.png")).get(0));

        JsonNode contents = ok(CLERK, get(LIBS + "/" + lib + "/contents").param("folderId", String.valueOf(minutes)));
        // Breadcrumbs run from the top folder down to the one listed.
        assertThat(contents.path("breadcrumbs").findValuesAsText("name")).containsExactly("2026", "Minutes");
        // Titles are file names without the extension, listed alphabetically: feb comes before jan
        // although jan was uploaded first.
        assertThat(contents.path("files").findValuesAsText("title")).containsExactly("feb", "jan");
        assertThat(as(CLERK, get(LIBS + "/files/" + jan + "/content")).andExpect(status().isOk())
                .andReturn().getResponse().getContentAsByteArray()).isEqualTo(pdf.getBytes());

        // Deleting moves the file to the library's trash. While it is there its content gives 404,
        // and restore brings it back.
        ok(CLERK, delete(LIBS + "/files/" + jan));
        assertThat(ok(CLERK, get(LIBS + "/" + lib + "/trash")).path("files").findValuesAsText("title")).containsExactly("jan");
        as(CLERK, get(LIBS + "/files/" + jan + "/content")).andExpect(status().isNotFound());
        ok(CLERK, post(LIBS + "/files/" + jan + "/restore"));
        // Deleting the parent also takes Minutes with it. Minutes alone cannot be restored while
        // its parent is deleted. Restoring 2026 brings Minutes back as well, which the two files
        // listed at the end confirm.
        ok(CLERK, delete(LIBS + "/folders/" + year));
        as(CLERK, post(LIBS + "/folders/" + minutes + "/restore"))
                .andExpect(status().isBadRequest()).andExpect(jsonPath("$.code").value("PARENT_DELETED"));
        ok(CLERK, post(LIBS + "/folders/" + year + "/restore"));
        // A deleted library gives 404 on GET. Restoring it brings back its folders and files
        // unchanged.
        ok(CLERK, delete(LIBS + "/" + lib));
        as(CLERK, get(LIBS + "/" + lib)).andExpect(status().isNotFound());
        ok(CLERK, post(LIBS + "/" + lib + "/restore"));
        assertThat(ok(CLERK, get(LIBS + "/" + lib + "/contents").param("folderId", String.valueOf(minutes)))
                .path("files")).hasSize(2);

        // A role grant with only canModify set still lists canView as true, so modify access
        // implies view.
        long grant = id(ok(CLERK, withJson(post(LIBS + "/library/" + lib + "/collaborators"),
                Map.of("principalType", "ROLE", "roleId", 1, "canModify", true))));
        assertThat(ok(CLERK, get(LIBS + "/library/" + lib + "/collaborators")).findValuesAsText("canView"))
                .containsExactly("true");
        // The grant belongs to the library, so removing it through the folder path gives 404.
        as(CLERK, delete(LIBS + "/folder/" + year + "/collaborators/" + grant)).andExpect(status().isNotFound());
        ok(CLERK, delete(LIBS + "/library/" + lib + "/collaborators/" + grant));
        assertThat(ok(CLERK, get(LIBS + "/library/" + lib + "/collaborators"))).isEmpty();
    }

    @Test
    void accessRulesOwnerManagerAndAclByUserAndRole() throws Exception {
        String tag = String.valueOf(System.nanoTime());
        // The role gives only view and share permissions on libraries. What each user can actually
        // do then depends on the grants made below.
        JsonNode role = ok("vc.admin", withJson(post("/api/roles"), Map.of("code", "LIBUSER_" + tag, "name", "Lib user " + tag,
                "permissions", List.of("RECORD_LIBRARY_VIEW", "RECORD_LIBRARY_SHARE"))));
        String one = "lib1." + tag, two = "lib2." + tag;
        long oneId = 0;
        // Users are created two first, then one, so oneId ends up holding the id of user one.
        for (String u : List.of(two, one)) {
            oneId = id(ok("vc.admin", withJson(post("/api/users"), Map.of("username", u, "fullName", u,
                    "email", u + "@lib.example", "password", PASSWORD, "roleCode", "LIBUSER_" + tag))));
        }
        long lib = library("Restricted " + tag);
        long year = folder(lib, "2026", null);
        long minutes = folder(lib, "Minutes", year);
        JsonNode files = upload(CLERK, lib, minutes, file("a.pdf"), file("b.pdf"));
        long a = id(files.get(0)), b = id(files.get(1));

        // No grant: invisible, and only managers create general libraries
        assertThat(ok(one, get(LIBS)).findValuesAsText("id")).doesNotContain(String.valueOf(lib));
        // Without a grant a user cannot see the library in the list, and fetching it directly
        // gives 403 rather than 404.
        as(one, get(LIBS + "/" + lib)).andExpect(status().isForbidden());
        as(one, withJson(post(LIBS), Map.of("name", "Mine " + tag, "scope", "GENERAL"))).andExpect(status().isForbidden());
        // The same user may create a library when no scope is sent, and it becomes PERSONAL.
        assertThat(ok(one, withJson(post(LIBS), Map.of("name", "Mine " + tag))).path("scope").asText()).isEqualTo("PERSONAL");

        // View-only user grant on the library: read and download, but no modify, delete or share
        ok(CLERK, withJson(post(LIBS + "/library/" + lib + "/collaborators"), Map.of("principalType", "USER", "userId", oneId)));
        // A user grant without canModify is view only: the user can download, but creating a
        // folder or deleting a file is refused.
        assertThat(ok(one, get(LIBS + "/" + lib)).path("canModify").asBoolean()).isFalse();
        as(one, get(LIBS + "/files/" + a + "/content")).andExpect(status().isOk());
        as(one, withJson(post(LIBS + "/" + lib + "/folders"), Map.of("name", "New"))).andExpect(status().isForbidden());
        as(one, delete(LIBS + "/files/" + a)).andExpect(status().isForbidden());

        // Role grant on a folder reaches its subfolders and is more specific than the library grant
        long roleGrant = id(ok(CLERK, withJson(post(LIBS + "/folder/" + year + "/collaborators"),
                Map.of("principalType", "ROLE", "roleId", id(role), "canModify", true, "canDelete", true))));
        // The role grant on 2026 lets user two upload into Minutes beneath it. An upload to the
        // library root is refused because the grant does not cover the root.
        upload(two, lib, minutes, file("c.pdf"));
        as(two, multipart(LIBS + "/" + lib + "/files").file(file("d.pdf")).param("categoryId", "2"))
                .andExpect(status().isForbidden());
        // User one also holds the role, so the folder grant lets them delete file a and restore
        // it.
        ok(one, delete(LIBS + "/files/" + a));
        ok(one, post(LIBS + "/files/" + a + "/restore"));
        // A view-only grant on the file itself wins over the folder's role grant
        ok(CLERK, withJson(post(LIBS + "/file/" + b + "/collaborators"), Map.of("principalType", "USER", "userId", oneId)));
        // User one now has a view-only grant on file b itself, which overrides their role's delete
        // right. User two has no file grant and still deletes b through the role.
        as(one, delete(LIBS + "/files/" + b)).andExpect(status().isForbidden());
        ok(two, delete(LIBS + "/files/" + b));
        // Share permission plus modify access lets a collaborator share; removing the role grant takes access away
        ok(one, withJson(post(LIBS + "/folder/" + year + "/collaborators"), Map.of("principalType", "USER", "userId", 1)));
        ok(CLERK, delete(LIBS + "/folder/" + year + "/collaborators/" + roleGrant));
        // With the role grant gone, user two can no longer upload into Minutes.
        as(two, multipart(LIBS + "/" + lib + "/files").file(file("e.pdf")).param("folderId", String.valueOf(minutes))
                .param("categoryId", "2")).andExpect(status().isForbidden());
        // Deleting the whole library stays refused to the collaborator.
        as(one, delete(LIBS + "/" + lib)).andExpect(status().isForbidden());
    }
}
