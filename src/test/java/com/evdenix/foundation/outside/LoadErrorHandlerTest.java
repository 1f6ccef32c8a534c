/*
 * Checks JavaClass's pluggable load error handler from a package outside JavaClass's own,
 * overriding its protected hooks as an outside caller's handler would. The handler can be passed
 * per call or installed globally; the global one is shared state, so @After resets it to null.
 */
package com.evdenix.foundation.outside;

import static org.junit.Assert.assertSame;

import com.evdenix.foundation.JavaClass;
import org.junit.After;
import org.junit.Test;

/**
 * Written outside JavaClass's package, as a caller's handler is.
 */
public class LoadErrorHandlerTest {

    @After
    public void restoreHandler() {
        JavaClass.setLoadErrorHandler(null);
    }

    @Test(expected = JavaClass.LoadException.class)
    public void loadErrorHandlerReturnsItsValue() throws Exception {
        // The empty classNotFoundError override lets a missing class yield errorReturnValue, here
        // Object.class.
        JavaClass.LoadErrorHandler handler = new JavaClass.LoadErrorHandler() {
            @Override
            protected void classNotFoundError(ClassNotFoundException exception, String className, ClassLoader loader) {
            }

            @Override
            protected Class<?> errorReturnValue() {
                return Object.class;
            }
        };
        assertSame(Object.class, JavaClass.load("no.such.Type", handler));
        JavaClass.setLoadErrorHandler(handler);
        // Once installed globally, the one-argument load uses the handler too.
        assertSame(Object.class, JavaClass.load("no.such.Type"));
        JavaClass.setLoadErrorHandler(null);
        // Reset to null, load throws again, giving the LoadException the @Test annotation expects.
        JavaClass.load("no.such.Type");
    }
}
