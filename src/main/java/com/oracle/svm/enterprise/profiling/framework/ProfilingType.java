/*
 * A type's id, which method signatures refer to, and its name.
 */
package com.oracle.svm.enterprise.profiling.framework;

public record ProfilingType(int id, String name) {
}
