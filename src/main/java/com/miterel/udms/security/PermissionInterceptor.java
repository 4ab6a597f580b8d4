package com.miterel.udms.security;

import com.miterel.udms.exception.UdmsException;
import com.miterel.udms.exception.UdmsSecurityException;

import org.aspectj.lang.JoinPoint;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.annotation.Before;
import org.aspectj.lang.reflect.MethodSignature;
import org.springframework.core.annotation.AnnotationUtils;
import org.springframework.http.HttpStatus;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.stereotype.Component;

/**
 * Enforces {@link HasPermission} on method or class targets by checking the current
 * {@link org.springframework.security.core.Authentication} authorities.
 * Permission-granted authorities are expected to be strings like {@code PERM_<NAME>};
 * any authentication missing the required authority throws {@link UdmsSecurityException}.
 */
@Aspect
@Component
public class PermissionInterceptor {

    /** Authorities for permissions begin with PERM_ and are compared case-insensitively. */
    @Before("@annotation(com.miterel.udms.security.HasPermission) || @within(com.miterel.udms.security.HasPermission)")
    public void processHasPermission(JoinPoint joinPoint) {
        // Spring AOP only intercepts method executions, so this cast always holds.
        MethodSignature signature = (MethodSignature) joinPoint.getSignature();
        // A method-level annotation wins over one on the class.
        HasPermission annotation = signature.getMethod().getAnnotation(HasPermission.class);

        if (annotation == null) {
            // Class-level fallback; findAnnotation also searches the target's superclasses and
            // interfaces.
            annotation = AnnotationUtils.findAnnotation(joinPoint.getTarget().getClass(), HasPermission.class);
        }

        // Neither level carries the annotation, so no check is made.
        if (annotation == null) return;

        final String requiredAuthority = "PERM_" + annotation.value().name();

        Authentication auth = SecurityContextHolder.getContext().getAuthentication();
        // No authentication gives 401, kept apart from the missing-permission error below.
        if (auth == null || !auth.isAuthenticated()) {
            throw new UdmsException(HttpStatus.UNAUTHORIZED, "UNAUTHENTICATED", "Authentication required");
        }

        boolean allowed = auth.getAuthorities().stream()
                .anyMatch(a -> requiredAuthority.equalsIgnoreCase(a.getAuthority()));

        if (!allowed) {
            throw new UdmsSecurityException("Missing permission: " + annotation.value().name());
        }
    }
}
