package com.oracle.svm.enterprise.profiling.loaders;

import com.oracle.svm.enterprise.profiling.framework.collection.CallingContext;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Instrumentation counters: an array of longs for each calling context.
 */
public record ArrayBackedStorage(Map<CallingContext, long[]> counters) {
    public ArrayBackedStorage() {
        this(new LinkedHashMap<>());
    }

    /**
     * Adds the counts to the context's counters, element by element.
     */
    public void add(CallingContext context, long[] counts) {
        // A new context gets its own zeroed array, so the caller's array is never stored.
        long[] sum = counters.computeIfAbsent(context, c -> new long[counts.length]);
        for (int i = 0; i < counts.length; i++) {
            sum[i] += counts[i];
        }
    }
}
