/*
 * Prints messages to standard error when their level is at least the global one, which starts at
 * INFO.
 */
package com.gluonhq.gvmbuild;

import java.util.logging.Level;

public class LoggingSupport {

    private static Level level = Level.INFO;

    public static void setLevel(Level l) {
        level = l;
    }

    public static Level getLevel() {
        return level;
    }

    public static void logDebug(String msg, Object... args) {
        log(Level.FINE, msg, args);
    }

    public static void logInfo(String msg) {
        log(Level.INFO, msg);
    }

    public static void logSevere(String msg) {
        log(Level.SEVERE, msg);
    }

    public static void logSevere(Throwable t, String msg, Object... args) {
        log(Level.SEVERE, msg, args);
        t.printStackTrace();
    }

    private static void log(Level l, String msg, Object... args) {
        // FINE is 500 and INFO 800, so logDebug prints only after setLevel(Level.FINE) or lower.
        if (l.intValue() >= level.intValue()) {
            // String.format runs only when arguments are given, so a lone "%" in a message without
            // arguments prints as it is.
            System.err.println("[" + l + "] " + (args.length == 0 ? msg : String.format(msg, args)));
        }
    }
}
