/*
 * Input that turns an account on or off; a wrapper Boolean with not-null validation makes an
 * omitted flag fail rather than default to false.
 */
package com.miterel.udms.dto;

import jakarta.validation.constraints.NotNull;

public class UserActiveRequest {

    @NotNull
    private Boolean active;

    public Boolean getActive() { return active; }
    public void setActive(Boolean active) { this.active = active; }
}
