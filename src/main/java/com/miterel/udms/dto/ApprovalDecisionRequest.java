package com.miterel.udms.dto;

/** Decision is APPROVE, REJECT or RETURN (checked by ApprovalService). */
public class ApprovalDecisionRequest {

    /**
     * A plain string with no constraint, so null or unknown values pass binding unchecked.
     */
    private String decision;
    private String comment;

    public String getDecision() { return decision; }
    public void setDecision(String decision) { this.decision = decision; }
    public String getComment() { return comment; }
    public void setComment(String comment) { this.comment = comment; }
}
