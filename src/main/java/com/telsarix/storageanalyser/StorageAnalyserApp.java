/*
 * Holds app-wide state for the storage analyser: a Busybox wrapper with its partition list, the
 * partition currently chosen, the installed-app list, the external data and obb folder paths, and
 * a flag marking changed content. setUiContext must run first, because it builds the Busybox
 * wrapper, package manager, secure-folder helper and folder paths that the other methods read.
 * prepareBusyBoxProcess opens or closes a root process to suit the current partition, and
 * triggerMediaScanner asks for a rescan of every partition and then clears the modified flag.
 */
package com.telsarix.storageanalyser;

import android.annotation.SuppressLint;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.util.Log;

import com.telsarix.storageanalyser.utils.AndroidSecureFolder;
import com.telsarix.storageanalyser.utils.Busybox;

import java.io.File;
import java.util.List;

public class StorageAnalyserApp extends Application{
	static String TAG = "StorageAnalyser.StorageAnalyserApp";
	PackageManager mPM;
	Context mContext;
	List<ApplicationInfo> mInstalledApps;
	Busybox mBusyBoxWrapper;
	AndroidSecureFolder mAndroidSecureFolder = null;
	Busybox.PartitionInfo mCurrentPartition;
	Boolean mContentModified = false;
	MediaScannerConnection mMediaScanner;
	String mExternalDataFolder;
	String mExternalObbFolder;
	
	public Busybox getBusyBoxWrapper(){ return mBusyBoxWrapper; };
	/**
	 * Order matters: the wrapper must exist before updatePartitionList calls it, and mContext must
	 * be set before the folder lookups use it.
	 */
	public void setUiContext(Context context){
		mContext = context;
		mBusyBoxWrapper = new Busybox(getBaseContext());
		updatePartitionList();	
		mPM = mContext.getPackageManager();
		mAndroidSecureFolder = new AndroidSecureFolder(context);
		updateExternalDataDir();
		updateExternalObbDir();
		
		// Deletes the WebView database files if present; any failure here is ignored so setup
		// still completes.
		try{
			File delFile = new File(mContext.getDatabasePath("webview.db").getAbsolutePath());
			if(delFile.exists()) delFile.delete();
			delFile = new File(mContext.getDatabasePath("webviewCache.db").getAbsolutePath());
			if(delFile.exists()) delFile.delete();				
		}catch(Exception e){}			
			
	}
	/**
	 * Re-fetches the chosen partition by its path so it carries the refreshed info; if none is
	 * chosen yet, nothing is selected.
	 */
	public void updatePartitionList(){
		getBusyBoxWrapper().updatePartitionInfo();
		if(getCurrentPartition() != null)
			setCurrentPartition(getBusyBoxWrapper().getPartitionInfo(getCurrentPartition().getPath()));
	}
	/**
	 * Loads lazily on first call; needs setUiContext to have run, since the refresh uses mPM and
	 * mAndroidSecureFolder.
	 */
	public List<ApplicationInfo> getInstalledAppList(){		
		if(mInstalledApps == null)
			updateInstalledAppList();
		return mInstalledApps;
	}
	/**
	 * The base context's package manager until setUiContext has run.
	 */
	public PackageManager getPackageManager(){
		return (mPM != null) ? mPM : super.getPackageManager();
	}
	public AndroidSecureFolder getAndroidSecureFolder(){
		return mAndroidSecureFolder;
	}
	public String getExternalDataFolder(){
		return mExternalDataFolder; 
	}
	public String getExternalObbFolder(){
		return mExternalObbFolder; 
	}
	
	public void setAndroidSecureFolder(AndroidSecureFolder androidSecureFolder) {
		this.mAndroidSecureFolder = androidSecureFolder;
	}
	
	@SuppressLint("NewApi")
	void updateExternalDataDir(){
		// Empty string is the result when a null file causes the NullPointerException below.
		mExternalDataFolder = "";
		try{
			File extData;
			// For example, .../Android/data/com.telsarix.storageanalyser/files climbs two parents
			// to .../Android/data; where the method is missing, the path is built from the storage
			// root instead.
			try{					
				extData = mContext.getExternalFilesDir(null).getParentFile().getParentFile();
			}catch(NoSuchMethodError e){
				extData = Environment.getExternalStorageDirectory();
				extData = new File(extData.getAbsolutePath() + "/Android/data/");
			}
			mExternalDataFolder = extData.getPath();
		}catch(NullPointerException n){}
		
		Log.d(TAG, "ExternalDataFolder: " + mExternalDataFolder);

	}
	
	@SuppressLint("NewApi")
	void updateExternalObbDir(){
		// Empty string is the result when a null file causes the NullPointerException below.
		mExternalObbFolder = "";
		try{
			File extObb;
			try{
				// The obb dir is .../Android/obb/<package>, so one parent gives the shared
				// .../Android/obb folder.
				extObb = mContext.getObbDir().getParentFile();
				
			}catch(NoSuchMethodError e){
				extObb = Environment.getExternalStorageDirectory();
				extObb = new File(extObb.getAbsolutePath() + "/Android/obb/");
			}
			mExternalObbFolder = extObb.getPath();

		}catch(NullPointerException n){}
		Log.d(TAG,"mExternalObbFolder: "+mExternalObbFolder);

	}
	public void updateInstalledAppList(){
		Log.d(TAG, "Updating application list");

		// Flags 0 request no extra metadata; the secure-folder helper is refreshed together with
		// the list.
		mInstalledApps = mPM.getInstalledApplications(0);

		mAndroidSecureFolder.update();
	}
	public Busybox.PartitionInfo getCurrentPartition() {
		return mCurrentPartition;
	}
	public void setCurrentPartition(Busybox.PartitionInfo currentPartition) {
		this.mCurrentPartition = currentPartition;
	}
	/**
	 * Needs a current partition set; System partitions and partitions not readable without Busybox
	 * get a root process, all others close it.
	 */
	public void prepareBusyBoxProcess(){
		if(mCurrentPartition.getType() == Busybox.PartitionType.System || mCurrentPartition.isReadableWithoutBusyBox() == false ){
			mBusyBoxWrapper.createNewRootProcess();
		}else
			mBusyBoxWrapper.closeRootProcess();
	}
	public Boolean contentIsModified(){
		return mContentModified;
	}
	public void setContentModified(Boolean contentModified){
		mContentModified = contentModified;
	}
	public void triggerMediaScanner(){
		Busybox.PartitionInfo[] partitionList = mBusyBoxWrapper.getBasicPartitionInfoList();
		for(Busybox.PartitionInfo partInfo : partitionList){
			Log.d(TAG, "Trigger Mediascan for: file://"+partInfo.getPath());
			// Asks for a scan of each partition root, then clears the modified flag. From Android 4.4
			// on, the media-mounted broadcast is reserved for the system.
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
				MediaScannerConnection.scanFile(this, new String[]{partInfo.getPath()}, null, null);
			else
				sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.parse("file://"+partInfo.getPath())));
		}			
		// The flag is cleared once the requests are sent, not when the scans finish.
		setContentModified(false);		
	}
}
