/*
 * Tests sorting, selection and filtering in Main's file lists over the tree makeTree builds, whose
 * root holds Music, DCIM and notes.txt. Actions are reached by clicking bottom bar buttons and
 * picking a popup entry by its string with choose. Results are read from the root level's list,
 * the status bar, the rows and the saved preferences. The sort key, its direction and the filters
 * are all stored in the default shared preferences, which the assertions read back.
 */
package com.telsarix.storageanalyser.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.TextView;

import com.telsarix.storageanalyser.R;
import com.telsarix.storageanalyser.utils.FileInformationList;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

public class SelectionTest extends MainTestBase {
	/**
	 * The button's drawable shows both the key and the direction; shadowOf gives the resource id
	 * it was created from.
	 */
	int sortIcon() {
		ImageButton sort = (ImageButton) main.findViewById(R.id.bottombar_selectsort);
		return shadowOf(sort.getDrawable()).getCreatedFromResId();
	}

	FileInformationList rootContent() {
		return level(0).mListContent;
	}

	@Test
	public void sortingFollowsTheChosenKeyAndIsKept() throws Exception {
		makeTree();
		startBehindCheck();
		// Size descending is the starting order.
		assertEquals(R.drawable.ic_sort_size_desc, sortIcon());
		main.findViewById(R.id.bottombar_selectsort).performClick();
		choose(R.string.popupSortByName);
		// The first sort by name is descending: notes.txt leads, and DCIM, third of three entries,
		// comes last.
		assertEquals("notes.txt", rootContent().get(0).getName());
		assertEquals("DCIM", rootContent().get(2).getName());
		assertEquals(R.drawable.ic_sort_name_desc, sortIcon());

		// The same key again reverses the direction.
		main.findViewById(R.id.bottombar_selectsort).performClick();
		choose(R.string.popupSortByName);
		assertEquals("DCIM", rootContent().get(0).getName());
		assertEquals(R.drawable.ic_sort_name_asc, sortIcon());
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(main);
		assertEquals(FileInformationList.SORT_TYPE_NAME, settings.getInt("SortType", -1));
		assertEquals(FileInformationList.SORT_DIRECTION_ASCENDING, settings.getInt("SortDirection", -1));

		// A new key keeps the ascending direction: by count ascending, DCIM comes first and Music
		// last.
		main.findViewById(R.id.bottombar_selectsort).performClick();
		choose(R.string.popupSortByCount);
		assertEquals("DCIM", rootContent().get(0).getName());
		assertEquals("Music", rootContent().get(2).getName());
		assertEquals(R.drawable.ic_sort_count_asc, sortIcon());
	}

	@Test
	public void theSortPopupSitsOverItsButtonWithinTheScreen() throws Exception {
		makeTree();
		startBehindCheck();
		View sort = main.findViewById(R.id.bottombar_selectsort);
		sort.performClick();
		idle();
		View popup = main.mShownPopupDialg.getContentView();
		// The popup window's x plus its width must fit within the decor view, and its down arrow
		// must lie within the horizontal span of the button it points at.
		int x = ((WindowManager.LayoutParams) popup.getRootView().getLayoutParams()).x;
		assertTrue(x >= 0 && x + popup.getWidth() <= main.getWindow().getDecorView().getWidth());
		int[] button = new int[2];
		sort.getLocationOnScreen(button);
		int[] arrow = new int[2];
		View arrowDown = popup.findViewById(com.telsarix.widgets.popupwindows.R.id.arrow_down);
		arrowDown.getLocationOnScreen(arrow);
		assertEquals(View.VISIBLE, arrowDown.getVisibility());
		assertTrue(arrow[0] >= button[0] && arrow[0] + arrowDown.getWidth() <= button[0] + sort.getWidth());
	}

	@Test
	public void aLongClickSelectsAndOpensTheContextActions() throws Exception {
		makeTree();
		startBehindCheck();
		// Under the default size sort Music is the first row; the long click selects it, swaps the
		// bottom bars and opens the context popup.
		longClick(level(0), "Music");
		assertTrue(rootContent().get(0).isSelected());
		assertEquals(View.VISIBLE, main.findViewById(R.id.bottomBarContextOptions).getVisibility());
		assertEquals(View.GONE, main.findViewById(R.id.bottomBarOptions).getVisibility());
		assertTrue(main.mShownPopupDialg.isShowing());

		// Taps on a row or on its checkbox toggle it while a selection exists.
		tap(level(0), "DCIM");
		// DCIM is the second entry, at index 1.
		assertTrue(rootContent().get(1).isSelected());
		row(level(0), "DCIM").findViewById(R.id.selectedCheckBox).performClick();
		assertFalse(rootContent().get(1).isSelected());

		// Select all marks all three root items; select none clears them and brings the normal bar
		// back.
		main.findViewById(R.id.bottombar_context_select_all).performClick();
		assertEquals(3, rootContent().getSelectedCount());
		main.findViewById(R.id.bottombar_context_select_none).performClick();
		assertEquals(0, rootContent().getSelectedCount());
		assertEquals(View.VISIBLE, main.findViewById(R.id.bottomBarOptions).getVisibility());

		// Back with a selection clears it and leaves the view at one level.
		longClick(level(0), "notes.txt");
		main.onBackPressed();
		assertEquals(0, rootContent().getSelectedCount());
		assertEquals(1, main.mPresentFolderFragments.size());
	}

