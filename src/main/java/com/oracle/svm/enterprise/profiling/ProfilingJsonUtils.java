package com.oracle.svm.enterprise.profiling;

import java.lang.reflect.Array;
import java.util.List;
import java.util.Map;

/**
 * Reads values out of parsed JSON: objects are maps and arrays are lists.
 */
public final class ProfilingJsonUtils {
    private ProfilingJsonUtils() {
    }

    /**
     * A key that is present with a null value returns null. A missing key or a value that is not
     * an object throws IllegalArgumentException.
     */
    public static Object getValue(Object json, String key) {
        if (json instanceof Map<?, ?> map && map.containsKey(key)) {
            return map.get(key);
        }
        throw new IllegalArgumentException("Expected a JSON object with the key " + key);
    }

    /**
     * The list under the key as a new array of the given class, such as {@code int[].class}.
     */
    public static Object getPrimitiveArray(Object json, String key, Class<?> arrayClass) {
        List<?> list = (List<?>) getValue(json, key);
        Object array = Array.newInstance(arrayClass.getComponentType(), list.size());
        for (int i = 0; i < list.size(); i++) {
            // Array.set unwraps each element into the component type and throws
            // IllegalArgumentException when it cannot.
            Array.set(array, i, list.get(i));
        }
        return array;
    }
}
