package org.evlelin.variability.util.io;

import java.time.LocalDateTime;

/**
 * Named logger that prints to a target when the level set for all loggers allows the message.
 */
public class Logging {

  public enum Target { STDOUT }

  /** Ordered from most to least verbose: a level allows itself and every level after it. */
  public enum LoggingLevel { DEBUG, ERROR }

  /**
   * Static, so one level holds for all loggers; the default ERROR hides debug output.
   */
  private static LoggingLevel level = LoggingLevel.ERROR;

  private final String name;
  private final Target target;
  private boolean timestamps;


  public Logging(String name, Target target) {
    this.name = name;
    this.target = target;
  }

  public static void setLoggingLevel(LoggingLevel loggingLevel) {
    level = loggingLevel;
  }

  public void enableTimestamps() {
    timestamps = true;
  }

  public void debug(String format, Object... args) {
    // Enum order decides: only the level DEBUG lets debug messages through, and only the STDOUT
    // target prints.
    if (level.compareTo(LoggingLevel.DEBUG) <= 0 && target == Target.STDOUT) {
      // The message goes through String.format, so a literal percent sign must be written %%.
      System.out.println((timestamps ? LocalDateTime.now() + " " : "") + name + " DEBUG: " + String.format(format, args));
    }
  }
}
