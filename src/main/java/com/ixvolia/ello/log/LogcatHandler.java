/*
 * Routes java.util.logging records to logcat. publish picks the tag from the record's first
 * parameter and the logcat priority from its level, then writes the formatted text. Failures
 * inside publish go to the error manager instead of the caller.
 */
package com.ixvolia.ello.log;

import android.util.Log;

import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;

/**
 * java.util.logging handler that writes each record to logcat, formatted by {@link LogcatFormatter}.
 * Parameter 0 of a record is its tag.
 */
public class LogcatHandler extends Handler {

  public LogcatHandler() {
    setFormatter(new LogcatFormatter());
    setErrorManager(new LogErrorHandler());
  }

  @Override
  public void publish(LogRecord r) {
    if (!isLoggable(r)) {
      return;
    }
    try {
      Object[] params = r.getParameters();
      // Without parameters the tag falls back to "SmartChat".
      String tag = params != null && params.length > 0 ? String.valueOf(params[0]) : "SmartChat";
      Log.println(priority(r.getLevel()), tag, getFormatter().format(r));
    } catch (RuntimeException e) {
      reportError(null, e, java.util.logging.ErrorManager.FORMAT_FAILURE);
    }
  }

  /**
   * Thresholds follow the standard level values: SEVERE 1000 gives ERROR, WARNING 900 gives WARN,
   * INFO 800 gives INFO, CONFIG 700 gives DEBUG, and FINE 500 or lower gives VERBOSE.
   */
  static int priority(Level level) {
    int v = level.intValue();
    return v >= 1000 ? Log.ERROR : v >= 900 ? Log.WARN : v >= 800 ? Log.INFO : v >= 700 ? Log.DEBUG : Log.VERBOSE;
  }

  /**
   * Each record is written at once in publish, so there is nothing to flush or close.
   */
  @Override
  public void flush() {
  }

  @Override
  public void close() {
  }
}
