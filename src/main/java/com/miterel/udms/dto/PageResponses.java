/*
 * Slices a full list into a PageResponse, clamping page and size first.
 */
package com.miterel.udms.dto;

import java.util.ArrayList;
import java.util.List;

/** Pages an in-memory list the way the repository-backed listings page (zero-based page, size 1..100). */
public final class PageResponses {

    private static final int MAX_SIZE = 100;

    private PageResponses() {
    }

    public static <T> PageResponse<T> of(List<T> all, int page, int size) {
        int p = Math.max(page, 0);
        int s = Math.min(Math.max(size, 1), MAX_SIZE);
        int total = all.size();
        // Example: 23 items, page 2, size 10 gives from 20, to 23, totalPages 3; page 5 gives from
        // 23 and an empty slice; the long product avoids int overflow.
        int from = (int) Math.min((long) p * s, total);
        int to = Math.min(from + s, total);
        int totalPages = (total + s - 1) / s;
        return new PageResponse<>(new ArrayList<>(all.subList(from, to)), p, s, total, totalPages);
    }
}
