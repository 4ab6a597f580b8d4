/*
 * Spring Data repository for DefaultRouteWatcher rows, listed by ascending user id.
 */
package com.miterel.udms.repo;

import com.miterel.udms.model.DefaultRouteWatcher;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;

public interface DefaultRouteWatcherRepo extends JpaRepository<DefaultRouteWatcher, Long> {
  List<DefaultRouteWatcher> findAllByOrderByUserIdAsc();
}
