/*
 * Reads and writes fields by name through reflection, searching the target's class and then its
 * superclasses and lifting access checks. Both public methods find the field through getField and
 * rethrow IllegalAccessException as IllegalStateException.
 */
package com.zalvadex.common.utils;

import java.lang.reflect.Field;

public class ReflectUtils {

    @SuppressWarnings("unchecked")
    public static <T> T getFieldValueByObject(String fieldName, Object target) {
        try {
            // Unchecked cast: a wrong T is not caught here; it shows up as ClassCastException
            // where the caller uses the result.
            return (T) getField(target, fieldName).get(target);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    public static void setFieldValue(Object target, String fieldName, Object value) {
        try {
            getField(target, fieldName).set(target, value);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Field getField(Object target, String fieldName) {
        // Walks upward from the runtime class, so a field declared in a subclass shadows a
        // superclass field of the same name.
        for (Class<?> type = target.getClass(); type != null; type = type.getSuperclass()) {
            try {
                Field field = type.getDeclaredField(fieldName);
                field.setAccessible(true);
                return field;
            } catch (NoSuchFieldException ignored) {
            }
        }
        // Reached only when no class in the chain declares the name.
        throw new IllegalArgumentException(fieldName + " not found on " + target.getClass());
    }
}
