/*
 * Merges several profile files into one output profile. It collects input paths from --input-dir
 * and --input-file into a set, then checks that there is at least one input and an output. With
 * --legacy=true it loads and dumps through the detached loader, applying the normalization value.
 * Otherwise it parses each file as iprof content, builds one PGOData from all of them and writes
 * it with the default dumper.
 */
package com.oracle.svm.enterprise.configure.command;

import com.oracle.svm.configure.ConfigurationUsageException;
import com.oracle.svm.configure.command.ConfigurationCommand;
import com.oracle.svm.enterprise.profiling.collect.ProfilingCollectedProfile;
import com.oracle.svm.enterprise.profiling.framework.PGOData;
import com.oracle.svm.enterprise.profiling.framework.ProfileDumper;
import com.oracle.svm.enterprise.profiling.loaders.IprofContent;
import com.oracle.svm.enterprise.profiling.loaders.ProfilingDetachedLoader;
import com.oracle.svm.enterprise.profiling.profiles.ProfilingBaseProfile;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.function.Function;

import jdk.graal.compiler.nodes.ProfileData;

/**
 * Merge PGO profiles.
 */
public final class ConfigurationMergePGOProfilesCommand extends ConfigurationCommand {

    @Override
    public String getName() {
        // The command-line name under which the tool registers and dispatches this command.
        return "merge-pgo-profiles";
    }

    @Override
    public void apply(Iterator<String> argumentsIterator) throws IOException {
        // Unset options keep these defaults: output is required, normalization is 0 and legacy
        // mode is off.
        Path outputFilePath = null;
        // A set, so a file named twice (for example by --input-file and again via --input-dir) is
        // merged only once when the Path values are equal.
        Set<Path> inputFilePaths = new HashSet<>();
        long normalizationValue = 0L;
        boolean legacy = false;

        // Reading and verifying arguments
        while (argumentsIterator.hasNext()) {
            String argument = argumentsIterator.next();
            // Splitting on every '=' means a value that itself contains '=' gives more than two
            // parts and is rejected, e.g. "--input-file=a=b".
            String[] optionValue = argument.split("=");
            if (optionValue.length != 2) {
                throw new ConfigurationUsageException(String.format("Format is not valid: %s. Options should be in format --<option>=<value>. ", argument));
            }
            String option = optionValue[0];
            String value = optionValue[1];

            switch (option) {
                case "--input-dir" -> {
                    Path inputDir = requirePath(option, value);
                    File dir = new File(inputDir.toUri());
                    // The check happens after the path is resolved, so a missing path and a
                    // regular file both fail here.
                    if (!Files.isDirectory(inputDir)) {
                        throw new ConfigurationUsageException("--input-dir expects a path to a directory, but file path is given: "
                                + inputDir + ". Please use a directory path or use --input-file to select a path to a file.");
                    }
                    // Only direct entries are listed, with no recursion. A directory with no
                    // .iprof files adds nothing, and then the empty-input check below fails.
                    File[] files = dir.listFiles();
                    assert files != null;
                    for (File inputFile : files) {
                        // The match is on the name suffix and is case-sensitive, so "x.IPROF" is
                        // skipped.
                        if (inputFile.getName().endsWith(".iprof")) {
                            inputFilePaths.add(inputFile.toPath());
                        }
                    }
                }
                case "--output-file" -> outputFilePath = getOrCreateFile(option, value);
                case "--input-file" -> {
                    Path inputFile = requirePath(option, value);
                    if (!Files.isRegularFile(inputFile)) {
                        throw new ConfigurationUsageException("Cannot find input file: " + inputFile);
                    }
                    inputFilePaths.add(inputFile);
                }
                // A non-numeric value makes parseLong throw NumberFormatException rather than a
                // usage error. This value is only passed on in legacy mode.
                case "--normalization-value" -> normalizationValue = Long.parseLong(value);
                // parseBoolean gives true only for "true" in any case. Any other text, such as
                // "yes", quietly selects the non-legacy path.
                case "--legacy" -> legacy = Boolean.parseBoolean(value);
                default -> throw new ConfigurationUsageException("Unknown option: " + option);
            }
        }

        // These checks run after every argument is read, so an unknown option is reported before a
        // missing input or output.
        if (inputFilePaths.isEmpty()) {
            throw new ConfigurationUsageException("An input file is not specified. Please specify the input file(s) using --input-file option.");
        }

        if (outputFilePath == null) {
            throw new ConfigurationUsageException("An output file is not specified. Please specify the output file using --output-file option.");
        }

        if (legacy) {
            ProfilingDetachedLoader loader = new ProfilingDetachedLoader();
            // The set is copied into a list for the loader. Its iteration order, and so the order
            // in which profiles are parsed, is not fixed.
            List<ProfilingCollectedProfile> profiles = loader.parseProfiles(new ArrayList<>(inputFilePaths));
            ProfilingBaseProfile profile = loader.loadProfile(profiles, normalizationValue, ProfileData.ProfileSource.UNKNOWN);
            // The output file is opened for writing, which truncates it, and the stream is closed
            // by try-with-resources even if dump throws.
            try (FileOutputStream stream = new FileOutputStream(outputFilePath.toFile())) {
                profile.dump(stream);
            }
        } else {
            List<IprofContent> iprofs = new ArrayList<>();
            for (Path inputPath : inputFilePaths) {
                // Each file is parsed on its own. Messages from parsing go to standard output, and
                // the empty list is passed as the last argument.
                iprofs.add(IprofContent.parseFromIprof(inputPath, System.out::println, false, Collections.emptyList()));
            }
            // All parsed contents go into a single builder, which yields the one merged profile
            // that is dumped below.
            ProfileDumper.DumpableData profile = new PGOData.Builder(iprofs).build();
            ProfileDumper.dumpToFile(ProfileDumper.createDefault(profile, Function.identity(), false), outputFilePath, false);
        }
    }

    @Override
    protected String getDescription0() {
        // The text block uses "\n" line ends, which are replaced with the platform separator so
        // the help prints correctly on every OS.
        return """
                        combine multiple profile files into a single one.
                    --input-dir=<path>
                                          reads all profiles (*.iprof) stored in <path> directory (not subdirectories).
                    --output-file=<path>
                                          specifies a file to which the merged profiles are written.
                    --input-file=<path>
                                          reads a profile (*.iprof) from given <path>.
                """.replaceAll("\n", System.lineSeparator());
    }
}
