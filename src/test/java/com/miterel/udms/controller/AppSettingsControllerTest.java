/*
 * Drives the settings endpoints over HTTP against the shared database and reads some values back
 * through AppSettingsService and the repositories. Upload settings are written back to their
 * defaults at the end of the upload test, and the watcher test empties the watcher list, so other
 * classes on the same database see those defaults.
 */
package com.miterel.udms.controller;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.put;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.fasterxml.jackson.databind.JsonNode;
import com.miterel.udms.ApiTestSupport;
import com.miterel.udms.repo.AppSettingRepo;
import com.miterel.udms.repo.UserAccountRepo;
import com.miterel.udms.service.AppSettingsService;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

/** Default-route watchers, upload settings and public limits, payment/notify settings. */
class AppSettingsControllerTest extends ApiTestSupport {
    @Autowired AppSettingRepo settingRows;
    @Autowired AppSettingsService settings;
    @Autowired UserAccountRepo users;

    @Test
    void uploadSettingsFallBackToDefaultsAndStoreOverrides() throws Exception {
        // Deleting the stored rows makes the next read fall back to defaults; storing "abc" for
        // maxFiles shows that an unparsable stored value also falls back, to 5.
        settingRows.deleteAllById(List.of("upload_min_size_kb", "upload_max_size_mb", "upload_max_files",
                "request_submit_undo_seconds"));
        settings.put("upload_max_files", "abc");
        // A null user sends no token, so the limits endpoint must be readable without sign-in.
        JsonNode defaults = ok(null, get("/api/settings/uploads/limits"));
        // Comparing the whole JSON string also pins the field names and their order.
        assertThat(defaults.toString()).isEqualTo(
                "{\"minSizeKb\":1,\"maxSizeMb\":25,\"maxFiles\":5,\"requestSubmitUndoSeconds\":120}");

        // Out-of-range input is clamped rather than rejected: minSizeKb -3 becomes 1, maxFiles 50
        // becomes 20, requestSubmitUndoSeconds 5000 becomes 3600, and maxSizeMb 10 is kept.
        JsonNode stored = ok("vc.admin", withJson(put("/api/settings/uploads"), Map.of(
                "minSizeKb", -3, "maxSizeMb", 10, "maxFiles", 50, "requestSubmitUndoSeconds", 5000)));
        assertThat(stored.toString()).isEqualTo(
                "{\"minSizeKb\":1,\"maxSizeMb\":10,\"maxFiles\":20,\"requestSubmitUndoSeconds\":3600}");
        // The public limits read and the admin read must both return what the put stored.
        assertThat(ok(null, get("/api/settings/uploads/limits"))).isEqualTo(stored);
        assertThat(ok("vc.admin", get("/api/settings/uploads"))).isEqualTo(stored);

        // 20 MB is 20480 KB, so a minimum of 20481 KB exceeds it by one and must give a 400 with
        // this message.
        as("vc.admin", withJson(put("/api/settings/uploads"), Map.of("minSizeKb", 20 * 1024 + 1, "maxSizeMb", 20)))
                .andExpect(status().isBadRequest())
                .andExpect(jsonPath("$.message").value("Minimum file size cannot exceed maximum file size"));
        // The rejected put must leave every stored value unchanged.
        assertThat(ok("vc.admin", get("/api/settings/uploads"))).isEqualTo(stored);
        // Puts the defaults back so tests that run later see them.
        ok("vc.admin", withJson(put("/api/settings/uploads"), Map.of(
                "minSizeKb", 1, "maxSizeMb", 25, "maxFiles", 5, "requestSubmitUndoSeconds", 120)));
    }

    @Test
    void paymentSettingsMaskTheKeyAndDefaultRouteWatchersAreReplaced() throws Exception {
        // The key comes back as four asterisks followed by its last four characters.
        JsonNode pay = ok("vc.admin", withJson(put("/api/settings/payments"), Map.of("mode", "test", "appId", "app-7",
                "apiKey", "secret-key-9876", "merchantName", "AMU", "approvalNotifyEmail", false)));
        assertThat(pay.path("apiKey").asText()).isEqualTo("****9876");
        assertThat(pay.path("approvalNotifyEmail").asBoolean()).isFalse();
        // Sending the masked value back must keep the stored key, and fields left out of this put,
        // such as appId, keep their values.
        ok("vc.admin", withJson(put("/api/settings/payments"), Map.of("apiKey", "****9876", "approvalNotifyEmail", true)));
        assertThat(settings.effectiveRedde().getApiKey()).isEqualTo("secret-key-9876");
        // Mode "test" makes the effective settings not live.
        assertThat(settings.effectiveRedde().isLive()).isFalse();
        JsonNode read = ok("vc.admin", get("/api/settings/payments"));
        assertThat(read.path("appId").asText()).isEqualTo("app-7");
        assertThat(read.path("approvalNotifyEmail").asBoolean()).isTrue();

        long registrar = users.findByUsernameIgnoreCase("e.registrar").orElseThrow().getId();
        long proVc = users.findByUsernameIgnoreCase("pro.vc").orElseThrow().getId();
        // One id is sent twice, yet only two watchers come back, so duplicates are collapsed.
        JsonNode watchers = ok("vc.admin", withJson(put("/api/settings/default-route-watchers"),
                Map.of("userIds", List.of(registrar, proVc, registrar))));
        assertThat(watchers.findValuesAsText("username")).containsExactlyInAnyOrder("e.registrar", "pro.vc");
        // An unknown user id gives 404, and the next read still shows two watchers, so a failed
        // replace leaves the earlier list in place.
        as("vc.admin", withJson(put("/api/settings/default-route-watchers"), Map.of("userIds", List.of(999999))))
                .andExpect(status().isNotFound());
        assertThat(ok("vc.admin", get("/api/settings/default-route-watchers")).size()).isEqualTo(2);
        // An empty list clears the watchers, leaving none for later tests.
        ok("vc.admin", withJson(put("/api/settings/default-route-watchers"), Map.of("userIds", List.of())));
    }
}
