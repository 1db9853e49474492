/*
 * Formats log records as logcat-style lines: timestamp, process id, thread id, level letter, tag
 * and message.
 */
package com.ixvolia.ello.log;

import android.util.Log;

import java.util.Locale;
import java.util.logging.Level;
import java.util.logging.LogRecord;

/**
 * Formatter that renders log records in the logcat style.
 */
class LogcatFormatter extends BaseLogFormatter {

  @Override
  public String format(LogRecord r) {
    if (r.getLevel().intValue() == Level.FINEST.intValue()) {
      // Message content only
      return r.getMessage() + "\n";
    }
    if (r.getThrown() == null) {
      // The tag is the record's first parameter, so each record must carry a non-empty parameters
      // array. An INFO record (800), for instance, prints as I.
      return String.format(Locale.US,
          "%1$tm-%1$td %1$tT.%1$tL %2$5d-%3$-5d %4$s/%5$s: %6$s%n",
          r.getMillis(), pid, r.getThreadID(), toLevelLetter(r.getLevel()),
          r.getParameters()[0], r.getMessage());
    }
    // Same layout, followed on the next line by the stack trace.
    return String.format(Locale.US,
        "%1$tm-%1$td %1$tT.%1$tL %2$5d-%3$-5d %4$s/%5$s: %6$s%n%7$s",
        r.getMillis(), pid, r.getThreadID(), toLevelLetter(r.getLevel()),
        r.getParameters()[0], r.getMessage(), Log.getStackTraceString(r.getThrown()));
  }
}
