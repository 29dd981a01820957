/*
 * Map helpers: equality by entry sets, a "{k=v, k2=v2}" string form, and two enum constants that
 * pull the key or the value out of a Map.Entry for use as Functions.
 */
package com.google.common.collect;

import com.google.common.base.Function;

import java.util.Map;
import java.util.Set;

public abstract class Maps {
    static boolean equalsImpl(final Map map, final Object o) {
        // Two maps are equal when their entry sets are, whatever their implementation classes.
        return map == o || (o instanceof Map && map.entrySet().equals(((Map)o).entrySet()));
    }

    static Function keyFunction() {
        return EntryFunction.KEY;
    }

    static String toStringImpl(final Map map) {
        final StringBuilder builder = Collections2.newStringBuilderForCollection(map.size());
        builder.append('{');
        // 1 until the first entry has been written, so no separator precedes it
        int n = 1;
        // Entries come out in the map's own iteration order, e.g. {a=1, b=2}; an empty map gives
        // {}.
        for (final Map.Entry entry : (Set<Map.Entry>) map.entrySet()) {
            if (n == 0) {
                builder.append(", ");
            }
            builder.append(entry.getKey());
            builder.append('=');
            builder.append(entry.getValue());
            n = 0;
        }
        return builder.append('}').toString();
    }

    static Function valueFunction() {
        return EntryFunction.VALUE;
    }

    /**
     * As enum constants, each function has exactly one shared instance.
     */
    private enum EntryFunction implements Function {
        KEY {
            @Override
            public Object apply(final Object o) {
                // Any argument that is not a Map.Entry throws ClassCastException here.
                return apply((Map.Entry) o);
            }

            public Object apply(final Map.Entry entry) {
                return entry.getKey();
            }
        },
        VALUE {
            @Override
            public Object apply(final Object o) {
                return apply((Map.Entry) o);
            }

            public Object apply(final Map.Entry entry) {
                return entry.getValue();
            }
        };
    }
}
