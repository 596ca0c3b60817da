/*
 * Reads the device's mounted partitions and lists folders using a busybox binary that ships with
 * the app as assets. The constructor joins two asset chunks into an executable in the cache
 * folder, and its path is then used by both commands. updatePartitionInfo runs df -P as a child
 * process, sorts each partition into basic (SD card, USB) or advanced (system, unknown), and
 * stores the results in three arrays that the lookup methods share. getFileList runs ls through a
 * ShellExecuter, with or without root depending on a preference, and creates that shell on first
 * use. Some lookups read the arrays directly, so one of the partition getters or
 * updatePartitionInfo must run before them.
 */
package com.telsarix.storageanalyser.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.util.Log;

import com.stericson.RootTools.RootTools;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;

@SuppressLint("SdCardPath")
public class Busybox {
	
	private final String TAG = "StorageAnalyser.Busybox";
	
	/**
	 * Comma-separated prefixes matched with startsWith against the lowercased mount path;
	 * "/storage/" has a trailing slash, so it matches paths below /storage but not /storage
	 * itself.
	 */
	private final String MOUNTPOINT_KNOWN_ADDITIONAL_SDCARD_PARTITIONS = "/mnt/emmc,/mnt/external_sd,/mnt/external-sd,/mnt/sdcard,/mnt/sd_ext,/mnt/sd-ext,/storage/,/mnt/extsdcard";
	/**
	 * Prefixes of mount points that are left out of every list; because the test is a plain
	 * prefix, "/cache" also drops anything below it, such as "/cache/recovery".
	 */
	private final String MOUNTPOINTBLACKLIST = "/mnt/asec,/mnt/obb,/cache,/efs";
	
	/**
	 * Matches the 24-character timestamp that ls -e prints, for example "Tue Mar 04 13:05:09
	 * 2014"; Locale.US lets the English day and month names parse whatever the device language is.
	 */
	private final String FILE_DATE_FORMAT = "E MMM dd HH:mm:ss yyyy";
	SimpleDateFormat mFileDateFormater = new SimpleDateFormat(FILE_DATE_FORMAT, Locale.US);
	
	/**
	 * Assigned only after both asset chunks were copied and the file was marked executable; it
	 * stays null if the copy failed.
	 */
	String mBusyBoxPath;
	Context mContext;
	/**
	 * Refreshed from the stored preference each time createNewRootProcess builds a shell.
	 */
	boolean mShouldUseRoot = false;
	ShellExecuter mShellExecuter = null;
	
	FileInformationList mCurrentFileList;	
	/**
	 * A null full list means df has not been read yet, and the getters use this as their load
	 * trigger; the basic and advanced arrays are disjoint subsets of it.
	 */
	PartitionInfo[] mPartitionList = null;
	PartitionInfo[] mBasicPartitionsList = null;
	PartitionInfo[] mAdvancedPartitionsList = null;	
	
	
	public Busybox(Context context){
		mContext = context;
		copyBusyboxBinaryToApplicationCache();		
	}
	
	/**
	 * Closes any earlier shell before replacing it, then re-reads the root preference so that a
	 * changed setting applies to the new process.
	 */
	public void createNewRootProcess(){
		if (mShellExecuter != null)
			mShellExecuter.closeProcess();
		
		updateUseRootFlag();
		mShellExecuter = new ShellExecuter();
		mShellExecuter.Initialize(mShouldUseRoot);
	}
	
	public void closeRootProcess(){
		if (mShellExecuter != null)
			mShellExecuter.closeProcess();
	}

	/**
	 * File.setExecutable is missing on old platform levels and then throws NoSuchMethodError; the
	 * fallback runs chmod 755 in a child process and waits for it, and an interrupt is ignored.
	 */
	@SuppressLint("NewApi")
	void setExcecutable(File nativeFile){
		try{
			nativeFile.setExecutable(true);
		}catch(NoSuchMethodError methodIsNotAvailable){
			try {
				Process process = Runtime.getRuntime().exec("chmod 755 " + nativeFile.getPath()); 
				process.waitFor(); 			    
			} catch (IOException e) {
				e.printStackTrace();
			} catch (InterruptedException e) {}
		}
	}
	
