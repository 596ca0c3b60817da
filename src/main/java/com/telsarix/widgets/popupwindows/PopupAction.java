package com.telsarix.widgets.popupwindows;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;

/**
 * This class represents an item, that shall be placed on the popup window
 */

public class PopupAction {
	/**
	 * The popup windows read these public fields directly when building items.
	 */
	public Drawable mDrawable;

	//This is an CharSequence
	public CharSequence mTitle;

	/**
	 * This ID becomes the item view's tag and is passed back in onPopupActionClicked.
	 */
	public int mActionID;
	
	/**
	 * Create a new PopupAction with a Drawable and a Title
	 * @param pActionID
	 * @param pDrawable
	 * @param pTitle
	 */
	public PopupAction(int pActionID, Drawable pDrawable, CharSequence pTitle) {
		this.mActionID = pActionID;
		this.mDrawable =pDrawable;
		this.mTitle =pTitle;
	}
	
	/**
	 * Resource IDs are resolved immediately, and an unknown ID throws Resources.NotFoundException.
	 */
	public PopupAction(Context ctx, int pActionID, int pDrawableResourceID, int pTitleResourceID) {
		this.mActionID = pActionID;
		this.mDrawable = ctx.getResources().getDrawable(pDrawableResourceID);
		this.mTitle = ctx.getResources().getString(pTitleResourceID);
	}

    public PopupAction(Context ctx, int pActionID, int pDrawableResourceID, CharSequence pTitle) {
        this.mActionID = pActionID;
        this.mDrawable = ctx.getResources().getDrawable(pDrawableResourceID);
        this.mTitle = pTitle;
    }
	
	public PopupAction(Context ctx, int pActionID, Drawable pDrawable, int pTitleResourceID) {
		this.mActionID = pActionID;
		this.mDrawable = pDrawable;
		this.mTitle = ctx.getResources().getString(pTitleResourceID);
	}
	
	//view
	View mView = null;
	
	/**
	 * When a view is set, ActionBallonWindow shows it instead of inflating an item, and mTitle and
	 * mDrawable are not applied.
	 */
	public View getView() {
		return mView;
	}
	
	public void setView(View pView) {
		this.mView = pView;
	}
}
