/*
 * Checks launch() on its own: Main shows a "*** Warning ***" dialog and stays open until the
 * dialog's positive button is pressed, which finishes Main once the main looper idles.
 */
package com.telsarix.storageanalyser.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;

import org.junit.Test;

public class StartTest extends MainTestBase {
	@Test
	public void launchShowsTheWarningAndCloseFinishesMain() {
		launch();
		AlertDialog warning = (AlertDialog) latestDialog();
		assertTrue(warning.isShowing());
		assertEquals("*** Warning ***", shadowOf(warning).getTitle().toString());
		assertFalse(main.isFinishing());
		warning.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertTrue(main.isFinishing());
	}
}
