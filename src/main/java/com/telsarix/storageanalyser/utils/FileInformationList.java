/*
 * Builds and keeps an in-memory tree of FileInformation entries for one start folder: this list
 * holds the root at index 0, and each directory entry holds its own FileInformationList of
 * children. initializeList must run first, then updateInformation walks the tree through
 * processFolder. processFolder lists each folder either with java.io.File or through the app's
 * busybox wrapper, reuses existing children matched by path, and pushes count and size deltas up
 * through every parent. Filters split each entry's totals into a counted part and a filtered part,
 * and the sort, selection and highlight methods act only on this list's own entries. A
 * Main.UpdateInformationTask, when set, is polled for cancellation and told about changed entries,
 * and deleteIncludingSubFolders removes files from disk and subtracts their totals from the
 * ancestors.
 */
package com.telsarix.storageanalyser.utils;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import com.telsarix.storageanalyser.StorageAnalyserApp;
import com.telsarix.storageanalyser.ui.Main;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class FileInformationList extends ArrayList<FileInformation>{

	public static final int SORT_TYPE_SIZE = 0;
	public static final int SORT_TYPE_NAME = 1;
	public static final int SORT_TYPE_COUNT = 2;
	public static final int SORT_TYPE_DATE = 3;
	
	public static final int SORT_DIRECTION_DESCENDING = 0;
	public static final int SORT_DIRECTION_ASCENDING = 1;
	
	/**
	 * Result of getSelectionFilterState: NONE when nothing is selected, FILTERED or UNFILTERED
	 * when every selected entry agrees, and BOTH when they are mixed.
	 */
	public static enum SelectionFilterState{NONE, FILTERED, UNFILTERED, BOTH};
	
	static String TAG = "StorageAnalyser.FileInformationList";
	
	Context mContext;
	StorageAnalyserApp mApp;
	/**
	 * True only while updateInformation(FileInformation) or deleteInformation(FileInformation) is
	 * running on this list.
	 */
	Boolean mInProgress = false;
	
	/**
	 * Passed on to every child list created by initializeList and processFolder, so the whole tree
	 * shares one filter set; the size and count sorts and updateSingleFileInformation dereference
	 * it without a null check.
	 */
	FilterList mFilters;

	/**
	 * Polled for cancellation during a scan and sent requestUpdate for changed entries; several
	 * calls in processFolder and deleteIncludingSubFolders use it without a null check, so it must
	 * be set before those paths run.
	 */
	Main.UpdateInformationTask mAsyncTask;
	
	int mSortType = SORT_TYPE_SIZE;
	int mSortDirection = SORT_DIRECTION_DESCENDING;
	
	public int getSortType() {
		return mSortType;
	}

	public void setSortType(int sortType) {
		this.mSortType = sortType;
	}

	public int getSortDirection() {
		return mSortDirection;
	}

	public void setSortDirection(int sortDirection) {
		this.mSortDirection = sortDirection;
	}	
	
	/**
	 * Any direction other than ascending, including an unknown value, becomes ascending.
	 */
	public void toggleSortDirection(){
		if (mSortDirection == SORT_DIRECTION_ASCENDING)
			mSortDirection = SORT_DIRECTION_DESCENDING;
		else
			mSortDirection = SORT_DIRECTION_ASCENDING;
	}
	
	public Main.UpdateInformationTask getAsyncTask() {
		return mAsyncTask;
	}

	public void setAsyncTask(Main.UpdateInformationTask asyncTask) {
		this.mAsyncTask = asyncTask;
	}

	public void setFilters(FilterList filters){
		mFilters = filters;
	}
	
	public FilterList getFilters(){
		return mFilters;
	}
	
	public Boolean inProgress() {
		return mInProgress;
	}

	public void setInProgress(Boolean inProgress) {
		this.mInProgress = inProgress;
	}

	/**
	 * Replaces the contents with a single root directory entry; for example "/sdcard/Music" is
	 * stored with the name "Music". The root's child list takes mFilters, so filters should be set
	 * before this call.
	 */
	public void initializeList(Context context, String startPath){
		
		mContext = context;
		clear();
		// processFolder reads partitions, busybox access and the package manager through mApp, so
		// a scan needs this call first.
		mApp = ((StorageAnalyserApp)mContext.getApplicationContext());

		FileInformationList folderContent = new FileInformationList();
		folderContent.setFilters(mFilters);
		
		FileInformation root = new FileInformation();
		root.setFullPath(startPath);
		root.setName(startPath.substring(startPath.lastIndexOf("/") + 1));
		root.setIsDirectory(true);
		root.setFolderContent(folderContent);
		
		add(root);
		
		return;
	}

	public FileInformation getFileInformationIncludingSubfolders(String path){
		// Starts at the root, so the list must be initialized; get(0) throws on an empty list.
		return getFileInformationIncludingSubfolders(get(0), path);
	}
	
	/**
	 * Depth-first search that descends only into directory children, so an entry below the start
	 * is found only if it is a directory. It returns the first match or null.
	 */
	public FileInformation getFileInformationIncludingSubfolders(FileInformation startFileInfo, String path){
		if (startFileInfo.getFullPath().contentEquals(path))
			return startFileInfo;
		else if (startFileInfo.getFolderContent()!= null){
			// Iterates a shallow copy so that children added to the real list while the loop runs
			// cannot break the iteration.
			FileInformationList listClone = (FileInformationList) startFileInfo.getFolderContent().clone();
			for (FileInformation fi : listClone){
				if (fi.isDirectory()){
					FileInformation result = getFileInformationIncludingSubfolders(fi, path);
					if (result != null){
						return result;
					}
				}
			}
		}
		return null;
	}
	
	/**
	 * Looks only at the start entry and its direct children, without recursion; processFolder uses
	 * it to find an existing child for a listed path.
	 */
	public static FileInformation getFileInformation(FileInformation startFileInfo, String path){
		if (startFileInfo.getFullPath()!= null && startFileInfo.getFullPath().contentEquals(path)){
			return startFileInfo;
		}else if (startFileInfo.getFolderContent()!= null){
			FileInformationList listClone = (FileInformationList) startFileInfo.getFolderContent().clone(); 
			for (FileInformation fi : listClone){
				if (fi.getFullPath().contentEquals(path))
					return fi;
			}
		}
		return null;
	}
	
	/**
	 * Matches by object identity, not equals, so an equal but distinct entry is not found.
	 */
	public boolean isFileInfoInThisList(FileInformation startFileInfo){
		if (startFileInfo != null){
			FileInformationList listClone = (FileInformationList) clone(); 
			for (FileInformation fi : listClone){
				if (fi == startFileInfo){
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * An unrecognised sort type leaves the order unchanged.
	 */
	public void sort(){

		switch (mSortType){

		case SORT_TYPE_COUNT:
			if (mSortDirection == SORT_DIRECTION_ASCENDING)
				sortByCountAscending();
			else
				sortByCountDescending();
			break;

		case SORT_TYPE_NAME:
			if (mSortDirection == SORT_DIRECTION_ASCENDING)
				sortByNameAscending();
			else
				sortByNameDescending();
			break;

		case SORT_TYPE_DATE:
			if (mSortDirection == SORT_DIRECTION_ASCENDING)
				sortByDateAscending();
			else
				sortByDateDescending();
			break;
			
		case SORT_TYPE_SIZE:
			if (mSortDirection == SORT_DIRECTION_ASCENDING)
				sortBySizeAscending();
			else
				sortBySizeDescending();
			break;
		}
		
		return;
	}

	private void sortByDateAscending(){

		Collections.sort(this, new Comparator<FileInformation>(){

			@Override
			public int compare(FileInformation first, FileInformation second) {
				// Compares explicitly rather than subtracting the long values, which could
				// overflow and flip the sign.
				return first.getDateTime()<second.getDateTime() ? -1 : (first.getDateTime() > second.getDateTime() ? +1 : 0);
			}

		});
		
		return;
	}
	
	private void sortByDateDescending(){
		Collections.sort(this, new Comparator<FileInformation>(){

			@Override
			public int compare(FileInformation first, FileInformation second) {
				return first.getDateTime()<second.getDateTime() ? +1 : (first.getDateTime() > second.getDateTime() ? -1 : 0);
			}

		});
		
		return;		
	}
	
	private void sortByNameAscending(){
		Collections.sort(this, new Comparator<FileInformation>(){
			
			@Override
			public int compare(FileInformation f1, FileInformation f2) {
				// Lower-casing makes "apple" sort before "Banana"; Collections.sort is stable, so
				// names that tie keep their order.
				return f1.getName().toLowerCase().compareTo(f2.getName().toLowerCase());
			}
		});
		
		return;
	}
	
	private void sortByNameDescending(){
		Collections.sort(this, new Comparator<FileInformation>(){
			
			@Override
			public int compare(FileInformation f1, FileInformation f2) {
				return f2.getName().toLowerCase().compareTo(f1.getName().toLowerCase());
			}
		});
		
		return;
	}

	private void sortBySizeDescending(){
		// With filters active only the unfiltered size counts; otherwise the filtered part is
		// added back, so an entry with size 10 and filtered size 30 ranks as 40.
		if (mFilters.areActive())
			Collections.sort(this, new Comparator<FileInformation>(){
				
				@Override
				public int compare(FileInformation f1, FileInformation f2) {
					return f2.getSize().compareTo(f1.getSize());
				}
			});
		else
			Collections.sort(this, new Comparator<FileInformation>(){
			
				@Override
				public int compare(FileInformation f1, FileInformation f2) {
					return Long.compare(f2.getSize() + f2.getFilteredSize(), f1.getSize() + f1.getFilteredSize());
				}
			});
		
		return;
	}
	
	private void sortBySizeAscending(){
		if (mFilters.areActive())
			Collections.sort(this, new Comparator<FileInformation>(){
				
				@Override
				public int compare(FileInformation f1, FileInformation f2) {
					return f1.getSize().compareTo(f2.getSize());
				}
			});
		else
			Collections.sort(this, new Comparator<FileInformation>(){
			
				@Override
				public int compare(FileInformation f1, FileInformation f2) {
					return Long.compare(f1.getSize() + f1.getFilteredSize(), f2.getSize() + f2.getFilteredSize());
				}
			});

		return;
	}

	/**
	 * Same split as the size sorts: the filtered count is added only when no filter is active.
	 */
	private void sortByCountAscending(){
		if (mFilters.areActive())
			Collections.sort(this, new Comparator<FileInformation>(){
				
				@Override
				public int compare(FileInformation f1, FileInformation f2) {
					return Integer.compare(f1.getCount(), f2.getCount());
				}
			});
		else
			Collections.sort(this, new Comparator<FileInformation>(){
			
				@Override
				public int compare(FileInformation f1, FileInformation f2) {
					return Integer.compare(f1.getCount() + f1.getFilteredCount(), f2.getCount() + f2.getFilteredCount());
				}
			});

		return;
	}
	
	private void sortByCountDescending(){
		if (mFilters.areActive())
			Collections.sort(this, new Comparator<FileInformation>(){

				@Override
				public int compare(FileInformation f1, FileInformation f2) {
					return Integer.compare(f2.getCount(), f1.getCount());
				}
			});
		else
			Collections.sort(this, new Comparator<FileInformation>(){

				@Override
				public int compare(FileInformation f1, FileInformation f2) {
					return Integer.compare(f2.getCount() + f2.getFilteredCount(), f1.getCount() + f1.getFilteredCount());
				}
			});

		return;
	}

	/**
	 * Any NullPointerException raised inside mFilters.isFiltered is also turned into false.
	 */
	public Boolean isFiltered(String path){
		Boolean ret = false;
		try {
			ret = mFilters.isFiltered(path);
		}
		// If the filter list is not set we don't filter anything.
		catch(NullPointerException e){
			ret = false;
		}
		return ret;
	}
	
	/**
	 * The task stays stored after the call, so later calls without a task still report to it.
	 */
	public void updateInformation(FileInformation fileInfoToUpdate, Main.UpdateInformationTask task){
		this.mAsyncTask = task;
		updateInformation(fileInfoToUpdate);

		return;
	}
	
	public void updateInformation(Main.UpdateInformationTask task){
		this.mAsyncTask = task;
		updateInformation();
		
		return;
	}
	
	/**
	 * The flags are cleared only if processFolder returns normally.
	 */
	public void updateInformation(FileInformation fileInfo){
		mInProgress = true;
		fileInfo.setInProgress(true);
		processFolder(fileInfo);
		fileInfo.setInProgress(false);
		mInProgress = false;
		return;
	}
	
	public void deleteInformation(FileInformation fileInfoToUpdate, Main.UpdateInformationTask task){
		this.mAsyncTask = task;
		deleteInformation(fileInfoToUpdate);
		
		return;
	}
	
	public void deleteInformation(FileInformation fileInfoToUpdate){
		mInProgress = true;
		fileInfoToUpdate.setInProgress(true);
		
		deleteIncludingSubFolders(fileInfoToUpdate);
		
		fileInfoToUpdate.setInProgress(false);
		mInProgress = false;
		return;
	}
	
	/**
	 * Rescans the whole tree from the root entry.
	 */
	public void updateInformation(){
		updateInformation(get(0));
		
		return;
	}
	
	/**
	 * Highlights by identity and clears the flag on all other entries.
	 */
	public void setHighlighted(FileInformation fileInfoToHighlight){
		
		for (FileInformation fileInfo : this){
			if (fileInfo == fileInfoToHighlight)
				fileInfo.setHighlighted(true);
			else
				fileInfo.setHighlighted(false);
		}
		
		return;
	}
	
	/**
	 * Every entry whose path matches is highlighted; the result tells whether any matched.
	 */
	public boolean setHighlighted(String path){
		boolean ret = false;
		for (FileInformation fileInfo : this){
			if (fileInfo.getFullPath().contentEquals(path)){
				fileInfo.setHighlighted(true);
				ret = true;
			}else
				fileInfo.setHighlighted(false);
		}
		
		return ret;
	}

	public void resetHighlighted(){		
		for (FileInformation fileInfo : this){
			fileInfo.setHighlighted(false);
		}
		
		return;
	}

	public void resetSelected(){		
		for (FileInformation fileInfo : this){
			fileInfo.setSelected(false);
		}
		
		return;
	}
	
	public void selectAll(){		
		for (FileInformation fileInfo : this){
			fileInfo.setSelected(true);
		}
		
		return;
	}
	
	/**
	 * The new list holds the same entry objects but none of this list's filters, sort settings or
	 * task.
	 */
	public FileInformationList getSelectedList(){
		FileInformationList selectedList= new FileInformationList();
		
		for (FileInformation fileInfo : this){
			if (fileInfo.isSelected())
				selectedList.add(fileInfo);
		}
		
		return selectedList;
	}
	
	/**
	 * Example: selected A has a filter and B has none, so A gives FILTERED, then B gives BOTH and
	 * the loop stops early. An empty selection stays NONE.
	 */
	public SelectionFilterState getSelectionFilterState(){
		SelectionFilterState result = SelectionFilterState.NONE;
		
		for (FileInformation fi : getSelectedList()){
			boolean filterState = (mFilters.getFilter(fi.getFullPath()) >= 0);
			if (filterState){
				if (result != SelectionFilterState.UNFILTERED)
					result = SelectionFilterState.FILTERED;
				else {
					result = SelectionFilterState.BOTH;
					break;
				}
			}
			else{
				if (result != SelectionFilterState.FILTERED)
					result = SelectionFilterState.UNFILTERED;
				else {
					result = SelectionFilterState.BOTH;
					break;
				}
			}
		}
		return result;
	}
	
	public int getSelectedCount(){
		int count = 0;
		for (FileInformation fileInfo : this){
			if (fileInfo.isSelected())
				count++;
		}
		
		return count;
	}
	
	/**
	 * Recursive scan. A file only refreshes its own totals, while a directory is listed and every
	 * child is merged in, counted and descended into. Cancellation is checked on entry and before
	 * each child.
	 */
	private void processFolder(FileInformation folderToProcess){
			
		if ((mAsyncTask != null) && (mAsyncTask.isCancelled()))
			return;
		
		if (! folderToProcess.isDirectory()){
			updateSingleFileInformation(folderToProcess);
			mAsyncTask.requestUpdate(folderToProcess);
		}else {
			// The root has no parent and is not reported here.
			if (folderToProcess.getParent() != null)
				mAsyncTask.requestUpdate(folderToProcess);

			try{
				folderToProcess.setInProgress(true);
				
				// This folder is not listed from disk; its children come from the app's
				// secure-folder list.
				if (folderToProcess.getFullPath().contentEquals(mApp.getAndroidSecureFolder().getPath())){
					// The Android secure folder is filled from its own application entries.

					if (mApp.getAndroidSecureFolder().size() == 0)
						mApp.getAndroidSecureFolder().update();
					
					for (FileInformation appEntryFileInfo : mApp.getAndroidSecureFolder()){
						// Entries already attached to this folder are skipped, so a rescan does
						// not add them twice.
						Boolean newEntry = (getFileInformation(folderToProcess, appEntryFileInfo.getFullPath()) == null);
						// We process only the entries that are not already in the folder
						if (newEntry){
							// Each application entry gets a synthetic directory for its package's
							// secure path. It is parented to the application entry but not added
							// to that entry's child list, so processing it only feeds totals up
							// through the application entry.
							appEntryFileInfo.setParent(folderToProcess);
							String fileSecFolderPath = mApp.getAndroidSecureFolder().getPackageSecurePath(appEntryFileInfo.getApplicationInfo().packageName);
							FileInformation fileInfoSecFolder = new FileInformation();
							fileInfoSecFolder.setFullPath(fileSecFolderPath);
							fileInfoSecFolder.setParent(appEntryFileInfo);
							fileInfoSecFolder.setIsDirectory(true);
							fileInfoSecFolder.setFolderContent(new FileInformationList());
							folderToProcess.getFolderContent().add(appEntryFileInfo);
							if (mAsyncTask != null)
								mAsyncTask.requestUpdate(appEntryFileInfo);
							if (fileInfoSecFolder.isDirectory())
								processFolder(fileInfoSecFolder);
						}
					}
				}else{			
					FileInformation[] fileList; 
					// Lists directly through java.io.File unless the current partition is of
					// System type or cannot be read without busybox.
					if ((mApp.getCurrentPartition().getType() != Busybox.PartitionType.System) && mApp.getCurrentPartition().isReadableWithoutBusyBox())
						fileList = getFileList(folderToProcess);
					else
						fileList = mApp.getBusyBoxWrapper().getFileList(folderToProcess);

					for (FileInformation file : fileList){
						Boolean elementIsNew = false;
						if ((mAsyncTask != null) && (mAsyncTask.isCancelled()))
							return;
						
						// Reusing the existing child keeps its totals, flags and subtree across
						// rescans.
						FileInformation fileInfo = getFileInformation(folderToProcess, file.getFullPath()); 
						
						if (fileInfo == null){
							fileInfo = file;
							fileInfo.setParent(folderToProcess);
							elementIsNew = true;
						}
						// A reused entry takes the size and date just listed.
						fileInfo.setReadedSize(file.getReadedSize());
						fileInfo.setDateTime(file.getDateTime());
					
						if (!file.isDirectory()){
							// A .nomedia file flags its parent and is neither counted nor added as
							// a child.
							if (fileInfo.getName().contentEquals(".nomedia")){
								fileInfo.getParent().setHiddenForMediaScanner(true);
								elementIsNew = false;
							}else{
								updateSingleFileInformation(fileInfo);
							}
						}
						// Only new directories are set up; reused ones keep their existing child
						// list.
						if (file.isDirectory() && elementIsNew){
							// Don't enter folders that are mount points of other partitions
							if (mApp.getBusyBoxWrapper().getPartitionInfo(file.getFullPath()) == null){
								// Each new directory gets its own child list sharing the same
								// filters.
								FileInformationList folderContent = new FileInformationList();
								folderContent.setFilters(mFilters);
								fileInfo.setFolderContent(folderContent);
								// Folders under these parents are named after packages, so the
								// folder name is looked up as a package to attach its label and
								// icon.
								if (folderToProcess.getFullPath().contentEquals(mApp.getExternalDataFolder()) ||
										folderToProcess.getFullPath().contentEquals(mApp.getExternalObbFolder()) ||
									folderToProcess.getFullPath().contentEquals("/data/data")){
									// If we are in data/data it's because we are inside an application folder,
									//so, let's try to find the right application icon and label.
									String packageName = fileInfo.getFullPath().substring(fileInfo.getFullPath().lastIndexOf("/") + 1);
									ApplicationInfo appInfo;
									// A folder with no matching package is only logged and keeps
									// no application info.
									try {
										appInfo = mApp.getPackageManager().getApplicationInfo(packageName, 0);
										fileInfo.setApplicationInfo(appInfo);
										fileInfo.setFileIcon(mApp.getPackageManager().getApplicationIcon(appInfo));								
									} catch (PackageManager.NameNotFoundException e) {
										Log.i(TAG, "Found a folder without application! : " + packageName);
									}
								}
							}
							else
								fileInfo.setIsMountPoint(true);
						}

						// Reused entries are already in the parent's child list.
						if (elementIsNew)
							folderToProcess.getFolderContent().add(fileInfo);
						// Reused entries are reported with null rather than with the entry.
						if (mAsyncTask!=null){
							if (elementIsNew)
								mAsyncTask.requestUpdate(fileInfo);
							else
								mAsyncTask.requestUpdate(null);
						}
						// Every directory except a mount point is descended into, reused ones
						// included, so a rescan revisits the whole tree.
						if (file.isDirectory() && !fileInfo.isMountPoint())
							processFolder(fileInfo);
					}

				}
			}catch(NullPointerException e){
				// A NullPointerException stops the remaining children of this folder only; the
				// parent's loop carries on.
				e.printStackTrace();
				Log.e(TAG, "processFolder : error : " + e.getMessage());
			}
			
			// Cleared even after the exception above.
			folderToProcess.setInProgress(false);
		}
		
		return;
	}

	/**
	 * Lists immediate children as fresh detached entries, or returns null for a non-directory. If
	 * File.listFiles returns null for an unreadable folder, the loop throws a
	 * NullPointerException, which processFolder catches and logs.
	 */
	public static FileInformation[] getFileList (FileInformation parentFile){
		if (parentFile.isDirectory()){
			FileInformationList newFileList= new FileInformationList();
			
			File parentFileObject = new File(parentFile.getFullPath());		
			for (File file : parentFileObject.listFiles()){
				FileInformation newEntry = createFileInformation(file);
	
				newFileList.add(newEntry);
			}
			
			return newFileList.toArray(new FileInformation[newFileList.size()]);
		}else
			return null;
	}
	
	/**
	 * Fills only the on-disk attributes; count, size, parent and filter totals stay at their
	 * defaults until processFolder handles the entry.
	 */
	public static FileInformation createFileInformation (File file){
		FileInformation newEntry = new FileInformation();
				
		newEntry.setIsDirectory(file.isDirectory());
		newEntry.setReadedSize(file.length());
		newEntry.setDateTime(file.lastModified());
		newEntry.setName(file.getName());
		newEntry.setFullPath(file.getAbsolutePath());
		
		return newEntry;
	}

	/**
	 * Moves a file's totals between the counted and filtered parts and sends only the difference
	 * up. For example, a counted 100-byte file that becomes filtered sends count -1, size -100,
	 * filtered count +1 and filtered size +100. An unfiltered file that grew from 100 to 150 bytes
	 * sends size +50 and count 0, so rescans never double-count.
	 */
	void updateSingleFileInformation(FileInformation fileInfoToUpdate){
		if(mFilters.isFiltered(fileInfoToUpdate.getFullPath())){
			updateAllParents(fileInfoToUpdate, (fileInfoToUpdate.getCount() * -1), (0 - fileInfoToUpdate.getSize()), (1 - fileInfoToUpdate.getFilteredCount()), (fileInfoToUpdate.getReadedSize()- fileInfoToUpdate.getFilteredSize()), 0);
			fileInfoToUpdate.setCount(0);
			fileInfoToUpdate.setSize(0L);
			fileInfoToUpdate.setFilteredCount(1);
			fileInfoToUpdate.setFilteredSize(fileInfoToUpdate.getReadedSize());
		}
		else{
			updateAllParents(fileInfoToUpdate, ((fileInfoToUpdate.getCount() == 0) ? 1 : 0), (fileInfoToUpdate.getReadedSize() - fileInfoToUpdate.getSize()), (fileInfoToUpdate.getFilteredCount() * -1), (0 - fileInfoToUpdate.getFilteredSize()), 0);
			fileInfoToUpdate.setCount(1);
			fileInfoToUpdate.setSize(fileInfoToUpdate.getReadedSize());
			fileInfoToUpdate.setFilteredCount(0);
			fileInfoToUpdate.setFilteredSize(0L);
		}
		return;
	}

	/**
	 * Adds the entry's whole count and size to every ancestor, into the filtered columns when
	 * filters are active and a filter exists at its path, and also adds its number of filters.
	 */
	public void updateAllParents(FileInformation fileInfo){
		if (mFilters.areActive() && (mFilters.getFilter(fileInfo.getFullPath()) >= 0))
			updateAllParents(fileInfo,0,0, fileInfo.getCount(), fileInfo.getSize(), fileInfo.getNumberOfFilters());
		else
			updateAllParents(fileInfo, fileInfo.getCount(), fileInfo.getSize(), 0, 0, fileInfo.getNumberOfFilters());
		
		return;
	}
	
	/**
	 * Walks the parent chain to the root and applies the deltas to each ancestor, not to the entry
	 * itself.
	 */
	public void updateAllParents(FileInformation fileInfo, int countDelta, long sizeDelta, int filteredCountDelta, long filteredSizeDelta, int numberOfFiltersDelta){
		FileInformation tmpFileInfo = fileInfo.getParent();
		while (tmpFileInfo != null){
			tmpFileInfo.setCount(tmpFileInfo.getCount() + countDelta);
			tmpFileInfo.setSize(tmpFileInfo.getSize() + sizeDelta);
			tmpFileInfo.setNumberOfFilters(tmpFileInfo.getNumberOfFilters() + numberOfFiltersDelta);
			tmpFileInfo.setFilteredCount(tmpFileInfo.getFilteredCount() + filteredCountDelta);
			tmpFileInfo.setFilteredSize(tmpFileInfo.getFilteredSize() + filteredSizeDelta);
			tmpFileInfo = tmpFileInfo.getParent();
		}

		return;
	}
	
	/**
	 * Post-order: children are handled first, so a folder is already empty when its own
	 * File.delete runs. An entry marked MOVE keeps its file but is still taken out of the tree and
	 * the totals.
	 */
	public void deleteIncludingSubFolders(FileInformation fileInfoToProcess){
		Log.v(TAG, "deleteIncludingSubFolders: Request deletion of " + fileInfoToProcess.getFullPath());
		if (fileInfoToProcess.getMarkedToBe() == FileInformation.MarkType.MOVE){
			// Don't actually delete the file if it's going to be moved!
		}else{
			// Try to actually delete the file
			if (fileInfoToProcess.isDirectory()){
				// Recursive work to delete all sub content.
				if (fileInfoToProcess.isHiddenForMediaScanner())	
					fileInfoToProcess.setMediaScannerVisibility(true);
				// Works on a copy because each recursive call removes its child from this folder's
				// list.
				FileInformationList workingClone = (FileInformationList) fileInfoToProcess.getFolderContent().clone();
				for (FileInformation subFileInfo : workingClone){
					deleteIncludingSubFolders(subFileInfo);
				}
			}

			// Mark this file or folder to be deleted.
			fileInfoToProcess.setMarkedToBe(FileInformation.MarkType.DELETE);
			
			// Delete the file or folder.
			File fileToDelete = new File(fileInfoToProcess.getFullPath());
			// An entry whose file is already gone is still removed from the tree.
			if (fileToDelete.exists()){
				// On failure the method returns before subtracting anything; a folder holding an
				// undeletable child therefore fails its own delete and stays too.
				if (!fileToDelete.delete()){
					// What could not be deleted stays in the tree, with its totals, unmarked.
					fileInfoToProcess.setMarkedToBe(FileInformation.MarkType.NONE);
					mAsyncTask.requestUpdate(fileInfoToProcess);
					return;
				}
				mApp.setContentModified(true);
			}
		}
		
		// Each deleted child has already subtracted its totals from this folder and above, so only
		// what remains here is removed. For example, a folder holding files of 10 and 20 bytes is
		// down to 0 before this step.
		updateAllParents(fileInfoToProcess, (fileInfoToProcess.getCount() * -1), (fileInfoToProcess.getSize() * -1), (fileInfoToProcess.getFilteredCount() * -1), (-1 * fileInfoToProcess.getFilteredSize()), (fileInfoToProcess.getNumberOfFilters() * -1));
		// The root has no parent and is not removed from any list.
		if (fileInfoToProcess.getParent() != null)
			fileInfoToProcess.getParent().getFolderContent().remove(fileInfoToProcess);
		// Ask for an update of the representation
		mAsyncTask.requestUpdate(fileInfoToProcess);
			
		return;
	}
}
