/*
 * Builds a sampling profile from perf sample text and a JSON source-mappings file, then writes it
 * in the same profile format as the merge command. apply parses the three file options first. It
 * then reads the mappings, which fill a metadata builder with types and methods and index
 * code-offset ranges by compilation symbol, before reading the perf blocks. decodeSamplingData
 * maps each frame's symbol and hex offset to the Java call chain stored for that range and counts
 * one hit per non-empty chain. The result is wrapped in PGOData with empty instrumentation storage
 * and dumped.
 */
package com.oracle.svm.enterprise.configure.command;

import com.oracle.svm.configure.ConfigurationUsageException;
import com.oracle.svm.configure.command.ConfigurationCommand;
import com.oracle.svm.enterprise.profiling.ProfilingJsonUtils;
import com.oracle.svm.enterprise.profiling.framework.Metadata;
import com.oracle.svm.enterprise.profiling.framework.PGOData;
import com.oracle.svm.enterprise.profiling.framework.PGOInstrumentationData;
import com.oracle.svm.enterprise.profiling.framework.PGOSamplingData;
import com.oracle.svm.enterprise.profiling.framework.ProfileDumper;
import com.oracle.svm.enterprise.profiling.framework.ProfilingMethod;
import com.oracle.svm.enterprise.profiling.framework.ProfilingType;
import com.oracle.svm.enterprise.profiling.framework.collection.CallingContext;
import com.oracle.svm.enterprise.profiling.framework.collection.CodePosition;
import com.oracle.svm.enterprise.profiling.loaders.ArrayBackedStorage;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Function;

import jdk.graal.compiler.nodes.ProfileData;
import jdk.graal.compiler.util.json.JsonParser;

/**
 * Generates an iprof file from perf samples, mapping native frames to Java positions with the
 * help of a source mappings file.
 */
public final class GenerateIprofFromPerf extends ConfigurationCommand {

    private static final String SOURCE_MAPPINGS_NOT_AS_EXPECTED = "Source mappings not as expected";
    private static final String PERF_DATA_NOT_AS_EXPECTED = "Perf data not as expected";
    /**
     * The "version" value in the mappings JSON must equal this string exactly, or parsing stops
     * with an IllegalArgumentException.
     */
    public static final String SOURCE_MAPPING_VERSION = "0.0.1";

    @Override
    public String getName() {
        return "generate-iprof-from-perf";
    }

    @Override
    public void apply(Iterator<String> argumentsIterator) throws IOException {
        Args args = parseArgs(argumentsIterator);
        // Mappings are read before the perf file, so a version or shape error in the JSON is
        // reported without scanning the samples.
        SourceMappingData sourceMappingData = parseSourceMappingData(args);
        PerfData perfData = parsePerfData(args);

        PGOSamplingData pgoSamplingData = decodeSamplingData(perfData, sourceMappingData);
        // Only the sampling part carries counts. The instrumentation part is a fresh
        // ArrayBackedStorage, and the metadata is built here from what parseSourceMappingData
        // collected.
        PGOData pgoData = new PGOData(sourceMappingData.metadataBuilder.build(), new PGOInstrumentationData(new ArrayBackedStorage()), pgoSamplingData, ProfileData.ProfileSource.PROFILED);
        ProfileDumper.dumpToFile(ProfileDumper.createDefault(pgoData, Function.identity(), false), args.output, false);
    }

    private static PGOSamplingData decodeSamplingData(PerfData perfData, SourceMappingData sourceMappingData) {
        PGOSamplingData pgoSamplingData = new PGOSamplingData();

        for (NativeSample sample : perfData.samples) {
            // A one-element array holds the context being built, because the lambda below can only
            // capture effectively final variables yet must replace the value.
            CallingContext[] callingContext = new CallingContext[]{CallingContext.empty()};
            // Frames are handled in block order, and each matching frame's positions are added as
            // callers of what was built so far. The first frame is therefore treated as the
            // innermost callee.
            for (NativeFrame nativeFrame : sample.frames) {
                // For each frame: find the source mapping of its unique short name, and loop
                // through the source mappings for a specific offset mapping.
                CompilationResultMapping sourceMapping = sourceMappingData.sourceMappings.get(nativeFrame.uniqueShortName);
                // A symbol with no mappings entry, or an offset outside every range, adds nothing.
                // The chain simply continues with the next frame.
                if (sourceMapping != null) {
                    for (SourceMapping mapping : sourceMapping.mappings) {
                        if (mapping.contains(nativeFrame.offset)) {
                            // This offset is in the attached mapping, thus add all its positions as
                            // a callstack.
                            mapping.callingContext.traverseFromCallee(codePosition -> {
                                callingContext[0] = CallingContext.withCaller(callingContext[0], codePosition);
                            });
                            // The first range that contains the offset wins, and later overlapping
                            // ranges in the list are never consulted.
                            break;
                        }
                    }
                }
            }
            // Ignore empty stack samples.
            if (!callingContext[0].isEmpty()) {
                pgoSamplingData.addSample(callingContext[0], 1L);
            }
        }
        return pgoSamplingData;
    }

