package com.evdenix.foundation.exception;

import com.evdenix.foundation.log.Log;

/**
 * Unchecked, so callers need not declare or catch it. All constructors delegate to
 * EvdeNixRuntimeException.
 */
public class ImplementationException extends EvdeNixRuntimeException {

  public ImplementationException(Log.Key key, String msg) {
    super(key, msg);
  }

  public ImplementationException(Log.Key key, String msg, Object... params) {
    super(key, msg, params);
  }

  public ImplementationException(Log.Key key, Throwable rootCause, String msg) {
    super(key, rootCause, msg);
  }

  public ImplementationException(Log.Key key, Throwable rootCause, String msg, Object... params) {
    super(key, rootCause, msg, params);
  }
}
