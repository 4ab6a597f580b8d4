/*
 * Carries one approval to the client as a flat, mutable bean with a plain getter and setter per
 * field. It combines details of the document concerned, the people involved, the decision state,
 * the level reached within a multi-level setup, and the list of past actions.
 */
package com.miterel.udms.dto;

import java.time.Instant;
import java.util.List;

public class ApprovalResponse {

    /**
     * Identifier of the approval itself; documentId below points at the document under approval.
     */
    private Long id;
    private Long documentId;
    /**
     * The fields from title through ownerName describe the document in display form, with
     * confidentiality, urgency and size already rendered as strings.
     */
    private String title;
    private String referenceNumber;
    private String departmentName;
    private String categoryName;
    private String confidentiality;
    private String urgency;
    private String fileType;
    private String fileSizeLabel;
    private String ownerName;
    /**
     * status and stageLabel are free strings here, so their allowed values are set by whatever
     * code fills them.
     */
    private String status;
    private String stageLabel;
    /**
     * The requester and the assignee are given by display name, not id.
     */
    private String requestedByName;
    private String assignedToName;
    private String comments;
    private Instant createdAt;
    private Instant decidedAt;
    /**
     * Primitive boolean, so it reads false when never set, unlike the nullable Integer and Long
     * fields below.
     */
    private boolean notificationSent;
    /**
     * currentLevel is counted against totalLevels of the setup named by setupId and setupName, and
     * the level fields below describe that current level; for example, level 2 of 3 with its own
     * label and department.
     */
    private Integer currentLevel;
    private Long setupId;
    private String setupName;
    private Integer totalLevels;
    private String levelLabel;
    private Long levelDepartmentId;
    private String levelDepartmentName;
    /**
     * Primitive flag that reads false unless it is set.
     */
    private boolean canDecide;
    /**
     * No default list is assigned here, so the history stays null unless it is populated.
     */
    private List<ApprovalActionResponse> history;

    public Long getId() { return id; }
    public void setId(Long id) { this.id = id; }
    public Long getDocumentId() { return documentId; }
    public void setDocumentId(Long documentId) { this.documentId = documentId; }
    public String getTitle() { return title; }
    public void setTitle(String title) { this.title = title; }
    public String getReferenceNumber() { return referenceNumber; }
    public void setReferenceNumber(String referenceNumber) { this.referenceNumber = referenceNumber; }
    public String getDepartmentName() { return departmentName; }
    public void setDepartmentName(String departmentName) { this.departmentName = departmentName; }
    public String getCategoryName() { return categoryName; }
    public void setCategoryName(String categoryName) { this.categoryName = categoryName; }
    public String getConfidentiality() { return confidentiality; }
    public void setConfidentiality(String confidentiality) { this.confidentiality = confidentiality; }
    public String getUrgency() { return urgency; }
    public void setUrgency(String urgency) { this.urgency = urgency; }
    public String getFileType() { return fileType; }
    public void setFileType(String fileType) { this.fileType = fileType; }
    public String getFileSizeLabel() { return fileSizeLabel; }
    public void setFileSizeLabel(String fileSizeLabel) { this.fileSizeLabel = fileSizeLabel; }
    public String getOwnerName() { return ownerName; }
    public void setOwnerName(String ownerName) { this.ownerName = ownerName; }
    public String getStatus() { return status; }
    public void setStatus(String status) { this.status = status; }
    public String getStageLabel() { return stageLabel; }
    public void setStageLabel(String stageLabel) { this.stageLabel = stageLabel; }
    public String getRequestedByName() { return requestedByName; }
    public void setRequestedByName(String requestedByName) { this.requestedByName = requestedByName; }
    public String getAssignedToName() { return assignedToName; }
    public void setAssignedToName(String assignedToName) { this.assignedToName = assignedToName; }
    public String getComments() { return comments; }
    public void setComments(String comments) { this.comments = comments; }
    public Instant getCreatedAt() { return createdAt; }
    public void setCreatedAt(Instant createdAt) { this.createdAt = createdAt; }
    public Instant getDecidedAt() { return decidedAt; }
    public void setDecidedAt(Instant decidedAt) { this.decidedAt = decidedAt; }
    public boolean isNotificationSent() { return notificationSent; }
    public void setNotificationSent(boolean notificationSent) { this.notificationSent = notificationSent; }
    public Integer getCurrentLevel() { return currentLevel; }
    public void setCurrentLevel(Integer currentLevel) { this.currentLevel = currentLevel; }
    public Long getSetupId() { return setupId; }
    public void setSetupId(Long setupId) { this.setupId = setupId; }
    public String getSetupName() { return setupName; }
    public void setSetupName(String setupName) { this.setupName = setupName; }
    public Integer getTotalLevels() { return totalLevels; }
    public void setTotalLevels(Integer totalLevels) { this.totalLevels = totalLevels; }
    public String getLevelLabel() { return levelLabel; }
    public void setLevelLabel(String levelLabel) { this.levelLabel = levelLabel; }
    public Long getLevelDepartmentId() { return levelDepartmentId; }
    public void setLevelDepartmentId(Long levelDepartmentId) { this.levelDepartmentId = levelDepartmentId; }
    public String getLevelDepartmentName() { return levelDepartmentName; }
    public void setLevelDepartmentName(String levelDepartmentName) { this.levelDepartmentName = levelDepartmentName; }
    public boolean isCanDecide() { return canDecide; }
    public void setCanDecide(boolean canDecide) { this.canDecide = canDecide; }
    public List<ApprovalActionResponse> getHistory() { return history; }
    public void setHistory(List<ApprovalActionResponse> history) { this.history = history; }
}
