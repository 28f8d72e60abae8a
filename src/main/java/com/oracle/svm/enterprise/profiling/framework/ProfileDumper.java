/*
 * Writes DumpableData as one JSON iprof. dump copies the types and methods with their names passed
 * through the name mapping, turns each counter and sample context into a callee-first list of
 * [methodId, bci] pairs, wraps all of it with the source's enum name in a private record, and
 * serializes that with Jackson, pretty-printed or compact. dumpToFile opens the file, truncating
 * or appending, and closes it after the write.
 */
package com.oracle.svm.enterprise.profiling.framework;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.oracle.svm.enterprise.profiling.framework.collection.CallingContext;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

import jdk.graal.compiler.nodes.ProfileData;

/**
 * Writes profile data as an iprof file: one JSON object in which a calling context is a list of
 * [methodId, bci] pairs, callee first.
 */
public final class ProfileDumper {

    /**
     * Profile data that can be written as an iprof file.
     */
    public interface DumpableData {
        Metadata metadata();

        PGOInstrumentationData instrumentationData();

        PGOSamplingData samplingData();

        ProfileData.ProfileSource source();
    }

    /**
     * The component names are the keys IprofContent reads back: source, types, methods,
     * instrumentation and sampling.
     */
    private record Iprof(String source, List<ProfilingType> types, List<ProfilingMethod> methods, List<Instrumentation> instrumentation, List<Sample> sampling) {
    }

    private record Instrumentation(List<List<Integer>> ctx, long[] counts) {
    }

    private record Sample(List<List<Integer>> ctx, long count) {
    }

    private final DumpableData data;
    private final Function<String, String> nameMapping;
    private final boolean prettyPrint;

    private ProfileDumper(DumpableData data, Function<String, String> nameMapping, boolean prettyPrint) {
        this.data = data;
        this.nameMapping = nameMapping;
        this.prettyPrint = prettyPrint;
    }

    /**
     * @param nameMapping applied to each type and method name written
     */
    public static ProfileDumper createDefault(DumpableData data, Function<String, String> nameMapping, boolean prettyPrint) {
        return new ProfileDumper(data, nameMapping, prettyPrint);
    }

    /**
     * With append true the new JSON object follows whatever the file already holds, so a non-empty
     * file ends up with more than one object.
     */
    public static void dumpToFile(ProfileDumper dumper, Path path, boolean append) throws IOException {
        try (OutputStream stream = new FileOutputStream(path.toFile(), append)) {
            dumper.dump(stream);
        }
    }

    public void dump(OutputStream stream) throws IOException {
        // Only names change; ids and signature ids are kept, so the contexts still match the
        // written methods.
        List<ProfilingType> types = data.metadata().types().stream().map(t -> new ProfilingType(t.id(), nameMapping.apply(t.name()))).toList();
        List<ProfilingMethod> methods = data.metadata().methods().stream().map(m -> new ProfilingMethod(m.id(), nameMapping.apply(m.name()), m.signature())).toList();
        List<Instrumentation> instrumentation = new ArrayList<>();
        data.instrumentationData().storage().counters().forEach((context, counts) -> instrumentation.add(new Instrumentation(toJson(context), counts)));
        List<Sample> sampling = new ArrayList<>();
        data.samplingData().samples().forEach((context, count) -> sampling.add(new Sample(toJson(context), count)));
        ObjectMapper mapper = new ObjectMapper();
        (prettyPrint ? mapper.writerWithDefaultPrettyPrinter() : mapper.writer()).writeValue(stream, new Iprof(data.source().name(), types, methods, instrumentation, sampling));
    }

    /**
     * E.g. work at bci 7 called from run at bci 3 becomes [[workId, 7], [runId, 3]].
     */
    private static List<List<Integer>> toJson(CallingContext context) {
        List<List<Integer>> positions = new ArrayList<>();
        context.traverseFromCallee(position -> positions.add(List.of(position.methodId(), position.bci())));
        return positions;
    }
}