    /**
     * Expects blocks made of a header line, then tab-indented frame lines, then a blank line.
     * Blocks must be separated by a single blank line: an extra one makes the next header be read
     * as a frame, and NativeFrame.parse throws because it lacks a leading tab.
     */
    private static PerfData parsePerfData(Args args) throws IOException {
        PerfData perfData = new PerfData(new ArrayList<>());
        try (BufferedReader bufferedReader = new BufferedReader(new FileReader(args.perf.toFile()))) {
            // The header is only used to detect the end of the file. Its content is never
            // examined.
            String readHeader = bufferedReader.readLine();
            while (readHeader != null) {
                NativeSample nativeSample = nativeSample(bufferedReader);
                // null marks a sample discarded as invalid. An empty one had no usable frames,
                // such as a header followed directly by a blank line.
                if (nativeSample != null && !nativeSample.frames.isEmpty()) { // Do not process
                                                                              // empty samples.
                    perfData.samples.add(nativeSample);
                }
                readHeader = bufferedReader.readLine();
            }
        }
        return perfData;
    }

    /**
     * Reads frame lines after a header up to and including the blank line that ends the block, so
     * the caller's next readLine returns the next header.
     */
    private static NativeSample nativeSample(BufferedReader bufferedReader) throws IOException {
        NativeSample nativeSample = new NativeSample();
        String readLine = bufferedReader.readLine();
        // A block ends with a blank line or at the end of the file.
        while (readLine != null && !readLine.isEmpty()) {
            // parse throws for a line without a leading tab, which aborts the whole run. It
            // returns null for unknown or malformed frames.
            NativeFrame nativeFrame = NativeFrame.parse(readLine);
            if (nativeFrame != null) {
                nativeSample.frames.add(nativeFrame);
            } else {
                // A null frame before any valid frame is skipped and reading goes on. After a
                // valid frame it invalidates the whole sample. For example, "[unknown]" then
                // "foo+0x10" keeps foo, while "foo+0x10" then "[unknown]" drops the block.
                if (!nativeSample.frames.isEmpty()) {
                    // This sample is not valid. Skip its remaining lines and discard it.
                    while (readLine != null && !readLine.isEmpty()) {
                        readLine = bufferedReader.readLine();
                    }
                    return null;
                }
            }
            readLine = bufferedReader.readLine();
        }
        return nativeSample;
    }

    /**
     * Types are added before methods, and the id-to-method map built from the methods is needed to
     * resolve each mapping entry's id.
     */
    private static SourceMappingData parseSourceMappingData(Args args) throws IOException {
        Object sourceMappingsJson = parseSourceMappings(args.sourceMappings);
        Object version = ProfilingJsonUtils.getValue(sourceMappingsJson, "version");
        if (!version.equals(SOURCE_MAPPING_VERSION)) {
            throw new IllegalArgumentException(SOURCE_MAPPINGS_NOT_AS_EXPECTED + ": Unexpected version, expected " +
                            SOURCE_MAPPING_VERSION + ", got " + version + ".");
        }

        Metadata.Builder metadataBuilder = new Metadata.Builder();
        Object metadataJson = ProfilingJsonUtils.getValue(sourceMappingsJson, "metadata");
        addTypesToMetadataBuilder(metadataJson, metadataBuilder);
        Map<Integer, ProfilingMethod> methods = addMethodsToMetadataBuilder(metadataJson, metadataBuilder);
        Map<String, CompilationResultMapping> sourceMappings = parseSourceMappings(sourceMappingsJson, methods);
        return new SourceMappingData(metadataBuilder, sourceMappings);
    }

