/*
 * Holds a profile's types and methods; the builder collects them in the order added, and build
 * freezes each list into an unmodifiable copy, so later adds leave a built Metadata unchanged and
 * a null entry makes build throw.
 */
package com.oracle.svm.enterprise.profiling.framework;

import java.util.ArrayList;
import java.util.List;

/**
 * The types and methods that a profile's calling contexts refer to by id.
 */
public record Metadata(List<ProfilingType> types, List<ProfilingMethod> methods) {

    public static final class Builder {
        private final List<ProfilingType> types = new ArrayList<>();
        private final List<ProfilingMethod> methods = new ArrayList<>();

        public void add(ProfilingType type) {
            types.add(type);
        }

        public void add(ProfilingMethod method) {
            methods.add(method);
        }

        public Metadata build() {
            return new Metadata(List.copyOf(types), List.copyOf(methods));
        }
    }
}
