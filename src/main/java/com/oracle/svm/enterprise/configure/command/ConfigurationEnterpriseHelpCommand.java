/*
 * Implements the help command: ignoring its arguments, it prints a fixed usage line and a heading,
 * then each registered command's description in registration order, which is an indented name line
 * followed by that command's detail text.
 */
package com.oracle.svm.enterprise.configure.command;

import com.oracle.svm.configure.ConfigurationTool;
import com.oracle.svm.configure.command.ConfigurationCommand;

import java.util.Iterator;

/**
 * Prints the usage and the description of every registered command.
 */
public final class ConfigurationEnterpriseHelpCommand extends ConfigurationCommand {

    @Override
    public String getName() {
        return "help";
    }

    @Override
    public void apply(Iterator<String> argumentsIterator) {
        System.out.println("Usage: java -jar enterprise-configure.jar <command> [--<option>=<value> ...]");
        System.out.println("Commands:");
        for (ConfigurationCommand command : ConfigurationTool.getCommands()) {
            System.out.println(command.getDescription());
        }
    }

    @Override
    protected String getDescription0() {
        // Indented deeper than the name line that getDescription puts before it.
        return "        prints this help message.";
    }
}