	/**
	 * The binary is stored as two assets that must be appended in this order into cache/busybox,
	 * overwriting any earlier copy; an IOException aborts the copy before mBusyBoxPath is set.
	 */
	void copyBusyboxBinaryToApplicationCache(){
		try {
			InputStream inputStream = mContext.getAssets().open("binaries/busybox.chunk001");
			File cacheFolderPath = mContext.getCacheDir();
			File binaryDestinationFile = new File(cacheFolderPath.getPath() + "/" + "busybox");
			OutputStream outputStream = new FileOutputStream(binaryDestinationFile);
			

			int currentReadBytes; 
			byte[] data = new byte[1024]; 
			
		    // read returns -1 at end of stream; the test is > 0 because a 1024-byte buffer never
		    // gives a zero-length read.
		    while((currentReadBytes = inputStream.read(data)) > 0){ 		    	
		    	outputStream.write(data, 0, currentReadBytes); 		    	
		    } 			    
		    
		    inputStream.close();
		    // The second chunk goes to the same still-open output stream, so it lands directly
		    // after the first.
		    inputStream = mContext.getAssets().open("binaries/busybox.chunk002");
		    while((currentReadBytes = inputStream.read(data)) > 0){ 
		    	outputStream.write(data, 0, currentReadBytes);
		    }
		    
			outputStream.close();
			inputStream.close();	
			
			// The executable bit is set only after the output is closed, when the file is
			// complete.
			setExcecutable(binaryDestinationFile);
			mBusyBoxPath = binaryDestinationFile.getPath();
			
		} catch (IOException e) {
			e.printStackTrace();
		} catch (NullPointerException e) {
			e.printStackTrace();
		}		
	}
	
	/**
	 * The first call runs df, and later calls return the cached array until updatePartitionInfo
	 * runs again; if df failed, the list stays null and the next call retries.
	 */
	public PartitionInfo[] getPartitionInfoList(){
		if (mPartitionList == null)
			updatePartitionInfo();

		return mPartitionList;
	}

	public PartitionInfo[] getBasicPartitionInfoList(){
		if (mPartitionList == null)
			updatePartitionInfo();

		return mBasicPartitionsList;
	}

	public PartitionInfo[] getAdvancedPartitionInfoList(){
		if (mPartitionList == null)
			updatePartitionInfo();

		return mAdvancedPartitionsList;
	}
	
	/**
	 * The four loops run in priority order, so the first test that any partition passes wins, not
	 * the first partition in the list; if the basic list was never loaded, the caught
	 * NullPointerException gives null.
	 */
	public PartitionInfo getApplicableBasicPartition()
	{
		try{
			//compare the external-stroage directory
			for (PartitionInfo partInfo : mBasicPartitionsList) {
				// Only the partition path is lowercased, not the external storage path, so an
				// external storage path containing capitals never matches here.
				if (partInfo.getPath().toLowerCase().contentEquals(Environment.getExternalStorageDirectory().getPath()))
					return partInfo;
			}
			
			//check if the device is labeled as "sdcard"
			for (PartitionInfo partInfo : mBasicPartitionsList) {
				if (partInfo.getPath().toLowerCase().contains("/sdcard"))
					return partInfo;
			}			
			
			//check if the device is labeled as "sdcard" or "_sd"
			for (PartitionInfo partInfo : mBasicPartitionsList) {
				// Looser than the previous loop: it also accepts names such as "extsdcard" or
				// "sd_ext" that have no leading slash.
				if (partInfo.getPath().toLowerCase().contains("sdcard") || partInfo.getPath().toLowerCase().contains("_sd"))
					return partInfo;
			}
			
			//check if the device is labeled as "/emmc" as fallback
			for (PartitionInfo partInfo : mBasicPartitionsList) {
				if (partInfo.getPath().toLowerCase().contains("/emmc"))
					return partInfo;
			}
		}
		catch(NullPointerException exceprion){
			exceprion.printStackTrace();
			return null;
		}
		return null;			
	}

