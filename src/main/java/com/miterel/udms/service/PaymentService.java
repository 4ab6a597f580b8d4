/*
 * Takes payment for documents through an external payment gateway and keeps each payment's status
 * in step with it. initiateCheckout prices a document from its active price-history row, saves a
 * PENDING transaction, and asks the gateway for a checkout, marking it IN_PROGRESS or FAILED.
 * Later status arrives by gateway callback (handleCallback), by on-demand polling (poll), or by
 * the scheduled sweep (pollPendingPurchases). Every path ends in applyStatus, where SUCCESS cannot
 * be changed again and a first success hands the document to the approval service. search and
 * totals give filtered, permission-checked reporting over the same transactions.
 */
package com.miterel.udms.service;

import com.miterel.udms.dto.PageResponse;
import com.miterel.udms.dto.PaymentTotalsResponse;
import com.miterel.udms.dto.PaymentTransactionResponse;
import com.miterel.udms.dto.ReddeCallbackRequest;
import com.miterel.udms.dto.RevenueByCategoryDto;
import com.miterel.udms.enums.ApprovalStatus;
import com.miterel.udms.enums.PaymentStatus;
import com.miterel.udms.enums.PermissionName;
import com.miterel.udms.exception.UdmsException;
import com.miterel.udms.exception.UdmsNotFoundException;
import com.miterel.udms.integration.redde.ReddeGatewayClient;
import com.miterel.udms.integration.redde.ReddeInitiateResult;
import com.miterel.udms.integration.redde.ReddePaymentSupport;
import com.miterel.udms.integration.redde.ReddeStatusResult;
import com.miterel.udms.model.CategoryPriceHistory;
import com.miterel.udms.model.DocumentCategory;
import com.miterel.udms.model.DocumentLink;
import com.miterel.udms.model.PaymentTransaction;
import com.miterel.udms.model.UserAccount;
import com.miterel.udms.repo.CategoryPriceHistoryRepo;
import com.miterel.udms.repo.DocumentLinkRepo;
import com.miterel.udms.repo.PaymentTransactionRepo;
import com.miterel.udms.security.RequestContext;

import jakarta.persistence.criteria.Predicate;

import java.math.BigDecimal;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Sort;
import org.springframework.data.jpa.domain.Specification;
import org.springframework.http.HttpStatus;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.StringUtils;

@Service
public class PaymentService {

    /**
     * Used only by the scheduled sweep, to log a failed refresh for one transaction while the loop
     * goes on to the rest.
     */
    private static final Logger log = LoggerFactory.getLogger(PaymentService.class);

    private final PaymentTransactionRepo paymentRepo;
    private final DocumentLinkRepo documentLinkRepo;
    private final CategoryPriceHistoryRepo priceHistoryRepo;
    /**
     * Starts checkouts and queries their status; both calls identify a payment by its client
     * reference, and the status query also needs the provider checkout id.
     */
    private final ReddeGatewayClient reddeGatewayClient;
    private final CurrentUserService currentUserService;
    /**
     * Receives a document once its payment succeeds; see startApprovalAfterPayment.
     */
    private final ApprovalService approvalService;
    /**
     * Receives the PAYMENT_INIT, PAYMENT_SUCCESS and PAYMENT_FAILED events written here.
     */
    private final AuditService auditService;

    public PaymentService(
            PaymentTransactionRepo paymentRepo,
            DocumentLinkRepo documentLinkRepo,
            CategoryPriceHistoryRepo priceHistoryRepo,
            ReddeGatewayClient reddeGatewayClient,
            CurrentUserService currentUserService,
            ApprovalService approvalService,
            AuditService auditService) {
        this.paymentRepo = paymentRepo;
        this.documentLinkRepo = documentLinkRepo;
        this.priceHistoryRepo = priceHistoryRepo;
        this.reddeGatewayClient = reddeGatewayClient;
        this.currentUserService = currentUserService;
        this.approvalService = approvalService;
        this.auditService = auditService;
    }

