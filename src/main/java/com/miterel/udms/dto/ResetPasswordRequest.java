/*
 * Input for setting a new password with a one-time code; bean validation rejects the request if
 * the username, the code or the new password is null, empty or whitespace only.
 */
package com.miterel.udms.dto;

import jakarta.validation.constraints.NotBlank;

public class ResetPasswordRequest {
    @NotBlank
    private String username;
    @NotBlank
    private String otp;
    @NotBlank
    private String newPassword;

    public String getUsername() { return username; }
    public void setUsername(String username) { this.username = username; }
    public String getOtp() { return otp; }
    public void setOtp(String otp) { this.otp = otp; }
    public String getNewPassword() { return newPassword; }
    public void setNewPassword(String newPassword) { this.newPassword = newPassword; }
}
