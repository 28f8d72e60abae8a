package com.oracle.svm.enterprise.profiling.framework;

/**
 * @param signature the ids of the method's types
 */
public record ProfilingMethod(int id, String name, int[] signature) {
}
