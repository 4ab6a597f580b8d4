package com.miterel.udms.dto;

/** Envelope for every API body: {@code {"success", "message", "data", "code"}}; {@code code} only on errors. */
public record ApiResponse<T>(boolean success, String message, T data, String code) {

    /**
     * A success without a message; message and code are null.
     */
    public static <T> ApiResponse<T> success(T data) {
        return new ApiResponse<>(true, null, data, null);
    }

    public static <T> ApiResponse<T> success(String message, T data) {
        return new ApiResponse<>(true, message, data, null);
    }

    public static <T> ApiResponse<T> error(String message) {
        return new ApiResponse<>(false, message, null, null);
    }

    /**
     * Arguments are code then message, the reverse of the record's component order.
     */
    public static <T> ApiResponse<T> error(String code, String message) {
        return new ApiResponse<>(false, message, null, code);
    }
}
