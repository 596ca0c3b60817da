/*
 * Finds a file's MIME type from its name, never its contents: getMimeType asks the platform's
 * file-name map and falls back to getMimeTypeByExtension, which uses Android's MimeTypeMap. Both
 * return null when nothing matches.
 */
package com.telsarix.util;

import android.util.Log;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.IOException;
import java.net.FileNameMap;
import java.net.URLConnection;

public class FileUtil {
    static String TAG = "TelsaRix.FileUtil";
	
	public static String getMimeType(File pFile) throws IOException {
		
		String mimeType = null;
		
		//Method 1: try to get mime type by fileName
		try {
			FileNameMap fileNameMap = URLConnection.getFileNameMap();
			mimeType = fileNameMap.getContentTypeFor("file://"+pFile.getPath());
			
		} catch (Exception e) {
			Log.e(TAG, "Error file retrieving MIME type 1");
		}
		
		//Method 2: try to get mime type by file extension
		if (mimeType == null) {
			mimeType = getMimeTypeByExtension(pFile);
		}
			
		return mimeType;
	}
	
	public static String getMimeTypeByExtension(File pFile) throws IOException {
		
		String mimeType = null;
		
		try {
			
			// A name with no dot has no extension and gives null.
			if (!pFile.getName().contains(".")) {
				mimeType = null;
			} else {
				// The extension is everything after the last dot, so "backup.tar.gz" gives "gz",
				// and a name ending in a dot gives an empty extension.
				String fileType = (String)pFile.getName().subSequence(pFile.getName().lastIndexOf(".")+1, pFile.getName().length());
				MimeTypeMap mimeMap = MimeTypeMap.getSingleton();
				mimeType = mimeMap.getMimeTypeFromExtension(fileType);
			}
		} catch (Exception ex) {
			Log.e(TAG, "Error file retrieving MIME type 2");
			Log.e(TAG, ex.getMessage());
		}
		
		return mimeType;
			
	}
}
