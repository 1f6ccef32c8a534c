package com.evdenix.foundation;

import com.evdenix.foundation.exception.EvdeNixException;
import com.evdenix.foundation.log.Log;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * This object implements a number of useful static API methods related to Java Classes.
 *
 */

public class JavaClass {

    /**
     * The default handlers raise a typed exception for every failure and return null from
     * errorReturnValue. That null is only used by a handler that returns normally.
     */
    public static final InstantiationErrorHandler DEFAULT_INSTANTIATION_ERROR_HANDLER = new InstantiationErrorHandler();
    public static final LoadErrorHandler DEFAULT_LOAD_ERROR_HANDLER = new LoadErrorHandler();
    /**
     * These handlers serve every call that does not pass one explicitly. They are single static
     * values shared by all threads.
     */
    private static InstantiationErrorHandler currentInstantiationErrorHandler = DEFAULT_INSTANTIATION_ERROR_HANDLER;
    private static LoadErrorHandler currentLoadErrorHandler = DEFAULT_LOAD_ERROR_HANDLER;



    /**
     * Passing null restores the default, so the current handler is never null.
     */
    public static void setInstantiationErrorHandler(InstantiationErrorHandler errorHandler) {
        if ( errorHandler == null ) {
            currentInstantiationErrorHandler = DEFAULT_INSTANTIATION_ERROR_HANDLER;
        }
        else {
            currentInstantiationErrorHandler = errorHandler;
        }
    }

    /**
     * Passing null restores the default, so the current handler is never null.
     */
    public static void setLoadErrorHandler(LoadErrorHandler errorHandler) {
        if ( errorHandler == null ) {
            currentLoadErrorHandler = DEFAULT_LOAD_ERROR_HANDLER;
        }
        else {
            currentLoadErrorHandler = errorHandler;
        }
    }


    /**
     * Loads a class with the specified class name.
     *
     * @param className The name of the class to load
     *
     * @return A fully loaded Class object for the specified class name if the class was loaded successfully;
     * otherwise, the result provided by the current error handler.
     *
     * @throws LoadException If the class cannot be loaded
     */

    public static Class<?> load(String className) throws LoadException {
        // Uses whichever load handler is current at the moment of the call.
        return load(className, currentLoadErrorHandler);
    }


    /**
     * Variant of {@link #load(java.lang.String)} which allows the caller to assign a different error handler for this load request.
     *
     * @param className The name of the class to load
     * @param errorHandler An error handler to be used for this call only
     *
     * @return A fully loaded Class object for the specified class name if the class was loaded successfully;
     * otherwise, the result provided by the error handler
     *
     * @throws LoadException If the class cannot be loaded.
     */

    public static Class<?> load(String className, LoadErrorHandler errorHandler) throws LoadException {
        // Stays null when reading the context loader is denied and the handler does not throw.
        ClassLoader              loader      = null;

        try {
            loader = Thread.currentThread().getContextClassLoader(); }
        catch(SecurityException e) {
            // The default handler throws here. A handler that returns instead leaves loader null
            // and skips the load attempt.
            errorHandler.contextClassLoaderSecurityAccessError(e, className); }

        try {
            // A null context loader is not reported to any handler: the call falls through to
            // errorReturnValue, which is null by default. This also happens when the security
            // error handler returns normally, because the loader is then still null.
            if ( loader != null ) {
                // Static initializers of the loaded class do not run here; they run on first
                // instantiation, which is why instantiate must handle ExceptionInInitializerError.
                return loader.loadClass(className); }  }
        catch (ClassNotFoundException e) {
            errorHandler.classNotFoundError(e, className, loader); }

        // Reached only when a handler returned without throwing, or when there was no loader to
        // ask.
        return errorHandler.errorReturnValue();
    }


    /**
     * Creates an instance of the specified class by calling its default constructor.
     *
     * @param clazz The Class object of the class to instantiate.
     * @param <T> The Class type.
     *
     * @return An instance of the class created by calling its default constructor.
     *
     * @throws ClassInstantiationException If the class cannot be instantiated.
     */

    public static <T> T instantiate(Class<T> clazz) throws ClassInstantiationException {
        // Use the no-args constructor
        return instantiate(clazz, new Class<?>[]{});
    }


    /**
     * Creates an instance of the specified class by calling the specified constructor (with parameters).
     *
     * @param clazz The Class object of the class to instantiate.
     * @param constructorSignature The signature of the constructor to call
     * @param constructorParameters The parameters to be passed to the constructor (if any)
     * @param <T> The Class type
     *
     * @return An instance of the class created using the specified constructor.
     * @throws ClassInstantiationException If the class cannot be instantiated.
     */

