/*
 * Checks that Log writes formatted warnings and errors to stderr and that a repeated warning stops
 * printing after a given count. Stderr is swapped for a buffer and restored in a finally block.
 */
package com.evdenix.foundation.log;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

public class LogTest {

  private enum TestKey implements Log.Key { NOTE, REPEATED }

  @Test
  public void printsFormattedWarningsAndDeescalates() {
    // The log is created from a lambda supplying the name "Test".
    Log log = Log.getInstance(() -> "Test");
    PrintStream err = System.err;
    ByteArrayOutputStream printed = new ByteArrayOutputStream();
    System.setErr(new PrintStream(printed, true));
    try {
      log.warn(TestKey.NOTE, "warn {0}", 1);
      log.error(TestKey.NOTE, "error {0}", 2);
      for (int call = 1; call <= 3; call++) {
        // Arguments 2 and Log.TRACE: with this key only the first two calls print a warning, and
        // the third is not written to stderr.
        log.warn(TestKey.REPEATED, 2, Log.TRACE, "call {0}", call);
      }
    } finally {
      System.setErr(err);
    }
    String nl = System.lineSeparator();
    // Plain warn and error print with prefixes WARN: and ERROR:, while the limited warnings use
    // WARNING:.
    assertEquals("WARN: warn 1" + nl + "ERROR: error 2" + nl + "WARNING: call 1" + nl + "WARNING: call 2" + nl, printed.toString());
  }
}
