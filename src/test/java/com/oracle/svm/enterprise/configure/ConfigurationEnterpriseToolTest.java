/*
 * Tests the enterprise tool's entry point. Help output is captured by swapping System.out and must
 * start with the usage line and list help, merge-pgo-profiles and generate-iprof-from-perf in that
 * order. Usage errors run the tool in a child JVM, since main exits the process on them.
 */
package com.oracle.svm.enterprise.configure;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;

class ConfigurationEnterpriseToolTest {

    @Test
    void helpListsTheRegisteredCommandsInOrder() {
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true));
        try {
            ConfigurationEnterpriseTool.main(new String[]{"help"});
        } finally {
            // Restored in finally so a failing main cannot leave later tests writing into the
            // buffer.
            System.setOut(out);
        }
        String help = printed.toString();
        assertTrue(help.startsWith("Usage: "), help);
        int helpAt = help.indexOf("    help" + System.lineSeparator());
        int mergeAt = help.indexOf("    merge-pgo-profiles" + System.lineSeparator());
        int perfAt = help.indexOf("    generate-iprof-from-perf" + System.lineSeparator());
        // helpAt must exceed 0 because the usage line comes first; a missing command's index of -1
        // breaks the chain.
        assertTrue(0 < helpAt && helpAt < mergeAt && mergeAt < perfAt, help);
        assertTrue(help.contains("combine multiple profile files into a single one."), help);
    }

    @Test
    void noCommandOrAnUnknownOneIsAUsageError() throws IOException, InterruptedException {
        assertUsageError("No command given.");
        assertUsageError("Unknown command: bogus.", "bogus");
    }

    private static void assertUsageError(String message, String... args) throws IOException, InterruptedException {
        ProcessBuilder builder = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(), "-cp", System.getProperty("java.class.path"),
                        ConfigurationEnterpriseTool.class.getName());
        builder.command().addAll(List.of(args));
        Process process = builder.start();
        // Standard error is read to its end before waitFor, so a full pipe cannot stall the child.
        String error = new String(process.getErrorStream().readAllBytes());
        assertEquals(1, process.waitFor());
        assertTrue(error.startsWith(message), error);
    }
}
