/*
 * Checks that JavaVM identifies the running JVM from four system properties, which each test
 * overwrites in a fixed order. The properties helper reads the current values of KEYS and, if
 * values are given, writes them in the same order, returning the old ones. Each test instance
 * captures the originals at construction and the @After method writes them back, so tests don't
 * leak faked JVM identities.
 */
package com.evdenix.foundation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.After;
import org.junit.Test;

public class JavaVMTest {
	
	/**
	 * Order here fixes the order of the values passed to properties: VM name, vendor,
	 * specification version, version.
	 */
	private static final String[] KEYS = {
		JavaVM.JAVA_VMNAME_SYSTEM_PROPERTY_NAME, JavaVM.JAVA_VENDOR_SYSTEM_PROPERTY_NAME,
		JavaVM.JAVA_SPEC_VERSION_SYSTEM_PROPERTY_NAME, JavaVM.JAVA_VERSION_SYSTEM_PROPERTY_NAME};
	
	private final String[] saved = properties();
	
	/**
	 * Returns the values held before any change; with no arguments it only reads.
	 */
	private static String[] properties(String... values) {
		String[] old = new String[KEYS.length];
		for(int i = 0; i < KEYS.length; i++) {
			old[i] = System.getProperty(KEYS[i]);
			if(values.length > 0) {
				System.setProperty(KEYS[i], values[i]);
			}
		}
		return old;
	}
	
	@After
	public void restoreProperties() {
		properties(saved);
	}
	
	@Test
	public void mainPrintsIdentity() {
		// main is run with these faked values so its output is predictable.
		properties("OpenJDK 64-Bit Server VM", "Oracle Corporation", "1.8", "1.8.0_292");
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed, true));
		try {
			JavaVM.main();
		} finally {
			System.setOut(out);
		}
		String nl = System.lineSeparator();
		// Expected output: the resolved identifier, a blank line, then version, specification
		// version and vendor, one per line.
		assertEquals("Version: OPENJDK8" + nl + nl + "1.8.0_292" + nl + "1.8" + nl + "Oracle Corporation" + nl, printed.toString());
	}
	
	@Test
	public void resolvesKnownVMs() {
		properties("Java HotSpot(TM) 64-Bit Server VM", "Oracle Corporation", "1.7", "1.7.0_80");
		// HotSpot from Oracle with specification 1.7 resolves to the ORACLEJAVA7 constant.
		assertSame(JavaVM.ORACLEJAVA7, JavaVM.resolve());
		properties("OpenJDK 64-Bit Server VM", "Oracle Corporation", "11", "11.0.2");
		assertSame(JavaVM.SpecificationVersion.VERSION_1_11, JavaVM.SpecificationVersion.getCurrent());
		// A specification version of 9.9 is unrecognized, yet the vendor resolution below still
		// reaches OPENJDK6 from the other properties.
		properties("OpenJDK Server VM", "Sun Microsystems Inc.", "9.9", "1.6.0_45");
		assertSame(JavaVM.SpecificationVersion.VERSION_UNKNOWN, JavaVM.SpecificationVersion.getCurrent());
		assertSame(JavaVM.OPENJDK6, JavaVM.VendorName.resolve().resolveVersion());
	}
	
	@Test
	public void unknownVMGetsUndefinedVersion() {
		properties("Acme VM", "Acme Inc.", "9.9", "9.9.1");
		PrintStream err = System.err;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setErr(new PrintStream(printed, true));
		try {
			JavaVM.Vendor vendor = JavaVM.VendorName.resolve();
			assertEquals("Acme Inc.", vendor.getName());
			// An unknown vendor keeps its name and gets the identifier built as vendor, N/A, then
			// the version in parentheses, printing an error to stderr.
			assertEquals("Acme Inc. N/A (9.9.1)", vendor.resolveVersion().getIdentifier());
		} finally {
			System.setErr(err);
		}
		assertTrue(printed.toString().startsWith("ERROR: Unable to resolve Java specification version of this JVM, returning N/A"));
	}
}
