/*
 * Shows a non-cancelable dialog that steps through numbered HTML tips and then extra "addition"
 * pages, loading each from a raw resource into a WebView. The last page reached is read from the
 * default shared preferences when the dialog is built, so a later dialog resumes where the
 * previous one stopped. show() loads the next page, and the Next button keeps advancing through
 * showNextTip. Skip, Enough and running past the final page all save the position and dismiss.
 * Saving caps the stored value at TIP_COUNT, so a finished tutorial reopens on the first addition
 * page.
 */
package com.telsarix.storageanalyser.ui;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.LinearLayout;

import com.telsarix.storageanalyser.R;
import com.telsarix.util.RessourceUtil;

public class TutorialDialog extends Dialog {

    public static final String PREFS_NAME = "StorageAnalyserPrefs";
    /**
     * Number of tip_N pages shown in order, and the value stored once the tips are finished or
     * skipped.
     */
    public static final int TIP_COUNT = 9;
    /**
     * Number of addition_N pages shown after the last tip; showNextTip counts up to TIP_COUNT +
     * ADDITION_COUNT.
     */
    public static final int ADDITION_COUNT = 1;
    static final String TAG = "StorageAnalyser.TutorialDialog";

    WebView mWebView;
    /**
     * Number of the page currently shown: 1..TIP_COUNT for tips, above that for additions, 0
     * before any page is loaded.
     */
    int mLastSeenTip = 0;
    Context mContext;
    Button mButtonNext, mButtonSkip, mButtonEnough;
    /**
     * Lets the anonymous click listeners below call dismiss on the dialog.
     */
    TutorialDialog mInstance = this;
    LinearLayout mContainer;

    public int getLastSeenTip() {
        return mLastSeenTip;
    }

    public void setLastSeenTip(int lastSeenTip) {
        mLastSeenTip = lastSeenTip;
    }


    public TutorialDialog(Context context) {
        super(context);

        mContext = context;

        setContentView(R.layout.tutorial_dialog);
        setCancelable(false);
        setTitle(R.string.tutorialDialogTitle);

        mContainer = (LinearLayout) findViewById(R.id.webView_dialog_container);
        // Must follow the lookup of mContainer, because reCalcWindowSize sets that view's minimum
        // size.
        reCalcWindowSize();

        mWebView = (WebView) findViewById(R.id.webView_dialog_webview);
        WebSettings webSettings = mWebView.getSettings();
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);

        // Must run before show(), which advances from the loaded value.
        loadPreferences(); // get the lastSeenTip parameter back out of prefs. sets mLastSeenTip

        mButtonNext = (Button) findViewById(R.id.webview_dialog_next);
        mButtonNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showNextTip();
            }
        });
        mButtonSkip = (Button) findViewById(R.id.webview_dialog_skip);
        mButtonSkip.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Marks every tip as seen, so the next dialog starts at the first addition page.
                mLastSeenTip = TIP_COUNT;
                savePreferences();
                mInstance.dismiss();
            }
        });
        mButtonEnough = (Button) findViewById(R.id.webview_dialog_enough);
        mButtonEnough.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Saves the current page unchanged, so the next dialog resumes with the page after
                // it.
                savePreferences();
                mInstance.dismiss();
            }
        });
    }

    /**
     * Override the show method to actually set the first tip when the
     * window is opened.
     */
    @Override
    public void show() {
        // Loads the first page before the window appears; with a saved value of 0 this is tip_1.
        showNextTip();
        super.show();
    }

    void showNextTip() {
        //show tips until this:
        if (mLastSeenTip < TIP_COUNT + ADDITION_COUNT) {
            mLastSeenTip++;
            if (mLastSeenTip <= TIP_COUNT) {
                // getIdentifier returns 0 when no raw resource with that name exists.
                int contentResID = mContext.getResources().getIdentifier("tip_" + mLastSeenTip, "raw", mContext.getPackageName());
                String data = RessourceUtil.loadResToString(mContext, contentResID);
                // The asset base URL lets relative links and images in the page resolve against
                // the app's assets.
                mWebView.loadDataWithBaseURL("file:///android_asset/tip_" + mLastSeenTip + ".htm", data, "text/html", "UTF-8", null);
            }
            else {
                // Maps counter values past TIP_COUNT to addition numbers starting at 1, e.g. 10
                // becomes addition_1.
                int contentResID = mContext.getResources().getIdentifier("addition_" + (mLastSeenTip-TIP_COUNT), "raw", mContext.getPackageName());
                String data = RessourceUtil.loadResToString(mContext, contentResID);
                mWebView.loadDataWithBaseURL("file:///android_asset/addition_" + (mLastSeenTip-TIP_COUNT) + ".htm", data, "text/html", "UTF-8", null);
            }

            // On the last tip only Next remains, relabelled OK; at later counter values the
            // buttons are not changed here.
            if (mLastSeenTip == TIP_COUNT) {
                mButtonNext.setText(R.string.ok);
                mButtonEnough.setVisibility(View.GONE);
                mButtonSkip.setVisibility(View.GONE);
            }
        } else {
            savePreferences();
            mInstance.dismiss();
        }
    }

    public void reCalcWindowSize() {
        WindowManager wm = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();

        // Uses 95% of the display width, capped at 456 px; e.g. a width of 1080 gives 1026, which
        // is cut to 456.
        int tempValue = (int) (display.getWidth() * 0.95);
        if (tempValue > 456)
            tempValue = 456;
        mContainer.setMinimumWidth(tempValue);

        // Uses 70% of the display height, capped at 560 px; e.g. a height of 600 gives 420, which
        // stays.
        tempValue = (int) (display.getHeight() * 0.7);
        if (tempValue > 560)
            tempValue = 560;
        mContainer.setMinimumHeight(tempValue);
    }

    void loadPreferences() {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(mContext);
        mLastSeenTip = settings.getInt("LastSeenTip", 0);
        Log.v(TAG, "Loaded LastSeenTip: " + mLastSeenTip);
    }

    void savePreferences() {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(mContext);
        SharedPreferences.Editor editor = settings.edit();
        // Caps the counter at TIP_COUNT, so after the addition page the stored value is 9, not 10.
        if (mLastSeenTip > TIP_COUNT)
            mLastSeenTip = TIP_COUNT;
        editor.putInt("LastSeenTip", mLastSeenTip);
        editor.commit();
        Log.v(TAG, "Saved LastSeenTip: " + mLastSeenTip);
    }

    /**
     * Writes 0 so dialogs built afterwards start again at tip_1; a dialog that already exists
     * keeps its loaded value.
     */
    static void resetSeenTips(Context context) {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = settings.edit();
        editor.putInt("LastSeenTip", 0);
        editor.commit();
    }

    @Override
    public void dismiss() {
        super.dismiss();
    }
}