    @Transactional
    public PaymentTransactionResponse initiateCheckout(Long documentId) {
        UserAccount me = currentUserService.requireCurrentUser();
        DocumentLink document = documentLinkRepo.findById(documentId)
                .orElseThrow(() -> new UdmsNotFoundException("Document not found"));
        assertCanPay(document, me);

        // Any earlier SUCCESS transaction blocks a new checkout with 409, so this path charges a
        // document at most once.
        paymentRepo.findFirstByDocumentIdAndStatusOrderByCreatedAtDesc(documentId, PaymentStatus.SUCCESS)
                .ifPresent(p -> {
                    throw new UdmsException(HttpStatus.CONFLICT, "ALREADY_PAID", "Document already paid");
                });

        DocumentCategory payCategory = document.getCategory();
        // True only when the category exists, is flagged as requiring payment, and has a price
        // strictly above zero; a price of 0.00 gives false.
        boolean categoryNeedsPay = payCategory != null
                && payCategory.isPaymentRequired()
                && payCategory.getCurrentPrice() != null
                && payCategory.getCurrentPrice().compareTo(BigDecimal.ZERO) > 0;
        // A document not yet in AWAITING_PAYMENT is moved into it only if its category charges;
        // otherwise the call fails with 409. startApprovalAfterPayment later relies on this status
        // to submit the document once it is paid.
        if (document.getApprovalStatus() != ApprovalStatus.AWAITING_PAYMENT) {
            if (!categoryNeedsPay) {
                throw new UdmsException(HttpStatus.CONFLICT, "NOT_AWAITING_PAYMENT", "Document is not awaiting payment");
            }
            document.setApprovalStatus(ApprovalStatus.AWAITING_PAYMENT);
            document.setStageLabel("Awaiting payment");
            documentLinkRepo.save(document);
        }

        // If the newest transaction is still PENDING or IN_PROGRESS and has a checkout URL, that
        // same checkout is returned rather than opening a second one at the gateway. A newest
        // transaction that FAILED, or that has no URL, falls through to a new checkout.
        PaymentTransaction existing = paymentRepo.findFirstByDocumentIdOrderByCreatedAtDesc(documentId).orElse(null);
        if (existing != null
                && (existing.getStatus() == PaymentStatus.PENDING || existing.getStatus() == PaymentStatus.IN_PROGRESS)
                && StringUtils.hasText(existing.getCheckoutUrl())) {
            return toResponse(existing);
        }

        DocumentCategory category = document.getCategory();
        // Reached also by a document already in AWAITING_PAYMENT whose category no longer charges;
        // that case fails here with 400 rather than 409 above.
        if (category == null || !category.isPaymentRequired() || category.getCurrentPrice() == null
                || category.getCurrentPrice().compareTo(BigDecimal.ZERO) <= 0) {
            throw new UdmsException(HttpStatus.BAD_REQUEST, "NO_PRICE", "Category does not require payment");
        }

        // The charged amount comes from the open-ended price row (effectiveTo null) with the
        // latest effectiveFrom, not from the category's current price; the transaction keeps a
        // link to that row.
        CategoryPriceHistory priceRow = priceHistoryRepo
                .findFirstByCategoryIdAndEffectiveToIsNullOrderByEffectiveFromDesc(category.getId())
                .orElseThrow(() -> new UdmsException(HttpStatus.UNPROCESSABLE_ENTITY, "NO_PRICE_HISTORY",
                        "No active price history for category"));

        BigDecimal amount = priceRow.getPrice();
        // A price row with no currency falls back to GHS.
        String currency = priceRow.getCurrency() != null ? priceRow.getCurrency() : "GHS";

        PaymentTransaction tx = new PaymentTransaction();
        tx.setClientReference(ReddePaymentSupport.newClientReference());
        tx.setAmount(amount);
        tx.setCurrency(currency);
        tx.setStatus(PaymentStatus.PENDING);
        tx.setDocument(document);
        tx.setCategory(category);
        tx.setUser(me);
        tx.setPriceHistory(priceRow);
        // Saved before the gateway call so the client reference the gateway receives is already
        // stored and can be found by callbacks and lookups.
        tx = paymentRepo.save(tx);

        // Built from a fixed prefix, the document title and its reference number in parentheses.
        String description = "AMU UDMS: " + document.getTitle() + " (" + document.getReferenceNumber() + ")";
        ReddeInitiateResult result = reddeGatewayClient.initiateCheckout(
                tx.getClientReference(), amount, description);

        // Success needs both an "OK" status (any case) and a non-blank checkout URL; an OK reply
        // with no URL takes the failure path. The provider ids stored here are what
        // refreshFromProvider and resolveForCallback later match on.
        if ("OK".equalsIgnoreCase(result.getStatus()) && StringUtils.hasText(result.getCheckoutUrl())) {
            tx.setStatus(PaymentStatus.IN_PROGRESS);
            tx.setStatusReason(result.getReason());
            tx.setProviderCheckoutId(result.getCheckoutId());
            tx.setProviderTransactionId(result.getTransactionId());
            tx.setProviderClientTransId(result.getClientTransId());
            tx.setProviderPaymentToken(result.getPaymentToken());
            tx.setCheckoutUrl(result.getCheckoutUrl());
            tx.setUpdatedAt(Instant.now());
            paymentRepo.save(tx);
            auditService.record("PAYMENT_INIT", me.getUsername(), document.getReferenceNumber() + " " + amount + " " + currency);
            return toResponse(tx);
        }

        // On failure the transaction is marked FAILED with the gateway's reason, or a default text
        // when it gives none, and the caller gets a 502 carrying that reason.
        tx.setStatus(PaymentStatus.FAILED);
        tx.setStatusReason(result.getReason() != null ? result.getReason() : "Checkout initiation failed");
        tx.setUpdatedAt(Instant.now());
        paymentRepo.save(tx);
        throw new UdmsException(HttpStatus.BAD_GATEWAY, "REDDE_INIT", tx.getStatusReason());
    }

