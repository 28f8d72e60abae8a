/**
 * Declares this configure module. It re-exports several native-image modules transitively to its
 * readers and privately needs the compiler, configure and enterprise modules.
 */
module org.graalvm.nativeimage.enterprise.configure {
    requires jdk.graal.compiler;
    requires transitive org.graalvm.nativeimage;
    requires transitive org.graalvm.nativeimage.base;
    requires transitive org.graalvm.nativeimage.pointsto;
    requires transitive org.graalvm.nativeimage.objectfile;
    requires org.graalvm.nativeimage.configure;
    requires transitive org.graalvm.word;
    requires com.oracle.svm.svm_enterprise;
}
