/*
 * Maps a category that documents are filed under. It holds the category's unique code, its
 * audience, whether it applies to requests, uploads or both, and whether payment is required. The
 * current price and currency are kept on the category itself, while CategoryPriceHistory rows
 * point at the category separately, so a price appears in both places. Categories can nest through
 * a parent link. The entity is registered with AuditTrailListener.
 */
package com.miterel.udms.model;

import com.miterel.udms.config.AuditTrailListener;
import com.miterel.udms.enums.CategoryAudience;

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

/** A document category: who may use it, for requests and/or uploads, and its price when payment is required. */
@EntityListeners(AuditTrailListener.class)
@Entity
@Table(name = "document_categories")
public class DocumentCategory {
  /**
   * The database assigns the id on insert, so it is null until the row is saved.
   */
  @Id
  @GeneratedValue(strategy = GenerationType.IDENTITY)
  private Long id;
  /**
   * Required, unique and at most 60 characters. Inserting a duplicate code fails at the database.
   */
  @Column(nullable = false, unique = true, length = 60) private String code;
  @Column(nullable = false, length = 200) private String name;
  @Column(nullable = false) private boolean active = true;
  /**
   * Stored by constant name. A new category starts with ADMIN unless another audience is set
   * before saving.
   */
  @Enumerated(EnumType.STRING) @Column(nullable = false, length = 20) private CategoryAudience audience = CategoryAudience.ADMIN;
  /**
   * Both are primitive and start false, so a new category has neither flag set until one is
   * chosen.
   */
  @Column(nullable = false) private boolean forRequest; @Column(nullable = false) private boolean forUpload;
  /**
   * Starts false, so a new category needs no payment until this is set.
   */
  @Column(nullable = false) private boolean paymentRequired;
  /**
   * Both are nullable. The price uses the same 12,2 scale as CategoryPriceHistory.price, so values
   * copy between them without rounding. Unlike the history row, currency has no default here.
   */
  @Column(precision = 12, scale = 2) private BigDecimal currentPrice; @Column(length = 10) private String currency;
  /**
   * Null for a top-level category. It is loaded eagerly, so a nested category pulls in its whole
   * chain of parents.
   */
  @ManyToOne(fetch = FetchType.EAGER) @JoinColumn(name = "parent_id") private DocumentCategory parent;
  public Long getId(){return id;}
  public void setId(Long id){this.id=id;}
  public String getCode(){return code;}
  public void setCode(String code){this.code=code;}
  public String getName(){return name;}
  public void setName(String name){this.name=name;}
  public boolean isActive(){return active;}
  public void setActive(boolean active){this.active=active;}
  public CategoryAudience getAudience(){return audience;}
  public void setAudience(CategoryAudience audience){this.audience=audience;}
  public boolean isForRequest(){return forRequest;}
  public void setForRequest(boolean forRequest){this.forRequest=forRequest;}
  public boolean isForUpload(){return forUpload;}
  public void setForUpload(boolean forUpload){this.forUpload=forUpload;}
  public boolean isPaymentRequired(){return paymentRequired;}
  public void setPaymentRequired(boolean paymentRequired){this.paymentRequired=paymentRequired;}
  public BigDecimal getCurrentPrice(){return currentPrice;}
  public void setCurrentPrice(BigDecimal currentPrice){this.currentPrice=currentPrice;}
  public String getCurrency(){return currency;}
  public void setCurrency(String currency){this.currency=currency;}
  public DocumentCategory getParent(){return parent;}
  public void setParent(DocumentCategory parent){this.parent=parent;}
}
