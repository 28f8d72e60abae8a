/*
 * Stand-in for the compiler library's ProfileData, which is not fetched: only the profile source
 * is used here.
 */
package jdk.graal.compiler.nodes;

public final class ProfileData {
    public enum ProfileSource {
        UNKNOWN,
        PROFILED
    }
}
