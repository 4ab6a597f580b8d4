/*
 * Lists and looks up message templates identified by a code and channel pair, with specification
 * queries also available for filtered searches.
 */
package com.miterel.udms.repo;

import com.miterel.udms.model.MessageTemplate;

import java.util.List;
import java.util.Optional;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.JpaSpecificationExecutor;

public interface MessageTemplateRepo extends JpaRepository<MessageTemplate, Long>,
                                              JpaSpecificationExecutor<MessageTemplate> {

    List<MessageTemplate> findAllByOrderByCodeAscChannelAsc();

    List<MessageTemplate> findByChannelIgnoreCaseOrderByCodeAsc(String channel);

    /**
     * Both code and channel match ignoring case, so "Welcome"/"EMAIL" and "welcome"/"email" find
     * the same row. Two rows differing only in case would break this single-result lookup.
     */
    Optional<MessageTemplate> findByCodeIgnoreCaseAndChannelIgnoreCase(String code, String channel);
}
