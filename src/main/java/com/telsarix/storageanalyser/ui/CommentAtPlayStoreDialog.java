/*
 * Shows a rating prompt that cannot be dismissed at first and offers three choices. "Yes" opens
 * the store page and records a dismissal preference, "Never" only records that preference, and
 * "Not now" just closes the dialog. Two countdown timers show remaining seconds on the "Not now"
 * and "Never" labels and enable those buttons when done; the first, after two seconds, also lets
 * Back or an outside touch close the dialog.
 */
package com.telsarix.storageanalyser.ui;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.CountDownTimer;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ScrollView;

import com.telsarix.storageanalyser.R;

public class CommentAtPlayStoreDialog extends Dialog{
	CommentAtPlayStoreDialog mInstance;
	Context mContext;
	Button mButtonYes;
	Button mButtonNotNow;
	Button mButtonNever;
	
	public CommentAtPlayStoreDialog(Context context, int theme) {
		super(context, theme);
		mContext=context;
		// Kept so the click listeners can dismiss the dialog, because inside them this is the
		// listener.
		mInstance = this;
		final SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(mContext);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.dialog_comment_at_playstore);
		setCancelable(false);
		setCanceledOnTouchOutside(false);
		
		final ScrollView scrollView = (ScrollView)findViewById(R.id.commentDialogScroll);
		// Posted so the scroll runs after layout; scrolling an unmeasured view would have no
		// effect.
		scrollView.post(new Runnable() {            
		    public void run() {
		        scrollView.fullScroll(View.FOCUS_DOWN);              
		    }
		});
		
		mButtonYes = (Button) findViewById(R.id.commentDialogYes);
		mButtonYes.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {				
				String url = "https://play.google.com/store/apps/details?id=com.telsarix.storageanalyser";
				Intent i = new Intent(Intent.ACTION_VIEW);
				i.setData(Uri.parse(url));
				mContext.startActivity(i);
				SharedPreferences.Editor editor = settings.edit();
				// Yes and Never write the same key; commit writes synchronously before the dialog
				// closes.
				editor.putBoolean("PlayStoreCommentWasDismissed", true);
				editor.commit();
				mInstance.dismiss();
			}
		});
		
		mButtonNotNow = (Button) findViewById(R.id.commentDialogNotNow);
		mButtonNotNow.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {	
				mInstance.dismiss();
			}
		});
		
		// Ticks each second for two seconds; the label shows whole seconds left by integer
		// division, e.g. 1500 ms left shows (1).
		new CountDownTimer(2*1000, 1000) {
		     public void onTick(long millisUntilFinished) {
		         mButtonNotNow.setText(mContext.getResources().getString(R.string.commentAtPlayStoreNotNow)+"\n("+millisUntilFinished / 1000+")");
		     }
		     public void onFinish() {
		         mButtonNotNow.setText(mContext.getResources().getString(R.string.commentAtPlayStoreNotNow));
		         mButtonNotNow.setEnabled(true);
		         // Only from here can Back or an outside touch close the dialog.
		         setCancelable(true);
		 		 setCanceledOnTouchOutside(true);
		     }
		}.start();
		
		mButtonNever = (Button) findViewById(R.id.commentDialogNever);
		mButtonNever.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {				
				SharedPreferences.Editor editor = settings.edit();
				editor.putBoolean("PlayStoreCommentWasDismissed", true);
				editor.commit();
				mInstance.dismiss();
			}
		});
		
		// Same scheme over four seconds, so Never becomes usable two seconds after Not now.
		new CountDownTimer(4*1000, 1000) {
		     public void onTick(long millisUntilFinished) {
		         mButtonNever.setText(mContext.getResources().getString(R.string.commentAtPlayStoreNever)+"\n("+millisUntilFinished / 1000+")");
		     }
		     public void onFinish() {
		         mButtonNever.setText(mContext.getResources().getString(R.string.commentAtPlayStoreNever));
		         mButtonNever.setEnabled(true);
		     }
		}.start();
		
				
	}	
}
