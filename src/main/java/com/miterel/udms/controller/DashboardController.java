/*
 * Serves dashboard statistics under /api/dashboard. Each endpoint is gated by the DOCUMENT_VIEW
 * permission through @HasPermission and passes straight through to DashboardService.
 */
package com.miterel.udms.controller;

import com.miterel.udms.dto.ApiResponse;
import com.miterel.udms.dto.DashboardStatsResponse;
import com.miterel.udms.dto.StudentDashboardStatsResponse;
import com.miterel.udms.enums.PermissionName;
import com.miterel.udms.security.HasPermission;
import com.miterel.udms.service.DashboardService;

import java.time.Instant;

import org.springframework.format.annotation.DateTimeFormat;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/api/dashboard")
public class DashboardController {

  private final DashboardService dashboardService;

  public DashboardController(DashboardService dashboardService) {
    this.dashboardService = dashboardService;
  }

  /**
   * from and to are optional and are parsed as ISO date-time values into Instants. A bound left
   * out reaches DashboardService.stats as null, while a malformed value fails conversion before
   * this method runs.
   */
  @GetMapping("/stats")
  @HasPermission(PermissionName.DOCUMENT_VIEW)
  public ResponseEntity<ApiResponse<DashboardStatsResponse>> stats(
      @RequestParam(required = false) @DateTimeFormat(iso = DateTimeFormat.ISO.DATE_TIME) Instant from,
      @RequestParam(required = false) @DateTimeFormat(iso = DateTimeFormat.ISO.DATE_TIME) Instant to) {
    return ResponseEntity.ok(ApiResponse.success(dashboardService.stats(from, to)));
  }

  /**
   * Takes no parameters, so unlike stats there is no caller-supplied time range.
   */
  @GetMapping("/student-stats")
  @HasPermission(PermissionName.DOCUMENT_VIEW)
  public ResponseEntity<ApiResponse<StudentDashboardStatsResponse>> studentStats() {
    return ResponseEntity.ok(ApiResponse.success(dashboardService.studentStats()));
  }
}
