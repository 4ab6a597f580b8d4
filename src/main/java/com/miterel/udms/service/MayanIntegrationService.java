/*
 * Exposes Mayan EDMS operations to the rest of the application by delegating each call to
 * MayanClient, and reports the configured base URL from MayanProperties. Reachability, document
 * type listing and document lookup pass through unchanged.
 */
package com.miterel.udms.service;

import com.miterel.udms.dto.MayanFileBytes;
import com.miterel.udms.integration.mayan.MayanClient;
import com.miterel.udms.integration.mayan.MayanProperties;

import java.util.Map;
import java.util.Optional;

import org.springframework.stereotype.Service;

/**
 * Adapter for Mayan EDMS. Register, upload and download failures are swallowed and yield an empty result.
 */
@Service
public class MayanIntegrationService {

    private final MayanClient mayanClient;
    private final MayanProperties mayanProperties;

    public MayanIntegrationService(MayanClient mayanClient, MayanProperties mayanProperties) {
        this.mayanClient = mayanClient;
        this.mayanProperties = mayanProperties;
    }

    /**
     * Delegates directly to the client; nothing here catches exceptions.
     */
    public boolean isReachable() {
        return mayanClient.isReachable();
    }

    public String getBaseUrl() {
        return mayanProperties.getBaseUrl();
    }

    /**
     * Returns the client's map as is; any exception from the client reaches the caller.
     */
    public Map<String, Object> listDocumentTypes() {
        return mayanClient.listDocumentTypes();
    }

    /**
     * Passes the id through unchanged; exceptions from the client propagate, unlike in the
     * register, upload and download methods.
     */
    public Map<String, Object> getDocument(String documentId) {
        return mayanClient.getDocument(documentId);
    }

    /**
     * An empty Optional covers two cases: the client returned empty, or it threw any Exception,
     * including runtime ones.
     */
    public Optional<String> registerDocument(String label, String referenceNumber, String documentTypeLabel) {
        try {
            return mayanClient.registerDocument(label, referenceNumber, documentTypeLabel);
        } catch (Exception ex) {
            return Optional.empty();
        }
    }

    public Optional<String> uploadDocument(
            String label,
            String referenceNumber,
            String documentTypeLabel,
            String filename,
            String contentType,
            byte[] content
    ) {
        // Catches every Exception from the client call, so callers only see whether an id came
        // back.
        try {
            return mayanClient.uploadDocument(label, referenceNumber, documentTypeLabel, filename, contentType, content);
        } catch (Exception ex) {
            return Optional.empty();
        }
    }

    public Optional<MayanFileBytes> downloadLatestFile(String documentId) {
        // The download's file bytes come back wrapped in the client's Optional; any failure yields
        // an empty one.
        try {
            return mayanClient.downloadLatestFile(documentId);
        } catch (Exception ex) {
            return Optional.empty();
        }
    }
}
