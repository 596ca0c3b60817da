/*
 * Stand-in for RootTools (com.stericson.RootTools), which no registry serves: only the members
 * this app calls. isAccessGiven really asks su for root; log goes to android.util.Log.
 */
package com.stericson.RootTools;

import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStreamReader;

public class RootTools {
	static final String TAG = "RootTools";

	/** Exit code of the last shell that was closed. */
	public static int lastExitCode;

	/**
	 * Runs "id" through su; true only when su ran and reported uid 0.
	 */
	public static boolean isAccessGiven() {
		try {
			Process process = Runtime.getRuntime().exec(new String[] { "su", "-c", "id" });
			BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
			String line = reader.readLine();
			process.waitFor();
			return process.exitValue() == 0 && line != null && line.contains("uid=0");
		} catch (Exception e) {
			return false;
		}
	}

	public static void log(String message) {
		log(TAG, message);
	}

	/**
	 * Logs every non-null message at debug level; RootTools itself logs only while its debug mode
	 * is on.
	 */
	public static void log(String tag, String message) {
		if (message != null)
			Log.d(tag, message);
	}

	/**
	 * Collects a command's output; setError keeps the last error code reported, getError gives it.
	 */
	public static abstract class Result implements IResult {
		Process mProcess;
		int mError = 0;

		public void setProcess(Process process) {
			mProcess = process;
		}

		public void setError(int error) {
			mError = error;
		}

		public int getError() {
			return mError;
		}
	}
}
