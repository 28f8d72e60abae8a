package com.oracle.svm.enterprise.profiling.collect;

import com.oracle.svm.enterprise.profiling.loaders.IprofContent;

/**
 * A profile as collected in one iprof file, for the detached loader.
 */
public record ProfilingCollectedProfile(IprofContent content) {
}
