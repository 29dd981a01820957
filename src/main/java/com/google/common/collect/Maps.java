package com.google.common.collect;

import java.util.Map;
import java.util.Set;

public abstract class Maps {
    static boolean a(final Map map, final Object o) {
        // Equality goes by entry sets, so maps of different classes with the same mappings are
        // equal.
        return map == o || (o instanceof Map && map.entrySet().equals(((Map)o).entrySet()));
    }

    static t6.c_2 keyFunction() {
        return EntryFunction.KEY;
    }

    /**
     * Writes "{k1=v1, k2=v2}" in entry-set order; an empty map gives "{}".
     */
    static String c(final Map map) {
        final StringBuilder builder = g_2.a(map.size());
        builder.append('{');
        // 1 until the first entry has been written, so no separator precedes it
        int n = 1;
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

    static t6.c_2 valueFunction() {
        return EntryFunction.VALUE;
    }

    /**
     * Both functions cast their input to Map.Entry, so any other input throws ClassCastException.
     */
    private enum EntryFunction implements t6.c_2 {
        KEY {
            @Override
            public Object apply(final Object o) {
                return g((Map.Entry) o);
            }

            public Object g(final Map.Entry entry) {
                return entry.getKey();
            }
        },
        VALUE {
            @Override
            public Object apply(final Object o) {
                return g((Map.Entry) o);
            }

            public Object g(final Map.Entry entry) {
                return entry.getValue();
            }
        };
    }
}