    public static <T> T instantiate(Class<T> clazz, Class<?>[] constructorSignature, Object... constructorParameters) throws ClassInstantiationException {
        // With no trailing arguments, varargs passes an empty parameters array, which matches a
        // no-argument signature.
        return instantiate(clazz, constructorSignature, constructorParameters, currentInstantiationErrorHandler);
    }


    /**
     * Variant of {@link #instantiate(Class, Class[], Object[])} allows the caller to provide a different error handler.
     *
     * @param clazz The Class object of the class to instantiate.
     * @param constructorSignature The signature of the constructor to call
     * @param constructorParameters The parameters to be passed to the constructor (if any)
     * @param errorHandler The error handler
     * @param <T> The Class type
     *
     * @return An instance of the class created using the specified constructor; otherwise, the result provided by the error handler.
     *
     * @throws ClassInstantiationException If the class cannot be instantiated.
     */
    public static <T> T instantiate(Class<T> clazz, Class<?>[] constructorSignature, Object[] constructorParameters, InstantiationErrorHandler errorHandler) throws ClassInstantiationException {

        // Each failure is routed to a handler method. If that method returns instead of throwing,
        // control falls through to the error return value below.
        try {
            // Lookup the constructor
            Constructor<T> ctor = clazz.getConstructor(constructorSignature);
            // Create an instance of the class using the specified constructor and return it
            return ctor.newInstance(constructorParameters); }

        catch (InvocationTargetException e) {                       // Thrown if the underlying constructor of the created object throws an exception
            // Handlers receive the original reflective exception plus the class, signature and
            // parameters, so an override can report or recover with full context.
            errorHandler.exceptionInConstructor(e, clazz, constructorSignature, constructorParameters); }

        catch (IllegalArgumentException e) {                        // Thrown if the arguments specified do not match the constructor signature.
            errorHandler.constructorArgumentMismatchError(e, clazz, constructorSignature, constructorParameters); }

        catch (NoSuchMethodException e) {                            // Thrown if the class does not have a constructor with the specified signature
            errorHandler.noSuchConstructorError(e, clazz, constructorSignature, constructorParameters); }

        catch (InstantiationException e) {                            // Thrown if the Class object represents an abstract class
            errorHandler.abstractConstructorError(e, clazz, constructorSignature, constructorParameters); }

        catch (IllegalAccessException e) {                            // Thrown if the constructor is inaccessible within the caller's scope.
            errorHandler.constructorScopeError(e, clazz, constructorSignature, constructorParameters); }

        catch(ExceptionInInitializerError e) {                        // Thrown if the class or any of its supertypes has an exception within its static initializer block
            errorHandler.initializationError(e, clazz, constructorSignature, constructorParameters); }

        catch(SecurityException e) {                                // Thrown if security manager denies access to class or constructor
            errorHandler.constructorSecurityAccessError(e, clazz, constructorSignature, constructorParameters); }

        // Reached only when the matching handler method returned normally. The default handler
        // throws on every error, so by default this point is never reached.
        try {
            // The handler's value is handed back as T through an unchecked cast.
            return (T) errorHandler.errorReturnValue(); }

        catch(ClassCastException e) {
            return null; }
    }

    /**
     * Raised by the default instantiation handler. Each static raise method always throws, with a
     * Key naming the kind of failure.
     */
    public static class ClassInstantiationException extends EvdeNixException {

        public static void raiseConstructorScopeError(IllegalAccessException exception, Class<?> targetClass, Class<?>[] constructorSignature) throws ClassInstantiationException {
            throw new ClassInstantiationException(
                Key.ILLEGAL_ACCESS,
                exception,
                "Constructor '{0}' in class '{1}' is not accessible within the caller's scope: {2}",
                JavaClass.constructorToString(targetClass, constructorSignature), targetClass.getName(), exception.getMessage());
        }

        public static void raiseExceptionInInitializer(ExceptionInInitializerError error, Class<?> targetClass) throws ClassInstantiationException {
            Throwable cause = error.getException();
            // getException may return null, in which case "<Not Available>" is reported instead of
            // a type and message.
            String targetMessage = (cause == null ? "<Not Available>" : cause.getClass().getSimpleName() + " - " + cause.getMessage());

            throw new ClassInstantiationException(
                Key.INIT_ERROR,
                error,
                "Initializer in class '{0}' threw an exception : {1}",
                targetClass.getName(), targetMessage);
        }


        public static void raiseConstructorAccessDenied(SecurityException exception, Class<?> targetClass, Class<?>[] constructorSignature) throws ClassInstantiationException {
            throw new ClassInstantiationException(
                Key.ACCESS_DENIED,
                exception,
                "Class '{0}' cannot be instantiated with constructor '{1}'. Security manager has denied access to the constructor or its package : {2}",
                targetClass.getSimpleName(),
                JavaClass.constructorToString(targetClass, constructorSignature),
                exception.getMessage());
        }


