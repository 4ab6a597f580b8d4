/*
 * Holds per-request facts in a ThreadLocal: the signed-in username and id, the method and path,
 * the client address, the user agent, the server name and the permission codes.
 * JwtAuthenticationFilter calls open before the rest of the chain and clear afterwards, and any
 * code on that thread reads the values through get. Long text fields are truncated to 255
 * characters.
 */
package com.miterel.udms.security;

import jakarta.servlet.http.HttpServletRequest;

import java.util.Locale;
import java.util.Set;
import java.util.stream.Collectors;

import org.springframework.security.authentication.AnonymousAuthenticationToken;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.GrantedAuthority;

/**
 * Who and where of the current request, for audit rows and permission checks in services.
 * Filled by {@link JwtAuthenticationFilter}; outside a request {@link #get()} answers an empty context.
 */
public final class RequestContext {

    /**
     * Set by open and removed by clear. Threads that never went through the filter see null here,
     * which get turns into EMPTY.
     */
    private static final ThreadLocal<RequestContext> CURRENT = new ThreadLocal<>();
    /**
     * The shared empty context has every field null and no permissions, so hasPermission always
     * answers false outside a request.
     */
    private static final RequestContext EMPTY = new RequestContext(null, null, null, null, null, null, Set.of());
    /**
     * The route and user agent are cut to this length. The remote address and host name are not.
     */
    private static final int MAX_TEXT = 255;

    private final String username;
    private final Long userId;
    private final String route;
    private final String remoteIp;
    private final String userAgent;
    private final String hostname;
    private final Set<String> permissions;

    private RequestContext(String username, Long userId, String route, String remoteIp, String userAgent,
                           String hostname, Set<String> permissions) {
        this.username = username;
        this.userId = userId;
        this.route = route;
        this.remoteIp = remoteIp;
        this.userAgent = userAgent;
        this.hostname = hostname;
        this.permissions = permissions;
    }

    public static RequestContext get() {
        RequestContext ctx = CURRENT.get();
        return ctx != null ? ctx : EMPTY;
    }

    /** Binds the context of a request; {@code auth} is the authentication in effect (null or anonymous when signed out). */
    static void open(HttpServletRequest request, Authentication auth, Long userId) {
        // An anonymous token or an unauthenticated one counts as signed out. In that case
        // username, userId and permissions are all left empty.
        boolean signedIn = auth != null && auth.isAuthenticated() && !(auth instanceof AnonymousAuthenticationToken);
        // Only authorities that start with PERM_ are kept, with the five-character prefix removed
        // and the rest upper-cased in the root locale. For example, "PERM_doc_view" becomes
        // "DOC_VIEW", while "ROLE_ADMIN" is dropped.
        Set<String> perms = !signedIn ? Set.of() : auth.getAuthorities().stream()
                .map(GrantedAuthority::getAuthority)
                .filter(a -> a != null && a.startsWith("PERM_"))
                .map(a -> a.substring(5).toUpperCase(Locale.ROOT))
                .collect(Collectors.toUnmodifiableSet());
        // The route joins the method and path, as in "GET /api/records", before truncation.
        CURRENT.set(new RequestContext(
                signedIn ? auth.getName() : null,
                signedIn ? userId : null,
                cut(request.getMethod() + " " + request.getRequestURI()),
                request.getRemoteAddr(),
                cut(request.getHeader("User-Agent")),
                request.getServerName(),
                perms));
    }

    static void clear() {
        CURRENT.remove();
    }

    private static String cut(String s) {
        // A 300-character value comes back as its first 255 characters. Null and shorter values
        // are returned unchanged.
        return s != null && s.length() > MAX_TEXT ? s.substring(0, MAX_TEXT) : s;
    }

    public String getUsername() { return username; }
    public Long getUserId() { return userId; }
    public String getRoute() { return route; }
    public String getRemoteIp() { return remoteIp; }
    public String getUserAgent() { return userAgent; }
    public String getHostname() { return hostname; }

    /** Whether the current user holds the permission code (without the {@code PERM_} prefix). */
    public boolean hasPermission(String code) {
        // Both sides are upper-cased in the root locale, so "doc_view" matches a stored
        // "DOC_VIEW". A null code is always false.
        return code != null && permissions.contains(code.toUpperCase(Locale.ROOT));
    }
}
