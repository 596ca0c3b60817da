package com.telsarix.storageanalyser.ui;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AnimationSet;
import android.view.animation.AnticipateOvershootInterpolator;
import android.view.animation.Interpolator;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.telsarix.storageanalyser.R;
import com.telsarix.storageanalyser.StorageAnalyserApp;
import com.telsarix.storageanalyser.utils.Busybox;
import com.telsarix.storageanalyser.utils.FileInformation;
import com.telsarix.storageanalyser.utils.FileInformationList;
import com.telsarix.storageanalyser.utils.Filter;
import com.telsarix.storageanalyser.utils.FilterList;
import com.telsarix.util.FileUtil;
import com.telsarix.util.ValueConverter;
import com.telsarix.widgets.popupwindows.ActionBallonWindow;
import com.telsarix.widgets.popupwindows.PopupAction;
import com.telsarix.widgets.popupwindows.PopupWindowWidget;

import java.io.File;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.RejectedExecutionException;

public class Main extends FragmentActivity implements FileListFragmentListener {
	/**
	 * Log tag shared by every log call in this activity and its inner classes.
	 */
	static String TAG = "StorageAnalyser.Main"; 	
	/**
	 * Message codes for mDelayedUIHandler: a deferred action click carrying the action id under
	 * the bundle key "action", a re-layout of the visible columns, and the signal that all update
	 * tasks have ended after a partition switch.
	 */
	final static int MSG_UI_ACTION_CLICKED = 0;
	final static int MSG_UI_UPDATE_VISIBLE_FRAGMENTS = 1;
	final static int MSG_THREAD_CLOSING_FINISHED = 2;
	final static int SUPERUSER_ACTIVITY = 0;
	/**
	 * Request code given to startActivityForResult for the preference screen; onActivityResult
	 * only reacts to this value.
	 */
	final static int PREFERENCE_ACTIVITY = 0;	
	
	/**
	 * Application object; it holds the current partition, the busybox wrapper that lists
	 * partitions, and the content-modified flag that makes onStop run the media scanner.
	 */
	StorageAnalyserApp mApp;
	/**
	 * Web view dialog currently on screen, kept so onConfigurationChanged can recompute its size;
	 * the contribute dialog clears it when dismissed.
	 */
	WebViewDialog mShownWebViewDialog;
	ImageView mToolbarBackButton;
	TextView mStatusBarFileCountAndSize;
	TextView mStatusBarFilteredCountAndSize;
	TextView mStatusBarFreeSpace;
	ProgressBar mStatusBarPartitionSizeUsed;
	ProgressBar mStatusBarProgressIndicator;	
	/**
	 * Container the column fragments are added into; its tag holds the default number of visible
	 * columns as a string, which updateFragmentsAllowed parses.
	 */
	LinearLayout mListFragmentContainer;
	/**
	 * Open folder levels in order, root first and deepest last; each fragment's tag is the folder
	 * path passed to openNewFolderLevel, which rebuildAllViewsAndFragments and onSaveInstanceState
	 * rely on to recreate the levels.
	 */
	FileFragmentList mPresentFolderFragments;	
	/**
	 * Filter list of hidden paths; it is handed to mFiles in onCreate and to each folder content
	 * created on paste, and persisted as FiltersActive, FilterCount and Filter0, Filter1 and so
	 * on.
	 */
	FilterList mFilters;
	/**
	 * Launch counter, read with a default of 1, raised once per fresh start and used by
	 * showPlayStoreCommentQuestionDialog to pick every third start.
	 */
	int mTimesLaunched;
	/**
	 * Cached file tree of the current partition; its first element carries the totals shown in the
	 * status bar, and every column fragment reads from it.
	 */
	FileInformationList mFiles;
	/**
	 * Largest number of columns shown side by side, from the preference overrides or the container
	 * tag; columns with an index below size minus this value are hidden.
	 */
	int mFragmentsAllowed;
	/**
	 * True while the activity runs normally; onSaveInstanceState sets it false, so a configuration
	 * change arriving after state was saved only flags a rebuild for onResume, which sets it true
	 * again.
	 */
	boolean mExistingInstance;
	/**
	 * Items marked for delete, filter, unfilter or move that wait for a free update task;
	 * processQueuedItemChannges starts them from the head and removes each one only once its task
	 * is running.
	 */
	ArrayList<FileInformation> mQueuedItemChanges = new ArrayList<FileInformation>();
	// Synchronized, because the closing thread of cancelAllRunningThreads reads it while the UI
	// thread and the tasks change it.
	List<UpdateInformationTask> mThreadsRunning = Collections.synchronizedList(new ArrayList<UpdateInformationTask>());	
	/**
	 * Reference to this activity for the anonymous and inner classes that need it as a context.
	 */
	Main mContext;
	/**
	 * Font size for the main text of list rows, or -1 when the preference override is off; columns
	 * read it through getListRowMainFontSize.
	 */
	int mListRowMainFontSize = -1;
	/**
	 * Set when start-up already showed a dialog or toast, so the Play Store comment dialog is not
	 * stacked on top of it.
	 */
	boolean mStartDidShowAPopUp = false;
	/**
	 * Turned off temporarily during configuration rebuilds and by the DisableFolderAnimations
	 * preference; createFragmentAnimation then returns an empty set.
	 */
	boolean mAnimationsEnabled = true;
	/**
	 * Timestamps in milliseconds used by onProgressUpdate to refresh the columns at most every 500
	 * ms and to sort them at most every 1500 ms; they are shared by all running tasks.
	 */
	long mLastUiUpdate = 0;
	long mLastListSort = 0;
	/**
	 * Whether the clipboard came from copy or cut; it selects copyFileInformation or
	 * moveFileInformation on paste and is null when the clipboard is empty.
	 */
	CopyAndMoveDialog.FileOperationMode mLastFileOperationMode = null;
	/**
	 * Set by the first back press on the root level; a second press within three seconds leaves
	 * the app, otherwise a timer clears it again.
	 */
	boolean mLeaveAppOnNextBackPress = false;
	/**
	 * Theme preference captured before the preference screen opens; onActivityResult compares it
	 * with the stored value to decide whether to restart.
	 */
	boolean mThemeSetToLight = false;
	/**
	 * Items copied or cut from a selection; null or empty hides the clipboard button and shows the
	 * filter button again.
	 */
	ArrayList<FileInformation> mClipboard = null;
	PopupWindowWidget.ThemeType mActionBallonWindowTheme = PopupWindowWidget.ThemeType.ICS;
	/**
	 * Whether the bottom bar layout is in use; set by initViews and read to choose between bottom
	 * bar and toolbar button ids, so it is null until the views are first initialized.
	 */
	Boolean mBottomBarPresent;
	/**
	 * Created during construction on the UI thread, so messages sent from the closing thread or
	 * from timers run their work on the UI thread. Action clicks sent through it run after the
	 * current event has finished.
	 */
	Handler mDelayedUIHandler = new Handler() {
        @Override
        public void handleMessage(Message msg)
        {
        	if(msg.what == MSG_UI_ACTION_CLICKED)
        	{
        		int actionID = msg.getData().getInt("action");
        		onActionBarItemClicked(actionID);
        	}else if(msg.what == MSG_UI_UPDATE_VISIBLE_FRAGMENTS){
        		updateNumberOfVisibleFragments(true);
        	}else if(msg.what == MSG_THREAD_CLOSING_FINISHED){
        		clearFileListAndInitializeNewRoot();
        	}else{
        		super.handleMessage(msg);
        	}
        }
    };
    /**
     * Popup currently shown, cleared by each popup's dismiss listener and dismissed on any
     * configuration change of a running instance.
     */
    PopupWindowWidget mShownPopupDialg = null;
    /**
     * Whether the per-column status bars with folder totals are shown; toggled by tapping the
     * status bar and persisted as ShowFolderLevelValues.
     */
    boolean mShowFolderLevelValues = false;
    public String mFragmentLastOpenedContextMenu;
    /**
     * Column in which items are selected; null means no selection mode. It decides whether the
     * context or the default buttons are shown, and the selection actions act on its current
     * folder.
     */
    FileListFragment mLastUsedFileListFragment = null;
    /**
     * 0 for portrait and 1 for landscape as measured by updateCurrentOrientation, -1 before the
     * first measurement; onConfigurationChanged rebuilds only when a known value flips.
     */
    int mCurrentOrientation = -1;
    /**
     * Version code last recorded in the preferences; 0 means none was stored, which triggers the
     * legacy migration, and showVersionHistoryIfNeeded replaces it with the installed package's
     * code.
     */
    int mCurrentVersionCode;
    /**
     * Requests a full rebuild in the next onResume; it is set when the preference screen returns
     * or when a configuration change arrives after state was saved, and while it is set onDestroy
     * does not end the process.
     */
    boolean mRebuildFragmentsRequested = false;  
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	Log.v(TAG,"onCreate Start");
    	mContext = this;  	
    	// The theme has to be set before super.onCreate and setContentView, otherwise the inflated
    	// views keep the default theme.
    	setRequestedTheme();
    	super.onCreate(savedInstanceState);
        // When the package check fails a dialog that cannot be cancelled is shown and, apart from
        // loading preferences, nothing else is set up; its button finishes the activity.
        boolean valid_package = validity_check();
        this.requestWindowFeature(Window.FEATURE_NO_TITLE); 
        //Get the global stored values
        mExistingInstance = true;
        mFilters = new FilterList();
        mFiles = new FileInformationList();
        // Registers this activity with the application object so code outside this class can reach
        // the current UI.
        mApp = (StorageAnalyserApp) getApplicationContext();
        mApp.setUiContext(this);
        mPresentFolderFragments = new FileFragmentList();
        
        //Get the stored preferences to apply                
        loadPreferences();
         
