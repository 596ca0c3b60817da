/*
 * Holds a path together with a flag telling whether filtering at that path is switched on; it is a
 * plain mutable value with no logic.
 */
package com.telsarix.storageanalyser.utils;

public class Filter {
	private String mFilePath;
	private boolean mActive;

	public Filter (String path, boolean filtered) {
		this.mFilePath = path;
		this.mActive = filtered;
	}

	public String getFilePath() {
		return mFilePath;
	}

	public void setFilePath(String path) {
		this.mFilePath = path;
	}

	public boolean isActive() {
		return mActive;
	}

	public void setActive(boolean filtered) {
		this.mActive = filtered;
	}
}