    /**
     * Entries are keyed by uniqueShortName, the symbol that appears in perf frames. A repeated
     * name replaces the earlier entry in the HashMap.
     */
    private static Map<String, CompilationResultMapping> parseSourceMappings(Object sourceMappingsJson, Map<Integer, ProfilingMethod> methods) {
        Map<String, CompilationResultMapping> sourceMappings = new HashMap<>();
        for (Object sourceMappingJson : ensureList(ProfilingJsonUtils.getValue(sourceMappingsJson, "sourceMappings"))) {
            // The casts require the JSON parser to produce Integer values for these numbers. An id
            // absent from the methods map yields a null method.
            ProfilingMethod method = methods.get((Integer) ProfilingJsonUtils.getValue(sourceMappingJson, "id"));
            String uniqueShortName = ensureString(ProfilingJsonUtils.getValue(sourceMappingJson, "uniqueShortName"));
            List<?> mappingsJson = ensureList(ProfilingJsonUtils.getValue(sourceMappingJson, "mappings"));
            CompilationResultMapping sourceMapping = new CompilationResultMapping(method, uniqueShortName, new ArrayList<>());
            for (Object mappingJson : mappingsJson) {
                int start = (Integer) ProfilingJsonUtils.getValue(mappingJson, "start");
                int end = (Integer) ProfilingJsonUtils.getValue(mappingJson, "end");
                List<?> positions = ensureList(ProfilingJsonUtils.getValue(mappingJson, "positions"));

                // Positions are chained with withCaller in list order, the same way decoding
                // chains frames, so the list runs from callee to caller. For example, [{id 5, bci
                // 3}, {id 2, bci 10}] means method 5 at bci 3, called from method 2 at bci 10.
                CallingContext callingContext = CallingContext.empty();
                for (Object position : positions) {
                    int id = (Integer) ProfilingJsonUtils.getValue(position, "id");
                    int bci = (Integer) ProfilingJsonUtils.getValue(position, "bci");
                    callingContext = CallingContext.withCaller(callingContext, new CodePosition(id, bci));
                }
                // The int bounds are widened to long to match frame offsets. Per SourceMapping,
                // start is inclusive and end is exclusive.
                sourceMapping.mappings.add(new SourceMapping(start, end, callingContext));
            }
            sourceMappings.put(uniqueShortName, sourceMapping);
        }
        return sourceMappings;
    }

    private static Map<Integer, ProfilingMethod> addMethodsToMetadataBuilder(Object metadataJson, Metadata.Builder metadataBuilder) {
        List<?> methodsJson = ensureList(ProfilingJsonUtils.getValue(metadataJson, "methods"));
        Map<Integer, ProfilingMethod> methods = new HashMap<>();
        for (Object methodJson : methodsJson) {
            int id = (Integer) ProfilingJsonUtils.getValue(methodJson, "id");
            String name = ensureString(ProfilingJsonUtils.getValue(methodJson, "name"));
            // The signature is read as an int array, which is different from the other fields and
            // so goes through getPrimitiveArray.
            int[] signature = (int[]) ProfilingJsonUtils.getPrimitiveArray(methodJson, "signature", int[].class);
            ProfilingMethod profilingMethod = new ProfilingMethod(id, name, signature);
            metadataBuilder.add(profilingMethod);
            // If an id repeats, the map keeps the last method with that id, and later id lookups
            // resolve to it.
            methods.put(profilingMethod.id(), profilingMethod);
        }
        return methods;
    }

    private static void addTypesToMetadataBuilder(Object metadataJson, Metadata.Builder metadataBuilder) {
        List<?> typesJson = ensureList(ProfilingJsonUtils.getValue(metadataJson, "types"));
        for (Object typeJson : typesJson) {
            int id = (Integer) ProfilingJsonUtils.getValue(typeJson, "id");
            String name = ensureString(ProfilingJsonUtils.getValue(typeJson, "name"));
            ProfilingType profilingType = new ProfilingType(id, name);
            metadataBuilder.add(profilingType);
        }
    }

    /**
     * Keeps the builder unbuilt, so apply can call build() when assembling the PGOData.
     */
    private record SourceMappingData(Metadata.Builder metadataBuilder, Map<String, CompilationResultMapping> sourceMappings) {
    }

    /**
     * Any shape mismatch in the mappings JSON is reported with the same generic message, without
     * the offending key.
     */
    private static String ensureString(Object json) {
        if (json instanceof String) {
            return (String) json;
        }
        throw new IllegalArgumentException(SOURCE_MAPPINGS_NOT_AS_EXPECTED);
    }

    /**
     * Loads the whole JSON document into parser objects in memory, which are then walked with
     * ProfilingJsonUtils.
     */
    private static Object parseSourceMappings(Path sourceMappings) throws IOException {
        try (FileReader fileReader = new FileReader(sourceMappings.toFile())) {
            return new JsonParser(fileReader).parse();
        }
    }

    private static List<?> ensureList(Object json) {
        if (json instanceof List<?>) {
            return (List<?>) json;
        }
        throw new IllegalArgumentException(SOURCE_MAPPINGS_NOT_AS_EXPECTED);
    }

