/*
 * Shows a themed information popup with a progress bar that fills up before the popup closes
 * itself. The constructor picks the base layout by theme and finds the content table.
 * populatePopupActions ignores the action list and fills the table with a timer row holding the
 * progress bar and the info content. dismissPopupDelayed then animates the bar and dismisses the
 * window.
 */
package com.telsarix.widgets.popupwindows;

import android.content.Context;
import android.os.CountDownTimer;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TableLayout;

import java.util.List;

public class InfoBallonWindow extends PopupWindowWidget {

    RelativeLayout mInfoContent;
    ProgressBar mTimeProgress;
    TableLayout mContentRoot;

    public InfoBallonWindow(Context context) {
       this(context, null);
    }

    public InfoBallonWindow(Context context, PopupWindowWidget.ThemeType pType) {
        super(context);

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

        mContentRoot = (TableLayout) getContentView().findViewById(R.id.content_root);

        //Always do showing this stuff
        mIsDirty = true;
    }

    //populate Popup with the timer row and the info content
    protected void populatePopupActions(List<PopupAction> quickActions) {
        mContentRoot.removeAllViews();
        LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        RelativeLayout timerRow = (RelativeLayout) inflater.inflate(R.layout.popup_info_default, mContentRoot, false);

        mTimeProgress = (ProgressBar) timerRow.findViewById(R.id.timeProgress);

        // Only the ICS theme gets its own progress drawable; every other theme uses the plain
        // horizontal one.
        switch (mThemeType) {
            case ICS:
                mTimeProgress.setProgressDrawable(mContext.getResources().getDrawable(R.drawable.progress_horizontal_ics));
                break;
            default:
                mTimeProgress.setProgressDrawable(mContext.getResources().getDrawable(R.drawable.progress_horizontal));

        }

        mContentRoot.addView(timerRow);

        //Get the container for the whole content of the Window
        mInfoContent = (RelativeLayout) inflater.inflate(R.layout.popup_info_default, timerRow, false);
        timerRow.addView(mInfoContent, 0); //Always add Content to the top of the content root (0-index)
    }

    @Override
    protected OnPopUpActionClickListener getOnPopupActionClickListener() {

        // Action click listeners are not supported here: no listener is ever returned, and the
        // setter below discards what it is given.
        return null;
    }

    @Override
    protected void setOnPopupActionClickListener(PopupWindowWidget.OnPopUpActionClickListener listener) {

    }

    /**
     * mTimeProgress is assigned only in populatePopupActions, so that must have run before this is
     * called.
     */
    public void dismissPopupDelayed(int delayInMillis) {
        final InfoBallonWindow window = this;

        mTimeProgress.setMax(5000);

        // The timer runs for 5000 ms with 100 ms ticks, and the bar's max matches that length, so
        // progress is the time elapsed: with 3000 ms left, the bar shows 2000.
        new CountDownTimer(5000, 100) {

            public void onTick(long millisUntilFinished) {
                mTimeProgress.setProgress((int)(5000-millisUntilFinished));
            }

            public void onFinish() {
                mTimeProgress.setProgress(5000);

                window.dismiss();
            }
        }.start();
    }

    @Override
    public void show(View anchor) {
        super.show(anchor);
    }

}
