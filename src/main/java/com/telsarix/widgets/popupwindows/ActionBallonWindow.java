/*
 * Shows a popup that lays out its actions as a grid of rows with a fixed number of columns. The
 * constructor picks the base layout from the theme and finds the table that holds the rows.
 * populatePopupActions then rebuilds that table from a list of PopupAction items. A click on any
 * item reports its action ID to the registered listener and then dismisses the popup.
 */
package com.telsarix.widgets.popupwindows;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import java.util.List;

public class ActionBallonWindow extends PopupWindowWidget {

	TableLayout mContentRoot;

	int mColNum = 1;

	public ActionBallonWindow(Context pContext) {
		this(pContext, 1);
	}

	public ActionBallonWindow(Context pContext, int pColNum) {
		this(pContext, pColNum, null);
	}

	/**
	 * A null pType keeps the current mThemeType, so only the default theme is used.
	 */
	public ActionBallonWindow(Context pContext, int pColNum, ThemeType pType) {
		super(pContext);

		if (pType != null) {
			mThemeType = pType;
		}

		switch (mThemeType) {
			case Light:
				setContentView(R.layout.popup_base);
				break;
			case Dark:
				setContentView(R.layout.popup_base_dark);
				break;
			case ICS:
				setContentView(R.layout.popup_base_ics);
				break;
			default:
				setContentView(R.layout.popup_base); //TODO make "default" layout!
				break;
		}


		this.mColNum = pColNum;

		// The view with id content_root must be a TableLayout in each of the base layouts, or this
		// cast fails.
		mContentRoot = (TableLayout) getContentView().findViewById(R.id.content_root);
	}

	//update popup
	protected void populatePopupActions(List<PopupAction> quickActions) {
		// Rows from an earlier call are removed first, so each call rebuilds the grid from
		// scratch.
		mContentRoot.removeAllViews();
		LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		//als erstes bauen wir eine neue Zeile ein
		Boolean newRowNeeded = true;
		TableRow newRow = null;

		for (int i = 0; i < quickActions.size(); i++) {
			PopupAction popupActionItem = quickActions.get(i);

			//wenn Zeile gebraucht wird, bauen wir eine ein
			if (newRowNeeded){
				newRow = (TableRow) inflater.inflate(R.layout.popup_row, mContentRoot, false);
				mContentRoot.addView(newRow);

				newRowNeeded = false;
			}

			//view auswählen, sofern es vorhanden ist
			View ActionItem;

			if (popupActionItem.getView() == null) {
				ActionItem = inflater.inflate(R.layout.popup_action_item, newRow, false);

				//mit Text füllen
				TextView actionItemText = (TextView) ActionItem.findViewById(R.id.item_text);
				actionItemText.setText(popupActionItem.mTitle);

				//und mit icon ausstatten
				actionItemText.setCompoundDrawablesWithIntrinsicBounds(popupActionItem.mDrawable, null, null, null);

			} else { //wenn view vorhanden, diese verwenden
				ActionItem = popupActionItem.getView();
			}

			// The tag carries the action ID, which the click handler reads back as an Integer.
			ActionItem.setTag(popupActionItem.mActionID);

			//und listener setzen
			ActionItem.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					//gibt es einen Listener? Dann benachrichtigen
					if (mPopupItemClickListener != null)
						mPopupItemClickListener.onPopupActionClicked(mInstance, v, (Integer) v.getTag());
					mInstance.dismiss();
				}
			});

			// After each item, a new row is due once i+1 is a multiple of mColNum: with mColNum 2
			// and five actions, the rows hold 2, 2 and 1 items. mColNum must be at least 1, since
			// 0 makes the modulo throw.
			newRow.addView(ActionItem);

			//nach mColNum Einträgen beginnt eine neue Zeile
			if (((i + 1) % mColNum) == 0)
				newRowNeeded = true;
		}
	}

	PopupWindowWidget.OnPopUpActionClickListener mPopupItemClickListener;

	public void setOnPopupActionClickListener(PopupWindowWidget.OnPopUpActionClickListener listener) {
		mPopupItemClickListener = listener;
	}

	protected PopupWindowWidget.OnPopUpActionClickListener getOnPopupActionClickListener() {
		return mPopupItemClickListener;
	}


}
