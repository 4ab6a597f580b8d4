/*
 * Exposes payment endpoints for starting a checkout for a document, searching transactions with
 * totals, and reading one transaction by id or by reference. It also lets callers poll a
 * transaction and accepts a Redde callback, with every call going straight to PaymentService.
 * Searching needs PAYMENT_VIEW, while checkout, lookups and polling need only DOCUMENT_VIEW. The
 * callback endpoint has no @HasPermission annotation.
 */
package com.miterel.udms.controller;

import com.miterel.udms.dto.ApiResponse;
import com.miterel.udms.dto.PageResponse;
import com.miterel.udms.dto.PaymentCheckoutRequest;
import com.miterel.udms.dto.PaymentTotalsResponse;
import com.miterel.udms.dto.PaymentTransactionResponse;
import com.miterel.udms.dto.ReddeCallbackRequest;
import com.miterel.udms.enums.PermissionName;
import com.miterel.udms.security.HasPermission;
import com.miterel.udms.service.PaymentService;

import jakarta.validation.Valid;

import java.time.Instant;
import java.util.Map;

import org.springframework.format.annotation.DateTimeFormat;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/api/payments")
public class PaymentController {

  private final PaymentService paymentService;

  public PaymentController(PaymentService paymentService) {
    this.paymentService = paymentService;
  }

  /**
   * Only the document id is read from the validated request; the response carries whatever
   * initiateCheckout returns.
   */
  @PostMapping("/checkout")
  @HasPermission(PermissionName.DOCUMENT_VIEW)
  public ResponseEntity<ApiResponse<PaymentTransactionResponse>> checkout(@Valid @RequestBody PaymentCheckoutRequest request) {
    return ResponseEntity.ok(ApiResponse.success("Checkout initiated", paymentService.initiateCheckout(request.getDocumentId())));
  }

  /**
   * search and totals receive the same filters, but only search gets page and size, so totals
   * cover the whole filtered set, not just the returned page. The data is a map with keys page and
   * totals. Unlike the record listings, from and to are full ISO date-time instants and are used
   * as given.
   */
  @GetMapping
  @HasPermission(PermissionName.PAYMENT_VIEW)
  public ResponseEntity<ApiResponse<Map<String, Object>>> list(
      @RequestParam(required = false) String status,
      @RequestParam(required = false) Long categoryId,
      @RequestParam(required = false) String providerTxId,
      @RequestParam(required = false) @DateTimeFormat(iso = DateTimeFormat.ISO.DATE_TIME) Instant from,
      @RequestParam(required = false) @DateTimeFormat(iso = DateTimeFormat.ISO.DATE_TIME) Instant to,
      @RequestParam(defaultValue = "0") int page,
      @RequestParam(defaultValue = "20") int size
  ) {
    PageResponse<PaymentTransactionResponse> items = paymentService.search(status, categoryId, providerTxId, from, to, page, size);
    PaymentTotalsResponse totals = paymentService.totals(status, categoryId, providerTxId, from, to);
    return ResponseEntity.ok(ApiResponse.success(Map.of("page", items, "totals", totals)));
  }

  @GetMapping("/{id}")
  @HasPermission(PermissionName.DOCUMENT_VIEW)
  public ResponseEntity<ApiResponse<PaymentTransactionResponse>> get(@PathVariable Long id) {
    return ResponseEntity.ok(ApiResponse.success(paymentService.get(id)));
  }

  /**
   * Looks a transaction up by its reference string instead of by its numeric id.
   */
  @GetMapping("/by-ref/{ref}")
  @HasPermission(PermissionName.DOCUMENT_VIEW)
  public ResponseEntity<ApiResponse<PaymentTransactionResponse>> getByRef(@PathVariable String ref) {
    return ResponseEntity.ok(ApiResponse.success(paymentService.getByReference(ref)));
  }

  /**
   * Uses POST and returns the transaction as PaymentService.poll leaves it for this id.
   */
  @PostMapping("/{id}/poll")
  @HasPermission(PermissionName.DOCUMENT_VIEW)
  public ResponseEntity<ApiResponse<PaymentTransactionResponse>> poll(@PathVariable Long id) {
    return ResponseEntity.ok(ApiResponse.success(paymentService.poll(id)));
  }

  @PostMapping("/redde/callback")
  public ResponseEntity<ApiResponse<Void>> reddeCallback(@Valid @RequestBody ReddeCallbackRequest body) {
    paymentService.handleCallback(body);
    return ResponseEntity.ok(ApiResponse.success("Callback processed", null));
  }
}
