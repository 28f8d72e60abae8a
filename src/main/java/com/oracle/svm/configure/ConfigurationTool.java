/*
 * Picks a command by the first argument from a static name-to-command map and passes it the
 * remaining arguments as an iterator. A missing or unknown name, or a usage or I/O failure from
 * the command, prints just the message to standard error and exits with status 1, while other
 * exceptions leave main uncaught.
 */
package com.oracle.svm.configure;

import com.oracle.svm.configure.command.ConfigurationCommand;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Dispatches the first argument to the command of that name, handing it the remaining arguments.
 */
public class ConfigurationTool {
    /**
     * The commands by name, in registration order.
     */
    protected static final Map<String, ConfigurationCommand> commands = new LinkedHashMap<>();

    public static Collection<ConfigurationCommand> getCommands() {
        return Collections.unmodifiableCollection(commands.values());
    }

    public static void main(String[] args) {
        try {
            if (args.length == 0) {
                throw new ConfigurationUsageException("No command given. Use the help command to list the commands.");
            }
            ConfigurationCommand command = commands.get(args[0]);
            if (command == null) {
                throw new ConfigurationUsageException("Unknown command: " + args[0] + ". Use the help command to list the commands.");
            }
            // With only a name given, the command gets an empty iterator.
            command.apply(Arrays.asList(args).subList(1, args.length).iterator());
        } catch (ConfigurationUsageException | IOException e) {
            System.err.println(e.getMessage());
            System.exit(1);
        }
    }
}
