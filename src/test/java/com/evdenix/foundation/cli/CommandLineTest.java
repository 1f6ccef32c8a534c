/*
 * Checks CommandLine parsing of valued arguments and flags, using the long form with two dashes or
 * the short form with one dash and a letter. Arguments and flags are registered on a CommandLine
 * before getConfiguration is called, and the resulting Configuration answers which were given and
 * with what values. Tokens matching nothing registered are kept as uninterpreted arguments.
 */
package com.evdenix.foundation.cli;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.util.Arrays;

import org.junit.Test;

public class CommandLineTest {

  /**
   * Valued argument with a long and a short name; name below has only a long name.
   */
  private final CommandLine.Argument out = new CommandLine.Argument("out", 'o');
  private final CommandLine.Argument name = new CommandLine.Argument("name");
  private final CommandLine.Argument verbose = new CommandLine.Argument("verbose", 'v');
  private final CommandLine.Argument quiet = new CommandLine.Argument("quiet", 'q');

  /**
   * Registers all four definitions so each test parses against the same set.
   */
  private CommandLine.Configuration parse(String... args) throws CommandLine.InvalidArgumentException {
    return new CommandLine(args).addArgument(out).addArgument(name).addFlag(verbose).addFlag(quiet).getConfiguration();
  }

  @Test
  public void parsesArgumentsAndFlags() throws Exception {
    // Mixes short and long forms; -v appears twice, and a repeated flag is accepted.
    CommandLine commandLine = new CommandLine(new String[]{"-o", "a.txt", "-v", "x", "--name", "n", "--quiet", "-v"});
    CommandLine.Configuration config = commandLine.addArgument(out).addArgument(name).addFlag(verbose).addFlag(quiet).getConfiguration();
    assertEquals("a.txt", config.getArgumentValue(out));
    assertEquals("n", config.getArgumentValue(name));
    assertTrue(config.hasFlag(verbose) && config.hasFlag(quiet));
    // "x" follows the flag -v, which takes no value, so it stays uninterpreted.
    assertEquals(Arrays.asList("x"), commandLine.getUninterpretedArgumentList());
  }

  @Test
  public void rejectsMissingValueAndRepeatedArgument() {
    // A valued argument at the end with nothing after it, and one given twice, both throw
    // InvalidArgumentException.
    for (String[] args : new String[][]{{"-o"}, {"-o", "a", "-o", "b"}}) {
      try {
        parse(args);
        fail(Arrays.toString(args));
      } catch (CommandLine.InvalidArgumentException expected) {
      }
    }
  }

  @Test
  public void emptyValueCountsAsNoValue() throws Exception {
    CommandLine.Configuration config = parse("-o", "");
    // An empty string still marks the argument as present but not as having a value.
    assertTrue(config.hasArgument(out));
    assertFalse(config.hasArgumentValue(out));
  }

  @Test
  public void fileArgumentTakesOnlyReadableFile() throws Exception {
    File file = File.createTempFile("commandline", ".txt");
    file.deleteOnExit();
    // A file argument checked by a validator that requires a readable file.
    CommandLine.Argument input = new CommandLine.FileArgument("input", 'i', new CommandLine.ReadableFileValidator());
    CommandLine.Configuration config = new CommandLine(new String[]{"-i", file.getPath()}).addArgument(input).getConfiguration();
    assertEquals(file.getPath(), config.getArgumentValue(input));
    config = new CommandLine(new String[]{"-i", "/no/such/file"}).addArgument(input).getConfiguration();
    // A path that fails validation leaves the argument absent instead of throwing.
    assertFalse(config.hasArgument(input));
  }
}
