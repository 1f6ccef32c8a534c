/*
 * Parses a command-line word list against arguments (a name followed by one value) and flags (a
 * name alone) that were registered through addArgument and addFlag, and collects what it finds
 * into a Configuration keyed by name. Each one is matched in its "-c" shorthand form first and,
 * failing that, in its "--name" form. Matched words are removed from the CommandLine's own working
 * list, so after getConfiguration the leftover words are what getUninterpretedArgumentList
 * returns. A pluggable ConfigurationOperation stores each argument value; FileArgument's operation
 * adds a validation step. Failures surface as the checked InvalidArgumentException.
 */
package com.evdenix.foundation.cli;

import com.evdenix.foundation.exception.EvdeNixException;
import com.evdenix.foundation.log.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;

/**
 * A simple class for parsing command line arguments and flags, returning result in a {@code Configuration} object. Of
 * course, there can also be remaining uninterpreted arguments in the command line after configuration, which
 * can be accessed via {@code getUninterpretedArgumentList}.
 *
 *
 */
public class CommandLine {

  private List<Argument> configuredArguments = new ArrayList<Argument>();
  private List<Argument> configuredFlags = new ArrayList<Argument>();
  /**
   * Working copy of the command line; parsing removes each matched name and value, so the list
   * shrinks with every getConfiguration call.
   */
  private List<String> argumentList;

  public CommandLine(String[] args) {
    // Copied into an ArrayList because Arrays.asList returns a fixed-size view whose remove calls
    // would throw.
    argumentList = new ArrayList<String>(Arrays.asList(args));
  }

  /**
   * Call after getConfiguration to see only the words that no registered argument or flag
   * consumed.
   */
  public List<String> getUninterpretedArgumentList() {
    return Collections.unmodifiableList(argumentList);
  }

  public CommandLine addArgument(Argument arg) {
    configuredArguments.add(arg);
    return this;
  }

  public CommandLine addFlag(Argument flag) {
    configuredFlags.add(flag);
    return this;
  }

  /**
   * Arguments are parsed before flags, so the word right after an argument name is taken as its
   * value even when it looks like a flag: with "-o -v", "-v" becomes o's value and is never seen
   * as a flag. A second call starts from the already-shrunk list.
   */
  public Configuration getConfiguration() throws InvalidArgumentException {
    Configuration config = new Configuration();
    parseArguments(config);
    parseFlags(config);
    return config;
  }

  private void parseFlags(Configuration config) {
    // The long form is tried only when the shorthand did not already set the flag, so if both "-v"
    // and "--verbose" appear, "--verbose" stays among the uninterpreted words.
    for(Argument flag:configuredFlags) {
      if(flag.hasShortHand()) {
        String flagString = "-" + flag.optionalShorthand;
        parseFlag(config, flag, flagString);
      }

      // check if flag is already in the configuration, if not, then check for long form
      if(!config.hasFlag(flag)) {
        String flagString = "--" + flag.getName();
        parseFlag(config, flag, flagString);
      }
    }
  }

  private void parseFlag(Configuration config, Argument flag, String flagString) {
    if(argumentList.contains(flagString)) {
      int flagIndex = argumentList.indexOf(flagString);
      config.addFlag(flag);
      // Removes the first occurrence, then purgeFlag silently drops every repeat of the same word;
      // unlike arguments, a repeated flag is not an error.
      argumentList.remove(flagIndex);
      purgeFlag(flagString);
    }
  }

  private void purgeFlag(String flagString) {
    while(argumentList.contains(flagString)) {
      argumentList.remove(flagString);
    }
  }

  private void parseArguments(Configuration config) throws InvalidArgumentException {
    for(Argument arg:configuredArguments) {
      if(arg.hasShortHand()) {
        String argumentString = "-" + arg.optionalShorthand;
        parseArg(config, arg, argumentString);
      }
      // hasArgument is false when a FileArgument's validator rejected the shorthand value, so the
      // long form gets a second chance in that case.
      if(!config.hasArgument(arg)) {
        String argumentString = "--" + arg.getName();
        parseArg(config, arg, argumentString);
      }
    }
  }

  /**
   * Uses the first occurrence of the name. For args ["-o","out.txt","x"] and
   * Argument("output",'o'), the name is at 0 and the value at 1, so "out.txt" is stored and the
   * working list becomes ["x"].
   */
  private void parseArg(Configuration config, Argument arg, String argumentString) throws InvalidArgumentException {
    if(argumentList.contains(argumentString)) {
      int argIndex = argumentList.indexOf(argumentString);
      int argValueIndex = argIndex + 1;
      // A name that is the last word has no value: for ["x","-o"] the value index 2 equals the
      // size 2, so this throws INVALID_ARGUMENT.
      if(argValueIndex >= argumentList.size()) {
        throw new InvalidArgumentException(Key.INVALID_ARGUMENT, "Missing value for argument '{0}'.", argumentString);
      }
      // The value is removed before the name because it sits at the higher index; removing the
      // name first would shift the value down to argIndex, and the second remove would hit the
      // wrong word.
      arg.configure(config, argumentList.remove(argValueIndex));
      argumentList.remove(argIndex);
      // This runs after the first occurrence is consumed, so any remaining copy of the same form
      // is a duplicate; the value has already been stored when this throws.
      if(argumentList.contains(argumentString)) {
        throw new InvalidArgumentException(Key.DUPLICATE_ARGUMENT, "Argument '{0}' is specified more than once.",
            argumentString);
      }
    }
  }

  public enum Key implements Log.Key {
    CONFIG_IMPL_ERROR, DUPLICATE_ARGUMENT, INVALID_ARGUMENT;
  }

