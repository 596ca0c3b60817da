/*
 * Checks how scanned folders are listed and navigated: sorted rows with sizes, percentages and
 * bars, levels opened beside their parent, the back key's close and leave steps, level status
 * bars, rotation, and restoring from saved state. Each test starts Main behind its check on the
 * makeTree card, so the numbers come from Music at 4096 KiB, DCIM at 2048 KiB and notes.txt at 10
 * KiB.
 */
package com.telsarix.storageanalyser.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.telsarix.storageanalyser.R;
import com.telsarix.storageanalyser.utils.FileInformation;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

public class FolderListTest extends MainTestBase {
	@Test
	public void theScanListsEachLevelWithSizesCountsAndBars() throws Exception {
		makeTree();
		startBehindCheck();
		FileListFragment root = level(0);
		// Rows are ordered by size, largest first.
		assertEquals("Music", root.mListContent.get(0).getName());
		assertEquals("DCIM", root.mListContent.get(1).getName());
		assertEquals("notes.txt", root.mListContent.get(2).getName());
		View music = row(root, "Music");
		assertEquals("4 MiB in 2 files", text(music, R.id.filesize));
		// Music's share of 6154 KiB is 100 / 6154 * 4096, about 66.56%.
		assertEquals(String.format("%1.2f%%", 100 / (6 * 1024 + 10d) * 4096), text(music, R.id.filePercentage));
		// The bar's progress equals Music's size in KiB.
		assertEquals(4096, ((android.widget.ProgressBar) music.findViewById(R.id.progress_folder_size)).getProgress());
		assertEquals("6.01 MiB in 4 files", main.mStatusBarFileCountAndSize.getText().toString());
		assertEquals("Free: 970.55 MiB", main.mStatusBarFreeSpace.getText().toString());
		assertEquals(View.GONE, main.mStatusBarProgressIndicator.getVisibility());

		// A new scan shows the busy indicator until every update task has ended.
		main.startListUpdate();
		assertEquals(View.VISIBLE, main.mStatusBarProgressIndicator.getVisibility());
		waitForScans();
		assertEquals(View.GONE, main.mStatusBarProgressIndicator.getVisibility());

		// A level whose folder lookup failed, here for want of a list, looks again once it has one.
		root.mAdapter = null;
		root.setFileList(null);
		// Without a file list, the update reports false.
		assertFalse(root.updateListContent());
		root.setFileList(main.mFiles);
		// With the list back, the lookup succeeds and refills the three root entries.
		assertTrue(root.updateListContent());
		assertEquals(3, root.mListContent.size());
	}

	@Test
	public void foldersOpenBesideTheirParentAndBackClosesThem() throws Exception {
		makeTree();
		startBehindCheck();
		tap(level(0), "Music");
		assertEquals(2, main.mPresentFolderFragments.size());
		assertEquals(new File(sdcard, "Music").getPath(), level(1).getTag());
		// The opened folder's row stays highlighted in its parent.
		assertTrue(level(0).mListContent.get(0).isHighlighted());
		// One level fits beside itself in portrait.
		assertTrue(level(0).isHidden());
		assertEquals(View.VISIBLE, main.findViewById(R.id.ivUpArrow).getVisibility());

		main.onBackPressed();
		assertEquals(1, main.mPresentFolderFragments.size());
		assertFalse(level(0).isHidden());

		tap(level(0), "DCIM");
		// Home closes every level except the root.
		main.findViewById(R.id.btnHome).performClick();
		idle();
		assertEquals(1, main.mPresentFolderFragments.size());

		main.onBackPressed();
		// The first back at the root only warns, and a second back within the toast's time
		// finishes.
		assertEquals(main.getString(R.string.warningLeaveApp), ((TextView) ShadowToast.getLatestToast().getView()).getText().toString());
		assertFalse(main.isFinishing());
		main.onBackPressed();
		assertTrue(main.isFinishing());
	}

	@Test
	public void theLeaveToastExpiresAfterThreeSeconds() throws Exception {
		makeTree();
		startBehindCheck();
		main.onBackPressed();
		// 3100 ms is just past the three-second window, so the next back warns again instead of
		// finishing.
		idleFor(3100);
		main.onBackPressed();
		assertFalse(main.isFinishing());
	}

