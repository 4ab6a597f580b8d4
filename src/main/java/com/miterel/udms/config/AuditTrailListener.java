/*
 * Records field-level audit rows for JPA entities from their lifecycle callbacks. Load and persist
 * store a string snapshot of the entity's fields in a shared weak-keyed map. Update diffs that
 * cached snapshot against a fresh one and writes one row per changed field, while delete writes
 * one row per field of the last known state. Every row goes through a JdbcTemplate taken from the
 * Spring context and carries the current request context, and all rows from one callback share a
 * batch UUID.
 */
package com.miterel.udms.config;

import com.miterel.udms.security.RequestContext;
import com.miterel.udms.util.ReflectionHelper;

import jakarta.persistence.ManyToMany;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.OneToMany;
import jakarta.persistence.OneToOne;
import jakarta.persistence.PostLoad;
import jakarta.persistence.PostPersist;
import jakarta.persistence.PostRemove;
import jakarta.persistence.PostUpdate;
import jakarta.persistence.Table;
import jakarta.persistence.Transient;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;

import org.hibernate.proxy.HibernateProxy;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * Writes {@code audittrail} rows — field-level insert / update / delete for every
 * managed entity. Update diffs compare against snapshots cached in the entity callbacks.
 */
public class AuditTrailListener {
    private static final Logger log = LoggerFactory.getLogger(AuditTrailListener.class);
    /**
     * Old and new values longer than this many characters are cut to it by limit() before being
     * stored.
     */
    public static final int MAX_VALUE = 4000;
    /**
     * Matched against the lowercased field name. Non-null values become "***", so a change from
     * one hash to another looks equal in the diff and writes no row.
     */
    private static final Set<String> SENSITIVE = Set.of("passwordhash", "password");
    /**
     * Keyed weakly by entity instance, so a snapshot disappears once its entity is garbage
     * collected. It is wrapped synchronized because it is static and shared by every callback.
     */
    private static final Map<Object, Map<String, String>> SNAPSHOTS = Collections.synchronizedMap(new WeakHashMap<>());

    @PostLoad
    void postLoad(Object entity) {
        // Caches the loaded state as the baseline for a later update or delete.
        SNAPSHOTS.put(entity, snapshot(entity));
    }

    @PostPersist
    void postPersist(Object entity) {
        Map<String, String> now = snapshot(entity);
        // With no before map, only fields whose new value is non-null produce a row.
        write("INSERTED", entity, null, now);
        // Stored so that an update later in the same entity's lifetime diffs against the persisted
        // state.
        SNAPSHOTS.put(entity, now);
    }

    @PostUpdate
    void postUpdate(Object entity) {
        Map<String, String> now = snapshot(entity);
        // This can be null if the instance was never loaded or persisted here. In that case every
        // field with a non-null new value is written with a null old value.
        Map<String, String> before = SNAPSHOTS.get(entity);
        write("UPDATED", entity, before, now);
        SNAPSHOTS.put(entity, now);
    }

    @PostRemove
    void postRemove(Object entity) {
        // Removes the snapshot so the deleted instance no longer holds a map entry. Without a
        // snapshot, the current field values stand in for the old state.
        Map<String, String> before = SNAPSHOTS.remove(entity);
        if (before == null) {
            before = snapshot(entity);
        }
        write("DELETED", entity, before, null);
    }