    @Transactional
    public void handleCallback(ReddeCallbackRequest body) {
        PaymentTransaction tx = resolveForCallback(body);
        if (tx.getStatus() == PaymentStatus.SUCCESS || tx.getStatus() == PaymentStatus.FAILED) {
            return;
        }
        String eventId = body.getCallbackEventId();
        // Without an event id, one is built as transactionId:status:statusDate with blanks for
        // missing parts; for example transaction T1 with status PAID and no date gives "T1:PAID:".
        if (!StringUtils.hasText(eventId)) {
            eventId = (body.getTransactionId() != null ? body.getTransactionId() : "")
                    + ":" + body.getStatus()
                    + ":" + (body.getStatusDate() != null ? body.getStatusDate() : "");
        }
        // Only the last stored event id is compared, so an immediate redelivery is dropped, but an
        // older event that arrives after a different one is applied again.
        if (eventId.equals(tx.getCallbackEventId())) {
            return;
        }
        tx.setCallbackEventId(eventId);
        // Only non-blank fields overwrite the stored ids, so a partial callback never clears
        // values set at initiation. The callback's transactionId is stored as the checkout id, and
        // telcoTransId as the transaction id.
        if (StringUtils.hasText(body.getTransactionId())) {
            tx.setProviderCheckoutId(body.getTransactionId());
        }
        if (StringUtils.hasText(body.getTelcoTransId())) {
            tx.setProviderTransactionId(body.getTelcoTransId());
        }
        if (StringUtils.hasText(body.getClientTransId())) {
            tx.setProviderClientTransId(body.getClientTransId());
        }
        if (StringUtils.hasText(body.getResponseToken())) {
            tx.setProviderPaymentToken(body.getResponseToken());
        }
        if (StringUtils.hasText(body.getCheckoutUrl())) {
            tx.setCheckoutUrl(body.getCheckoutUrl());
        }
        applyStatus(tx, normalizeStatus(body.getStatus()), body.getReason());
    }

    @Transactional
    public PaymentTransactionResponse poll(Long id) {
        PaymentTransaction tx = paymentRepo.findById(id)
                .orElseThrow(() -> new UdmsNotFoundException("Payment not found"));
        assertCanView(tx);
        refreshFromProvider(tx);
        return toResponse(tx);
    }

