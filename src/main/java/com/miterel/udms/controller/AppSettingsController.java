/*
 * Exposes REST endpoints under /api/settings for reading and changing the default-route watcher
 * list, upload limits with the request-submit undo window, and payment and approval-notification
 * values. The upload and payment write endpoints read fields from a loose JSON map and write only
 * the keys present in the body through AppSettingsService.put. They then record an audit entry
 * naming the current user and return the freshly read admin view, so the client sees what was
 * stored. Every endpoint except the upload-limits read is gated by a HasPermission annotation.
 */
package com.miterel.udms.controller;

import com.miterel.udms.dto.ApiResponse;
import com.miterel.udms.dto.UserResponse;
import com.miterel.udms.enums.PermissionName;
import com.miterel.udms.security.HasPermission;
import com.miterel.udms.service.AppSettingsService;
import com.miterel.udms.service.AuditService;
import com.miterel.udms.service.CurrentUserService;
import com.miterel.udms.service.DefaultRouteWatcherService;

import java.util.List;
import java.util.Map;

import org.springframework.http.ResponseEntity;
import org.springframework.util.StringUtils;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/api/settings")
public class AppSettingsController {
  private final AppSettingsService appSettingsService;
  private final AuditService auditService;
  private final CurrentUserService currentUserService;
  private final DefaultRouteWatcherService defaultRouteWatcherService;

  public AppSettingsController(
      AppSettingsService appSettingsService,
      AuditService auditService,
      CurrentUserService currentUserService,
      DefaultRouteWatcherService defaultRouteWatcherService) {
    this.appSettingsService = appSettingsService;
    this.auditService = auditService;
    this.currentUserService = currentUserService;
    this.defaultRouteWatcherService = defaultRouteWatcherService;
  }

  @GetMapping("/default-route-watchers")
  @HasPermission(PermissionName.APPROVAL_SETUP_MANAGE)
  public ResponseEntity<ApiResponse<List<UserResponse>>> getDefaultRouteWatchers() {
    return ResponseEntity.ok(ApiResponse.success(defaultRouteWatcherService.list()));
  }

  @PutMapping("/default-route-watchers")
  @HasPermission(PermissionName.APPROVAL_SETUP_MANAGE)
  public ResponseEntity<ApiResponse<List<UserResponse>>> updateDefaultRouteWatchers(@RequestBody Map<String, Object> body) {
    // A missing body, or a userIds value that is not a JSON array, becomes an empty list that is
    // still passed to replace. Null elements are dropped and each remaining element is turned to
    // text and then parsed as a Long, so both 5 and "5" give 5L, while an entry such as "abc" or
    // 5.0 throws NumberFormatException.
    List<?> raw = body != null && body.get("userIds") instanceof List<?> ? (List<?>) body.get("userIds") : List.of();
    List<Long> userIds = raw.stream()
        .filter(v -> v != null)
        .map(v -> Long.valueOf(String.valueOf(v)))
        .toList();
    return ResponseEntity.ok(ApiResponse.success("Default-route watchers updated", defaultRouteWatcherService.replace(userIds)));
  }

  @GetMapping("/uploads")
  @HasPermission(PermissionName.SETTINGS_VIEW)
  public ResponseEntity<ApiResponse<Map<String, Object>>> getUploadSettings() {
    // Returns the uploadSettingsForAdmin map, the same map the update endpoint sends back after
    // saving.
    return ResponseEntity.ok(ApiResponse.success(appSettingsService.uploadSettingsForAdmin()));
  }

  /** Upload limits; no permission required. */
  @GetMapping("/uploads/limits")
  public ResponseEntity<ApiResponse<Map<String, Object>>> getUploadLimits() {
    // Served from uploadLimitsPublic, a separate map from the admin view above.
    return ResponseEntity.ok(ApiResponse.success(appSettingsService.uploadLimitsPublic()));
  }

