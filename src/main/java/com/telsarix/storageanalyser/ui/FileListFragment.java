/*
 * Shows one folder of a shared file-information tree in a list, using the fragment's tag as the
 * folder's full path. updateListContent drives everything. Until an adapter exists, each call
 * looks the folder up in the tree and, once its contents are present, builds a sorting adapter
 * over a clone of them. After that, a call with an item queues it for adding or removing, and a
 * call without arguments applies the highlight and both queues, sorts if requested and refreshes
 * the list and status bar. The host must be Main and implement FileListFragmentListener, which
 * receives long-clicked items.
 */
package com.telsarix.storageanalyser.ui;

import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v4.app.ListFragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.telsarix.storageanalyser.R;
import com.telsarix.storageanalyser.utils.FileInformation;
import com.telsarix.storageanalyser.utils.FileInformationList;
import com.telsarix.util.ValueConverter;

import java.io.File;

public class FileListFragment extends ListFragment
{
	static String TAG = "StorageAnalyser.FileListFragment";
	
	ListView mList;
	TextView mEmptyText;
	RelativeLayout mStatusBar;
	TextView mFileCountAndSize;
	TextView mFilteredFileCountAndSize;
	FileListFragmentListener mFragmentListItemClickListener;
	/**
	 * Root list of the whole tree, taken from the activity in onCreateView; sort settings and
	 * filters are read from it.
	 */
	FileInformationList mFiles;
	FileInformationListAdapter mAdapter;
	FileInformation mCurrentFolder;
	/**
	 * The list object handed to the adapter, obtained by cloning the current folder's content
	 * list; null until the folder is found and again after resetFragment.
	 */
	FileInformationList mListContent;
	/**
	 * Items waiting to be merged into the list on the next updateListContent call without
	 * arguments.
	 */
	FileInformationList mAddQueue;
	FileInformationList mRemoveQueue;
	/**
	 * Set in onCreateView; while null, the adapter's notify hook skips sorting.
	 */
	FileListFragment mInstance;
	Main mMainActivity;
	Animation mStatusBarShowAnimation;
	Animation mStatusBarHideAnimation;
	CountDownTimer mAnimationTimer;
	int mDesiredStatusbarVisiblility = View.GONE;
	boolean mLongClickWasDone = false;
	/**
	 * Set by requestContentSorting and cleared by the adapter's notifyDataSetChanged after one
	 * sort, so each request sorts once.
	 */
	boolean mContentShouldBeSorted = false;
	/**
	 * Kept until setHighlighted succeeds, so every later refresh tries again.
	 */
	String mFolderPathToHightlight = null;

	/**
	 * Created and run on the calling thread; run() clears it as its last step, and the
	 * NullPointerException handler below clears it if the lookup throws.
	 */
	Runnable mCurrentFolderGetRunner;

	public void setFileList(FileInformationList fileList)
	{
		mFiles = fileList;
	}

	public FileInformationList getFileList()
	{
		return mFiles;
	}

	public FileInformation getCurrentFolder()
	{
		return mCurrentFolder;
	}

	public String getFolderPathToHightlight()
	{
		return mFolderPathToHightlight;
	}

	public void setFolderPathToHightlight(String folderPathToHightlight)
	{
		this.mFolderPathToHightlight = folderPathToHightlight;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View createdView = inflater.inflate(R.layout.fragment_filelist, container, false);

		mInstance = this;

		// create Full Path Textview
		TextView textView = (TextView) createdView.findViewById(R.id.tvFullPath);
		// The tag holds the folder's full path; it is shown here and used for the tree lookup and
		// readability checks.
		textView.setText(this.getTag());

		mEmptyText = (TextView) createdView.findViewById(android.R.id.empty);

		// An unreadable folder keeps this text, because step 2 of updateListContent replaces it
		// only for readable folders.
		if (!new File(this.getTag()).canRead())
		{
			mEmptyText.setText(R.string.fileListFolderNotReadable);
		}


		mStatusBar = (RelativeLayout) createdView.findViewById(R.id.fragmentStatutsbar);
		mStatusBar.setVisibility(View.GONE);

		mFileCountAndSize = (TextView) createdView.findViewById(R.id.tvFragmentFileCountAndSize);
		mFilteredFileCountAndSize = (TextView) createdView.findViewById(R.id.tvFragmentFilteredCountAndSize);

		// Replaces any list passed to setFileList before the view was created.
		mFiles = ((Main) this.getActivity()).getFiles();

		mStatusBarShowAnimation = AnimationUtils.loadAnimation(getActivity().getBaseContext(),
				R.anim.fragment_statusbar_show);

		mStatusBarHideAnimation = AnimationUtils.loadAnimation(getActivity().getBaseContext(),
				R.anim.fragment_statusbar_hide);

		// The hide animation only moves the bar, so visibility becomes GONE when it ends and the
		// bar stops taking layout space.
		mStatusBarHideAnimation.setAnimationListener(new Animation.AnimationListener()
		{

			@Override
			public void onAnimationStart(Animation a)
			{
			}

			@Override
			public void onAnimationRepeat(Animation a)
			{
			}

			@Override
			public void onAnimationEnd(Animation a)
			{
				mStatusBar.setVisibility(View.GONE);
			}
		});

		mAddQueue = new FileInformationList();
		mRemoveQueue = new FileInformationList();

		// sort initially
		this.requestContentSorting();

		// update list content
		this.updateListContent();

		return createdView;
	}

