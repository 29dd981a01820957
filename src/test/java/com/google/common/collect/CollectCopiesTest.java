/*
 * Exercises the Lists and Maps helper methods on small fixed inputs against the java.util
 * contracts for equals, indexOf, lastIndexOf and toString, plus the entry key and value functions.
 */
package com.google.common.collect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.AbstractMap;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.junit.Test;

public class CollectCopiesTest {

    @Test
    public void listEqualityAndIndexesOnRandomAccessAndLinkedLists() {
        // The list has a duplicate "a" and a null at index 1, and every check runs on both an
        // array-backed list and a LinkedList.
        List<String> array = Arrays.asList("a", null, "b", "a");
        List<String> linked = new LinkedList<>(array);
        assertTrue(Lists.equalsImpl(array, linked));
        assertTrue(Lists.equalsImpl(linked, new LinkedList<>(array)));
        // Lists differing in length or in one element are unequal, and a non-list is never equal.
        assertFalse(Lists.equalsImpl(array, Arrays.asList("a", null, "b")));
        assertFalse(Lists.equalsImpl(linked, new LinkedList<>(Arrays.asList("a", null, "c", "a"))));
        assertFalse(Lists.equalsImpl(array, "a"));
        for (List<String> list : Arrays.asList(array, linked)) {
            assertEquals(0, Lists.indexOfImpl(list, "a"));
            assertEquals(3, Lists.lastIndexOfImpl(list, "a"));
            assertEquals(1, Lists.indexOfImpl(list, null));
            assertEquals(1, Lists.lastIndexOfImpl(list, null));
            assertEquals(-1, Lists.indexOfImpl(list, "z"));
            assertEquals(-1, Lists.lastIndexOfImpl(list, "z"));
        }
        // listIterator(2) starts at index 2, so only "b" and "a" are copied.
        assertEquals(Arrays.asList("b", "a"), Lists.newArrayList(linked.listIterator(2)));
    }

    @Test
    public void mapEqualityStringAndEntryFunctions() {
        Map<String, Integer> map = new LinkedHashMap<>();
        assertEquals("{}", Maps.toStringImpl(map));
        map.put("x", 1);
        map.put("y", 2);
        // Entries print in LinkedHashMap insertion order; equality ignores the map type but needs
        // the same entries, so an empty map or a string fails.
        assertEquals("{x=1, y=2}", Maps.toStringImpl(map));
        assertTrue(Maps.equalsImpl(map, new TreeMap<>(map)));
        assertFalse(Maps.equalsImpl(map, new HashMap<>()));
        assertFalse(Maps.equalsImpl(map, "x"));
        Map.Entry<String, Integer> entry = new AbstractMap.SimpleEntry<>("k", 7);
        assertEquals("k", Maps.keyFunction().apply(entry));
        assertEquals(7, Maps.valueFunction().apply(entry));
    }
}
