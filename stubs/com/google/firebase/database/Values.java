/*
 * Part of the stand-in for Firebase Realtime Database (com.google.firebase.database), which is not
 * served here: turns the app's values into tree nodes and tree nodes back into plain Java values
 * or the app's model classes.
 *
 * A node is null (nothing there), a String, a Long, a Double, a Boolean, or a map of child key to
 * node (a TreeMap in key order, or a LinkedHashMap in a query's order); maps are never empty.
 */
package com.google.firebase.database;

import org.json.JSONArray;
import org.json.JSONObject;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

final class Values {

    private Values() {
    }

    static TreeMap<String, Object> newMap() {
        return new TreeMap<>(Query::compareKeys);
    }

    /** A written value as a node: beans through their getters, lists as "0", "1", ...; empty maps and lists vanish. */
    @SuppressWarnings("unchecked")
    static Object toNode(Object value) {
        if (value == null || value == JSONObject.NULL) {
            return null;
        }
        if (value instanceof String || value instanceof Boolean || value instanceof Long) {
            return value;
        }
        if (value instanceof Double || value instanceof Float) {
            double d = ((Number) value).doubleValue();
            // JSON keeps no difference between 3.0 and 3, so neither does the server
            return d == (long) d ? (Object) (long) d : (Object) d;
        }
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        TreeMap<String, Object> map = newMap();
        if (value instanceof Map) {
            for (Map.Entry<Object, Object> entry : ((Map<Object, Object>) value).entrySet()) {
                put(map, String.valueOf(entry.getKey()), toNode(entry.getValue()));
            }
        } else if (value instanceof JSONObject) {
            JSONObject json = (JSONObject) value;
            for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
                String key = keys.next();
                put(map, key, toNode(json.opt(key)));
            }
        } else if (value instanceof JSONArray) {
            JSONArray json = (JSONArray) value;
            for (int i = 0; i < json.length(); i++) {
                put(map, String.valueOf(i), toNode(json.opt(i)));
            }
        } else if (value instanceof Iterable) {
            int i = 0;
            for (Object item : (Iterable<Object>) value) {
                put(map, String.valueOf(i++), toNode(item));
            }
        } else {
            // a bean: getX() gives x, isX() gives x for booleans
            for (Method getter : value.getClass().getMethods()) {
                String name = getter.getName();
                boolean isBoolean = getter.getReturnType() == boolean.class || getter.getReturnType() == Boolean.class;
                String property = name.startsWith("get") && name.length() > 3 ? name.substring(3)
                        : name.startsWith("is") && name.length() > 2 && isBoolean ? name.substring(2) : null;
                if (property == null || getter.getParameterTypes().length > 0
                        || Modifier.isStatic(getter.getModifiers()) || getter.getDeclaringClass() == Object.class) {
                    continue;
                }
                try {
                    put(map, decapitalize(property), toNode(getter.invoke(value)));
                } catch (ReflectiveOperationException e) {
                    throw new DatabaseException("Could not read " + name + " of " + value.getClass().getName());
                }
            }
        }
        // An array has only Object's methods, so it becomes null here, where the library throws.
        return map.isEmpty() ? null : map;
    }

    private static void put(Map<String, Object> map, String key, Object node) {
        if (node != null) {
            map.put(key, node);
        }
    }

    /** Author_id gives author_id; FIRToken stays as it is (as with java.beans). */
    private static String decapitalize(String name) {
        if (name.length() > 1 && Character.isUpperCase(name.charAt(0)) && Character.isUpperCase(name.charAt(1))) {
            return name;
        }
        return Character.toLowerCase(name.charAt(0)) + name.substring(1);
    }

    /** The node as plain Java values: HashMap, ArrayList (for keys exactly "0".."n-1"), String, Long, Double, Boolean. */
    @SuppressWarnings("unchecked")
    static Object toPlain(Object node) {
        if (!(node instanceof Map)) {
            return node;
        }
        Map<String, Object> map = (Map<String, Object>) node;
        // Only keys exactly 0..n-1 make a list here; the library also makes one, padding with
        // nulls, when all keys are integers and more than half of those from 0 to the largest are
        // present.
        if (isList(map)) {
            List<Object> list = new ArrayList<>();
            for (int i = 0; i < map.size(); i++) {
                list.add(toPlain(map.get(String.valueOf(i))));
            }
            return list;
        }
        Map<String, Object> plain = new HashMap<>();
        for (Map.Entry<String, Object> entry : map.entrySet()) {
            plain.put(entry.getKey(), toPlain(entry.getValue()));
        }
        return plain;
    }

    private static boolean isList(Map<String, Object> map) {
        for (int i = 0; i < map.size(); i++) {
            if (!map.containsKey(String.valueOf(i))) {
                return false;
            }
        }
        return true;
    }

    /**
     * The node as the given type: String, Boolean, a number type, a Map or List of those, or a
     * model class filled through a setter or a field for each key (keys it lacks are skipped).
     */
    @SuppressWarnings("unchecked")
    static Object convert(Object node, Type type) {
        if (node == null) {
            return null;
        }
        Class<?> cls = (Class<?>) (type instanceof ParameterizedType ? ((ParameterizedType) type).getRawType() : type);
        if (cls == Object.class) {
            return toPlain(node);
        }
        if (cls == String.class && node instanceof String
                || (cls == Boolean.class || cls == boolean.class) && node instanceof Boolean) {
            return node;
        }
        if (node instanceof Number) {
            Number number = (Number) node;
            // intValue() silently wraps a value past 32 bits here, where the library throws a
            // DatabaseException.
            if (cls == Integer.class || cls == int.class) return number.intValue();
            if (cls == Long.class || cls == long.class) return number.longValue();
            if (cls == Double.class || cls == double.class) return number.doubleValue();
            if (cls == Float.class || cls == float.class) return number.floatValue();
        }
        if (node instanceof Map) {
            Map<String, Object> map = (Map<String, Object>) node;
            if (Map.class.isAssignableFrom(cls)) {
                Map<String, Object> result = new HashMap<>();
                for (Map.Entry<String, Object> entry : map.entrySet()) {
                    result.put(entry.getKey(), convert(entry.getValue(), typeArgument(type, 1)));
                }
                return result;
            }
            if (Collection.class.isAssignableFrom(cls)) {
                List<Object> result = new ArrayList<>();
                for (Object child : map.values()) {
                    result.add(convert(child, typeArgument(type, 0)));
                }
                return result;
            }
            // as in the library, a list does not make an object (CategoriesFragment relies on it)
            if (!isList(map) && !cls.isPrimitive() && !cls.getName().startsWith("java.")) {
                return toBean(map, cls);
            }
        }
        throw new DatabaseException("Can't convert a value of type " + node.getClass().getName() + " to " + cls.getName());
    }

    private static Type typeArgument(Type type, int index) {
        return type instanceof ParameterizedType ? ((ParameterizedType) type).getActualTypeArguments()[index] : Object.class;
    }

    private static Object toBean(Map<String, Object> map, Class<?> cls) {
        try {
            Object bean = cls.getDeclaredConstructor().newInstance();
            for (Map.Entry<String, Object> entry : map.entrySet()) {
                String key = entry.getKey();
                Method setter = setter(cls, "set" + Character.toUpperCase(key.charAt(0)) + key.substring(1));
                // Private fields are filled too, through setAccessible; the library deserializes
                // only into setters and public fields.
                Field field = setter == null ? field(cls, key) : null;
                if (setter != null) {
                    setter.invoke(bean, convert(entry.getValue(), setter.getGenericParameterTypes()[0]));
                } else if (field != null) {
                    field.setAccessible(true);
                    field.set(bean, convert(entry.getValue(), field.getGenericType()));
                }
            }
            return bean;
        } catch (ReflectiveOperationException e) {
            throw new DatabaseException("Can't make a " + cls.getName() + ": " + e);
        }
    }

    private static Method setter(Class<?> cls, String name) {
        for (Method method : cls.getMethods()) {
            if (method.getName().equals(name) && method.getParameterTypes().length == 1) {
                return method;
            }
        }
        return null;
    }

    private static Field field(Class<?> cls, String name) {
        for (Class<?> c = cls; c != null; c = c.getSuperclass()) {
            try {
                return c.getDeclaredField(name);
            } catch (NoSuchFieldException ignored) {
            }
        }
        return null;
    }
}
