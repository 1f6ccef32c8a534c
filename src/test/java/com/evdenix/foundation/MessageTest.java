/*
 * Checks Message.format: indexed placeholders are replaced by parameters, null parameters print as
 * <null>, and unmatched or escaped placeholders stay as written.
 */
package com.evdenix.foundation;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class MessageTest {
	
	@Test
	public void replacesPlaceholders() {
		assertEquals("x and <null>, x", Message.format("{0} and {1}, {0}", new Object[]{"x", null}));
	}
	
	@Test
	public void leavesOtherPlaceholdersAsTyped() {
		// Out-of-range indexes and non-numeric braces are left untouched.
		assertEquals("{5} {12} {a}", Message.format("{5} {12} {a}", new Object[]{"x", "y"}));
	}
	
	@Test
	public void escapesBraceAndKeepsMessageWithoutParameters() {
		assertEquals("{0} is x", Message.format("\\{0} is {0}", new Object[]{"x"}));
		// With null parameters the message comes back unchanged, backslash included.
		assertEquals("\\{0} is {0}", Message.format("\\{0} is {0}", null));
	}
}
