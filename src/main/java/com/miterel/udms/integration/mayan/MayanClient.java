/*
 * Wraps the Mayan EDMS v4 REST API in one RestTemplate, built once in the constructor with the
 * configured root URI, timeouts and credentials, and then shared by every method along with the
 * properties. Lookups whose answers go back to API callers pass through passThrough, which turns
 * Mayan's 404 into a not-found error and other client failures into a 502. Storing a document
 * takes two calls in order: the document type is resolved by paging through Mayan's types and the
 * document is created, then the bytes are posted as its file, and the document is deleted again if
 * that post fails. Downloading reads the document's metadata first to find its latest file id,
 * then fetches the bytes.
 */
package com.miterel.udms.integration.mayan;

import com.miterel.udms.dto.MayanFileBytes;
import com.miterel.udms.exception.UdmsException;
import com.miterel.udms.exception.UdmsNotFoundException;

import java.net.URI;
import java.time.Duration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Supplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.web.client.RestTemplateBuilder;
import org.springframework.core.ParameterizedTypeReference;
import org.springframework.core.io.ByteArrayResource;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Component;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;
import org.springframework.util.StringUtils;
import org.springframework.web.client.HttpClientErrorException;
import org.springframework.web.client.RestClientException;
import org.springframework.web.client.RestTemplate;

/**
 * Mayan EDMS REST API (v4) client: document types, documents with their files, and file downloads.
 * A document is created first and its file is then uploaded as the document's new file.
 */
@Component
public class MayanClient {

    private static final Logger log = LoggerFactory.getLogger(MayanClient.class);
    /**
     * Type token that makes exchange parse JSON bodies into a String-keyed map; get,
     * registerDocument and the paging in findDocumentTypeId all rely on it.
     */
    private static final ParameterizedTypeReference<Map<String, Object>> MAP = new ParameterizedTypeReference<>() {};

    /**
     * Built once and never changed, so every call shares the same root URI, timeouts and auth.
     */
    private final RestTemplate rest;
    private final MayanProperties properties;

    /**
     * A token wins over username: when the token has text, basic auth is not set up even if a
     * username is configured, and with neither, requests carry no credentials. One timeout value
     * covers both connect and read, e.g. timeoutSeconds 10 allows 10 s for each.
     */
    public MayanClient(RestTemplateBuilder builder, MayanProperties properties) {
        this.properties = properties;
        Duration timeout = Duration.ofSeconds(properties.getTimeoutSeconds());
        String baseUrl = properties.getBaseUrl() == null ? "" : properties.getBaseUrl().replaceAll("/+$", "");
        RestTemplateBuilder b = builder.rootUri(baseUrl).connectTimeout(timeout).readTimeout(timeout);
        if (StringUtils.hasText(properties.getToken())) {
            b = b.defaultHeader(HttpHeaders.AUTHORIZATION, "Token " + properties.getToken());
        } else if (StringUtils.hasText(properties.getUsername())) {
            b = b.basicAuthentication(properties.getUsername(), properties.getPassword());
        }
        this.rest = b.build();
    }

    /** True when Mayan answers the document type list with a success status. */
    public boolean isReachable() {
        try {
            // page_size=1 keeps the probe small; RestTemplate's default error handling throws on
            // 4xx and 5xx as well as on connection failures, and all of these land in the catch
            // below.
            rest.getForEntity("/api/v4/document_types/?page_size=1", String.class);
            return true;
        } catch (RestClientException ex) {
            // Debug level only, since callers learn of the outage from the false return.
            log.debug("Mayan EDMS not reachable at {}: {}", properties.getBaseUrl(), ex.getMessage());
            return false;
        }
    }

    /** The first page of document types, as Mayan answers it ({@code count}, {@code next}, {@code results}, ...). */
    public Map<String, Object> listDocumentTypes() {
        return passThrough(() -> get("/api/v4/document_types/"));
    }

