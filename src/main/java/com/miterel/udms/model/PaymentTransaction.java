/*
 * Maps one payment by a user for a document. It is keyed by a unique client reference and holds
 * the amount, currency, status and provider-side identifiers. It links to the category and to the
 * exact CategoryPriceHistory row used, so the amount can be traced to the price in force. A new
 * transaction starts as PENDING with createdAt taken from the clock, and paidAt, lastPolledAt,
 * updatedAt and the provider fields stay null until they are set. The entity is registered with
 * AuditTrailListener.
 */
package com.miterel.udms.model;

import com.miterel.udms.config.AuditTrailListener;
import com.miterel.udms.enums.PaymentStatus;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.EntityListeners;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.FetchType;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.Table;

import java.math.BigDecimal;
import java.time.Instant;

/** A payment for a document of a paid category, tracked through the Redde checkout. */
@EntityListeners(AuditTrailListener.class)
@Entity
@Table(name = "payment_transactions")
public class PaymentTransaction {
  /**
   * The database assigns the id on insert, so it is null until the row is saved.
   */
  @Id
  @GeneratedValue(strategy = GenerationType.IDENTITY)
  private Long id;
  /**
   * Required, unique and up to 80 characters. A duplicate reference fails at insert, so each
   * transaction needs its own.
   */
  @Column(nullable = false, unique = true, length = 80) private String clientReference;
  /**
   * Uses the same 12,2 scale as category prices, so a copied price keeps both decimal places. It
   * is its own column, so later changes to the category price leave a stored amount unchanged.
   */
  @Column(name = "amount", nullable = false, precision = 12, scale = 2) private BigDecimal amount;
  /**
   * Required with no default, so it must be set before saving.
   */
  @Column(nullable = false, length = 10) private String currency;
  /**
   * Stored by constant name, and new transactions start as PENDING.
   */
  @Enumerated(EnumType.STRING) @Column(name = "status", nullable = false, length = 20) private PaymentStatus status = PaymentStatus.PENDING;
  /**
   * Optional text of up to 1000 characters.
   */
  @Column(length = 1000) private String statusReason;
  /**
   * The required document being paid for, loaded eagerly.
   */
  @ManyToOne(fetch = FetchType.EAGER, optional = false) @JoinColumn(name = "document_id", nullable = false) private DocumentLink document;
  /**
   * Optional, and may be null.
   */
  @ManyToOne(fetch = FetchType.EAGER) @JoinColumn(name = "category_id") private DocumentCategory category;
  /**
   * The required paying user, loaded eagerly.
   */
  @ManyToOne(fetch = FetchType.EAGER, optional = false) @JoinColumn(name = "user_id", nullable = false) private UserAccount user;
  /**
   * An optional link to the price row the amount came from. It is null when none is recorded.
   */
  @ManyToOne(fetch = FetchType.EAGER) @JoinColumn(name = "price_history_id") private CategoryPriceHistory priceHistory;
  /**
   * Optional provider identifiers, each up to 120 characters.
   */
  @Column(length = 120) private String providerCheckoutId; @Column(length = 120) private String providerTransactionId;
  /**
   * The client transaction id allows 120 characters, and the payment token allows 500.
   */
  @Column(length = 120) private String providerClientTransId; @Column(length = 500) private String providerPaymentToken;
  /**
   * The checkout URL allows 2000 characters, and the callback event id allows 255.
   */
  @Column(length = 2000) private String checkoutUrl; @Column(length = 255) private String callbackEventId;
  /**
   * Both are nullable. paidAt stays null until it is set.
   */
  @Column private Instant lastPolledAt; @Column(name = "paid_at") private Instant paidAt;
  /**
   * createdAt is set when the object is built, and updatedAt stays null until it is set. The class
   * has no lifecycle hook that updates it.
   */
  @Column(name = "created_at", nullable = false) private Instant createdAt = Instant.now(); @Column private Instant updatedAt;
  public Long getId(){return id;}
  public void setId(Long id){this.id=id;}
  public String getClientReference(){return clientReference;}
  public void setClientReference(String clientReference){this.clientReference=clientReference;}
  public BigDecimal getAmount(){return amount;}
  public void setAmount(BigDecimal amount){this.amount=amount;}
  public String getCurrency(){return currency;}
  public void setCurrency(String currency){this.currency=currency;}
  public PaymentStatus getStatus(){return status;}
  public void setStatus(PaymentStatus status){this.status=status;}
  public String getStatusReason(){return statusReason;}
  public void setStatusReason(String statusReason){this.statusReason=statusReason;}
  public DocumentLink getDocument(){return document;}
  public void setDocument(DocumentLink document){this.document=document;}
  public DocumentCategory getCategory(){return category;}
  public void setCategory(DocumentCategory category){this.category=category;}
  public UserAccount getUser(){return user;}
  public void setUser(UserAccount user){this.user=user;}
  public CategoryPriceHistory getPriceHistory(){return priceHistory;}
  public void setPriceHistory(CategoryPriceHistory priceHistory){this.priceHistory=priceHistory;}
  public String getProviderCheckoutId(){return providerCheckoutId;}
  public void setProviderCheckoutId(String providerCheckoutId){this.providerCheckoutId=providerCheckoutId;}
  public String getProviderTransactionId(){return providerTransactionId;}
  public void setProviderTransactionId(String providerTransactionId){this.providerTransactionId=providerTransactionId;}
  public String getProviderClientTransId(){return providerClientTransId;}
  public void setProviderClientTransId(String providerClientTransId){this.providerClientTransId=providerClientTransId;}
  public String getProviderPaymentToken(){return providerPaymentToken;}
  public void setProviderPaymentToken(String providerPaymentToken){this.providerPaymentToken=providerPaymentToken;}
  public String getCheckoutUrl(){return checkoutUrl;}
  public void setCheckoutUrl(String checkoutUrl){this.checkoutUrl=checkoutUrl;}
  public String getCallbackEventId(){return callbackEventId;}
  public void setCallbackEventId(String callbackEventId){this.callbackEventId=callbackEventId;}
  public Instant getLastPolledAt(){return lastPolledAt;}
  public void setLastPolledAt(Instant lastPolledAt){this.lastPolledAt=lastPolledAt;}
  public Instant getPaidAt(){return paidAt;}
  public void setPaidAt(Instant paidAt){this.paidAt=paidAt;}
  public Instant getCreatedAt(){return createdAt;}
  public void setCreatedAt(Instant createdAt){this.createdAt=createdAt;}
  public Instant getUpdatedAt(){return updatedAt;}
  public void setUpdatedAt(Instant updatedAt){this.updatedAt=updatedAt;}
}