	@Test
	public void tappingAFileOpensItThroughAChooser() throws Exception {
		makeTree();
		startBehindCheck();
		tap(level(0), "notes.txt");
		Intent chooser = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent view = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("text/plain", view.getType());
		assertEquals("file://" + new File(sdcard, "notes.txt").getPath(), view.getData().toString());
	}

	@Test
	public void levelStatusBarsShowOnNavigationOrStayWhenAsked() throws Exception {
		makeTree();
		startBehindCheck();
		tap(level(0), "Music");
		assertEquals(View.VISIBLE, level(1).getStatusbarVisibility());
		assertEquals("4 MiB in 2 files", level(1).mFileCountAndSize.getText().toString());
		// The level bar hides itself 3000 ms after navigation.
		idleFor(3000);
		assertEquals(View.GONE, level(1).getStatusbarVisibility());

		// Tapping the main status bar turns on the level values, which keeps the level bars
		// visible.
		main.findViewById(R.id.statutsbar).performClick();
		idle();
		assertTrue(main.getShowFolderLevelValues());
		assertEquals(View.VISIBLE, level(1).getStatusbarVisibility());
		// The root level never shows its own bar.
		assertEquals(View.GONE, level(0).getStatusbarVisibility());
		idleFor(3000);
		assertEquals(View.VISIBLE, level(1).getStatusbarVisibility());
	}

	@Test
	public void rotatingRebuildsTheLevelsSideBySide() throws Exception {
		makeTree();
		startBehindCheck();
		tap(level(0), "Music");
		// Landscape qualifiers plus a configuration change rebuild the layout with two levels side
		// by side.
		RuntimeEnvironment.setQualifiers("+land");
		controller.configurationChange(RuntimeEnvironment.getApplication().getResources().getConfiguration());
		idle();
		assertEquals(2, main.mFragmentsAllowed);
		assertEquals(2, main.mPresentFolderFragments.size());
		assertFalse(level(0).isHidden());
		assertFalse(level(1).isHidden());
		assertEquals(View.GONE, main.findViewById(R.layout.bottombar).getVisibility());
		// In landscape, the options show in the toolbar.
		assertEquals(View.VISIBLE, main.findViewById(R.id.toolbarOptions).getVisibility());
	}

	@Test
	public void theSavedStateIsRestored() throws Exception {
		makeTree();
		startBehindCheck();
		tap(level(0), "Music");
		Bundle state = new Bundle();
		// Saves the state the way the system would before recreating the activity.
		controller.saveInstanceState(state);

		// A new Main with that state, behind the check: onCreate's branch for a saved instance.
		controller = Robolectric.buildActivity(Main.class).create(state);
		main = controller.get();
		latestDialog().dismiss();
		mounts("/dev/block/vold/179:1 " + sdcard.getPath());
		main.mFiles.setFilters(main.mFilters);
		app.setCurrentPartition(app.getBusyBoxWrapper().getPartitionInfo(state.getString("CurrentPartitionPath")));
		main.mPresentFolderFragments.clear();
		// The fragments are found again by the tags stored under FileListFragment0,
		// FileListFragment1 and so on.
		for (int i = 0; i < state.getInt("FileListFragmentCount", 0); i++)
			main.mPresentFolderFragments.add((FileListFragment) main.getSupportFragmentManager().findFragmentByTag(state.getString("FileListFragment" + i)));
		main.mFiles.initializeList(main.getApplicationContext(), app.getCurrentPartition().getPath());
		main.rebuildAllViewsAndFragments();
		main.mDelayedUIHandler.sendEmptyMessage(Main.MSG_UI_UPDATE_VISIBLE_FRAGMENTS);
		main.updateButtons();
		app.prepareBusyBoxProcess();
		main.startListUpdate();
		// The activity is started and resumed only after the restore is done.
		controller.start().resume();
		waitForScans();

		assertEquals(2, main.mPresentFolderFragments.size());
		assertEquals(new File(sdcard, "Music").getPath(), level(1).getTag());
		FileInformation first = level(1).mListContent.get(0);
		// The reopened Music level lists its largest file, a.mp3, first.
		assertEquals("a.mp3", first.getName());
	}
}
