/*
 * Counts samples per calling context in insertion order; adding to a context already present sums
 * the counts.
 */
package com.oracle.svm.enterprise.profiling.framework;

import com.oracle.svm.enterprise.profiling.framework.collection.CallingContext;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The number of samples taken in each calling context.
 */
public record PGOSamplingData(Map<CallingContext, Long> samples) {
    public PGOSamplingData() {
        this(new LinkedHashMap<>());
    }

    public void addSample(CallingContext context, long count) {
        samples.merge(context, count, Long::sum);
    }
}
