/*
 * Copies or moves a list of files and folders into a target folder on background threads and shows
 * their progress in a horizontal progress dialog. The copy and move entry methods total the item
 * counts for the bar's maximum and refuse a target inside a source folder. If anything already
 * exists at the destination, they ask before starting a worker thread. The workers walk the
 * clipboard with the recursive helpers, posting each file name to the handler, which updates the
 * dialog on its own thread. Each worker ends with a finish message that dismisses the dialog.
 */
package com.telsarix.storageanalyser.ui;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.telsarix.storageanalyser.R;
import com.telsarix.storageanalyser.StorageAnalyserApp;
import com.telsarix.storageanalyser.utils.FileInformation;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

public class CopyAndMoveDialog {
    static String TAG = "StorageAnalyser.CopyAndMoveDialog";

    StorageAnalyserApp mApp;
    Context mContext;
    /**
     * Replaced on each copy or move call; the handler reads it, so it must be set before any
     * worker or cancel button posts a message.
     */
    ProgressDialog mProgressDialog = null;
    /**
     * Written by worker threads and read by the handler; counts single files and moved entries
     * since this object was made, never folders.
     */
    int mCopiedFiles = 0;
    boolean mDialogWasCanceled = false, mMoveOnTheSameMountPoint;

    /**
     * Message codes for mHandler; only MSG_PROGRESS_UPDATE and MSG_PROGRESS_FINISHED are posted by
     * the code shown.
     */
    static final int MSG_PROGRESS_UPDATE = 0;
    static final int MSG_PROGRESS_FOLDER_READY = 1;
    static final int MSG_PROGRESS_FINISHED = 2;
    static final String MSG_PROGRESS_DATA_FILENAME = "MSG_PROGRESS_DATA_FILENAME";

    public enum FileOperationMode {
        Copy,
        Move,
    }

