/*
 * Shows an abstract popup next to an anchor view, with an arrow pointing at the anchor, and
 * animates it in from a side chosen by where the anchor sits. Callers add actions with
 * addPopupAction, set a content view, then call show(anchor). When mIsDirty is set, show hands the
 * action list to the subclass's populatePopupActions. show measures the content and clamps it to
 * the screen width. It places the popup above or below the anchor, whichever has more room, and
 * shrinks the scroller if the content would not fit. dismiss closes the window after a 300 ms
 * delay.
 */
package com.telsarix.widgets.popupwindows;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.os.CountDownTimer;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.PopupWindow;
import android.widget.ScrollView;

import java.util.ArrayList;
import java.util.List;

/**
 * Subclasses build the action views and store the click listener. This class only keeps the action
 * list and does the positioning.
 */
public abstract class PopupWindowWidget extends PopupWindow {

    /**
     * Values for mAnimStyle. Any other value matches no case in the private setAnimationStyle, so
     * the window's animation style stays as it was.
     */
    public static final int ANIM_GROW_FROM_LEFT = 1;
    public static final int ANIM_GROW_FROM_RIGHT = 2;
    public static final int ANIM_GROW_FROM_CENTER = 3;
    public static final int ANIM_REFLECT = 4;
    public static final int ANIM_AUTO = 5;
    /**
     * Reused buffer that getLocationOnScreen fills with the anchor's screen x and y on each show.
     */
    private int[] mLocation = new int[2];
    private Rect mAnchorRect = new Rect();
    /**
     * Set to 10dp in initializeDefault and exposed only through getArrowMarginY.
     */
    private int mArrowMarginY;
    /**
     * In pixels. Used to shift the popup vertically so the arrow overlaps the anchor, and
     * subtracted from the scroller height when the popup is shrunk to fit.
     */
    private int mArrowOffsetY;
    private int mScreenHeight;
    private int mScreenWidth;
    /**
     * Written by show before showArrow reads it to pick which arrow is shown, so that order must
     * hold.
     */
    private boolean mIsOnTop;
    private boolean mDismissOnClick;
    protected ThemeType mThemeType = ThemeType.ICS;
    protected boolean mIsDirty;
    protected int mAnimStyle = ANIM_AUTO;

    private ArrayList<PopupAction> mPopupActions = new ArrayList<PopupAction>();
    /**
     * Holds this same object.
     */
    protected PopupWindowWidget mInstance = this;

    protected Context mContext;

    public static enum ThemeType {
        Light, Dark, ICS
    }

    public interface OnPopUpActionClickListener {
        public void onPopupActionClicked(PopupWindowWidget popupWindow, View actionView, int position);
    }

    /**
     * mContext is assigned before initializeDefault because that method reads display metrics from
     * it.
     */
    public PopupWindowWidget(Context context) {
        super(context);
        mContext = context;

        initializeDefault();
        setFocusable(true);
        setTouchable(true);
        setOutsideTouchable(true);
        this.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        this.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);

