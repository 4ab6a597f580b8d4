/*
 * Builds the single HTTP security chain for the API and exposes the password hasher. Each request
 * first passes through a JwtAuthenticationFilter placed ahead of the username/password filter; the
 * filter receives the token helper, the user repository and the permission loader. After that, the
 * authorization rules let a fixed set of paths through and require an authenticated user for
 * everything else. No server session is kept, so every request must carry its own token.
 */
package com.miterel.udms.config;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.miterel.udms.dto.ApiResponse;
import com.miterel.udms.repo.UserAccountRepo;
import com.miterel.udms.security.JwtAuthenticationFilter;
import com.miterel.udms.service.PermissionLoaderService;

import jakarta.servlet.DispatcherType;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.security.config.annotation.web.builders.HttpSecurity;
import org.springframework.security.config.annotation.web.configurers.AbstractHttpConfigurer;
import org.springframework.security.config.http.SessionCreationPolicy;
import org.springframework.security.crypto.bcrypt.BCryptPasswordEncoder;
import org.springframework.security.crypto.password.PasswordEncoder;
import org.springframework.security.web.AuthenticationEntryPoint;
import org.springframework.security.web.SecurityFilterChain;
import org.springframework.security.web.authentication.UsernamePasswordAuthenticationFilter;

/** Stateless bearer-token security: a few open endpoints, everything else needs a signed-in user (401 otherwise). */
@Configuration
public class SecurityConfig {

    @Bean
    public SecurityFilterChain securityFilterChain(HttpSecurity http, JwtUtil jwtUtil, UserAccountRepo userAccountRepo,
                                                   PermissionLoaderService permissionLoaderService,
                                                   ObjectMapper objectMapper) throws Exception {
        // Replaces the default authentication failure reply with a 401 whose body is a JSON
        // ApiResponse error, written with the application's ObjectMapper. Unauthenticated callers
        // therefore get the same envelope as other API errors.
        AuthenticationEntryPoint unauthorized = (request, response, ex) -> {
            response.setStatus(HttpStatus.UNAUTHORIZED.value());
            response.setContentType(MediaType.APPLICATION_JSON_VALUE);
            objectMapper.writeValue(response.getOutputStream(), ApiResponse.error("Authentication required"));
        };
        // CSRF protection is off and sessions are stateless. Matchers are checked in order, so the
        // permitAll entries must stay above anyRequest().authenticated(). Error dispatches are
        // permitted so that a forwarded error response is not itself turned into a 401. The
        // payment callback is open only for POST and the upload limits only for GET; other methods
        // on those paths still need a signed-in user.
        http.csrf(AbstractHttpConfigurer::disable)
                .sessionManagement(s -> s.sessionCreationPolicy(SessionCreationPolicy.STATELESS))
                .authorizeHttpRequests(auth -> auth
                        .dispatcherTypeMatchers(DispatcherType.ERROR).permitAll()
                        .requestMatchers("/api/health", "/api/auth/**").permitAll()
                        .requestMatchers(HttpMethod.GET, "/api/settings/uploads/limits").permitAll()
                        .requestMatchers(HttpMethod.POST, "/api/payments/redde/callback").permitAll()
                        .anyRequest().authenticated())
                .exceptionHandling(e -> e.authenticationEntryPoint(unauthorized))
                .addFilterBefore(new JwtAuthenticationFilter(jwtUtil, userAccountRepo, permissionLoaderService),
                        UsernamePasswordAuthenticationFilter.class);
        return http.build();
    }

    /**
     * Password encoder bean, a BCryptPasswordEncoder with its default strength.
     */
    @Bean
    public PasswordEncoder passwordEncoder() {
        return new BCryptPasswordEncoder();
    }
}