        public static void raiseAbstractClassError(InstantiationException exception, Class<?> targetClass, Class<?>[] constructorSignature) throws ClassInstantiationException {
            throw new ClassInstantiationException(
                Key.ABSTRACT_CLASS_ERROR,
                exception,
                "Constructor '{0}' in class '{1}' is a constructor for an abstract class and cannot be instantiated.",
                JavaClass.constructorToString(targetClass, constructorSignature), targetClass.getName());
        }


        public static void raiseConstructorArgumentMismatch(IllegalArgumentException exception, Class<?> targetClass, Class<?>[] constructorSignature, Object[] constructorParameters) throws ClassInstantiationException {
            // Needs a non-null parameters array. Null elements are listed by the word "null"
            // because they have no class.
            List<String> paramClasses = new ArrayList<String>(constructorParameters.length);
            for ( Object parameter : constructorParameters ) {
                // Simple names are listed next to the values so a mismatch such as Integer versus
                // int is visible in one message.
                paramClasses.add(parameter == null ? "null" : parameter.getClass().getSimpleName()); }

            throw new ClassInstantiationException(
                Key.ARGUMENT_MISMATCH,
                exception,
                "Constructor parameters do not match constructor signature. Constructor Signature: {0}. Parameters: {1} [{2}]. Error: {3}",
                JavaClass.constructorToString(targetClass, constructorSignature), Arrays.toString(constructorParameters), Arrays.toString(paramClasses.toArray()), exception.getMessage());
        }


        public static void raiseConstructorNotFound(NoSuchMethodException exception, Class<?> targetClass, Class<?>[] constructorSignature) throws ClassInstantiationException {
            throw new ClassInstantiationException(
                Key.NO_SUCH_CONSTRUCTOR,
                exception,
                "Expected constructor '{0}' in class '{1}' was not found: {2}",
                JavaClass.constructorToString(targetClass, constructorSignature), targetClass.getName(), exception.getMessage());
        }


        public static void raiseExceptionInConstructor(InvocationTargetException exception, Class<?> targetClass) throws ClassInstantiationException {
            Throwable  target     = exception.getTargetException();
            // The constructor's own exception is unwrapped so the message names its real type, not
            // InvocationTargetException.
            String     targetMessage = (target == null ? "<Not Available>" : target.getClass().getSimpleName() + " - " + target.getMessage());

                throw new ClassInstantiationException(
                    Key.EXCEPTION_IN_CONSTRUCTOR,
                    exception,
                    "Instantiating class '{0}' (Package: {1}) failed, constructor threw an exception : {2}",
                    targetClass.getSimpleName(), targetClass.getPackage().getName(), targetMessage);
        }

        public ClassInstantiationException(Key key, String message) {
            super(key, message);
        }

        public ClassInstantiationException(Key key, String message, Object... messageParameters) {
            super(key, message, messageParameters);
        }

        public ClassInstantiationException(Key key, Throwable rootCause, String message) {
            super(key, rootCause, message);
        }

        public ClassInstantiationException(Key key, Throwable rootCause, String message, Object... messageParameters) {
            super(key, rootCause, message, messageParameters);
        }

        /**
         * Identifies the failure kind for logging and for callers that branch on the key rather
         * than the message.
         */
        public static enum Key implements Log.Key {
            EXCEPTION_IN_CONSTRUCTOR,
            NO_SUCH_CONSTRUCTOR,
            ACCESS_DENIED,
            ARGUMENT_MISMATCH,
            ABSTRACT_CLASS_ERROR,
            INIT_ERROR,
            ILLEGAL_ACCESS

        }
    }


    /**
     * Raised by the default load handler. Both raise methods always throw.
     */
    public static class LoadException extends EvdeNixException {

        public static void raiseClassNotFoundError(ClassNotFoundException exception, String className, ClassLoader classLoader) throws LoadException {
            throw new LoadException(
                Key.CLASS_NOT_FOUND,
                exception,
                "Class '{0}' was not found in classloader: {1} : {2}",
                className, classLoader, exception.getMessage());
        }

        public static void raiseContextClassLoaderAccessError(SecurityException exception, String className) throws LoadException {
            throw new LoadException(
                Key.CTX_CLASSLOADER_ACCESS_DENIED,
                exception,
                "Cannot load class '{0}'. Security manager has denied access to thread context classloader : {1}",
                className,
                exception.getMessage());
        }

        public LoadException(Key key, String message) {
            super(key, message);
        }

        public LoadException(Key key, String message, Object... messageParameters) {
            super(key, message, messageParameters);
        }

        public LoadException(Key key, Throwable rootCause, String message) {
            super(key, rootCause, message);
        }

        public LoadException(Key key, Throwable rootCause, String message, Object... messageParameters) {
            super(key, rootCause, message, messageParameters);
        }

