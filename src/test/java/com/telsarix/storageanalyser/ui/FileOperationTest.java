/*
 * Drives file operations through the same popups, bottom bars and dialogs a user touches: delete,
 * copy, cut, paste, clean, media-scan exclusion and app details. Each test builds a tree on the
 * temporary SD card and starts Main behind its check. It picks rows with long clicks and popup
 * entries, then waits for the worker and the rescans before reading the disk, the level lists and
 * the size totals. The expected totals follow from makeTree: Music 4 MiB in 2 files, DCIM 2 MiB
 * and notes.txt 10 KiB, which is 6154 KiB, or 6.01 MiB in 4 files, overall.
 */
package com.telsarix.storageanalyser.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.provider.Settings;
import android.text.SpannedString;
import android.view.View;
import android.widget.TextView;

import com.telsarix.storageanalyser.R;
import com.telsarix.storageanalyser.utils.FileInformation;
import com.telsarix.storageanalyser.utils.FileInformationList;

import org.junit.Test;
import org.robolectric.shadows.ShadowMediaScannerConnection;

import java.io.File;
import java.util.Collections;

public class FileOperationTest extends MainTestBase {
	/**
	 * Reads the message text that Robolectric's shadow kept for an AlertDialog.
	 */
	static String message(AlertDialog dialog) {
		return shadowOf(dialog).getMessage().toString();
	}

	/**
	 * The status bar's overall file count and size for the current partition.
	 */
	String total() {
		return main.mStatusBarFileCountAndSize.getText().toString();
	}

	@Test
	public void aConfirmedDeleteRemovesTheSelectionFromDiskAndTotals() throws Exception {
		makeTree();
		startBehindCheck();
		longClick(level(0), "DCIM");
		choose(R.string.popupDelete);
		assertEquals(main.getString(R.string.warningSureToDelete), message((AlertDialog) latestDialog()));
		// Confirming runs the delete, and the rescan then removes DCIM from the totals.
		confirm();
		waitForScans();
		assertFalse(new File(sdcard, "DCIM").exists());
		// Without DCIM's 2 MiB, 4 MiB plus 10 KiB is 4106 KiB, shown as 4.01 MiB in the 3
		// remaining files.
		assertEquals("4.01 MiB in 3 files", total());
		assertEquals(2, level(0).mListContent.size());

		// A folder that holds a file the scan has not seen cannot be deleted: it stays listed.
		write(new File(sdcard, "Music/new.mp3"), 1);
		longClick(level(0), "Music");
		choose(R.string.popupDelete);
		confirm();
		waitForScans();
		// The known files are deleted even though the folder itself stays behind.
		assertFalse(new File(sdcard, "Music/a.mp3").exists());
		assertTrue(new File(sdcard, "Music").exists());
		assertEquals("0 B in 0 files", text(row(level(0), "Music"), R.id.filesize));
		// Only notes.txt is still counted; the unseen new.mp3 adds nothing to the totals.
		assertEquals("10 KiB in 1 files", total());
	}

