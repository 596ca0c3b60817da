/*
 * Shows the popup widgets against a laid-out anchor under Robolectric and drives them with the
 * main looper's fake clock. The ballon test checks, for every theme, the background drawable, the
 * row layout of three actions in two columns, the arrow, and that a click reports the action and
 * dismisses. The info test checks the single content row and that the time bar counts elapsed
 * milliseconds until the delayed dismiss closes the window.
 */
package com.telsarix.widgets.popupwindows;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;


import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class PopupWindowTest {
	Activity activity;
	View anchor;

	@Before
	public void showAnAnchor() throws Exception {
		// setup() takes the activity through create, start and resume, so it can host a popup.
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		LinearLayout layout = new LinearLayout(activity);
		anchor = new Button(activity);
		layout.addView(anchor);
		activity.setContentView(layout);
		// Running the looper lets the layout pass finish, so the anchor has a size and position
		// before a popup is shown against it.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void actionBallonWindowShowsItsActionsInEachTheme() {
		// Listed in ThemeType.values() order, so index t pairs each theme with its expected
		// background; a new theme needs a new entry here.
		int[] backgrounds = { R.drawable.ballon, R.drawable.ballon_dark, R.drawable.ballon_ics };
		PopupWindowWidget.ThemeType[] themes = PopupWindowWidget.ThemeType.values();
		for (int t = 0; t < themes.length; t++) {
			// A one-element array lets the anonymous listener record the position it receives.
			final int[] clicked = { -1 };
			ActionBallonWindow popup = new ActionBallonWindow(activity, 2, themes[t]);
			// The listener receives the action's id as its position, so clicking Second must
			// report 12.
			popup.addPopupAction(new PopupAction(11, new ColorDrawable(0xFF00FF00), "First"));
			popup.addPopupAction(new PopupAction(12, new ColorDrawable(0xFF0000FF), "Second"));
			popup.addPopupAction(new PopupAction(13, new ColorDrawable(0xFFFF0000), "Third"));
			popup.setOnPopupActionClickListener(new PopupWindowWidget.OnPopUpActionClickListener() {
				@Override
				public void onPopupActionClicked(PopupWindowWidget popupWindow, View actionView, int position) {
					clicked[0] = position;
				}
			});
			popup.show(anchor);
			assertTrue(popup.isShowing());
			// The shadow reports which drawable resource the background was inflated from.
			assertEquals(backgrounds[t], shadowOf(popup.getContentView().findViewById(R.id.scroller).getBackground()).getCreatedFromResId());
			TableLayout table = (TableLayout) popup.getContentView().findViewById(R.id.content_root);
			// Two columns: rows of two, then one.
			assertEquals(2, table.getChildCount());
			assertEquals(1, ((TableRow) table.getChildAt(1)).getChildCount());
			View second = ((TableRow) table.getChildAt(0)).getChildAt(1);
			assertEquals("Second", ((TextView) second.findViewById(R.id.item_text)).getText().toString());
			// Below the anchor at the top of the screen, the up arrow shows.
			assertEquals(View.VISIBLE, popup.getContentView().findViewById(R.id.arrow_up).getVisibility());

			second.performClick();
			assertEquals(12, clicked[0]);
			// The dismiss takes looper time; 400 ms of fake time is enough for it to close.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
			assertFalse(popup.isShowing());
		}
	}

	@Test
	public void infoBallonWindowShowsItsInfoAndClosesWhenItsTimerEnds() {
		InfoBallonWindow info = new InfoBallonWindow(activity, PopupWindowWidget.ThemeType.ICS);
		info.show(anchor);
		assertTrue(info.isShowing());
		TableLayout table = (TableLayout) info.getContentView().findViewById(R.id.content_root);
		assertEquals(1, table.getChildCount());
		assertNotNull(table.findViewById(R.id.info_subject));
		// The timer row holds the info content first, then its own time bar.
		ViewGroup timerRow = (ViewGroup) table.getChildAt(0);
		ProgressBar time = (ProgressBar) timerRow.getChildAt(timerRow.getChildCount() - 1);

		// The time bar counts elapsed milliseconds toward 5000.
		info.dismissPopupDelayed(5000);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
		assertTrue(info.isShowing());
		// After 2000 ms of fake time the bar sits near 2000 and the window is still open.
		assertTrue(time.getProgress() >= 1900 && time.getProgress() <= 2100);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3400));
		// At 5400 ms in all the bar is full and the window has closed.
		assertEquals(5000, time.getProgress());
		assertFalse(info.isShowing());
	}
}
