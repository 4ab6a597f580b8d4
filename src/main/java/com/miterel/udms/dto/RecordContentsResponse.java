/*
 * Holds one view of a record library folder, filled field by field through setters. The three
 * lists start empty, but their setters store the argument as given. Passing null therefore makes
 * the matching getter return null, unlike the dashboard responses, which replace null with an
 * empty list.
 */
package com.miterel.udms.dto;

import java.util.ArrayList;
import java.util.List;

/** Contents of a record library folder: breadcrumbs, subfolders and files. */
public class RecordContentsResponse {

    private RecordLibraryResponse library;
    /**
     * Stays null until set.
     */
    private RecordFolderResponse currentFolder;
    private List<RecordFolderResponse> breadcrumbs = new ArrayList<>();
    private List<RecordFolderResponse> folders = new ArrayList<>();
    private List<RecordFileResponse> files = new ArrayList<>();

    public RecordLibraryResponse getLibrary() {
        return library;
    }

    public void setLibrary(RecordLibraryResponse library) {
        this.library = library;
    }

    public RecordFolderResponse getCurrentFolder() {
        return currentFolder;
    }

    public void setCurrentFolder(RecordFolderResponse currentFolder) {
        this.currentFolder = currentFolder;
    }

    public List<RecordFolderResponse> getBreadcrumbs() {
        return breadcrumbs;
    }

    public void setBreadcrumbs(List<RecordFolderResponse> breadcrumbs) {
        // Stores the argument by reference, without copying it and without replacing null.
        this.breadcrumbs = breadcrumbs;
    }

    public List<RecordFolderResponse> getFolders() {
        return folders;
    }

    public void setFolders(List<RecordFolderResponse> folders) {
        // Same as setBreadcrumbs: stored by reference, with null kept.
        this.folders = folders;
    }

    public List<RecordFileResponse> getFiles() {
        return files;
    }

    public void setFiles(List<RecordFileResponse> files) {
        // Same as setBreadcrumbs: stored by reference, with null kept.
        this.files = files;
    }
}
