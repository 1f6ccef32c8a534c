/*
 * Checked base exception that tags each failure with a Log.Key and with the name of the thread
 * that built it. The params constructors format the message through Message.format and then
 * delegate to the plain ones.
 */
package com.evdenix.foundation.exception;

import com.evdenix.foundation.Message;
import com.evdenix.foundation.log.Log;

import java.util.UUID;

public class EvdeNixException extends Exception {
  private static final UUID JVM_STARTUP_UUID = UUID.randomUUID();
  private static final long JVM_STARTUP_TIMESTAMP = System.currentTimeMillis();

  private Log.Key key;
  /**
   * Every constructor replaces this default, either directly or by delegation.
   */
  private String thread = "<uninitialized>";

  public EvdeNixException(Log.Key key, String msg) {
    super(msg);
    this.key = key;
    thread = Thread.currentThread().getName();
  }

  public EvdeNixException(Log.Key key, String msg, Object[] params) {
    this(key, Message.format(msg, params));
  }

  public EvdeNixException(Log.Key key, Throwable rootCause, String msg) {
    super(msg, rootCause);
    this.key = key;
    this.thread = Thread.currentThread().getName();
  }

  public EvdeNixException(Log.Key key, Throwable rootCause, String msg, Object[] params) {
    this(key, rootCause, Message.format(msg, params));
  }
}
