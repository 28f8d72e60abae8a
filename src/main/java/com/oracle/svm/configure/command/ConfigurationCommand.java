package com.oracle.svm.configure.command;

import com.oracle.svm.configure.ConfigurationUsageException;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Iterator;

/**
 * A command of the configuration tool, named by the first argument on the command line.
 */
public abstract class ConfigurationCommand {
    public abstract String getName();

    /**
     * Receives the arguments that followed the command name.
     */
    public abstract void apply(Iterator<String> argumentsIterator) throws IOException;

    /**
     * The command's name and what it does, for the help command.
     */
    public String getDescription() {
        // The help test finds a command by four spaces, its name and a line separator, so keep
        // this layout.
        return "    " + getName() + System.lineSeparator() + getDescription0();
    }

    protected abstract String getDescription0();

    /**
     * The value as an absolute, normalized path, so that two names of one file compare equal.
     */
    protected static Path requirePath(String option, String value) {
        Path path = Paths.get(value).toAbsolutePath().normalize();
        if (!Files.exists(path)) {
            throw new ConfigurationUsageException("Nothing exists at the path given for " + option + ": " + value);
        }
        return path;
    }

    /**
     * Creates any missing parent directories and an empty file, and leaves an existing file as it
     * is. The path is returned as given, neither absolute nor normalized.
     */
    protected static Path getOrCreateFile(String option, String value) throws IOException {
        Path path = Paths.get(value);
        if (!Files.exists(path)) {
            Path parent = path.toAbsolutePath().getParent();
            Files.createDirectories(parent);
            Files.createFile(path);
        }
        return path;
    }
}
