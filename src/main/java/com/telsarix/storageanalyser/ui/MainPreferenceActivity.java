package com.telsarix.storageanalyser.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;

import com.telsarix.storageanalyser.R;
import com.stericson.RootTools.RootTools;

/**
 * This activity controls all the preferences set by the user in the preference window.
 * So far it contains display preferences and Expert settings.
 * 
 */
public class MainPreferenceActivity extends PreferenceActivity
{
	/**
	 * The theme must be set before super.onCreate so it applies to the views created there.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		this.setRequestedTheme();

		super.onCreate(savedInstanceState);

		addPreferencesFromResource(R.xml.settings_display_category);
		addPreferencesFromResource(R.xml.settings_display_options);
		addPreferencesFromResource(R.xml.settings_expert_category);
		addPreferencesFromResource(R.xml.settings_expert_options);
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

	@Override
	public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, Preference preference)
	{
		// The checkbox has already toggled when this is called, so isChecked gives the new value.
		if (preference.getKey().contentEquals("ShowSystemPartitions"))
		{
			if (((CheckBoxPreference) preference).isChecked() == true)
			{
				// show beta warning
				AlertDialog.Builder beta = new AlertDialog.Builder(this);
				beta.setMessage(R.string.warningSystemPartitions);
				beta.setTitle(R.string.warningSystemPartitionsTitle);
				beta.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
					}
				});
				beta.show();
			}
		}
		
		// Enabling root use without granted root access unchecks the box again and shows a
		// warning. The check may wait on su's prompt, so it runs off the UI thread.
		if (preference.getKey().contentEquals("UseSuRights"))
		{
			if (((CheckBoxPreference) preference).isChecked() == true)
			{
				uncheckUnlessRootIsGiven(this, (CheckBoxPreference) preference);
			}
		}
		
		// The theme takes effect only through a restart.
		if (preference.getKey().contentEquals("UseLightTheme"))
		{
			this.restartActivity();
		}

		// Calling the superclass keeps the default handling, such as opening nested screens.
		return super.onPreferenceTreeClick(preferenceScreen, preference);
	}

	/**
	 * Asks for root access on its own thread, since su may prompt. Without it, the box is unchecked
	 * again and a warning shows, both on the UI thread.
	 */
	static void uncheckUnlessRootIsGiven(final Activity activity, final CheckBoxPreference suRights)
	{
		new Thread(new Runnable() {
			public void run() {
				if(!RootTools.isAccessGiven())
				{
					activity.runOnUiThread(new Runnable() {
						public void run() {
							// turn back off use of root rights
							suRights.setChecked(false);
							
							// show the warning
							AlertDialog.Builder noRoot = new AlertDialog.Builder(activity);
							noRoot.setMessage(R.string.warningNoRoot);
							noRoot.setTitle(R.string.warningNoRootTitle);
							noRoot.setPositiveButton(R.string.ok, null);
							noRoot.show();
						}
					});
				}
			}
		}).start();
	}

	/**
	 * Restarts with the same intent. Animations are suppressed before and after finish, so the
	 * switch shows no transition.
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