	@Test
	public void aFolderStillBeingScannedAsksAgainBeforeDelete() throws Exception {
		makeTree();
		startBehindCheck();
		longClick(level(0), "Music");
		// Entries sort by size, so index 0 is Music, which is now marked as still being scanned.
		level(0).mListContent.get(0).setInProgress(true);
		choose(R.string.popupDelete);
		confirm();
		// The first confirm leads to this second question instead of deleting.
		assertEquals(main.getString(R.string.warningSureToDeleteFolderInProgress), message((AlertDialog) latestDialog()));
		((AlertDialog) latestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		waitForScans();
		// Declining the second question leaves the files in place.
		assertTrue(new File(sdcard, "Music/a.mp3").exists());
	}

	@Test
	public void copyAndPasteCopiesIntoTheDeepestLevel() throws Exception {
		makeTree();
		startBehindCheck();
		longClick(level(0), "notes.txt");
		choose(R.string.popupCopy);
		// A filled clipboard swaps the filter bar for the clipboard bar, which reports the item
		// count.
		assertEquals(View.VISIBLE, main.findViewById(R.id.bottombar_clipboard).getVisibility());
		assertEquals(View.GONE, main.findViewById(R.id.bottombar_filter).getVisibility());
		assertEquals("1 item", ((TextView) main.findViewById(R.id.bottombar_clipboard).findViewById(R.id.clipboard_content)).getText().toString());

		// Opening Music makes it the deepest level, which is where the paste goes.
		tap(level(0), "Music");
		main.findViewById(R.id.bottombar_clipboard).performClick();
		choose(R.string.popupClipboardPaste);
		waitForFileOperation();
		assertTrue(new File(sdcard, "Music/notes.txt").exists());
		assertTrue(new File(sdcard, "notes.txt").exists());
		// A finished paste empties the clipboard, which is the signal waitForFileOperation relies
		// on.
		assertNull(main.mClipboard);
		assertEquals(3, level(1).mListContent.size());
		// One more 10 KiB file gives 6164 KiB, or 6.02 MiB in 5 files, and the copy leaves the
		// source in place.
		assertEquals("6.02 MiB in 5 files", total());
	}

	@Test
	public void pastingOverAnExistingNameAsksFirst() throws Exception {
		makeTree();
		write(new File(sdcard, "Music/notes.txt"), 1);
		startBehindCheck();
		longClick(level(0), "notes.txt");
		choose(R.string.popupCopy);
		tap(level(0), "Music");
		main.findViewById(R.id.bottombar_clipboard).performClick();
		choose(R.string.popupClipboardPaste);
		AlertDialog question = (AlertDialog) latestDialog();
		assertEquals(main.getString(R.string.warningOverwriteFileText), message(question));
		// The negative button cancels the whole paste, so the 1-byte target is untouched.
		question.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		idle();
		assertEquals(1, new File(sdcard, "Music/notes.txt").length());
		// A cancelled paste keeps the clipboard.
		assertEquals(1, main.mClipboard.size());

		// Copied or cut, then pasted over itself in its own folder, it keeps its content and row.
		main.onBackPressed();
		// Back returns to the root level; the first pass pastes the still-held copy of notes.txt
		// into its own folder, and the second pass cuts it first.
		for (int cut = 0; cut < 2; cut++) {
			if (cut == 1) {
				longClick(level(0), "notes.txt");
				choose(R.string.popupCut);
			}
			main.findViewById(R.id.bottombar_clipboard).performClick();
			choose(R.string.popupClipboardPaste);
			// The same folder still counts as an existing name, so the overwrite question has to
			// be confirmed.
			confirm();
			waitForFileOperation();
			// 10 KiB is the original size, so pasting over itself did not empty the file.
			assertEquals(10 * 1024, new File(sdcard, "notes.txt").length());
			assertEquals("10 KiB in 1 files", text(row(level(0), "notes.txt"), R.id.filesize));
		}
	}

	@Test
	public void pastingOverExistingFilesShowsTheirNewSizes() throws Exception {
		makeSdcard();
		write(new File(sdcard, "notes.txt"), 50000);
		write(new File(sdcard, "Photos/a.jpg"), 300000);
		write(new File(sdcard, "Photos/b.jpg"), 120000);
		// The clashing files get a fixed modification time, so after the paste both size and date
		// must be those of the copies.
		write(new File(sdcard, "Target/notes.txt"), 3000).setLastModified(1000000000000L);
		write(new File(sdcard, "Target/Photos/a.jpg"), 2000).setLastModified(1000000000000L);
		startBehindCheck();
		longClick(level(0), "notes.txt");
		tap(level(0), "Photos");
		// After the long click, tapping Photos adds it to the selection, and the context bar's
		// choose button opens the popup for both entries.
		main.findViewById(R.id.bottombar_context_choose).performClick();
		idle();
		choose(R.string.popupCopy);
		tap(level(0), "Target");
		main.findViewById(R.id.bottombar_clipboard).performClick();
		choose(R.string.popupClipboardPaste);
		// Confirms the overwrite question raised by the two clashes.
		confirm();
		waitForFileOperation();
		// The row shows the copy's 50000 bytes rather than the replaced 3000.
		assertEquals("48 KiB in 1 files", text(row(level(1), "notes.txt"), R.id.filesize));
		// Their dates are the new ones too.
		FileInformation notes = FileInformationList.getFileInformation(level(1).getCurrentFolder(), new File(sdcard, "Target/notes.txt").getPath());
		// The entry's date is read from the copied file on disk, not from the file it replaced.
		assertEquals(new File(sdcard, "Target/notes.txt").lastModified(), (long) notes.getDateTime());
		FileInformation photos = FileInformationList.getFileInformation(notes.getParent(), new File(sdcard, "Target/Photos").getPath());
		FileInformation photo = FileInformationList.getFileInformation(photos, new File(sdcard, "Target/Photos/a.jpg").getPath());
		assertEquals(new File(photo.getFullPath()).lastModified(), (long) photo.getDateTime());
		// 300000 plus 120000 bytes is 420000, about 410 KiB; the old 2000-byte a.jpg no longer
		// counts.
		assertEquals("410 KiB in 2 files", text(row(level(1), "Photos"), R.id.filesize));
		// For the Target level, 50000 plus 420000 bytes is 470000 bytes, or 458.98 KiB in 3 files.
		assertEquals("458.98 KiB in 3 files", ((TextView) level(1).getView().findViewById(R.id.tvFragmentFileCountAndSize)).getText().toString());
		// Sources and copies both count: 940000 bytes, or 917.97 KiB in 6 files.
		assertEquals("917.97 KiB in 6 files", total());
	}

	@Test
	public void aFolderCannotBePastedIntoItself() throws Exception {
		makeTree();
		startBehindCheck();
		// Copying Music and then opening it makes Music both the source and the target.
		longClick(level(0), "Music");
		choose(R.string.popupCopy);
		tap(level(0), "Music");
		main.findViewById(R.id.bottombar_clipboard).performClick();
		choose(R.string.popupClipboardPaste);
		assertEquals(main.getString(R.string.targetIsSubfolderOfSource), message((AlertDialog) latestDialog()));
		// The warning stops the paste before any folder is made.
		assertFalse(new File(sdcard, "Music/Music").exists());
	}

	@Test
	public void cutAndPasteMovesAndCleanEmptiesTheClipboard() throws Exception {
		makeTree();
		startBehindCheck();
		longClick(level(0), "DCIM");
		choose(R.string.popupCut);
		tap(level(0), "Music");
		main.findViewById(R.id.bottombar_clipboard).performClick();
		choose(R.string.popupClipboardPaste);
		// A move ends the way a paste does: the clipboard empties, then the rescans run.
		waitForFileOperation();
		assertFalse(new File(sdcard, "DCIM").exists());
		assertTrue(new File(sdcard, "Music/DCIM/x.jpg").exists());
		assertEquals(2, level(0).mListContent.size());
		// DCIM's 2 MiB and one file move into Music, giving 6 MiB in 3 files, while the overall
		// total stays at 6.01 MiB in 4 files.
		assertEquals("6 MiB in 3 files", text(row(level(0), "Music"), R.id.filesize));
		assertEquals("6.01 MiB in 4 files", total());

		main.onBackPressed();
		longClick(level(0), "notes.txt");
		choose(R.string.popupCut);
		main.findViewById(R.id.bottombar_clipboard).performClick();
		// Clean drops the clipboard without pasting and hides its bar again.
		choose(R.string.popupClipboardClean);
		assertNull(main.mClipboard);
		assertEquals(View.GONE, main.findViewById(R.id.bottombar_clipboard).getVisibility());
	}

	@Test
	public void aFolderIsHiddenFromAndShownToTheMediaScanner() throws Exception {
		makeTree();
		startBehindCheck();
		longClick(level(0), "Music");
		choose(R.string.popupExcludeFromMediaScan);
		// Excluding writes a .nomedia file into the folder and flags the entry.
		assertTrue(new File(sdcard, "Music/.nomedia").exists());
		assertTrue(level(0).mListContent.get(0).isHiddenForMediaScanner());
		assertTrue(app.contentIsModified());

		// Stopping the activity hands the change to the media scanner as a scan of the card's root
		// path through MediaScannerConnection, after which the modified flag is cleared.
		controller.pause().stop();
		// The media-mounted broadcast is the system's own from Android 4.4 on.
		for (Intent broadcast : shadowOf(app).getBroadcastIntents())
			assertNotEquals(Intent.ACTION_MEDIA_MOUNTED, broadcast.getAction());
		assertEquals(Collections.singleton(sdcard.getPath()), ShadowMediaScannerConnection.getSavedPaths());
		assertFalse(app.contentIsModified());
		controller.start().resume();

		longClick(level(0), "Music");
		choose(R.string.popupIncludeForMediaScan);
		// Including the folder again removes the .nomedia file.
		assertFalse(new File(sdcard, "Music/.nomedia").exists());
	}

	@Test
	public void anAppMovedToTheCardGetsTheSecureFolderOfItsWholePackageName() throws Exception {
		launch();
		// Works on a real /mnt/asec path; made records whether the test created that folder, so it
		// is removed only in that case.
		File asec = new File("/mnt/asec");
		boolean made = asec.mkdirs();
		File one = new File(asec, "com.example.one-1");
		File key = new File(asec, "com.example.one.key-1");
		try {
			one.mkdir();
			// The folder name is the package name followed by a dash and a suffix.
			assertEquals(one.getPath(), app.getAndroidSecureFolder().getPackageSecurePath("com.example.one"));
			// The folder of com.example.one is not the one of com.example.one.key.
			assertNull(app.getAndroidSecureFolder().getPackageSecurePath("com.example.one.key"));
			// Adding the longer name's folder gives that name its own match, and the shorter name
			// still finds its own folder.
			key.mkdir();
			assertEquals(key.getPath(), app.getAndroidSecureFolder().getPackageSecurePath("com.example.one.key"));
			assertEquals(one.getPath(), app.getAndroidSecureFolder().getPackageSecurePath("com.example.one"));

			// An app on the card whose label is styled text is listed under that text.
			PackageInfo card = new PackageInfo();
			card.packageName = "com.example.card";
			card.applicationInfo = new ApplicationInfo();
			card.applicationInfo.packageName = card.packageName;
			// The external-storage flag marks the app as living on the card, so
			// updateInstalledAppList lists it in the secure folder.
			card.applicationInfo.flags = ApplicationInfo.FLAG_EXTERNAL_STORAGE;
			card.applicationInfo.nonLocalizedLabel = new SpannedString("Card App");
			shadowOf(app.getPackageManager()).installPackage(card);
			app.updateInstalledAppList();
			// The styled label is read as its plain text.
			assertEquals("Card App", app.getAndroidSecureFolder().get(0).getName());
		} finally {
			one.delete();
			key.delete();
			if (made)
				asec.delete();
		}
	}

	@Test
	public void anAppsDataFolderShowsItsIconAndOffersItsDetails() throws Exception {
		makeSdcard();
		// The app's own package, which the package manager already knows, so the folder can be
		// tied to an owner.
		String packageName = "com.telsarix.storageanalyser";
		write(new File(sdcard, "Android/data/" + packageName + "/cache.bin"), 2048);
		launchBehindCheck("/dev/block/vold/179:1 " + sdcard.getPath());
		// The external Android/data folder of this SD card, as a device reports it.
		set(app, "mExternalDataFolder", new File(sdcard, "Android/data").getPath());
		// The valid branch runs only after the data folder path is set, so the first scan sees
		// that path.
		validBranch();
		waitForScans();
		tap(level(0), "Android");
		tap(level(1), "data");
		FileInformation appFolder = level(2).mListContent.get(0);
		assertEquals(packageName, appFolder.getApplicationInfo().packageName);
		assertNotNull(appFolder.getFileIcon());
		// The row draws that same Drawable as its background.
		assertEquals(appFolder.getFileIcon(), row(level(2), packageName).findViewById(R.id.rowImage).getBackground());

		longClick(level(2), packageName);
		choose(R.string.popupApplication);
		Intent details = shadowOf(app).getNextStartedActivity();
		assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, details.getAction());
		// The details screen opens through the package: URI of the folder's app.
		assertEquals("package:" + packageName, details.getDataString());
	}
}