    /**
     * Returns the stored state only, with no gateway call.
     */
    public PaymentTransactionResponse get(Long id) {
        PaymentTransaction tx = paymentRepo.findById(id)
                .orElseThrow(() -> new UdmsNotFoundException("Payment not found"));
        assertCanView(tx);
        return toResponse(tx);
    }

    public PaymentTransactionResponse getByReference(String ref) {
        // Tries our client reference first, then the provider checkout id.
        PaymentTransaction tx = paymentRepo.findByClientReference(ref)
                .or(() -> paymentRepo.findByProviderCheckoutId(ref))
                .orElseThrow(() -> new UdmsNotFoundException("Payment not found"));
        assertCanView(tx);
        return toResponse(tx);
    }

    public PageResponse<PaymentTransactionResponse> search(
            String status, Long categoryId, String providerTxId,
            Instant from, Instant to, int page, int size) {
        requirePaymentView();
        Page<PaymentTransaction> result = paymentRepo.findAll(
                paymentSpec(parseStatus(status), categoryId, providerTxId, from, to),
                PageRequest.of(Math.max(page, 0), Math.min(Math.max(size, 1), 100),
                        Sort.by(Sort.Direction.DESC, "createdAt")));
        return new PageResponse<>(
                result.getContent().stream().map(this::toResponse).toList(),
                result.getNumber(), result.getSize(),
                result.getTotalElements(), result.getTotalPages());
    }

    public PaymentTotalsResponse totals(
            String status, Long categoryId, String providerTxId, Instant from, Instant to) {
        requirePaymentView();
        List<PaymentTransaction> all = paymentRepo.findAll(
                paymentSpec(parseStatus(status), categoryId, providerTxId, from, to));
        PaymentTotalsResponse totals = new PaymentTotalsResponse();
        Map<Long, RevenueByCategoryDto> byCat = new HashMap<>();
        for (PaymentTransaction p : all) {
            totals.setTotalCount(totals.getTotalCount() + 1);
            if (p.getStatus() == PaymentStatus.SUCCESS) {
                totals.setSuccessCount(totals.getSuccessCount() + 1);
                totals.setSuccessAmount(totals.getSuccessAmount().add(p.getAmount()));
                DocumentCategory cat = p.getCategory();
                // Successful payments with no category are grouped under key 0L and reported with
                // a null id and the name "Uncategorised".
                Long catId = cat != null ? cat.getId() : 0L;
                RevenueByCategoryDto row = byCat.computeIfAbsent(catId, id -> {
                    RevenueByCategoryDto dto = new RevenueByCategoryDto();
                    dto.setCategoryId(cat != null ? cat.getId() : null);
                    dto.setCategoryName(cat != null ? cat.getName() : "Uncategorised");
                    return dto;
                });
                row.setAmount(row.getAmount().add(p.getAmount() != null ? p.getAmount() : BigDecimal.ZERO));
                row.setPaymentCount(row.getPaymentCount() + 1);
            } else if (p.getStatus() == PaymentStatus.FAILED) {
                totals.setFailedCount(totals.getFailedCount() + 1);
                totals.setFailedAmount(totals.getFailedAmount().add(p.getAmount()));
            } else {
                totals.setPendingCount(totals.getPendingCount() + 1);
                totals.setPendingAmount(totals.getPendingAmount().add(p.getAmount()));
            }
            // Amounts are summed whatever their currency; the reported currency is that of the
            // last row that has one.
            if (p.getCurrency() != null) {
                totals.setCurrency(p.getCurrency());
            }
        }
        List<RevenueByCategoryDto> ranked = new ArrayList<>(byCat.values());
        // Categories are ranked by revenue, highest first, with null amounts placed last.
        ranked.sort(Comparator.comparing(RevenueByCategoryDto::getAmount,
                Comparator.nullsLast(Comparator.reverseOrder())));
        totals.setByCategory(ranked);
        return totals;
    }

