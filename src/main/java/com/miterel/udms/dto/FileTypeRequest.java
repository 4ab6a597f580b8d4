/*
 * Carries the input for creating or changing a file type entry: four required text fields and two
 * optional boxed values.
 */
package com.miterel.udms.dto;

import jakarta.validation.constraints.NotBlank;

/** maxSizeMb defaults to 25 when absent; active left unchanged on update when absent. */
public class FileTypeRequest {

    @NotBlank
    private String code;
    @NotBlank
    private String label;
    @NotBlank
    private String extension;
    @NotBlank
    private String mimeType;
    /**
     * Boxed so that null can mark a value as not supplied, distinct from zero or false.
     */
    private Integer maxSizeMb;
    private Boolean active;

    public String getCode() { return code; }
    public void setCode(String code) { this.code = code; }
    public String getLabel() { return label; }
    public void setLabel(String label) { this.label = label; }
    public String getExtension() { return extension; }
    public void setExtension(String extension) { this.extension = extension; }
    public String getMimeType() { return mimeType; }
    public void setMimeType(String mimeType) { this.mimeType = mimeType; }
    public Integer getMaxSizeMb() { return maxSizeMb; }
    public void setMaxSizeMb(Integer maxSizeMb) { this.maxSizeMb = maxSizeMb; }
    public Boolean getActive() { return active; }
    public void setActive(Boolean active) { this.active = active; }
}
