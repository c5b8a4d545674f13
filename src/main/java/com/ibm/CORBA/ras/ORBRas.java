/*
 * Holds the ORB's trace switch and one static TrcLogger that wraps a java.util.logging logger.
 * Static initialisers run in text order, so isTrcLogging is read before the static block checks
 * it; when the com.ibm.CORBA.Debug property is true at class load, that block sends every level to
 * a console handler. Each TrcLogger method picks a level and passes to log, which formats the
 * record only if the logger accepts that level. Callers such as ORB test isTrcLogging before
 * calling, so texts are not joined while tracing is off.
 */
package com.ibm.CORBA.ras;

import java.util.logging.Level;
import java.util.logging.Logger;

/** The trace switch (system property com.ibm.CORBA.Debug) and the java.util.logging logger "com.ibm.CORBA". */
public class ORBRas {
    /**
     * Public and not final, so code can switch tracing at run time; the console setup in the
     * static block happens only if it is true when the class loads.
     */
    public static boolean isTrcLogging = Boolean.getBoolean("com.ibm.CORBA.Debug");
    public static final TrcLogger orbTrcLogger = new TrcLogger(Logger.getLogger("com.ibm.CORBA"));

    static {
        if (isTrcLogging) { // the trace goes to the console, every level
            java.util.logging.Handler console = new java.util.logging.ConsoleHandler();
            console.setLevel(Level.ALL);
            orbTrcLogger.logger.setLevel(Level.ALL);
            orbTrcLogger.logger.addHandler(console);
            // Records then go only to the console handler added here, not also to the handlers of
            // parent loggers.
            orbTrcLogger.logger.setUseParentHandlers(false);
        }
    }

    /**
     * Entry and exit records go at FINER, trace records at FINE, and exception records at FINE or
     * FINEST.
     */
    public static class TrcLogger {
        final Logger logger;

        TrcLogger(Logger logger) {
            this.logger = logger;
        }

        /**
         * A String source is used as the class name as it stands; any other object gives its
         * runtime class name, and a null source throws NullPointerException.
         */
        private static String name(Object source) {
            return source instanceof String ? (String)source : source.getClass().getName();
        }

        /**
         * The type is shown in hex in brackets before the text, so a type of 4112 gives "[1010]
         * ENTRY"; nothing is formatted when the logger drops the level.
         */
        private void log(Level level, long type, Object source, String method, String text, Throwable t) {
            if (this.logger.isLoggable(level)) {
                this.logger.logp(level, name(source), method, "[" + Long.toHexString(type) + "] " + text, t);
            }
        }

        public void entry(long type, Object source, String method) {
            log(Level.FINER, type, source, method, "ENTRY", null);
        }

        public void entry(long type, Object source, String method, Object arg) {
            log(Level.FINER, type, source, method, "ENTRY " + arg, null);
        }

        public void entry(long type, Object source, String method, Object arg1, Object arg2) {
            log(Level.FINER, type, source, method, "ENTRY " + arg1 + " " + arg2, null);
        }

        public void exit(long type, Object source, String method) {
            log(Level.FINER, type, source, method, "RETURN", null);
        }

        public void exit(long type, Object source, String method, Object result) {
            log(Level.FINER, type, source, method, "RETURN " + result, null);
        }

        public void exception(long type, Object source, String method, Exception e) {
            // With tracing on, exceptions log at FINE like other traces; otherwise at FINEST,
            // which only a logger set to FINEST or ALL records.
            log(isTrcLogging ? Level.FINE : Level.FINEST, type, source, method, String.valueOf(e), e);
        }

        public void trace(long type, Object source, String method, String text) {
            log(Level.FINE, type, source, method, text, null);
        }

        public void trace(long type, Object source, String method, String text, Throwable t) {
            log(Level.FINE, type, source, method, text, t);
        }

        /**
         * The multi-text overloads join their texts with single spaces before logging at FINE.
         */
        public void trace(long type, Object source, String method, String text1, String text2) {
            log(Level.FINE, type, source, method, text1 + " " + text2, null);
        }

        public void trace(long type, Object source, String method, String text1, String text2, String text3) {
            log(Level.FINE, type, source, method, text1 + " " + text2 + " " + text3, null);
        }
    }
}
