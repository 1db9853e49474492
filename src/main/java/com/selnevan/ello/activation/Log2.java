/*
 * Routes every static logging call to one java.util.logging logger whose only handler is a
 * LogcatHandler, with the tag carried as the record's parameter. setLogLevel is the single place
 * that turns an app level from 0 to 3 into the info, debug and verbose flags and the logger's
 * threshold; write then filters on the master switch and that threshold. The nested subclasses and
 * the many aliases add no behaviour, each alias forwarding to one of the five base levels.
 * sendLogEmail stands apart: it dumps logcat and hands it to a mail app.
 */
package com.selnevan.ello.activation;

import com.ixvolia.ello.log.LogcatHandler;

import java.util.logging.Level;
import java.util.logging.LogRecord;

/**
 * The app's logger: static calls with a tag, written through java.util.logging to logcat.
 * The code also reaches it as Log2.Logger2, Log2.Logger and Log2.AppLogger.
 */
public class Log2 {

    /**
     * App levels in ascending verbosity; setLogLevel clamps any int into 0 to 3.
     */
    public static final int LEVEL_RELEASE = 0;
    public static final int LEVEL_DETAILED = 1;
    public static final int LEVEL_DEBUG = 2;
    public static final int LEVEL_VERBOSE = 3;
    public static final int releaseLevel = LEVEL_RELEASE;
    public static final int debugLevel = LEVEL_DEBUG;
    public static final int DEBUG = LEVEL_DEBUG;
    public static final int LOG_LEVEL_DEBUG = LEVEL_DEBUG;

    /**
     * Master switch that write checks before the level; setLogLevel never changes errorEnabled or
     * warnEnabled.
     */
    public static boolean LOG_ENABLED = true;
    public static boolean errorEnabled = true;
    public static boolean warnEnabled = true;
    public static boolean infoEnabled = true;
    public static boolean debugEnabled = true;
    public static boolean verboseEnabled = false;

    /**
     * Logger shared by every call; its level, not the enabled flags, decides what write lets
     * through.
     */
    private static final java.util.logging.Logger LOGGER = java.util.logging.Logger.getLogger("SmartChat");
    private static int level;

    static {
        // Records reach only the LogcatHandler added next, not the handlers of parent loggers.
        LOGGER.setUseParentHandlers(false);
        LOGGER.addHandler(new LogcatHandler());
        // Runs on first use of the class, so logging works at DEBUG before initialize(int) applies
        // a configured level.
        setLogLevel(LEVEL_DEBUG);
    }

    /**
     * Empty subclasses; the static members are reached through them unchanged.
     */
    public static class Logger2 extends Log2 {
    }

    public static class Logger extends Log2 {
    }

    public static class AppLog extends Log2 {
    }

    public static class AppLogger extends Log2 {
    }

    public static int getLogLevel() {
        return level;
    }

    /** Turns logging on at process start, before the configured level is known. */
    public static void initialize(android.content.Context context) {
        // Sets only the master switch; the level from the static block stays.
        LOG_ENABLED = true;
    }