	/**
	 * Keeps the last two path segments and drops a leading "mnt/". For example,
	 * "/mnt/sdcard/external_sd" splits to ["", "mnt", "sdcard", "external_sd"] and gives
	 * "/sdcard/external_sd", "/mnt/sdcard" gives "/sdcard", and "/system" gives "/system".
	 */
	String extractName(String completePath)
	{
		String path = "";
		String[] splittedPath = completePath.split("/");

		for (int i = (splittedPath.length - 1); i >= 0; i--)
		{
			String currentPathPart = splittedPath[i];

			if (i  >= (splittedPath.length - 2)) //take only the last 2 entrys
				path = currentPathPart + "/" + path;			
		}
		
		if (path.toLowerCase().startsWith("mnt/"))
			path = path.substring(4);
		if (path.toLowerCase().startsWith("/"))
			path = path.substring(1);
		if (path.endsWith("/"))
			path = path.substring(0, path.length() - 1);
				
		return ("/" + path);
	}

	/**
	 * Splits on single spaces and skips empty tokens, so runs of spaces count as one separator.
	 * Column 0 is the mode, 4 the size, 5 to 9 the five timestamp words, and later tokens are
	 * joined back into the name with single spaces. The length check counts raw split pieces,
	 * empty ones included, so a line under 10 pieces gives null.
	 */
	FileInformation parseFileInformationByTokens(FileInformation parentDirectory, String currentLine)
	{
		FileInformation newFileEntry;
		String[] lineEntry = currentLine.split(" ");

		if (lineEntry.length >= 10) //lines with less than 10 entrys are suspicious and will ignored!
		{
			newFileEntry = new FileInformation();

			int currentColumn = 0;
			String dateTime = "";

			for (String entry : lineEntry) {
				if (entry.length() == 0) {
					continue;
				}

				switch (currentColumn) {
					case 0:
						Log.d(TAG, "Attributes: \"" + entry + "\"");

						if (entry.startsWith("d"))
							newFileEntry.setIsDirectory(true);
						break;

					case 1:
					case 2:
					case 3:
						break;

					case 4:            //size count.
						Log.d(TAG, "Size: \"" + entry + "\"");

						try {
							newFileEntry.setReadedSize(Long.parseLong(entry));
						} catch (NumberFormatException e) {
							e.printStackTrace();
						}

						break;

					case 5:            //first part of the time-stamp
						dateTime = entry;
						break;

					case 6:
					case 7:
					case 8:            //further parts of the time-stamp
						dateTime = dateTime + " " + entry;
						break;

					case 9:            //last part of the time-stamp
						dateTime = dateTime + " " + entry;
						Log.d(TAG, "DateTime: \"" + dateTime + "\"");

						try {
							newFileEntry.setDateTime(mFileDateFormater.parse(dateTime).getTime());
						} catch (ParseException e) {

							Log.e(TAG, "Unable to parse the date string: " + dateTime);
						}
						break;

					default:    //the remaining columns form the file name
						if (newFileEntry.getName().length() != 0)
							entry = newFileEntry.getName() + " " + entry;

						newFileEntry.setName(entry);

						Log.d(TAG, "Name: \"" + newFileEntry.getName() + "\"");
				}

				currentColumn++;
			}

			newFileEntry.setFullPath(parentDirectory.getFullPath() + "/" + newFileEntry.getName());
		} else {
			Log.d(TAG, "ignor this line!");
			newFileEntry = null;
		}

		return newFileEntry;
	}