  @PutMapping("/uploads")
  @HasPermission(PermissionName.SETTINGS_VIEW)
  public ResponseEntity<ApiResponse<Map<String, Object>>> updateUploadSettings(@RequestBody Map<String, Object> body) {
    // When a size key is present, its value is parsed, falling back to the default constant if it
    // is unparsable or not positive. When the key is absent, the stored value is used, so the
    // check below always compares the pair that will be in effect after saving.
    int minKb = body.containsKey("minSizeKb")
        ? toPositiveInt(body.get("minSizeKb"), AppSettingsService.DEFAULT_UPLOAD_MIN_SIZE_KB) : appSettingsService.getUploadMinSizeKb();
    int maxMb = body.containsKey("maxSizeMb")
        ? toPositiveInt(body.get("maxSizeMb"), AppSettingsService.DEFAULT_UPLOAD_MAX_SIZE_MB) : appSettingsService.getUploadMaxSizeMb();
    // Both sides are widened to long byte counts before comparing, so large megabyte values cannot
    // overflow int. For example, minSizeKb 2048 gives 2,097,152 bytes against maxSizeMb 1 at
    // 1,048,576, and the request is rejected before anything is written.
    if (minKb * 1024L > maxMb * 1024L * 1024L) {
      return ResponseEntity.badRequest().body(ApiResponse.error("Minimum file size cannot exceed maximum file size"));
    }
    // Writes happen only after the size check passes, and only for keys present in the body, so a
    // partial update leaves the other settings as stored.
    if (body.containsKey("minSizeKb")) {
      appSettingsService.put("upload_min_size_kb", String.valueOf(minKb));
    }
    if (body.containsKey("maxSizeMb")) {
      appSettingsService.put("upload_max_size_mb", String.valueOf(maxMb));
    }
    if (body.containsKey("maxFiles")) {
      int maxFiles = toPositiveInt(body.get("maxFiles"), AppSettingsService.DEFAULT_UPLOAD_MAX_FILES);
      // Values above 20 are clamped to 20 rather than rejected, while 0, negatives and unparsable
      // input fall back to DEFAULT_UPLOAD_MAX_FILES.
      if (maxFiles > 20) {
        maxFiles = 20;
      }
      appSettingsService.put("upload_max_files", String.valueOf(maxFiles));
    }
    if (body.containsKey("requestSubmitUndoSeconds")) {
      // Unlike the other fields, zero is accepted here. Negative or unparsable values take the
      // default, and anything above 3600 seconds is clamped to 3600.
      int undoSecs = toNonNegativeInt(body.get("requestSubmitUndoSeconds"), AppSettingsService.DEFAULT_REQUEST_SUBMIT_UNDO_SECONDS);
      if (undoSecs > 3600) {
        undoSecs = 3600;
      }
      appSettingsService.put("request_submit_undo_seconds", String.valueOf(undoSecs));
    }
    // The audit entry is written once per call with a fixed description, even when the body held
    // none of the recognised keys.
    auditService.record("SETTINGS_UPLOADS", currentUserService.requireCurrentUser().getUsername(),
        "Updated upload size/file limits and request undo window");
    return ResponseEntity.ok(ApiResponse.success("Upload settings updated", appSettingsService.uploadSettingsForAdmin()));
  }

  /**
   * Parses the trimmed text form of the value, so 12, "12" and " 12 " all give 12. Null becomes
   * the text "null", which fails to parse; any parse failure, or a result of zero or less, returns
   * the fallback.
   */
  private static int toPositiveInt(Object raw, int fallback) {
    try {
      int v = Integer.parseInt(String.valueOf(raw).trim());
      return v > 0 ? v : fallback;
    } catch (Exception e) {
      return fallback;
    }
  }

  /**
   * Same parsing as toPositiveInt but keeps zero, returning the fallback only for negative or
   * unparsable input.
   */
  private static int toNonNegativeInt(Object raw, int fallback) {
    try {
      int v = Integer.parseInt(String.valueOf(raw).trim());
      return v >= 0 ? v : fallback;
    } catch (Exception e) {
      return fallback;
    }
  }

  @GetMapping("/payments")
  @HasPermission(PermissionName.PAYMENT_CONFIG)
  public ResponseEntity<ApiResponse<Map<String, Object>>> getPaymentSettings() {
    // Reads the payment and notification settings through reddeSettingsForAdmin, which is also
    // what the update endpoint returns.
    return ResponseEntity.ok(ApiResponse.success(appSettingsService.reddeSettingsForAdmin()));
  }

  @PutMapping("/payments")
  @HasPermission(PermissionName.PAYMENT_CONFIG)
  public ResponseEntity<ApiResponse<Map<String, Object>>> updatePaymentSettings(@RequestBody Map<String, Object> body) {
    // Each recognised key is saved as String.valueOf its JSON value when present, so a JSON null
    // is stored as the text "null" and a boolean true as "true". Absent keys are left untouched.
    if (body.containsKey("mode")) {
      appSettingsService.put("redde_mode", String.valueOf(body.get("mode")));
    }
    if (body.containsKey("appId")) {
      appSettingsService.put("redde_app_id", String.valueOf(body.get("appId")));
    }
    // The API key is saved only when its text is not blank and contains no asterisk, so a value
    // with an asterisk or a blank value leaves the stored key unchanged.
    if (body.containsKey("apiKey") && StringUtils.hasText(String.valueOf(body.get("apiKey")))
        && !String.valueOf(body.get("apiKey")).contains("*")) {
      appSettingsService.put("redde_api_key", String.valueOf(body.get("apiKey")));
    }
    if (body.containsKey("merchantName")) {
      appSettingsService.put("redde_merchant_name", String.valueOf(body.get("merchantName")));
    }
    if (body.containsKey("successCallbackUrl")) {
      appSettingsService.put("redde_success_callback_url", String.valueOf(body.get("successCallbackUrl")));
    }
    if (body.containsKey("failureCallbackUrl")) {
      appSettingsService.put("redde_failure_callback_url", String.valueOf(body.get("failureCallbackUrl")));
    }
    if (body.containsKey("approvalNotifySms")) {
      appSettingsService.put("approval_notify_sms", String.valueOf(body.get("approvalNotifySms")));
    }
    if (body.containsKey("approvalNotifyEmail")) {
      appSettingsService.put("approval_notify_email", String.valueOf(body.get("approvalNotifyEmail")));
    }
    auditService.record("SETTINGS_PAYMENTS", currentUserService.requireCurrentUser().getUsername(),
        "Updated payment/notify settings");
    return ResponseEntity.ok(ApiResponse.success("Settings updated", appSettingsService.reddeSettingsForAdmin()));
  }
}