    private static Args parseArgs(Iterator<String> argumentsIterator) throws IOException {

        Path outputFilePath = null;
        Path perfFilePath = null;
        Path sourceMappingsPath = null;

        // Reading and verifying arguments
        while (argumentsIterator.hasNext()) {
            String argument = argumentsIterator.next();
            // This uses the same split rule as the merge command, so a value containing '=' is
            // rejected as badly formatted.
            String[] optionValue = argument.split("=");
            if (optionValue.length != 2) {
                throw new ConfigurationUsageException(String.format("Format is not valid: %s. Options should be in format --<option>=<value>. ", argument));
            }
            String option = optionValue[0];
            String value = optionValue[1];

            switch (option) {
                case "--perf" -> perfFilePath = getOrCreateFile(option, value);
                case "--source-mappings" -> sourceMappingsPath = getOrCreateFile(option, value);
                case "--output-file" -> outputFilePath = getOrCreateFile(option, value);
                default -> throw new ConfigurationUsageException("Unknown option: " + option);
            }
        }

        // The message prints each option's current value, and an option that was not given appears
        // as null.
        if (perfFilePath == null || sourceMappingsPath == null || outputFilePath == null) {
            throw new IllegalArgumentException("All three options are required: --perf (currently set to %s), --source-mappings (currently set to %s) and --output-file (currently set to %s)"
                            .formatted(perfFilePath, sourceMappingsPath, outputFilePath));
        }
        return new Args(perfFilePath, sourceMappingsPath, outputFilePath);
    }

    @Override
    protected String getDescription0() {
        return "Experimental feature, not for use in production.";
    }

    record Args(Path perf, Path sourceMappings, Path output) {
        /**
         * The compact constructor repeats the null checks, so an Args built anywhere other than
         * parseArgs also cannot hold a null path.
         */
        Args {
            perf = Objects.requireNonNull(perf);
            sourceMappings = Objects.requireNonNull(sourceMappings);
            output = Objects.requireNonNull(output);
        }
    }

    /**
     * A native frame of a perf sample, given as a symbol and an offset into its code.
     *
     * @param uniqueShortName the unique short name of the compilation result
     * @param offset offset in the compilation result
     */
    record NativeFrame(String uniqueShortName, long offset) {
        /**
         * Expects a tab, then whitespace-separated tokens whose second token is symbol+0xhex. For
         * example, "\t7f00 foo+0x1c (img)" gives symbol foo and offset 0x1c, which is 28.
         */
        public static NativeFrame parse(String line) {
            if (!line.startsWith("\t")) {
                throw new IllegalArgumentException(PERF_DATA_NOT_AS_EXPECTED);
            }
            // A line with fewer than two tokens makes parts[1] throw
            // ArrayIndexOutOfBoundsException.
            String[] parts = line.strip().split(" ");
            // A symbol that itself contains '+' splits into more than two pieces. With assertions
            // enabled this fails; otherwise the frame is treated as unusable.
            String[] symbolAndOffset = parts[1].split("\\+");
            if (symbolAndOffset.length != 2) {
                assert false : "Native frame format not as expected " + line;
                return null;
            }
            String uniqueShortName = symbolAndOffset[0];
            if (uniqueShortName.equals("[unknown]")) {
                // Skip unknown frames.
                return null;
            }
            // The text after the first 'x' is parsed as base 16, so the offset must be written
            // with a 0x prefix.
            long offset = Long.parseLong(symbolAndOffset[1].split("x")[1], 16);
            return new NativeFrame(uniqueShortName, offset);
        }
    }

    record NativeSample(List<NativeFrame> frames) {
        /**
         * Starts with a mutable list, so nativeSample can append frames as it reads them.
         */
        NativeSample() {
            this(new ArrayList<>());
        }
    }

    record PerfData(List<NativeSample> samples) {
    }

    /**
     * A mapping which maps a start to an end position in the generated code to a calling context.
     *
     * @param start inclusive
     * @param end exclusive
     */
    record SourceMapping(long start, long end, CallingContext callingContext) {
        /**
         * The range is half-open: with start 16 and end 32, offset 16 matches and offset 32 does
         * not, so adjacent ranges never both match.
         */
        boolean contains(long offset) {
            return start <= offset && offset < end;
        }
    }

    /**
     * A compilation result maps generated code's bodies to calling contexts through the mappings
     * field.
     *
     * @param method the compiled method
     * @param uniqueShortName a unique name for the compilation result
     * @param mappings a list of source mappings
     */
    record CompilationResultMapping(ProfilingMethod method, String uniqueShortName, List<SourceMapping> mappings) {
    }
}