        if(valid_package)
        {
            // Filters are attached before initializeList and before the first update task runs.
            mFiles.setFilters( mFilters );        	 
        	//Looks like we are resuming the app!
	        if( savedInstanceState != null){
	        	Log.v(TAG,"onCreate instance present!");	        	        	        	        	
	        	// The partition is looked up again by the path saved in onSaveInstanceState; when
	        	// that yields null the first suitable basic partition is opened instead with a
	        	// fresh root column.
	        	mApp.setCurrentPartition(mApp.getBusyBoxWrapper().getPartitionInfo(savedInstanceState.getString("CurrentPartitionPath")));
	        	if(mApp.getCurrentPartition() != null)
	        	{        		
	        		// The fragment manager has already restored the fragments themselves, so they
	        		// are fetched by the tags saved in onSaveInstanceState, in saved order, to
	        		// rebuild the level list.
	        		int fileListFragmentCount = savedInstanceState.getInt("FileListFragmentCount", 0);
	            	mPresentFolderFragments.clear();
	            	for(int i = 0;i<fileListFragmentCount;i++){
	            		mPresentFolderFragments.add((FileListFragment) getSupportFragmentManager().findFragmentByTag(savedInstanceState.getString("FileListFragment"+i)));
	            	}
	        	}else{
	    			mApp.setCurrentPartition(mApp.getBusyBoxWrapper().getApplicableBasicPartition());
	    			if(mApp.getCurrentPartition() != null)
	    			{
	    				// The level needs the layout's container and toolbar, as on a first launch.
	    				setContentView(R.layout.main);
	    				initViews();
	    				openNewFolderLevel(mApp.getCurrentPartition().getPath());
	    			}
	        	}
	        	if(mApp.getCurrentPartition() != null)
	        	{
	            	// The cached tree is initialized again for the partition root, and
	            	// rebuildAllViewsAndFragments recreates every column from its folder path tag.
	            	mFiles.initializeList(getApplicationContext(), mApp.getCurrentPartition().getPath());
	            	rebuildAllViewsAndFragments();  
	        	}
		        updateNumberOfVisibleFragments(true);
	        	updateButtons();
	        	if(mApp.getCurrentPartition() != null)
	        	{
	        		// The busybox process is prepared for the partition before the full update
	        		// task starts.
	        		mApp.prepareBusyBoxProcess();
	            	startListUpdate();
	        	}        	
	        }else{
	        	//Looks like we a launched for the first time!
	        	mTimesLaunched++;
	        	Log.v(TAG,"onCreate no instance present");	        	        	
	        	// Fresh start: the launch counter has just been raised, and the layout must be
	        	// inflated before initViews looks up its views.
	        	setContentView(R.layout.main);
    			mApp.setCurrentPartition(mApp.getBusyBoxWrapper().getApplicableBasicPartition());
    			if(mApp.getCurrentPartition() != null)
    			{
    				// Without a partition the tree stays empty, and the filter and sort buttons
    				// answer with the no-partition toast instead of acting.
    				mFiles.initializeList(getApplicationContext(), mApp.getCurrentPartition().getPath());
    			}
	        	initViews();	        	
	        	updateFragmentsAllowed();
	        	
	        	// May open the version history chain or the tutorial and then marks
	        	// mStartDidShowAPopUp, which keeps the Play Store dialog from appearing on the
	        	// same start.
	        	showVersionHistoryIfNeeded();	        	        	
	        	if( mApp.getCurrentPartition() != null)
	        	{
		        	openNewFolderLevel(mApp.getCurrentPartition().getPath());
		        	startListUpdate();
	        	}else{
	        		// No basic partition was found, so the toast counts as a start-up popup as
	        		// well.
	        		mStartDidShowAPopUp = true;
	        		showNoBasicPartitionFoundToast();
	        	}
	        	updateButtons();
				if(!mStartDidShowAPopUp)
				{
					showPlayStoreCommentQuestionDialog();
				}
		        Log.v(TAG,"onCreate End");
		    }
        }       
    }
    
    /**
     * Reads UseLightTheme, default false, and applies the dark or light style together with the
     * matching popup theme; onCreate and rebuildAllViewsAndFragments both call it before inflating
     * the layout.
     */
    void setRequestedTheme(){
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
        if(!settings.getBoolean("UseLightTheme", false))
        {
            setTheme( R.style.AppTheme_Dark );
            mActionBallonWindowTheme = PopupWindowWidget.ThemeType.ICS;
        }else{
            setTheme( R.style.AppTheme_Light );
            mActionBallonWindowTheme = PopupWindowWidget.ThemeType.Light;
        }    	  			
    }
    
    /**
     * When state was already saved the rebuild waits for onResume; otherwise animations are
     * switched off while the columns are rebuilt and restored afterwards, and shown dialogs are
     * resized or closed.
     */
    @Override
     public void onConfigurationChanged(Configuration newConfig) {
    	Log.v(TAG,"onConfigurationChanged Start");
		super.onConfigurationChanged(newConfig);
		if( !mExistingInstance )
		{
			mRebuildFragmentsRequested = true;
		}else{
			Boolean storedAnimationSetting = mAnimationsEnabled;
			mAnimationsEnabled = false;
			//Things to do if the app already exists on a config change
			int lastOrientation = mCurrentOrientation;
			// Also refreshes mCurrentOrientation, which is then compared with the value captured
			// just before.
			updateFragmentsAllowed();
			//This ensures that only if we had changed the orientation we really rebuild the fragments etc.
			if(lastOrientation != -1 && lastOrientation != mCurrentOrientation)
			{
				// For example a keyboard change with unchanged orientation keeps 0 and 0, so no
				// rebuild happens; a previous value of -1 means there was no earlier measurement
				// to compare.
				rebuildAllViewsAndFragments();
			}
			if(mShownWebViewDialog != null)
			{
				mShownWebViewDialog.reCalcWindowSize();
			}
			if(mShownPopupDialg != null)
			{
				mShownPopupDialg.dismiss();
			}
			mAnimationsEnabled = storedAnimationSetting;
			Log.v(TAG,"onConfigurationChanged End");
		}
	}   
    
	/**
	 * Removes every column from the deepest up, popping one back stack entry per column, then
	 * clears the level list and the container's remaining views.
	 */
	void removeAllFileListFragments()
	{
      	for(int i = mPresentFolderFragments.size();i>0;i--)
    	{
    		removeLatestFragment();
    		getSupportFragmentManager().popBackStack();
    	}
    	mPresentFolderFragments.clear();
    	mListFragmentContainer .removeAllViews();		
	}
    
	/**
	 * Tears down every column and recreates it from its tag, which is its folder path, after
	 * re-inflating the layout so the current orientation's resources apply. For levels /a and /a/b
	 * the loop first inserts /a/b at the front, then /a, which restores root-first order. The
	 * column that held the selection is found again by its tag so selection mode survives.
	 */
	void rebuildAllViewsAndFragments()
	{
    	ArrayList<String> folderPaths = new ArrayList<String>();
    	int fragmentCount = mPresentFolderFragments.size();
    	Log.v(TAG,"rebuildAllViewsAndFragments: "+fragmentCount);
    	String lastUsedFragmentTag = null;
    	if(mLastUsedFileListFragment != null)
    	{
    		lastUsedFragmentTag = mLastUsedFileListFragment.getTag();
    	}
    	for(int i = fragmentCount;i>0;i--)
    	{
    		folderPaths.add(0,mPresentFolderFragments.get(i-1).getTag());
    		removeLatestFragment();
    		getSupportFragmentManager().popBackStack();    		
    	}
    	mPresentFolderFragments.clear();
    	// The theme is reapplied before setContentView because the theme preference may have
    	// changed on the preference screen.
    	setRequestedTheme();
    	this.setContentView(R.layout.main);
        initViews();    	
    	for(String folderPath : folderPaths)
    	{
    		openNewFolderLevel(folderPath);
    	}
    	if(lastUsedFragmentTag != null)
    	{
    		mLastUsedFileListFragment = mPresentFolderFragments.getFragmentByTag(lastUsedFragmentTag);
    		mLastUsedFileListFragment.setMultiSelectionVisible(true);
    		updateButtons();    		
    	}
    	updateButtons();
    	// After reopening, every column is sorted and refreshed, which also updates the status bar
    	// totals.
    	requestFragmentSorting();
    	updateFragementListInfo();
    }
    
    /**
     * Caches the status bar, container and toolbar views of the freshly inflated layout; it has to
     * run after every setContentView, and the container must be found before
     * updateFragmentsAllowed reads its tag.
     */
    void initViews()
    {
        mStatusBarProgressIndicator = (ProgressBar) findViewById(R.id.progressIndicator);
        // The spinner starts hidden; each startListUpdate shows it and onPostExecute hides it.
        mStatusBarProgressIndicator.setVisibility(View.GONE);
        mStatusBarFileCountAndSize   = (TextView) findViewById(R.id.tvFileCountAndSize);
        mStatusBarFilteredCountAndSize = (TextView) findViewById(R.id.tvFilteredCountAndSize);
        mStatusBarFreeSpace = (TextView) findViewById(R.id.statusBarFreeSpace);
        mStatusBarPartitionSizeUsed = (ProgressBar) findViewById(R.id.statusbar_Percentage);
    	mListFragmentContainer	= (LinearLayout)findViewById(R.id.fragmentContainer);				        					       
        mToolbarBackButton = (ImageView)findViewById(R.id.ivUpArrow);
        updateFragmentsAllowed();        
        updateCurrentOrientation();
        //mCurrentOrientation: 0 = portrait, 1 = landscape
        if((getResources().getConfiguration().screenLayout & 
        		Configuration.SCREENLAYOUT_SIZE_MASK) != Configuration.SCREENLAYOUT_SIZE_XLARGE && mCurrentOrientation != 1)
        {
        	// The bottom bar is used on screens smaller than extra large when not in landscape; on
        	// extra large screens or in landscape the buttons stay in the top toolbar.
        	mBottomBarPresent = true;
        	View bottomBar = findViewById(R.layout.bottombar);
        	bottomBar.setVisibility(View.VISIBLE);
        }else{
        	mBottomBarPresent = false;
        	View bottomBar = findViewById(R.layout.bottombar);
        	bottomBar.setVisibility(View.GONE);        	
        }
    }
   
    /**
     * Decides orientation by comparing display height and width instead of the configuration
     * value; a square display counts as landscape because its height is not greater than its
     * width.
     */
    void updateCurrentOrientation(){
    	Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
    	Log.v(TAG,"height: "+display.getHeight()+" width: "+display.getWidth());
    	if(display.getHeight() > display.getWidth())
    	{
    		//Portrait
    		mCurrentOrientation = 0;
    	}else{
    		//Landscape
    		mCurrentOrientation = 1;
    	}
    }
    
    /**
     * With OverrideListCount set, the count comes from OverwrittenLandscapeListCount, default 2,
     * or OverwrittenPortraitListCount, default 1; otherwise the container tag from the current
     * layout is parsed, and Integer.parseInt throws if that tag is not a number.
     * mListFragmentContainer has to be looked up first.
     */
    void updateFragmentsAllowed(){    	
    	updateCurrentOrientation();   
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
    	if(settings.getBoolean("OverrideListCount", false))
    	{
    		if(mCurrentOrientation == 1)
    		{
    			mFragmentsAllowed = settings.getInt("OverwrittenLandscapeListCount", 2);
    			Log.v(TAG,"Overriding the landscape list count to: "+mFragmentsAllowed );
    		}else{
    			mFragmentsAllowed = settings.getInt("OverwrittenPortraitListCount", 1);
    			Log.v(TAG,"Overriding the portraint list count to: "+mFragmentsAllowed );
    		}    		
    	}else{
    		mFragmentsAllowed = Integer.parseInt( (String) mListFragmentContainer.getTag() );
    		Log.v(TAG,"Using the default list count: "+mFragmentsAllowed );
    	}
    }
    
	/**
	 * Saves filters and sort settings whenever the activity leaves the screen, and asks the media
	 * scanner to rescan when the application reports modified content, as after a media scanner
	 * visibility change.
	 */
	@Override 
	protected void onStop() {
		Log.v(TAG,"onStop Start");
		savePreferences();
		if( mApp.contentIsModified() )
		{
			mApp.triggerMediaScanner();
		}		 	                                                  
		super.onStop();
		Log.v(TAG,"onStop End");
	} 	
        
    /**
     * Ends the whole process when destroyed, except while a rebuild is requested, in which case
     * only the normal lifecycle continues.
     */
    @Override
    protected void onDestroy(){   
    	Log.v(TAG,"onDestroy");
    	if( !mRebuildFragmentsRequested )
    	{
    		System.exit(0);
    	}
    	super.onDestroy();
    } 
    
    /**
     * Single entry point for refreshing the button bars after any change to selection, clipboard,
     * filters or sort order.
     */
    void updateButtons()
    {
    	updateToolbarButtons();
    }

    /**
     * Builds the selection popup from the column in mLastUsedFileListFragment, which must not be
     * null. Entries depend on the selection: scanner visibility only for one selected folder on an
     * SD card or USB partition, filter and unfilter according to the selection's filter state,
     * copy, cut and delete only on basic partitions, and app details only for a single item with
     * application info. Clicks go to onActionBarItemClicked.
     */
    void showContextMenuPopup(View anchor)
    {
    	if(mLastUsedFileListFragment.getCurrentFolder() != null && mLastUsedFileListFragment.getCurrentFolder().getFolderContent() != null)
    	{
    		ActionBallonWindow contextMenuPopUp = new ActionBallonWindow(this, 1, mActionBallonWindowTheme);    		
    		mShownPopupDialg = contextMenuPopUp;    		
    		contextMenuPopUp.setArrowOffsetY((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 0, mContext.getResources().getDisplayMetrics()));
    		contextMenuPopUp.setAnimationStyle(PopupWindowWidget.ANIM_GROW_FROM_CENTER);
    		contextMenuPopUp.setOnDismissListener(new PopupWindow.OnDismissListener() {    			
        		@Override
                public void onDismiss() {
        			mShownPopupDialg = null;
                }
            });

    		//Offer to hide or show a single selected folder on a SD card or USB device for the media scanner
    		if(mLastUsedFileListFragment.getCurrentFolder().getFolderContent().getSelectedCount() == 1 && 
    				mLastUsedFileListFragment.getCurrentFolder().getFolderContent().getSelectedList().get(0).isDirectory()
    				&& 
    				(mApp.getCurrentPartition().getType() == Busybox.PartitionType.SDcard ||
    				mApp.getCurrentPartition().getType() == Busybox.PartitionType.Usb)
    		  )
    		{
	    		// The offered entry is the opposite of the folder's current state: a hidden folder
	    		// gets the include entry, a visible one the exclude entry.
	    		if( mLastUsedFileListFragment.getCurrentFolder().getFolderContent().getSelectedList().get(0).isHiddenForMediaScanner() )
	    		{
	    			contextMenuPopUp.addPopupAction(new PopupAction(this,R.id.actionbar_context_include_for_mediascan,getResources().getDrawable(R.drawable.ic_show_for_mediascan), R.string.popupIncludeForMediaScan));    				
	    		}else{
	    			contextMenuPopUp.addPopupAction(new PopupAction(this,R.id.actionbar_context_exclude_from_mediascan,getResources().getDrawable(R.drawable.ic_hide_from_mediascan), R.string.popupExcludeFromMediaScan));    			
	    		}
    		}
    		//How should we display the filter button?
    		switch( mLastUsedFileListFragment.getCurrentFolder().getFolderContent().getSelectionFilterState() )
    		{
    			// FILTERED offers only unfilter, UNFILTERED only filter, BOTH offers both entries;
    			// any other state adds neither.
    			case FILTERED:
    				contextMenuPopUp.addPopupAction(new PopupAction(this,R.id.actionbar_context_unfilter,getResources().getDrawable(R.drawable.ic_unfilter), R.string.popupUnFilter));
    				break;
    			case UNFILTERED:
    				contextMenuPopUp.addPopupAction(new PopupAction(this,R.id.actionbar_context_filter,getResources().getDrawable(R.drawable.ic_filter), R.string.popupFilter));	
    				break;
    			case BOTH:
   					contextMenuPopUp.addPopupAction(new PopupAction(this,R.id.actionbar_context_filter,getResources().getDrawable(R.drawable.ic_filter), R.string.popupFilter));
					contextMenuPopUp.addPopupAction(new PopupAction(this,R.id.actionbar_context_unfilter,getResources().getDrawable(R.drawable.ic_unfilter), R.string.popupUnFilter));
    				break;
    			default:
    				break;
    		}    		
    		//Don't show copy/cut/delete options if not basic partition is selected
    		if( mApp.getBusyBoxWrapper().isInBasicPartitionList( mApp.getCurrentPartition() ) )
    		{
				// Copy, cut and delete are offered only when the current partition is in the basic
				// partition list.
				contextMenuPopUp.addPopupAction(new PopupAction(this,R.id.actionbar_context_copy,getResources().getDrawable(R.drawable.ic_menu_copy), R.string.popupCopy));
				contextMenuPopUp.addPopupAction(new PopupAction(this,R.id.actionbar_context_cut,getResources().getDrawable(R.drawable.ic_menu_cut), R.string.popupCut));
				contextMenuPopUp.addPopupAction(new PopupAction(this,R.id.actionbar_context_delete,getResources().getDrawable(R.drawable.ic_delete), R.string.popupDelete));
    		}

    		if( mLastUsedFileListFragment.getCurrentFolder().getFolderContent().getSelectedCount() == 1 && 
    				mLastUsedFileListFragment.getCurrentFolder().getFolderContent().getSelectedList().get(0).getApplicationInfo() != null)
    		{
				contextMenuPopUp.addPopupAction(new PopupAction(this,R.id.actionbar_context_application,getResources().getDrawable(R.drawable.ic_application), R.string.popupApplication));    			
    		}    		
    		contextMenuPopUp.setOnPopupActionClickListener(new PopupWindowWidget.OnPopUpActionClickListener() {    			
        		@Override
                    public void onPopupActionClicked(PopupWindowWidget widget, View view, int actionID) {            	 
        			onActionBarItemClicked(actionID);
                    }
            });    	
    		contextMenuPopUp.show(anchor);
    	}
    }
    
    /**
     * Sets the icon of a toolbar button that is either a Button with a left compound drawable or
     * an ImageButton, depending on the layout; ImageButton is not a Button subclass, so the failed
     * cast selects the ImageButton path.
     */
    void setToolBarButtonImage(View button, int resDrawable)
    {
    	try
    	{
    		Button view = (Button)button;
    		view.setCompoundDrawablesWithIntrinsicBounds(resDrawable, 0, 0, 0);
    	}catch(ClassCastException ex)
    	{
    		ImageButton view = (ImageButton)button;
    		view.setImageResource(resDrawable);
    	}
    }
    
    /**
     * Chooses the toolbar or bottom bar set of views, then shows either the selection options or
     * the default options, and updates the filter, sort and clipboard buttons. With the bottom bar
     * in use, the toolbar option groups are hidden as well.
     */
    void updateToolbarButtons(){
    	Log.v(TAG,"updateToolbarButtons");
    	View btnActionBarMenu = findViewById(R.id.actionbar_menu);    	    	
    	View btnFilter;
    	View btnSort;
    	View contextOptions;
    	View defaultOptions;
    	View filterButton;
    	View clipboardOptions;
    	TextView clipboardContent;
    	
    	if(!mBottomBarPresent)
    	{
	     	btnFilter = findViewById(R.id.actionbar_filter);				    	
	     	btnSort = findViewById(R.id.actionbar_selectsort);				    	
	    	contextOptions = findViewById(R.id.toolbarContextOptions);
	    	defaultOptions = findViewById(R.id.toolbarOptions);
			filterButton = findViewById(R.id.actionbar_filter);
			clipboardOptions = findViewById(R.id.actionbar_clipboard);
			clipboardContent = (TextView) clipboardOptions.findViewById(R.id.clipboard_content);
    	}else{
	     	btnFilter = findViewById(R.id.bottombar_filter);				    	
	     	btnSort = findViewById(R.id.bottombar_selectsort);				    	
	    	contextOptions = findViewById(R.id.bottomBarContextOptions);
	    	defaultOptions = findViewById(R.id.bottomBarOptions);
	    	View oldContextOptions = findViewById(R.id.toolbarContextOptions);
	    	oldContextOptions.setVisibility(View.GONE);
	    	View oldDefaultOptions = findViewById(R.id.toolbarOptions);
	    	oldDefaultOptions.setVisibility(View.GONE);
	    	filterButton = findViewById(R.id.bottombar_filter);
			clipboardOptions = findViewById(R.id.bottombar_clipboard);
			clipboardContent = (TextView) clipboardOptions.findViewById(R.id.clipboard_content);    		
    	}
    	// Selection mode stays on only while the last used column still has selected items; once
    	// its count drops to 0 its checkboxes are hidden and mLastUsedFileListFragment is cleared.
    	// The column's current folder is expected to be set here.
    	if( mLastUsedFileListFragment != null && mLastUsedFileListFragment.getCurrentFolder().getFolderContent().getSelectedCount() > 0 )
    	{
    		contextOptions.setVisibility(View.VISIBLE);
    		defaultOptions.setVisibility(View.GONE);
    		if(!mBottomBarPresent)
    		{
    			// The options menu button is hidden in the toolbar during selection; in bottom bar
    			// mode it is left as it is.
    			btnActionBarMenu.setVisibility(View.GONE);
    		}
    		mLastUsedFileListFragment.setMultiSelectionVisible(true);
    		updateFragementListInfo();
    	}else{
    		if(mLastUsedFileListFragment != null)
    		{
        		mLastUsedFileListFragment.setMultiSelectionVisible(false);
        		mLastUsedFileListFragment = null;
        		updateFragementListInfo();
    		}
    		contextOptions.setVisibility(View.GONE);
    		defaultOptions.setVisibility(View.VISIBLE);    		    		    			    			    		
			btnActionBarMenu.setVisibility(View.VISIBLE);
    	}		    				    	
	    if( mFilters.areActive() )
    	{
    		setToolBarButtonImage(btnFilter,R.drawable.ic_filter_active);
    	}else{
    		setToolBarButtonImage(btnFilter,R.drawable.ic_filter);
    	}
    	// Sort icons are looked up by name at runtime as prefix plus direction, so sorting by size
    	// descending resolves ic_sort_size_desc.
    	String btnResSortCount = "ic_sort_count_";
    	String btnResSortName  = "ic_sort_name_";
    	String btnResSortSize  = "ic_sort_size_";
    	String btnResSortDate  = "ic_sort_date_";
    	
    	// Descending maps to the "desc" drawables and anything else to "asc". Names are resolved
    	// at runtime, so every combination must exist as a drawable.
    	if(mFiles.getSortDirection() == FileInformationList.SORT_DIRECTION_DESCENDING)
    	{
    		btnResSortCount = btnResSortCount	+"desc";
    		btnResSortName  = btnResSortName  	+"desc";
    		btnResSortSize  = btnResSortSize	+"desc";
    		btnResSortDate  = btnResSortDate	+"desc";
    	}else{
    		btnResSortCount = btnResSortCount	+"asc";
    		btnResSortName  = btnResSortName  	+"asc";
    		btnResSortSize  = btnResSortSize	+"asc";
    		btnResSortDate  = btnResSortDate	+"asc";
    	}		
    	switch(mFiles.getSortType()){
	    	case FileInformationList.SORT_TYPE_SIZE:
	    		// getIdentifier returns 0 when no drawable has that name, which leaves the button
	    		// without a valid image.
	    		setToolBarButtonImage(btnSort,getResources().getIdentifier(btnResSortSize,"drawable",getPackageName()) );
	    		break;
	    	case FileInformationList.SORT_TYPE_NAME:
	    		setToolBarButtonImage(btnSort,getResources().getIdentifier(btnResSortName,"drawable",getPackageName() ));
	    		break;
	    	case FileInformationList.SORT_TYPE_COUNT:
	    		setToolBarButtonImage(btnSort,getResources().getIdentifier(btnResSortCount,"drawable",getPackageName() ));
	    		break;
	    	case FileInformationList.SORT_TYPE_DATE:
	    		setToolBarButtonImage(btnSort,getResources().getIdentifier(btnResSortDate,"drawable",getPackageName() ));
	    		break;					    		
	    	// Any unknown sort type shows the size icon, the same fallback the sort popup uses.
	    	default:
	    		setToolBarButtonImage(btnSort,getResources().getIdentifier(btnResSortSize,"drawable",getPackageName()) );
	    		break;    					    	
    	}
    	// A non-empty clipboard shows its button with an item count, using the singular string for
    	// exactly one item; on screens below extra large the filter button is hidden while it
    	// shows.
    	if(mClipboard != null && mClipboard.size() != 0){
    		//Clipboard content shall be shown
			if((getResources().getConfiguration().screenLayout & 
			        Configuration.SCREENLAYOUT_SIZE_MASK) != Configuration.SCREENLAYOUT_SIZE_XLARGE )
			{
				filterButton.setVisibility(View.GONE);			
			}
    		clipboardOptions.setVisibility(View.VISIBLE);
    		clipboardContent.setText(String.format(getResources().getString(mClipboard.size() == 1 ? R.string.clipboardItemCountSingle : R.string.clipboardItemCountMultiple),ValueConverter.FormatNumbers(mClipboard.size())));
    	}else{
    		// Filter button shall be shown also.
    		filterButton.setVisibility(View.VISIBLE);
	    	clipboardOptions.setVisibility(View.GONE);    		    		
    	}
    }  
    
    /**
     * Builds the sort popup with the same icon names as the toolbar plus an _active suffix on the
     * current sort type; with name ascending, the name entry uses ic_sort_name_asc_active and the
     * others end in _asc. An unknown sort type marks size as active.
     */
    void showSortSelectionPopup(View anchor)
    {
    	String btnResSortCount = "ic_sort_count_";
    	String btnResSortName  = "ic_sort_name_";
    	String btnResSortSize  = "ic_sort_size_";
    	String btnResSortDate  = "ic_sort_date_";
    	
    	if(mFiles.getSortDirection() == FileInformationList.SORT_DIRECTION_DESCENDING)
    	{
    		btnResSortCount = btnResSortCount	+"desc";
    		btnResSortName  = btnResSortName  	+"desc";
    		btnResSortSize  = btnResSortSize	+"desc";
    		btnResSortDate  = btnResSortDate	+"desc";
    	}else{
    		btnResSortCount = btnResSortCount	+"asc";
    		btnResSortName  = btnResSortName  	+"asc";
    		btnResSortSize  = btnResSortSize	+"asc";
    		btnResSortDate  = btnResSortDate	+"asc";
    	}
    	switch(mFiles.getSortType()){
	    	case FileInformationList.SORT_TYPE_SIZE:
	    		btnResSortSize = btnResSortSize+"_active";
	    		break;
	    	case FileInformationList.SORT_TYPE_NAME:
	    		btnResSortName = btnResSortName+"_active";
	    		break;
	    	case FileInformationList.SORT_TYPE_COUNT:
	    		btnResSortCount = btnResSortCount+"_active";
	    		break;
	    	case FileInformationList.SORT_TYPE_DATE:
	    		btnResSortDate = btnResSortDate+"_active";
	    		break;					    		
	    	default:
	    		btnResSortSize = btnResSortSize+"_active";
	    		break;    					    	
    	}    	
    	ActionBallonWindow sortSelectionPopUp = new ActionBallonWindow(this, 1, mActionBallonWindowTheme);
		mShownPopupDialg = sortSelectionPopUp;    		
		sortSelectionPopUp.setOnDismissListener(new PopupWindow.OnDismissListener() {    			
    		@Override
            public void onDismiss() {
    			mShownPopupDialg = null;
            }
        });    		
		sortSelectionPopUp.setArrowOffsetY((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 0, mContext.getResources().getDisplayMetrics()));
		sortSelectionPopUp.setAnimationStyle(PopupWindowWidget.ANIM_GROW_FROM_CENTER);    		
		sortSelectionPopUp.addPopupAction(new PopupAction(this,R.id.actionbar_sort_size,getResources().getIdentifier(btnResSortSize,"drawable",getPackageName()), R.string.popupSortBySize));
		sortSelectionPopUp.addPopupAction(new PopupAction(this,R.id.actionbar_sort_name,getResources().getIdentifier(btnResSortName,"drawable",getPackageName()), R.string.popupSortByName));
		sortSelectionPopUp.addPopupAction(new PopupAction(this,R.id.actionbar_sort_date,getResources().getIdentifier(btnResSortDate,"drawable",getPackageName()), R.string.popupSortByDate));
		sortSelectionPopUp.addPopupAction(new PopupAction(this,R.id.actionbar_sort_count,getResources().getIdentifier(btnResSortCount,"drawable",getPackageName()), R.string.popupSortByCount));
		sortSelectionPopUp.setOnPopupActionClickListener(new PopupWindowWidget.OnPopUpActionClickListener() {    			
    		@Override
            public void onPopupActionClicked(PopupWindowWidget widget, View view, int actionID) {            	 
    			onActionBarItemClicked(actionID);
            }
        });
		sortSelectionPopUp.show(anchor);
    }
    
    /**
     * Picks the icon by partition type, using the _active variant when the partition equals the
     * current one; types other than SDcard, Usb and System get the unknown partition icon.
     */
    int getPartitionIcon(Busybox.PartitionInfo partInfo)
    {
    	boolean active = partInfo.equals(mApp.getCurrentPartition());
    	int iconRes;
    	switch(partInfo.getType())
    	{
    		case SDcard:
    			iconRes = active == true ? R.drawable.ic_menu_sdcard_active : R.drawable.ic_menu_sdcard;
    			break;
    		case Usb:
    			iconRes = active == true ? R.drawable.ic_menu_usb_devices_active : R.drawable.ic_menu_usb_devices;
    			break;						    				    					
    		case System:
    			iconRes = active == true ? R.drawable.ic_menu_system_active : R.drawable.ic_menu_system;
    			break;						    				    					
    		default:
    			iconRes = active == true ? R.drawable.ic_menu_unknown_partition_active : R.drawable.ic_menu_unknown_partition;
    			break;
    	}
		return iconRes;
    	
    }
    
    /**
     * A ten second timer ticking once a second shows the short toast again on every tick, so it
     * stays up far longer than Toast.LENGTH_SHORT alone.
     */
    void showNoBasicPartitionFoundToast()
    {
     	final Toast noSdCardToast = new Toast(this);
    	View toastView = getLayoutInflater().inflate(R.layout.toast_no_basic_partition,null);
     	noSdCardToast.setView(toastView);
     	noSdCardToast.setDuration(Toast.LENGTH_SHORT);
     	new CountDownTimer(10*1000,1000){			
			@Override
			public void onTick(long millisUntilFinished) {
				noSdCardToast.show();				
			}
			@Override
			public void onFinish() { 				
			}
    	}.start();
        	
    }
    
    /**
     * Refreshes the partition list and offers every basic partition and, when ShowSystemPartitions
     * is on, every advanced one; entries with a null size are skipped. Each action id is the
     * partition's position, which the click listener uses as an index into getPartitionInfoList,
     * so these positions must match that list.
     */
    void showChoosePartitionMenu(View anchor){
    	ActionBallonWindow choosePartitionMenu = new ActionBallonWindow(this, 1, mActionBallonWindowTheme);
    	mShownPopupDialg = choosePartitionMenu;    		
    	choosePartitionMenu.setOnDismissListener(new PopupWindow.OnDismissListener() {    			
        		@Override
                public void onDismiss() {
        			mShownPopupDialg = null;
                }
            });	    	
    	choosePartitionMenu.setArrowOffsetY((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 0, mContext.getResources().getDisplayMetrics()));
    	choosePartitionMenu.setAnimationStyle(PopupWindowWidget.ANIM_GROW_FROM_CENTER);
    	mApp.updatePartitionList();
				    		
		Busybox.PartitionInfo[] partList = mApp.getBusyBoxWrapper().getBasicPartitionInfoList(); 
		LayoutInflater inflater = getLayoutInflater();

		if(partList != null)
		{
			for (Busybox.PartitionInfo partitionInfo : partList) {
				if( partitionInfo != null && partitionInfo.getSize() != null )
				{
					//Create the new Action
			    	PopupAction newAction = new PopupAction(this,mApp.getBusyBoxWrapper().getPartitionPosition(partitionInfo),getPartitionIcon(partitionInfo),partitionInfo.getName());				    	
			    	View newActionView = inflater.inflate(R.layout.choose_partition_action, null);
			    	ImageView actionIcon = (ImageView) newActionView.findViewById(R.id.choosePartitionAction_Icon); 
			    	actionIcon.setImageResource(getPartitionIcon(partitionInfo));
			    	TextView actionName = (TextView) newActionView.findViewById(R.id.choosePartitionAction_Name);
			    	actionName.setText(partitionInfo.getName());
			    	TextView actionSize = (TextView) newActionView.findViewById(R.id.choosePartitionAction_Size);			    	
			    	// Sizes are multiplied by 1024 before formatting, so partition values are read
			    	// as KiB; free space is size minus used. A 4,194,304 KiB partition with
			    	// 1,048,576 KiB used gives 4 GiB total and 3 GiB free in bytes.
			    	actionSize.setText(String.format(getString( R.string.sizeTotal ),ValueConverter.ConvertLongToIECbinaryPrefix(partitionInfo.getSize()*1024)));
			    	TextView actionFree = (TextView) newActionView.findViewById(R.id.choosePartitionAction_Free);			    	
			    	actionFree.setText(String.format(getString( R.string.sizeFreeAprox ),ValueConverter.ConvertLongToIECbinaryPrefix((partitionInfo.getSize() - partitionInfo.getUsed())*1024)));
			    	ProgressBar progBar = (ProgressBar)newActionView.findViewById(R.id.choosePartitionAction_Percentage);				    	
			    	// The bar works in MiB: 4,194,304 KiB becomes a maximum of 4096.
			    	progBar.setMax( (int) (partitionInfo.getSize()/1024) );
			    	progBar.setProgress( (int) (partitionInfo.getUsed()/1024));
	    			
	    			newAction.setView(newActionView);
	    			choosePartitionMenu.addPopupAction(newAction);
				}
			}
		}		
		partList = mApp.getBusyBoxWrapper().getAdvancedPartitionInfoList();
		
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
		if(partList != null && settings.getBoolean("ShowSystemPartitions", false))
		{
			for (Busybox.PartitionInfo partitionInfo : partList) {
				if( partitionInfo != null && partitionInfo.getSize() != null)
				{
					//Create the new Action
			    	PopupAction newAction = new PopupAction(this,mApp.getBusyBoxWrapper().getPartitionPosition(partitionInfo),getPartitionIcon(partitionInfo),partitionInfo.getName());				    	
			    	View newActionView = inflater.inflate(R.layout.choose_partition_action, null);
			    	ImageView actionIcon = (ImageView) newActionView.findViewById(R.id.choosePartitionAction_Icon); 
			    	actionIcon.setImageResource(getPartitionIcon(partitionInfo));
			    	TextView actionName = (TextView) newActionView.findViewById(R.id.choosePartitionAction_Name);
			    	actionName.setText(partitionInfo.getName());
			    	TextView actionSize = (TextView) newActionView.findViewById(R.id.choosePartitionAction_Size);			    	
			    	actionSize.setText(String.format(getString( R.string.sizeTotal ),ValueConverter.ConvertLongToIECbinaryPrefix(partitionInfo.getSize()*1024)));
			    	TextView actionFree = (TextView) newActionView.findViewById(R.id.choosePartitionAction_Free);			    	
			    	actionFree.setText(String.format(getString( R.string.sizeFreeAprox ),ValueConverter.ConvertLongToIECbinaryPrefix((partitionInfo.getSize() - partitionInfo.getUsed())*1024)));
			    	ProgressBar progBar = (ProgressBar)newActionView.findViewById(R.id.choosePartitionAction_Percentage);				    	
			    	progBar.setMax( (int) (partitionInfo.getSize()/1024) );
			    	progBar.setProgress( (int) (partitionInfo.getUsed()/1024));
	    			
	    			newAction.setView(newActionView);
	    			choosePartitionMenu.addPopupAction(newAction);
				}
			}
		}		
		choosePartitionMenu.setOnPopupActionClickListener(new PopupWindowWidget.OnPopUpActionClickListener() {    			
    		@Override
            public void onPopupActionClicked(PopupWindowWidget widget, View view, int actionID) {            	 
    			// Choosing a partition prepares busybox for it and then rebuilds the tree from the
    			// new root, after any running update tasks have ended.
    			mApp.setCurrentPartition(mApp.getBusyBoxWrapper().getPartitionInfoList()[actionID]);
    			mApp.prepareBusyBoxProcess();    			
    			clearFileListAndInitializeNewRoot();
            }
        });    	
    	choosePartitionMenu.show(anchor);    	
    }
    
    /**
     * Offers paste and clean for the current clipboard; both route to onActionBarItemClicked.
     */
    void showClipboardMenu(View anchor){
    	//Show the clipboard menu
		ActionBallonWindow clipboardMenuPopUp = new ActionBallonWindow(this, 1, mActionBallonWindowTheme);    		
		mShownPopupDialg = clipboardMenuPopUp;    		
		clipboardMenuPopUp.setOnDismissListener(new PopupWindow.OnDismissListener() {    			
    		@Override
            public void onDismiss() {
    			mShownPopupDialg = null;
            }
        });	    		    		
		clipboardMenuPopUp.setArrowOffsetY((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 0, mContext.getResources().getDisplayMetrics()));
		clipboardMenuPopUp.setAnimationStyle(PopupWindowWidget.ANIM_GROW_FROM_CENTER);
		clipboardMenuPopUp.addPopupAction(new PopupAction(this,R.id.actionbar_clipboard_paste,R.drawable.ic_menu_paste, R.string.popupClipboardPaste));    		    	
		clipboardMenuPopUp.addPopupAction(new PopupAction(this,R.id.actionbar_clipboard_clean,R.drawable.ic_menu_clipboard_clean, R.string.popupClipboardClean));		
		clipboardMenuPopUp.setOnPopupActionClickListener(new PopupWindowWidget.OnPopUpActionClickListener() {    			
    		@Override
            public void onPopupActionClicked(PopupWindowWidget widget, View view, int actionID) {            	 
    			onActionBarItemClicked(actionID);
            }
        });    	
		clipboardMenuPopUp.show(anchor);
    }
    
    /**
     * Options menu with version history, tutorials, share and preferences, routed to
     * onActionBarItemClicked.
     */
    void showOptionsMenu(View anchor)
    {
		ActionBallonWindow optionMenuPopUp = new ActionBallonWindow(this, 1, mActionBallonWindowTheme);    		
		mShownPopupDialg = optionMenuPopUp;    		
		optionMenuPopUp.setOnDismissListener(new PopupWindow.OnDismissListener() {    			
    		@Override
            public void onDismiss() {
    			mShownPopupDialg = null;
            }
        });	    		    		
		optionMenuPopUp.setArrowOffsetY((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 0, mContext.getResources().getDisplayMetrics()));
		optionMenuPopUp.setAnimationStyle(PopupWindowWidget.ANIM_GROW_FROM_CENTER);
		optionMenuPopUp.addPopupAction(new PopupAction(this,R.id.actionbar_versionhistory,R.drawable.ic_menu_versionhistory, R.string.warningVersionHistoryTitle));    		    	
		optionMenuPopUp.addPopupAction(new PopupAction(this,R.id.actionbar_tutorials,R.drawable.ic_menu_tutorials, R.string.menuTutorials));
		optionMenuPopUp.addPopupAction(new PopupAction(this,R.id.actionbar_share,R.drawable.ic_menu_share, R.string.menuShare));    		    	
		optionMenuPopUp.addPopupAction(new PopupAction(this,R.id.actionbar_preferences,R.drawable.ic_menu_preferences, R.string.menuPreferences));
		
		optionMenuPopUp.setOnPopupActionClickListener(new PopupWindowWidget.OnPopUpActionClickListener() {    			
    		@Override
            public void onPopupActionClicked(PopupWindowWidget widget, View view, int actionID) {            	 
    			onActionBarItemClicked(actionID);
            }
        });    	
		optionMenuPopUp.show(anchor);    	
    }
    
    /**
     * The hardware menu key opens the same options popup as the menu button and is reported as
     * handled; other keys get the default handling.
     */
    @Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {    	
		boolean result = false;
		if( keyCode == KeyEvent.KEYCODE_MENU){ 
			//Open the action bar menu			
			onActionBarItemClicked(R.id.actionbar_menu);
			result = true;
		}else{
			result = super.onKeyDown(keyCode, event);
		}
	    return result; 
	}
        
    /**
     * Central dispatcher for toolbar, bottom bar and popup actions, where the bottom bar and
     * toolbar ids of one action share a case. The view found by the action id becomes the anchor
     * for popups; for ids that only exist inside popups it is whatever findViewById returns.
     * Selection cases act on mLastUsedFileListFragment and expect it to be set.
     */
    public void onActionBarItemClicked(final int resID)
    {
    	View clickedView = findViewById(resID);
    	
    	switch(resID)
    	{
    		case android.R.id.home:
    		case R.id.btnHome:
    			// Home goes back one folder level only when more than the root is open, so it
    			// never reaches the leave-app prompt.
    			if(mPresentFolderFragments.size() > 1)
    			{
    				onBackPressed();
    			}
    			break;
    		case R.id.bottombar_context_select_all:
    		case R.id.actionbar_context_select_all:
    			mLastUsedFileListFragment.getCurrentFolder().getFolderContent().selectAll();
    			updateButtons();
    			break;
    		case R.id.bottombar_context_select_none:
    		case R.id.actionbar_context_select_none:
    			mLastUsedFileListFragment.getCurrentFolder().getFolderContent().resetSelected();
    			updateButtons();    			
    			break;
    		case R.id.bottombar_context_choose:
    		case R.id.actionbar_context_choose:
    			showContextMenuPopup(clickedView);    			
    			break;
    		case R.id.bottombar_partition_choose:
    		case R.id.actionbar_partition_choose:
    			showChoosePartitionMenu(clickedView);    			
    			break;
    		case R.id.bottombar_filter:
    		case R.id.actionbar_filter:
    			// Filter and sort need a loaded tree; with an empty mFiles the no-partition toast
    			// appears instead.
    			if( mFiles.size() > 0 )
    			{
        			// The toggled flag is saved right away, then every column is re-sorted and
        			// refreshed along with the status bar.
        			mFilters.setAreActive(!mFilters.areActive() );
    	    		updateButtons();
    	    		savePreferences();    		
    	    		requestFragmentSorting();
    	    		updateFragementListInfo();    				
    			}else{
    				showNoBasicPartitionFoundToast();
    			}
    			break;
    		case R.id.bottombar_selectsort:
    		case R.id.actionbar_selectsort:
    			if(mFiles.size() > 0)
    			{
        			showSortSelectionPopup(clickedView);    			    				
    			}else{
    				showNoBasicPartitionFoundToast();
    			}
    			break;
    		case R.id.bottombar_clipboard:
    		case R.id.actionbar_clipboard:
    			showClipboardMenu(clickedView);
    			break;    			
    		case R.id.actionbar_menu:    		
    			showOptionsMenu(clickedView);    			
    			break;
    		case R.id.actionbar_sort_name:
    		case R.id.actionbar_sort_count:
    		case R.id.actionbar_sort_date:
    		case R.id.actionbar_sort_size:
    			updateSortMode(resID);    			
    			break;
    		case R.id.actionbar_clipboard_paste:
    			// Paste always targets the deepest open level. The dialog performs the copy or
    			// move; the cache is updated only when its progress dialog is dismissed without
    			// cancelling.
    			final FileListFragment lowestFolderLevel = mPresentFolderFragments.get(mPresentFolderFragments.size()-1);    			
    			final CopyAndMoveDialog copyAndMoveDialog = new CopyAndMoveDialog(mContext);
    			
    			if(mLastFileOperationMode == CopyAndMoveDialog.FileOperationMode.Copy)
    			{    				
    				copyAndMoveDialog.copyFileInformation(mClipboard, lowestFolderLevel.getCurrentFolder());    				
    			}else{
    				copyAndMoveDialog.moveFileInformation(mClipboard, lowestFolderLevel.getCurrentFolder());    				
    			}
    			// Without a progress dialog no dismiss listener is registered, so cache and
    			// clipboard stay as they are.
    			ProgressDialog dialog = copyAndMoveDialog.getProgressDialog(); 
    			if (dialog != null)
    			{	    			
	    			dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
					@Override
					public void onDismiss(DialogInterface dialog) {		    	   				
						if(!copyAndMoveDialog.wasDialogCanceled())
						{
							if( mClipboard != null )
			    			{
    	    					// For each pasted item the cache entry at the target path is
    	    					// looked up. The same object means the item went into its own
    	    					// folder, so its mark is reset and it is skipped; no entry means a
    	    					// new one is created under the target folder, with its own
    	    					// filtered content list for folders; an existing entry only gets
    	    					// size and date refreshed from disk.
    	    					for(FileInformation clipboardElement : mClipboard )
    	    					{
    	    						// Marking the source MOVE makes its update task remove it from
    	    						// the old place through deleteInformation.
    	    						if(mLastFileOperationMode == CopyAndMoveDialog.FileOperationMode.Move)
    	        					{
    	    							clipboardElement.setMarkedToBe(FileInformation.MarkType.MOVE);
    	        					}				    									    				    					
    	    						//So this item is needed in the cache list of the newFolder as well!
    	    						FileInformation newFileInfo = FileInformationList.getFileInformation(lowestFolderLevel.getCurrentFolder(), new File( lowestFolderLevel.getCurrentFolder().getFullPath(),clipboardElement.getName()).getPath());	    					
    	    						// An item pasted into its own folder stayed where it was.
    	    						if(newFileInfo == clipboardElement)
    	    						{
    	    							clipboardElement.setMarkedToBe(FileInformation.MarkType.NONE);
    	    							continue;
    	    						}
    	    						
    	    						if (newFileInfo == null)
    	    						{
    	        						newFileInfo = FileInformationList.createFileInformation(new File(lowestFolderLevel.getCurrentFolder().getFullPath(), clipboardElement.getName()));
    		        					newFileInfo.setParent(lowestFolderLevel.getCurrentFolder());	    	
    		        					if(newFileInfo.isDirectory() )
    		        					{	    				    						
    		        						FileInformationList folderContent = new FileInformationList();
    		        						folderContent.setFilters(mFilters);
    		        						newFileInfo.setFolderContent(folderContent);
    		        					}	    
    			    					lowestFolderLevel.getCurrentFolder().getFolderContent().add(newFileInfo);	
    	    						}
    	    						else
    	    						{
    	    							newFileInfo.setReadedSize(new File(newFileInfo.getFullPath()).length());
    	    							newFileInfo.setDateTime(new File(newFileInfo.getFullPath()).lastModified());
    	    						}
    	    						if(mLastFileOperationMode == CopyAndMoveDialog.FileOperationMode.Move)
    	        					{
    	    							// For a move, one task updates the source and another
    	    							// rescans the target entry; for a copy only the target is
    	    							// rescanned.
    	    							startListUpdate(clipboardElement);        		        					
    	        					}
    					        	startListUpdate(newFileInfo);
    	    					}
    		        			
    	    					// The clipboard and mode are emptied only after a paste that
    	    					// finished without being cancelled.
    	    					mClipboard = null;
    	    					mLastFileOperationMode = null;
    			    			updateButtons();
		    				}
						}
					}
    				});    				
    			}
				break;
    		case R.id.actionbar_clipboard_clean:   
    			// Cleaning clears the clipboard and mode together, which shows the filter button
    			// again in updateButtons.
    			if(mClipboard != null)
    			{
    				mClipboard = null;    				    			
    			}
    			mLastFileOperationMode = null;    			
    			updateButtons();
    			break;
    		case R.id.actionbar_context_copy:
    			// Copy and cut store a clone of the selected list and differ only in the mode used
    			// on paste; the selection is then cleared, which ends selection mode in
    			// updateButtons.
    			mClipboard = (FileInformationList) mLastUsedFileListFragment.getCurrentFolder().getFolderContent().getSelectedList().clone();
    			mLastFileOperationMode = CopyAndMoveDialog.FileOperationMode.Copy;
    			mLastUsedFileListFragment.getCurrentFolder().getFolderContent().resetSelected();
    			updateButtons();
		        break;
    		case R.id.actionbar_context_cut:
    			mClipboard = (FileInformationList) mLastUsedFileListFragment.getCurrentFolder().getFolderContent().getSelectedList().clone();    			
    			mLastFileOperationMode = CopyAndMoveDialog.FileOperationMode.Move;
    			mLastUsedFileListFragment.getCurrentFolder().getFolderContent().resetSelected();
    			updateButtons();
    			break;
    		case R.id.actionbar_context_delete:
    			// Deletion asks once, and again if any selected folder is still being read. The
    			// checks are repeated inside the button handler because the selection may change
    			// while the dialog is open.
    			if(mLastUsedFileListFragment != null && mLastUsedFileListFragment.getCurrentFolder() != null && mLastUsedFileListFragment.getCurrentFolder().getFolderContent() != null)
    			{
	    			new AlertDialog.Builder(this)
		    		.setMessage(R.string.warningSureToDelete)
		    		.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
		               	public void onClick(DialogInterface dialog, int which) { 
		            	   if(mLastUsedFileListFragment != null && mLastUsedFileListFragment.getCurrentFolder() != null && mLastUsedFileListFragment.getCurrentFolder().getFolderContent() != null)
		            	   {
		            		   FileInformationList selectList = mLastUsedFileListFragment.getCurrentFolder().getFolderContent().getSelectedList();		            	   
		            		   Boolean folderInProgressFound = false;
		            		   for(FileInformation fileInformation : selectList)
		            		   {
		            			   // Only a folder still in progress triggers the second
		            			   // confirmation; files in progress do not.
		            			   if(fileInformation.inProgress() && fileInformation.isDirectory() ){
		            				   folderInProgressFound = true;
									   break;
		            			   }
		            		   }                  					               		           		   
		            		   if (folderInProgressFound) {		            		   
		            			   new AlertDialog.Builder(mContext).setMessage(R.string.warningSureToDeleteFolderInProgress)
		            			   		.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
		            					public void onClick(DialogInterface dialog, int which) {
		            						deleteSelectedItems();
		                                }
		                            }).setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
		                                public void onClick(DialogInterface dialog,int which) {
		                                	dialog.cancel();
		                                }
		                            }).show();
		            		   } else {
		            			   deleteSelectedItems();
		            		   }		        		   
		            	   }
		               }
		           }).setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
		               public void onClick(DialogInterface dialog, int id) {		            	   
		                    dialog.cancel();
		               }
		           }).show();
    			}
    			break;
    		case R.id.actionbar_context_application:
    			// App details open only for exactly one selected item that has application info.
    			if(mLastUsedFileListFragment != null && mLastUsedFileListFragment.getCurrentFolder() != null && mLastUsedFileListFragment.getCurrentFolder().getFolderContent() != null)
    			{    	           			    	   
    				if(mLastUsedFileListFragment.getCurrentFolder().getFolderContent().getSelectedCount() == 1)
					{
    					if(mLastUsedFileListFragment.getCurrentFolder().getFolderContent().getSelectedList().get(0).getApplicationInfo() != null)
						{
        					mApp.getAndroidSecureFolder().showInstalledAppDetails(getBaseContext(),mLastUsedFileListFragment.getCurrentFolder().getFolderContent().getSelectedList().get(0).getApplicationInfo().packageName);
						}                		           			    				    				
					}	    	   			    	   
    			}
    			break;
    		case R.id.actionbar_context_exclude_from_mediascan:
    		case R.id.actionbar_context_include_for_mediascan:
    			// Only a single selected folder changes its scanner visibility, but the content is
    			// marked modified and the selection cleared in any case; onStop then triggers a
    			// media scan.
    			if( mLastUsedFileListFragment.getCurrentFolder().getFolderContent().getSelectedCount() == 1 && 
    					mLastUsedFileListFragment.getCurrentFolder().getFolderContent().getSelectedList().get(0).isDirectory())
    			{
    				mLastUsedFileListFragment.getCurrentFolder().getFolderContent().getSelectedList().get(0).setMediaScannerVisibility(resID == R.id.actionbar_context_include_for_mediascan);
    			}    
    			mApp.setContentModified(true);    			
				mLastUsedFileListFragment.mCurrentFolder.getFolderContent().resetSelected();
    			updateButtons();
				updateFragementListInfo();
    			break;
    		case R.id.actionbar_context_filter:
    		case R.id.actionbar_context_unfilter:    			
    			// Filtering inside a folder whose parent path is already filtered asks first,
    			// judged by the first selected item's parent; otherwise 50 or more items ask
    			// before filtering, fewer are handled at once. resID is final so the dialog
    			// callbacks can tell filter from unfilter.
    			if(mLastUsedFileListFragment != null && mLastUsedFileListFragment.getCurrentFolder() != null && mLastUsedFileListFragment.getCurrentFolder().getFolderContent() != null)
    			{
    				final FileInformationList selectList = mLastUsedFileListFragment.getCurrentFolder().getFolderContent().getSelectedList();
    				if( selectList.size() > 0 && mFilters.isFiltered( selectList.get(0).getParent().getFullPath()) )
    				{
    					//Ask they user if he really wants to filter a child item of an already filtered item
    					new AlertDialog.Builder(this)
    					.setMessage(R.string.warningFilterAlreadyFilteredItem)
    					.setPositiveButton(R.string.yes, new AlertDialog.OnClickListener() {
    		               	public void onClick(DialogInterface dialog, int which) {
    		               		dialog.dismiss();
    		               		handleFilteringOfSelection(selectList,resID == R.id.actionbar_context_filter);
    		               	}
    					}).setNegativeButton(R.string.no, new AlertDialog.OnClickListener() {
    							public void onClick(DialogInterface dialog, int which) {
    							dialog.dismiss();
    		               	}
    					}).show();
    					
    				} else {
    					if( selectList.size() >= 50 )
    					{
    						new AlertDialog.Builder(this)
        					.setMessage(R.string.warningTooManySelections)
        					.setNegativeButton(R.string.no, new AlertDialog.OnClickListener() {
        							public void onClick(DialogInterface dialog, int which) { 
        								dialog.dismiss();
        		        		}        			    }).
        			           setPositiveButton(R.string.yes, new AlertDialog.OnClickListener() {
        							public void onClick(DialogInterface dialog, int which) { 										            		   	           							       
        				               	   dialog.dismiss();										               		   	           							       
        		               		   handleFilteringOfSelection(selectList,resID == R.id.actionbar_context_filter);		               		   	           							    	
        					}        			    }).show();
    					}else{
	    					//Filter the selection without asking
    						handleFilteringOfSelection(selectList, resID == R.id.actionbar_context_filter);
    					}
    				}
    			}
    			break;
    		case R.id.actionbar_versionhistory:
				showVersionHistory();
    			break;
    		case R.id.actionbar_tutorials:
				TutorialDialog.resetSeenTips(this);
				showTutorialDialogIfNeeded();
    			break;
    		case R.id.actionbar_share:
    			// Shares a plain text message through the system chooser.
    			share(getString(R.string.menuShare), getString(R.string.shareWithAFriendSubject), getString(R.string.shareWithAFriendBody));
    			break;
    		case R.id.actionbar_preferences:
		    	// Below Honeycomb the preference activity without fragments is used. The current
		    	// theme setting is recorded so onActivityResult can detect a switch.
		    	Intent preferencesActivity = new Intent(this, Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB ? MainPreferenceActivity.class : MainPreferenceFragmentActivity.class );		    			    	    
				SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
		    	mThemeSetToLight = settings.getBoolean("UseLightTheme", false);
		    	startActivityForResult(preferencesActivity, PREFERENCE_ACTIVITY);				    			
    			break;
    		default: 
    			break;
    	}
    	
    }
    
	/**
	 * Marks every selected item for deletion, queues it, clears the selection and starts as many
	 * queued changes as free task slots allow; the item leaves the cache when its task reports it
	 * back through onProgressUpdate.
	 */
	private void deleteSelectedItems() {
		FileInformationList selectList = mLastUsedFileListFragment.getCurrentFolder().getFolderContent().getSelectedList();
		for (FileInformation fileInformation : selectList)
		{                  						       		
			fileInformation.setMarkedToBe(FileInformation.MarkType.DELETE);                						       			
			mQueuedItemChanges.add(fileInformation);
		}
		mLastUsedFileListFragment.mCurrentFolder.getFolderContent().resetSelected();
		updateButtons();
		processQueuedItemChannges();
	}
    
    /**
     * Any return from the preference screen schedules a rebuild in onResume, which re-reads list
     * counts, fonts and animation settings; a theme change needs a full restart because the theme
     * is set before the layout is inflated.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {    	
    	if( requestCode == PREFERENCE_ACTIVITY)
    	{    		
    		mRebuildFragmentsRequested = true;
    		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
        	if(mThemeSetToLight != settings.getBoolean("UseLightTheme", false))
        	{
        		//We have set the new theme   		
        		restartActivity();
        	}        	
    	}
    }
    
    /**
     * Finishes and relaunches this activity with its own intent, with transitions and animation
     * disabled.
     */
    void restartActivity(){
        Intent intent = getIntent(); 
        overridePendingTransition(0, 0);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        finish();
        overridePendingTransition(0, 0);
        startActivity(intent);    		
	}
    
    //Start the queued item changes while less than 5 update threads are running
    void processQueuedItemChannges(){
    	// Eight queued deletes with none running start five now; the other three start one at a
    	// time as each finishing task calls this again from onPostExecute. An item leaves the
    	// queue only after its task was started.
    	while( (mThreadsRunning.size() < 5) && mQueuedItemChanges.size() > 0 )
		{
			FileInformation fileInfo = mQueuedItemChanges.get(0);
			switch(fileInfo.getMarkedToBe())
			{
				case DELETE:
				case FILTER:
				case UNFILTER:
				case MOVE:
					try
					{
						startListUpdate(fileInfo);
						mQueuedItemChanges.remove(fileInfo);							
					} catch (RejectedExecutionException e) {
						// When the executor refuses the task, the item stays at the head of the
						// queue.
						Log.v(TAG,"Unable to start an additional thread");
					}						
					break;
				default:
			}
		}
    }
    
    /**
     * Unfiltering removes a filter only when one exists for exactly that path; filtering adds a
     * filter and switches filtering on. Each item is then marked and queued, the queue is
     * processed after each item and once more at the end, and the filters are saved.
     */
    void handleFilteringOfSelection(FileInformationList selection, boolean shouldBeFiltered)
    {
    	for(FileInformation fileInformation : selection )
    	{
    		int filterPos = mFilters.getFilter( fileInformation.getFullPath() );
    		if( shouldBeFiltered == false )
    		{
    			//Try to remove the item
    			if(filterPos >= 0)
    			{
    				mFilters.remove(filterPos);
    				Log.v(TAG,"Removed a item from the filter list: "+fileInformation.getFullPath());
    			}
    		}else{
				//Add the item to the filter list
				mFilters.add( new Filter(fileInformation.getFullPath(),true));
				Log.v(TAG,"Add a item to the filter list: "+fileInformation.getFullPath());    						
				mFilters.setAreActive(true);
    		}
    		fileInformation.setMarkedToBe(	shouldBeFiltered == true ? 
    										FileInformation.MarkType.FILTER : 
    										FileInformation.MarkType.UNFILTER);
    		mQueuedItemChanges.add(fileInformation);
    		processQueuedItemChannges();
    	}
    	mLastUsedFileListFragment.mCurrentFolder.getFolderContent().resetSelected();
    	updateButtons();   		    	
    	processQueuedItemChannges();
    	savePreferences();
    }
     
    
    /**
     * Click handler named by the layouts; each button's id is its action id.
     */
    public void onToolbarButtonClick(View view)
    {   	
    	onActionBarItemClicked( view.getId() );
    }
       
    /**
     * Tapping the current sort type reverses the direction, tapping another type switches to it.
     * With size descending, tapping size gives size ascending and tapping name gives name sorting.
     * The new setting is saved and every column re-sorted.
     */
    void updateSortMode(int ressourceID)
    {
    	if( ressourceID == R.id.actionbar_sort_count)
    	{
    		//Check if we have the same key, then reverse the sort direction 
    		if( mFiles.getSortType() == FileInformationList.SORT_TYPE_COUNT )
    		{
    			mFiles.toggleSortDirection();   					    		    			
    		}else{
    			mFiles.setSortType(FileInformationList.SORT_TYPE_COUNT);
    		}
    	}
    	if( ressourceID == R.id.actionbar_sort_name)
    	{
    		//Check if we have the same key, then reverse the sort direction    				    					    					
    		if( mFiles.getSortType() == FileInformationList.SORT_TYPE_NAME )
    		{
    			//Toggle the direction
    			mFiles.toggleSortDirection();   					    		    			
    		}else{
    			mFiles.setSortType(FileInformationList.SORT_TYPE_NAME);
    		}
    	}
    	if( ressourceID == R.id.actionbar_sort_size)
    	{
    		//Check if we have the same key, then reverse the sort direction    				    					    					
    		if( mFiles.getSortType() == FileInformationList.SORT_TYPE_SIZE )
    		{
    			//Toggle the direction
    			mFiles.toggleSortDirection();   					    		    			
    		}else{
    			mFiles.setSortType(FileInformationList.SORT_TYPE_SIZE);
    		}	    				    				    				    	
    	}
    	if( ressourceID == R.id.actionbar_sort_date)
    	{
    		//Check if we have the same key, then reverse the sort direction    				    					    					
    		if( mFiles.getSortType() == FileInformationList.SORT_TYPE_DATE )
    		{
    			//Toggle the direction
    			mFiles.toggleSortDirection();   					    		    			
    		}else{
    			mFiles.setSortType(FileInformationList.SORT_TYPE_DATE);
    		}	    				    				    				    	
    	}			    				    			    	
    	updateButtons();
    	savePreferences();
    	requestFragmentSorting();
    	updateFragementListInfo();
    }

    /**
     * Writes filters, sort, version code, launch count and column status bar setting with commit.
     * Filters are stored as a count plus Filter0 to FilterN-1; keys left from a longer earlier
     * list stay but are ignored, as loadPreferences reads only up to FilterCount. The key
     * TimesLauchned must stay spelled as loadPreferences reads it.
     */
    void savePreferences()
    {
    	//Save the filters
    	SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
    	SharedPreferences.Editor editor = settings.edit();
    	editor.putBoolean( "FiltersActive", mFilters.areActive() );
    	editor.putInt( "FilterCount", mFilters.size());
    	for(int i = 0;i<mFilters.size();i++){
    		editor.putString("Filter"+i, mFilters.get(i).getFilePath() );
    	}
    	//Save the sort type
    	editor.putInt("SortType",mFiles.getSortType());
    	//Save the sort direction        	
    	editor.putInt("SortDirection",mFiles.getSortDirection());
    	editor.putInt("CurrentVersionCode",mCurrentVersionCode);
    	editor.putInt("TimesLauchned",mTimesLaunched);
    	editor.putBoolean("ShowFolderLevelValues",mShowFolderLevelValues);
    	editor.commit();
    }
    
    /**
     * Stores the number of columns, each column's tag and the current partition path for onCreate
     * to restore, and marks the instance as saved so later configuration changes defer their
     * rebuild.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
    	Log.v(TAG,"onSaveInstanceState Start");
    	//Save the necessary present data    	
    	outState.putInt("FileListFragmentCount", mPresentFolderFragments.size());
    	for(int i = 0;i< mPresentFolderFragments.size();i++)
    	{
    		outState.putString("FileListFragment"+i,mPresentFolderFragments.get(i).getTag());
    	}
    	if( mApp.getCurrentPartition() != null )
    	{
        	outState.putString("CurrentPartitionPath",mApp.getCurrentPartition().getPath() );
    	}
        mExistingInstance = false;
    	super.onSaveInstanceState(outState);
    	Log.v(TAG,"onSaveInstanceState Start");
    }
    
    /**
     * Re-reads display preferences each time the activity returns: the row font size, 20 by
     * default when overridden and otherwise -1, and whether animations run. A pending rebuild
     * happens here; if the fragment manager refuses it with IllegalStateException the activity
     * finishes.
     */
    @Override    
    protected void onResume() {
    	Log.v(TAG,"onResume Start");
    	SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
    	if(settings.getBoolean("OverrideFontSize", false))
    	{
    		mListRowMainFontSize = settings.getInt("OverwrittenMainRowFontSize",20);
    	}else{
    		mListRowMainFontSize = -1;
    	}
    	mAnimationsEnabled = !settings.getBoolean("DisableFolderAnimations", false);
    	//Rebuild all fragments if requested, e.g. after returning from the preferences
    	if( mRebuildFragmentsRequested )
    	{
    		mRebuildFragmentsRequested = false;    		
    		try
    		{
    			if(mApp.getCurrentPartition() != null)
    			{
    				rebuildAllViewsAndFragments();
    			}
    		} catch(IllegalStateException ex) {
    			Log.e(TAG,"Error while triying to rebuild the fragments because of mRebuildFragmentsRequested!");
    			Log.e(TAG,ex.getMessage());
    			finish();
    		}
    	}
    	updateFragmentStatusBarVisibility();
    	mExistingInstance = true;
    	super.onResume();
    	Log.v(TAG,"onResume End");
    }
    
	/**
	 * Copies settings from the older private preference file StorageAnalyserPrefs into the default
	 * preferences, then clears the old file so the copy happens only once. Nothing happens when
	 * that file has no CurrentVersionCode.
	 */
	void migratePreferencesFromBuildPre18()
    {
    	//We have to migrate the local settings of the last build to the global settings
    	SharedPreferences legacySettings = getSharedPreferences("StorageAnalyserPrefs",MODE_PRIVATE);
    	int lastVersion = legacySettings.getInt("CurrentVersionCode", -1);
    	
    	if(lastVersion != -1)
    	{
        	Log.i(TAG,"Legacy settings found! Try to migrate them!");
    		//Load the filters
    		mCurrentVersionCode = lastVersion;
    		mFilters.setAreActive( legacySettings.getBoolean( "FiltersActive", false) );
        	int filterCount = legacySettings.getInt( "FilterCount", 0);
        	mFilters.clear();
        	for(int i=0;i<filterCount;i++){
        		mFilters.add(new Filter(legacySettings.getString("Filter"+i, ""),true));
        	}
    		mFiles.setSortType(legacySettings.getInt("SortType", FileInformationList.SORT_TYPE_SIZE));
    		mFiles.setSortDirection(legacySettings.getInt("SortDirection", FileInformationList.SORT_DIRECTION_DESCENDING));
    		// LastSeenTip is carried over as well, so tutorial tips already seen are not shown
    		// again.
    		int lastSeenTip = legacySettings.getInt("LastSeenTip", 0);
    		
    		SharedPreferences newSettings = PreferenceManager.getDefaultSharedPreferences(this);
        	SharedPreferences.Editor newEditor = newSettings.edit();
        	newEditor.putBoolean( "FiltersActive", mFilters.areActive() );
        	newEditor.putInt( "FilterCount", mFilters.size());
        	for(int i=0;i<mFilters.size();i++){
        		newEditor.putString("Filter"+i, mFilters.get(i).getFilePath() );
        	}    		
        	//Save the sort type
        	newEditor.putInt("SortType",mFiles.getSortType());
        	//Save the sort direction        	
        	newEditor.putInt("SortDirection",mFiles.getSortDirection());
        	//Set the last recognized version code
        	newEditor.putInt("CurrentVersionCode",mCurrentVersionCode);
        	newEditor.putInt("LastSeenTip",lastSeenTip);
        	newEditor.commit();
        	
        	//Now cleanup the old settings
        	legacySettings.edit().clear().commit();        	
    	}
    }
    
    /**
     * Loads filters, sort type and direction, launch count and column status bar setting.
     * CurrentVersionCode defaults to the field's current value, 0 on a new instance, so a missing
     * key triggers the migration, whose results are then read back from the default preferences.
     * Defaults are size sorting, descending, with filters off.
     */
    void loadPreferences()
    {
        //Load the filters
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
        mCurrentVersionCode = settings.getInt("CurrentVersionCode", mCurrentVersionCode );
        if( mCurrentVersionCode == 0 )
        {
        	//We have to migrate the local settings of the last build to the global settings
        	migratePreferencesFromBuildPre18();
        }
        mFilters.setAreActive(settings.getBoolean("FiltersActive", false));
        int filterCount = settings.getInt("FilterCount", 0);
        mFilters.clear();
        for(int i=0;i<filterCount;i++){
        	mFilters.add(new Filter(settings.getString("Filter"+i, ""),true));
        }
        mFiles.setSortType(settings.getInt("SortType", FileInformationList.SORT_TYPE_SIZE));
        mFiles.setSortDirection(settings.getInt("SortDirection", FileInformationList.SORT_DIRECTION_DESCENDING));
        mTimesLaunched = settings.getInt("TimesLauchned",1);
        mShowFolderLevelValues = settings.getBoolean("ShowFolderLevelValues", false);
    	
    }
    
    /**
     * Switches the tree to the current partition's root. While tasks still run, a separate thread
     * cancels them and waits, then posts MSG_THREAD_CLOSING_FINISHED so the handler calls this
     * method again on the UI thread. Tasks remove themselves in onPostExecute or onCancelled,
     * which run on the UI thread, so waiting there would never end. With no tasks the cache and
     * columns are cleared and a full update starts.
     */
    void clearFileListAndInitializeNewRoot(){
    	if(mThreadsRunning.size() != 0){
    		Log.v(TAG,"There are threads running we have to close ...");
			//Close all running threads!
			Thread updateThread = new Thread(new Runnable() {			
			@Override
			@SuppressLint("HandlerLeak")
			public void run() {
					cancelAllRunningThreads();					
					Message msg = new Message();
					msg.what = Main.MSG_THREAD_CLOSING_FINISHED;
					mDelayedUIHandler.sendMessage(msg);
				}
			});
			updateThread.start();
			Log.v(TAG,"close watcher runnable is launched!...");
    	}else{    	
    		//Remove all cached Files
        	mFiles.clear();      
        	System.gc();
        	//Remove all fragments/folder levels from gui
        	removeAllFileListFragments();
        	//Initialize the new root level with the new data
        	mFiles.initializeList(getApplicationContext(), mApp.getCurrentPartition().getPath());
        	openNewFolderLevel(mApp.getCurrentPartition().getPath());
		    //Initiate the initial update with the new data root
		    startListUpdate();
    	}
    }
    
    /**
     * Cancels a copy of the task list with interruption, then polls every 500 ms until all tasks
     * have removed themselves; it must run off the UI thread, where that removal happens.
     */
    void cancelAllRunningThreads(){   	    	
		// A copy, because each interrupted task removes itself from mThreadsRunning.
		for(UpdateInformationTask task : new ArrayList<UpdateInformationTask>(mThreadsRunning)){
			task.cancel(true);
		}
    	while(mThreadsRunning.size() != 0){
			try { 
				Thread.sleep(500);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
	    }
	}
    
    /**
     * Full update: the empty argument array makes doInBackground rescan the whole tree. The task
     * joins mThreadsRunning before execute, so the five-task limit and the closing wait already
     * count it.
     */
    void startListUpdate()
    {
       	mStatusBarProgressIndicator.setVisibility(View.VISIBLE);   	
    	UpdateInformationTask newThread = new UpdateInformationTask();
    	mThreadsRunning.add(newThread);
    	newThread.execute(new FileInformation[0] );
    }
       
    /**
     * Update for one item; its mark decides in doInBackground whether it is rescanned or removed.
     */
    void startListUpdate(FileInformation fileInformationToStart)
    {
       	mStatusBarProgressIndicator.setVisibility(View.VISIBLE);
    	UpdateInformationTask newThread = new UpdateInformationTask();
    	mThreadsRunning.add(newThread);
    	newThread.execute( fileInformationToStart );
    }
    
    /**
     * Adds a column for folderPath, tagged with that path and sharing mFiles. The root column is
     * not put on the back stack, deeper ones are, so the system back press pops them. The column
     * starts hidden and updateNumberOfVisibleFragments shows it with its animation; the parent
     * column then highlights the opened folder.
     */
    void openNewFolderLevel( String folderPath )
    {
    	FileListFragment newFragment = new FileListFragment();
		newFragment.setFileList(mFiles);
		mPresentFolderFragments.add( newFragment );
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		ft.add(R.id.fragmentContainer, newFragment, folderPath);					
		if( mPresentFolderFragments.size() > 1)
		{
			ft.addToBackStack(folderPath);    					
		}
		ft.hide(newFragment);
		ft.commit();
		// Runs the transaction at once so the new fragment has its view before the animation code
		// looks it up.
		getSupportFragmentManager().executePendingTransactions();
		updateNumberOfVisibleFragments(true);
		if( mPresentFolderFragments.size() > 1)
		{
			mPresentFolderFragments.get(mPresentFolderFragments.size()-2).setFolderPathToHightlight(folderPath);
		}
		if( !mShowFolderLevelValues )
		{
			mPresentFolderFragments.setAllFragmentStatusbarVisibility(View.VISIBLE);
		}else{
			newFragment.setStatusbarVisibility(View.VISIBLE);
		}
    }
    
    //Sort of all Fragments    			    			
    private void requestFragmentSorting()
    {
    	// Records when sorting was last requested, which onProgressUpdate uses to sort at most
    	// every 1.5 seconds.
    	mLastListSort = System.currentTimeMillis();
    	for(FileListFragment fileListFragment:mPresentFolderFragments)       	    		
    	{    			
    		fileListFragment.requestContentSorting();
    	}	
    }
    
    /**
     * Builds the slide or scale animation for one column after the level list has already changed,
     * forward for a push, backward for a pop. Its divider is hidden on the first visible column.
     * With animations disabled the empty set is returned after the divider is set.
     */
    AnimationSet createFragmentAnimation(FileListFragment fragment, boolean forward){
    	final Interpolator ANTICIPATE_OVERSHOOT_INTERPOLATOR = new AnticipateOvershootInterpolator(1.5f);
    	int animationDuration = getResources().getInteger(R.integer.config_fragmentSlideAnimTime); 
    	Log.v(TAG,"Fragment index: "+mPresentFolderFragments.indexOf( fragment ));
    	if( fragment.getCurrentFolder() != null)
    	{
    		Log.d(TAG,"Fragment folder: "+fragment.getCurrentFolder().getFullPath());
    	}
    	/*we only have to animate the fragemtns that are invisible OR will be put partly or fully from invisible to visible :-)*/
    	//Check if the fragment will be present after the animate op or not
    	boolean isNotVisible = (mPresentFolderFragments.indexOf(fragment) < mPresentFolderFragments.size() - mFragmentsAllowed) ? true : false;
    	//Will it be the first visible fragment?
    	int firstVisibleFragment = mPresentFolderFragments.size() - mFragmentsAllowed;
    	// With 3 levels and 2 allowed, the first visible index is 1, so index 0 is not visible;
    	// with fewer levels than allowed the index is clamped to 0.
    	if( firstVisibleFragment < 0 )
    	{
    		firstVisibleFragment = 0;
    	}
    	boolean isFirstVisibleFragment = (mPresentFolderFragments.indexOf(fragment) == firstVisibleFragment) ? true : false;
    	//Will it be the last visible fragment?
    	boolean isLastVisibleFragment = (mPresentFolderFragments.indexOf(fragment) == mPresentFolderFragments.size() - 1 ) ? true : false;    	
    	//Now how many fragments will be visible after the animation?
    	//Explanation if size 3 but fragments allowed 2 -> then the first visible of all fragments has the index 1
    	//if size is 2 but fragments allowed is 2 -> the first visible is the 0-index item
    	int fragmentsVisible = mPresentFolderFragments.size() - firstVisibleFragment;
    	Log.d(TAG,"FragmentsVisible after animation: "+fragmentsVisible);
    	boolean isVisbleFragmentNumberChanged = false;
    	// Forward compares size minus one, the count before the push, with the allowed count;
    	// backward compares the size after the pop. With 2 allowed, pushing the second level gives
    	// 1 < 2, so the visible count changes and the scale branch runs.
    	if(forward){
    		//We are going forward
    		isVisbleFragmentNumberChanged = (mPresentFolderFragments.size()-1) < mFragmentsAllowed ? true : false;
    		
    	}else{
    		//We are going backward
    		isVisbleFragmentNumberChanged = (mPresentFolderFragments.size()) < mFragmentsAllowed ? true : false;    		
    	}
    	    	    	    	    	    	    	
    	AnimationSet set = new AnimationSet(true);    		    		        
	    set.setInterpolator( ANTICIPATE_OVERSHOOT_INTERPOLATOR );
	    View divider = fragment.getView().findViewById(R.id.fragment_divider);
    	divider.setVisibility( isFirstVisibleFragment && !isNotVisible ? View.INVISIBLE : View.VISIBLE );
    	//If the animations are disabled we can stop here already
    	if( mAnimationsEnabled == false )
    	{
    		return set;
    	}
    	// lets animate the items that become visible from not-visible forward and the first visible one!
	    if(mPresentFolderFragments.indexOf(fragment) == -1)
	    {
	    	//The fragment is no longer in the list, let it slide out to the right
	    	TranslateAnimation translate = new TranslateAnimation(TranslateAnimation.RELATIVE_TO_SELF, 0, TranslateAnimation.RELATIVE_TO_SELF, 1.0f, TranslateAnimation.RELATIVE_TO_SELF, 0, TranslateAnimation.RELATIVE_TO_SELF, 0);
	    	translate.setDuration( animationDuration );
	    	set.addAnimation(translate);
	    }else if( isVisbleFragmentNumberChanged == false ){
        	//The number of visible fragments is NOT changed!
        	Log.d(TAG,"The number of visible fragments is NOT change!");
        	TranslateAnimation translate;
        	// With an unchanged visible count, a column leaving the view slides out to the left
        	// going forward and back in from the left going back; visible columns slide in from
        	// the right going forward and from the left going back.
        	if(isNotVisible){
        		Log.v(TAG,"TRANSLATE ANIMATION 1");
    			if(forward)
    			{
    				translate = new TranslateAnimation(TranslateAnimation.RELATIVE_TO_SELF, 0, TranslateAnimation.RELATIVE_TO_SELF, -1.0f, TranslateAnimation.RELATIVE_TO_SELF, 0, TranslateAnimation.RELATIVE_TO_SELF, 0);											    			
    			}else{
    				translate = new TranslateAnimation(TranslateAnimation.RELATIVE_TO_SELF, -1.0f, TranslateAnimation.RELATIVE_TO_SELF, 0, TranslateAnimation.RELATIVE_TO_SELF, -0, TranslateAnimation.RELATIVE_TO_SELF, 0);			    				
    			}
        	}else{
        		Log.v(TAG,"TRANSLATE ANIMATION 2");
    			if(forward)
    			{
    				translate = new TranslateAnimation(TranslateAnimation.RELATIVE_TO_SELF, 1.0f, TranslateAnimation.RELATIVE_TO_SELF, 0, TranslateAnimation.RELATIVE_TO_SELF, -0, TranslateAnimation.RELATIVE_TO_SELF, 0);											    			
    			}else{
    				translate = new TranslateAnimation(TranslateAnimation.RELATIVE_TO_SELF, -1.0f, TranslateAnimation.RELATIVE_TO_SELF, 0, TranslateAnimation.RELATIVE_TO_SELF, -0, TranslateAnimation.RELATIVE_TO_SELF, 0);			    				
    			}    			
        	}
        	translate.setDuration( animationDuration );
    		set.addAnimation(translate);
		}else{
			//The number of visible fragments is changed!
        	Log.d(TAG,"The number of visible fragments is change!");    				
			//Adjust scale also to zoom in or out depending on the number of fragments to be visible after the op
			int fragmentsBefore = fragmentsVisible;
			if(forward)
			{
				fragmentsBefore = (fragmentsBefore-1);
			}else{
				fragmentsBefore = (fragmentsBefore+1);
			}
			// Visible count 2 after a push means 1 before, so 100/1*2 = 200 and the column starts
			// at double width; 2 to 3 gives 150. Integer division rounds first: 3 to 4 gives 33*4
			// = 132, a start scale of 1.32, and 0 before gives 0.
			int scalePercent = fragmentsBefore <= 0 ? 0 : 100/fragmentsBefore*fragmentsVisible;
			float startingScale = scalePercent/100f;
			Log.v(TAG,"StartingScale: "+startingScale);
			ScaleAnimation scale;
			if(forward)
			{
				Log.v(TAG,"SCALE ANIMATION 1");
				scale = new ScaleAnimation(startingScale, 1f, 1f, 1.0f, TranslateAnimation.RELATIVE_TO_SELF, 0, TranslateAnimation.RELATIVE_TO_SELF, 0.5f );
			}else{
				Log.v(TAG,"SCALE ANIMATION 2");
				scale = new ScaleAnimation(startingScale, 1f, 1f, 1.0f, TranslateAnimation.RELATIVE_TO_SELF, 0, TranslateAnimation.RELATIVE_TO_SELF, 0.5f );
			}
			scale.setDuration(animationDuration);
			set.addAnimation(scale); 
			
	    	//Lets calculate the first step for the starting position of the animation
			TranslateAnimation translate;
			// The first visible column only scales, with its left edge fixed by the pivot at x =
			// 0.
			if(isFirstVisibleFragment){
				Log.v(TAG,"This is the first visible fragment!");
			}else if(isLastVisibleFragment && forward){
				// The new deepest column on a push enters from one full width to the right.
				Log.v(TAG,"This is the last visible fragment!");
				Log.v(TAG,"TRANSLATE ANIMATION 3");
				if(forward)
    			{
    				translate = new TranslateAnimation(TranslateAnimation.RELATIVE_TO_SELF, 1.0f, TranslateAnimation.RELATIVE_TO_SELF, 0, TranslateAnimation.RELATIVE_TO_SELF, 0, TranslateAnimation.RELATIVE_TO_SELF, 0);											    			
    			}else{
    				translate = new TranslateAnimation(TranslateAnimation.RELATIVE_TO_SELF, -1.0f, TranslateAnimation.RELATIVE_TO_SELF, 0, TranslateAnimation.RELATIVE_TO_SELF, -0, TranslateAnimation.RELATIVE_TO_SELF, 0);			    				
    			}    			
            	translate.setDuration( animationDuration );
        		set.addAnimation(translate);
			}else{
				Log.v(TAG,"TRANSLATE ANIMATION 4");
				//The starting point is the second or later fragemnts which are not the last ones
				//The distance to travel depends on the number of fragments visible before the animation
				float startingFloat = 1f/fragmentsBefore;
				Log.v(TAG,"StartingFloat: "+startingFloat);
				if(forward)
    			{
    				translate = new TranslateAnimation(TranslateAnimation.RELATIVE_TO_SELF, startingFloat, TranslateAnimation.RELATIVE_TO_SELF, 0, TranslateAnimation.RELATIVE_TO_SELF, 0, TranslateAnimation.RELATIVE_TO_SELF, 0);											    			
    			}else{
    				translate = new TranslateAnimation(TranslateAnimation.RELATIVE_TO_SELF, startingFloat*-1f, TranslateAnimation.RELATIVE_TO_SELF, 0, TranslateAnimation.RELATIVE_TO_SELF, -0, TranslateAnimation.RELATIVE_TO_SELF, 0);			    				
    			}
            	translate.setDuration( animationDuration );
        		set.addAnimation(translate);		    						    						
			}				    				
		}
	    return set;
    }

    /**
     * Shows the deepest mFragmentsAllowed columns and hides the rest in one transaction; with 4
     * levels and 2 allowed, indices 0 and 1 are hidden and 2 and 3 shown. A visible column that
     * now gets hidden animates only when moving forward; shown columns always get a fresh
     * animation. The back button appears when more than the root is open.
     */
    private void updateNumberOfVisibleFragments( Boolean forward ) 
    {
		//Show/Hide them    	
    	if(mPresentFolderFragments.size()>1)
    	{
    		mToolbarBackButton.setVisibility(View.VISIBLE);
    	}else{
    		mToolbarBackButton.setVisibility(View.GONE);
    	}
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
    	for(FileListFragment fileListFragment:mPresentFolderFragments)       	    		
    	{
    		if(mPresentFolderFragments.indexOf(fileListFragment) < (mPresentFolderFragments.size()-mFragmentsAllowed) )
			{
				//Hide all fragments that have no space
    			if(fileListFragment.getCurrentFolder() != null)
    			{
    				Log.d( TAG,"there is no room for the fragment: "+fileListFragment.getCurrentFolder().getName() );
    			}
				ft.hide(fileListFragment);
				//Are we a currently visible fragment?
				if(fileListFragment.isVisible() && forward)
				{										
					//Animate only if we go forward
					View v = fileListFragment.getView();
					if (v != null) {
					    v.clearAnimation();
					    v.startAnimation( createFragmentAnimation(fileListFragment, forward) );
					}							
				}
			}else{
				//Animate and show the fragments that have space
				View v = fileListFragment.getView();
				if (v != null) {
				    v.clearAnimation();
			        v.startAnimation( createFragmentAnimation(fileListFragment,forward) );
				}
				ft.show(fileListFragment);
			}
		}
		ft.commit();
	    getSupportFragmentManager().executePendingTransactions();			    			
	}
    
	/**
	 * Refreshes columns and the status bar. With items given, each column updates only those rows
	 * and the status bar is left alone; with none, columns refresh fully and the status bar shows
	 * the totals of the first entry of mFiles. The regular and filtered figures are disjoint: with
	 * filters on the filtered part is shown in brackets, with filters off both are added.
	 */
	private void updateFragementListInfo(FileInformation ... values) {
		for(FileListFragment fileListFragment:mPresentFolderFragments)
    	{
    		fileListFragment.updateListContent(values);    		
    		
    	}			
		//Show also the Statusbar stuff?
		if(values.length <= 0)
		{
			if(mFiles != null && mFiles.size() != 0)
			{							
				if(mFilters.areActive())
				{						
					mStatusBarFileCountAndSize.setText( 
							String.format(
									getResources().getString(R.string.fileSizeAndCount),
									ValueConverter.ConvertLongToIECbinaryPrefix(mFiles.get(0).getSize()),
									ValueConverter.FormatNumbers(mFiles.get(0).getCount())
									)
							);				 						
					mStatusBarFilteredCountAndSize.setText( "("+
							String.format(
									getResources().getString(R.string.fileSizeAndCount),
									ValueConverter.ConvertLongToIECbinaryPrefix(mFiles.get(0).getFilteredSize()),
									ValueConverter.FormatNumbers(mFiles.get(0).getFilteredCount())
									)+")"
							);
					if(mStatusBarFilteredCountAndSize.getVisibility() != View.VISIBLE)
					{
						mStatusBarFilteredCountAndSize.setVisibility(View.VISIBLE);
					}						
				}else{
					mStatusBarFileCountAndSize.setText( 
							String.format(
									getResources().getString(R.string.fileSizeAndCount),
									ValueConverter.ConvertLongToIECbinaryPrefix(mFiles.get(0).getSize()+mFiles.get(0).getFilteredSize()),
									ValueConverter.FormatNumbers(mFiles.get(0).getCount() + mFiles.get(0).getFilteredCount())
									)
							);
					if(mStatusBarFilteredCountAndSize.getVisibility() != View.GONE)
					{
						mStatusBarFilteredCountAndSize.setVisibility(View.GONE);
					}						
				}
				// Free space is the partition size in KiB times 1024 minus the bytes counted by
				// the scan. The bar works in MiB: an 8,388,608 KiB partition with 3 GiB counted
				// gives a maximum of 8192 and a progress of 3072.
				mStatusBarFreeSpace.setText(String.format(getString(R.string.sizeFree),ValueConverter.ConvertLongToIECbinaryPrefix( (mApp.getCurrentPartition().getSize()*1024) - (mFiles.get(0).getSize() + mFiles.get(0).getFilteredSize()))));
				//Calculate the data for the percentage indicator of the partition sizes
				mStatusBarPartitionSizeUsed.setMax( (int) (mApp.getCurrentPartition().getSize()/1024) );
				mStatusBarPartitionSizeUsed.setProgress( (int) ((mFiles.get(0).getSize()+mFiles.get(0).getFilteredSize())/1024/1024 ) );
			}
		}
	}
    
    /**
     * Back first clears an active selection, then closes the deepest column, and on the root level
     * asks for a second press within three seconds before leaving.
     */
    @Override
    public void onBackPressed(){
    	if( mLastUsedFileListFragment != null && mLastUsedFileListFragment.getCurrentFolder().getFolderContent().getSelectedCount() > 0 )
    	{
    		mLastUsedFileListFragment.getCurrentFolder().getFolderContent().resetSelected();
    		updateButtons();
    	}else if(mPresentFolderFragments.size() > 1){
			mLeaveAppOnNextBackPress = false;
			// The level list is shortened before the visibility update, so the backward animations
			// are computed for the new size; super.onBackPressed then pops the back stack entry
			// added when the level was opened.
			removeLatestFragment();
	    	updateNumberOfVisibleFragments( false );
	    	updateButtons();
			updateFragementListInfo();
			if( !mShowFolderLevelValues )
			{
				mPresentFolderFragments.setAllFragmentStatusbarVisibility(View.VISIBLE);
			}    		
    		super.onBackPressed();			
		}else{
			if(mLeaveAppOnNextBackPress)
			{
				super.onBackPressed();			
			}else{				
				mLeaveAppOnNextBackPress = true;				
				new CountDownTimer(3*1000,3*1000){
					@Override
					public void onTick(long millisUntilFinished) {		
					}
					@Override
					public void onFinish() {				
						mLeaveAppOnNextBackPress = false;
					}        	    	
				}.start();
				Toast leaveAppToast = new Toast(this);
				View toastView = getLayoutInflater().inflate(R.layout.toast_leave_app,null);
				leaveAppToast.setView(toastView);
				leaveAppToast.setDuration(Toast.LENGTH_SHORT);
				leaveAppToast.show();				
			}
		}
    }
    
	/**
	 * Removes the deepest column, dropping mLastUsedFileListFragment if it pointed there, and lets
	 * the column slide out if it was visible. The new deepest column then loses the highlight of
	 * the closed folder and redraws its rows.
	 */
	void removeLatestFragment()
	{
		if( mPresentFolderFragments.size() > 0 )
		{
			FileListFragment fragmentToRemove = mPresentFolderFragments.get(mPresentFolderFragments.size()-1);
			FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
			if( fragmentToRemove == mLastUsedFileListFragment )
			{
				mLastUsedFileListFragment = null;
			}
        	ft.remove(fragmentToRemove);
			ft.commit();
			mPresentFolderFragments.remove(mPresentFolderFragments.size()-1);	
			//Are we a currently visible fragment?
			if(fragmentToRemove.isVisible())
			{										
				View v = fragmentToRemove.getView();
				if (v != null) {
				    v.clearAnimation();
				    v.startAnimation( createFragmentAnimation(fragmentToRemove,false) );
				}							
			}		
		}
		try{
			mPresentFolderFragments.get(mPresentFolderFragments.size()-1).getCurrentFolder().getFolderContent().resetHighlighted();
			mPresentFolderFragments.get(mPresentFolderFragments.size()-1).setFolderPathToHightlight(null);
			mPresentFolderFragments.get(mPresentFolderFragments.size()-1).updateListContent();
		}catch(NullPointerException | IndexOutOfBoundsException ex)
		{
			//No fragment or folder content left to reset
		}
	}
	
	/**
	 * Applies mShowFolderLevelValues to the status bar of every column.
	 */
	void updateFragmentStatusBarVisibility()
	{
		if(mShowFolderLevelValues)
		{
			mPresentFolderFragments.setAllFragmentStatusbarVisibility(View.VISIBLE);
		}else{
			mPresentFolderFragments.setAllFragmentStatusbarVisibility(View.GONE);
		}    			    			
	}
	
	/**
	 * Click handler named by the layout; it toggles the per-column totals.
	 */
	public void onStatusbarClicked(View view) {
		mShowFolderLevelValues = !mShowFolderLevelValues;							    			
		updateFragmentStatusBarVisibility();
	}
	
	/**
	 * Starts selection mode on a column. Items below the android secure folder are ignored while
	 * that folder is not empty; errors in that check are logged and the press proceeds. A press in
	 * another column clears all selections first. The context popup then opens through
	 * mDelayedUIHandler, as the toolbar or bottom bar action that fits the layout, after
	 * updateButtons has shown the context buttons.
	 */
	@Override
	public void onFragmentListItemLongClicked(FileListFragment fragment, FileInformation longClickedItem) {
		//Dont give a change to play with android secure folder clicks
		try
		{
			if(!mApp.getAndroidSecureFolder().isEmpty() && longClickedItem.getFullPath().startsWith(mApp.getAndroidSecureFolder().getPath() ))
			{
				Log.v(TAG,"onFragmentListItemLongClicked: Leave! Because AndroidSecureFolder is empty or the clicked item was below AndroidSecureFolder.");
				return;
			}					
		} catch(Exception ex) {
			Log.e(TAG,"onFragmentListItemLongClicked: Error while trying to check .android_secure");
			ex.printStackTrace();
		}
		try
		{							
			if(mLastUsedFileListFragment != null && mLastUsedFileListFragment != fragment )
			{
				Log.v(TAG,"onFragmentListItemLongClicked: clicked fragment is a different one reset all selections");
				mPresentFolderFragments.resetAllFragmentMultiSelection();

			}
		} catch(Exception ex) {
			Log.e(TAG,"onFragmentListItemLongClicked: Error while resetting the current selection.");
			ex.printStackTrace();
		}
		mLastUsedFileListFragment = fragment;
		longClickedItem.setSelected(true);
		updateButtons();
		Message msg = new Message();
		msg.what = Main.MSG_UI_ACTION_CLICKED;
		Bundle b = new Bundle();
		b.putInt("action",mBottomBarPresent == true ? R.id.bottombar_context_choose : R.id.actionbar_context_choose);
		msg.setData(b);
		mDelayedUIHandler.sendMessage(msg);
	}

	/**
	 * Handles taps on parts of a list row. The related item and column are read from the tapped
	 * view's tags, or from the row's text view when the view has none. The checkbox toggles
	 * selection, the image starts selection or toggles it, and the text opens app details, toggles
	 * selection, warns on mount points, opens files or opens folders as a new column.
	 */
	public void onFragmentListItemClicked(View view){		
		FileInformation clickedFile = (FileInformation) view.getTag(R.id.related_fileinformation);		
		if(clickedFile == null)
		{
			clickedFile = (FileInformation) ((View)view.getParent()).findViewById(R.id.rowTextContent).getTag(R.id.related_fileinformation);			
		}
		FileListFragment clickedFragment = (FileListFragment) view.getTag(R.id.related_fragment);
		if(clickedFragment == null)
		{
			clickedFragment = (FileListFragment) ((View)view.getParent()).findViewById(R.id.rowTextContent).getTag(R.id.related_fragment);			
		}
		switch(view.getId()){
			case R.id.selectedCheckBox:
				clickedFile.setSelected(!clickedFile.isSelected());
				updateButtons();
				break;
			case R.id.rowImage:
				if( mLastUsedFileListFragment == null || mLastUsedFileListFragment.getCurrentFolder().getFolderContent().getSelectedCount() == 0 )
				{
					onFragmentListItemLongClicked(clickedFragment, clickedFile);
				}else{
					clickedFile.setSelected(!clickedFile.isSelected());
					updateButtons();					
				}
				break;					
			case R.id.rowTextContent:
				// Items directly inside the android secure folder open app details, which needs
				// the item's parent and application info to be set.
				if(clickedFile.getParent().getFullPath().contentEquals( mApp.getAndroidSecureFolder().getPath() ))
				{	
					mApp.getAndroidSecureFolder().showInstalledAppDetails(getBaseContext() , clickedFile.getApplicationInfo().packageName);
				}else{					
					try
					{
						// In selection mode a tap on the text toggles the item, except inside a
						// non-empty android secure folder, where the tap is ignored.
						if( clickedFile.isMountPoint() == false && mLastUsedFileListFragment.getCurrentFolder().getFolderContent().getSelectedCount() != 0)
						{
							//Dont give a change to play with android secure folder clicks
							if(clickedFile.getFullPath().startsWith(mApp.getAndroidSecureFolder().getPath()))
							{
								if(!mApp.getAndroidSecureFolder().isEmpty())
								{
									return;	
								}								
							}
							clickedFile.setSelected(!clickedFile.isSelected());
							updateButtons();
							return;
						}
					}catch(NullPointerException e){
						//Nothing to do here. This will happen if the mLastUsedFileListFragment is not ready (No items loaded or no selection started)
					}
					// Mount points are not opened: unless a selection is active, a warning shows
					// for five seconds and then the partition chooser opens.
					if(clickedFile.isMountPoint()){
						try
						{
							//Dont give a change if mLastUsedFileListFragment is not ready (No items loaded or no selection started)
							if(mLastUsedFileListFragment.getCurrentFolder().getFolderContent().getSelectedCount() != 0)
							{
								return;	
							}
						}catch(NullPointerException e){
							//Nothing to do here. This will happen if the mLastUsedFileListFragment is not ready (No items loaded or no selection started)
						}
						View layout = getLayoutInflater().inflate(R.layout.toast_mountpoint_warning,null);
					    final Toast mountPointWarning = new Toast(this);
					    mountPointWarning.setDuration( Toast.LENGTH_SHORT );
					    mountPointWarning.setView(layout);
					    new CountDownTimer(5*1000,1000){
							@Override
							public void onTick(long millisUntilFinished)
							{
								mountPointWarning.show();
							}
							@Override
							public void onFinish(){			
								Message msg = new Message();
								msg.what = Main.MSG_UI_ACTION_CLICKED;
								Bundle b = new Bundle();
								b.putInt("action",mBottomBarPresent == true ? R.id.bottombar_partition_choose : R.id.actionbar_partition_choose);
								msg.setData(b);
								mDelayedUIHandler.sendMessage(msg);
							}
					    }.start();								    
						return;
					}
					
					if( clickedFile.isDirectory() == false )
					{
							Intent intent = new Intent();
							intent.setAction(Intent.ACTION_VIEW);
							try {
								// The MIME type is taken from the file; a failure to read it or a
								// missing viewer is only logged.
								String type = FileUtil.getMimeType(new File(clickedFile.getFullPath()));					                
								intent.setDataAndType(Uri.fromFile(new File(clickedFile.getFullPath())), type);	
								intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
								startActivity(Intent.createChooser(intent, clickedFile.getName()));
							} catch (IOException e) {				
								e.printStackTrace();
							}catch(ActivityNotFoundException e){ 						
								e.printStackTrace();
							}
					}else{						
							//Close all fragments with higher order
							mPresentFolderFragments.closeFragmentsLowerThan(clickedFragment.getCurrentFolder().getFullPath());
				        	// Columns deeper than the tapped one close first, so opening a folder
				        	// in a middle column replaces everything to its right.
				        	openNewFolderLevel( clickedFile.getFullPath() ); 
				        	updateFragementListInfo();
				        	mPresentFolderFragments.resetAllFragmentMultiSelection();
					    	updateButtons();
					}
				}
				break;
			default:
		}
	}
	
	/**
	 * Level list as an inner class, so its helpers reach the activity's fragment manager and
	 * column removal.
	 */
	public class FileFragmentList extends ArrayList<FileListFragment> {		
		/**
		 * Removes columns from the end until the one tagged parentPath is last. With levels A, B,
		 * C, D and B tagged parentPath, index 1 gives a target size of 2, so D and C are removed.
		 * If no fragment has that tag, indexOf yields -1 and all levels are removed.
		 */
		void closeFragmentsLowerThan(String parentPath)		  
		{  	
			//Remove the latest fragment while there are fragments below the one tagged with the parent path
			while( this.size() > this.indexOf(getSupportFragmentManager().findFragmentByTag( parentPath ))+1 )
		  	{
			    removeLatestFragment();
		    	getSupportFragmentManager().popBackStack();
		  	}
		 } 
	    /**
	     * Iterates over a clone because onBackPressed shrinks the list; it presses back once per
	     * column whose tag starts with tagName.
	     */
	    void closeFragentsBeginningWith( String tagName )
	    {
	    	FileFragmentList stableList = ((FileFragmentList) this.clone());
	    	for(FileListFragment fileListFragment : stableList)
	    	{
	    		if(fileListFragment.getTag().startsWith(tagName))
	    		{
	    			//Close the fragmetns that have this
	    			onBackPressed();
	    		}
	    	}    		    		
	    }
	    /**
	     * Resets every column to the given root list.
	     */
	    void resetAllFragments()
	    {
	    	for(FileListFragment fileListFragment:this)
	    	{
	    		fileListFragment.resetFragment(mFiles);
	    	}
	    }
    	/**
    	 * Presses back once for each column that existed when it started.
    	 */
    	void closeAllFragments()
    	{	    	
	    	FileFragmentList stableList = ((FileFragmentList) this.clone());
	    	for(int i = 0;i<stableList.size();i++)
	    	{			    		    			
    			//Close all fragments!
    			onBackPressed();
	    	}    	 	
	    }
	    void setAllFragmentStatusbarVisibility(int visibility)
	    {
	    	for(FileListFragment fileListFragment:this)
	    	{
	    		fileListFragment.setStatusbarVisibility(visibility);
	    	}    		    		
	    }
	    /**
	     * Columns without a current folder throw NullPointerException here and are skipped.
	     */
	    void resetAllFragmentMultiSelection()
	    {
	    	for(FileListFragment fileListFragment:this)
         	{            		
	    		try
	    		{
	    			fileListFragment.mCurrentFolder.getFolderContent().resetSelected();
	    			fileListFragment.setMultiSelectionVisible(false);
	    		}catch (NullPointerException ex){	    			
	    		}
         	}
		}
	    /**
	     * Linear search by tag; null when no column matches.
	     */
	    FileListFragment getFragmentByTag(String tag)
	    {
	    	for(FileListFragment fileListFragment:this){
	    		if( fileListFragment.getTag().contentEquals(tag))
	    		{
	    			return fileListFragment;
	    		}
	    	}
	    	return null;
	    }
	}
	
	/**
	 * Background task that fills or changes mFiles. Without arguments it rescans everything; with
	 * one item it rescans or removes that item depending on its mark. The list code reports each
	 * processed item through requestUpdate, and every task removes itself from mThreadsRunning
	 * when it ends.
	 */
	public class UpdateInformationTask extends AsyncTask<FileInformation, FileInformation, Boolean> {	
		/**
		 * Built and shown at most once per task, the first time memory runs low.
		 */
		AlertDialog.Builder mOutOfMemoryWarning = null;
		long mStartedAt;
		
		/**
		 * publishProgress is protected, so this public wrapper lets the list code report progress
		 * to the UI thread.
		 */
		public void requestUpdate( FileInformation progess ){	    	
			publishProgress(progess);
		}
		
		@Override
	    protected void onPreExecute() {
	 		Log.v(TAG,mThreadsRunning.size() + " Threads currently running.");
	 		mStartedAt = SystemClock.elapsedRealtime();
	 		// Keeps the screen on while reading; onPostExecute clears the flag.
	 		mContext.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	    	super.onPreExecute();
	    }
	    
	     @Override
	   protected Boolean doInBackground(FileInformation... args) {	      		      
	    	 //Update the installed APKs
	    	 mApp.updateInstalledAppList();
	    	 
	    	 try{
	    	 // By receiving no data the passed filearray will be updated completely
	    	 	if( args.length <= 0 )
	    	 	{	    	 		
	    	 		//Sleep 0.5 seconds before the update	    	 		
	    	 		try {
						// The installed app list was refreshed on this thread just before. A full
						// rescan waits half a second first; an interrupt from cancel(true) removes
						// the task from mThreadsRunning right away.
						Thread.sleep(500);
					} catch (InterruptedException e) {
						mThreadsRunning.remove(this);
						e.printStackTrace();
					}
	    	 		mFiles.updateInformation( this );
	    	 	}else{
	    	 		//A more specific fileinformation object has to be updated only
	    	 		switch(args[0].getMarkedToBe())
	    	 		{
						// Delete and move both remove the item from its old place; filter,
						// unfilter and any other mark rescan it.
						case DELETE:    			    			    		 			
						case MOVE:    			    			    		 							
			     				mFiles.deleteInformation(args[0], this);
			     				break;
			     			default:    			    			    		
			     				mFiles.updateInformation(args[0], this);
	    	 		}
	    	 	}		    
	    	 }catch(OutOfMemoryError e){
					Log.e(TAG,"We're out of Memory!");
    				// Running out of memory cancels the task, so onCancelled performs the usual
    				// cleanup.
    				cancel(true);
    				System.gc();
	    	 }
	    	 // The result is always true; a cancelled task reaches its cleanup through onCancelled
	    	 // instead.
	    	 return true;
	   }
	     
		@Override
		protected void onCancelled() {
			super.onCancelled();
			// Forwards to onPostExecute so cancelled and finished tasks share the same cleanup.
			onPostExecute(false);
		}
	     
		@Override
	    protected void onPostExecute(Boolean result) {
	    	// Logs the elapsed time, clears the keep screen on flag, re-sorts and refreshes every
	    	// column, hides the spinner, then leaves mThreadsRunning and uses the freed slot for
	    	// queued changes.
	    	Log.i(TAG, String.format("FINISHED data collection in %f seconds", (SystemClock.elapsedRealtime() - mStartedAt)/1000f));
	    	mContext.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    	 	requestFragmentSorting();
    	 	updateFragementListInfo();
    	 	mStatusBarProgressIndicator.setVisibility(View.GONE);
	    	mThreadsRunning.remove( this );
			Log.v(TAG,"Thread ended: "+mThreadsRunning.size() + " Threads currently running."); 
		 	processQueuedItemChannges();
	    }
	   
	     
	    @Override
	    protected void onProgressUpdate(FileInformation... values) {
	    	if( values.length > 0)
	    	{	 
	    		FileInformation receivedFileInfo = values[0];
	    		// Items without a parent only trigger the throttled refresh below.
	    		if(receivedFileInfo != null && receivedFileInfo.getParent() != null)
	    		{	    			
		    		//Catch and handle here the out of memory
			    	Double heapUsedPercent = 100D/Runtime.getRuntime().maxMemory() * (Runtime.getRuntime().totalMemory());
			    	if( heapUsedPercent > 85d ){
		    			//Lets stop the loop
		    			if( receivedFileInfo.getMarkedToBe() == FileInformation.MarkType.NONE)
		    			{
		    				//Only stop while reading files, not for queued item changes
					    	Log.e(TAG,"Memory Used in Percent: "+heapUsedPercent+"%");
							Log.e(TAG,"We will stop reading files now!");
							Log.e(TAG,( mFiles.get(0).getCount()+mFiles.get(0).getFilteredCount() )+" have been collected so far!");
			    			// Stopping shows what was gathered by count, descending: the sort
			    			// action may toggle the direction, which the explicit descending
			    			// setting then overrides. Filters are switched off by setting them
			    			// active and letting the filter action toggle them.
			    			cancel(true);
			    			System.gc();
			    			//Show what we already gathered sorted by count
			    			onActionBarItemClicked(R.id.actionbar_sort_count);
			    			mFiles.setSortDirection(FileInformationList.SORT_DIRECTION_DESCENDING);
			    			//We have to disable the filters
			    			if( mFilters.areActive()){
			    				mFilters.setAreActive(true);
				    			onActionBarItemClicked(R.id.actionbar_filter);		    			
			    			}
			    			if(mOutOfMemoryWarning == null)
			    			{
				    			mOutOfMemoryWarning = new AlertDialog.Builder(mContext);
				    			String message = getString( R.string.warningOutOfMemory );
				    			message = String.format(message,(mFiles.get(0).getCount()+mFiles.get(0).getFilteredCount()),(Runtime.getRuntime().maxMemory()/1024/1024),heapUsedPercent);
				    			mOutOfMemoryWarning.setMessage(message);
				    			mOutOfMemoryWarning.setPositiveButton(R.string.ok, null);
				    			mOutOfMemoryWarning.setTitle(R.string.warningOutOfMemoryTitle);
				    			mOutOfMemoryWarning.show();
			    			}
		    			}		    			
	    			}
			    	// Deleted items get their row refreshed, then are removed from the parent
			    	// folder's content here on the UI thread.
			    	if( receivedFileInfo.getMarkedToBe() == FileInformation.MarkType.DELETE )
			    	{
			    		updateFragementListInfo(values[0]);
			    		//Remove the deleted item, becuase this is the echo
			    		if(receivedFileInfo.getParent().getFolderContent() != null)
			    		{			    		
			    			receivedFileInfo.getParent().getFolderContent().remove(receivedFileInfo);
			       		}
			       	}else{
		    			//A specific file changed row only
		    			updateFragementListInfo(values[0]);	    			    				    			
			    	}   
	    		}
	    	}
	    	//Update the UI at most every half second
	    	if( System.currentTimeMillis() > mLastUiUpdate+500 )
	    	{
	    		//Sort the lists at most every 1.5 seconds
	    		if( System.currentTimeMillis() > mLastListSort+1500 )
	    		{
	    			requestFragmentSorting();
	    		}
	    		
	    		// All tasks share these timestamps, so several tasks together still refresh at
	    		// most every half second.
	    		mLastUiUpdate = System.currentTimeMillis();
	    		updateFragementListInfo();
	    		if(mStatusBarProgressIndicator.getVisibility() != View.VISIBLE)
	    		{
	    			mStatusBarProgressIndicator.setVisibility(View.VISIBLE);
	    		}	    		
	    	}	    	
	    }
	}
	
	/**
	 * Shows the version history page; dismissing it saves the preferences, which stores the new
	 * mCurrentVersionCode so the history appears once per version, then shows the contribute page,
	 * whose dismissal leads to the tutorial.
	 */
	void showVersionHistory()
	{
		WebViewDialog historyDialog = new WebViewDialog(this, "version_history", R.string.warningVersionHistoryTitle);	    	
		mShownWebViewDialog = historyDialog;		
	   	historyDialog.setOnDismissListener( new DialogInterface.OnDismissListener() {			
			@Override
			public void onDismiss(DialogInterface dialog) {	
				Log.d(TAG,"Set the known version code to: "+mCurrentVersionCode);
				savePreferences();
				showContributeMessage();
				
			}
		});
		historyDialog.show();
	}

	void showContributeMessage()
	{
		WebViewDialog contributeDialog = new WebViewDialog(this, "development_contribute", R.string.warningContribute);	    	
		mShownWebViewDialog = contributeDialog;
	    contributeDialog.setOnDismissListener( new DialogInterface.OnDismissListener() {			
			@Override
			public void onDismiss(DialogInterface dialog) {	
				mShownWebViewDialog = null;
				showTutorialDialogIfNeeded();
			}
		});
	    contributeDialog.show();
	}
	
	/**
	 * Reads the installed version code; -1 marks a failed lookup and skips both dialogs. A code
	 * different from the stored one starts the version history chain and counts as a start-up
	 * popup; an unchanged code goes straight to the tutorial.
	 */
	void showVersionHistoryIfNeeded()
	{	    	    		    
    	//Get the current version code
		int lastKnownVersionCode = mCurrentVersionCode;		
		PackageInfo pi;
		mCurrentVersionCode = -1;
		try {
			pi = getPackageManager().getPackageInfo( getPackageName(), PackageManager.GET_META_DATA);
	    	mCurrentVersionCode = pi.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			Log.e(TAG,"Unable to read the package bersion code!");
			Log.e(TAG,e.getMessage());
		}
		if( mCurrentVersionCode != -1 )
		{		    
	    	Log.d(TAG,"Version "+String.valueOf( mCurrentVersionCode )+" has been started!");
	    	Log.d(TAG,"The last known version code was: "+lastKnownVersionCode );    	
		    if( mCurrentVersionCode != lastKnownVersionCode )
		    {
		    	mStartDidShowAPopUp = true;
		    	showVersionHistory();	    	
		    }else{
		    	//Show Tipps only after version history is gone .
		    	showTutorialDialogIfNeeded();
		    }
		}
	}
	
	/**
	 * Asks for a store review when the launch count plus one is a multiple of three and the dialog
	 * was never dismissed for good. A stored count of 4 becomes 5 at start, and 5 plus 1 is 6, so
	 * that start asks. The dialog style follows the theme preference.
	 */
	void showPlayStoreCommentQuestionDialog()
	{	
    	SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
    	Log.v(TAG, String.format("showPlayStoreCommentQuestionDialog: This is the %d start!", mTimesLaunched));
		if( (mTimesLaunched+1) % 3 == 0 && 
				settings.getBoolean("PlayStoreCommentWasDismissed", false) == false  ){
        	Log.v(TAG,"showPlayStoreCommentQuestionDialog: Trying to show the dialog.");
        	
        	mThemeSetToLight = settings.getBoolean("UseLightTheme", false);
        	CommentAtPlayStoreDialog pleaseComment = new CommentAtPlayStoreDialog(mContext, 
        			mThemeSetToLight == false  ? 
        			R.style.DialogICSBackgroundDark : 
        			R.style.DialogICSBackgroundLight );    		
        	pleaseComment.show();
        	mStartDidShowAPopUp = true;
		}		
	}
	
	/**
	 * Shows the next tutorial tip while the last seen tip is below TutorialDialog.TIP_COUNT, and
	 * counts it as a start-up popup.
	 */
	void showTutorialDialogIfNeeded()
	{
		TutorialDialog tutorialDialog = new TutorialDialog(this);
		// Tips are shown until the last seen tip reaches TIP_COUNT.
		if( tutorialDialog.getLastSeenTip() < TutorialDialog.TIP_COUNT ){
			tutorialDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {				
				@Override
				public void onDismiss(DialogInterface dialog) { 
					
				}
			});
			mStartDidShowAPopUp = true;
			tutorialDialog.show();
		}
	}
	
	/**
	 * Compares the running package name with a name joined from the string parts, and the SHA1 hex
	 * of both names with a digest joined from the digest parts in a fixed order; all three must
	 * match. Otherwise a dialog that cannot be cancelled is shown and its button finishes the
	 * activity.
	 */
	private boolean validity_check() 
    { 		
		boolean isValid = false;
		String packagePart1 = "ageanal";
		String packagePart2 = "com";
		String packagePart3 = "t.stor";
		String packagePart4 = "lokmen";
		String packagePart5 = ".leve";
		String packagePart6 = "yser";		
		String developer_email = "developer@mail.example";
		String digestPart1 = "4bb3aba398";
		String digestPart2 = "e4029a59b0";
		String digestPart3 = "b21cfe8766"; 
		String digestPart4 = "e43cdddacb";
	    String validdigest; 
	    String myPackageName1; 
	    String myPackageName2; 
	    String mypn1_checksum; 
	    String mypn2_checksum; 
	    validdigest=digestPart4+digestPart1+digestPart3+digestPart2;
	    myPackageName1 = getPackageName();
	    
	    myPackageName2 = packagePart2+packagePart5+packagePart4+packagePart3+packagePart1+packagePart6;
	    mypn1_checksum = calculate_string_checksum(myPackageName1, "SHA1");	    
	    mypn2_checksum = calculate_string_checksum(myPackageName2, "SHA1");
	    
	    if(myPackageName1.equals(myPackageName2) && 
	                    mypn1_checksum.equals(mypn2_checksum) && 
	                    mypn1_checksum.equals(validdigest))
	    {
	    	isValid = true;
	    }else{
		    AlertDialog.Builder alert = new AlertDialog.Builder(this);
		    alert.setTitle("*** Warning ***");
		    alert.setCancelable(false);
		    alert.setMessage("It appears that this app has been tampered with and is not genuine.\n\nPlease contact me, the developer, at\n\n"+developer_email+"\n\nfor additional information.");		    
		    alert.setPositiveButton("Close", new DialogInterface.OnClickListener() { 
		           public void onClick(DialogInterface dialog, int whichButton) { 
		        	   finish();	        	    
		        } 
		    }); 		    
		    alert.show();	     
	    }
	    return isValid;
    } 	
	
    /**
     * Returns the lowercase hex digest of the string's bytes, or an error text when the algorithm
     * is unknown; that text contains characters hex never has, so it cannot equal a digest.
     */
    protected String calculate_string_checksum(String source_string, String algorithm){ 				    				
		StringBuffer sb = new StringBuffer(""); 
		MessageDigest md; 
		try{ 
			md = MessageDigest.getInstance(algorithm); 
		}catch( NoSuchAlgorithmException e ){ 
			return "error: init MessageDigest (" + e + "); unknown digest type (" + algorithm + ")"; 
		} 
		md.update(source_string.getBytes(), 0, source_string.length()); 
		byte[] mdbytes = md.digest(); 
		// Convert the byte to hex format
		for (int i = 0; i < mdbytes.length; i++) { 
			// Adding 0x100 forces three hex digits and substring(1) keeps the last two, preserving
			// leading zeros: byte 0x0a gives 266, "10a", then "0a".
			sb.append(Integer.toString((mdbytes[i] & 0xff) + 0x100, 16).substring(1)); 
		} 
		return sb.toString(); 
	} 
	
    /**
     * Opens the system chooser for a plain text message with the given subject and body.
     */
    public void share(String title, String subject, String text ){
    	Intent i = new Intent(Intent.ACTION_SEND);
    	i.setType("text/plain");
    	i.putExtra(Intent.EXTRA_SUBJECT,subject);
    	i.putExtra(Intent.EXTRA_TEXT, text);
    	startActivity(Intent.createChooser(i,title));
    }

	/**
	 * Accessors for the shared tree; setFiles only replaces the reference held here.
	 */
	public FileInformationList getFiles() {
		return mFiles;
	}
	
	public void setFiles(FileInformationList files) {
		this.mFiles = files;
	}
	
	public boolean getShowFolderLevelValues(){
		return mShowFolderLevelValues;
	}
	
	public void setShowFolderLevelValues(boolean showFolderLevelValues) {
		this.mShowFolderLevelValues = showFolderLevelValues;
	}
	
	/**
	 * -1 means rows keep their default font size.
	 */
	public int getListRowMainFontSize(){
		return mListRowMainFontSize;
	}
}
