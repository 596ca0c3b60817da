/*
 * Checks two guards of CopyAndMoveDialog. The first compares the clipboard against the target
 * folder down through every subfolder. The second refuses to copy or move a folder into its own
 * subtree. Clipboards are built straight from files through FileInformationList, so the first test
 * needs no list scan. The second test mounts the temporary root and reads a progress dialog that
 * stays null as the sign of a refused operation.
 */
package com.telsarix.storageanalyser.ui;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.telsarix.storageanalyser.utils.FileInformation;
import com.telsarix.storageanalyser.utils.FileInformationList;

import org.junit.Test;

import java.io.File;
import java.util.ArrayList;

public class CopyAndMoveDialogTest extends MainTestBase {
	/**
	 * Wraps each file in a FileInformation the way the app builds one, keeping the argument order.
	 */
	static ArrayList<FileInformation> clipboard(File... files) {
		ArrayList<FileInformation> clipboard = new ArrayList<FileInformation>();
		for (File file : files)
			clipboard.add(FileInformationList.createFileInformation(file));
		return clipboard;
	}

	@Test
	public void aClashAnywhereInTheCopiedTreeCounts() throws Exception {
		launch();
		File source = tmp.newFolder("source");
		write(new File(source, "Music/Rock/a.mp3"), 1);
		File target = tmp.newFolder("target");
		CopyAndMoveDialog dialog = new CopyAndMoveDialog(main);
		FileInformation targetInfo = FileInformationList.createFileInformation(target);
		// An empty target shares no name with source/Music.
		assertFalse(dialog.targetAlreadyExists(clipboard(new File(source, "Music")), targetInfo));
		new File(target, "Music/Rock").mkdirs();
		// An existing folder of the same name is a clash of its own.
		assertTrue(dialog.targetAlreadyExists(clipboard(new File(source, "Music")), FileInformationList.createFileInformation(target)));
		// Compares a file against a folder that holds no file of that name, so nothing clashes.
		assertFalse(dialog.scanTargetAlreadyExists(new File(source, "Music/Rock/a.mp3"), new File(target, "Music/Rock")));
		write(new File(target, "Music/Rock/a.mp3"), 1);
		// Walking source/Music/Rock against target/Music reaches a.mp3 at the same relative place,
		// Rock/a.mp3, so a clash two levels down is found.
		assertTrue(dialog.scanTargetAlreadyExists(new File(source, "Music/Rock"), new File(target, "Music")));
	}

	@Test
	public void aFolderIsNotCopiedOrMovedIntoItsOwnTree() throws Exception {
		// The mount line puts the temporary root on a partition, so the dialog can work on folders
		// under it.
		launchBehindCheck("/dev/block/vold/179:1 " + tmp.getRoot().getPath());
		File music = tmp.newFolder("Music");
		write(new File(music, "a.mp3"), 10);
		File rock = tmp.newFolder("Music", "Rock");
		CopyAndMoveDialog copy = new CopyAndMoveDialog(main);
		copy.copyFileInformation(clipboard(music), FileInformationList.createFileInformation(rock));
		// Music into Music/Rock is its own subtree, so neither the copy nor the move makes a
		// progress dialog.
		assertNull(copy.getProgressDialog());
		CopyAndMoveDialog move = new CopyAndMoveDialog(main);
		move.moveFileInformation(clipboard(music), FileInformationList.createFileInformation(rock));
		assertNull(move.getProgressDialog());

		// A sibling whose name starts with the source's name is no part of it.
		File music2 = tmp.newFolder("Music2");
		CopyAndMoveDialog sibling = new CopyAndMoveDialog(main);
		sibling.copyFileInformation(clipboard(music), FileInformationList.createFileInformation(music2));
		assertNotNull(sibling.getProgressDialog());
		// Waits for the copy worker to close its dialog before the result on disk is checked.
		runUntil(() -> !sibling.getProgressDialog().isShowing());
		// The copy lands as Music2/Music/a.mp3, keeping the source folder's name inside the
		// target.
		assertTrue(new File(music2, "Music/a.mp3").exists());
	}
}
