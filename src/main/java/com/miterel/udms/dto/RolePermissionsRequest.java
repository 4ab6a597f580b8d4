package com.miterel.udms.dto;

import java.util.List;

/** The full set of permission codes for a role; an empty list clears them. */
public class RolePermissionsRequest {

    /**
     * Replaces the role's whole set of codes; it does not add to it.
     */
    private List<String> permissions;

    public List<String> getPermissions() { return permissions; }
    public void setPermissions(List<String> permissions) { this.permissions = permissions; }
}
