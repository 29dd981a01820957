/*
 * Shared helpers for List implementations: equality, first and last index lookup, and ArrayList
 * creation. Each lookup uses indexed get calls when the list implements RandomAccess, and a
 * ListIterator otherwise, so linked lists are walked once instead of indexed position by position.
 */
package com.google.common.collect;

import com.google.common.base.Objects;
import com.google.common.base.Preconditions;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.RandomAccess;

public abstract class Lists {
    /**
     * Throws if list is null; identity, type and size are checked before any element is compared.
     * Only when both lists are RandomAccess is the indexed loop used; one linked list sends both
     * through iterators.
     */
    static boolean equalsImpl(final List list, final Object o) {
        if (o == Preconditions.checkNotNull(list)) {
            return true;
        }
        if (!(o instanceof List)) {
            return false;
        }
        final List other = (List)o;
        final int size = list.size();
        if (size != other.size()) {
            return false;
        }
        if (list instanceof RandomAccess && other instanceof RandomAccess) {
            for (int i = 0; i < size; ++i) {
                if (!Objects.equal(list.get(i), other.get(i))) {
                    return false;
                }
            }
            return true;
        }
        return Iterators.elementsEqual(list.iterator(), other.iterator());
    }

    static int indexOfImpl(final List list, final Object o) {
        if (list instanceof RandomAccess) {
            return indexOfRandomAccess(list, o);
        }
        final ListIterator listIterator = list.listIterator();
        while (listIterator.hasNext()) {
            if (Objects.equal(o, listIterator.next())) {
                // After next, previousIndex is the index of the element just returned.
                return listIterator.previousIndex();
            }
        }
        return -1;
    }

    private static int indexOfRandomAccess(final List list, final Object o) {
        final int size = list.size();
        // Splitting on null up front lets the loop call o.equals without a null check per element.
        if (o == null) {
            for (int i = 0; i < size; ++i) {
                if (list.get(i) == null) {
                    return i;
                }
            }
        } else {
            for (int j = 0; j < size; ++j) {
                if (o.equals(list.get(j))) {
                    return j;
                }
            }
        }
        return -1;
    }

    static int lastIndexOfImpl(final List list, final Object o) {
        if (list instanceof RandomAccess) {
            return lastIndexOfRandomAccess(list, o);
        }
        // Starting at size puts the cursor after the last element so previous walks backward;
        // after previous, nextIndex is that element's index, e.g. 2 for the last "a" in [a, b, a].
        final ListIterator listIterator = list.listIterator(list.size());
        while (listIterator.hasPrevious()) {
            if (Objects.equal(o, listIterator.previous())) {
                return listIterator.nextIndex();
            }
        }
        return -1;
    }

    private static int lastIndexOfRandomAccess(final List list, final Object o) {
        if (o == null) {
            for (int i = list.size() - 1; i >= 0; --i) {
                if (list.get(i) == null) {
                    return i;
                }
            }
        }
        else {
            for (int j = list.size() - 1; j >= 0; --j) {
                if (o.equals(list.get(j))) {
                    return j;
                }
            }
        }
        return -1;
    }

    public static ArrayList newArrayList() {
        return new ArrayList();
    }

    /**
     * Drains the iterator into a new list, leaving the iterator exhausted.
     */
    public static ArrayList newArrayList(final Iterator iterator) {
        final ArrayList<Object> list = newArrayList();
        Iterators.addAll(list, iterator);
        return list;
    }
}
