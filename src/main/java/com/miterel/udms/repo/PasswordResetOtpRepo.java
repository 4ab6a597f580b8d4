package com.miterel.udms.repo;

import com.miterel.udms.model.PasswordResetOtp;

import java.time.Instant;
import java.util.Optional;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;

/**
 * consumeAllOpenForUser flushes pending changes before its bulk update. Codes already loaded in
 * the session keep their old consumedAt until reloaded.
 */
public interface PasswordResetOtpRepo extends JpaRepository<PasswordResetOtp, Long> {
    /** The newest code of the user that is not consumed yet. */
    Optional<PasswordResetOtp> findFirstByUserIdAndConsumedAtIsNullOrderByCreatedAtDesc(Long userId);

    /** Marks every open code of the user consumed at {@code now}. */
    @Modifying(flushAutomatically = true)
    @Query("UPDATE PasswordResetOtp o SET o.consumedAt = :now WHERE o.user.id = :userId AND o.consumedAt IS NULL")
    int consumeAllOpenForUser(@Param("userId") Long userId, @Param("now") Instant now);
}
