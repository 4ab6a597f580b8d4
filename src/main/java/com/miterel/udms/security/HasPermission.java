package com.miterel.udms.security;

import com.miterel.udms.enums.PermissionName;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a service method (or whole class) as requiring a specific permission.
 * Enforced by {@link PermissionInterceptor}.
 */
@Target({ElementType.METHOD, ElementType.TYPE})
@Retention(RetentionPolicy.RUNTIME)
public @interface HasPermission {
    // The caller needs the authority "PERM_" plus this constant's name, matched ignoring case.
    PermissionName value();
}
