/*
 * Turns a throwable's stack trace into a string by printing it into an in-memory writer.
 */
package org.evlelin.variability.util.io;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Helpers for debug output.
 */
public class DebugUtils {

  public static String getStackTraceOf(Throwable t) {
    StringWriter w = new StringWriter();
    t.printStackTrace(new PrintWriter(w));
    return w.toString();
  }
}
