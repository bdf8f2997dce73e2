// Stand-in for the native media engine: it carries no media; it only lets the SDK's code run in one JVM under Robolectric.
package org.webrtc;

import java.util.EnumSet;

/** Native trace settings; the stand-in has no native log to configure. */
public class Logging {
    public enum TraceLevel {
        TRACE_DEFAULT, TRACE_ALL
    }

    public enum Severity {
        LS_SENSITIVE, LS_VERBOSE, LS_INFO, LS_WARNING, LS_ERROR
    }

    /**
     * Ignored here; WebRTC turns on native tracing.
     */
    public static void enableTracing(String path, EnumSet<TraceLevel> levels, Severity severity) {
    }
}
