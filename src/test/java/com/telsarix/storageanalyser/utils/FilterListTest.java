/*
 * Checks FilterList: a filter covers its own path and every path below it, exact lookups return
 * the filter's index, and adding a path twice keeps a single filter.
 */
package com.telsarix.storageanalyser.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class FilterListTest {
	@Test
	public void aFilterCoversItsPathAndEverythingBelow() {
		FilterList filters = new FilterList();
		// Adding a path not yet filtered returns true.
		assertTrue(filters.add(new Filter("/sdcard/DCIM", true)));
		assertTrue(filters.add(new Filter("/sdcard/Music", true)));
		assertTrue(filters.isFiltered("/sdcard/DCIM"));
		assertTrue(filters.isFiltered("/sdcard/Music/a.mp3"));
		assertFalse(filters.isFiltered("/sdcard/Movies"));
		// A sibling whose name begins with a filtered folder's name is not below it.
		assertFalse(filters.isFiltered("/sdcard/Music2/b.mp3"));
		// Indexes follow insertion order, so the second filter added is at 1.
		assertEquals(1, filters.getFilter("/sdcard/Music"));
		// getFilter matches the exact path, not what lies below it.
		assertEquals(-1, filters.getFilter("/sdcard/Music/a.mp3"));
	}

	@Test
	public void aPathIsFilteredOnce() {
		FilterList filters = new FilterList();
		filters.add(new Filter("/sdcard/DCIM", true));
		// The duplicate is refused with false and the size stays 1.
		assertFalse(filters.add(new Filter("/sdcard/DCIM", true)));
		assertEquals(1, filters.size());
	}
}