	/**
	 * Reads fixed character positions: the size in 30 to 43, the 24-character timestamp in 44 to
	 * 67, and the name from 69 onward, keeping its spaces exactly; a wider owner or size column in
	 * the ls output would shift every field.
	 */
	FileInformation parseFileInformationByColumns(FileInformation parentDirectory, String currentLine)
	{
		FileInformation newFileEntry = new FileInformation();
		
		// The name starts at index 69, so at least 70 characters are needed; shorter lines, such
		// as a "total" header, give null.
		if (currentLine.length() < 70)
		    newFileEntry = null;
		else{
			//is directory
			if (currentLine.startsWith("d"))
				newFileEntry.setIsDirectory(true);
			
			//file size
			String spaceCountString = currentLine.substring(30, 44);
			spaceCountString = spaceCountString.trim();
			
			try {
				newFileEntry.setReadedSize(Long.parseLong(spaceCountString));  //size count.
			}catch (NumberFormatException e) { e.printStackTrace(); }
			
			//file time-stamp
			String dateTimeString = currentLine.substring(44, 68);
			try{

				newFileEntry.setDateTime(mFileDateFormater.parse(dateTimeString).getTime());
			} catch(ParseException e){
				Log.e(TAG, "Unable to parse the date string: " + dateTimeString);
			}
			
			//file name
			newFileEntry.setName(currentLine.substring(69));
			
			newFileEntry.setFullPath(parentDirectory.getFullPath() + "/" + newFileEntry.getName());
		}
		
		return newFileEntry;
	}

	/**
	 * Each stdout line of ls -lAe is parsed by columns and added in the order ls prints it. A
	 * thrown exception, a non-zero exit code or any stderr line marks the Result as failed, so a
	 * single stderr line discards entries that were already parsed.
	 */
	public FileInformation[] getFileList(final FileInformation parentFile)
	{
		// Only directories can be listed; anything else, or a failed listing, gives null.
		if (!parentFile.isDirectory())
			return null;
		
		// Replaced on every call; the anonymous Result adds to this field from its process
		// callback.
		mCurrentFileList = new FileInformationList();
				
		try {
			RootTools.Result result = new RootTools.Result() {

				@Override
				public void process(String line) throws Exception {
					FileInformation newFileInfo = parseFileInformationByColumns(parentFile, line);

	                if (newFileInfo != null)
	                	mCurrentFileList.add(newFileInfo);
				}

				@Override
				public void onFailure(Exception ex) {
					setError(1);
				}

				@Override
				public void onComplete(int diag) {
					// A non-zero exit code means ls could not list the folder.
					if (diag != 0)
						setError(1);
				}

				@Override
				public void processError(String line) throws Exception { 
					setError(2);
				}
			};

            // Builds a shell on demand if createNewRootProcess was not called first, and reads the
            // root preference at that point.
            if (mShellExecuter == null){
            	Log.e(TAG, "shellExecuter is null");
            	createNewRootProcess();
            }
            
            // The path is single-quoted so that spaces and shell metacharacters stay part of one
            // argument; the error flag is checked after sendShell returns.
            mShellExecuter.sendShell(new String[]{mBusyBoxPath + " " + "ls -lAe " + quoteShellArgument(parentFile.getFullPath())}, 0, result);
            // A failed listing gives null, as an unreadable folder does in the Java listing.
            if (result.getError() != 0)
            	return null;
				
		} catch (IOException | InterruptedException e) {
			return null;
		}
	
		return mCurrentFileList.toArray(new FileInformation[mCurrentFileList.size()]);
	}
	
	
	/**
	 * Wraps the text in single quotes and turns each embedded quote into close, escaped quote,
	 * reopen, so "it's" becomes 'it'\''s'.
	 */
	private static String quoteShellArgument(String argument){
		return "'" + argument.replace("'", "'\\''") + "'";
	}
	
	private boolean getRootSetting(){
		
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
		// The setting is off when the key has never been stored.
		return prefs.getBoolean("UseSuRights", false);
	}

	public void updateUseRootFlag(){
		mShouldUseRoot = getRootSetting();
	}
	
