package com.xk72.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Lists for copy-on-write listener lists and the like.
 */
public class ListUtils {

    private ListUtils() {
    }

    /**
     * Immutable: adding to it throws, so grow it with copyWith.
     */
    public static <T> List<T> emptyList() {
        return Collections.emptyList();
    }

    public static <T> List<T> newList() {
        return new ArrayList<T>();
    }

    /**
     * A new list: the given one with the item added at the end.
     */
    public static <T> List<T> copyWith(List<T> list, T item) {
        List<T> copy = new ArrayList<T>(list.size() + 1);
        copy.addAll(list);
        copy.add(item);
        return copy;
    }

    /**
     * A new list: the given one without the item.
     */
    public static <T> List<T> copyWithout(List<T> list, T item) {
        List<T> copy = new ArrayList<T>(list);
        // remove(Object) drops only the first equal item. A missing item leaves the copy
        // unchanged.
        copy.remove(item);
        return copy;
    }
}
