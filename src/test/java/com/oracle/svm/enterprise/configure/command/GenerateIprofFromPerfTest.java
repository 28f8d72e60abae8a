/*
 * Tests the command that turns perf script text plus a JSON source-mappings file into an iprof
 * JSON profile, run both through the tool's main entry and directly through apply. Each case
 * writes its inputs into a JUnit temporary directory and compares the written output or the thrown
 * message.
 */
package com.oracle.svm.enterprise.configure.command;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.oracle.svm.enterprise.configure.ConfigurationEnterpriseTool;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class GenerateIprofFromPerfTest {
    /**
     * This relative path resolves against the working directory, so the tests must run from the
     * module root.
     */
    private static final Path MAPPINGS = Path.of("src/test/resources/mappings.json");

    @TempDir
    Path dir;

    /**
     * Each call overwrites perf.txt and out.iprof in the same temporary directory, so a test can
     * call this helper again without clearing earlier results.
     */
    private Path generate(String perf, Path mappings) throws IOException {
        Path perfFile = Files.writeString(dir.resolve("perf.txt"), perf);
        Path output = dir.resolve("out.iprof");
        new GenerateIprofFromPerf().apply(List.of("--perf=" + perfFile, "--source-mappings=" + mappings, "--output-file=" + output).iterator());
        return output;
    }

    @Test
    void writesTheSamplesAsCallingContexts() throws IOException {
        // No test step creates the sub directory, so this case also expects the command to write
        // into a directory that does not exist yet.
        Path output = dir.resolve("sub/out.iprof");
        ConfigurationEnterpriseTool.main(new String[]{"generate-iprof-from-perf", "--perf=src/test/resources/perf.txt", "--source-mappings=" + MAPPINGS, "--output-file=" + output});
        assertEquals("{\"source\":\"PROFILED\",\"types\":[{\"id\":0,\"name\":\"app.Main\"},{\"id\":1,\"name\":\"void\"}]," +
                        "\"methods\":[{\"id\":10,\"name\":\"main\",\"signature\":[0,1]},{\"id\":11,\"name\":\"work\",\"signature\":[0,1]}],\"instrumentation\":[]," +
                        "\"sampling\":[{\"ctx\":[[11,7],[10,5],[10,3]],\"count\":2},{\"ctx\":[[10,3]],\"count\":1},{\"ctx\":[[11,9]],\"count\":1}]}", Files.readString(output));
    }

    @Test
    void aBadFrameAfterAGoodOneDropsTheSampleAndAnUnindentedOneFails() throws IOException {
        // Samples are a header line, then tab-indented frames, ending at a blank line; the first
        // sample has an [unknown] frame after a good one and disappears, leaving only the second.
        String output = Files.readString(generate("h\n\t1 Main_main_abc+0x2 (/app)\n\t0 [unknown]+0x0 ([unknown])\n\nh\n\t1 Main_work_def+0x28 (/app)\n\n", MAPPINGS));
        assertTrue(output.endsWith("\"sampling\":[{\"ctx\":[[11,9]],\"count\":1}]}"), output);
        IllegalArgumentException e = assertThrows(IllegalArgumentException.class, () -> generate("h\n1 Main_main_abc+0x2 (/app)\n\n", MAPPINGS));
        assertEquals("Perf data not as expected", e.getMessage());
    }

    @Test
    void onlyTheExpectedVersionAndAllThreeOptionsAreAccepted() throws IOException {
        // The input is empty, so the version check must fail before any sample is read.
        Path mappings = Files.writeString(dir.resolve("mappings.json"), Files.readString(MAPPINGS).replace("0.0.1", "0.0.2"));
        IllegalArgumentException e = assertThrows(IllegalArgumentException.class, () -> generate("", mappings));
        assertTrue(e.getMessage().contains("Unexpected version, expected 0.0.1, got 0.0.2."), e.getMessage());
        e = assertThrows(IllegalArgumentException.class, () -> new GenerateIprofFromPerf().apply(List.of("--perf=" + MAPPINGS).iterator()));
        assertTrue(e.getMessage().startsWith("All three options are required"), e.getMessage());
    }
}