	public void updatePartitionInfo() {
				
		try {
			
			Process process = Runtime.getRuntime().exec(mBusyBoxPath + " " + "df -P" ); 
			BufferedReader puts = new BufferedReader(new InputStreamReader(process.getInputStream())); 
			process.waitFor(); 
			
		    char[] processRead = new char[1024]; 
		    StringBuffer buffer = new StringBuffer();
		    
		    int readChars;
		    while ((readChars = puts.read(processRead)) > 0){
		    	buffer.append(processRead, 0, readChars);
		    }
		    
		    puts.close();
		    process.destroy();
		    
		    String[] parts = buffer.toString().split("\n");
		    
		    ArrayList<PartitionInfo> newPartList = new ArrayList<PartitionInfo>();
		    ArrayList<PartitionInfo> newBasicPartList = new ArrayList<PartitionInfo>();
		    ArrayList<PartitionInfo> newAdvancedPartList = new ArrayList<PartitionInfo>();
		    String workLine = "";
		    
		    for (int i = 1; i < parts.length; i++) {
				
		    	// Lines are appended into workLine until it holds six non-empty columns, so a
		    	// device name that df wrapped onto its own line joins the line that follows it.
		    	workLine += parts[i];
		    	
		    	PartitionInfo newPartition = new PartitionInfo ();
		    	
		    	int currentColumn = 0;
		    	String[] curLine = workLine.split(" ");
		    	
		    	for (String part : curLine) {
					
		    		if (part.length() != 0)
		    			currentColumn++;
				}
		    	
		    	// For example, "/dev/block/mmcblk0p9 1032088 755000 277088 73% /system" gives
		    	// origin, size 1032088, used 755000 and path /system; columns 3 and 4 are skipped,
		    	// as are any tokens after the sixth.
		    	if (currentColumn >= 6){
		    		//set default to 0
		    		currentColumn=0;
		    		
		    		for (String part : curLine) {					
			    		
			    		if (part.length() == 0)
			    			continue;
									    	
				    	switch (currentColumn){
				    	case 0: //origin
				    		newPartition.setOrigin(part);
				    		break;
				    	case 1: //total size
				    		try{
				    			newPartition.setSize(Long.parseLong(part));
				    		}
				    		catch (NumberFormatException exception){
								Log.e(TAG, "Unable to parse the partition size: " + part);
							}
				    		break;
				    	case 2: //used
				    		try{
				    			newPartition.setUsed(Long.parseLong(part));
				    		}
				    		catch (NumberFormatException exception){
								Log.e(TAG, "Unable to parse the partition used space: " + part);
							}
				    		break;
				    	case 5: //mount point
				    		newPartition.setPath(part);
				    		newPartition.setName(extractName(part));
				    		break;
				    	default:
				    	}
				    	
				    	currentColumn++;				    		
			    	}

		    		boolean partInfoAdded = false;

		    		if (!isPartitionOnBlackList(newPartition)){
		    			newPartList.add(newPartition);
		    			
		    			Log.d(TAG, "Accepted partition line:"+ workLine);
		    			
		    			// Checks are tried in order: sdcard path, USB, known list, system name,
		    			// then unknown, so each accepted partition goes into exactly one of the
		    			// basic or advanced lists. The appended "/" lets "/mnt/sdcard" itself
		    			// match but not "/mnt/sdcard2".
		    			if ((newPartition.getPath().toLowerCase() + "/").contains("/sdcard/")){
		    				Log.v(TAG, newPartition.getName() + " was added to the basic list");
		    				if (seemsToBeUSB(newPartition))
		    					newPartition.setType(PartitionType.Usb);
		    				else
		    					newPartition.setType(PartitionType.SDcard);
		    				newBasicPartList.add(newPartition);
		    				partInfoAdded = true;
		    			}

		    			if (!partInfoAdded && seemsToBeUSB(newPartition)){
		    				Log.v(TAG, newPartition.getName() + " was added to the basic list as usb device");
		    				newPartition.setType(PartitionType.Usb);
		    				newBasicPartList.add(newPartition);
		    				partInfoAdded = true;
		    			}
		    			
		    			if (!partInfoAdded  && isPartitionAknownBasicPartion(newPartition)){
		    				Log.v(TAG, newPartition.getName() + " was added to the basic list as sdcard device via the known partition list.");
		    				newPartition.setType(PartitionType.SDcard);
		    				newBasicPartList.add(newPartition);
		    				partInfoAdded = true;
		    			}
		    			
		    			// This compares the name that extractName produced, so "/mnt/system" also
		    			// counts, since its name becomes "/system".
		    			if (!partInfoAdded && 
		    				(newPartition.getName().toLowerCase().contentEquals("/system") || 
							newPartition.getName().toLowerCase().contentEquals("/data"))){
		    				
		    				Log.v(TAG, newPartition.getName() + " was added to the advanced list as system type");
		    				newPartition.setType(PartitionType.System);
		    				newAdvancedPartList.add(newPartition);
		    				partInfoAdded = true;		    				
	    				}
		    			
		    			if (!partInfoAdded){
		    				Log.v(TAG, newPartition.getName() + " was added to the advanced list as unknown type");
		    				newPartition.setType(PartitionType.Unknown);
		    				newAdvancedPartList.add(newPartition);
		    			}
		    			
		    			
		    		}else{
		    			Log.d(TAG, "Rejected partition line:" + workLine);
		    		}
		    		
		    		// The buffer is cleared only after a complete line; an incomplete trailing
		    		// fragment is dropped when the loop ends.
		    		workLine = "";
		    	}		    	
			}
		    
		    mPartitionList = newPartList.toArray(new PartitionInfo[newPartList.size()]);
		    mBasicPartitionsList = newBasicPartList.toArray(new PartitionInfo[newBasicPartList.size()]);
		    mAdvancedPartitionsList = newAdvancedPartList.toArray(new PartitionInfo[newAdvancedPartList.size()]);
		    
		} catch (IOException e) {
			e.printStackTrace();
		} catch (InterruptedException e) {
			e.printStackTrace();
		} 
	}
	
