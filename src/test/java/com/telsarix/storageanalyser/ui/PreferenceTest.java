/*
 * Tests the preference screens both ways they open. MainPreferenceActivity builds one list of
 * every preference, while MainPreferenceFragmentActivity offers two headers whose pages headerPage
 * opens. click and slide drive a preference as a tap on its row would, then idle the main looper
 * so posted work finishes. settings reads the default shared preferences the app writes. The
 * RootTools shadow lets each test choose the root answer and see which thread asked. Several tests
 * then start Main to see a saved value take effect.
 */
package com.telsarix.storageanalyser.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.util.TypedValue;
import android.widget.ListAdapter;
import android.widget.SeekBar;
import android.widget.TextView;

import com.stericson.RootTools.RootTools;
import com.telsarix.storageanalyser.R;
import com.telsarix.widgets.popupwindows.PopupWindowWidget;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Robolectric applies shadows only to instrumented classes, so the RootTools package is
 * instrumented for ShadowRootTools to replace the library's static method.
 */
@Config(shadows = PreferenceTest.ShadowRootTools.class, instrumentedPackages = "com.stericson.RootTools")
public class PreferenceTest extends MainTestBase {
	/** Whether su gives root here, set by each test; and whether the UI thread ever asked. */
	@Implements(RootTools.class)
	public static class ShadowRootTools {
		/**
		 * Static fields outlive a single test, so a test that depends on them sets both first.
		 */
		static boolean accessGiven;
		static volatile boolean askedOnUiThread;

		@Implementation
		public static boolean isAccessGiven() {
			// The |= keeps the flag set once any call came from the main looper's thread; it is
			// volatile because the check may run on a worker thread while the test reads it on the
			// main one.
			askedOnUiThread |= Looper.myLooper() == Looper.getMainLooper();
			return accessGiven;
		}
	}

	SharedPreferences settings() {
		return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
	}

	/** Taps the preference's row, as the list of the screen does. */
	static void click(PreferenceScreen screen, String key) {
		// Rows are matched by identity with the preference found by key. The row's index is passed
		// as both position and id to onItemClick, and idle lets posted work run. A key that is not
		// among the root adapter's rows fails the test.
		ListAdapter rows = screen.getRootAdapter();
		for (int i = 0; i < rows.getCount(); i++)
			if (rows.getItem(i) == screen.findPreference(key)) {
				screen.onItemClick(null, null, i, i);
				idle();
				return;
			}
		throw new AssertionError("no preference " + key);
	}

	/** Moves the slider of a SeekBarPreference and confirms its dialog. */
	static void slide(PreferenceScreen screen, String key, int value) {
		click(screen, key);
		// The SeekBar counts from zero, so the value is shifted by mMinValue: with a minimum of
		// 10, a value of 30 sets progress 20. The label must then show the value itself before the
		// positive button saves it.
		SeekBarPreference slider = (SeekBarPreference) screen.findPreference(key);
		AlertDialog dialog = (AlertDialog) slider.getDialog();
		SeekBar bar = (SeekBar) dialog.findViewById(R.id.seek_bar);
		bar.setProgress(value - slider.mMinValue);
		assertEquals(String.valueOf(value), ((TextView) dialog.findViewById(R.id.current_value)).getText().toString());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
	}

	MainPreferenceActivity oneListScreen() {
		return Robolectric.buildActivity(MainPreferenceActivity.class).setup().get();
	}

	/** The page of the header at the given index, opened as a phone opens it. */
	StockPreferenceFragment headerPage(int index) {
		// onBuildHeaders fills the list, and the test expects exactly two headers. idle lets the
		// transaction from onHeaderClick run before the fragment manager is searched, and the
		// first StockPreferenceFragment found is returned.
		MainPreferenceFragmentActivity headers = Robolectric.buildActivity(MainPreferenceFragmentActivity.class).setup().get();
		List<PreferenceActivity.Header> list = new ArrayList<PreferenceActivity.Header>();
		headers.onBuildHeaders(list);
		assertEquals(2, list.size());
		headers.onHeaderClick(list.get(index), index);
		idle();
		for (Fragment fragment : headers.getFragmentManager().getFragments())
			if (fragment instanceof StockPreferenceFragment)
				return (StockPreferenceFragment) fragment;
		throw new AssertionError("no page");
	}