    // Handler for the messages from the Thread
    final Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // The order of the cases matters: the two update cases fall through into default, so a
            // message first shows the file name and then moves the bar.
            switch (msg.what) {
                case MSG_PROGRESS_UPDATE:
                case MSG_PROGRESS_FOLDER_READY:
                    Log.v(TAG, "handleMessage: MSG_PROGRESS_UPDATE or MSG_PROGRESS_FOLDER_READY: " + msg.getData().getString(MSG_PROGRESS_DATA_FILENAME));
                    mProgressDialog.setMessage(msg.getData().getString(MSG_PROGRESS_DATA_FILENAME));

                default:
                    // The bar's maximum comes from the clipboard counts, so the copied count can
                    // overtake it; raising the maximum keeps the bar from overflowing. For
                    // example, a maximum of 10 and an 11th copied file gives a maximum of 11 and a
                    // full bar.
                    if (mCopiedFiles > mProgressDialog.getMax()) {
                        mProgressDialog.setMax(mCopiedFiles);
                    }
                    mProgressDialog.setProgress(mCopiedFiles);
                    super.handleMessage(msg);
                    break;

                case MSG_PROGRESS_FINISHED:
                    Log.v(TAG, "handleMessage: MSG_PROGRESS_FINISHED");

                    mProgressDialog.setMessage(msg.getData().getString(""));
                    // Sent once at the end of each worker's run and by the cancel button of the
                    // overwrite prompt.
                    mProgressDialog.dismiss();
                    super.handleMessage(msg);
                    break;
            }
        }
    };

    // ctor with context
    public CopyAndMoveDialog(Context context) {
        this.mContext = context;
        // The cast requires the application object to be a StorageAnalyserApp; it supplies
        // setContentModified and the partition lookup.
        mApp = (StorageAnalyserApp) mContext.getApplicationContext();
    }

    /**
     * True only after the user pressed cancel on the overwrite prompt; a finished copy leaves it
     * unchanged.
     */
    public boolean wasDialogCanceled() {
        return mDialogWasCanceled;
    }

    public void copyFileInformation(final ArrayList<FileInformation> clipBoard, final FileInformation targetFileInfo) {
        int countSum = 0;
        boolean targetIsSubfolderOfSource = false;
        for (FileInformation fileInformation : clipBoard) {
            // Sums both counts of every entry; this sum is only the progress bar's starting
            // maximum.
            countSum += fileInformation.getCount() + fileInformation.getFilteredCount();

            if (fileInformation.isDirectory()) {
                // Adding a slash to both paths keeps a sibling with a longer name from matching.
                // Target /sd/a/bc gives "/sd/a/bc/", which does not start with "/sd/a/b/". A
                // target equal to the source folder does match.
                if ((targetFileInfo.getFullPath() + "/").startsWith(fileInformation.getFullPath() + "/")) {
                    targetIsSubfolderOfSource = true;
                }
            }
        }

        if (targetIsSubfolderOfSource) {
            AlertDialog.Builder targetisSubfolderWarning = new AlertDialog.Builder(mContext);
            targetisSubfolderWarning.setTitle(R.string.dialogCopyTitle);
            targetisSubfolderWarning.setMessage(R.string.targetIsSubfolderOfSource);
            targetisSubfolderWarning.setPositiveButton(R.string.ok, null);
            targetisSubfolderWarning.show();
        } else {
            // The dialog is shown before the overwrite prompt, so a cancel there must still send
            // MSG_PROGRESS_FINISHED to dismiss it.
            mProgressDialog = new ProgressDialog(mContext);
            mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            mProgressDialog.setTitle(R.string.dialogCopyTitle);
            mProgressDialog.setMessage("");
            mProgressDialog.setMax(countSum);
            // The back button cannot close it; only MSG_PROGRESS_FINISHED dismisses it.
            mProgressDialog.setCancelable(false);
            mProgressDialog.show();

            // Pasting /sd/a/x.txt into /sd/a also lands here, because the item itself exists at
            // its destination; after confirmation, copyFile skips it through its canonical-path
            // check.
            if (targetAlreadyExists(clipBoard, targetFileInfo)) {
                AlertDialog.Builder replaceDialog = new AlertDialog.Builder(mContext);
                replaceDialog.setTitle(R.string.warningOverwriteFileTitle);
                replaceDialog.setMessage(R.string.warningOverwriteFileText);
                replaceDialog.setPositiveButton(R.string.yesForAll, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Log.v(TAG, "copyFileInformation: Start job!");
                        new FileCopyWorker(clipBoard, targetFileInfo).start();
                    }
                });
                replaceDialog.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        mDialogWasCanceled = true;
                        mHandler.sendEmptyMessage(MSG_PROGRESS_FINISHED);
                    }
                });
                replaceDialog.show();
            } else {
                Log.v(TAG, "copyFileInformation: Start job!");
                new FileCopyWorker(clipBoard, targetFileInfo).start();
            }
        }
    }

    /**
     * Copies sourceLocation into the folder targetLocation under the same name, recursing through
     * folders depth first, and runs on a worker thread.
     */
    void copyFile(File sourceLocation, File targetLocation) throws IOException {
        File newTargetFile = new File(targetLocation, sourceLocation.getName());
        // Pasted into its own folder, the item is its own target: writing it would empty it.
        if (newTargetFile.getCanonicalFile().equals(sourceLocation.getCanonicalFile())) {
            return;
        }
        // An existing folder at the destination is reused, so its contents are merged with the
        // copied ones.
        if (sourceLocation.isDirectory()) {
            if (!newTargetFile.exists()) {
                newTargetFile.mkdir();
            }
            String[] children = sourceLocation.list();
            // An IOException ends the copy of this clipboard entry only; the worker catches it and
            // goes on with the next entry.
            if (children == null) {
                throw new IOException("Unable to list " + sourceLocation.getPath());
            }
            for (int i = 0; i < children.length; i++) {
                copyFile(new File(sourceLocation, children[i]), newTargetFile);
            }

            // Posted after all children are done, with a "../" prefix naming the finished folder;
            // folders do not raise mCopiedFiles.
            Bundle data = new Bundle();
            data.putString(MSG_PROGRESS_DATA_FILENAME, "../" + sourceLocation.getName());
            Message msg = new Message();
            msg.what = MSG_PROGRESS_UPDATE;
            msg.setData(data);
            mHandler.sendMessage(msg);
        } else {
            mCopiedFiles++;

            // Message senden!
            Bundle data = new Bundle();
            data.putString(MSG_PROGRESS_DATA_FILENAME, sourceLocation.getName());
            Message msg = new Message();
            msg.what = MSG_PROGRESS_UPDATE;
            msg.setData(data);
            mHandler.sendMessage(msg);

            // An existing file at the destination is truncated and overwritten by the new stream.
            copyContent(sourceLocation, newTargetFile);

            // Gives the copy the source's modification time instead of the time of the copy.
            newTargetFile.setLastModified(sourceLocation.lastModified());

            mApp.setContentModified(true);
        }
    }

    /**
     * Copies the bytes of one regular file. Both streams are closed, also when the copy fails.
     */
    void copyContent(File sourceLocation, File newTargetFile) throws IOException {
        InputStream in = new FileInputStream(sourceLocation);
        OutputStream out = null;
        try {
            out = new FileOutputStream(newTargetFile);
            // Copy the bits from input stream to output stream
            byte[] buf = new byte[1024];
            int len;
            // Reads up to 1024 bytes per pass; read returns -1 at the end of the file, which ends
            // the loop.
            while ((len = in.read(buf)) > 0) {
                out.write(buf, 0, len);
            }
        } finally {
            in.close();
            if (out != null) {
                out.close();
            }
        }
    }

    /**
     * Same checks and progress dialog as copyFileInformation, then picks between renaming and
     * copy-and-delete.
     */
    public void moveFileInformation(final ArrayList<FileInformation> clipBoard, final FileInformation targetFileInfo) {
        int countSum = 0;
        boolean targetIsSubfolderOfSource = false;
        for (FileInformation fileInformation : clipBoard) {
            countSum += fileInformation.getCount() + fileInformation.getFilteredCount();

            if (fileInformation.isDirectory()) {
                if ((targetFileInfo.getFullPath() + "/").startsWith(fileInformation.getFullPath() + "/")) {
                    targetIsSubfolderOfSource = true;
                }
            }
        }
        if (targetIsSubfolderOfSource) {
            AlertDialog.Builder targetisSubfolderWarning = new AlertDialog.Builder(mContext);
            targetisSubfolderWarning.setTitle(R.string.dialogMoveTitle);
            targetisSubfolderWarning.setMessage(R.string.targetIsSubfolderOfSource);
            targetisSubfolderWarning.setPositiveButton(R.string.ok, null);
            targetisSubfolderWarning.show();
        } else {
            mProgressDialog = new ProgressDialog(mContext);
            mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            mProgressDialog.setTitle(R.string.dialogMoveTitle);
            mProgressDialog.setMessage("");
            mProgressDialog.setMax(countSum);
            mProgressDialog.setCancelable(false);
            mProgressDialog.show();

            // Does Source and Target lay on the same partition/mountpoint?
            mMoveOnTheSameMountPoint = true;
            // Only the first clipboard entry's partition is compared with the target's, and an
            // empty clipboard keeps the rename path.
            if (clipBoard != null && clipBoard.size() > 0) {
                if (!mApp.getBusyBoxWrapper()
                        .getParentPartitionInfo(clipBoard.get(0).getFullPath())
                        .equals(mApp.getBusyBoxWrapper().getParentPartitionInfo(targetFileInfo.getFullPath()))) {
                    mMoveOnTheSameMountPoint = false;
                    Log.v(TAG, "moveFileInformation: Source and Target are on different mountPoints!");
                }
            }

            if (targetAlreadyExists(clipBoard, targetFileInfo)) {
                AlertDialog.Builder replaceDialog = new AlertDialog.Builder(mContext);
                replaceDialog.setTitle(R.string.warningOverwriteFileTitle);
                replaceDialog.setMessage(R.string.warningOverwriteFileText);
                replaceDialog.setPositiveButton(R.string.yesForAll, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Log.v(TAG, "moveFileInformation: Start job using Copy&Delete methode!");
                        // Once overwriting is confirmed, the move always uses copy-and-delete,
                        // even on the same partition.
                        new FileCopyAndDeleteWorker(clipBoard, targetFileInfo).start();
                    }
                });
                replaceDialog.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        mDialogWasCanceled = true;
                        mHandler.sendEmptyMessage(MSG_PROGRESS_FINISHED);
                    }
                });
                replaceDialog.show();
            } else {
                if (mMoveOnTheSameMountPoint) {
                    Log.v(TAG, "moveFileInformation: Start job using Rename methode!");
                    new FileMoveWorker(clipBoard, targetFileInfo).start();
                } else {
                    Log.v(TAG, "moveFileInformation: Start job using Copy&Delete methode!");
                    new FileCopyAndDeleteWorker(clipBoard, targetFileInfo).start();
                }
            }
        }
    }

    /**
     * Moves one clipboard entry with a single File.renameTo. A folder moves as a whole, so it
     * counts as one step on the bar.
     */
    void moveFile(File sourceLocation, File targetLocation) throws IOException {
        File newTargetFile = new File(targetLocation, sourceLocation.getName());

        mCopiedFiles++;

        // Message senden!
        Bundle data = new Bundle();
        data.putString(MSG_PROGRESS_DATA_FILENAME, sourceLocation.getName());
        Message msg = new Message();
        msg.what = MSG_PROGRESS_UPDATE;
        msg.setData(data);
        mHandler.sendMessage(msg);

        // The boolean result is only written to the log below.
        boolean result = sourceLocation.renameTo(newTargetFile);
        mApp.setContentModified(true);

        Log.v(TAG, "moveFile: " + sourceLocation.getPath() + " > " + newTargetFile.getPath() + " = " + result);
    }

    /**
     * Returns true as soon as any clipboard entry clashes with something at the target; an empty
     * clipboard gives false.
     */
    boolean targetAlreadyExists(ArrayList<FileInformation> clipBoard, FileInformation targetFileInfo) {
        File targetFile = new File(targetFileInfo.getFullPath());

        for (FileInformation clipboardFileInformation : clipBoard) {
            File sourceLocation = new File(clipboardFileInformation.getFullPath());

            Log.v(TAG, "targetAlreadyExists: Process clipboard entry: " + clipboardFileInformation.getFullPath());
            if (scanTargetAlreadyExists(sourceLocation, targetFile)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Works like copyFile, but removes each source item once it has been copied.
     */
    void copyAndDeleteFile(File sourceLocation, File targetLocation) throws IOException {
        File newTargetFile = new File(targetLocation, sourceLocation.getName());
        // Moved into its own folder, the item is its own target and stays as it is.
        if (newTargetFile.getCanonicalFile().equals(sourceLocation.getCanonicalFile())) {
            return;
        }
        // Children are copied and deleted first, so by the time the folder's own delete runs it
        // may be empty. File.delete removes a folder only when it is empty.
        if (sourceLocation.isDirectory()) {
            if (!newTargetFile.exists()) {
                newTargetFile.mkdir();
            }
            String[] children = sourceLocation.list();
            if (children == null) {
                throw new IOException("Unable to list " + sourceLocation.getPath());
            }
            for (int i = 0; i < children.length; i++) {
                copyAndDeleteFile(new File(sourceLocation, children[i]), newTargetFile);
            }

            Bundle data = new Bundle();
            data.putString(MSG_PROGRESS_DATA_FILENAME, "../" + sourceLocation.getName());
            Message msg = new Message();
            msg.what = MSG_PROGRESS_UPDATE;
            msg.setData(data);
            mHandler.sendMessage(msg);
        } else {
            mCopiedFiles++;

            // Message senden!
            Bundle data = new Bundle();
            data.putString(MSG_PROGRESS_DATA_FILENAME, sourceLocation.getName());
            Message msg = new Message();
            msg.what = MSG_PROGRESS_UPDATE;
            msg.setData(data);
            mHandler.sendMessage(msg);

            copyContent(sourceLocation, newTargetFile);

            newTargetFile.setLastModified(sourceLocation.lastModified());

            mApp.setContentModified(true);
        }

        Log.v(TAG, "copyAndDeleteFile: Try to delete: " + sourceLocation.getPath());
        // Also reached for folders, after their children; the early return above skips this delete
        // for an item that is its own target.
        sourceLocation.delete();
    }

    /**
     * Reports whether the destination path for sourceLocation inside targetLocation exists; a
     * folder or a file there both count as a clash.
     */
    boolean scanTargetAlreadyExists(File sourceLocation, File targetLocation) {
        boolean alreadyExists = true;
        File newTargetFile = new File(targetLocation, sourceLocation.getName());
        if (!newTargetFile.exists()) {
            // When the folder's destination is missing, its children are checked under that
            // missing path, to any depth.
            if (sourceLocation.isDirectory()) {
                String[] children = sourceLocation.list();
                // A folder that cannot be listed has no children to clash.
                for (int i = 0; children != null && i < children.length; i++) {
                    if (scanTargetAlreadyExists(new File(sourceLocation, children[i]), newTargetFile)) {
                        return true;
                    }
                }
            }

            // Reached only when neither the destination nor any child destination exists.
            alreadyExists = false;
        }

        return alreadyExists;
    }

    public ProgressDialog getProgressDialog() {
        return mProgressDialog;
    }

    /**
     * Replaces the dialog that the handler updates and dismisses; it must not be null while a
     * worker runs.
     */
    public void setProgressDialog(ProgressDialog progressDialog) {
        this.mProgressDialog = progressDialog;
    }

    /**
     * Runs the rename path of a move; chosen only when no clash was found and the first entry
     * shares the target's partition.
     */
    class FileMoveWorker extends Thread {
        ArrayList<FileInformation> mClipBoard;
        File mTargetFile;

        public FileMoveWorker(ArrayList<FileInformation> clipBoard, FileInformation targetFileInfo) {
            Log.v(TAG, "FileMoveWorker constuct");

            mClipBoard = clipBoard;
            mTargetFile = new File(targetFileInfo.getFullPath());
        }

        @Override
        public void run() {
            for (FileInformation clipboardFileInformation : mClipBoard){
                File sourceFile = new File(clipboardFileInformation.getFullPath());

                Log.v(TAG, "FileMoveWorker: Process clipboard entry: " + clipboardFileInformation.getFullPath());
                // A failure affects one entry; the loop goes on with the others.
                try {
                    moveFile(sourceFile, mTargetFile);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            // Sent even when entries failed, so the dialog is always dismissed.
            mHandler.sendEmptyMessage(MSG_PROGRESS_FINISHED);
        }
    }

    /**
     * Runs the move as copy then delete, entry by entry, and ends with the same finish message as
     * the other workers.
     */
    class FileCopyAndDeleteWorker extends Thread {
        ArrayList<FileInformation> mClipBoard;
        File mTargetFile;

        public FileCopyAndDeleteWorker(ArrayList<FileInformation> clipBoard, FileInformation targetFileInfo) {
            Log.v(TAG, "FileCopyAndDeleteWorker constuct");

            mClipBoard = clipBoard;
            mTargetFile = new File(targetFileInfo.getFullPath());
        }

        @Override
        public void run() {
            for (FileInformation clipboardFileInformation : mClipBoard){
                File sourceFile = new File(clipboardFileInformation.getFullPath());

                Log.v(TAG, "FileCopyAndDeleteWorker: Process clipboard entry: " + clipboardFileInformation.getFullPath());
                try {
                    copyAndDeleteFile(sourceFile, mTargetFile);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            mHandler.sendEmptyMessage(MSG_PROGRESS_FINISHED);
        }
    }

    /**
     * Runs a copy; each clipboard entry is copied into the target folder under its own name.
     */
    class FileCopyWorker extends Thread {
        ArrayList<FileInformation> mClipBoard;
        File mTargetFile;

        public FileCopyWorker(ArrayList<FileInformation> clipBoard, FileInformation targetFileInfo) {
            Log.v(TAG, "FileCopyWorker constuct");

            mClipBoard = clipBoard;
            mTargetFile = new File(targetFileInfo.getFullPath());
        }

        @Override
        public void run() {
            for (FileInformation clipboardFileInformation : mClipBoard){
                File sourceFile = new File(clipboardFileInformation.getFullPath());

                Log.v(TAG, "FileCopyWorker: Process clipboard entry: " + clipboardFileInformation.getFullPath());
                // An IOException, such as a folder that cannot be listed, stops only this entry's
                // copy.
                try {
                    copyFile(sourceFile, mTargetFile);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            // Dismisses the progress dialog through the handler once every entry has been tried.
            mHandler.sendEmptyMessage(MSG_PROGRESS_FINISHED);
        }
    }
}