	@Override
	public void onAttach(Activity activity)
	{
		super.onAttach(activity);

		// The cast to Main throws ClassCastException before the listener check if the host is
		// another activity type.
		this.mMainActivity = (Main) activity;

		// make sure the main activity can handle a fragment hosted list
		try
		{
			mFragmentListItemClickListener = (FileListFragmentListener) activity;
		}
		catch (ClassCastException e)
		{
			throw new ClassCastException(activity.toString() + " must implement FileListFragmentListener");
		}
	}

	public void setEmptyText(String text)
	{
		this.mEmptyText.setText(text);
	}

	public void setEmptyText(int resID)
	{
		this.mEmptyText.setText(resID);
	}

	public int getStatusbarVisibility()
	{
		return mStatusBar.getVisibility();
	}

	// tries to copy the sort type from the root of the complete file list, to the actual folder
	private void overtakeSortTypeFromRoot()
	{
		// The folder list always copies the root's sort type and direction, so it sorts the same
		// way the root does.
		this.mListContent.setSortType(mFiles.getSortType());
		this.mListContent.setSortDirection(mFiles.getSortDirection());
	}

	void sort()
	{
		// Both are null before the adapter is built and after resetFragment, when sorting is
		// skipped.
		if (mCurrentFolder != null && mListContent != null)
		{
			this.overtakeSortTypeFromRoot();
			mListContent.sort();
		}
	}

	/**
	 * Returns false only while the folder cannot be found yet or its contents are missing; after
	 * that it returns true.
	 */
	public boolean updateListContent(FileInformation... fileInfoToHandle)
	{
		if (mAdapter == null)
		{
			try
			{
				this.mCurrentFolder = null;

				// A call that passes an item skips the lookup, so before the adapter exists it
				// returns false and the item is not queued.
				if (fileInfoToHandle.length == 0 && mCurrentFolderGetRunner == null)
				{
					mCurrentFolderGetRunner = new Runnable()
					{

						@Override
						public void run()
						{
							mCurrentFolder = mFiles.getFileInformationIncludingSubfolders(getTag());
							mCurrentFolderGetRunner = null;
						}
					};

					mCurrentFolderGetRunner.run();
				}

				// Null folder content means the folder has not been filled yet; returning false
				// leaves the adapter null, so the next call looks the folder up again.
				if (mCurrentFolder != null && mCurrentFolder.getFolderContent() != null)
				{
					Log.d(TAG, "folder is NOW ready: " + this.getTag());

					mListContent = (FileInformationList) mCurrentFolder.getFolderContent().clone();

					mAdapter = new FileInformationListAdapter(this.getActivity(), R.layout.row_filelist, mListContent,
							mFiles)
					{
						// needed to sort the fileInfoList always before notifiying the adapter
						// about changes.
						@Override
						public void notifyDataSetChanged()
						{
							if (mContentShouldBeSorted)
							{
								if (mInstance != null)
								{
									mInstance.sort();
								}
								mContentShouldBeSorted = false;
							}
							super.notifyDataSetChanged();
							// ArrayAdapter turns notifyOnChange back on inside
							// notifyDataSetChanged, so it is switched off again here; later add
							// and remove calls then wait for one explicit notify.
							FileListFragment.this.mAdapter.setNotifyOnChange(false);
						}

					};

					setListAdapter(mAdapter);
					this.overtakeSortTypeFromRoot();
					mAdapter.setNotifyOnChange(false);
					// Now that the adapter exists, this call takes the normal path: it sets up the
					// ListView, applies the queues, sorts (the flag set in onCreateView) and
					// refreshes the status bar.
					this.updateListContent();
					return true;
				}
				return false;
			}
			catch (NullPointerException e)
			{
				// A failed lookup leaves no runner behind, so the next call looks again.
				mCurrentFolderGetRunner = null;
			}
		}

		// 0. if no list adapter exist yet
		if (mAdapter == null)
		{
			// Reached only when the lookup threw NullPointerException.
			return false;
		}

		// 1. if there is no listview object, create it
		if (mList == null)
		{
			try
			{
				// getListView throws IllegalStateException while the content view is not ready;
				// mList then stays null and setup is retried on the next call.
				mList = getListView();
				mList.setItemsCanFocus(true);
				mList.setVerticalFadingEdgeEnabled(true);
				// Lets code that holds only the ListView find the fragment that owns it.
				mList.setTag(R.id.related_fragment, this);
				
				if(Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB)
				{
					mList.setDividerHeight(0);
				}

				// on long click, notify the activity that a long click was done, and it should
				// process
				mList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener()
				{
					@Override
					public boolean onItemLongClick(AdapterView<?> parent, View view, int position,
							long id)
					{
						// Position indexes mListContent directly because that list backs the
						// adapter.
						FileInformation selectedFile = mListContent.get(position);

						mFragmentListItemClickListener.onFragmentListItemLongClicked(mInstance,
								selectedFile);

						// Returning true consumes the long press, so no normal item click follows
						// it.
						return true;
					}

				});
			}
			catch (IllegalStateException e)
			{
				Log.d(TAG, "ListView is not ready for folder: " + this.getTag());
			}
		}