    private Specification<PaymentTransaction> paymentSpec(
            PaymentStatus status, Long categoryId, String providerTxId, Instant from, Instant to) {
        return (root, query, cb) -> {
            List<Predicate> predicates = new ArrayList<>();
            if (status != null) {
                predicates.add(cb.equal(root.get("status"), status));
            }
            if (categoryId != null) {
                predicates.add(cb.equal(root.get("category").get("id"), categoryId));
            }
            if (StringUtils.hasText(providerTxId)) {
                // The trimmed reference is matched against four identifier columns at once, so any
                // id known for a payment finds it.
                String ref = providerTxId.trim();
                predicates.add(cb.or(
                        cb.equal(root.get("providerCheckoutId"), ref),
                        cb.equal(root.get("providerTransactionId"), ref),
                        cb.equal(root.get("providerClientTransId"), ref),
                        cb.equal(root.get("clientReference"), ref)));
            }
            if (from != null) {
                predicates.add(cb.greaterThanOrEqualTo(root.get("createdAt"), from));
            }
            if (to != null) {
                predicates.add(cb.lessThanOrEqualTo(root.get("createdAt"), to));
            }
            return cb.and(predicates.toArray(Predicate[]::new));
        };
    }

    /**
     * Runs with a fixed delay taken from the poll-interval property, 45000 ms by default, measured
     * from the end of one run to the start of the next.
     */
    @Scheduled(fixedDelayString = "${udms.redde.poll-interval-ms:45000}")
    @Transactional
    public void pollPendingPurchases() {
        List<PaymentTransaction> pending = paymentRepo.findByStatusIn(List.of(
                PaymentStatus.PENDING, PaymentStatus.IN_PROGRESS));
        // For example, a run at 12:40 gives a cutoff of 12:10, so a transaction created at 12:05
        // is timed out and one created at 12:15 is only refreshed.
        Instant cutoff = Instant.now().minus(30, ChronoUnit.MINUTES);
        for (PaymentTransaction tx : pending) {
            try {
                // A transaction with no creation time is never timed out; it is only refreshed.
                if (tx.getCreatedAt() != null && tx.getCreatedAt().isBefore(cutoff)) {
                    // Ask the provider once more: a payment confirmed late still counts
                    refreshFromProvider(tx);
                    // After the last query, a transaction that is still open is forced to FAILED.
                    if (tx.getStatus() != PaymentStatus.SUCCESS && tx.getStatus() != PaymentStatus.FAILED) {
                        applyStatus(tx, PaymentStatus.FAILED, "Timed out waiting for payment confirmation");
                    }
                    continue;
                }
                refreshFromProvider(tx);
            } catch (Exception ex) {
                log.warn("Payment poll failed for {}: {}", tx.getClientReference(), ex.getMessage());
            }
        }
    }

    /**
     * Does nothing for finished transactions or for ones with no checkout id, such as a checkout
     * the gateway never accepted. Otherwise it stamps lastPolledAt, copies any transaction id, and
     * applies the normalised status.
     */
    private void refreshFromProvider(PaymentTransaction tx) {
        if (tx.getStatus() == PaymentStatus.SUCCESS || tx.getStatus() == PaymentStatus.FAILED) {
            return;
        }
        if (!StringUtils.hasText(tx.getProviderCheckoutId())) {
            return;
        }
        ReddeStatusResult status = reddeGatewayClient.queryCheckoutStatus(
                tx.getClientReference(), tx.getProviderCheckoutId());
        tx.setLastPolledAt(Instant.now());
        if (StringUtils.hasText(status.getTransactionId())) {
            tx.setProviderTransactionId(status.getTransactionId());
        }
        applyStatus(tx, normalizeStatus(status.getStatus()), status.getReason());
    }

