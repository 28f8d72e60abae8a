/*
 * Adds three more commands to the command map inherited from the base tool, then runs the base
 * tool's entry point to dispatch on the arguments. The static block runs when the class is
 * initialized, so the commands are in the map before dispatch. Each is stored under its own
 * getName(), and a put with an existing name replaces that entry.
 */
package com.oracle.svm.enterprise.configure;

import com.oracle.svm.configure.ConfigurationTool;
import com.oracle.svm.configure.command.ConfigurationCommand;
import com.oracle.svm.enterprise.configure.command.ConfigurationEnterpriseHelpCommand;
import com.oracle.svm.enterprise.configure.command.ConfigurationMergePGOProfilesCommand;
import com.oracle.svm.enterprise.configure.command.GenerateIprofFromPerf;

/**
 * Main entry point for enterprise native-image-configure functionality.
 */
public final class ConfigurationEnterpriseTool extends ConfigurationTool {
    static {
        final ConfigurationCommand helpCommand = new ConfigurationEnterpriseHelpCommand();
        final ConfigurationCommand mergePGOProfilesCommand = new ConfigurationMergePGOProfilesCommand();
        final GenerateIprofFromPerf generateIprofFromPerf = new GenerateIprofFromPerf();
        commands.put(helpCommand.getName(), helpCommand);
        commands.put(mergePGOProfilesCommand.getName(), mergePGOProfilesCommand);
        commands.put(generateIprofFromPerf.getName(), generateIprofFromPerf);
    }

    public static void main(String[] args) {
        // Calling main on this class runs the static block first, so the base dispatcher can find
        // the three commands added here.
        ConfigurationTool.main(args);
    }
}