    /**
     * Returns the document JSON as Mayan sends it; an unknown id surfaces as UdmsNotFoundException
     * through passThrough.
     */
    public Map<String, Object> getDocument(String documentId) {
        return passThrough(() -> get("/api/v4/documents/{id}/", documentId));
    }

    /** Creates a document without a file; the reference number goes into its description. */
    public Optional<String> registerDocument(String label, String referenceNumber, String documentTypeLabel) {
        Map<String, Object> body = new LinkedHashMap<>();
        // The type is resolved before anything is posted, so an unknown label with no default type
        // throws IllegalStateException and no document is created.
        body.put("document_type_id", findDocumentTypeId(documentTypeLabel));
        body.put("label", label);
        body.put("description", referenceNumber);
        Map<String, Object> created = rest.exchange("/api/v4/documents/", HttpMethod.POST, new HttpEntity<>(body), MAP)
                .getBody();
        // Mayan's id is parsed as a JSON number, and String.valueOf turns e.g. 42 into "42"; the
        // result is empty when the body is null or has no id.
        return Optional.ofNullable(created).map(c -> c.get("id")).map(String::valueOf);
    }

    /** Creates a document and uploads its file; returns the new Mayan document id (a rejected file removes it). */
    public Optional<String> uploadDocument(String label, String referenceNumber, String documentTypeLabel,
                                           String filename, String contentType, byte[] bytes) {
        // An empty id means there is nothing to attach a file to, so the empty Optional is
        // returned as is and no upload is sent.
        Optional<String> id = registerDocument(label, referenceNumber, documentTypeLabel);
        if (id.isEmpty()) {
            return id;
        }
        HttpHeaders partHeaders = new HttpHeaders();
        // mediaType falls back to application/octet-stream for blank or unparseable types, so a
        // bad content type never blocks the upload.
        partHeaders.setContentType(mediaType(contentType));
        // ByteArrayResource reports no filename by default; overriding it makes the multipart
        // writer send this part as a named file.
        ByteArrayResource resource = new ByteArrayResource(bytes) {
            @Override
            public String getFilename() {
                return filename;
            }
        };
        MultiValueMap<String, Object> form = new LinkedMultiValueMap<>();
        form.add("file_new", new HttpEntity<>(resource, partHeaders));
        form.add("action_name", "replace");
        HttpHeaders headers = new HttpHeaders();
        // The multipart content type makes RestTemplate write each form entry as its own part.
        headers.setContentType(MediaType.MULTIPART_FORM_DATA);
        try {
            rest.postForEntity("/api/v4/documents/{id}/files/", new HttpEntity<>(form, headers), Void.class, id.get());
        } catch (RestClientException ex) {
            log.warn("Mayan EDMS rejected the file of document {}: {}", id.get(), ex.getMessage());
            // Removes the document just registered so a rejected upload leaves no empty document
            // behind; if this delete also throws, that exception is the one that propagates.
            rest.delete("/api/v4/documents/{id}/", id.get());
            // Rethrown so the caller sees the failure instead of an id for a deleted document.
            throw ex;
        }
        return id;
    }

    /** The latest file of a document, or empty when the document has no file yet. */
    public Optional<MayanFileBytes> downloadLatestFile(String documentId) {
        // Not wrapped in passThrough, so a missing document reaches the caller as the raw
        // HttpClientErrorException.NotFound.
        Map<String, Object> document = get("/api/v4/documents/{id}/", documentId);
        // The pattern binds file only when file_latest is a JSON object; a null, missing or
        // non-object value, or one without an id, all count as "no file yet".
        if (document == null || !(document.get("file_latest") instanceof Map<?, ?> file) || file.get("id") == null) {
            return Optional.empty();
        }
        ResponseEntity<byte[]> response = rest.getForEntity(
                "/api/v4/documents/{id}/files/{fileId}/download/", byte[].class, documentId, file.get("id"));
        if (response.getBody() == null) {
            return Optional.empty();
        }
        MediaType type = response.getHeaders().getContentType();
        // Metadata wins over the response header, e.g. a mimetype of "application/pdf" is kept
        // even if the download answers application/octet-stream; the value can end up null.
        String contentType = file.get("mimetype") != null ? String.valueOf(file.get("mimetype"))
                : (type != null ? type.toString() : null);
        // Falls back to the Content-Disposition filename, which Spring gives as null when that
        // header is absent.
        String filename = file.get("filename") != null ? String.valueOf(file.get("filename"))
                : response.getHeaders().getContentDisposition().getFilename();
        return Optional.of(new MayanFileBytes(response.getBody(), contentType, filename));
    }