		// 2. set empty text, if this folder is empty
		if (mEmptyText != null)
		{
			// The empty text is shown only for a readable folder with a ready list and no entries.
			if (new File(mCurrentFolder.getFullPath()).canRead() && // folder is readable
					mList != null && // list view is initialized
					mListContent.size() == 0)
			{
				mEmptyText.setText(R.string.fileListFolderEmpty);
			}
		}

		// 3. handle a FileInfo object
		// if aFileItemToHandle was provided; add it to / remove it from the appropriate queue
		if (fileInfoToHandle.length > 0)
		{
			// Only the first argument is used; any extra ones are ignored.
			FileInformation infoToHandle = fileInfoToHandle[0];

			// Items whose parent is not this folder are ignored.
			if (infoToHandle.getParent().equals(mCurrentFolder)) // current folder is parent of the
			// file that should be added
			{
				// Items marked for DELETE or MOVE go to the remove queue; every other mark goes to
				// the add queue.
				if (infoToHandle == null
						|| infoToHandle.getMarkedToBe() == FileInformation.MarkType.DELETE
						|| infoToHandle.getMarkedToBe() == FileInformation.MarkType.MOVE)
				{
					this.mRemoveQueue.add(infoToHandle);
					Log.v(TAG, "Putting a file to the remove queue");
				}
				else
				{
					this.mAddQueue.add(infoToHandle);
				}
			}
		}
		else
		{
			// 4. try to set a hightlight
			if (mFolderPathToHightlight != null)
			{
				Log.v(TAG, "Try to set Highlight to: " + mFolderPathToHightlight);
				if (mListContent.setHighlighted(mFolderPathToHightlight))
				{
					Log.v(TAG, "Set Highlight successfully to: " + mFolderPathToHightlight);
					mFolderPathToHightlight = null;
				}

			} // use the adds/removes queues to update the content

			if (mAddQueue != null)
			{
				for (FileInformation infoToAdd : mAddQueue)
				{
					// Skips items already listed, so queuing the same file twice adds it once.
					if (!mListContent.isFileInfoInThisList(infoToAdd)) // item is not in list yet
					{
						mAdapter.add(infoToAdd);
					}
				}
				// Clearing after the pass applies each queued item only once.
				mAddQueue.clear();
			}

			if (mRemoveQueue != null)
			{
				for (FileInformation infoToRemove : mRemoveQueue)
				{
					Log.v(TAG, "Working through to the remove queue");

					if (mListContent.isFileInfoInThisList(infoToRemove)) // item is in list
					{
						Log.v(TAG, "FileInfo fount ... try to remove");

						try
						{
							// A failed removal is logged and skipped, so the remaining queued
							// items are still processed.
							mAdapter.remove(infoToRemove);
						}
						catch (Exception ex)
						{
							Log.e(TAG, "error while removing");
							Log.e(TAG, ex.getMessage());
						}
					}
				}
				mRemoveQueue.clear();
			}

			// One notify after all changes; the overridden hook sorts first when sorting was
			// requested.
			mAdapter.notifyDataSetChanged();
			this.updateFragmentStatusbar();
		}

