/*
 * Bundles one page of results; every field is final and set once by the constructor, which checks
 * nothing, so callers must pass consistent numbers.
 */
package com.miterel.udms.dto;

import java.util.List;

/** One page of results: items plus zero-based page number, page size and totals. */
public class PageResponse<T> {

    private final List<T> items;
    private final int page;
    private final int size;
    private final long totalElements;
    private final int totalPages;

    /**
     * The items list is kept as given, so PageResponses.of passes its own copy of the slice.
     */
    public PageResponse(List<T> items, int page, int size, long totalElements, int totalPages) {
        this.items = items;
        this.page = page;
        this.size = size;
        this.totalElements = totalElements;
        this.totalPages = totalPages;
    }

    public List<T> getItems() { return items; }
    public int getPage() { return page; }
    public int getSize() { return size; }
    public long getTotalElements() { return totalElements; }
    public int getTotalPages() { return totalPages; }
}
