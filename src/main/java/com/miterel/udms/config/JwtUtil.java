package com.miterel.udms.config;

import io.jsonwebtoken.Claims;
import io.jsonwebtoken.JwtException;
import io.jsonwebtoken.Jwts;
import io.jsonwebtoken.security.Keys;

import java.nio.charset.StandardCharsets;
import java.util.Date;

import javax.crypto.SecretKey;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/** Issues and verifies the HS256 bearer tokens (subject = username, claims userId and role). */
@Component
public class JwtUtil {

    private final SecretKey key;
    private final long expirationMs;

    /**
     * The expiration defaults to 28800000 ms, which is 8 hours (28800000 / 3600000).
     */
    public JwtUtil(@Value("${udms.jwt.secret}") String secret,
                   @Value("${udms.jwt.expiration-ms:28800000}") long expirationMs) {
        // jjwt rejects HMAC keys shorter than 256 bits, so the secret needs at least 32 UTF-8
        // bytes or this bean fails at startup.
        this.key = Keys.hmacShaKeyFor(secret.getBytes(StandardCharsets.UTF_8));
        this.expirationMs = expirationMs;
    }

    public String generateToken(String username, Long userId, String roleCode) {
        // Issue time and expiry share one instant, so every token lives exactly expirationMs.
        Date now = new Date();
        return Jwts.builder()
                .subject(username)
                .claim("userId", userId)
                .claim("role", roleCode)
                .issuedAt(now)
                .expiration(new Date(now.getTime() + expirationMs))
                .signWith(key)
                .compact();
    }

    /** Verified claims of the token; throws {@link JwtException} when it is malformed, forged or expired. */
    public Claims parseToken(String token) {
        return Jwts.parser().verifyWith(key).build().parseSignedClaims(token).getPayload();
    }
}