    /** Id of the document type with this label, else of the configured default type; pages through {@code results}. */
    private Object findDocumentTypeId(String label) {
        // Holds the first type whose label equals the configured default, used only if no page has
        // an exact match.
        Object fallback = null;
        // 100 per page keeps round trips low, e.g. 250 types take three requests.
        Map<String, Object> page = get("/api/v4/document_types/?page_size=100");
        while (page != null) {
            if (page.get("results") instanceof List<?> results) {
                for (Object item : results) {
                    if (!(item instanceof Map<?, ?> type) || type.get("label") == null) {
                        continue;
                    }
                    String typeLabel = String.valueOf(type.get("label")).trim();
                    // An exact match returns at once, even after a default was seen; both sides
                    // are trimmed and case is ignored, so " invoice" matches "Invoice". A null
                    // label never matches and always ends at the fallback.
                    if (label != null && typeLabel.equalsIgnoreCase(label.trim())) {
                        return type.get("id");
                    }
                    // The default name is compared ignoring case but untrimmed, and only its first
                    // occurrence is kept.
                    if (fallback == null && typeLabel.equalsIgnoreCase(properties.getDefaultDocumentType())) {
                        fallback = type.get("id");
                    }
                }
            }
            // next is a full URL, so exchange takes it as a URI with no root prefix and no
            // template expansion; a missing, non-string or blank next ends the loop.
            page = page.get("next") instanceof String next && !next.isBlank()
                    ? rest.exchange(URI.create(next), HttpMethod.GET, null, MAP).getBody()
                    : null;
        }
        if (fallback == null) {
            throw new IllegalStateException("Mayan EDMS has no document type '" + label
                    + "' nor '" + properties.getDefaultDocumentType() + "'");
        }
        return fallback;
    }

    /**
     * Shared GET helper: the body is null when the response has none, and HTTP errors propagate as
     * RestClientException subclasses.
     */
    private Map<String, Object> get(String path, Object... uriVariables) {
        return rest.exchange(path, HttpMethod.GET, null, MAP, uriVariables).getBody();
    }

    /** Calls whose answer goes back to API callers: Mayan's 404 stays a 404, other failures become 502. */
    private static Map<String, Object> passThrough(Supplier<Map<String, Object>> call) {
        // NotFound is caught first because it is itself a RestClientException; with the catches
        // swapped, a 404 would turn into a 502.
        try {
            return call.get();
        } catch (HttpClientErrorException.NotFound ex) {
            throw new UdmsNotFoundException("Not found in Mayan EDMS");
        } catch (RestClientException ex) {
            throw new UdmsException(HttpStatus.BAD_GATEWAY, "MAYAN_UNAVAILABLE",
                    "Mayan EDMS did not answer: " + ex.getMessage());
        }
    }

    private static MediaType mediaType(String contentType) {
        try {
            // parseMediaType throws an IllegalArgumentException subtype for values such as "pdf"
            // with no slash, which the catch maps to octet-stream.
            return StringUtils.hasText(contentType) ? MediaType.parseMediaType(contentType) : MediaType.APPLICATION_OCTET_STREAM;
        } catch (IllegalArgumentException ex) {
            return MediaType.APPLICATION_OCTET_STREAM;
        }
    }
}
