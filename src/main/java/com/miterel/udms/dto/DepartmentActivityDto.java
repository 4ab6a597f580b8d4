/*
 * One row of per-department activity figures, held as a mutable bean.
 */
package com.miterel.udms.dto;

/** One department's document and approval counts on the staff dashboard. */
public class DepartmentActivityDto {

    /**
     * type is carried as a String rather than the DepartmentType enum used by DepartmentRequest
     * and DepartmentResponse.
     */
    private Long departmentId;
    private String departmentCode;
    private String departmentName;
    private String type;
    /**
     * The counts are primitive longs, so a count that is never set reads 0 rather than null;
     * operationsCount sits alongside the document and approval counts.
     */
    private long documentCount;
    private long approvalCount;
    private long operationsCount;

    public Long getDepartmentId() { return departmentId; }
    public void setDepartmentId(Long departmentId) { this.departmentId = departmentId; }
    public String getDepartmentCode() { return departmentCode; }
    public void setDepartmentCode(String departmentCode) { this.departmentCode = departmentCode; }
    public String getDepartmentName() { return departmentName; }
    public void setDepartmentName(String departmentName) { this.departmentName = departmentName; }
    public String getType() { return type; }
    public void setType(String type) { this.type = type; }
    public long getDocumentCount() { return documentCount; }
    public void setDocumentCount(long documentCount) { this.documentCount = documentCount; }
    public long getApprovalCount() { return approvalCount; }
    public void setApprovalCount(long approvalCount) { this.approvalCount = approvalCount; }
    public long getOperationsCount() { return operationsCount; }
    public void setOperationsCount(long operationsCount) { this.operationsCount = operationsCount; }
}
