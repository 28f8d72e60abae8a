/*
 * Represents a call chain as an immutable list of positions, innermost callee first. withCaller
 * copies the list and appends an outer caller, and record equality by list content lets equal
 * chains share one key in the count maps.
 */
package com.oracle.svm.enterprise.profiling.framework.collection;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

/**
 * An immutable chain of code positions, callee first.
 */
public record CallingContext(List<CodePosition> positions) {
    private static final CallingContext EMPTY = new CallingContext(List.of());

    /**
     * Copying keeps the context fixed if the caller's list changes later.
     */
    public CallingContext {
        positions = List.copyOf(positions);
    }

    public static CallingContext empty() {
        return EMPTY;
    }

    /**
     * A new context with the position as the outermost caller.
     */
    public static CallingContext withCaller(CallingContext context, CodePosition position) {
        List<CodePosition> positions = new ArrayList<>(context.positions);
        positions.add(position);
        return new CallingContext(positions);
    }

    public void traverseFromCallee(Consumer<CodePosition> consumer) {
        positions.forEach(consumer);
    }

    public boolean isEmpty() {
        return positions.isEmpty();
    }
}
