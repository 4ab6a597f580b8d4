/*
 * Request body for creating a document. Bean Validation requires a non-blank title and a category
 * id; every other field is optional. Several fields start with defaults that hold until a setter
 * replaces them: INTERNAL confidentiality, "normal" urgency, and submitForApproval set to true.
 * Reference fields left unset stay null.
 */
package com.miterel.udms.dto;

import com.miterel.udms.enums.ConfidentialityLevel;

import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.NotNull;

public class DocumentCreateRequest {

    @NotBlank
    private String title;

    @NotNull
    private Long categoryId;

    private Long departmentId;

    /**
     * Defaults to INTERNAL, but the setter accepts null and stores it unchanged.
     */
    private ConfidentialityLevel confidentiality = ConfidentialityLevel.INTERNAL;

    private String fileType;

    private String fileSizeLabel;

    /**
     * Free text defaulting to "normal"; no set of allowed values is enforced here.
     */
    private String urgency = "normal";

    /**
     * The assignee and owner are separate optional ids, both null unless set.
     */
    private Long assignToUserId;

    private Long ownerUserId;

    private String stageLabel;

    /**
     * A primitive boolean defaulting to true, so a request that never calls the setter keeps
     * submitForApproval on.
     */
    private boolean submitForApproval = true;

    private Long setupId;

    private String externalUrl;

    private String recordKind;

    /**
     * The library and folder ids are independent and optional; this class does not check that the
     * folder lies in the library.
     */
    private Long libraryId;

    private Long folderId;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public Long getCategoryId() {
        return categoryId;
    }

    public void setCategoryId(Long categoryId) {
        this.categoryId = categoryId;
    }

    public Long getDepartmentId() {
        return departmentId;
    }

    public void setDepartmentId(Long departmentId) {
        this.departmentId = departmentId;
    }

    public ConfidentialityLevel getConfidentiality() {
        return confidentiality;
    }

    public void setConfidentiality(ConfidentialityLevel confidentiality) {
        this.confidentiality = confidentiality;
    }

    public String getFileType() {
        return fileType;
    }

    public void setFileType(String fileType) {
        this.fileType = fileType;
    }

    public String getFileSizeLabel() {
        return fileSizeLabel;
    }

    public void setFileSizeLabel(String fileSizeLabel) {
        this.fileSizeLabel = fileSizeLabel;
    }

    public String getUrgency() {
        return urgency;
    }

    public void setUrgency(String urgency) {
        this.urgency = urgency;
    }

    public Long getAssignToUserId() {
        return assignToUserId;
    }

    public void setAssignToUserId(Long assignToUserId) {
        this.assignToUserId = assignToUserId;
    }

    public Long getOwnerUserId() {
        return ownerUserId;
    }

    public void setOwnerUserId(Long ownerUserId) {
        this.ownerUserId = ownerUserId;
    }

    public String getStageLabel() {
        return stageLabel;
    }

    public void setStageLabel(String stageLabel) {
        this.stageLabel = stageLabel;
    }

    public boolean isSubmitForApproval() {
        return submitForApproval;
    }

    public void setSubmitForApproval(boolean submitForApproval) {
        this.submitForApproval = submitForApproval;
    }

    public Long getSetupId() {
        return setupId;
    }

    public void setSetupId(Long setupId) {
        this.setupId = setupId;
    }

    public String getExternalUrl() {
        return externalUrl;
    }

    public void setExternalUrl(String externalUrl) {
        this.externalUrl = externalUrl;
    }

    public String getRecordKind() {
        return recordKind;
    }

    public void setRecordKind(String recordKind) {
        this.recordKind = recordKind;
    }

    public Long getLibraryId() {
        return libraryId;
    }

    public void setLibraryId(Long libraryId) {
        this.libraryId = libraryId;
    }

    public Long getFolderId() {
        return folderId;
    }

    public void setFolderId(Long folderId) {
        this.folderId = folderId;
    }
}
