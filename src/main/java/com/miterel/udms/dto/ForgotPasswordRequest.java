/*
 * Carries the username for a password-reset request; validation rejects a blank username.
 */
package com.miterel.udms.dto;

import jakarta.validation.constraints.NotBlank;

public class ForgotPasswordRequest {
    @NotBlank
    private String username;

    public String getUsername() { return username; }
    public void setUsername(String username) { this.username = username; }
}
