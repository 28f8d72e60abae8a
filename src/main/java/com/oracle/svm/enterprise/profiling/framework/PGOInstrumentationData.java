/*
 * Wraps the instrumentation counter storage as one part of profile data.
 */
package com.oracle.svm.enterprise.profiling.framework;

import com.oracle.svm.enterprise.profiling.loaders.ArrayBackedStorage;

public record PGOInstrumentationData(ArrayBackedStorage storage) {
}
