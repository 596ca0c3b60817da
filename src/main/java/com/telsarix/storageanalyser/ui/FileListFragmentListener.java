/*
 * Callback that FileListFragment's host activity implements to receive long-clicked list items.
 */
package com.telsarix.storageanalyser.ui;

import com.telsarix.storageanalyser.utils.FileInformation;

public interface FileListFragmentListener
{
	void onFragmentListItemLongClicked(FileListFragment pFragment, FileInformation pFile);
}
