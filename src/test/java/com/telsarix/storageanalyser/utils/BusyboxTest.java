/*
 * Checks Busybox under Robolectric in three areas: sorting df output into partitions, parsing ls
 * lines by fixed columns, and listing a real folder through a long-lived shell. The df helper
 * points the instance at a generated shell script that prints a chosen table for "df" and hands
 * every other command to the app's own busybox, then reparses the partitions. Each partition test
 * must therefore call df before it reads any partition list. The binary path saved in setup is
 * what lets the script delegate.
 */
package com.telsarix.storageanalyser.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.telsarix.storageanalyser.StorageAnalyserApp;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class BusyboxTest {
	/**
	 * A fresh temporary folder per test holds the fake df tables and scripts and is deleted
	 * afterwards, so no test sees another's table.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	Busybox busybox;
	String appBusybox;

	/**
	 * Runs before every test, so each test gets a new Busybox and the path of the real binary
	 * before df replaces it.
	 */
	@Before
	public void copyTheBinary() {
		// The cast holds only while the Robolectric application class is StorageAnalyserApp; any
		// other class fails here with ClassCastException.
		StorageAnalyserApp app = (StorageAnalyserApp) RuntimeEnvironment.getApplication();
		busybox = new Busybox(app.getBaseContext());
		// Saved before any test rewrites mBusyBoxPath, so the fake script can still exec the real
		// binary for ls and the other commands.
		appBusybox = busybox.mBusyBoxPath;
	}

	/** Busybox's df prints this text; its other commands go to the app's busybox. */
	void df(String output) throws Exception {
		File table = tmp.newFile();
		try (FileOutputStream out = new FileOutputStream(table)) {
			out.write(output.getBytes(StandardCharsets.UTF_8));
		}
		File fake = tmp.newFile();
		try (FileOutputStream out = new FileOutputStream(fake)) {
			// The script cats the table only when its first argument is df; every other call is
			// passed through exec with "$@", keeping the arguments' word boundaries.
			out.write(("#!/bin/sh\nif [ \"$1\" = df ]; then cat '" + table + "'; else exec '" + appBusybox + "' \"$@\"; fi\n").getBytes(StandardCharsets.UTF_8));
		}
		// Without the execute bit the script could not be started as the busybox binary.
		fake.setExecutable(true);
		busybox.mBusyBoxPath = fake.getPath();
		// Reparsing here makes each df call replace the previous table, which the fallback test
		// relies on when it calls df three times.
		busybox.updatePartitionInfo();
	}

	static String line(String origin, String path) {
		// Every row reports 2000 blocks of size and 500 used; the asserts expect exactly these
		// numbers back, so sizes are kept as printed in 1024-blocks.
		return origin + "   2000   500   1500  25% " + path + "\n";
	}

	@Test
	public void dfLinesAreSortedIntoBasicAndAdvancedPartitions() throws Exception {
		df("Filesystem 1024-blocks Used Available Capacity Mounted on\n"
				+ line("tmpfs", "/dev")
				+ line("/dev/block/vold/1", "/mnt/asec")
				+ line("/dev/block/vold/2", "/mnt/sdcard")
				+ line("/dev/block/sda1", "/mnt/usb_storage")
				+ line("/dev/block/vold/3", "/storage/extSdCard")
				+ line("/dev/block/mmc1", "/system")
				+ line("/dev/block/mmc2", "/data")
				+ line("/dev/block/mmc3", "/mnt/sdcard2")
				// A long origin on a line of its own, the numbers on the next one.
				+ "/dev/block/platform/msm_sdcc.1/by-name/cache\n"
				+ "                         3000   1000   2000  33% /persist\n");
		Busybox.PartitionInfo[] all = busybox.getPartitionInfoList();
		// Nine rows are parsed (the split cache row counts once); the tmpfs /dev row and /mnt/asec
		// are left out, giving 7.
		assertEquals(7, all.length);
		Busybox.PartitionInfo[] basic = busybox.getBasicPartitionInfoList();
		assertEquals(4, basic.length);
		assertEquals("/mnt/sdcard", basic[0].getPath());
		assertEquals(Busybox.PartitionType.SDcard, basic[0].getType());
		// The display name for /mnt/sdcard is expected without its /mnt part.
		assertEquals("/sdcard", basic[0].getName());
		assertEquals(2000L, (long) basic[0].getSize());
		assertEquals(500L, (long) basic[0].getUsed());
		assertEquals(Busybox.PartitionType.Usb, basic[1].getType());
		assertEquals("/storage/extSdCard", basic[2].getPath());
		assertEquals(Busybox.PartitionType.SDcard, basic[2].getType());
		// sdcard2 matches no basic rule but the known /mnt/sdcard prefix.
		assertEquals("/mnt/sdcard2", basic[3].getPath());

		Busybox.PartitionInfo[] advanced = busybox.getAdvancedPartitionInfoList();
		assertEquals(3, advanced.length);
		assertEquals(Busybox.PartitionType.System, advanced[0].getType());
		assertEquals(Busybox.PartitionType.System, advanced[1].getType());
		// The origin alone on one line is joined with the numbers on the next, so /persist gets
		// that line's 3000 blocks.
		assertEquals("/persist", advanced[2].getPath());
		assertEquals(3000L, (long) advanced[2].getSize());
		// A mount matching no rule is typed Unknown and still lands in the advanced list.
		assertEquals(Busybox.PartitionType.Unknown, advanced[2].getType());

		// The same object, not a copy: /mnt/sdcard wins when it is present.
		assertSame(basic[0], busybox.getApplicableBasicPartition());
		// A path below a mount point resolves to that partition: /storage/extSdCard/DCIM gives the
		// extSdCard entry.
		assertSame(basic[2], busybox.getParentPartitionInfo("/storage/extSdCard/DCIM"));
		// Positions follow df order after the two skipped rows: sdcard 0, usb_storage 1, extSdCard
		// 2, system 3, data 4.
		assertEquals(4, busybox.getPartitionPosition(advanced[1]));
		// A skipped mount is not found by path either.
		assertNull(busybox.getPartitionInfo("/mnt/asec"));
	}

	@Test
	public void theApplicableBasicPartitionFallsBackToSdAndEmmcNames() throws Exception {
		df("Filesystem 1024-blocks Used Available Capacity Mounted on\n"
				+ line("/dev/block/vold/1", "/storage/emmc")
				+ line("/dev/block/vold/2", "/storage/external_sd"));
		// With no /mnt/sdcard, external_sd is preferred over emmc.
		assertEquals("/storage/external_sd", busybox.getApplicableBasicPartition().getPath());
		df("Filesystem 1024-blocks Used Available Capacity Mounted on\n" + line("/dev/block/vold/1", "/storage/emmc"));
		assertEquals("/storage/emmc", busybox.getApplicableBasicPartition().getPath());
		df("Filesystem 1024-blocks Used Available Capacity Mounted on\n" + line("/dev/root", "/"));
		// A table with only the root mount leaves no basic partition, so the result is null rather
		// than a fallback.
		assertNull(busybox.getApplicableBasicPartition());
	}

	@Test
	public void lsLinesAreParsedByTheirColumns() throws Exception {
		FileInformation parent = new FileInformation();
		parent.setFullPath("/system");
		// US locale so the day and month names parse; the expected millis use the default time
		// zone, as the parser must.
		SimpleDateFormat format = new SimpleDateFormat("E MMM dd HH:mm:ss yyyy", Locale.US);

		// Mode and owners in columns 0-29, the size right-aligned in 30-43, the time stamp in 44-67.
		FileInformation dir = busybox.parseFileInformationByColumns(parent,
				String.format("%-30s%14d%s %s", "drwxr-xr-x    2 root     root", 4096, "Tue Mar 05 14:01:02 2024", "my apps"));
		// The leading d of the mode column marks a directory.
		assertTrue(dir.isDirectory());
		assertEquals(4096L, (long) dir.getReadedSize());
		assertEquals("my apps", dir.getName());
		// The name is everything after the time stamp, spaces included, and is appended to the
		// parent's path with a slash.
		assertEquals("/system/my apps", dir.getFullPath());
		assertEquals(format.parse("Tue Mar 05 14:01:02 2024").getTime(), (long) dir.getDateTime());

		FileInformation file = busybox.parseFileInformationByColumns(parent,
				String.format("%-30s%14d%s %s", "-rw-r--r--    1 root     root", 1234567890L, "Wed Jan 01 00:00:00 2025", "build.prop"));
		assertEquals(false, file.isDirectory());
		// A ten-digit size filling its 14-character field still parses as a long.
		assertEquals(1234567890L, (long) file.getReadedSize());
		// A line shorter than the fixed columns, such as ls's total line, yields null.
		assertNull(busybox.parseFileInformationByColumns(parent, "total 12"));
	}

	@Test
	public void aFolderIsListedThroughTheShell() throws Exception {
		File folder = tmp.newFolder("sys");
		// The apostrophe and space in the name check that the path reaches ls intact through the
		// shell.
		try (FileOutputStream out = new FileOutputStream(new File(folder, "it's big"))) {
			out.write(new byte[3000]);
		}
		// A dot-named folder must still be listed, and as a directory.
		new File(folder, ".hidden").mkdir();
		FileInformation parent = new FileInformation();
		parent.setFullPath(folder.getPath());
		parent.setIsDirectory(true);
		FileInformation missing = new FileInformation();
		missing.setFullPath(new File(folder, "gone").getPath());
		missing.setIsDirectory(true);
		// The shell starts on first use; ls of a missing folder prints nothing on stdout and fails.
		FutureTask<FileInformation[]> listing = new FutureTask<>(() -> busybox.getFileList(missing));
		// The call runs on a daemon thread and is awaited with a 20-second limit, so a hanging
		// shell fails the test with a timeout instead of blocking the run.
		Thread lister = new Thread(listing);
		lister.setDaemon(true);
		lister.start();
		// A failed listing gives null, not an empty array.
		assertNull(listing.get(20, TimeUnit.SECONDS));
		// This second call reuses the shell the first one started.
		FileInformation[] list = busybox.getFileList(parent);
		// Closing ends the shell process started by the first listing.
		busybox.closeRootProcess();
		// Exactly two entries: the . and .. entries are not returned.
		assertEquals(2, list.length);
		// No order of the listing is assumed, so the two entries are told apart by name.
		FileInformation big = list[0].getName().equals("it's big") ? list[0] : list[1];
		FileInformation hidden = big == list[0] ? list[1] : list[0];
		assertEquals(3000L, (long) big.getReadedSize());
		// Compared in whole seconds, the resolution the listing's time stamp carries.
		assertEquals(new File(folder, "it's big").lastModified() / 1000, big.getDateTime() / 1000);
		assertEquals(".hidden", hidden.getName());
		assertTrue(hidden.isDirectory());
	}
}
