/*
 * JPA entity holding one key/value row in app_settings; lifecycle events also reach
 * AuditTrailListener.
 */
package com.miterel.udms.model;

import com.miterel.udms.config.AuditTrailListener;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.EntityListeners;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

/** One stored setting (e.g. {@code upload_max_size_mb}); stored values win over configured defaults. */
@EntityListeners(AuditTrailListener.class)
@Entity
@Table(name = "app_settings")
public class AppSetting {
  /**
   * The key is the primary key and is set by the caller with no generation, so saving an existing
   * key updates that row; the explicit column names avoid bare key and value, which some SQL
   * dialects reserve.
   */
  @Id @Column(name = "setting_key", length = 100) private String key;
  @Column(name = "setting_value", length = 2000) private String value;
  public String getKey(){return key;}
  public void setKey(String key){this.key=key;}
  public String getValue(){return value;}
  public void setValue(String value){this.value=value;}
}
