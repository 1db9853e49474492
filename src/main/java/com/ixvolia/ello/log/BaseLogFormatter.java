package com.ixvolia.ello.log;

import android.os.Process;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.logging.Formatter;
import java.util.logging.Level;

/*
 * This is just a convenience superclass to share some things among formatters.
 */
public abstract class BaseLogFormatter extends Formatter {

  protected static final int pid = Process.myPid();

  static {
    new SimpleDateFormat("MM-dd HH:mm:ss.SSS", Locale.US);
    new Date();
  }

  /**
   * Maps a {@link Level} instance to the closest match of the log levels supported by the system.
   */
  protected static String toLevelLetter(Level level) {
    // java.util.logging values: SEVERE 1000 gives "E", WARNING 900 "W", INFO 800 "I", CONFIG 700
    // "D", and FINE (500) and below "V".
    int levelValue = level.intValue();
    String letter;
    if (levelValue >= 1000) {
      letter = "E";
    } else if (levelValue >= 900) {
      letter = "W";
    } else if (levelValue >= 800) {
      letter = "I";
    } else if (levelValue >= 700) {
      letter = "D";
    } else {
      letter = "V";
    }

    return letter;
  }
}
