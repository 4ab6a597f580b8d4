/*
 * Finds payment transactions by any of three external or client references, by status, or as the
 * latest one for a document. Native PostgreSQL queries report revenue. Both revenue queries count
 * only SUCCESS rows and date each row by paid_at, falling back to created_at. Each bound is
 * optional and inclusive. revenueByCategory returns rows of category id, name, total and count,
 * sorted by total descending. Its inner join drops transactions whose category_id is null or has
 * no matching category row.
 */
package com.miterel.udms.repo;

import com.miterel.udms.enums.PaymentStatus;
import com.miterel.udms.model.PaymentTransaction;

import java.math.BigDecimal;
import java.time.Instant;
import java.util.Collection;
import java.util.List;
import java.util.Optional;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.JpaSpecificationExecutor;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;

public interface PaymentTransactionRepo extends JpaRepository<PaymentTransaction, Long>,
        JpaSpecificationExecutor<PaymentTransaction> {

    Optional<PaymentTransaction> findByClientReference(String clientReference);

    Optional<PaymentTransaction> findByProviderCheckoutId(String providerCheckoutId);

    Optional<PaymentTransaction> findByProviderClientTransId(String providerClientTransId);

    /**
     * Returns every transaction whose status is any of the given values, with no ordering applied.
     */
    List<PaymentTransaction> findByStatusIn(Collection<PaymentStatus> statuses);

    /**
     * First plus createdAt descending gives the newest transaction in that status for the
     * document, or empty when there is none.
     */
    Optional<PaymentTransaction> findFirstByDocumentIdAndStatusOrderByCreatedAtDesc(
            Long documentId, PaymentStatus status);

    Optional<PaymentTransaction> findFirstByDocumentIdOrderByCreatedAtDesc(Long documentId);

    /**
     * The casts let a null :from or :to be tested with IS NULL, so a null bound leaves that side
     * of the window open. COALESCE turns an empty match into 0 rather than null. Example: with
     * from set and to null, every SUCCESS row dated at or after from is summed.
     */
    @Query(value = """
            SELECT COALESCE(SUM(p.amount), 0) FROM payment_transactions p
            WHERE p.status = 'SUCCESS'
              AND (CAST(:from AS timestamptz) IS NULL OR COALESCE(p.paid_at, p.created_at) >= CAST(:from AS timestamptz))
              AND (CAST(:to AS timestamptz) IS NULL OR COALESCE(p.paid_at, p.created_at) <= CAST(:to AS timestamptz))
            """, nativeQuery = true)
    BigDecimal sumSuccessful(@Param("from") Instant from, @Param("to") Instant to);

    /** Revenue grouped by category id/name. Row: [id, name, total, count]. */
    @Query(value = """
            SELECT p.category_id, c.name, COALESCE(SUM(p.amount), 0), COUNT(p.id)
            FROM payment_transactions p
            JOIN document_categories c ON c.id = p.category_id
            WHERE p.status = 'SUCCESS'
              AND (CAST(:from AS timestamptz) IS NULL OR COALESCE(p.paid_at, p.created_at) >= CAST(:from AS timestamptz))
              AND (CAST(:to AS timestamptz) IS NULL OR COALESCE(p.paid_at, p.created_at) <= CAST(:to AS timestamptz))
            GROUP BY p.category_id, c.name
            ORDER BY SUM(p.amount) DESC
            """, nativeQuery = true)
    List<Object[]> revenueByCategory(@Param("from") Instant from, @Param("to") Instant to);
}