    /**
     * Once SUCCESS is set this method changes nothing, not even the reason; FAILED is not guarded
     * here, since its callers already skip finished transactions. The reason is overwritten on
     * every other update and may become null.
     */
    private void applyStatus(PaymentTransaction tx, PaymentStatus status, String reason) {
        if (tx.getStatus() == PaymentStatus.SUCCESS) {
            return;
        }
        tx.setStatusReason(reason);
        tx.setUpdatedAt(Instant.now());
        // The payment is saved as SUCCESS before the approval hand-off and the audit record run.
        if (status == PaymentStatus.SUCCESS) {
            tx.setStatus(PaymentStatus.SUCCESS);
            tx.setPaidAt(Instant.now());
            paymentRepo.save(tx);
            startApprovalAfterPayment(tx);
            auditService.record("PAYMENT_SUCCESS", tx.getUser().getUsername(),
                    tx.getClientReference() + " " + tx.getAmount());
        } else if (status == PaymentStatus.FAILED) {
            tx.setStatus(PaymentStatus.FAILED);
            paymentRepo.save(tx);
            auditService.record("PAYMENT_FAILED", tx.getUser().getUsername(),
                    tx.getClientReference() + " " + reason);
        } else {
            if (tx.getStatus() != PaymentStatus.IN_PROGRESS) {
                tx.setStatus(PaymentStatus.IN_PROGRESS);
            }
            paymentRepo.save(tx);
        }
    }

    private void startApprovalAfterPayment(PaymentTransaction tx) {
        // Submits only while the document is still AWAITING_PAYMENT, so a document that has
        // already moved on is not submitted again. The requester is the document owner, or the
        // payer when the document has no owner.
        DocumentLink document = tx.getDocument();
        if (document.getApprovalStatus() != ApprovalStatus.AWAITING_PAYMENT) {
            return;
        }
        UserAccount requester = document.getOwner() != null ? document.getOwner() : tx.getUser();
        approvalService.scheduleOrSubmit(document, requester, null);
    }

    /**
     * Looks the payment up in a fixed order: provider client trans id, then our client reference,
     * then the callback's transactionId as the checkout id. Blank fields are skipped and the first
     * match wins.
     */
    private PaymentTransaction resolveForCallback(ReddeCallbackRequest body) {
        if (StringUtils.hasText(body.getClientTransId())) {
            Optional<PaymentTransaction> byClient = paymentRepo.findByProviderClientTransId(body.getClientTransId());
            if (byClient.isPresent()) {
                return byClient.get();
            }
        }
        if (StringUtils.hasText(body.getClientReference())) {
            Optional<PaymentTransaction> byRef = paymentRepo.findByClientReference(body.getClientReference());
            if (byRef.isPresent()) {
                return byRef.get();
            }
        }
        if (StringUtils.hasText(body.getTransactionId())) {
            Optional<PaymentTransaction> byCheckout = paymentRepo.findByProviderCheckoutId(body.getTransactionId());
            if (byCheckout.isPresent()) {
                return byCheckout.get();
            }
        }
        throw new UdmsNotFoundException("Payment transaction not found for callback");
    }

    /**
     * Maps the gateway's status words onto the enum. A null maps to IN_PROGRESS, and so does any
     * word not listed, blank included.
     */
    private PaymentStatus normalizeStatus(String raw) {
        if (raw == null) {
            return PaymentStatus.IN_PROGRESS;
        }
        // Locale.ROOT keeps upper-casing independent of the server locale; " paid " becomes PAID
        // and so SUCCESS, while "Canceled" becomes FAILED.
        String s = raw.trim().toUpperCase(Locale.ROOT);
        return switch (s) {
            case "SUCCESS", "PAID", "SUCCESSFUL" -> PaymentStatus.SUCCESS;
            case "FAILED", "FAIL", "CANCELLED", "CANCELED", "EXPIRED" -> PaymentStatus.FAILED;
            case "PENDING" -> PaymentStatus.PENDING;
            default -> PaymentStatus.IN_PROGRESS;
        };
    }

