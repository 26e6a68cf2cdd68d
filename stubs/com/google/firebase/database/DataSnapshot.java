// Stand-in for the Firebase Realtime Database: the data at a location at one moment. Objects are
// kept as maps of their getters' values and rebuilt through a no-argument constructor and setters
// (or fields), as the real client does.
package com.google.firebase.database;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Rebuilds plain objects from stored maps by reflection, in imitation of the real client's mapper
 * but looser in the ways noted below.
 */
public class DataSnapshot {
    private final FirebaseDatabase database;
    private final List<String> path;
    private final Object value;

    DataSnapshot(FirebaseDatabase database, List<String> path, Object value) {
        this.database = database;
        this.path = path;
        this.value = value;
    }

    public boolean exists() {
        return value != null;
    }

    public String getKey() {
        return path.isEmpty() ? null : path.get(path.size() - 1);
    }

    public DatabaseReference getRef() {
        return new DatabaseReference(database, path);
    }

    /**
     * Children come in the map's insertion order, whereas the real client orders them by key.
     */
    public Iterable<DataSnapshot> getChildren() {
        List<DataSnapshot> children = new ArrayList<>();
        if (value instanceof Map) {
            for (Map.Entry<?, ?> child : ((Map<?, ?>) value).entrySet()) {
                List<String> childPath = new ArrayList<>(path);
                childPath.add((String) child.getKey());
                children.add(new DataSnapshot(database, childPath, child.getValue()));
            }
        }
        return children;
    }

    public Object getValue() {
        return value;
    }

    public <T> T getValue(Class<T> valueType) {
        return valueType.cast(fromData(value, valueType));
    }

    static Object copy(Object data) {
        if (!(data instanceof Map)) {
            return data;
        }
        Map<String, Object> copy = new LinkedHashMap<>();
        for (Map.Entry<?, ?> entry : ((Map<?, ?>) data).entrySet()) {
            copy.put((String) entry.getKey(), copy(entry.getValue()));
        }
        return copy;
    }

    /**
     * A value as the store keeps it: strings, numbers and booleans as they are, maps of those, and
     * any other object as the map of its public getters (null values left out).
     */
    static Object toData(Object value) {
        if (value == null || value instanceof String || value instanceof Boolean) {
            return value;
        }
        if (value instanceof Number) {
            return value instanceof Double || value instanceof Float ? (Object) ((Number) value).doubleValue()
                    : (Object) ((Number) value).longValue();
        }
        Map<String, Object> data = new LinkedHashMap<>();
        if (value instanceof Map) {
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                putData(data, String.valueOf(entry.getKey()), entry.getValue());
            }
            return data;
        }
        // Only public no-argument getters are read. Public fields and mapping annotations such as
        // @Exclude are ignored here, though the real mapper honours them.
        for (Method method : value.getClass().getMethods()) {
            String name = method.getName();
            if (method.getParameterTypes().length != 0 || method.getDeclaringClass() == Object.class
                    || Modifier.isStatic(method.getModifiers())) {
                continue;
            }
            String property = name.startsWith("get") && name.length() > 3 ? name.substring(3)
                    : name.startsWith("is") && name.length() > 2 ? name.substring(2) : null;
            if (property != null) {
                try {
                    putData(data, Character.toLowerCase(property.charAt(0)) + property.substring(1), method.invoke(value));
                } catch (ReflectiveOperationException e) {
                    throw new DatabaseException("Cannot read " + name + " of " + value.getClass(), e);
                }
            }
        }
        return data;
    }

    private static void putData(Map<String, Object> data, String key, Object value) {
        Object converted = toData(value);
        if (converted != null) {
            data.put(key, converted);
        }
    }

    private static Object fromData(Object data, Class<?> type) {
        if (data == null) {
            return null;
        }
        if (type == Object.class || type.isInstance(data) && !(data instanceof Number)) {
            return data;
        }
        if (data instanceof Number) {
            Number number = (Number) data;
            if (type == long.class || type == Long.class) return number.longValue();
            if (type == int.class || type == Integer.class) return number.intValue();
            if (type == double.class || type == Double.class) return number.doubleValue();
            if (type == float.class || type == Float.class) return number.floatValue();
            if (type == String.class) return number.toString();
        }
        // Any value becomes its string form here; the real client refuses to convert a non-string
        // to String.
        if (type == String.class) {
            return String.valueOf(data);
        }
        if (!(data instanceof Map)) {
            throw new DatabaseException("Cannot convert " + data + " to " + type.getName(), null);
        }
        try {
            Object bean = type.getDeclaredConstructor().newInstance();
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) data).entrySet()) {
                set(bean, (String) entry.getKey(), entry.getValue());
            }
            return bean;
        } catch (ReflectiveOperationException e) {
            throw new DatabaseException(type.getName() + " needs a constructor without arguments", e);
        }
    }

    private static void set(Object bean, String key, Object data) throws ReflectiveOperationException {
        String setter = "set" + Character.toUpperCase(key.charAt(0)) + key.substring(1);
        for (Method method : bean.getClass().getMethods()) {
            if (method.getName().equals(setter) && method.getParameterTypes().length == 1) {
                method.invoke(bean, fromData(data, method.getParameterTypes()[0]));
                return;
            }
        }
        for (Class<?> type = bean.getClass(); type != null; type = type.getSuperclass()) {
            try {
                Field field = type.getDeclaredField(key);
                // Private fields are set too, whereas the real mapper sets only public ones. A key
                // with no setter and no field is dropped silently.
                field.setAccessible(true);
                field.set(bean, fromData(data, field.getType()));
                return;
            } catch (NoSuchFieldException ignored) {
                // look in the superclass
            }
        }
    }
}
