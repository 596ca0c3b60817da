/*
 * Checks ValueConverter's binary-prefix size text and its number grouping under the US locale,
 * which the static block sets before the class loads.
 */
package com.telsarix.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.util.Locale;

public class ValueConverterTest {
	static {
		// ValueConverter takes its number format from the default locale when it loads.
		Locale.setDefault(Locale.US);
	}

	@Test
	public void sizesTakeTheLargestBinaryPrefixTheyExceed() {
		// Exactly 1024 stays in bytes; the next prefix is taken only once the value exceeds it, so
		// 1536 shows 1.5 KiB and 1 MiB shows 1,024 KiB.
		assertEquals("1,024 B", ValueConverter.ConvertLongToIECbinaryPrefix(1024));
		assertEquals("1.5 KiB", ValueConverter.ConvertLongToIECbinaryPrefix(1536));
		assertEquals("1,024 KiB", ValueConverter.ConvertLongToIECbinaryPrefix(1024L * 1024));
		// 2.333 GiB is shown with two decimals, 2.33.
		assertEquals("2.33 GiB", ValueConverter.ConvertLongToIECbinaryPrefix((long) (2.333 * 1024 * 1024 * 1024)));
		// Long.MAX_VALUE is one byte short of 8 EiB and rounds to 8.
		assertEquals("8 EiB", ValueConverter.ConvertLongToIECbinaryPrefix(Long.MAX_VALUE));
		// A negative value gets no prefix.
		assertEquals("-5 B", ValueConverter.ConvertLongToIECbinaryPrefix(-5));
		assertEquals("12,345", ValueConverter.FormatNumbers(12345));
	}
}
