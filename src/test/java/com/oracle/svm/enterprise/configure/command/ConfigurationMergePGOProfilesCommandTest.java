/*
 * Tests the merge-pgo-profiles command. Most cases run it through the tool's main into a temporary
 * m.iprof and compare a name-keyed view of the output, so the ids the merge picked do not matter.
 * The inputs a.iprof and b.iprof sit in the resources profiles directory. One case builds c.iprof
 * inline to check skipped entries and source merging directly on IprofContent and PGOData.Builder,
 * and wrong command lines are checked by calling apply.
 */
package com.oracle.svm.enterprise.configure.command;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.oracle.svm.configure.ConfigurationUsageException;
import com.oracle.svm.enterprise.configure.ConfigurationEnterpriseTool;
import com.oracle.svm.enterprise.profiling.framework.PGOData;
import com.oracle.svm.enterprise.profiling.loaders.IprofContent;

import java.io.IOException;
import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import jdk.graal.compiler.util.json.JsonParser;

class ConfigurationMergePGOProfilesCommandTest {
    /**
     * Relative, so it resolves against the working directory the tests run in.
     */
    private static final String PROFILES = "src/test/resources/profiles";

    @TempDir
    Path dir;

    /**
     * The iprof's source and counts, keyed by their contexts written with method names, callee
     * first, so that the ids a merge chose do not matter.
     */
    private static Map<String, Object> byName(Path iprof) throws IOException {
        Map<?, ?> json;
        try (Reader reader = Files.newBufferedReader(iprof)) {
            json = (Map<?, ?>) new JsonParser(reader).parse();
        }
        // Maps each method id to its name; duplicate ids make toMap throw.
        Map<Object, Object> names = ((List<?>) json.get("methods")).stream().map(m -> (Map<?, ?>) m).collect(Collectors.toMap(m -> m.get("id"), m -> m.get("name")));
        Map<String, Object> view = new TreeMap<>(Map.of("source", json.get("source")));
        for (String kind : List.of("instrumentation", "sampling")) {
            for (Object entry : (List<?>) json.get(kind)) {
                Map<?, ?> e = (Map<?, ?>) entry;
                // Positions become name@bci joined callee first by <, e.g. work@7<run@3, and each
                // key is prefixed with its kind.
                String context = ((List<?>) e.get("ctx")).stream().map(p -> names.get(((List<?>) p).get(0)) + "@" + ((List<?>) p).get(1)).collect(Collectors.joining("<"));
                // Instrumentation entries carry a counts list, sampling entries a single count.
                view.put(kind + " " + context, e.containsKey("counts") ? e.get("counts") : e.get("count"));
            }
        }
        return view;
    }

    private Map<String, Object> merge(String... args) throws IOException {
        Path output = dir.resolve("m.iprof");
        // The output option comes first, then the test's options in the given order.
        String[] command = Stream.concat(Stream.of("merge-pgo-profiles", "--output-file=" + output), Stream.of(args)).toArray(String[]::new);
        ConfigurationEnterpriseTool.main(command);
        return byName(output);
    }

    /**
     * One context per key: run@3 holds the counters, and three contexts hold samples.
     */
    private static Map<String, Object> expected(String source, List<Integer> counters, int workInRun, int run, int idle) {
        return new TreeMap<>(Map.of("source", source, "instrumentation run@3", counters, "sampling work@7<run@3", workInRun, "sampling run@3", run, "sampling idle@0", idle));
    }

    @Test
    void mergesTypesAndMethodsByNameAndSumsTheCounts() throws IOException {
        Map<String, Object> merged = expected("PROFILED", List.of(6, 2), 5, 4, 1);
        assertEquals(merged, merge("--input-file=" + PROFILES + "/a.iprof", "--input-file=" + PROFILES + "/b.iprof"));
        // a.iprof, given both inside the directory and by name, is expected to count once, since
        // the result must equal the a plus b merge.
        assertEquals(merged, merge("--input-dir=" + PROFILES, "--input-file=" + PROFILES + "/a.iprof"));
    }

    @Test
    void legacyWritesTheSameMergeWithAnUnknownSource() throws IOException {
        // The directory alone yields the a plus b counts; legacy mode only changes the source to
        // UNKNOWN.
        assertEquals(expected("UNKNOWN", List.of(6, 2), 5, 4, 1), merge("--legacy=true", "--input-dir=" + PROFILES));
    }

    @Test
    void legacyNormalizationScalesEachProfileToItsLargestCountBeforeTheSum() throws IOException {
        // Each profile is scaled so its largest count is 100 before the sums, so every expected
        // value is a sum of rounded scaled counts.
        assertEquals(expected("UNKNOWN", List.of(133, 53), 140, 80, 33), merge("--legacy=true", "--normalization-value=100", "--input-dir=" + PROFILES));
    }

    @Test
    void undeclaredMethodsAreSkippedAndDifferingSourcesGiveUnknown() throws IOException {
        // c declares only method 0, run with an empty signature; its counter entry is kept, and
        // its sampling entry, naming method 4, is skipped.
        Path c = Files.writeString(dir.resolve("c.iprof"), "{\"source\": \"UNKNOWN\", \"types\": [], \"methods\": [{\"id\": 0, \"name\": \"run\", \"signature\": []}]," +
                        " \"instrumentation\": [{\"ctx\": [[0, 3]], \"counts\": [1, 1]}], \"sampling\": [{\"ctx\": [[0, 1], [4, 2]], \"count\": 9}]}");
        List<String> messages = new ArrayList<>();
        IprofContent content = IprofContent.parseFromIprof(c, messages::add, false, Collections.emptyList());
        assertEquals(List.of("Skipped a sampling entry of " + c + ": method id 4 is not declared."), messages);
        IprofContent a = IprofContent.parseFromIprof(Path.of(PROFILES, "a.iprof"), messages::add, false, Collections.emptyList());
        PGOData merged = new PGOData.Builder(List.of(a, content)).build();
        // c's UNKNOWN makes the merge UNKNOWN whatever a's source is: a match keeps it, a mismatch
        // yields it.
        assertEquals("UNKNOWN", merged.source().name());
        // run() with no signature is another method than run(app.Main, void), so a's counters stay.
        assertEquals(List.of("run", "work", "run"), merged.metadata().methods().stream().map(m -> m.name()).toList());
        // c's kept counter sits under the third method id, beside a's; c's only sampling entry was
        // skipped, so both sampled contexts are a's.
        assertEquals(2, merged.instrumentationData().storage().counters().size());
        assertEquals(2, merged.samplingData().samples().size());
    }

    @Test
    void rejectsAWrongCommandLine() {
        String a = "--input-file=" + PROFILES + "/a.iprof";
        String out = "--output-file=" + dir.resolve("m.iprof");
        assertUsageError("An input file is not specified.", out);
        assertUsageError("An output file is not specified.", a);
        assertUsageError("--input-dir expects a path to a directory", "--input-dir=" + PROFILES + "/a.iprof", out);
        assertUsageError("Unknown option: --input", "--input=x", out);
        // An option without =value fails, even one that looks like a flag.
        assertUsageError("Format is not valid: --legacy.", "--legacy", a, out);
    }

    private static void assertUsageError(String message, String... args) {
        // apply is called directly because main would catch the exception and exit the JVM.
        ConfigurationUsageException e = assertThrows(ConfigurationUsageException.class, () -> new ConfigurationMergePGOProfilesCommand().apply(List.of(args).iterator()));
        // Only the start of the message is compared, so text following it is not checked.
        assertEquals(message, e.getMessage().substring(0, message.length()));
    }
}
