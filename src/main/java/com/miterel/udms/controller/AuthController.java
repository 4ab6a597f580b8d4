/*
 * Exposes the sign-in, forgot-password and reset-password endpoints under /api/auth, which the
 * security chain leaves open. Each endpoint hands its validated body to AuthService and wraps the
 * result in the ApiResponse envelope with HTTP 200.
 */
package com.miterel.udms.controller;

import com.miterel.udms.dto.ApiResponse;
import com.miterel.udms.dto.ForgotPasswordRequest;
import com.miterel.udms.dto.ForgotPasswordResponse;
import com.miterel.udms.dto.LoginRequest;
import com.miterel.udms.dto.LoginResponse;
import com.miterel.udms.dto.ResetPasswordRequest;
import com.miterel.udms.service.AuthService;

import jakarta.validation.Valid;

import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/api/auth")
public class AuthController {
  private final AuthService authService;

  public AuthController(AuthService authService) {
    this.authService = authService;
  }

  @PostMapping("/login")
  public ResponseEntity<ApiResponse<LoginResponse>> login(@Valid @RequestBody LoginRequest request) {
    return ResponseEntity.ok(ApiResponse.success("Login successful", authService.login(request)));
  }

  @PostMapping("/forgot-password")
  public ResponseEntity<ApiResponse<ForgotPasswordResponse>> forgotPassword(
      @Valid @RequestBody ForgotPasswordRequest request) {
    return ResponseEntity.ok(ApiResponse.success(authService.forgotPassword(request)));
  }

  /**
   * On success no data is returned, only the confirmation message. A UdmsException thrown by the
   * service becomes an error body through GlobalExceptionHandler instead.
   */
  @PostMapping("/reset-password")
  public ResponseEntity<ApiResponse<Void>> resetPassword(@Valid @RequestBody ResetPasswordRequest request) {
    authService.resetPassword(request);
    return ResponseEntity.ok(ApiResponse.success("Password has been reset", null));
  }
}
