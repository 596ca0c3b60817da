/*
 * Settings fragment that loads the preference XML named by its "resource" argument. It shows a
 * warning when system partitions are switched on, has root use checked for access off the UI
 * thread, and restarts the host activity without animation when the theme checkbox is clicked.
 */
package com.telsarix.storageanalyser.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;
import android.util.Log;

import com.telsarix.storageanalyser.R;

public class StockPreferenceFragment extends PreferenceFragment
{
	static String TAG = "StorageAnalyser.StockPreferenceFragment";
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// The argument holds a resource name rather than an id, so it is looked up as an xml
		// resource in the app's package at runtime.
		int res = this.getActivity().getResources()
				.getIdentifier(this.getArguments().getString("resource"), "xml", this.getActivity().getPackageName());
		addPreferencesFromResource(res);

	}

	@Override
	public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, Preference preference)
	{
		Log.v(TAG, preference.getKey());

		if (preference.getKey().contentEquals("ShowSystemPartitions"))
		{
			// Warns only when the box is now checked; switching it off shows nothing.
			if (((CheckBoxPreference) preference).isChecked() == true)
			{
				// show beta warning
				AlertDialog.Builder beta = new AlertDialog.Builder(this.getActivity());
				beta.setMessage(R.string.warningSystemPartitions);
				beta.setTitle(R.string.warningSystemPartitionsTitle);
				beta.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
					}
				});
				beta.show();
			}
		}

		if (preference.getKey().contentEquals("UseSuRights"))
		{
			if (((CheckBoxPreference) preference).isChecked() == true)
			{
				// Uses the activity's helper, which checks root on a background thread and,
				// without root access, unchecks the box and shows a warning on the UI thread.
				MainPreferenceActivity.uncheckUnlessRootIsGiven(this.getActivity(), (CheckBoxPreference) preference);
			}
		}
		
		if (preference.getKey().contentEquals("UseLightTheme"))
		{
			// Restarts the host activity with its own intent so the new theme applies. Zero
			// transitions and FLAG_ACTIVITY_NO_ANIMATION hide the restart.
			Intent intent = getActivity().getIntent();
			getActivity().overridePendingTransition(0, 0);
		    intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
		    getActivity().finish();
		    getActivity().overridePendingTransition(0, 0);
		    startActivity(intent);
		}

		return super.onPreferenceTreeClick(preferenceScreen, preference);
	}

}
