/*
 * Exercises Main's partition handling under Robolectric. Each test builds folders on disk and
 * passes mount lines of the form "device mountpoint" to startBehindCheck. It then drives the UI
 * and checks the current partition, the root level and the partition chooser. The chooser opens
 * from its bottom bar button and is read back through popupEntries, whose order follows the table,
 * so index 0 is the first partition offered. ShowSystemPartitions is written to the default shared
 * preferences before the chooser opens whenever system partitions must appear.
 */
package com.telsarix.storageanalyser.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.telsarix.storageanalyser.R;
import com.telsarix.storageanalyser.utils.Busybox;
import com.telsarix.storageanalyser.utils.FileInformation;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class PartitionTest extends MainTestBase {
	/**
	 * A second temporary folder under /dev/shm, a memory-backed file system on Linux, so it can
	 * lie on another file system than the rest of the tree; the rule fails where that folder is
	 * absent.
	 */
	@Rule
	public TemporaryFolder otherDisk = new TemporaryFolder(new File("/dev/shm"));

	/**
	 * The cast to TextView holds only for toasts whose view is a TextView.
	 */
	static String toastText() {
		return ((TextView) ShadowToast.getLatestToast().getView()).getText().toString();
	}

	/** The entries of the shown popup, each the name of a partition or an action's title. */
	List<View> popupEntries() {
		// Rows are walked in order and each row's cells from left to right, so the list keeps
		// reading order however many columns the table uses.
		TableLayout table = (TableLayout) main.mShownPopupDialg.getContentView().findViewById(R.id.content_root);
		List<View> entries = new ArrayList<View>();
		for (int i = 0; i < table.getChildCount(); i++)
			for (int j = 0; j < ((TableRow) table.getChildAt(i)).getChildCount(); j++)
				entries.add(((TableRow) table.getChildAt(i)).getChildAt(j));
		return entries;
	}

	/**
	 * Only chooser entries carry the choosePartitionAction_Name label.
	 */
	static String partitionName(View entry) {
		return ((TextView) entry.findViewById(R.id.choosePartitionAction_Name)).getText().toString();
	}

	@Test
	public void theSdCardIsFoundAndOpened() throws Exception {
		// With no mount lines given, the default setup yields the sdcard as an SDcard partition
		// and tags the root level with its path.
		startBehindCheck();
		assertEquals(sdcard.getPath(), app.getCurrentPartition().getPath());
		assertEquals(Busybox.PartitionType.SDcard, app.getCurrentPartition().getType());
		assertEquals(sdcard.getPath(), level(0).getTag());
	}

	@Test
	public void withoutABasicPartitionTheHintShows() throws Exception {
		// Only the root and /data are mounted, so no basic partition exists: no current partition
		// is set, and the warning toast shows instead.
		startBehindCheck("/dev/root /", "/dev/block/sda1 /data");
		assertNull(app.getCurrentPartition());
		assertEquals(main.getString(R.string.warningBasicPartition), toastText());
	}

	@Test
	public void aMountPointShowsItsHintThenTheChooser() throws Exception {
		makeSdcard();
		File usb = new File(sdcard, "usbdisk");
		write(new File(usb, "film.mkv"), 5000);
		// The USB disk is mounted inside the sdcard, so the sdcard's scan meets it as a folder.
		startBehindCheck("/dev/block/vold/179:1 " + sdcard.getPath(), "/dev/block/sda1 " + usb.getPath());
		FileInformation usbEntry = level(0).mListContent.get(0);
		// film.mkv lies inside it, yet the entry counts 0 files and its row shows the mount point
		// hint in place of a size.
		assertTrue(usbEntry.isMountPoint());
		assertEquals(0, usbEntry.getCount());
		assertEquals(main.getString(R.string.mountPointHint),
				((TextView) row(level(0), "usbdisk").findViewById(R.id.filesize)).getText().toString());

		// The tap opens no new level, only a toast; after 5000 ms of idling the chooser pops up
		// with the two partitions.
		tap(level(0), "usbdisk");
		assertEquals(main.getString(R.string.warningmountPoint), toastText());
		assertEquals(1, main.mPresentFolderFragments.size());
		idleFor(5000);
		assertNotNull(main.mShownPopupDialg);
		assertEquals(2, popupEntries().size());
	}

	@Test
	public void choosingAPartitionScansItAsTheNewRoot() throws Exception {
		makeSdcard();
		File usb = new File(tmp.getRoot(), "mnt/usbdisk");
		write(new File(usb, "film.mkv"), 5000);
		File system = new File(tmp.getRoot(), "system");
		system.mkdirs();
		// Three partitions are mounted but the chooser lists two: the one at system stays hidden
		// until ShowSystemPartitions is set, as the 3 entries at the end of the test show.
		startBehindCheck("/dev/block/vold/179:1 " + sdcard.getPath(), "/dev/block/sda1 " + usb.getPath(), "/dev/block/mmc1 " + system.getPath());

		main.findViewById(R.id.bottombar_partition_choose).performClick();
		List<View> entries = popupEntries();
		assertEquals(2, entries.size());
		// Entries show the last segment of the mount path after a slash, so mnt/usbdisk becomes
		// /usbdisk.
		assertEquals("/sdcard", partitionName(entries.get(0)));
		assertEquals("/usbdisk", partitionName(entries.get(1)));
		assertEquals(main.getString(R.string.sizeTotal, "976.56 MiB"),
				((TextView) entries.get(0).findViewById(R.id.choosePartitionAction_Size)).getText().toString());

		// Choosing the second entry makes the USB disk the current partition of type Usb, with a
		// single level rooted at its path that lists film.mkv.
		entries.get(1).performClick();
		waitForScans();
		assertEquals(usb.getPath(), app.getCurrentPartition().getPath());
		assertEquals(Busybox.PartitionType.Usb, app.getCurrentPartition().getType());
		assertEquals(1, main.mPresentFolderFragments.size());
		assertEquals(usb.getPath(), level(0).getTag());
		assertEquals("film.mkv", level(0).mListContent.get(0).getName());

		// System and unknown partitions are offered only with ShowSystemPartitions.
		PreferenceManager.getDefaultSharedPreferences(main).edit().putBoolean("ShowSystemPartitions", true).commit();
		main.findViewById(R.id.bottombar_partition_choose).performClick();
		assertEquals(3, popupEntries().size());
	}

	@Test
	public void aCutFileIsMovedToAnotherPartition() throws Exception {
		makeTree();
		// The USB disk lies on another file system, as on a device, where a rename cannot reach it.
		File usb = new File(otherDisk.getRoot(), "mnt/usbdisk");
		usb.mkdirs();
		// "rootfs /" adds a root mount alongside the sdcard and the USB disk.
		startBehindCheck("rootfs /", "/dev/block/vold/179:1 " + sdcard.getPath(), "/dev/block/sda1 " + usb.getPath());
		// Cut marks notes.txt, the chooser switches to the USB disk, and paste moves the file
		// there: it leaves the sdcard, keeps its 10 * 1024 bytes and is shown as 10 KiB in 1
		// files.
		longClick(level(0), "notes.txt");
		choose(R.string.popupCut);
		main.findViewById(R.id.bottombar_partition_choose).performClick();
		popupEntries().get(1).performClick();
		waitForScans();
		main.findViewById(R.id.bottombar_clipboard).performClick();
		choose(R.string.popupClipboardPaste);
		waitForFileOperation();
		assertFalse(new File(sdcard, "notes.txt").exists());
		assertEquals(10 * 1024, new File(usb, "notes.txt").length());
		assertEquals("10 KiB in 1 files", text(row(level(0), "notes.txt"), R.id.filesize));
	}

	@Test
	public void quickSwitchesWhileScansRunEndOnTheChosenPartition() throws Exception {
		makeTree();
		File usb = new File(tmp.getRoot(), "mnt/usbdisk");
		write(new File(usb, "film.mkv"), 5000);
		startBehindCheck("/dev/block/vold/179:1 " + sdcard.getPath(), "/dev/block/sda1 " + usb.getPath());
		// Each of ten rounds goes to the USB disk, queues 50 more list updates, then returns to
		// the sdcard. Once the scans drain, both the level tag and mFiles must still name the
		// sdcard, so no queued scan replaced the chosen root. The "try" message names the failing
		// round.
		for (int i = 0; i < 10; i++) {
			main.findViewById(R.id.bottombar_partition_choose).performClick();
			popupEntries().get(1).performClick();
			runUntil(() -> usb.getPath().equals(level(0).getTag()));
			// More rescans wait behind the new root's scan, as after a paste of several items.
			for (int k = 0; k < 50; k++)
				main.startListUpdate();
			main.findViewById(R.id.bottombar_partition_choose).performClick();
			popupEntries().get(0).performClick();
			runUntil(() -> sdcard.getPath().equals(level(0).getTag()));
			waitForScans();
			assertEquals("try " + i, sdcard.getPath(), level(0).getTag());
			assertEquals(sdcard.getPath(), main.mFiles.get(0).getFullPath());
		}
	}

	@Test
	public void aSystemPartitionIsListedThroughBusybox() throws Exception {
		makeSdcard();
		File system = new File(tmp.getRoot(), "system");
		write(new File(system, "app/big name.apk"), 4096);
		write(new File(system, "build.prop"), 100);
		startBehindCheck("/dev/block/vold/179:1 " + sdcard.getPath(), "/dev/block/mmc1 " + system.getPath());
		Busybox.PartitionInfo systemPartition = app.getBusyBoxWrapper().getPartitionInfo(system.getPath());
		PreferenceManager.getDefaultSharedPreferences(main).edit().putBoolean("ShowSystemPartitions", true).commit();
		main.findViewById(R.id.bottombar_partition_choose).performClick();
		// The chooser reloads the partitions; this one is marked as the system partition.
		app.getBusyBoxWrapper().getPartitionInfo(system.getPath()).setType(Busybox.PartitionType.System);
		popupEntries().get(1).performClick();
		waitForScans();
		// mShellExecuter, read by reflection through get, is non-null once the system partition
		// has been opened.
		assertNotNull(get(app.getBusyBoxWrapper(), "mShellExecuter"));
		assertEquals(system.getPath(), level(0).getTag());
		// The root's size of 4196 is the 4096 bytes of big name.apk plus the 100 of build.prop, so
		// the listing found both files.
		assertEquals(4196L, (long) main.mFiles.get(0).getSize());
		tap(level(0), "app");
		waitForScans();
		// The name with a space comes back whole from the listing of app.
		assertEquals("big name.apk", level(1).mListContent.get(0).getName());
	}
}
