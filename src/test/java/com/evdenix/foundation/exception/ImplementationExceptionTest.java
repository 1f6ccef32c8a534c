/*
 * Checks that ImplementationException formats its message from a template and parameters and keeps
 * the given cause.
 */
package com.evdenix.foundation.exception;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import com.evdenix.foundation.log.Log;
import org.junit.Test;

public class ImplementationExceptionTest {

  private enum TestKey implements Log.Key { FAILED }

  @Test
  public void formatsMessage() {
    Throwable cause = new IllegalStateException();
    // The Log.Key, cause, template and parameters go straight to the constructor; "{0}" is
    // replaced by "step".
    ImplementationException exception = new ImplementationException(TestKey.FAILED, cause, "{0} failed", "step");
    assertEquals("step failed", exception.getMessage());
    assertSame(cause, exception.getCause());
  }
}
