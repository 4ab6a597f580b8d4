package com.miterel.udms.util;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

/** Field access for the audit trail: instance fields of a class and its superclasses, read regardless of visibility. */
public final class ReflectionHelper {

    private ReflectionHelper() {
    }

    /** Non-static, non-synthetic fields declared by {@code type} and its superclasses, superclass fields first. */
    public static List<Field> collectFields(Class<?> type) {
        List<Class<?>> chain = new ArrayList<>();
        // Walks up from the class to just below Object, inserting at the front so superclass
        // fields come first. A null type gives an empty list, and an interface gives only its own
        // fields.
        for (Class<?> c = type; c != null && c != Object.class; c = c.getSuperclass()) {
            chain.add(0, c);
        }
        List<Field> fields = new ArrayList<>();
        for (Class<?> c : chain) {
            for (Field f : c.getDeclaredFields()) {
                // Static fields belong to no instance, and synthetic fields are not declared in
                // source, so neither is part of an object's recorded state.
                if (!Modifier.isStatic(f.getModifiers()) && !f.isSynthetic()) {
                    fields.add(f);
                }
            }
        }
        return fields;
    }

    /** Value of the named field on {@code target}, or null when there is no such field. */
    public static Object getFieldData(Object target, String fieldName) {
        if (target == null) return null;
        for (Class<?> c = target.getClass(); c != null && c != Object.class; c = c.getSuperclass()) {
            try {
                // The nearest declaration wins, so a subclass field hides a same-named superclass
                // field. A field that exists but cannot be read returns null here without looking
                // further up.
                return getFieldData(target, c.getDeclaredField(fieldName));
            } catch (NoSuchFieldException ignored) {
                // look in the superclass
            }
        }
        return null;
    }

    /** Value of {@code field} on {@code target}, or null when it cannot be read. */
    public static Object getFieldData(Object target, Field field) {
        if (target == null || field == null) return null;
        try {
            field.setAccessible(true);
            return field.get(target);
        } catch (ReflectiveOperationException | RuntimeException e) {
            return null;
        }
    }
}
