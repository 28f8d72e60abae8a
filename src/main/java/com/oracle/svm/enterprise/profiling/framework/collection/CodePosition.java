/*
 * A method id and a bci: one link of a calling context.
 */
package com.oracle.svm.enterprise.profiling.framework.collection;

public record CodePosition(int methodId, int bci) {
}
