/*
 * Writes tagged messages through one java.util.logging logger, with debug, info, warn and error
 * mapped to FINE, INFO, WARNING and SEVERE. recordMetric either logs a value at once or hands it
 * to a MetricsSession. The session keeps counters and timers under its own lock and logs them as
 * one debug line when RECORD arrives.
 */
package app.connection;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Library log: one tag per line, and metrics collected per MetricsSession until RECORD writes them
 * out.
 */
public final class Log2 {
    private static final Logger LOGGER = Logger.getLogger("Log2");

    private Log2() {
    }

    public static void debug(String tag, String message, Throwable t) {
        log(Level.FINE, tag, message, t);
    }

    public static void info(String tag, String message, Throwable t) {
        log(Level.INFO, tag, message, t);
    }

    public static void warn(String tag, String message, Throwable t) {
        log(Level.WARNING, tag, message, t);
    }

    public static void error(String tag, String message, Throwable t) {
        log(Level.SEVERE, tag, message, t);
    }

    private static void log(Level level, String tag, String message, Throwable t) {
        // Checks the level first so that the tag and message are concatenated only for lines that
        // will be written.
        if (LOGGER.isLoggable(level)) {
            LOGGER.log(level, tag + ": " + message, t);
        }
    }

    public static LogMetrics.MetricsSession newMetricsSession() {
        return new LogMetrics.MetricsSession();
    }

    /**
     * Without a session the metric is written out at once.
     */
    public static void recordMetric(LogMetrics.MetricsSession session, String name, LogMetrics.MetricType type, double value) {
        if (session == null) {
            // E.g. name "hits", value 1.0 and COUNTER log "hits=1.0 (COUNTER)" at FINE.
            debug("Metrics", name + "=" + value + " (" + type + ")", null);
        } else {
            session.record(name, type, value);
        }
    }

    public static class LogMetrics {
        public enum MetricType {
            COUNTER, START_TIMER, STOP_TIMER, REMOVE_TIMER, RECORD
        }

        /**
         * Counters add up; a timer runs from START_TIMER to STOP_TIMER and is kept in
         * milliseconds; RECORD writes the collected values out and starts over.
         */
        public static class MetricsSession {
            /**
             * Insertion-ordered, so RECORD lists the metrics in the order they were first
             * recorded.
             */
            private final Map<String, Double> values = new LinkedHashMap<>();
            /**
             * System.nanoTime start of each running timer, by name.
             */
            private final Map<String, Long> timers = new HashMap<>();

            public synchronized void record(String name, MetricType type, double value) {
                switch (type) {
                    case COUNTER:
                        Double old = values.get(name);
                        // Recording 2 and then 3 under one name holds 5.0.
                        values.put(name, old == null ? value : old + value);
                        break;
                    case START_TIMER:
                        timers.put(name, System.nanoTime());
                        break;
                    case STOP_TIMER:
                        Long start = timers.remove(name);
                        if (start != null) {
                            // Nanoseconds become milliseconds: 2,500,000 ns elapsed stores 2.5. A
                            // later stop replaces the value instead of adding to it, and a stop
                            // without a start is ignored.
                            values.put(name, (System.nanoTime() - start) / 1e6);
                        }
                        break;
                    case REMOVE_TIMER:
                        // Drops a running timer without storing a value.
                        timers.remove(name);
                        break;
                    case RECORD:
                        // Nothing is logged when no value was collected; running timers survive
                        // the reset.
                        if (!values.isEmpty()) {
                            debug("Metrics", values.toString(), null);
                            values.clear();
                        }
                        break;
                }
            }
        }
    }
}