  /**
   * setConfiguration and setArgument only store their inputs in the operation's fields, so both
   * must be called before call(), which does the work.
   */
  protected static interface ConfigurationOperation extends Callable<Void> {
    void setConfiguration(Configuration config);
    void setArgument(Argument arg, String value);
  }

  public static class Argument {
    /**
     * The char 0 means no shorthand, and in that case only the "--name" form is matched.
     */
    private char optionalShorthand = 0;
    private String name;

    private ConfigurationOperation operation = new DefaultAddArgumentOperation();

    public Argument(String name) {
      this.name = name;
    }

    public Argument(String name, char shorthand) {
      this.name = name;
      this.optionalShorthand = shorthand;
    }

    protected Argument(String name, char shorthand, ConfigurationOperation operation) {
      this(name, shorthand);
      this.operation = operation;
    }

    private boolean hasShortHand() {
      return optionalShorthand != 0;
    }

    private String getName() {
      return name;
    }

    /**
     * Any exception from the operation is wrapped as CONFIG_IMPL_ERROR with the original as its
     * cause; this includes a NullPointerException from a FileArgument built with a null validator.
     */
    private void configure(Configuration config, String value) throws InvalidArgumentException {
      this.operation.setConfiguration(config);
      this.operation.setArgument(this, value);
      try {
        this.operation.call();
      } catch (Exception exception) {
        throw new InvalidArgumentException(Key.CONFIG_IMPL_ERROR, exception,
            "Implementation Error: argument configuration operation failed : {0}", exception.getMessage());
      }
    }

    private class DefaultAddArgumentOperation implements ConfigurationOperation {

      private Configuration config;
      private Argument arg;
      private String value;

      @Override
      public Void call() {
        config.addArgumentValue(this.arg, this.value);
        return null;
      }

      @Override
      public void setConfiguration(Configuration config) {
        this.config = config;
      }

      @Override
      public void setArgument(Argument arg, String value) {
        this.arg = arg;
        this.value = value;
      }
    }
  }

  public static class Configuration {

    /**
     * Keyed by argument name rather than by Argument instance, so two Arguments with the same name
     * read and write the same entry.
     */
    protected Map<String, String> arguments = new HashMap<String, String>();
    protected Set<String> flags = new HashSet<String>();

    public Configuration(){}

    protected Configuration(Configuration copy) {
      arguments.putAll(copy.arguments);
      flags.addAll(copy.flags);
    }

    public boolean hasFlag(Argument flag) {
      return flags.contains(flag.name);
    }

    public boolean hasArgument(Argument arg) {
      return arguments.keySet().contains(arg.name);
    }

    public String getArgumentValue(Argument arg) {
      return arguments.get(arg.getName());
    }

    public boolean hasArgumentValue(Argument arg) {
      // Unlike hasArgument, which is true for any stored key, this is also false when the stored
      // value is an empty string.
      return getArgumentValue(arg)!=null && !getArgumentValue(arg).equals("");
    }

    protected void addArgumentValue(String name, String value) {
      arguments.put(name, value);
    }

    private void addArgumentValue(Argument arg, String value) {
      addArgumentValue(arg.name, value);
    }

    private void addFlag(Argument flag) {
      flags.add(flag.name);
    }

    private boolean getFlag(String flagName) {
      return flags.contains(flagName);
    }

  }

  public interface FileArgumentValidator {

    boolean validate(File file);
  }

  /**
   * Argument for Configuration, maps to a file on the local file system
   *
   *
   */
  public static class FileArgument extends Argument {

    public FileArgument(String name, char shorthand, FileArgumentValidator validator) {
      super(name, shorthand, new DefaultAddFileArgumentOperation(name, validator));
    }

    /**
     * Static, so it captures the name and validator at construction and ignores the Argument
     * passed to setArgument.
     */
    private static class DefaultAddFileArgumentOperation implements ConfigurationOperation {

      private String value;
      private Configuration config;
      private FileArgumentValidator validator;
      private String name;

      DefaultAddFileArgumentOperation(String name, FileArgumentValidator validator){
        this.name = name;
        this.validator = validator;
      }

      @Override
      public Void call() {
        // A rejected file stores nothing and raises no error; the argument then simply reads as
        // absent from the Configuration.
        if(this.validator.validate(new File(this.value))) {
          this.config.addArgumentValue(this.name, this.value);
        }
        return null;
      }

      @Override
      public void setConfiguration(Configuration config) {
        this.config = config;
      }

      @Override
      public void setArgument(Argument arg, String value) {
        this.value = value;
      }
    }
  }

  public static class ReadableFileValidator implements FileArgumentValidator {

    @Override
    public boolean validate(File file) {
      // The path must exist, be readable and not be a directory; a relative value is resolved by
      // File against the working directory.
      return file.exists() && file.canRead() && !file.isDirectory();
    }

  }

  /**
   * Checked, so getConfiguration callers must handle it; the varargs constructors format the
   * message with its parameters before passing it up.
   */
  public static class InvalidArgumentException extends EvdeNixException {


    public InvalidArgumentException(Log.Key key, String msg) {
      super(key, msg);
    }

    public InvalidArgumentException(Log.Key key, String msg, Object... args) {
      super(key, msg, args);
    }

    public InvalidArgumentException(Log.Key key, Throwable throwable, String msg) {
      super(key, throwable, msg);
    }

    public InvalidArgumentException(Log.Key key, Throwable throwable, String msg, Object... args) {
      super(key, throwable, msg, args);
    }
  }

}
