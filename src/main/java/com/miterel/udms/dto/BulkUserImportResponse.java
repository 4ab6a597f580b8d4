package com.miterel.udms.dto;

import java.util.ArrayList;
import java.util.List;

/** Outcome of a one-shot CSV import: how many accounts were created, and each skipped row with its reason. */
public class BulkUserImportResponse {

    private int created;
    private int skipped;
    /**
     * Starts empty so an import with no skipped rows serializes errors as [] rather than null; the
     * setter can still replace the list.
     */
    private List<String> errors = new ArrayList<>();

    public int getCreated() { return created; }
    public void setCreated(int created) { this.created = created; }
    public int getSkipped() { return skipped; }
    public void setSkipped(int skipped) { this.skipped = skipped; }
    public List<String> getErrors() { return errors; }
    public void setErrors(List<String> errors) { this.errors = errors; }
}
