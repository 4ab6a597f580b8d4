package com.miterel.udms.service;

import org.springframework.scheduling.annotation.Async;
import org.springframework.stereotype.Component;

/**
 * Async entry points for the student import pipeline; validation and account creation
 * are delegated to {@link StudentImportService} and run in background threads.
 */
@Component
public class StudentImportJobs {

    private final StudentImportService studentImportService;

    public StudentImportJobs(StudentImportService studentImportService) {
        this.studentImportService = studentImportService;
    }

    /**
     * Runs asynchronously only when called through the Spring proxy; the void return means
     * failures never reach the caller.
     */
    @Async
    public void validateAsync(Long batchId) {
        studentImportService.runValidation(batchId);
    }

    @Async
    public void createAccountsAsync(Long batchId) {
        studentImportService.runAccountCreation(batchId);
    }
}
