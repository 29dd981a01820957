// Stand-in for Firebase Realtime Database's DataSnapshot: a node of the local tree (children in query order).
package com.google.firebase.database;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DataSnapshot {
    private final DatabaseReference ref;
    private final Object value;

    DataSnapshot(DatabaseReference ref, Object value) {
        this.ref = ref;
        this.value = value;
    }

    public String getKey() {
        return ref.getKey();
    }

    public DatabaseReference getRef() {
        return ref;
    }

    public DataSnapshot child(String path) {
        return new DataSnapshot(ref.child(path), Query.at(value, path));
    }

    public Iterable<DataSnapshot> getChildren() {
        List<DataSnapshot> children = new ArrayList<>();
        if (value instanceof Map) {
            for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) {
                children.add(new DataSnapshot(ref.child((String) e.getKey()), e.getValue()));
            }
        }
        return children;
    }

    /** Map, List (keys 0..n-1), String, Long, Double or Boolean; null when there is no data. */
    public Object getValue() {
        return plain(value);
    }

    /** Fills a POJO through its public setters and public fields, by key. */
    public <T> T getValue(Class<T> type) {
        try {
            return type.cast(convert(value, type));
        } catch (ReflectiveOperationException e) {
            // Conversion failures come out as IllegalStateException here, while Firebase throws
            // DatabaseException.
            throw new IllegalStateException("Cannot convert " + getKey() + " to " + type.getName(), e);
        }
    }

    private static Object plain(Object v) {
        if (!(v instanceof Map)) return v;
        Map<String, Object> map = new HashMap<>();
        List<Object> list = new ArrayList<>();
        for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) {
            map.put((String) e.getKey(), plain(e.getValue()));
            // Only keys exactly "0" to n-1, in order, make a list here; Firebase also lists sparse
            // integer keys and fills the gaps with null.
            if (list != null && e.getKey().equals(String.valueOf(list.size()))) list.add(plain(e.getValue()));
            else list = null;
        }
        return list != null ? list : map;
    }

    private static Object convert(Object v, Class<?> type) throws ReflectiveOperationException {
        if (v == null) return null;
        if (v instanceof Number) {
            Number n = (Number) v;
            if (type == long.class || type == Long.class) return n.longValue();
            if (type == int.class || type == Integer.class) return n.intValue();
            if (type == double.class || type == Double.class) return n.doubleValue();
            if (type == float.class || type == Float.class) return n.floatValue();
        }
        if (type == boolean.class && v instanceof Boolean || type.isInstance(v) && !(v instanceof Map)) return v;
        // Any non-string becomes its text here, so 42 gives "42"; Firebase's mapper rejects a
        // non-string value for a String target.
        if (type == String.class) return String.valueOf(v);
        if (!(v instanceof Map) || Map.class.isAssignableFrom(type) || type == Object.class) return plain(v);
        Object pojo = type.getDeclaredConstructor().newInstance();
        for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) {
            String key = (String) e.getKey();
            String setter = "set" + Character.toUpperCase(key.charAt(0)) + key.substring(1);
            Method method = null;
            for (Method m : type.getMethods()) {
                if (m.getName().equals(setter) && m.getParameterTypes().length == 1) method = m;
            }
            Class<?> target = method != null ? method.getParameterTypes()[0] : null;
            Field field = null;
            if (method == null) {
                try {
                    field = type.getField(key);
                    target = field.getType();
                } catch (NoSuchFieldException ignored) {
                    // Keys with no setter or public field are skipped silently here; Firebase logs
                    // a warning for them.
                    continue;
                }
            }
            Object converted = convert(e.getValue(), target);
            if (converted == null && target.isPrimitive()) continue;
            if (method != null) method.invoke(pojo, converted);
            else field.set(pojo, converted);
        }
        return pojo;
    }
}
