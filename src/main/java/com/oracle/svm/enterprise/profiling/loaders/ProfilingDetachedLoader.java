/*
 * Reads each path leniently into a collected profile; loadProfile then optionally rescales each
 * profile on its own, merges them all with PGOData.Builder and stamps the result with the caller's
 * source.
 */
package com.oracle.svm.enterprise.profiling.loaders;

import com.oracle.svm.enterprise.profiling.collect.ProfilingCollectedProfile;
import com.oracle.svm.enterprise.profiling.framework.PGOData;
import com.oracle.svm.enterprise.profiling.framework.PGOInstrumentationData;
import com.oracle.svm.enterprise.profiling.framework.PGOSamplingData;
import com.oracle.svm.enterprise.profiling.profiles.ProfilingBaseProfile;

import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.function.LongUnaryOperator;
import java.util.stream.LongStream;

import jdk.graal.compiler.nodes.ProfileData;

/**
 * Loads iprof files apart from a running image: one collected profile per file, merged into one
 * profile of a given source.
 */
public final class ProfilingDetachedLoader {

    public List<ProfilingCollectedProfile> parseProfiles(List<Path> paths) throws IOException {
        List<ProfilingCollectedProfile> profiles = new ArrayList<>();
        for (Path path : paths) {
            // Skip messages go to standard output, no method is excluded, and one unreadable file
            // ends the whole call with its exception.
            profiles.add(new ProfilingCollectedProfile(IprofContent.parseFromIprof(path, System.out::println, false, Collections.emptyList())));
        }
        return profiles;
    }

    /**
     * Merges the profiles. When the normalization value is not 0, each profile's counts are first
     * scaled so that its largest count equals the normalization value, rounded to whole counts.
     */
    public ProfilingBaseProfile loadProfile(List<ProfilingCollectedProfile> profiles, long normalizationValue, ProfileData.ProfileSource source) {
        List<IprofContent> contents = new ArrayList<>();
        for (ProfilingCollectedProfile profile : profiles) {
            contents.add(normalizationValue == 0 ? profile.content() : normalize(profile.content().data(), normalizationValue));
        }
        PGOData merged = new PGOData.Builder(contents).build();
        // The given source replaces the merged one, so it can be UNKNOWN even when every file
        // agrees.
        return new ProfilingBaseProfile(new PGOData(merged.metadata(), merged.instrumentationData(), merged.samplingData(), source));
    }

    private static IprofContent normalize(PGOData data, long normalizationValue) {
        // The largest value over one profile's sample counts and counter values; a profile with
        // none uses 1.
        long largest = LongStream.concat(data.samplingData().samples().values().stream().mapToLong(Long::longValue),
                        data.instrumentationData().storage().counters().values().stream().flatMapToLong(Arrays::stream)).max().orElse(1);
        // E.g. with largest 15 and value 100, count 4 becomes round(26.67) = 27 and 15 becomes
        // 100. If largest is 0, every count is 0, and 0.0 / 0 is NaN, which rounds to 0.
        LongUnaryOperator scale = count -> Math.round((double) count * normalizationValue / largest);
        ArrayBackedStorage storage = new ArrayBackedStorage();
        data.instrumentationData().storage().counters().forEach((context, counts) -> storage.add(context, Arrays.stream(counts).map(scale).toArray()));
        PGOSamplingData sampling = new PGOSamplingData();
        data.samplingData().samples().forEach((context, count) -> sampling.addSample(context, scale.applyAsLong(count)));
        // Metadata and source pass through, so ids stay the file's own for the later merge.
        return new IprofContent(new PGOData(data.metadata(), new PGOInstrumentationData(storage), sampling, data.source()));
    }
}