	@Test
	public void theMenuOpensTheHeadersAndTheirPages() throws Exception {
		seenEverything(2);
		startBehindCheck();
		main.findViewById(R.id.actionbar_menu).performClick();
		choose(R.string.menuPreferences);
		// Only the started intent is checked here; the header pages are built separately by
		// headerPage.
		assertEquals(MainPreferenceFragmentActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

		assertNotNull(headerPage(0).findPreference("OverwrittenMainRowFontSize"));
		assertNotNull(headerPage(1).findPreference("UseSuRights"));
		// The screen for Android below 3.0 shows all four files in one list.
		PreferenceScreen all = oneListScreen().getPreferenceScreen();
		assertNotNull(all.findPreference("UseLightTheme"));
		assertNotNull(all.findPreference("ShowSystemPartitions"));
		// The count covers the top-level preferences of the one-list screen.
		assertEquals(11, all.getPreferenceCount());
	}

	@Test
	public void theLightThemeRestartsMainAndThePreferenceScreens() throws Exception {
		seenEverything(2);
		startBehindCheck();
		main.findViewById(R.id.actionbar_menu).performClick();
		choose(R.string.menuPreferences);
		// Handing back the preferences result with UseLightTheme now true finishes Main and starts
		// it again.
		Intent preferences = shadowOf(main).getNextStartedActivity();
		settings().edit().putBoolean("UseLightTheme", true).commit();
		shadowOf(main).receiveResult(preferences, Activity.RESULT_OK, null);
		assertTrue(main.isFinishing());
		assertEquals(Main.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

		// The restarted Main uses the light popup theme, the light row text colour and the ballon
		// background for its popups.
		makeTree();
		startBehindCheck();
		assertEquals(PopupWindowWidget.ThemeType.Light, main.mActionBallonWindowTheme);
		assertEquals(main.getResources().getColor(R.color.filelist_rowtext_normal_light),
				((TextView) row(level(0), "Music").findViewById(R.id.filename)).getCurrentTextColor());
		longClick(level(0), "Music");
		assertEquals(R.drawable.ballon, shadowOf(main.mShownPopupDialg.getContentView().findViewById(R.id.scroller).getBackground()).getCreatedFromResId());

		MainPreferenceActivity oneList = oneListScreen();
		// The click turns the saved true into false, and the one-list activity finishes; a click
		// on the header page likewise finishes that page's activity.
		click(oneList.getPreferenceScreen(), "UseLightTheme");
		assertFalse(settings().getBoolean("UseLightTheme", true));
		assertTrue(oneList.isFinishing());
		StockPreferenceFragment page = headerPage(0);
		click(page.getPreferenceScreen(), "UseLightTheme");
		assertTrue(page.getActivity().isFinishing());
	}

	@Test
	public void theListCountSlidersSetHowManyLevelsShow() throws Exception {
		PreferenceScreen screen = oneListScreen().getPreferenceScreen();
		// The portrait count slider stays disabled until OverrideListCount is checked, so the box
		// is clicked before sliding.
		assertFalse(screen.findPreference("OverwrittenPortraitListCount").isEnabled());
		click(screen, "OverrideListCount");
		slide(screen, "OverwrittenPortraitListCount", 3);
		assertEquals(3, settings().getInt("OverwrittenPortraitListCount", 0));

		makeTree();
		write(new File(sdcard, "Music/Rock/c.mp3"), 1);
		startBehindCheck();
		// With three levels allowed, opening Music and then Rock gives three levels, and none of
		// them is hidden, level 0 included.
		assertEquals(3, main.mFragmentsAllowed);
		tap(level(0), "Music");
		tap(level(1), "Rock");
		assertFalse(level(0).isHidden());
		assertFalse(level(2).isHidden());
	}

	@Test
	public void theFontSizeSliderSetsTheRowText() throws Exception {
		StockPreferenceFragment page = headerPage(0);
		click(page.getPreferenceScreen(), "OverrideFontSize");
		slide(page.getPreferenceScreen(), "OverwrittenMainRowFontSize", 30);
		assertEquals(30, settings().getInt("OverwrittenMainRowFontSize", 0));

		makeTree();
		startBehindCheck();
		// The saved size is in dp; applyDimension turns 30 dp into pixels with the display's
		// density, the unit getTextSize reports, compared within 0.01.
		float expected = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 30, main.getResources().getDisplayMetrics());
		assertEquals(expected, ((TextView) row(level(0), "Music").findViewById(R.id.filename)).getTextSize(), 0.01);
	}

	@Test
	public void folderAnimationsCanBeSwitchedOff() throws Exception {
		makeTree();
		startBehindCheck();
		tap(level(0), "Music");
		// With animations on, the animation built for opening level 1 has members; after the
		// preference is set, a fresh start of Main builds an empty one.
		assertFalse(main.createFragmentAnimation(level(1), true).getAnimations().isEmpty());

		click(oneListScreen().getPreferenceScreen(), "DisableFolderAnimations");
		assertTrue(settings().getBoolean("DisableFolderAnimations", false));
		startBehindCheck();
		tap(level(0), "Music");
		assertTrue(main.createFragmentAnimation(level(1), true).getAnimations().isEmpty());
	}

	@Test
	public void showingSystemPartitionsWarnsFirst() {
		MainPreferenceActivity oneList = oneListScreen();
		// The first click turns the option on and shows the warning. The header page shares the
		// same preferences, so its first click turns the option off, and its second turns it on
		// and warns again.
		click(oneList.getPreferenceScreen(), "ShowSystemPartitions");
		assertTrue(settings().getBoolean("ShowSystemPartitions", false));
		assertEquals(oneList.getString(R.string.warningSystemPartitions), shadowOf((AlertDialog) latestDialog()).getMessage().toString());

		StockPreferenceFragment page = headerPage(1);
		click(page.getPreferenceScreen(), "ShowSystemPartitions");
		assertFalse(settings().getBoolean("ShowSystemPartitions", true));
		click(page.getPreferenceScreen(), "ShowSystemPartitions");
		assertEquals(oneList.getString(R.string.warningSystemPartitions), shadowOf((AlertDialog) latestDialog()).getMessage().toString());
	}

	@Test
	public void suRightsStayOnlyWhenRootIsGiven() throws Exception {
		// Both static flags are reset, so earlier tests leave no trace.
		ShadowRootTools.accessGiven = false;
		ShadowRootTools.askedOnUiThread = false;
		MainPreferenceActivity oneList = oneListScreen();
		// The click checks the box. The root check then finds no root, unchecks the box, saves
		// false and shows the no-root warning.
		click(oneList.getPreferenceScreen(), "UseSuRights");
		CheckBoxPreference suRights = (CheckBoxPreference) oneList.getPreferenceScreen().findPreference("UseSuRights");
		// The check runs off the UI thread, which takes its answer afterwards.
		runUntil(() -> !suRights.isChecked());
		assertFalse(suRights.isChecked());
		assertFalse(settings().getBoolean("UseSuRights", true));
		assertEquals(oneList.getString(R.string.warningNoRoot), shadowOf((AlertDialog) latestDialog()).getMessage().toString());

		StockPreferenceFragment page = headerPage(1);
		click(page.getPreferenceScreen(), "UseSuRights");
		// On the header page the same refusal saves false, and askedOnUiThread staying false shows
		// that isAccessGiven never ran on the main thread.
		runUntil(() -> !settings().getBoolean("UseSuRights", true));
		assertFalse(settings().getBoolean("UseSuRights", true));
		assertFalse(ShadowRootTools.askedOnUiThread);

		// With root given, the true from the click stays saved.
		ShadowRootTools.accessGiven = true;
		click(page.getPreferenceScreen(), "UseSuRights");
		assertTrue(settings().getBoolean("UseSuRights", false));
	}
}