    /**
     * Unlike normalizeStatus, this takes only exact enum names in any case: "paid" fails with 400.
     * A null result means no status filter.
     */
    private PaymentStatus parseStatus(String status) {
        if (!StringUtils.hasText(status) || "ALL".equalsIgnoreCase(status)) {
            return null;
        }
        try {
            return PaymentStatus.valueOf(status.trim().toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException ex) {
            throw new UdmsException(HttpStatus.BAD_REQUEST, "STATUS", "Invalid payment status");
        }
    }

    /**
     * The document owner may pay, and so may holders of DOCUMENT_MANAGE or PAYMENT_VIEW; a
     * document with no owner can be paid only by such holders.
     */
    private void assertCanPay(DocumentLink document, UserAccount me) {
        boolean owner = document.getOwner() != null && Objects.equals(document.getOwner().getId(), me.getId());
        boolean privileged = RequestContext.get().hasPermission(PermissionName.DOCUMENT_MANAGE.name())
                || RequestContext.get().hasPermission(PermissionName.PAYMENT_VIEW.name());
        if (!owner && !privileged) {
            throw new UdmsException(HttpStatus.FORBIDDEN, "FORBIDDEN", "Only the document owner can pay");
        }
    }

    /**
     * The current user is resolved first. Holders of PAYMENT_VIEW or DOCUMENT_MANAGE may view any
     * payment; anyone else only payments they made or that belong to documents they own.
     */
    private void assertCanView(PaymentTransaction tx) {
        UserAccount me = currentUserService.requireCurrentUser();
        if (RequestContext.get().hasPermission(PermissionName.PAYMENT_VIEW.name())
                || RequestContext.get().hasPermission(PermissionName.DOCUMENT_MANAGE.name())) {
            return;
        }
        if (Objects.equals(tx.getUser().getId(), me.getId())
                || (tx.getDocument().getOwner() != null && Objects.equals(tx.getDocument().getOwner().getId(), me.getId()))) {
            return;
        }
        throw new UdmsException(HttpStatus.FORBIDDEN, "FORBIDDEN", "Not allowed to view this payment");
    }

    /**
     * Any one of PAYMENT_VIEW, FINANCE_VIEW or DOCUMENT_MANAGE is enough.
     */
    private void requirePaymentView() {
        if (!RequestContext.get().hasPermission(PermissionName.PAYMENT_VIEW.name())
                && !RequestContext.get().hasPermission(PermissionName.FINANCE_VIEW.name())
                && !RequestContext.get().hasPermission(PermissionName.DOCUMENT_MANAGE.name())) {
            throw new UdmsException(HttpStatus.FORBIDDEN, "FORBIDDEN", "PAYMENT_VIEW required");
        }
    }

    /**
     * Relations that may be absent are null-checked, but the status is read with name() and so
     * must be set. The user name prefers the full name over the username. The payment token,
     * lastPolledAt and callback event id are not exposed.
     */
    public PaymentTransactionResponse toResponse(PaymentTransaction tx) {
        PaymentTransactionResponse r = new PaymentTransactionResponse();
        r.setId(tx.getId());
        r.setClientReference(tx.getClientReference());
        r.setStatus(tx.getStatus().name());
        r.setStatusReason(tx.getStatusReason());
        r.setAmount(tx.getAmount());
        r.setCurrency(tx.getCurrency());
        r.setCheckoutUrl(tx.getCheckoutUrl());
        r.setProviderCheckoutId(tx.getProviderCheckoutId());
        r.setProviderTransactionId(tx.getProviderTransactionId());
        r.setProviderClientTransId(tx.getProviderClientTransId());
        if (tx.getDocument() != null) {
            r.setDocumentId(tx.getDocument().getId());
            r.setDocumentReference(tx.getDocument().getReferenceNumber());
            r.setDocumentTitle(tx.getDocument().getTitle());
        }
        if (tx.getCategory() != null) {
            r.setCategoryId(tx.getCategory().getId());
            r.setCategoryName(tx.getCategory().getName());
        }
        if (tx.getUser() != null) {
            r.setUserId(tx.getUser().getId());
            r.setUserName(tx.getUser().getFullName() != null
                    ? tx.getUser().getFullName() : tx.getUser().getUsername());
        }
        if (tx.getPriceHistory() != null) {
            r.setPriceHistoryId(tx.getPriceHistory().getId());
        }
        r.setPaidAt(tx.getPaidAt());
        r.setCreatedAt(tx.getCreatedAt());
        return r;
    }
}
