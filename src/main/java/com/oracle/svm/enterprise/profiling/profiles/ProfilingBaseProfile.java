package com.oracle.svm.enterprise.profiling.profiles;

import com.oracle.svm.enterprise.profiling.framework.PGOData;
import com.oracle.svm.enterprise.profiling.framework.ProfileDumper;

import java.io.IOException;
import java.io.OutputStream;
import java.util.function.Function;

/**
 * A profile loaded by the detached loader.
 */
public record ProfilingBaseProfile(PGOData data) {
    /**
     * Writes the profile as an iprof.
     */
    public void dump(OutputStream stream) throws IOException {
        // Names are written as loaded, without pretty printing.
        ProfileDumper.createDefault(data, Function.identity(), false).dump(stream);
    }
}
