/*
 * Launches Main, then reproduces onCreate's valid branch by hand so the app runs on a temporary
 * tree. mounts replaces the app's busybox with a shell script whose df prints a given mount table,
 * which turns the temporary card into a partition. Helpers find rows, tap them, pick popup entries
 * and confirm dialogs, and each step drains the main looper because the app reacts through posted
 * messages. The waiting helpers pump the looper while the app's background threads finish, so
 * tests call them before reading the disk or the totals.
 */
package com.telsarix.storageanalyser.ui;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.telsarix.storageanalyser.R;
import com.telsarix.storageanalyser.StorageAnalyserApp;
import com.telsarix.storageanalyser.utils.Busybox;

import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.function.BooleanSupplier;

/**
 * Launches Main as a launcher would, then starts the app behind its genuine-package check by doing
 * what onCreate's valid branch does, on a folder tree the test makes under a mount table the test
 * gives.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class MainTestBase {
	/**
	 * Each test gets a fresh temporary root holding the card tree, the df table and the script.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	StorageAnalyserApp app;
	ActivityController<Main> controller;
	Main main;
	/**
	 * Null until makeSdcard runs; startBehindCheck makes it when a test has not.
	 */
	File sdcard;

	/** Main as the launcher starts it: the check fails and its warning shows. */
	Main launch() {
		app = (StorageAnalyserApp) RuntimeEnvironment.getApplication();
		// setup runs create, start, resume and visible in order, so the start check has already
		// run.
		controller = Robolectric.buildActivity(Main.class).setup();
		main = controller.get();
		return main;
	}

	/** A start of version 1 with the tutorial seen: no version history and no tips. */
	static void seenEverything(int timesLaunched) {
		// The values are written with commit, so they are stored before Main reads them; the key
		// names are spelled as the app spells them.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putInt("CurrentVersionCode", 1).putInt("LastSeenTip", 9).putInt("TimesLauchned", timesLaunched).commit();
	}

	/** A tree at <tmp>/mnt/sdcard, mounted as an SD card partition of 1000000 KiB. */
	File makeSdcard() throws Exception {
		// Lives under the temporary root, so the path differs for each test.
		sdcard = new File(tmp.getRoot(), "mnt/sdcard");
		sdcard.mkdirs();
		return sdcard;
	}

	/** Music (4 MiB in 2 files), DCIM (2 MiB) and notes.txt (10 KiB) on the SD card. */
	void makeTree() throws Exception {
		makeSdcard();
		write(new File(sdcard, "Music/a.mp3"), 3 * 1024 * 1024);
		write(new File(sdcard, "Music/b.mp3"), 1024 * 1024);
		write(new File(sdcard, "DCIM/x.jpg"), 2 * 1024 * 1024);
		write(new File(sdcard, "notes.txt"), 10 * 1024);
	}

	static File write(File file, int bytes) throws Exception {
		// Missing parent folders are created, so nested paths such as Music/Rock/a.mp3 work; the
		// content is the given count of zero bytes, and 0 gives an empty file.
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			out.write(new byte[bytes]);
		}
		return file;
	}

	/**
	 * Hands Busybox a busybox whose df prints the given mounts (lines of "origin path"), and
	 * whose other commands go to the app's own busybox, then reloads the partitions.
	 */
	void mounts(String... mounts) throws Exception {
		Busybox busybox = app.getBusyBoxWrapper();
		// The real busybox path is kept so the script can hand every other command to it.
		String realBusybox = (String) get(busybox, "mBusyBoxPath");
		StringBuilder table = new StringBuilder("Filesystem 1024-blocks Used Available Capacity Mounted on\n");
		for (String mount : mounts) {
			// Each entry is split at its spaces into the origin and the mount point.
			String[] parts = mount.split(" ");
			// Every partition reports 1000000 blocks of 1024 bytes, 250000 used and 750000
			// available, in df's column order.
			table.append(parts[0]).append("   1000000   250000   750000  25% ").append(parts[1]).append('\n');
		}
		File dfTable = new File(tmp.getRoot(), "df.txt");
		try (FileOutputStream out = new FileOutputStream(dfTable)) {
			out.write(table.toString().getBytes(StandardCharsets.UTF_8));
		}
		File fake = new File(tmp.getRoot(), "busybox");
		try (FileOutputStream out = new FileOutputStream(fake)) {
			// The script answers df from the table file and execs the real busybox with the same
			// arguments for anything else.
			out.write(("#!/bin/sh\nif [ \"$1\" = df ]; then cat '" + dfTable + "'; else exec '" + realBusybox + "' \"$@\"; fi\n")
					.getBytes(StandardCharsets.UTF_8));
		}
		// The script must be executable for the app to run it as a process.
		fake.setExecutable(true);
		set(busybox, "mBusyBoxPath", fake.getPath());
		// Reloading runs the new df, so the partitions are built from the table.
		app.updatePartitionList();
	}

	/** Launches Main, closes its warning without finishing and mounts the given partitions. */
	void launchBehindCheck(String... mounts) throws Exception {
		launch();
		// Requires launch to have shown a dialog, as the failed check does.
		ShadowDialog.getLatestDialog().dismiss();
		mounts(mounts);
	}

	/**
	 * Launches Main behind its check with the given mounts (by default the SD card tree alone),
	 * does what onCreate's valid branch does, then waits for the first scan.
	 */
	Main startBehindCheck(String... mounts) throws Exception {
		if (mounts.length == 0) {
			if (sdcard == null)
				makeSdcard();
			// The default line mounts the card tree under that device origin.
			mounts = new String[] { "/dev/block/vold/179:1 " + sdcard.getPath() };
		}
		launchBehindCheck(mounts);
		validBranch();
		waitForScans();
		return main;
	}

	/** onCreate's valid branch for a first launch, as Main runs it. */
	void validBranch() {
		main.mFiles.setFilters(main.mFilters);
		// The steps follow Main's order: filters before the list is built, the layout before
		// initViews, and the partition before the first level opens.
		main.mTimesLaunched++;
		main.setContentView(R.layout.main);
		app.setCurrentPartition(app.getBusyBoxWrapper().getApplicableBasicPartition());
		// With no applicable partition there is no list and no level, and the toast path is taken
		// instead.
		if (app.getCurrentPartition() != null)
			main.mFiles.initializeList(main.getApplicationContext(), app.getCurrentPartition().getPath());
		main.initViews();
		main.updateFragmentsAllowed();
		main.showVersionHistoryIfNeeded();
		if (app.getCurrentPartition() != null) {
			main.openNewFolderLevel(app.getCurrentPartition().getPath());
			main.startListUpdate();
		} else {
			main.mStartDidShowAPopUp = true;
			main.showNoBasicPartitionFoundToast();
		}
		main.updateButtons();
		// The rating question is asked only when no other popup showed at start.
		if (!main.mStartDidShowAPopUp)
			main.showPlayStoreCommentQuestionDialog();
	}

	/** Runs the main looper until every update task has ended. */
	void waitForScans() throws Exception {
		// The threads finish on their own, but the looper must still be pumped so the results they
		// post to the main thread arrive.
		runUntil(() -> main.mThreadsRunning.isEmpty());
		// Then 600 ms of looper time passes, so delayed UI messages scheduled after the tasks end
		// also run.
		ShadowLooper.idleMainLooper(600, java.util.concurrent.TimeUnit.MILLISECONDS);
		idle();
	}

	/**
	 * Waits for the copy or move worker (the paste handler empties the clipboard when its
	 * progress dialog closes), then for the rescans that follow it.
	 */
	void waitForFileOperation() throws Exception {
		// The paste handler clearing the clipboard is the end signal.
		runUntil(() -> main.mClipboard == null);
		waitForScans();
	}

	/** Runs the main looper while background threads work, until done holds or 20 s pass. */
	static void runUntil(BooleanSupplier done) throws Exception {
		long end = System.currentTimeMillis() + 20000;
		// The do-while idles at least once even if done already holds, and the 20 ms sleep gives
		// background threads time; at the deadline it returns without failing, leaving the
		// caller's assertions to report the problem.
		do {
			idle();
			Thread.sleep(20);
		} while (!done.getAsBoolean() && System.currentTimeMillis() < end);
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	static void idleFor(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	FileListFragment level(int index) {
		return main.mPresentFolderFragments.get(index);
	}

	/** The shown row of the named entry in a level's list. */
	View row(FileListFragment level, String name) {
		// A ListView creates rows only when it is laid out, and a 320 by 10000 pixel layout leaves
		// room for every row of these small lists.
		ListView list = level.getListView();
		list.measure(View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(10000, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 320, 10000);
		for (int i = 0; i < list.getChildCount(); i++) {
			View row = list.getChildAt(i);
			// Rows are matched by the exact text of their shown name.
			if (((android.widget.TextView) row.findViewById(R.id.filename)).getText().toString().equals(name))
				return row;
		}
		throw new AssertionError("no row " + name + " in " + level.getTag());
	}

	static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	void tap(FileListFragment level, String name) {
		// The click goes to rowTextContent, and the looper then runs so the resulting popup or
		// navigation is in place.
		row(level, name).findViewById(R.id.rowTextContent).performClick();
		idle();
	}

	void longClick(FileListFragment level, String name) {
		row(level, name).findViewById(R.id.rowTextContent).performLongClick();
		idle();
	}

	/** Clicks the entry of the shown popup whose title is the given string. */
	void choose(int title) {
		// Entries lie in a table of rows, and each is matched by its item text against the
		// resolved string.
		TableLayout table = (TableLayout) main.mShownPopupDialg.getContentView().findViewById(R.id.content_root);
		for (int i = 0; i < table.getChildCount(); i++)
			for (int j = 0; j < ((TableRow) table.getChildAt(i)).getChildCount(); j++) {
				View entry = ((TableRow) table.getChildAt(i)).getChildAt(j);
				if (((TextView) entry.findViewById(R.id.item_text)).getText().toString().equals(main.getString(title))) {
					entry.performClick();
					// A popup closes 300 ms after a click.
					idleFor(400);
					return;
				}
			}
		throw new AssertionError("no popup entry " + main.getString(title));
	}

	/**
	 * Presses the positive button of the latest dialog and runs whatever that posts.
	 */
	static void confirm() {
		((AlertDialog) latestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
	}

	static Dialog latestDialog() {
		// Robolectric's record of the last dialog made, which may already be dismissed.
		return ShadowDialog.getLatestDialog();
	}

	static Object get(Object target, String name) throws Exception {
		// getDeclaredField looks only at the object's own class, so a field declared in a
		// superclass is not found.
		Field field = target.getClass().getDeclaredField(name);
		field.setAccessible(true);
		return field.get(target);
	}

	static void set(Object target, String name, Object value) {
		try {
			Field field = target.getClass().getDeclaredField(name);
			field.setAccessible(true);
			field.set(target, value);
		} catch (ReflectiveOperationException e) {
			// Reflection failures fail the test as assertion errors, so set needs no throws
			// clause.
			throw new AssertionError(e);
		}
	}
}
