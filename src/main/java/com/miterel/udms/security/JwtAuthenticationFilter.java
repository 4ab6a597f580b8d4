/*
 * Runs once per request and reads an optional bearer token from the Authorization header. When the
 * token parses and names an active account, the filter installs an authenticated security context
 * whose authorities are the role's permission codes prefixed with PERM_. It then binds
 * RequestContext from whatever authentication is current and passes the request down the chain.
 * The binding is always cleared afterwards, even when the chain throws.
 */
package com.miterel.udms.security;

import com.miterel.udms.config.JwtUtil;
import com.miterel.udms.model.UserAccount;
import com.miterel.udms.repo.UserAccountRepo;
import com.miterel.udms.service.PermissionLoaderService;

import io.jsonwebtoken.Claims;
import io.jsonwebtoken.JwtException;

import jakarta.servlet.FilterChain;
import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpHeaders;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.authority.SimpleGrantedAuthority;
import org.springframework.security.core.context.SecurityContext;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.web.filter.OncePerRequestFilter;

/**
 * Authenticates a valid bearer token of an active user with {@code PERM_<CODE>} authorities
 * (anything else stays unauthenticated) and binds {@link RequestContext} for the request.
 */
public class JwtAuthenticationFilter extends OncePerRequestFilter {

    private static final Logger log = LoggerFactory.getLogger(JwtAuthenticationFilter.class);
    /**
     * The prefix includes the trailing space, so a header of just "Bearer" with no space is
     * treated as having no token.
     */
    private static final String BEARER = "Bearer ";

    private final JwtUtil jwtUtil;
    private final UserAccountRepo userAccountRepo;
    private final PermissionLoaderService permissionLoaderService;

    public JwtAuthenticationFilter(JwtUtil jwtUtil, UserAccountRepo userAccountRepo,
                                   PermissionLoaderService permissionLoaderService) {
        this.jwtUtil = jwtUtil;
        this.userAccountRepo = userAccountRepo;
        this.permissionLoaderService = permissionLoaderService;
    }

    @Override
    protected void doFilterInternal(HttpServletRequest request, HttpServletResponse response, FilterChain chain)
            throws ServletException, IOException {
        // authenticate runs first so that RequestContext.open below sees the authentication set
        // here. On any failure userId is null.
        Long userId = authenticate(request);
        // Reads the current authentication, which may be null or come from elsewhere when
        // authenticate set nothing. RequestContext keeps userId only when that authentication
        // counts as signed in.
        RequestContext.open(request, SecurityContextHolder.getContext().getAuthentication(), userId);
        try {
            chain.doFilter(request, response);
        } finally {
            // Clearing in finally stops a pooled worker thread from carrying this request's
            // context into the next request.
            RequestContext.clear();
        }
    }

    /** Sets the authentication when the token is valid and its user active; answers the user id or null. */
    private Long authenticate(HttpServletRequest request) {
        String header = request.getHeader(HttpHeaders.AUTHORIZATION);
        // A missing header or one without the bearer prefix leaves the request unauthenticated
        // rather than rejecting it.
        if (header == null || !header.startsWith(BEARER)) {
            return null;
        }
        Claims claims;
        try {
            // The token is the header text after the prefix, with surrounding whitespace trimmed.
            claims = jwtUtil.parseToken(header.substring(BEARER.length()).trim());
        } catch (JwtException | IllegalArgumentException e) {
            // A bad token is logged at debug level and treated the same as no token, so the rules
            // further on decide whether access is denied.
            log.debug("Rejected bearer token: {}", e.getMessage());
            return null;
        }
        // A token without a subject is treated like an unknown user. The lookup ignores case, so a
        // subject of "ALICE" finds the account alice.
        UserAccount user = claims.getSubject() == null ? null
                : userAccountRepo.findByUsernameIgnoreCase(claims.getSubject()).orElse(null);
        if (user == null || !user.isActive()) {
            return null;
        }
        // Each permission code, for example "DOC_VIEW", becomes the authority "PERM_DOC_VIEW".
        // RequestContext.open strips the prefix again.
        List<GrantedAuthority> authorities = permissionLoaderService.getPermissionsForRole(user.getRole().getId())
                .stream()
                .map(code -> (GrantedAuthority) new SimpleGrantedAuthority("PERM_" + code))
                .toList();
        // A fresh context is built and then installed, rather than the existing holder context
        // being modified in place.
        SecurityContext context = SecurityContextHolder.createEmptyContext();
        // No credentials are kept in the token, and the principal is the account's stored
        // username, not the token's subject as written.
        context.setAuthentication(UsernamePasswordAuthenticationToken.authenticated(user.getUsername(), null, authorities));
        SecurityContextHolder.setContext(context);
        return user.getId();
    }
}
