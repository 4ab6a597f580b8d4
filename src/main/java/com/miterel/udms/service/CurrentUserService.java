/*
 * Resolves the signed-in user from the Spring Security context to a UserAccount, failing with
 * UdmsSecurityException when there is no authentication or no matching account.
 */
package com.miterel.udms.service;

import com.miterel.udms.exception.UdmsSecurityException;
import com.miterel.udms.model.UserAccount;
import com.miterel.udms.repo.UserAccountRepo;

import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.stereotype.Service;

@Service
public class CurrentUserService {

    private final UserAccountRepo userAccountRepo;

    public CurrentUserService(UserAccountRepo userAccountRepo) {
        this.userAccountRepo = userAccountRepo;
    }

    public UserAccount requireCurrentUser() {
        Authentication auth =
                SecurityContextHolder.getContext().getAuthentication();
        // The authentication name is used as the username and looked up case-insensitively, the
        // same lookup login uses.
        if (auth == null || auth.getName() == null) {
            throw new UdmsSecurityException("Not authenticated");
        }
        return userAccountRepo.findByUsernameIgnoreCase(auth.getName())
                .orElseThrow(() -> new UdmsSecurityException("User not found"));
    }
}
