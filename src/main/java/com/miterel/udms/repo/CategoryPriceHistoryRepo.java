/*
 * Spring Data repository for a category's price history, newest effectiveFrom first.
 */
package com.miterel.udms.repo;

import com.miterel.udms.model.CategoryPriceHistory;

import java.util.List;
import java.util.Optional;

import org.springframework.data.jpa.repository.JpaRepository;

public interface CategoryPriceHistoryRepo extends JpaRepository<CategoryPriceHistory, Long> {
  /**
   * An open row has effectiveTo null; if several are open, the latest effectiveFrom is returned.
   */
  Optional<CategoryPriceHistory> findFirstByCategoryIdAndEffectiveToIsNullOrderByEffectiveFromDesc(Long categoryId);
  List<CategoryPriceHistory> findByCategoryIdOrderByEffectiveFromDesc(Long categoryId);
}
