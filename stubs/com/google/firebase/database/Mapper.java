// Stand-in for Firebase Realtime Database (not served by Maven Central): the members this project calls, written from its callers.
package com.google.firebase.database;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Java values to tree nodes and back. Beans go out through their getters (getX / isX give
 * property x, a leading run of capitals lower-cased) and public fields, and come in through a
 * no-arg constructor, setX setters and public fields; properties the class lacks are ignored.
 */
final class Mapper {

    static Object toTree(Object value) {
        if (value == null || value instanceof String || value instanceof Boolean) {
            return value;
        }
        if (value instanceof Double || value instanceof Float) {
            double number = ((Number) value).doubleValue();
            return number == Math.rint(number) && Math.abs(number) < 9.2e18 ? (Object) (long) number : (Object) number;
        }
        // Every other Number, Short and Byte included, is stored here as its long value, whereas
        // Firebase's mapper rejects Short and Byte with a DatabaseException.
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        if (value instanceof Enum) {
            return ((Enum<?>) value).name();
        }
        if (value.getClass().isArray()) {
            throw new DatabaseException("Serializing arrays is not supported, use Lists instead");
        }
        Map<String, Object> node = new HashMap<>();
        if (value instanceof Map) {
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                if (!(entry.getKey() instanceof String)) {
                    throw new DatabaseException("Only maps with String keys can be stored");
                }
                put(node, Query.checkKey((String) entry.getKey()), toTree(entry.getValue()));
            }
        } else if (value instanceof Collection) {
            int index = 0;
            for (Object item : (Collection<?>) value) {
                put(node, String.valueOf(index++), toTree(item));
            }
        } else {
            try {
                // Getters and public fields are read here with no look at annotations, so @Exclude
                // and @PropertyName, which Firebase honors, have no effect in this stub, on the
                // way out or on the way back in through toBean.
                for (Method method : value.getClass().getMethods()) {
                    String name = getterProperty(method);
                    if (name != null) {
                        put(node, name, toTree(method.invoke(value)));
                    }
                }
                for (Field field : value.getClass().getFields()) {
                    if (!Modifier.isStatic(field.getModifiers())) {
                        put(node, field.getName(), toTree(field.get(value)));
                    }
                }
            } catch (ReflectiveOperationException ex) {
                throw new DatabaseException("Could not serialize " + value.getClass().getName(), ex);
            }
        }
        return node.isEmpty() ? null : node;
    }

    private static void put(Map<String, Object> node, String key, Object child) {
        if (child != null) {
            node.put(key, child);
        }
    }

    private static String getterProperty(Method method) {
        if (Modifier.isStatic(method.getModifiers()) || method.getParameterTypes().length != 0
                || method.getDeclaringClass() == Object.class || method.isBridge()) {
            return null;
        }
        Class<?> type = method.getReturnType();
        if (type == boolean.class || type == Boolean.class) {
            String name = property(method.getName(), "is");
            if (name != null) {
                return name;
            }
        }
        return type == void.class ? null : property(method.getName(), "get");
    }

    private static String property(String methodName, String prefix) {
        if (!methodName.startsWith(prefix) || methodName.length() == prefix.length()) {
            return null;
        }
        char[] name = methodName.substring(prefix.length()).toCharArray();
        for (int i = 0; i < name.length && Character.isUpperCase(name[i]); i++) {
            name[i] = Character.toLowerCase(name[i]);
        }
        return new String(name);
    }

    /** A node's children as a list when Firebase reads them as an array (keys 0..max, max < 2 * count), else null. */
    private static List<Object> asList(Object node) {
        if (!(node instanceof Map)) {
            return null;
        }
        Map<String, Object> map = (Map<String, Object>) node;
        int max = -1;
        for (String key : map.keySet()) {
            Integer index = Tree.intKey(key);
            if (index == null || index < 0) {
                return null;
            }
            max = Math.max(max, index);
        }
        if (max >= 2 * map.size()) {
            return null;
        }
        List<Object> list = new ArrayList<>(Collections.nCopies(max + 1, null));
        for (Map.Entry<String, Object> entry : map.entrySet()) {
            list.set(Integer.parseInt(entry.getKey()), entry.getValue());
        }
        return list;
    }

    /** The node as HashMap / ArrayList / Long / Double / Boolean / String, free for the caller to change. */
    static Object plain(Object node) {
        List<Object> list = asList(node);
        if (list != null) {
            list.replaceAll(Mapper::plain);
            return list;
        }
        if (!(node instanceof Map)) {
            return node;
        }
        HashMap<String, Object> map = new HashMap<>();
        for (Map.Entry<String, Object> entry : ((Map<String, Object>) node).entrySet()) {
            map.put(entry.getKey(), plain(entry.getValue()));
        }
        return map;
    }

    static Object convert(Object node, Type type) {
        if (node == null) {
            return null;
        }
        Type[] arguments = type instanceof ParameterizedType ? ((ParameterizedType) type).getActualTypeArguments() : null;
        Class<?> target = type instanceof ParameterizedType ? (Class<?>) ((ParameterizedType) type).getRawType()
                : type instanceof Class ? (Class<?>) type : Object.class;
        if (target == Object.class) {
            return plain(node);
        }
        if (target == String.class || target == Boolean.class || target == boolean.class) {
            if (target == String.class ? node instanceof String : node instanceof Boolean) {
                return node;
            }
        } else if (target.isPrimitive() || Number.class.isAssignableFrom(target)) {
            if (node instanceof Number) {
                Number number = (Number) node;
                if (target == long.class || target == Long.class) {
                    return number.longValue();
                } else if (target == double.class || target == Double.class) {
                    return number.doubleValue();
                } else if (target == float.class || target == Float.class) {
                    return number.floatValue();
                } else if ((target == int.class || target == Integer.class) && number.longValue() == number.intValue()) {
                    return number.intValue();
                }
            }
        } else if (target.isEnum()) {
            for (Object constant : target.getEnumConstants()) {
                if (((Enum<?>) constant).name().equals(node)) {
                    return constant;
                }
            }
        } else if (Map.class.isAssignableFrom(target)) {
            if (node instanceof Map) {
                HashMap<String, Object> map = new HashMap<>();
                for (Map.Entry<String, Object> entry : ((Map<String, Object>) node).entrySet()) {
                    map.put(entry.getKey(), convert(entry.getValue(), arguments == null ? Object.class : arguments[1]));
                }
                return map;
            }
        } else if (Collection.class.isAssignableFrom(target)) {
            List<Object> list = asList(node);
            if (list != null) {
                list.replaceAll(item -> convert(item, arguments == null ? Object.class : arguments[0]));
                return list;
            }
        } else if (node instanceof Map) {
            return toBean((Map<String, Object>) node, target);
        }
        throw new DatabaseException("Failed to convert value of type " + node.getClass().getName() + " to " + type);
    }

    private static Object toBean(Map<String, Object> node, Class<?> type) {
        try {
            Constructor<?> constructor = type.getDeclaredConstructor();
            constructor.setAccessible(true);
            Object bean = constructor.newInstance();
            Map<String, Method> setters = new HashMap<>();
            for (Method method : type.getMethods()) {
                String name = property(method.getName(), "set");
                if (name != null && method.getParameterTypes().length == 1 && !Modifier.isStatic(method.getModifiers())) {
                    setters.put(name, method);
                }
            }
            for (Map.Entry<String, Object> entry : node.entrySet()) {
                Method setter = setters.get(entry.getKey());
                if (setter != null) {
                    setter.invoke(bean, convert(entry.getValue(), setter.getGenericParameterTypes()[0]));
                    continue;
                }
                try {
                    Field field = type.getField(entry.getKey());
                    if (!Modifier.isStatic(field.getModifiers())) {
                        field.set(bean, convert(entry.getValue(), field.getGenericType()));
                    }
                } catch (NoSuchFieldException ignored) {
                    // Firebase skips properties the class does not have.
                }
            }
            return bean;
        } catch (ReflectiveOperationException ex) {
            throw new DatabaseException("Could not deserialize object to " + type.getName() + ": " + ex, ex);
        }
    }
}
