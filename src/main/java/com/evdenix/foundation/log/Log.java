/*
 * Writes log messages to standard error. Trace calls are discarded, error and the plain warn print
 * at once with a level prefix, and the threshold form of warn prints only the first few messages
 * for each key. getInstance ignores its category and returns a fresh Log each time, so those
 * per-key counts live in one instance and are not shared.
 */
package com.evdenix.foundation.log;

import com.evdenix.foundation.Message;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;

public class Log {

  public interface Category {
    public String getCanonicalCategoryName();
  }

  public interface Key {
    public String name();
  }

  public static final Level TRACE = new TraceLevel();

  public static Log getInstance(Category category) {
    return new Log();
  }


  /**
   * Holds one counter per key; the threshold and levels passed with the first warning for a key
   * fix its counter, and later values for that key are ignored.
   */
  private Map<Log.Key, LogDeescalation> logDeescalation = new ConcurrentHashMap<Log.Key, LogDeescalation>();
  private final Object DEESCALATION_MUTEX = new Object();

  private Log() {
  }

  public void trace(Key logkey, String msg) {
  }

  public void trace(Key logkey, String msg, Object... args) {
    trace(logkey, Message.format(msg, args));
  }

  public void warn(Key logkey, String msg, Object... args) {
    System.err.println("WARN: " + Message.format(msg, args));
  }

  public void warn(Key logkey, int threshold, Level descendedLevel, String msg) {
    logDescending(logkey, msg, threshold, Level.WARNING, descendedLevel);
  }

  public void warn(Key logkey, int threshold, Level descendedLevel, String msg, Object... args) {
    warn(logkey, threshold, descendedLevel, Message.format(msg, args));
  }

  public void error(Key logkey, String msg) {
    System.err.println("ERROR: " + msg);
  }

  public void error(Key logkey, String msg, Object... args) {
    this.error(logkey, Message.format(msg, args));
  }

  private void logDescending(Key logkey, String msg, int threshold, Level startLevel, Level descendedLevel) {
    LogDeescalation deescalation = null;
    // Lookup and insertion happen under one lock, so two threads warning under a new key cannot
    // each create a counter.
    synchronized (DEESCALATION_MUTEX) {
      if (logDeescalation.containsKey(logkey)) {
          deescalation = logDeescalation.get(logkey);
      }
      else {
          deescalation = new LogDeescalation(startLevel, descendedLevel, threshold);
          logDeescalation.put(logkey, deescalation);
      }
      deescalation.log(msg);
    }
  }

  private static class LogDeescalation {

    private Level from;
    private Level to;
    private int threshold;

    private final Object THRESHOLD_MUTEX = new Object();

    private LogDeescalation(Level from, Level to, int threshold) {
      this.from = from;
      this.to = to;
      this.threshold = threshold;
    }

    private void log(String msg) {
      boolean logBelowThreshold = false;
      synchronized (THRESHOLD_MUTEX) {
        // Clamped at -1 so the count stops falling. With threshold 2, calls leave 1 and 0
        // (printed), then -1 (suppressed from then on); a threshold of 0 or less prints nothing.
        threshold = Math.max(threshold - 1, -1);
        logBelowThreshold = threshold < 0;
      }
      if (logBelowThreshold) {
        // don't log, we logged enough
      } else {
        // must be above a threshold so log at currentlog
        System.err.println(from + ": " + msg);
      }
    }
  }

  public static class TraceLevel extends Level {

    public TraceLevel() {
      // Level's constructor is protected, hence this subclass; TRACE shares FINER's numeric value.
      super("TRACE", Level.FINER.intValue());
    }

  }
}
