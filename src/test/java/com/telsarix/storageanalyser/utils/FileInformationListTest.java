/*
 * Checks FileInformationList on hand-built trees: totals carried up to every ancestor, sorting by
 * each key and direction, selection and filter state, highlighting and path lookups. The entry
 * helper builds a detached item whose full path is the parent's path plus "/" and the name; folder
 * also gives it a content list and registers it in the parent's content, while plain entries are
 * never added anywhere. Every list shares the one FilterList field, so adding a filter or
 * activating the filters changes how all lists in the test count and sort.
 */
package com.telsarix.storageanalyser.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FileInformationListTest {
	FilterList filters = new FilterList();

	FileInformation entry(FileInformation parent, String name, long size) {
		FileInformation entry = new FileInformation();
		entry.setName(name);
		// A null parent yields a path of "/" plus the name, such as "/sdcard".
		entry.setFullPath((parent == null ? "" : parent.getFullPath()) + "/" + name);
		entry.setReadedSize(size);
		entry.setParent(parent);
		return entry;
	}

	FileInformation folder(FileInformation parent, String name) {
		FileInformation folder = entry(parent, name, 0);
		folder.setIsDirectory(true);
		FileInformationList content = new FileInformationList();
		content.setFilters(filters);
		folder.setFolderContent(content);
		if (parent != null)
			parent.getFolderContent().add(folder);
		return folder;
	}

	FileInformationList list(FileInformation... entries) {
		FileInformationList list = new FileInformationList();
		list.setFilters(filters);
		for (FileInformation entry : entries)
			list.add(entry);
		return list;
	}

	/**
	 * Joins the names in iteration order with spaces, so a sort result can be checked as one
	 * string.
	 */
	static String names(FileInformationList list) {
		StringBuilder names = new StringBuilder();
		for (FileInformation entry : list)
			names.append(entry.getName()).append(' ');
		return names.toString().trim();
	}

	@Test
	public void fileTotalsReachEveryParentOnceAndMoveWithTheFilters() {
		FileInformation root = folder(null, "sdcard");
		FileInformation music = folder(root, "Music");
		FileInformation song = entry(music, "a.mp3", 500);
		FileInformationList rules = music.getFolderContent();
		rules.updateSingleFileInformation(song);
		// Updating the same song twice still counts it once: count 1 and 500 bytes at the root.
		rules.updateSingleFileInformation(song);
		assertEquals(1, root.getCount());
		assertEquals(500L, (long) root.getSize());
		assertEquals(1, music.getCount());

		filters.add(new Filter(music.getFullPath(), true));
		// Once Music is filtered, re-updating moves the song's 500 bytes and count from the plain
		// totals into the filtered ones at every ancestor.
		rules.updateSingleFileInformation(song);
		assertEquals(0, root.getCount());
		assertEquals(0L, (long) root.getSize());
		assertEquals(1, root.getFilteredCount());
		assertEquals(500L, (long) root.getFilteredSize());

		// A changed size counts its difference only.
		filters.clear();
		song.setReadedSize(800L);
		// The size went from 500 to 800, yet the root shows 800 and not 1300, and the filtered
		// totals drop back to 0.
		rules.updateSingleFileInformation(song);
		assertEquals(1, root.getCount());
		assertEquals(800L, (long) root.getSize());
		assertEquals(0, root.getFilteredCount());
		assertEquals(0L, (long) music.getFilteredSize());
	}

	@Test
	public void sortingRanksByEachKeyAndDirection() {
		FileInformation big = entry(null, "big", 0);
		big.setSize(100L);
		big.setCount(1);
		big.setDateTime(3000L);
		FileInformation filtered = entry(null, "Filtered", 0);
		filtered.setSize(10L);
		filtered.setFilteredSize(200L);
		filtered.setCount(3);
		filtered.setDateTime(1000L);
		FileInformation small = entry(null, "small", 0);
		small.setSize(50L);
		small.setCount(2);
		small.setDateTime(2000L);
		FileInformationList list = list(big, filtered, small);

		list.sort();
		// Default sort is by size, descending; with filters inactive the filtered 200 also counts,
		// putting Filtered (10 + 200) above big (100).
		assertEquals("Filtered big small", names(list));
		filters.setAreActive(true);
		list.sort();
		// With filters active only the plain size 10 counts, so Filtered drops to last.
		assertEquals("big small Filtered", names(list));
		list.toggleSortDirection();
		list.sort();
		assertEquals("Filtered small big", names(list));

		list.setSortType(FileInformationList.SORT_TYPE_NAME);
		list.sort();
		// Names compare without case: big, Filtered, small; a case-sensitive order would put the
		// capital F first.
		assertEquals("big Filtered small", names(list));
		list.setSortType(FileInformationList.SORT_TYPE_DATE);
		list.sort();
		// Still ascending: dates 1000, 2000, 3000.
		assertEquals("Filtered small big", names(list));
		list.setSortType(FileInformationList.SORT_TYPE_COUNT);
		list.toggleSortDirection();
		list.sort();
		// Toggled back to descending: counts 3, 2, 1.
		assertEquals("Filtered small big", names(list));
		list.setSortDirection(7);
		list.toggleSortDirection();
		// A direction that is neither constant toggles to ascending.
		assertEquals(FileInformationList.SORT_DIRECTION_ASCENDING, list.getSortDirection());
	}

	@Test
	public void theSelectionKnowsItsCountAndFilterState() {
		FileInformation root = folder(null, "sdcard");
		FileInformation a = entry(root, "a", 1);
		FileInformation b = entry(root, "b", 1);
		FileInformationList list = list(a, b);
		// Nothing selected gives NONE.
		assertEquals(FileInformationList.SelectionFilterState.NONE, list.getSelectionFilterState());
		filters.add(new Filter(a.getFullPath(), true));
		a.setSelected(true);
		assertEquals(1, list.getSelectedCount());
		// Only a filtered item is selected, so the state is FILTERED.
		assertEquals(FileInformationList.SelectionFilterState.FILTERED, list.getSelectionFilterState());
		b.setSelected(true);
		assertEquals(FileInformationList.SelectionFilterState.BOTH, list.getSelectionFilterState());
		a.setSelected(false);
		// Only the unfiltered b remains selected, so the state turns to UNFILTERED.
		assertEquals(FileInformationList.SelectionFilterState.UNFILTERED, list.getSelectionFilterState());
		list.selectAll();
		assertEquals(2, list.getSelectedList().size());
		list.resetSelected();
		assertEquals(0, list.getSelectedCount());

		assertTrue(list.setHighlighted(b.getFullPath()));
		assertTrue(b.isHighlighted());
		// A path not in the list returns false and also clears the earlier highlight on b.
		assertFalse(list.setHighlighted("/nowhere"));
		assertFalse(b.isHighlighted());
	}

	@Test
	public void lookupsFindFoldersAtAnyDepthButFilesOnlyAmongChildren() {
		FileInformationList files = new FileInformationList();
		files.setFilters(filters);
		// The list starts with one root entry named after the last part of the given path.
		files.initializeList(RuntimeEnvironment.getApplication(), "/mnt/sdcard");
		FileInformation root = files.get(0);
		assertEquals("sdcard", root.getName());
		FileInformation music = folder(root, "Music");
		FileInformation rock = folder(music, "Rock");
		FileInformation song = entry(rock, "a.mp3", 1);
		rock.getFolderContent().add(song);
		assertEquals(rock, files.getFileInformationIncludingSubfolders("/mnt/sdcard/Music/Rock"));
		// Deep lookup finds folders at any depth but not files, so a.mp3 under Rock gives null.
		assertNull(files.getFileInformationIncludingSubfolders("/mnt/sdcard/Music/Rock/a.mp3"));
		assertEquals(music, FileInformationList.getFileInformation(root, "/mnt/sdcard/Music"));
		// The static lookup searches only the given entry's direct children; Rock sits one level
		// deeper.
		assertNull(FileInformationList.getFileInformation(root, "/mnt/sdcard/Music/Rock"));
		assertTrue(music.getFolderContent().isFileInfoInThisList(rock));
	}
}
