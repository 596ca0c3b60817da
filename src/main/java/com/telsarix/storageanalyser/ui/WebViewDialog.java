/*
 * Shows one non-cancelable dialog whose body is an HTML page read from a raw resource, loaded into
 * a WebView with the assets folder as base URL. The constructor sizes the container, loads the
 * page once and sets up the single button to dismiss the dialog. enableClickHandler can be called
 * afterwards to change how links clicked in the page are opened.
 */
package com.telsarix.storageanalyser.ui;

import android.app.Dialog;
import android.content.Context;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;

import com.telsarix.storageanalyser.R;
import com.telsarix.util.RessourceUtil;

public class WebViewDialog extends Dialog {

    Context mContext;
    WebView mWebView;
    LinearLayout mContainer;
    Button mButton;
    WebViewDialog mInstance = this;

    static String TAG = "storageanalyser.webViewDialog";

    /**
     * resNameContent names the raw resource and the matching .htm asset base URL; a resTitle of 0
     * leaves the title unset.
     */
    public WebViewDialog(Context context, String resNameContent, int resTitle) {
        super(context);

        mContext = context;

        setContentView(R.layout.webview_dialog);
        setCancelable(false);
        if (resTitle != 0)
            setTitle(resTitle);

        mContainer = (LinearLayout) findViewById(R.id.webView_dialog_container);
        // Must follow the lookup of mContainer, because reCalcWindowSize sets that view's minimum
        // size.
        reCalcWindowSize();

        mWebView = (WebView) findViewById(R.id.webView_dialog_webview);
        WebSettings webSettings = mWebView.getSettings();
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);

        int contentResID = mContext.getResources().getIdentifier(resNameContent, "raw", mContext.getPackageName());
        String data = RessourceUtil.loadResToString(mContext, contentResID);
        // The base URL lets relative links and images in the page resolve against the app's
        // assets.
        mWebView.loadDataWithBaseURL("file:///android_asset/" + resNameContent + ".htm", data, "text/html", "UTF-8", null);

        mButton = (Button) findViewById(R.id.webview_dialog_button);
        mButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mInstance.dismiss();
            }
        });
    }
    public void enableClickHandler()
    {

        // Once a WebViewClient is set and returns false from the default method, the WebView opens
        // clicked links itself instead of passing them to another app.
        WebViewClient webViewClient = new WebViewClient() {

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {

                return super.shouldOverrideUrlLoading(view, url);
            }
        };
        mWebView.setWebViewClient(webViewClient);
    }

    public void reCalcWindowSize()
    {
        WindowManager wm = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        // Takes 70% of the display height and 90% of the width, with no upper limit, unlike the
        // tutorial dialog.
        mContainer.setMinimumHeight((int) (display.getHeight() * 0.7));
        mContainer.setMinimumWidth((int)(display.getWidth() * 0.9));
    }

    /**
     * Closes the dialog the same way as the button's click listener.
     */
    public void OnButtonClicked(View view) {
        dismiss();
    }

    @Override
    public void dismiss() {
        super.dismiss();
    }
}