    private void write(String action, Object entity, Map<String, String> before, Map<String, String> after) {
        // Looked up from the Spring context on each write. A null result skips auditing without
        // throwing.
        JdbcTemplate jdbc = SpringContextHelper.getBean(JdbcTemplate.class);
        if (jdbc == null) {
            log.debug("JdbcTemplate not available — audit trail skipped");
            return;
        }
        try {
            // The union keeps the after map's field order, then adds any names that appear only in
            // before.
            Set<String> names = new LinkedHashSet<>();
            if (after != null) names.addAll(after.keySet());
            if (before != null) names.addAll(before.keySet());

            // The key value is read from a field named "id", and the keyfield column always gets
            // the literal "id".
            Object keyValue = ReflectionHelper.getFieldData(entity, "id");
            String table = tableName(entity.getClass());
            String batch = UUID.randomUUID().toString();
            RequestContext ctx = RequestContext.get();
            // Falls back to the username "system" when the request context has no user.
            String username = ctx.getUsername() != null ? ctx.getUsername() : "system";
            String userId = ctx.getUserId() != null ? String.valueOf(ctx.getUserId()) : null;

            for (String name : names) {
                String oldV = before != null ? before.get(name) : null;
                String newV = after != null ? after.get(name) : null;
                // For example, an update that changes only the title writes a single title row,
                // because every unchanged field is skipped. A delete skips nothing, so it writes a
                // row for every field, including those whose old value was null.
                if ("UPDATED".equals(action) && Objects.equals(oldV, newV)) continue;
                if ("INSERTED".equals(action) && newV == null) continue;

                // One INSERT is issued per field. The "other" column receives the request
                // context's hostname.
                jdbc.update("INSERT INTO audittrail (actiontime, route, userid, username, action, actiontable," +
                                " actionfield, keyfield, keyvalue, oldvalue, newvalue, remoteip, useragent, other," +
                                " batch_uuid) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)",
                        OffsetDateTime.now(ZoneOffset.UTC), ctx.getRoute(), userId, username, action, table, name,
                        "id", keyValue != null ? String.valueOf(keyValue) : null, limit(oldV), limit(newV),
                        ctx.getRemoteIp(), ctx.getUserAgent(), ctx.getHostname(), batch);
            }
        } catch (Exception e) {
            // Audit failures are logged, not propagated
            log.error("Error writing audit trail for {}: {}", entity.getClass().getSimpleName(), e.getMessage());
        }
    }

    private Map<String, String> snapshot(Object entity) {
        Map<String, String> values = new LinkedHashMap<>();
        for (Field field : ReflectionHelper.collectFields(entity.getClass())) {
            if (field.isAnnotationPresent(Transient.class) || field.isAnnotationPresent(OneToMany.class)
                    || field.isAnnotationPresent(ManyToMany.class) || Modifier.isTransient(field.getModifiers())) {
                continue;
            }
            Object value = ReflectionHelper.getFieldData(entity, field);
            String name = field.getName();
            if (SENSITIVE.contains(name.toLowerCase(Locale.ROOT))) {
                values.put(name, value == null ? null : "***");
                continue;
            }
            if (field.isAnnotationPresent(ManyToOne.class) || field.isAnnotationPresent(OneToOne.class)) {
                values.put(name, value == null ? null : identifierOf(value));
            } else {
                values.put(name, value == null ? null : String.valueOf(value));
            }
        }
        return values;
    }

    private String identifierOf(Object related) {
        // For a Hibernate proxy, the id comes from the lazy initializer, which does not load the
        // related entity.
        if (related instanceof HibernateProxy proxy) {
            Object id = proxy.getHibernateLazyInitializer().getIdentifier();
            return id == null ? null : String.valueOf(id);
        }
        Object id = ReflectionHelper.getFieldData(related, "id");
        return id == null ? null : String.valueOf(id);
    }

    private String tableName(Class<?> type) {
        Table table = type.getAnnotation(Table.class);
        if (table != null && !table.name().isEmpty()) return table.name();
        // Used only when @Table is absent or has an empty name. For example, ApprovalRequest
        // becomes approval_request.
        return type.getSimpleName().replaceAll("([a-z])([A-Z])", "$1_$2").toLowerCase(Locale.ROOT);
    }

    private String limit(String value) {
        if (value == null) return null;
        // For example, a 5000-character value keeps its first 4000 characters.
        return value.length() > MAX_VALUE ? value.substring(0, MAX_VALUE) : value;
    }
}
