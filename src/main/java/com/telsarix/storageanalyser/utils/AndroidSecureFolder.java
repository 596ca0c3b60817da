/*
 * Lists the installed apps that the package manager marks as installed on external storage, one
 * directory-like FileInformation each. The constructor finds the .android_secure folder by
 * checking each partition from the app's busybox wrapper, and update() rebuilds the list with
 * paths under that folder. It also finds an app's /mnt/asec folder and opens the system settings
 * page for an app. Depending on API level, it chooses between the details-settings action and an
 * explicit settings activity with an extra.
 */
package com.telsarix.storageanalyser.utils;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import com.telsarix.storageanalyser.StorageAnalyserApp;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;

/**
 * The list's contents change only when update() is called.
 */
public class AndroidSecureFolder extends ArrayList<FileInformation>
{
    static String TAG = "AndroidSecureFolder";
    /**
     * Empty when no partition has a folder that passes secureFolderLooksValid.
     */
    String mAndroidSecurePath = "";

    Context mContext;
    StorageAnalyserApp mApp;

    @SuppressWarnings("FieldCanBeLocal")
    private static final String SCHEME = "package";
    /*
	 * API level Android 2.1 update 1, and before (v7), use ... "com.android.settings.ApplicationPkgName";
	 * API level Android 2.2 (v8), use ... "pkg"
	 * API Level Android 2.3 (v9), use ... "android.settings.APPLICATION_DETAILS_SETTINGS" and "package"
	 */
    private static final String APP_PKG_NAME_21 = "com.android.settings.ApplicationPkgName";
    private static final String APP_PKG_NAME_22 = "pkg";

    private static final String APP_DETAILS_PACKAGE_NAME = "com.android.settings";
    private static final String APP_DETAILS_CLASS_NAME = "com.android.settings.InstalledAppDetails";


    public String getPath()
    {
        return mAndroidSecurePath;
    }

    public AndroidSecureFolder(Context context)
    {
        mContext = context;
        mApp = (StorageAnalyserApp) context.getApplicationContext();

        detectAndroidSecureFolder();
    }

    public void update()
    {
        // Clears first so entries from an earlier call never remain.
        clear();

        for (ApplicationInfo appInfo : mApp.getInstalledAppList()) {
            if ((appInfo.flags & ApplicationInfo.FLAG_EXTERNAL_STORAGE) != 0) {
                FileInformation newEntry = new FileInformation();
                newEntry.setName(appInfo.loadLabel(mApp.getPackageManager()).toString());
                // The path is built from the app's visible label, not its package name; when no
                // secure folder was found it becomes "/" plus the label.
                newEntry.setFullPath(mAndroidSecurePath + "/" + newEntry.getName());
                newEntry.setApplicationInfo(appInfo);
                newEntry.setFileIcon(appInfo.loadIcon(mApp.getPackageManager()));
                newEntry.setIsDirectory(true);

                add(newEntry);
            }
        }
    }

    public String getPackageSecurePath(final String packageName)
    {
        File aSecFolder = new File("/mnt/asec/");

        // listFiles returns null when /mnt/asec is missing or cannot be listed, which ends in a
        // null result below.
        File[] listOfFolders = aSecFolder.listFiles(new FilenameFilter() {
            @Override
            public boolean accept(File dir, String filename)
            {
                // A folder matches when its name before the last hyphen is the whole package
                // name, e.g. "com.example.app-1".
                int hyphenPos = filename.lastIndexOf("-");
                // Using the last hyphen also allows package names that contain hyphens:
                // "com.foo-bar" matches "com.foo-bar-2", because the last hyphen is at index 11,
                // the package name's length.
                return hyphenPos == packageName.length() && filename.regionMatches(0, packageName, 0, hyphenPos);
            }
        });

        // When several folders match, the first in listing order is returned.
        if (listOfFolders != null && listOfFolders.length > 0)
            return listOfFolders[0].getAbsolutePath();
        else
            return null;
    }

    public void showInstalledAppDetails(Context context, String packageName)
    {
        Intent intent = new Intent();
        final int apiLevel = Build.VERSION.SDK_INT;
        // From API 9 on, the public details action with a package: URI is used.
        if (apiLevel >= Build.VERSION_CODES.GINGERBREAD) { 	// 2.3 and above
            intent.setAction(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            Uri uri = Uri.fromParts(SCHEME, packageName, null);
            intent.setData(uri);
            // FLAG_ACTIVITY_NEW_TASK lets the caller pass a non-Activity context.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        } else { 				// under 2.3
            // Below API 9, the settings activity is started directly and the package name is
            // passed as an extra, whose key differs between API 8 and earlier.
            final String appPkgName = (apiLevel == Build.VERSION_CODES.FROYO ? APP_PKG_NAME_22 : APP_PKG_NAME_21);
            intent.setAction(Intent.ACTION_VIEW);
            intent.setClassName(APP_DETAILS_PACKAGE_NAME, APP_DETAILS_CLASS_NAME);
            intent.putExtra(appPkgName, packageName);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }


    public void detectAndroidSecureFolder()
    {
        Log.d(TAG, "detectAndroidSecureFolder: start");

        // Resets first, so a search that finds nothing leaves an empty path rather than an older
        // one.
        mAndroidSecurePath = "";

        if (mApp.getBusyBoxWrapper().getBasicPartitionInfoList() == null)
            return;

        for (Busybox.PartitionInfo partInfo : mApp.getBusyBoxWrapper().getBasicPartitionInfoList()) {
            // The first partition whose .android_secure folder passes the check wins; the rest are
            // not examined.
            if (secureFolderLooksValid(partInfo.getPath() + "/.android_secure")) {
                mAndroidSecurePath = partInfo.getPath() + "/.android_secure";
                Log.i(TAG, ".android_secure folder seems to be " + mAndroidSecurePath);
                break;
            }
        }
    }

    Boolean secureFolderLooksValid(String folderPath)
    {
        Log.d(TAG, "secureFolderLooksValid: start with folder: " + folderPath);

        try {
            File tmpFolder = new File(folderPath);
            // an existing folder that gives no listing counts as valid
            if (tmpFolder.exists()) {
                // The folder counts as valid only when it exists, is a directory and cannot be
                // listed; a readable listing makes the check fail.
                if (tmpFolder.isDirectory())
                    if (tmpFolder.listFiles() == null)
                        return true;
            }
        } catch (NullPointerException ex) {
            // A NullPointerException is treated as a match as well.
            return true;
        } catch (Exception ex) {
            Log.e(TAG, "secureFolderLooksValid: " + ex.getMessage());
        }

        Log.d(TAG, "secureFolderLooksValid: " + folderPath + " was not valid.");
        return false;
    }

}
