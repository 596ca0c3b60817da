/*
 * Holds the metadata of one file-system entry as a node in a tree: name, path, date, sizes,
 * counts, icon, app info and the flags the interface sets on it. A directory keeps its children as
 * a FileInformationList, and each node links back to its parent. Most members only store and
 * return values. setFolderContent clears the totals when the children are replaced.
 * setMediaScannerVisibility creates or deletes a .nomedia file in the directory and records
 * whether it now exists.
 */
package com.telsarix.storageanalyser.utils;

import android.content.pm.ApplicationInfo;
import android.graphics.drawable.Drawable;

import java.io.File;
import java.io.IOException;

public class FileInformation {
static String TAG = "StorageAnalyser.FileInformation";
private String mName = "";
private String mFullPath = "";
private Boolean mIsDirectory = false;
private Long mDateTime = 0L;
private Long mSize = 0L;
private int mCount = 0;
private int mNumberOfFilters = 0;
private int mFilteredCount = 0;
private Long mFilteredSize = 0L;
/**
 * Unlike the other sizes this has no default, so getReadedSize returns null until setReadedSize is
 * called.
 */
private Long mReadedSize;
private Drawable mFileIcon;
private ApplicationInfo mApplicationInfo;

/**
 * Stays null until setFolderContent is called.
 */
private FileInformationList mContent = null;
// Points to the parent, so one step leads back up
private FileInformation mParent = null;

private Boolean mHiddenForMediaScanner = false;

// Whether the folder is being processed
Boolean mInProgress = false;
// Whether it is highlighted
Boolean mHighlighted = false;
// Whether it is marked, and if so, how
MarkType mMarkType = MarkType.NONE;
// Whether it is selected
Boolean mSelected = false;
// Whether it is a mount point
Boolean mIsMountPoint = false;

/**
 * A single field holds the mark, so an entry carries one mark at a time, and NONE is the default.
 */
public enum MarkType {
	NONE,
	DELETE,
	FILTER,
	UNFILTER,
	MOVE
}

public int getCount() {
	return mCount;
}

public void setCount(int i) {
	mCount = i;
}

public String getName() {
	return mName;
}

public void setName(String name) {
	mName = name;
}

public String getFullPath() {
	return mFullPath;
}

public void setFullPath(String fullPath) {
	mFullPath = fullPath;
}

public Boolean isDirectory() {
	return mIsDirectory;
}

public void setIsDirectory(Boolean is_directory) {
	mIsDirectory = is_directory;
}

public Long getDateTime() {
	return mDateTime;
}

public void setDateTime(Long date_time) {
	mDateTime = date_time;
}

public void setReadedSize(Long size) {
	mReadedSize =  size;
}

public Long getReadedSize() {
	return mReadedSize;
}

public void setSize(Long size) {
	mSize =  size;
}

public Long getSize() {
	return mSize;
}

public Long getFilteredSize() {
	return mFilteredSize;
}

public void setFilteredSize(Long filteredSize) {
	mFilteredSize =  filteredSize;
}

public int getFilteredCount() {
	return mFilteredCount;
}

public void setFilteredCount(int i) {
	mFilteredCount = i;
}

public int getNumberOfFilters() {
	return mNumberOfFilters;
}

public void setNumberOfFilters(int i) {
	mNumberOfFilters = i;
}

public Drawable getFileIcon() {
	return mFileIcon;
}

public void setFileIcon(Drawable icon) {
	mFileIcon =  icon;
}

public ApplicationInfo getApplicationInfo() {
	return mApplicationInfo;
}

public void setApplicationInfo(ApplicationInfo appInfo) {
	mApplicationInfo =  appInfo;
}

public Boolean inProgress() {
	return mInProgress;
}

public void setInProgress(Boolean InProgress) {
	mInProgress =  InProgress;
}

public Boolean isHighlighted() {
	return mHighlighted;
}

public void setHighlighted(Boolean highlighted) {
	mHighlighted =  highlighted;
}

public MarkType getMarkedToBe() {
	return mMarkType;
}

public void setMarkedToBe(MarkType markTypeToSet) {
	mMarkType = markTypeToSet;
}

public Boolean isSelected() {
	return mSelected;
}

public void setSelected(Boolean selected) {
	mSelected =  selected;
}

public Boolean isMountPoint() {
	return mIsMountPoint;
}

public void setIsMountPoint(Boolean isMountPoint) {
	mIsMountPoint =  isMountPoint;
}

public FileInformationList getFolderContent() {
	return mContent;
}

/**
 * Count, size and number of filters go back to zero for the new content. Filtered count and
 * filtered size keep their old values.
 */
public void setFolderContent(FileInformationList fileInfoList) {
	mCount = 0;
	mSize = 0l;
	mNumberOfFilters = 0;
	mContent = fileInfoList;
}

public FileInformation getParent() {
	return mParent;
}

public void setParent(FileInformation fileInfo) {
	mParent =  fileInfo;
}

public Boolean isHiddenForMediaScanner() {
	return mHiddenForMediaScanner;
}

/**
 * Package-private, so code outside this package can change the flag only through
 * setMediaScannerVisibility.
 */
void setHiddenForMediaScanner(Boolean isHidden) {
	mHiddenForMediaScanner =  isHidden;
}

// Hides the folder from the media scanner, or shows it again, by creating or deleting its ".nomedia" marker file
public void setMediaScannerVisibility(Boolean visible) {
	// For a plain file nothing happens and the flag keeps its value.
	if (isDirectory()) {
		if (visible) {
			// The marker path joins the full path with "/.nomedia", so a full path that ends in a
			// slash gives a double slash.
			File f = new File(getFullPath() + "/.nomedia");
			if (f.exists()) {
				f.delete();
			}
			// The flag follows the marker file, which a failed delete leaves in place.
			setHiddenForMediaScanner(f.exists());
		} else {
			File f = new File(getFullPath() + "/.nomedia");
			if (!f.exists()) {
				try {
					// The boolean result is ignored, because the flag below is read from exists()
					// instead.
					f.createNewFile();
				} catch (IOException e) {
					// A failed creation is logged, and the flag below stays visible.
					e.printStackTrace();
				}
			}
			// For example, if creation succeeds, exists() is true and the entry is recorded as
			// hidden. If it throws, the flag is recorded as false.
			setHiddenForMediaScanner(f.exists());
		}
	}
}

}
