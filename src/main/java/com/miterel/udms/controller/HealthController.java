/*
 * Builds a status snapshot for the API. It holds a fixed application name and UP status, and
 * whether the Mayan integration service reports itself reachable, with its base URL. It also holds
 * the SMS mode from FrogProperties and whether mail is enabled.
 */
package com.miterel.udms.controller;

import com.miterel.udms.dto.ApiResponse;
import com.miterel.udms.dto.SystemStatusResponse;
import com.miterel.udms.integration.mail.MailProperties;
import com.miterel.udms.integration.sms.FrogProperties;
import com.miterel.udms.service.MayanIntegrationService;

import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/api/health")
public class HealthController {

  private final MayanIntegrationService mayanIntegrationService;
  private final FrogProperties frogProperties;
  private final MailProperties mailProperties;

  public HealthController(
      MayanIntegrationService mayanIntegrationService,
      FrogProperties frogProperties,
      MailProperties mailProperties
  ) {
    this.mayanIntegrationService = mayanIntegrationService;
    this.frogProperties = frogProperties;
    this.mailProperties = mailProperties;
  }

  @GetMapping
  public ResponseEntity<ApiResponse<SystemStatusResponse>> health() {
    SystemStatusResponse status = new SystemStatusResponse();
    status.setApplication("AMU University Document Management API");
    status.setStatus("UP");
    status.setMayanReachable(mayanIntegrationService.isReachable());
    status.setMayanBaseUrl(mayanIntegrationService.getBaseUrl());
    status.setSmsMode(frogProperties.getMode());
    status.setMailEnabled(mailProperties.isEnabled());
    return ResponseEntity.ok(ApiResponse.success(status));
  }
}
