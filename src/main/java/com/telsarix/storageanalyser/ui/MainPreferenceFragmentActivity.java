/*
 * Header-based settings screen that applies the dark or light theme before it is created. When the
 * stored light-theme value on resume differs from the value it was created with, it restarts
 * itself without animation.
 */
package com.telsarix.storageanalyser.ui;

import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;

import com.telsarix.storageanalyser.R;

import java.util.List;

public class MainPreferenceFragmentActivity extends PreferenceActivity
{
	static String TAG = "StorageAnalyser.MainPreferenceFragmentActivity";
	/**
	 * Light-theme value read at creation and compared against the stored value in onResume.
	 */
	boolean mUsedLightTheme;
	
	protected void onCreate(Bundle savedInstanceState)
	{
		// The theme is set before super.onCreate so the views are built with it.
		this.setRequestedTheme();
		
		mUsedLightTheme = PreferenceManager.getDefaultSharedPreferences(this).getBoolean("UseLightTheme",
				false);

		super.onCreate(savedInstanceState);
	}

	@Override
	public void onBuildHeaders(List<Header> target)
	{
		loadHeadersFromResource(R.xml.settings_header, target);
	}

	@Override
	protected void onResume()
	{
		if (PreferenceManager.getDefaultSharedPreferences(this).getBoolean("UseLightTheme", false) != mUsedLightTheme)
		{
			this.restartActivity();
		}
		
		super.onResume();
	}
	
	void setRequestedTheme()
	{
		if (!PreferenceManager.getDefaultSharedPreferences(this).getBoolean("UseLightTheme",
				false))
		{
			setTheme(R.style.AppTheme_Dark);
		}
		else
		{
			setTheme(R.style.AppTheme_Light);
		}
	}

	
	/**
	 * Finishes and starts the same intent, using zero transitions and FLAG_ACTIVITY_NO_ANIMATION
	 * so the new theme appears without a visible animation.
	 */
	void restartActivity()
	{
		Intent intent = getIntent();
		overridePendingTransition(0, 0);
	    intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
	    finish();
	    overridePendingTransition(0, 0);
	    startActivity(intent);
	}
	
}