        // obtaining screen height and width
        WindowManager windowManager = (WindowManager) mContext
                .getSystemService(Context.WINDOW_SERVICE);
        // Screen size is read once here and reused by every show call for clamping and for the
        // animation thresholds.
        mScreenWidth = windowManager.getDefaultDisplay().getWidth();
        mScreenHeight = windowManager.getDefaultDisplay().getHeight();

    }

    public void setContentView(int layoutResourceID) {
        // Inflated with a null parent, so the root's XML layout params are dropped. show sets
        // WRAP_CONTENT params on the root later.
        View popUpView = LayoutInflater.from(mContext).inflate(layoutResourceID, null);
        this.setContentView(popUpView);
    }

    private void initializeDefault() {
        mDismissOnClick = true;
        // Converts dp to pixels and truncates. For example, at density 2.0, 21dp becomes 42 px and
        // 10dp becomes 20 px.
        mArrowOffsetY = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 21,
                mContext.getResources().getDisplayMetrics());
        mArrowMarginY = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10,
                mContext.getResources().getDisplayMetrics());

    }

    protected abstract void populatePopupActions(List<PopupAction> actionsData);

    /*
     * Set the theme style based on ThemeType(Light,Dark,ICS) @param themeType
     */
    public void setThemeType(ThemeType themeType) {
        mThemeType = themeType;
    }

    public ThemeType getThemeType() {
        return mThemeType;
    }

    public int getArrowOffsetY() {
        return mArrowOffsetY;
    }

    public int getArrowMarginY() {
        return mArrowMarginY;
    }

    public void setArrowOffsetY(int offset) {
        this.mArrowOffsetY = offset;
    }

    protected int getScreenWidth() {
        return mScreenWidth;
    }

    protected int getScreenHeight() {
        return mScreenHeight;
    }

    /*
     * Action can be dismiss if user clicks on the action item @param dismiss
     */
    public void setDismissOnClick(boolean dismiss) {
        mDismissOnClick = dismiss;
    }

    public boolean getDismissOnClick() {
        return mDismissOnClick;
    }

    /*
     * Popup window can contain action item. Attach the action item to Popup
     * Window
     */
    public void addPopupAction(PopupAction action) {
        // Null is ignored. Duplicates are kept, and each add marks the list dirty.
        if (action != null) {
            mPopupActions.add(action);
            mIsDirty = true;
        }
    }

    /*
     * Remove all the action items from popup window
     */
    public void clearAllPopupActions() {
        // The dirty flag is set only when something was actually removed.
        if (!mPopupActions.isEmpty()) {
            mPopupActions.clear();
            mIsDirty = true;
        }
    }

    protected abstract OnPopUpActionClickListener getOnPopupActionClickListener();

    protected abstract void setOnPopupActionClickListener(OnPopUpActionClickListener listener);

    public void show(View anchor) {
        View root = getContentView();
        if (root == null) {
            throw new IllegalStateException("You need to set the content view using the setContentView method");
        }
        // Transparent, so only the content view's own drawing is visible.
        setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));

        // Get position of anchor view on screen
        anchor.getLocationOnScreen(mLocation);

        mAnchorRect.set(mLocation[0], mLocation[1], mLocation[0]
                + anchor.getWidth(), mLocation[1] + anchor.getHeight());

        if (mIsDirty) {
            // onClearPopupActions runs only when the list is not empty. After clearAllPopupActions
            // the list is empty, so the hook is skipped.
            clearPopupActions();
            populatePopupActions(mPopupActions);
        }

        // The content view must contain a ScrollView with id scroller, plus views with ids
        // arrow_up and arrow_down for showArrow.
        final ScrollView scroller = (ScrollView) root.findViewById(R.id.scroller);
        final ViewGroup.LayoutParams params = scroller.getLayoutParams();
        // Reset to WRAP_CONTENT on every show so that a height capped by an earlier show does not
        // carry over.
        params.height = ViewGroup.LayoutParams.WRAP_CONTENT;

        scroller.measure(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        root.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        root.measure(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);

        final int rootWidth = root.getMeasuredWidth();
        // Centers the popup on the anchor, then clamps it to the screen. With screen 720, root
        // width 300 and anchor centre 100, xPos is -50 and becomes 0. With anchor centre 700, xPos
        // is 550, and since 850 > 720 it becomes 420.
        int xPos = mAnchorRect.centerX()
                - (rootWidth / 2);
        if (xPos < 0) {
            xPos = 0;
        }

        if (xPos + rootWidth > mScreenWidth)
            xPos = mScreenWidth - rootWidth;

        // Arrow x relative to the popup's left edge. In the two examples above this gives 100 and
        // 280.
        int arrowPos = mAnchorRect.centerX()
                - xPos;

        int yPos = 0;
        int windowHeight = 0;

        final int rootHeight = root.getMeasuredHeight();

        int dyTop = mAnchorRect.top;
        int dyBottom = mScreenHeight - mAnchorRect.bottom;

        // Goes above only when there is strictly more room above. A tie places the popup below.
        mIsOnTop = (dyTop > dyBottom) ? true : false;

        if (mIsOnTop) {
            if (rootHeight > dyTop) {
                // Too tall for the space above, so the window takes the platform's maximum
                // available height above the anchor. The scroller gets that height minus the arrow
                // offset.
                windowHeight = getMaxAvailableHeight(anchor);
                params.height = windowHeight - mArrowOffsetY;
                yPos = dyTop - windowHeight;
            } else {
                // Fits above, with its bottom half an arrow offset below the anchor's top. With
                // top 800, offset 42 and height 300, yPos = 800 + 21 - 300 = 521.
                yPos = mAnchorRect.top + mArrowOffsetY / 2 - rootHeight;
            }
        } else {
            // Starts one arrow offset above the anchor's bottom so the up arrow overlaps it. With
            // bottom 200 and offset 42, yPos is 158.
            yPos = mAnchorRect.bottom - mArrowOffsetY;
            if (rootHeight > dyBottom) {
                // Too tall for the space below, so the scroller is capped at the room below minus
                // the arrow offset.
                windowHeight = dyBottom;
                params.height = windowHeight - mArrowOffsetY;
            }
        }

        showArrow(arrowPos);
        // xPos + arrowPos equals the anchor's centre x, so ANIM_AUTO chooses by where the anchor
        // sits on screen.
        setAnimationStyle(xPos + arrowPos, mIsOnTop);
        // With NO_GRAVITY, xPos and yPos are taken as offsets from the screen's top-left corner.
        showAtLocation(anchor, Gravity.NO_GRAVITY, xPos, yPos);
    }

    /* Clear the previous popUpActions when recreating the pop-up window */
    protected void clearPopupActions() {
        if (!mPopupActions.isEmpty()) {
            onClearPopupActions();
        }
    }

    /* Subclass can override this method for specific implementation */
    protected void onClearPopupActions() {
        /** Do Nothing  **/
    }

    /**
     * Horizontally centers the pointing icon.
     *
     * @param requestedX distance from left screen
     */
    private void showArrow(int requestedX) {
        final View contentView = getContentView();

        // A popup above the anchor needs the down-pointing arrow, and one below needs the
        // up-pointing arrow.
        final int arrowId = mIsOnTop ? R.id.arrow_down : R.id.arrow_up;

        final View arrow = contentView.findViewById(arrowId);

        final View arrowUp = contentView.findViewById(R.id.arrow_up);
        final View arrowDown = contentView.findViewById(R.id.arrow_down);

        // The unused arrow is set INVISIBLE rather than GONE, so it still takes up its layout
        // space.
        if (arrowId == R.id.arrow_up) {
            arrowUp.setVisibility(View.VISIBLE);
            arrowDown.setVisibility(View.INVISIBLE);
        } else if (arrowId == R.id.arrow_down) {
            arrowUp.setVisibility(View.INVISIBLE);
            arrowDown.setVisibility(View.VISIBLE);
        }

        final ViewGroup.MarginLayoutParams param = (ViewGroup.MarginLayoutParams) arrow.getLayoutParams();
        // Centers the arrow on requestedX, using the width measured during show. For example, x
        // 100 and width 40 give a left margin of 80.
        param.leftMargin = requestedX - arrow.getMeasuredWidth() / 2;

    }

    /**
     * Only records the choice. The private overload applies it on each show.
     */
    public void setAnimationStyle(int animationStyle) {
        mAnimStyle = animationStyle;
    }

    /**
     * Set animation style
     *
     * @param xOffset       distance of arrow from the left of screen
     * @param onTop         flag to indicate where the popup should be displayed. Set TRUE if displayed on top of anchor view
     *                      and vice versa
     */
    private void setAnimationStyle(int xOffset, boolean onTop) {
        switch (mAnimStyle) {
            case ANIM_GROW_FROM_LEFT:
                super.setAnimationStyle((onTop) ? R.style.Animations_PopUpMenu_Left
                        : R.style.Animations_PopDownMenu_Left);
                break;

            case ANIM_GROW_FROM_RIGHT:
                super.setAnimationStyle((onTop) ? R.style.Animations_PopUpMenu_Right
                        : R.style.Animations_PopDownMenu_Right);
                break;

            case ANIM_GROW_FROM_CENTER:
                super.setAnimationStyle((onTop) ? R.style.Animations_PopUpMenu_Center
                        : R.style.Animations_PopDownMenu_Center);
                break;

            case ANIM_REFLECT:
                super.setAnimationStyle((onTop) ? R.style.Animations_PopUpMenu_Reflect
                        : R.style.Animations_PopDownMenu_Reflect);
                break;

            case ANIM_AUTO:
                // With screen width 720, the thresholds are 180 and 540. An x of 100 picks left,
                // 400 picks center, and 540 picks right, because the middle test is strict.
                if (xOffset <= mScreenWidth / 4) {
                    super.setAnimationStyle((onTop) ? R.style.Animations_PopUpMenu_Left
                            : R.style.Animations_PopDownMenu_Left);
                } else if (xOffset > mScreenWidth / 4
                        && xOffset < mScreenWidth / 4 * 3) {
                    super.setAnimationStyle((onTop) ? R.style.Animations_PopUpMenu_Center
                            : R.style.Animations_PopDownMenu_Center);
                } else {
                    super.setAnimationStyle((onTop) ? R.style.Animations_PopUpMenu_Right
                            : R.style.Animations_PopDownMenu_Right);
                }
                break;
        }
    }

    protected Context getContext() {
        return mContext;
    }

    /**
     * Real dismiss that is called when CountDownTime completes.
     */
    private void dismissForReal() {
        // Calls PopupWindow.dismiss directly, skipping the delayed override below.
        super.dismiss();
    }

    @Override
    public void dismiss() {
        // hide PopupWindow after a delay
        CountDownTimer dismissDelay = new CountDownTimer(300, 300) {
            @Override
            public void onTick(long millisUntilFinished) {

            }

            @Override
            public void onFinish() {
                dismissForReal();
            }
        };
        dismissDelay.start();
    }
}
