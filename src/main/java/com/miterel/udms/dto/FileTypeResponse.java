/*
 * Returns a stored file type to clients: id, code, label, extension, MIME type, size limit in
 * megabytes and an active flag, all as mutable bean properties.
 */
package com.miterel.udms.dto;

public class FileTypeResponse {

    private Long id;
    private String code;
    private String label;
    private String extension;
    private String mimeType;
    /**
     * A boxed Integer, so it can be null if never set, while active is a primitive and reads false
     * until set.
     */
    private Integer maxSizeMb;
    private boolean active;

    public Long getId() { return id; }
    public void setId(Long id) { this.id = id; }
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
    public boolean isActive() { return active; }
    public void setActive(boolean active) { this.active = active; }
}
