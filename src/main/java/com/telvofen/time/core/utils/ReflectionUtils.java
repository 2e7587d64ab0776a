/*
 * Provides reflection helpers that work by field name. getClassFields and getFieldFromObject walk
 * a class and its superclasses; cloneObject uses both to copy every field value from one object
 * into the same-named field of another. getStaticFieldName reads a static field of one class by
 * name.
 */
package com.telvofen.time.core.utils;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

public class ReflectionUtils {

    private static final Logger LOG = Logger.getLogger(
            ReflectionUtils.class.getName(),
            TelvoFenLoggerFactory.getInstance());


    /**
     * Collects every declared field, private and static ones included, from the class up through
     * Object. When a subclass and a superclass share a name, the superclass's field wins, because
     * its map is merged in afterwards.
     */
    public static Map<String, Field> getClassFields(Class<?> classToInspect) {
        Map<String, Field> fields = new HashMap<>();

        Field[] declaredFields = classToInspect.getDeclaredFields();
        for (Field field : declaredFields) {
            fields.put(field.getName(), field);
        }

        Class<?> superClass = classToInspect.getSuperclass();
        if (superClass != null) {
            fields.putAll(getClassFields(superClass));
        }

        return fields;
    }

    /**
     * Searches the class first, then each superclass in turn, and returns null once the chain ends
     * without a match.
     */
    public static Field getFieldFromObject(Class<?> classToInspect,
                                           String fieldName) {
        try {
            return classToInspect.getDeclaredField(fieldName);
        } catch (NoSuchFieldException e) {
            Class<?> superClass = classToInspect.getSuperclass();
            if (superClass != null) {
                return getFieldFromObject(superClass, fieldName);
            }
        }
        return null;
    }

    /**
     * Source fields come from objectType's hierarchy, and each target field is looked up by name
     * in the receiver's runtime class. Any exception for a field is caught and that field skipped,
     * including the null lookup when the receiver lacks the name.
     */
    public static <T> void cloneObject(Class<T> objectType,
                                       T objectToClone,
                                       T objectToReceiveValues) {
        Map<String, Field> fields = getClassFields(objectType);

        for(Map.Entry<String, Field> fieldEntry : fields.entrySet()) {
            try {
                Field fs
                        = fieldEntry.getValue();
                fs.setAccessible(true);

                Field fd
                        = getFieldFromObject(
                        objectToReceiveValues.getClass(),
                        fieldEntry.getKey());
                fd.setAccessible(true);

                fd.set(objectToReceiveValues, fs.get(objectToClone));
            }
            catch (Exception e) {
            }
        }
    }

    /**
     * Looks only at the given class's own declared fields, not inherited ones. Listed failures are
     * logged and yield null. The cast to T is unchecked, so a type mismatch surfaces at the
     * caller.
     */
    public static <T> T getStaticFieldName(Class<?> clazz, String code) {

        T value = null;

        try {

            final Class<?> klass = clazz;
            final Field f = klass.getDeclaredField(code);

            // if the field is private
            f.setAccessible(true);

            // access a static field, pass in null
            value = (T) f.get(null);

        } catch (NoSuchFieldException | IllegalAccessException | IllegalArgumentException e) {
            LOG.error(e.getMessage());
        }

        return value;
    }
}
