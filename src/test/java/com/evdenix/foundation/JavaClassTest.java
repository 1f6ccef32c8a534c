/*
 * Exercises JavaClass's loading, reflective instantiation, error messages and pluggable
 * instantiation error handler. Three nested fixtures each make one kind of constructor failure,
 * and the failure helper turns every failed instantiate call into its message so each case is
 * checked by text. The global handler is process-wide state, so the @After method resets it to
 * null after each test, and the handler test ends by showing that null brings back the throwing
 * behaviour.
 */
package com.evdenix.foundation;

import static org.hamcrest.CoreMatchers.containsString;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThat;
import static org.junit.Assert.fail;

import org.junit.After;
import org.junit.Test;

public class JavaClassTest {

    /**
     * Fixture whose public no-arg constructor always throws, so instantiation fails inside the
     * constructor itself.
     */
    public static class Throwing {
        public Throwing() {
            throw new IllegalStateException("boom");
        }
    }

    /**
     * Fixture with an implicit constructor that can never be invoked because the class is
     * abstract.
     */
    public abstract static class Abstract {
    }

    /**
     * Fixture whose static initializer fails, so the error surfaces while the class is initialized
     * for instantiation rather than from the constructor body.
     */
    public static class BadInitializer {
        static final int VALUE = Integer.parseInt("x");
    }

    @After
    public void restoreHandler() {
        // Passing null brings back the default throwing behaviour for the next test.
        JavaClass.setInstantiationErrorHandler(null);
    }

    @Test
    public void loadsClassByName() throws Exception {
        // Loading an existing name returns the very same Class object as the class literal.
        assertSame(JavaClassTest.class, JavaClass.load("com.evdenix.foundation.JavaClassTest"));
        try {
            JavaClass.load("no.such.Type");
            fail();
        } catch (JavaClass.LoadException e) {
            assertThat(e.getMessage(), containsString("Class 'no.such.Type' was not found"));
        }
    }

    @Test
    public void instantiatesThroughConstructor() throws Exception {
        // Without a signature the no-arg constructor is used; with one, the parameters are matched
        // against it, giving StringBuilder("abc").
        assertEquals("", JavaClass.instantiate(StringBuilder.class).toString());
        assertEquals("abc", JavaClass.instantiate(StringBuilder.class, new Class<?>[]{String.class}, "abc").toString());
    }

    /**
     * Returns the ClassInstantiationException message, or throws AssertionError if the object was
     * created, so a wrongly successful instantiation fails the test.
     */
    private static String failure(Class<?> clazz, Class<?>[] signature, Object... parameters) {
        try {
            JavaClass.instantiate(clazz, signature, parameters);
        } catch (JavaClass.ClassInstantiationException e) {
            return e.getMessage();
        }
        throw new AssertionError("instantiated " + clazz);
    }

    @Test
    public void eachInstantiationFailureHasItsMessage() throws Exception {
        Class<?>[] none = new Class<?>[0];
        // StringBuilder has no Thread constructor; the message names the constructor with simple
        // type names and the class with its full name.
        assertThat(failure(StringBuilder.class, new Class<?>[]{Thread.class}), containsString("Expected constructor 'StringBuilder(Thread)' in class 'java.lang.StringBuilder' was not found"));
        assertThat(failure(Abstract.class, none), containsString("is a constructor for an abstract class"));
        assertThat(failure(Throwing.class, none), containsString("constructor threw an exception : IllegalStateException - boom"));
        // The signature exists, but the Integer 42 can't be passed where a String is declared.
        assertThat(failure(StringBuilder.class, new Class<?>[]{String.class}, 42), containsString("Constructor parameters do not match constructor signature"));
        assertThat(failure(BadInitializer.class, none), containsString("threw an exception : NumberFormatException"));
        // Hidden is package-private in another package: loading it by name works, but its
        // constructor can't be reached from JavaClass.
        assertThat(failure(JavaClass.load("com.evdenix.foundation.outside.Hidden"), none), containsString("is not accessible within the caller's scope"));
    }

    @Test(expected = JavaClass.ClassInstantiationException.class)
    public void instantiationErrorHandlerReturnsItsValue() throws Exception {
        // The empty override keeps the missing-constructor case from doing anything else, so
        // instantiate returns errorReturnValue instead.
        JavaClass.InstantiationErrorHandler<Object> fallback = new JavaClass.InstantiationErrorHandler<Object>() {
            @Override
            protected void noSuchConstructorError(NoSuchMethodException exception, Class<?> targetClass, Class<?>[] constructorSignature, Object... constructorParameters) {
            }

            @Override
            protected Object errorReturnValue() {
                return "fallback";
            }
        };
        Class<?>[] missing = new Class<?>[]{Thread.class};
        // A handler passed per call applies only to that call.
        assertEquals("fallback", JavaClass.instantiate(String.class, missing, new Object[0], fallback));
        JavaClass.setInstantiationErrorHandler(fallback);
        // After installing it globally, the short overload falls back to the same value.
        assertEquals("fallback", JavaClass.instantiate(String.class, missing));
        JavaClass.setInstantiationErrorHandler(null);
        // With the handler reset to null this call throws, which is the exception the @Test
        // annotation expects.
        JavaClass.instantiate(String.class, missing);
    }

    @Test
    public void describesConstructor() {
        // Primitive parameters appear by their keyword, as in int.
        assertEquals("StringBuilder(String, int)", JavaClass.constructorToString(StringBuilder.class, String.class, int.class));
        assertEquals("StringBuilder()", JavaClass.constructorToString(StringBuilder.class));
    }
}
