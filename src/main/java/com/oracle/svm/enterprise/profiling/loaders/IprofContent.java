/*
 * Parses one iprof JSON file into PGOData that keeps the file's own ids. Types are read first,
 * then methods, which also fill the set of ids that contexts may use; instrumentation and sampling
 * entries are then parsed against that set, and the source name last. An entry naming a disallowed
 * id is reported and dropped, or in strict mode aborts the parse. PGOData.Builder renumbers the
 * ids when files are merged.
 */
package com.oracle.svm.enterprise.profiling.loaders;

import com.oracle.svm.enterprise.profiling.ProfilingJsonUtils;
import com.oracle.svm.enterprise.profiling.framework.Metadata;
import com.oracle.svm.enterprise.profiling.framework.PGOData;
import com.oracle.svm.enterprise.profiling.framework.PGOInstrumentationData;
import com.oracle.svm.enterprise.profiling.framework.PGOSamplingData;
import com.oracle.svm.enterprise.profiling.framework.ProfilingMethod;
import com.oracle.svm.enterprise.profiling.framework.ProfilingType;
import com.oracle.svm.enterprise.profiling.framework.collection.CallingContext;
import com.oracle.svm.enterprise.profiling.framework.collection.CodePosition;

import java.io.IOException;
import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;

import jdk.graal.compiler.nodes.ProfileData;
import jdk.graal.compiler.util.json.JsonParser;

/**
 * One iprof file read back, with the file's own type and method ids.
 */
public record IprofContent(PGOData data) {

    /**
     * Reads an iprof file. An entry naming a method id that the file does not declare is skipped,
     * and messages is told which file and id.
     *
     * @param strict fail on such an entry instead of skipping it
     * @param excludedMethods names of methods whose entries are skipped as if undeclared
     */
    public static IprofContent parseFromIprof(Path path, Consumer<String> messages, boolean strict, List<String> excludedMethods) throws IOException {
        Object json;
        try (Reader reader = Files.newBufferedReader(path)) {
            json = new JsonParser(reader).parse();
        }
        // The strict reporter throws IllegalArgumentException at the first bad entry; otherwise
        // the message goes to messages and parsing goes on.
        Consumer<String> report = strict ? message -> {
            throw new IllegalArgumentException(message);
        } : messages;
        Metadata.Builder metadata = new Metadata.Builder();
        // A missing key throws IllegalArgumentException from getValue, and a value of another JSON
        // kind fails its cast.
        for (Object type : (List<?>) ProfilingJsonUtils.getValue(json, "types")) {
            metadata.add(new ProfilingType((Integer) ProfilingJsonUtils.getValue(type, "id"), (String) ProfilingJsonUtils.getValue(type, "name")));
        }
        Set<Integer> declaredMethodIds = new HashSet<>();
        for (Object methodJson : (List<?>) ProfilingJsonUtils.getValue(json, "methods")) {
            ProfilingMethod method = new ProfilingMethod((Integer) ProfilingJsonUtils.getValue(methodJson, "id"), (String) ProfilingJsonUtils.getValue(methodJson, "name"),
                            (int[]) ProfilingJsonUtils.getPrimitiveArray(methodJson, "signature", int[].class));
            metadata.add(method);
            // An excluded method stays in the metadata but its id is not allowed in contexts, so
            // entries using it are dropped with the same not-declared message.
            if (!excludedMethods.contains(method.name())) {
                declaredMethodIds.add(method.id());
            }
        }
        ArrayBackedStorage storage = new ArrayBackedStorage();
        for (Object entry : (List<?>) ProfilingJsonUtils.getValue(json, "instrumentation")) {
            // A rejected entry yields one message naming the path and the first disallowed id.
            CallingContext context = parseContext(entry, declaredMethodIds, id -> report.accept("Skipped an instrumentation entry of " + path + ": method id " + id + " is not declared."));
            if (context != null) {
                // A context repeated in the file has its counts summed element by element.
                storage.add(context, (long[]) ProfilingJsonUtils.getPrimitiveArray(entry, "counts", long[].class));
            }
        }
        PGOSamplingData sampling = new PGOSamplingData();
        for (Object entry : (List<?>) ProfilingJsonUtils.getValue(json, "sampling")) {
            CallingContext context = parseContext(entry, declaredMethodIds, id -> report.accept("Skipped a sampling entry of " + path + ": method id " + id + " is not declared."));
            if (context != null) {
                // Read as Number, so a count of any numeric JSON type is taken as a long.
                sampling.addSample(context, ((Number) ProfilingJsonUtils.getValue(entry, "count")).longValue());
            }
        }
        // A name that is no ProfileSource constant makes valueOf throw IllegalArgumentException,
        // after all entries have been read.
        ProfileData.ProfileSource source = ProfileData.ProfileSource.valueOf((String) ProfilingJsonUtils.getValue(json, "source"));
        return new IprofContent(new PGOData(metadata.build(), new PGOInstrumentationData(storage), sampling, source));
    }

    /**
     * The entry's context, or null when it names an undeclared method id, which is handed to
     * undeclared.
     */
    private static CallingContext parseContext(Object entry, Set<Integer> declaredMethodIds, Consumer<Integer> undeclared) {
        // Each pair is appended as the next outer caller, so the JSON order, callee first, is
        // kept; an empty ctx gives the empty context, which is accepted.
        CallingContext context = CallingContext.empty();
        for (Object position : (List<?>) ProfilingJsonUtils.getValue(entry, "ctx")) {
            int methodId = (Integer) ((List<?>) position).get(0);
            // Stops at the first disallowed id, so [[0, 1], [4, 2]] with only 0 allowed reports 4
            // once and drops the entry.
            if (!declaredMethodIds.contains(methodId)) {
                undeclared.accept(methodId);
                return null;
            }
            context = CallingContext.withCaller(context, new CodePosition(methodId, (Integer) ((List<?>) position).get(1)));
        }
        return context;
    }
}
