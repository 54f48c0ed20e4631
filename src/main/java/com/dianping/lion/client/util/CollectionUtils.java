package com.dianping.lion.client.util;

import java.util.Collection;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class CollectionUtils {

    public static boolean isEmpty(Collection<?> collection) {
        // Null and empty are treated the same.
        return collection == null || collection.isEmpty();
    }

    public static boolean isNotEmpty(Collection<?> collection) {
        return !isEmpty(collection);
    }

    public static boolean isEmpty(Map<?, ?> map) {
        // Null and empty are treated the same.
        return map == null || map.isEmpty();
    }

    public static boolean isNotEmpty(Map<?, ?> map) {
        return !isEmpty(map);
    }

    /**
     * A mutable set of the given elements (duplicates collapse).
     */
    @SafeVarargs
    public static <T> Set<T> newHashSet(T... elements) {
        Set<T> set = new HashSet<T>();
        // An explicit null array gives an empty set. newHashSet("a", "a", "b") has two elements.
        if (elements != null) {
            for (T element : elements) {
                set.add(element);
            }
        }
        return set;
    }

}
