// Part of the in-memory Firestore stand-in (see FirebaseFirestore): stores values as Firestore
// does, and maps objects to fields and back by Firestore's documented rules for plain classes.
package com.google.firebase.firestore;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

final class Values {

    private Values() {
    }

    /** Whole numbers become Long and fractions Double; maps, lists and objects are copied. */
    static Object normalize(Object value) {
        if (value == null || value instanceof String || value instanceof Boolean
                || value instanceof GeoPoint || value instanceof Long || value instanceof Double) {
            return value;
        }
        if (value instanceof Float) {
            return ((Float) value).doubleValue();
        }
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        if (value instanceof List) {
            List<Object> list = new ArrayList<>();
            for (Object item : (List<?>) value) {
                list.add(normalize(item));
            }
            return list;
        }
        // Any other object, enums included, is stored as a map of its getters and public fields,
        // whereas Firestore stores an enum as its name string.
        return fields(value);
    }

    static Map<String, Object> fields(Object data) {
        Map<String, Object> fields = new LinkedHashMap<>();
        if (data instanceof Map) {
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) data).entrySet()) {
                fields.put((String) entry.getKey(), normalize(entry.getValue()));
            }
            return fields;
        }
        // Property annotations such as Exclude, PropertyName or DocumentId are not read here,
        // unlike Firestore's mapper, which honours them.
        try {
            for (Method getter : data.getClass().getMethods()) {
                String name = propertyName(getter);
                if (name != null) {
                    fields.put(name, normalize(getter.invoke(data)));
                }
            }
            for (Field field : data.getClass().getFields()) {
                if (!Modifier.isStatic(field.getModifiers()) && !fields.containsKey(field.getName())) {
                    fields.put(field.getName(), normalize(field.get(data)));
                }
            }
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
        return fields;
    }

    @SuppressWarnings("unchecked")
    static Map<String, Object> copy(Map<String, Object> data) {
        return (Map<String, Object>) normalize(data);
    }

    /** Merges source into target, nested maps field by field. */
    @SuppressWarnings("unchecked")
    static void merge(Map<String, Object> target, Map<String, Object> source) {
        for (Map.Entry<String, Object> entry : source.entrySet()) {
            Object old = target.get(entry.getKey());
            if (old instanceof Map && entry.getValue() instanceof Map) {
                merge((Map<String, Object>) old, (Map<String, Object>) entry.getValue());
            } else {
                target.put(entry.getKey(), entry.getValue());
            }
        }
    }

    /** Orders values for queries: numbers by value, then strings, others by their text. */
    @SuppressWarnings("unchecked")
    static int compare(Object a, Object b) {
        if (a instanceof Number && b instanceof Number) {
            return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
        }
        if (a instanceof Comparable && b != null && a.getClass() == b.getClass()) {
            return ((Comparable<Object>) a).compareTo(b);
        }
        return a == null ? (b == null ? 0 : -1) : b == null ? 1 : a.equals(b) ? 0 : String.valueOf(a).compareTo(String.valueOf(b));
    }

    /** A public getter's property: "get" or "is" dropped and leading capitals lowered. */
    private static String propertyName(Method method) {
        String name = method.getName();
        if (Modifier.isStatic(method.getModifiers()) || method.getParameterCount() != 0
                || method.getReturnType() == void.class || name.equals("getClass")) {
            return null;
        }
        String rest = name.startsWith("get") ? name.substring(3)
                : name.startsWith("is") && method.getReturnType() == boolean.class ? name.substring(2) : null;
        return rest == null || rest.isEmpty() ? null : decapitalize(rest);
    }

    private static String decapitalize(String name) {
        int upper = 0;
        while (upper < name.length() && Character.isUpperCase(name.charAt(upper))) {
            upper++;
        }
        return name.substring(0, upper).toLowerCase(Locale.US) + name.substring(upper);
    }

    /**
     * Fills a new object of type: a key sets the public setter or field of that name, or a private
     * field whose name is a property of the class ignoring case; other keys are ignored.
     */
    static <T> T toObject(Map<String, Object> data, Class<T> type) {
        try {
            java.lang.reflect.Constructor<T> constructor = type.getDeclaredConstructor();
            constructor.setAccessible(true);
            T object = constructor.newInstance();
            Map<String, String> properties = new HashMap<>();
            Map<String, Method> setters = new HashMap<>();
            for (Method method : type.getMethods()) {
                String name = propertyName(method);
                if (name != null) {
                    properties.put(name.toLowerCase(Locale.US), name);
                }
                if (method.getName().startsWith("set") && method.getParameterCount() == 1
                        && !Modifier.isStatic(method.getModifiers()) && method.getName().length() > 3) {
                    setters.put(decapitalize(method.getName().substring(3)), method);
                }
            }
            Map<String, Field> fields = new HashMap<>();
            for (Field field : type.getFields()) {
                if (!Modifier.isStatic(field.getModifiers())) {
                    properties.put(field.getName().toLowerCase(Locale.US), field.getName());
                }
            }
            for (Class<?> c = type; c != null && c != Object.class; c = c.getSuperclass()) {
                for (Field field : c.getDeclaredFields()) {
                    if (!Modifier.isStatic(field.getModifiers()) && !fields.containsKey(field.getName())
                            && properties.containsKey(field.getName().toLowerCase(Locale.US))) {
                        field.setAccessible(true);
                        fields.put(field.getName(), field);
                    }
                }
            }
            // Keys with no setter or field are skipped silently, whereas Firestore logs a warning
            // for them, or throws when the class is marked ThrowOnExtraProperties.
            for (Map.Entry<String, Object> entry : data.entrySet()) {
                Method setter = setters.get(entry.getKey());
                Field field = fields.get(entry.getKey());
                if (setter != null) {
                    setter.invoke(object, convert(entry.getValue(), setter.getParameterTypes()[0]));
                } else if (field != null) {
                    field.set(object, convert(entry.getValue(), field.getType()));
                }
            }
            return object;
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException("Could not deserialize object of type " + type.getName(), e);
        }
    }

    private static Object convert(Object value, Class<?> type) {
        if (value == null) {
            if (type.isPrimitive()) {
                throw new RuntimeException("Can't convert null to primitive " + type.getName());
            }
            return null;
        }
        if (value instanceof Number && type != Object.class && type != Number.class) {
            Number number = (Number) value;
            // Numbers are narrowed without a range check, so a long beyond int range wraps,
            // whereas Firestore throws; Firestore also refuses short and byte targets altogether.
            if (type == int.class || type == Integer.class) return number.intValue();
            if (type == long.class || type == Long.class) return number.longValue();
            if (type == double.class || type == Double.class) return number.doubleValue();
            if (type == float.class || type == Float.class) return number.floatValue();
            if (type == short.class || type == Short.class) return number.shortValue();
            if (type == byte.class || type == Byte.class) return number.byteValue();
        }
        if (type == boolean.class && value instanceof Boolean) {
            return value;
        }
        if (value instanceof Map && !type.isAssignableFrom(value.getClass())) {
            @SuppressWarnings("unchecked")
            Map<String, Object> map = (Map<String, Object>) value;
            return toObject(map, type);
        }
        // A string meant for an enum field fails here, whereas Firestore converts it to the
        // constant with that name.
        if (!type.isInstance(value)) {
            throw new RuntimeException("Failed to convert value of type " + value.getClass().getName()
                    + " to " + type.getName());
        }
        return value;
    }
}
