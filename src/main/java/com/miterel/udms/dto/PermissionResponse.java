/*
 * Immutable record pairing a permission's id with its code and description.
 */
package com.miterel.udms.dto;

public record PermissionResponse(Long id, String permissionCode, String description) {
}