	@Test
	public void filteringMovesTheSelectionIntoTheFilteredTotals() throws Exception {
		makeTree();
		startBehindCheck();
		longClick(level(0), "DCIM");
		choose(R.string.popupFilter);
		waitForScans();
		// Filtering DCIM takes its 2 MiB and 1 file out of the totals, so 6.01 MiB in 4 files
		// becomes 4.01 MiB in 3 files. The filtered part is shown apart in parentheses and in
		// DCIM's row, and it is saved as FilterCount 1 with the path in Filter0.
		assertTrue(main.mFilters.areActive());
		assertEquals(new File(sdcard, "DCIM").getPath(), main.mFilters.get(0).getFilePath());
		assertEquals("4.01 MiB in 3 files", main.mStatusBarFileCountAndSize.getText().toString());
		assertEquals("(2 MiB in 1 files)", main.mStatusBarFilteredCountAndSize.getText().toString());
		View dcim = row(level(0), "DCIM");
		assertEquals(main.getResources().getColor(R.color.filelist_rowtext_filtered),
				((TextView) dcim.findViewById(R.id.filename)).getCurrentTextColor());
		assertEquals("(2 MiB in 1 files)", ((TextView) dcim.findViewById(R.id.filteredInfo)).getText().toString());
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(main);
		assertEquals(1, settings.getInt("FilterCount", 0));
		assertEquals(new File(sdcard, "DCIM").getPath(), settings.getString("Filter0", null));

		// The filter button switches whether filters apply.
		main.findViewById(R.id.bottombar_filter).performClick();
		assertFalse(main.mFilters.areActive());
		assertEquals("6.01 MiB in 4 files", main.mStatusBarFileCountAndSize.getText().toString());
		assertEquals(View.GONE, main.mStatusBarFilteredCountAndSize.getVisibility());
		main.findViewById(R.id.bottombar_filter).performClick();

		// A child of a filtered folder asks first. Its share of the fully filtered folder is 0 %.
		tap(level(0), "DCIM");
		// String.format uses the default locale, so the expected text has the same decimal mark as
		// that locale.
		assertEquals(String.format("%1.2f%%", 0d), text(row(level(1), "x.jpg"), R.id.filePercentage));
		longClick(level(1), "x.jpg");
		choose(R.string.popupFilter);
		assertEquals(main.getString(R.string.warningFilterAlreadyFilteredItem), shadowOf((AlertDialog) latestDialog()).getMessage().toString());
		((AlertDialog) latestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		// The negative button declines, leaving only the DCIM filter.
		assertEquals(1, main.mFilters.size());

		main.onBackPressed();
		main.onBackPressed();
		longClick(level(0), "DCIM");
		// Unfiltering restores the full totals once the scans finish.
		choose(R.string.popupUnFilter);
		waitForScans();
		assertEquals(0, main.mFilters.size());
		assertEquals("6.01 MiB in 4 files", main.mStatusBarFileCountAndSize.getText().toString());
	}

	@Test
	public void fiftySelectedItemsAskBeforeFiltering() throws Exception {
		makeSdcard();
		for (int i = 0; i < 50; i++)
			write(new File(sdcard, "many/f" + i), 10);
		// Sorted by name: sizes change under a size sort while the filter tasks run, which can
		// break the sort's ordering contract, and names do not.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putInt("SortType", FileInformationList.SORT_TYPE_NAME).commit();
		startBehindCheck();
		tap(level(0), "many");
		// The long click selects f0, and select all extends the selection to all 50 files before
		// context_choose opens the actions popup.
		longClick(level(1), "f0");
		main.findViewById(R.id.bottombar_context_select_all).performClick();
		main.findViewById(R.id.bottombar_context_choose).performClick();
		idle();
		choose(R.string.popupFilter);
		// At 50 selections the filter asks first and adds nothing until confirmed. Then each file
		// becomes a filter, and the first entry of mFiles counts 50 filtered items.
		assertEquals(main.getString(R.string.warningTooManySelections), shadowOf((AlertDialog) latestDialog()).getMessage().toString());
		assertEquals(0, main.mFilters.size());
		confirm();
		waitForScans();
		assertEquals(50, main.mFilters.size());
		assertEquals(50, main.mFiles.get(0).getFilteredCount());
		assertNull(main.mLastUsedFileListFragment);
	}
}