        /**
         * Identifies the failure kind for logging and for callers that branch on the key rather
         * than the message.
         */
        public static enum Key implements Log.Key {
            CLASS_NOT_FOUND,
            CTX_CLASSLOADER_ACCESS_DENIED
        }
    }



    /**
     * Creates and returns a constructor signature string.
     *
     * @param targetClass Class for which the signature is being created.
     * @param constructorSignature The classes making up the constructor signature
     *
     * @return A string describing the constructor signature of the target class.
     *
     */
    public static String constructorToString(Class<?> targetClass, Class<?>... constructorSignature) {

        // 256 is only an initial capacity; the builder grows for longer signatures.
        StringBuilder constructorSignatureBuilder = new StringBuilder(256);
        constructorSignatureBuilder.append(targetClass.getSimpleName());
        constructorSignatureBuilder.append('(');

        boolean hasComma = false;
        // Iterate through types used in the constructor signature

        for ( Class<?> paramClass : constructorSignature ) {
            constructorSignatureBuilder.append(paramClass.getSimpleName());
            constructorSignatureBuilder.append(',');
            constructorSignatureBuilder.append(' ');
            hasComma = true;
        }

        if ( hasComma ) {
            // Trims the trailing ", " left after the last type. For example, (String, int) builds
            // "Foo(String, int, " and ends as "Foo(String, int)". An empty signature never sets
            // hasComma and yields "Foo()".
            constructorSignatureBuilder.delete(constructorSignatureBuilder.length()-2, constructorSignatureBuilder.length());
        }

        constructorSignatureBuilder.append(')');
        return constructorSignatureBuilder.toString();
    }



    /**
     * Only static methods are offered, so instances are never created.
     */
    private JavaClass() {
        // Private Constructor
    }

    /**
     * Custom handlers subclass this through the protected constructor. Overriding a method so that
     * it returns normally makes instantiate return errorReturnValue instead of throwing.
     */
    public static class InstantiationErrorHandler<T> {

        protected InstantiationErrorHandler() {}

        protected void constructorSecurityAccessError(SecurityException exception, Class<?> targetClass, Class<?>[] constructorSignature, Object... constructorParameters) throws ClassInstantiationException { ClassInstantiationException.raiseConstructorAccessDenied(exception, targetClass, constructorSignature); }
        protected void noSuchConstructorError(NoSuchMethodException exception, Class<?> targetClass, Class<?>[] constructorSignature, Object... constructorParameters) throws ClassInstantiationException { ClassInstantiationException.raiseConstructorNotFound(exception, targetClass, constructorSignature); }
        protected void exceptionInConstructor(InvocationTargetException exception, Class<?> targetClass, Class<?>[] constructorSignature, Object... constructorParameters) throws ClassInstantiationException { ClassInstantiationException.raiseExceptionInConstructor(exception, targetClass); }
        protected void constructorArgumentMismatchError(IllegalArgumentException exception, Class<?> targetClass, Class<?>[] constructorSignature, Object... constructorParameters) throws ClassInstantiationException { ClassInstantiationException.raiseConstructorArgumentMismatch(exception, targetClass, constructorSignature, constructorParameters); }
        protected void abstractConstructorError(InstantiationException exception, Class<?> targetClass, Class<?>[] constructorSignature, Object... constructorParameters) throws ClassInstantiationException { ClassInstantiationException.raiseAbstractClassError(exception, targetClass, constructorSignature); }
        protected void constructorScopeError(IllegalAccessException exception, Class<?> targetClass, Class<?>[] constructorSignature, Object... constructorParameters) throws ClassInstantiationException { ClassInstantiationException.raiseConstructorScopeError(exception, targetClass, constructorSignature); }
        protected void initializationError(ExceptionInInitializerError exception, Class<?> targetClass, Class<?>[] constructorSignature, Object... constructorParams) throws ClassInstantiationException { ClassInstantiationException.raiseExceptionInInitializer(exception, targetClass); }

        /**
         * Only used after a handler method returned normally; an override sets what instantiate
         * then returns.
         */
        protected Object errorReturnValue() { return null; }
    }


    /**
     * Overriding a method to return normally makes load return errorReturnValue instead of
     * throwing.
     */
    public static class LoadErrorHandler {
        protected void contextClassLoaderSecurityAccessError(SecurityException exception, String className) throws LoadException { LoadException.raiseContextClassLoaderAccessError(exception, className); }
        protected void classNotFoundError(ClassNotFoundException exception, String className, ClassLoader loader) throws LoadException { LoadException.raiseClassNotFoundError(exception, className, loader); }

        /**
         * Only used after a handler returned normally, or when no context loader was available.
         */
        protected Class<?> errorReturnValue() { return null; }
    }

}