		return true;
	}

	/**
	 * Example: with getSize 300 and getFilteredSize 100, active filters show a line from 300 and a
	 * bracketed line from 100; with filters off, one line from 400 is shown. Counts are combined
	 * the same way.
	 */
	public void updateFragmentStatusbar()
	{
		try
		{
			if (mFiles.getFilters().areActive() == true)
			{
				this.mFileCountAndSize.setText(String.format(getResources().getString(
						R.string.fileSizeAndCount),
						ValueConverter.ConvertLongToIECbinaryPrefix(this.mCurrentFolder.getSize()),
						ValueConverter.FormatNumbers(this.mCurrentFolder.getCount())));

				this.mFilteredFileCountAndSize.setText("("
						+ String.format(getResources().getString(R.string.fileSizeAndCount),
								ValueConverter.ConvertLongToIECbinaryPrefix(this.mCurrentFolder
										.getFilteredSize()),
								ValueConverter.FormatNumbers(mCurrentFolder.getFilteredCount()))
						+ ")");

				if (mFilteredFileCountAndSize.getVisibility() != View.VISIBLE)
				{
					mFilteredFileCountAndSize.setVisibility(View.VISIBLE);
				}
			}
			else
			{
				this.mFileCountAndSize.setText(String.format(
						getResources().getString(R.string.fileSizeAndCount),
						ValueConverter.ConvertLongToIECbinaryPrefix(this.mCurrentFolder.getSize()
								+ this.mCurrentFolder.getFilteredSize()),
						ValueConverter.FormatNumbers(this.mCurrentFolder.getCount()
								+ this.mCurrentFolder.getFilteredCount())));

				if (mFilteredFileCountAndSize.getVisibility() != View.GONE)
				{
					mFilteredFileCountAndSize.setVisibility(View.GONE);
				}
			}
		}
		catch (Exception ex)
		{
			Log.v(TAG, "Problem during Statusbar Update!");
		}
	}

	public void setStatusbarVisibility(int visibility)
	{
		if (mStatusBar != null)
		{
			// On the first tab, or with no fragments listed, the bar is forced to GONE whatever
			// visibility was asked for.
			if ((mMainActivity.mPresentFolderFragments.size() <= 0)
					|| mMainActivity.mPresentFolderFragments.indexOf(this) == 0) // if its the first
			// tab
			{
				mStatusBar.setVisibility(View.GONE);
			}
			else
			// for all other tabs
			{
				mDesiredStatusbarVisiblility = visibility;

				if (visibility == View.VISIBLE)
				{
					// Animates in only from a hidden state, so repeated show requests do not
					// restart the animation.
					if (mStatusBar.getVisibility() != View.VISIBLE)
					{
						mStatusBar.setVisibility(visibility);
						mStatusBar.startAnimation(mStatusBarShowAnimation);
					}

					// Unless folder-level values are shown permanently, the bar hides after 2.5 s.
					// Cancelling the old timer makes each new show request restart that delay.
					if (!((Main) getActivity()).getShowFolderLevelValues())
					{
						if (mAnimationTimer != null)
						{
							mAnimationTimer.cancel();
						}

						// hide the statusbar again after a short delay
						mAnimationTimer = new CountDownTimer(2500, 2500)
						{

							@Override
							public void onTick(long pMillisUntilFinished)
							{
							}

							@Override
							public void onFinish()
							{
								setStatusbarVisibility(View.GONE);
							}
						};
						mAnimationTimer.start();
					}
				}
				else
				{
					// Hides only by animation; the listener set in onCreateView sets GONE when it
					// ends.
					mStatusBar.startAnimation(mStatusBarHideAnimation);
				}
			}
		}

	}

	public void requestContentSorting()
	{
		// Only marks the request; the sort happens at the adapter's next notifyDataSetChanged.
		mContentShouldBeSorted = true;
	}

	/**
	 * With the adapter cleared, the next updateListContent repeats the lookup in newList and
	 * builds a new adapter; mList and both queues are kept.
	 */
	public void resetFragment(FileInformationList newList)
	{
		this.setListAdapter(null);
		mAdapter = null;
		mCurrentFolder = null;
		mListContent = null;

		this.mFiles = newList;
	}

	public void setMultiSelectionVisible(boolean visible)
	{
		// With no adapter yet, the call is ignored, and isMultiSelectionVisible reports false.
		try{mAdapter.setMultiSelectionEnabled(visible);}
		catch(NullPointerException ex){}
	}

	public boolean isMultiSelectionVisible()
	{
		try{return mAdapter.isMultiSelectionEnabled();}
		catch(NullPointerException ex){return false;}
		
	}

}
