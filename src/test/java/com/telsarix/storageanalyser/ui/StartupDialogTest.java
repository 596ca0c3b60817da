/*
 * Tests the dialogs Main shows at start and from its menu: the version history, the contribution
 * note, the tutorial and the rating prompt, along with the share entry. Tests start Main with
 * startBehindCheck, some after seenEverything with a count, and read the shown dialog through
 * latestDialog. page reads the HTML last loaded into a dialog's WebView. click presses a button
 * inside a dialog and idles, so its handler's work is done before the asserts.
 */
package com.telsarix.storageanalyser.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;

import com.telsarix.storageanalyser.R;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class StartupDialogTest extends MainTestBase {
	SharedPreferences settings() {
		return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
	}

	static String page(android.app.Dialog dialog) {
		return shadowOf((WebView) dialog.findViewById(R.id.webView_dialog_webview)).getLastLoadDataWithBaseURL().data;
	}

	static void click(android.app.Dialog dialog, int button) {
		dialog.findViewById(button).performClick();
		idle();
	}

	@Test
	public void theMenuOffersHelpShareAndPreferences() throws Exception {
		seenEverything(2);
		startBehindCheck();
		// The hardware menu key opens the same popup as the action bar menu button.
		main.onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
		assertTrue(main.mShownPopupDialg.isShowing());
		choose(R.string.menuShare);
		Intent chooser = shadowOf(main).getNextStartedActivity();
		// Share wraps an ACTION_SEND intent of plain text in a chooser, with its subject and body
		// taken from string resources.
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertEquals("text/plain", share.getType());
		assertEquals(main.getString(R.string.shareWithAFriendSubject), share.getStringExtra(Intent.EXTRA_SUBJECT));
		assertEquals(main.getString(R.string.shareWithAFriendBody), share.getStringExtra(Intent.EXTRA_TEXT));

		main.findViewById(R.id.actionbar_menu).performClick();
		choose(R.string.warningVersionHistoryTitle);
		assertTrue(page(latestDialog()).contains("Version history"));
	}

	@Test
	public void aNewVersionShowsItsHistoryThenTheContributionNoteThenTheTutorial() throws Exception {
		// Without seenEverything, a start shows the version history. Closing it saves
		// CurrentVersionCode 1, then the contribution note follows, and after it the tutorial.
		startBehindCheck();
		WebViewDialog history = (WebViewDialog) latestDialog();
		assertTrue(page(history).contains("Version history"));
		click(history, R.id.webview_dialog_button);
		assertEquals(1, settings().getInt("CurrentVersionCode", 0));

		WebViewDialog contribute = (WebViewDialog) latestDialog();
		assertTrue(page(contribute).contains("Contribute"));
		click(contribute, R.id.webview_dialog_button);
		TutorialDialog tutorial = (TutorialDialog) latestDialog();
		assertTrue(tutorial.isShowing());
		assertTrue(page(tutorial).contains("Folders by size"));
	}

	@Test
	public void theTutorialPagesThroughTheTipsAndRemembersHowFarItGot() throws Exception {
		seenEverything(2);
		startBehindCheck();
		main.findViewById(R.id.actionbar_menu).performClick();
		choose(R.string.menuTutorials);
		TutorialDialog tutorial = (TutorialDialog) latestDialog();
		assertTrue(page(tutorial).contains("Folders by size"));
		// Two presses of Next from the first tip reach Sorting. Enough closes the dialog and saves
		// LastSeenTip 3, so the next showTutorialDialogIfNeeded resumes at Selecting.
		click(tutorial, R.id.webview_dialog_next);
		click(tutorial, R.id.webview_dialog_next);
		assertTrue(page(tutorial).contains("Sorting"));
		click(tutorial, R.id.webview_dialog_enough);
		assertFalse(tutorial.isShowing());
		assertEquals(3, settings().getInt("LastSeenTip", 0));

		main.showTutorialDialogIfNeeded();
		tutorial = (TutorialDialog) latestDialog();
		assertTrue(page(tutorial).contains("Selecting"));
		// tip only counts the five presses that lead to Going back, where Next reads OK and Skip
		// is hidden. OK still leads on to Preferences, and one more press closes the dialog with
		// LastSeenTip at 9.
		for (int tip = 5; tip <= 9; tip++)
			click(tutorial, R.id.webview_dialog_next);
		assertTrue(page(tutorial).contains("Going back"));
		assertEquals(main.getString(R.string.ok), ((Button) tutorial.findViewById(R.id.webview_dialog_next)).getText().toString());
		assertEquals(View.GONE, tutorial.findViewById(R.id.webview_dialog_skip).getVisibility());
		click(tutorial, R.id.webview_dialog_next);
		assertTrue(page(tutorial).contains("Preferences"));
		click(tutorial, R.id.webview_dialog_next);
		assertFalse(tutorial.isShowing());
		assertEquals(9, settings().getInt("LastSeenTip", 0));

		// Skip ends the tips for good.
		TutorialDialog.resetSeenTips(main);
		// With the seen tips reset, Skip on the first tip leaves LastSeenTip at 9.
		main.showTutorialDialogIfNeeded();
		click(latestDialog(), R.id.webview_dialog_skip);
		assertEquals(9, settings().getInt("LastSeenTip", 0));
	}

	@Test
	public void theRatingPromptUnlocksItsButtonsAndRemembersYes() throws Exception {
		seenEverything(1);
		startBehindCheck();
		CommentAtPlayStoreDialog prompt = (CommentAtPlayStoreDialog) latestDialog();
		assertTrue(prompt.isShowing());
		// NotNow is enabled after 2000 ms of idling and Never after 2000 ms more. Yes opens the
		// store page by ACTION_VIEW, saves PlayStoreCommentWasDismissed and closes the prompt.
		assertFalse(prompt.mButtonNotNow.isEnabled());
		idleFor(2000);
		assertTrue(prompt.mButtonNotNow.isEnabled());
		assertFalse(prompt.mButtonNever.isEnabled());
		idleFor(2000);
		assertTrue(prompt.mButtonNever.isEnabled());

		click(prompt, R.id.commentDialogYes);
		Intent store = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, store.getAction());
		assertEquals(Uri.parse("https://play.google.com/store/apps/details?id=com.telsarix.storageanalyser"), store.getData());
		assertTrue(settings().getBoolean("PlayStoreCommentWasDismissed", false));
		assertFalse(prompt.isShowing());
	}

	@Test
	public void theRatingPromptComesEveryThirdLaunchUntilNever() throws Exception {
		// The prompt appears after seenEverything(4) but not after 2. Once Never has saved
		// PlayStoreCommentWasDismissed, it stays away at 7. The 4000 ms idle enables Never before
		// it is pressed.
		seenEverything(2);
		startBehindCheck();
		assertFalse(latestDialog() instanceof CommentAtPlayStoreDialog);

		seenEverything(4);
		startBehindCheck();
		CommentAtPlayStoreDialog prompt = (CommentAtPlayStoreDialog) latestDialog();
		idleFor(4000);
		click(prompt, R.id.commentDialogNever);
		assertTrue(settings().getBoolean("PlayStoreCommentWasDismissed", false));

		seenEverything(7);
		startBehindCheck();
		assertFalse(latestDialog() instanceof CommentAtPlayStoreDialog);
	}
}