    /**
     * Sends this process's log (logcat) by e-mail through the user's mail app. A null address
     * leaves the recipient to the user; a null subject uses "Logs". Without a mail app a toast
     * says so.
     */
    public static void sendLogEmail(final android.content.Context context, String address, String subject) {
        StringBuilder log = new StringBuilder();
        try {
            // -d dumps the current buffer and exits, so the read loop ends; the whole dump is read
            // into memory on the calling thread.
            Process process = Runtime.getRuntime().exec(new String[] {"logcat", "-d", "-v", "time"});
            java.io.BufferedReader reader = new java.io.BufferedReader(new java.io.InputStreamReader(process.getInputStream()));
            String line;
            while ((line = reader.readLine()) != null) {
                log.append(line).append('\n');
            }
            reader.close();
        } catch (java.io.IOException e) {
            // A read failure is logged and the e-mail still goes out with whatever text was
            // collected, possibly none.
            error("SmartChat:Log2", "Reading the log failed", e);
        }
        android.content.Intent intent = new android.content.Intent(android.content.Intent.ACTION_SEND);
        intent.setType("message/rfc822");
        if (address != null) {
            intent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] {address});
        }
        intent.putExtra(android.content.Intent.EXTRA_SUBJECT, subject != null ? subject : "Logs");
        intent.putExtra(android.content.Intent.EXTRA_TEXT, log.toString());
        // Required when the context is not an Activity.
        intent.addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK);
        // Checking first avoids the ActivityNotFoundException that startActivity throws when no
        // app handles the intent.
        if (intent.resolveActivity(context.getPackageManager()) != null) {
            context.startActivity(intent);
        } else {
            // Posted to the main looper so the toast can be shown even when this method runs on a
            // background thread.
            new android.os.Handler(android.os.Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    android.widget.Toast.makeText(context, com.rbbn.wfc.R.string.no_gmail_clients_installed,
                            android.widget.Toast.LENGTH_LONG).show();
                }
            });
        }
    }

    /** Applies the configured log level. */
    public static void initialize(int configuredLevel) {
        setLogLevel(configuredLevel);
    }

    public static int getLevel() {
        return level;
    }

    public static void setLogLevel(int newLevel) {
        // Clamped to 0..3: 7 becomes 3, -2 becomes 0.
        level = Math.max(LEVEL_RELEASE, Math.min(LEVEL_VERBOSE, newLevel));
        infoEnabled = level >= LEVEL_DETAILED;
        debugEnabled = level >= LEVEL_DEBUG;
        verboseEnabled = level >= LEVEL_VERBOSE;
        // VERBOSE maps to FINE, DEBUG to CONFIG, DETAILED to INFO and RELEASE to WARNING, so at
        // release level only warn and error calls reach logcat.
        LOGGER.setLevel(verboseEnabled ? Level.FINE : debugEnabled ? Level.CONFIG : infoEnabled ? Level.INFO : Level.WARNING);
    }

    /** Switches between the release and the debug level. */
    public static void toggleLogLevel() {
        // DEBUG or VERBOSE goes to RELEASE; RELEASE or DETAILED goes to DEBUG.
        setLogLevel(level >= LEVEL_DEBUG ? LEVEL_RELEASE : LEVEL_DEBUG);
    }

    public static boolean isDebugEnabled() {
        return debugEnabled;
    }

    private static void write(Level l, String tag, Object msg, Throwable t) {
        // isLoggable applies the threshold from setLogLevel; the info, debug and verbose flags are
        // not consulted here.
        if (!LOG_ENABLED || !LOGGER.isLoggable(l)) {
            return;
        }
        LogRecord r = new LogRecord(l, String.valueOf(msg));
        // The tag rides as the record's first parameter; msg goes through String.valueOf, so null
        // becomes "null".
        r.setParameters(new Object[] {tag});
        r.setThrown(t);
        r.setLoggerName(LOGGER.getName());
        LOGGER.log(r);
    }

    /**
     * Alias groups map onto one level each: error SEVERE, warn WARNING, info INFO, debug CONFIG,
     * verbose FINE.
     */
    public static void error(String tag, Object msg) { write(Level.SEVERE, tag, msg, null); }
    public static void error(String tag, Object msg, Throwable t) { write(Level.SEVERE, tag, msg, t); }
    public static void e(String tag, Object msg) { error(tag, msg); }
    public static void e(String tag, Object msg, Throwable t) { error(tag, msg, t); }
    public static void ERROR(String tag, Object msg) { error(tag, msg); }
    public static void severe(String tag, Object msg) { error(tag, msg); }
    public static void exception(String tag, Object msg, Throwable t) { error(tag, msg, t); }

    public static void warn(String tag, Object msg) { write(Level.WARNING, tag, msg, null); }
    public static void warn(String tag, Object msg, Throwable t) { write(Level.WARNING, tag, msg, t); }
    public static void warning(String tag, Object msg) { warn(tag, msg); }
    public static void w(String tag, Object msg) { warn(tag, msg); }
    public static void WARN(String tag, Object msg) { warn(tag, msg); }

    public static void info(String tag, Object msg) { write(Level.INFO, tag, msg, null); }
    public static void info(String tag, Object msg, Throwable t) { write(Level.INFO, tag, msg, t); }
    public static void i(String tag, Object msg) { info(tag, msg); }
    public static void i(String tag, Object msg, Throwable t) { info(tag, msg, t); }
    public static void INFO(String tag, Object msg) { info(tag, msg); }
    public static void logInfo(String tag, Object msg) { info(tag, msg); }
    public static void log(String tag, Object msg) { info(tag, msg); }

    public static void debug(String tag, Object msg) { write(Level.CONFIG, tag, msg, null); }
    public static void debug(String tag, Object msg, Throwable t) { write(Level.CONFIG, tag, msg, t); }
    public static void d(String tag, Object msg) { debug(tag, msg); }
    public static void d(String tag, Object msg, Throwable t) { debug(tag, msg, t); }
    public static void DEBUG(String tag, Object msg) { debug(tag, msg); }
    public static void logDebug(String tag, Object msg) { debug(tag, msg); }
    public static void debugException(String tag, Object msg, Throwable t) { debug(tag, msg, t); }

    public static void verbose(String tag, Object msg) { write(Level.FINE, tag, msg, null); }
    public static void trace(String tag, Object msg) { verbose(tag, msg); }
}
