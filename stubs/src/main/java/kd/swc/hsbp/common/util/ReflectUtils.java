// Replacement for the maker's reflection utility: reads and sets a declared field of an object or of its superclasses.
package kd.swc.hsbp.common.util;

import java.lang.reflect.Field;

public final class ReflectUtils {

    private ReflectUtils() {
    }

    @SuppressWarnings("unchecked")
    public static <T> T getFieldValue(String fieldName, Object target) {
        for (Class<?> type = target.getClass(); type != null; type = type.getSuperclass()) {
            try {
                Field field = type.getDeclaredField(fieldName);
                field.setAccessible(true);
                return (T) field.get(target);
            } catch (NoSuchFieldException e) {
                // look in the superclass
            } catch (IllegalAccessException e) {
                throw new IllegalStateException("cannot read " + fieldName, e);
            }
        }
        throw new IllegalArgumentException(target.getClass().getName() + " has no field " + fieldName);
    }

    public static void setFieldValue(String fieldName, Object target, Object value) {
        for (Class<?> type = target.getClass(); type != null; type = type.getSuperclass()) {
            try {
                Field field = type.getDeclaredField(fieldName);
                field.setAccessible(true);
                field.set(target, value);
                return;
            } catch (NoSuchFieldException e) {
                // look in the superclass
            } catch (IllegalAccessException e) {
                throw new IllegalStateException("cannot set " + fieldName, e);
            }
        }
        throw new IllegalArgumentException(target.getClass().getName() + " has no field " + fieldName);
    }
}
