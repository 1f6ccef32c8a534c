/*
 * Gives code that cannot declare checked exceptions the same Log.Key tagging as EvdeNixException.
 * It has the same four constructor shapes: a message, or a message plus root cause, each with a
 * variant that formats parameters.
 */
package com.evdenix.foundation.exception;

import com.evdenix.foundation.Message;
import com.evdenix.foundation.log.Log;

import java.util.UUID;

/**
 * Unchecked counterpart of EvdeNixException. It records the constructing thread's name the
 * same way and formats the message at construction.
 */
public class EvdeNixRuntimeException extends RuntimeException {
  private static final UUID JVM_STARTUP_UUID = UUID.randomUUID();
  private static final long JVM_STARTUP_TIMESTAMP = System.currentTimeMillis();

  private Log.Key key;
  private String thread = "<uninitialized>";

  public EvdeNixRuntimeException(Log.Key key, String msg) {
    super(msg);
    this.key = key;
    this.thread = Thread.currentThread().getName();
  }

  public EvdeNixRuntimeException(Log.Key key, String msg, Object[] params) {
    this(key, Message.format(msg, params));
  }

  public EvdeNixRuntimeException(Log.Key key, Throwable rootCause, String msg) {
    super(msg, rootCause);
    this.key = key;
    this.thread = Thread.currentThread().getName();
  }

  /**
   * Only this formatting constructor takes varargs; the one without a root cause takes an explicit
   * Object[].
   */
  public EvdeNixRuntimeException(Log.Key key, Throwable rootCause, String msg, Object ... params) {
    this(key, rootCause, Message.format(msg, params));
  }

}