	/**
	 * An exact, case-insensitive match of the whole path; it gives null when nothing matches or
	 * the list was never loaded.
	 */
	public PartitionInfo getPartitionInfo(String path)
	{
		try{
			for (PartitionInfo partInfo : mPartitionList) {
				if (partInfo.getPath().toLowerCase().contentEquals(path.toLowerCase()))
					return partInfo;
			}
		}
		catch(NullPointerException exceprion){}
		return null;
	}

	/**
	 * Returns the partition with the longest path that is a prefix of pathPart, so a path on a
	 * card mounted below "/" belongs to the card. The comparison is case-sensitive.
	 */
	public PartitionInfo getParentPartitionInfo(String pathPart)
	{				
		// Stays null when no mount path is a prefix or the list was never loaded. The prefix test
		// is on plain text, so "/mnt/sdcard2/x" falls under "/mnt/sdcard" when no longer path
		// matches.
		PartitionInfo parentPart = null;
		try{
			for (PartitionInfo curPart : mPartitionList) {
				if (pathPart.startsWith(curPart.getPath()) && (parentPart == null || curPart.getPath().length() > parentPart.getPath().length()))
					parentPart = curPart;
			}
		}
		catch(NullPointerException exceprion){}
		
		return parentPart;
	}
	
	/**
	 * PartitionInfo does not override equals, so the lookup is by identity; it throws
	 * NullPointerException if the list was never loaded.
	 */
	public int getPartitionPosition(PartitionInfo partInfo)
	{
		for (int i = 0; i < mPartitionList.length; i++) {
			if (mPartitionList[i].equals(partInfo))
				return i;
		}
		
		return -1;
	}
	
	/**
	 * True if any path segment starts with "usb", as in "/mnt/usbdisk" or "/storage/usb_storage";
	 * "/mnt/media_usb" does not qualify.
	 */
	boolean seemsToBeUSB(PartitionInfo partInfo)
	{
		boolean isUsb = false;
		String[] parts = partInfo.getPath().toLowerCase().split("/");
		for (String part : parts) {
			if (part.startsWith("usb")){
				isUsb = true;
				break;
			}
		}
		
		return isUsb;
	}
	
