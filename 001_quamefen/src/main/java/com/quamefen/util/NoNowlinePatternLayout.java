/*
 * Formats log events with the inherited log4j pattern layout, then replaces each newline in the
 * result with a space so every event stays on one output line.
 */
package com.quamefen.util;

import org.apache.log4j.PatternLayout;
import org.apache.log4j.spi.LoggingEvent;

public class NoNowlinePatternLayout extends PatternLayout {
  public NoNowlinePatternLayout(String pattern) {
    super(pattern);
  }

  public String format(LoggingEvent logEvent) {
    String stringToFormat = super.format(logEvent);
    if (stringToFormat.indexOf('\n') != -1) {
      return stringToFormat.replace('\n', ' ');
    } else {
      return stringToFormat;
    }
  }
}
