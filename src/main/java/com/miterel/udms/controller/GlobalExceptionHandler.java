/*
 * Maps exceptions raised by controllers to ApiResponse error bodies. A UdmsException keeps its own
 * HTTP status and code, and a bean-validation failure on a request body becomes a 400 that names
 * the offending fields.
 */
package com.miterel.udms.controller;

import com.miterel.udms.dto.ApiResponse;
import com.miterel.udms.exception.UdmsException;

import java.util.stream.Collectors;

import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.MethodArgumentNotValidException;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.RestControllerAdvice;

/**
 * Turns the project's exceptions into {@link ApiResponse} error bodies. {@code UdmsNotFoundException} (404) and
 * {@code UdmsSecurityException} (403, also a missing permission) are UdmsExceptions carrying their own status.
 */
@RestControllerAdvice
public class GlobalExceptionHandler {

  @ExceptionHandler(UdmsException.class)
  public ResponseEntity<ApiResponse<Void>> handleUdms(UdmsException ex) {
    return ResponseEntity.status(ex.getStatus()).body(ApiResponse.error(ex.getCode(), ex.getMessage()));
  }

  /**
   * Joins every field error as "field: message" separated by "; ". For example, errors on name and
   * type give "name: <message>; type: <message>". Only field errors are collected, so a failure
   * with none (for instance an object-level error) falls back to "Invalid request".
   */
  @ExceptionHandler(MethodArgumentNotValidException.class)
  public ResponseEntity<ApiResponse<Void>> handleInvalid(MethodArgumentNotValidException ex) {
    String message = ex.getBindingResult().getFieldErrors().stream()
        .map(e -> e.getField() + ": " + e.getDefaultMessage())
        .collect(Collectors.joining("; "));
    return ResponseEntity.status(HttpStatus.BAD_REQUEST)
        .body(ApiResponse.error(message.isEmpty() ? "Invalid request" : message));
  }
}
