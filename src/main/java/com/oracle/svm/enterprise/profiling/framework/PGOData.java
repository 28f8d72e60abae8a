/*
 * Bundles one profile's metadata, instrumentation counters, sample counts and source, in a form
 * ProfileDumper can write. The builder merges several parsed iprof files: for each file it maps
 * the file's type ids to merged ids, then its method ids, rewrites each calling context with the
 * merged method ids, and adds the counters and samples into shared stores. Types must be mapped
 * before methods because a method's key uses its merged signature ids.
 */
package com.oracle.svm.enterprise.profiling.framework;

import com.oracle.svm.enterprise.profiling.framework.collection.CallingContext;
import com.oracle.svm.enterprise.profiling.framework.collection.CodePosition;
import com.oracle.svm.enterprise.profiling.loaders.ArrayBackedStorage;
import com.oracle.svm.enterprise.profiling.loaders.IprofContent;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jdk.graal.compiler.nodes.ProfileData;

public record PGOData(Metadata metadata, PGOInstrumentationData instrumentationData, PGOSamplingData samplingData, ProfileData.ProfileSource source) implements ProfileDumper.DumpableData {

    /**
     * Merges iprof contents: a type is the same in two files when its name is, a method when its
     * name and its signature's type names are, and both are numbered afresh in the order first met.
     * Counts of the same context add up.
     */
    public static final class Builder {
        private final List<IprofContent> contents;

        public Builder(List<IprofContent> contents) {
            this.contents = contents;
        }

        public PGOData build() {
            Metadata.Builder metadata = new Metadata.Builder();
            Map<String, Integer> typeIds = new HashMap<>();
            Map<String, Integer> methodIds = new HashMap<>();
            ArrayBackedStorage storage = new ArrayBackedStorage();
            PGOSamplingData sampling = new PGOSamplingData();
            ProfileData.ProfileSource source = null;
            for (IprofContent content : contents) {
                PGOData data = content.data();
                // From the file's ids to the merged ones.
                Map<Integer, Integer> types = new HashMap<>();
                for (ProfilingType type : data.metadata.types()) {
                    // The new id is the map's size before insertion, so names A, B, A get ids 0,
                    // 1, 0, and only a first sighting adds a type to the metadata.
                    types.put(type.id(), typeIds.computeIfAbsent(type.name(), name -> {
                        metadata.add(new ProfilingType(typeIds.size(), name));
                        return typeIds.size();
                    }));
                }
                Map<Integer, Integer> methods = new HashMap<>();
                for (ProfilingMethod method : data.metadata.methods()) {
                    // A signature id that the file does not list among its types maps to null and
                    // fails on unboxing.
                    int[] signature = Arrays.stream(method.signature()).map(types::get).toArray();
                    // The key joins the name and the merged signature, e.g. run[0, 1], so equal
                    // names with different signatures stay separate methods.
                    methods.put(method.id(), methodIds.computeIfAbsent(method.name() + Arrays.toString(signature), key -> {
                        metadata.add(new ProfilingMethod(methodIds.size(), method.name(), signature));
                        return methodIds.size();
                    }));
                }
                data.instrumentationData.storage().counters().forEach((context, counts) -> storage.add(renumber(context, methods), counts));
                data.samplingData.samples().forEach((context, count) -> sampling.addSample(renumber(context, methods), count));
                // The first file sets the source; a later file with another source turns it
                // UNKNOWN, which then stays, e.g. PROFILED, PROFILED gives PROFILED.
                source = source == null || source == data.source ? data.source : ProfileData.ProfileSource.UNKNOWN;
            }
            // With no contents the source stays null and is written as UNKNOWN, beside empty
            // metadata and counts.
            return new PGOData(metadata.build(), new PGOInstrumentationData(storage), sampling, source == null ? ProfileData.ProfileSource.UNKNOWN : source);
        }

        private static CallingContext renumber(CallingContext context, Map<Integer, Integer> methods) {
            // A one-slot array lets the lambda replace the context; positions are appended callee
            // first, so only method ids change, never order or bci.
            CallingContext[] renumbered = new CallingContext[]{CallingContext.empty()};
            context.traverseFromCallee(position -> renumbered[0] = CallingContext.withCaller(renumbered[0], new CodePosition(methods.get(position.methodId()), position.bci())));
            return renumbered[0];
        }
    }
}
