/*
 * Records one price that a document category had over a span of time, with the user who made the
 * change. Each row links to exactly one category. effectiveFrom is set when the object is built,
 * and effectiveTo stays null until it is set. The entity is registered with AuditTrailListener.
 */
package com.miterel.udms.model;

import com.miterel.udms.config.AuditTrailListener;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.EntityListeners;
import jakarta.persistence.FetchType;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.Table;

import java.math.BigDecimal;
import java.time.Instant;

/** A category price over time; the open row (no effectiveTo) is the current price. */
@EntityListeners(AuditTrailListener.class)
@Entity
@Table(name = "category_price_history")
public class CategoryPriceHistory {
  /**
   * The database assigns the id on insert, so it is null on a new object until the row is saved.
   */
  @Id
  @GeneratedValue(strategy = GenerationType.IDENTITY)
  private Long id;
  /**
   * A required link to the priced category. It is loaded eagerly, so the category comes with each
   * history row, and a row without a category cannot be stored.
   */
  @ManyToOne(fetch = FetchType.EAGER, optional = false) @JoinColumn(name = "category_id", nullable = false) private DocumentCategory category;
  /**
   * Precision 12 with scale 2 allows ten digits before the point and two after, so 9999999999.99
   * is the largest value.
   */
  @Column(nullable = false, precision = 12, scale = 2) private BigDecimal price;
  @Column(nullable = false, length = 10) private String currency = "GHS";
  /**
   * effectiveFrom is set from the clock when the object is built, so a row built and saved later
   * keeps the build time unless it is set again.
   */
  @Column(nullable = false) private Instant effectiveFrom = Instant.now(); @Column private Instant effectiveTo;
  /**
   * Optional, and null when no changing user is recorded.
   */
  @ManyToOne(fetch = FetchType.EAGER) @JoinColumn(name = "changed_by_id") private UserAccount changedBy;
  public Long getId(){return id;}
  public void setId(Long id){this.id=id;}
  public DocumentCategory getCategory(){return category;}
  public void setCategory(DocumentCategory category){this.category=category;}
  public BigDecimal getPrice(){return price;}
  public void setPrice(BigDecimal price){this.price=price;}
  public String getCurrency(){return currency;}
  public void setCurrency(String currency){this.currency=currency;}
  public Instant getEffectiveFrom(){return effectiveFrom;}
  public void setEffectiveFrom(Instant effectiveFrom){this.effectiveFrom=effectiveFrom;}
  public Instant getEffectiveTo(){return effectiveTo;}
  public void setEffectiveTo(Instant effectiveTo){this.effectiveTo=effectiveTo;}
  public UserAccount getChangedBy(){return changedBy;}
  public void setChangedBy(UserAccount changedBy){this.changedBy=changedBy;}
}