	/**
	 * Identity lookup in the basic array, which must already be loaded.
	 */
	public boolean isInBasicPartitionList(PartitionInfo partInfoToFind)
	{
		boolean isInList = false;
		for (PartitionInfo part : mBasicPartitionsList) {			
			if (part.equals(partInfoToFind)){
				isInList = true;
				break;
			}
		}
		return isInList;		
	}
	
	public boolean isInAdvancedPartitionList(PartitionInfo partInfoToFind)
	{
		boolean isInList = false;
		for (PartitionInfo part : mAdvancedPartitionsList) {			
			if (part.equals(partInfoToFind)){
				isInList = true;
				break;
			}
		}
		return isInList;		
	}
	
	boolean isPartitionOnBlackList(PartitionInfo partInfo)
	{
		String[] blacklistedPartitions = MOUNTPOINTBLACKLIST.split(",");
		for(String blacklistedElement : blacklistedPartitions){
			
			// The tmpfs test does not depend on the loop element and needs the whole origin to
			// equal "tmpfs", so any tmpfs mount is rejected on the first pass.
			if(partInfo.getPath().toLowerCase().startsWith(blacklistedElement) || partInfo.getOrigin().toLowerCase().matches("tmpfs"))
				return true;
		}
		return false;
	}

	boolean isPartitionAknownBasicPartion(PartitionInfo partInfo)
	{
		String[] basicKnownlistedPartitions = MOUNTPOINT_KNOWN_ADDITIONAL_SDCARD_PARTITIONS.split(",");
		for(String knownlistedElement : basicKnownlistedPartitions){
			
			if(partInfo.getPath().toLowerCase().startsWith(knownlistedElement))
				return true;
		}
		return false;
	}
	
	public enum PartitionType{		
		SDcard,
		Usb,
		System,
		Unknown
	};
	
	/**
	 * A non-static inner class, so it shares TAG and is created only through a Busybox instance;
	 * size and used stay null when df gave no parsable number.
	 */
	public class PartitionInfo {
		
		String mName;
		String mPath;
		String mOrigin;
		Long mSize;
		Long mUsed;

		Boolean mIsReadableWithoutBusyBox = false;
		Boolean mIsWritable = false;
	
		PartitionType mType = PartitionType.Unknown;
		
		public String getName() {
			return mName;
		}
		public void setName(String name) {
			this.mName = name;
		}
		public String getPath() {
			return mPath;
		}
		/**
		 * Readability is checked with File.canRead when the path is set, so the flag reflects the
		 * app's own access at the time df was read.
		 */
		public void setPath(String path) {
			this.mPath = path;
			
			File checkPath = new File(path);
			if (checkPath.canRead()){			
				setIsReadableWithoutBusyBox(true);
				Log.d(TAG, "This partiton can be collected by Java.");
			}
			else
				Log.d(TAG, "This partiton must be collected by busybox.");			
		}
		public void setOrigin(String originPath){
			this.mOrigin = originPath;			
		}
		public String getOrigin(){
			return mOrigin;
		}
		public Long getSize() {
			return mSize;
		}
		public void setSize(Long size) {
			this.mSize = size;
		}
		public Long getUsed() {
			return mUsed;
		}

		public void setUsed(Long used) {
			this.mUsed = used;
		}
		
		public Boolean isReadableWithoutBusyBox() {
			return mIsReadableWithoutBusyBox;
		}
		public void setIsReadableWithoutBusyBox(Boolean isReadable) {
			this.mIsReadableWithoutBusyBox = isReadable;
		}
		
		public Boolean isWritable() {
			return mIsWritable;
		}
		public void setIsWritable(Boolean isWritable) {
			this.mIsWritable = isWritable;
		}

		public PartitionType getType(){
			return mType;
		}
		public void setType(PartitionType type){
			this.mType = type;
		}
	}
}
