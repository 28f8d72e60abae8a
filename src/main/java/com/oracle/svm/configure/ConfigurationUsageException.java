package com.oracle.svm.configure;

/**
 * Thrown for a command line that is wrong; the tool prints its message and exits non-zero.
 */
public class ConfigurationUsageException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    /**
     * The message alone is what the user sees on standard error.
     */
    public ConfigurationUsageException(String message) {
        super(message);
    }
}
