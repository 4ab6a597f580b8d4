/*
 * Input for creating or changing a record library; the name must be non-blank under bean
 * validation, and a scope left out stays null here with no default applied.
 */
package com.miterel.udms.dto;

import com.miterel.udms.enums.RecordLibraryScope;

import jakarta.validation.constraints.NotBlank;

public class RecordLibraryRequest {
    @NotBlank private String name;
    private String description;
    private RecordLibraryScope scope;

    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public String getDescription() { return description; }
    public void setDescription(String description) { this.description = description; }
    public RecordLibraryScope getScope() { return scope; }
    public void setScope(RecordLibraryScope scope) { this.scope = scope; }
}
