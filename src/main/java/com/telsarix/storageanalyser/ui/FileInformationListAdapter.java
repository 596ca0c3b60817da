/*
 * Supplies the rows of a storage-usage file list, one row per entry in a FileInformationList. The
 * constructor reads the theme preference once and caches drawables and colours. getView then fills
 * a recycled or newly inflated row from the entry at that position: icon, overlay, highlight,
 * checkbox, text colour, size, count, percentage and a progress bar scaled against the parent
 * folder's size. The multi-selection flag set from outside decides whether checkboxes appear the
 * next time rows are bound. The hosting context must be the Main activity, because getView casts
 * it to read the row font size.
 */
package com.telsarix.storageanalyser.ui;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.preference.PreferenceManager;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.telsarix.storageanalyser.R;
import com.telsarix.storageanalyser.StorageAnalyserApp;
import com.telsarix.storageanalyser.utils.FileInformation;
import com.telsarix.storageanalyser.utils.FileInformationList;
import com.telsarix.util.ValueConverter;

import java.text.DateFormat;

public class FileInformationListAdapter extends ArrayAdapter<FileInformation> {

	static String TAG = "StorageAnalyser.FileInformationListAdapter";

	/**
	 * Backing list for the rows; getCount and every getView lookup read it by position.
	 */
	FileInformationList mFolderContent;
	/**
	 * Consulted only for its sort type, which switches the size line between a size-and-count
	 * layout and a date-and-size layout.
	 */
	FileInformationList mFiles;
	Context mContext;
	StorageAnalyserApp mApp;
	DateFormat mDateFormat ;
	
	Drawable mCheckBoxUnChecked;
	Drawable mCheckBoxChecked;
	Drawable mListRowDefaultBackground;
	Drawable mListRowSelectedBackground;
	int mListRowTextColorNormal;

	/**
	 * Read in getView, so toggling it only changes rows when they are next rebound.
	 */
	boolean mMultiSelectionEnabled = false;

	public FileInformationListAdapter(Context context, int textViewResourceId,
			FileInformationList folderContent, FileInformationList files) {
		super(context, textViewResourceId, folderContent);
		this.mFolderContent = folderContent;
		this.mFiles = files;
		mContext = context;
		mApp = (StorageAnalyserApp) mContext.getApplicationContext();
		// Short date and short time in the default locale, used for the size line under date
		// sorting.
		mDateFormat = DateFormat.getDateTimeInstance(DateFormat.SHORT,
				DateFormat.SHORT);

		mCheckBoxUnChecked = mContext.getResources().getDrawable(
				R.drawable.btn_check_off);
		mCheckBoxChecked = mContext.getResources().getDrawable(
				R.drawable.btn_check_on);

		// Load usertheme
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
		// The preference is read only here, so a theme switch takes effect only in a newly built
		// adapter. A missing key counts as false and selects the dark resources.
		if (prefs.getBoolean("UseLightTheme", false) == false) {
			mListRowDefaultBackground = mContext.getResources()
					.getDrawable(R.drawable.list_row_background_dark);
			mListRowSelectedBackground = mContext
					.getResources()
					.getDrawable(
							R.drawable.list_row_background_selected_dark);
			mListRowTextColorNormal = mContext
					.getResources()
					.getColor(R.color.filelist_rowtext_normal);
		} else {
			mListRowDefaultBackground = mContext.getResources()
					.getDrawable(R.drawable.list_row_background_light);
			mListRowSelectedBackground = mContext
					.getResources()
					.getDrawable(
							R.drawable.list_row_background_selected_light);
			mListRowTextColorNormal = mContext
					.getResources()
					.getColor(R.color.filelist_rowtext_normal_light);
		}

	}

	public boolean isMultiSelectionEnabled() {
		return mMultiSelectionEnabled;
	}

	public void setMultiSelectionEnabled(boolean multiSelectionEnabled) {
		this.mMultiSelectionEnabled = multiSelectionEnabled;
	}

	/**
	 * Free space of external storage in bytes. Casting to long before multiplying keeps large
	 * cards from overflowing int: 1,000,000 available blocks of 4096 bytes give 4,096,000,000,
	 * which is above Integer.MAX_VALUE.
	 */
	long getSDCardFreeSpace() {
		StatFs stat = new StatFs(Environment
				.getExternalStorageDirectory().getAbsolutePath());
		stat.restat(Environment.getExternalStorageDirectory()
				.getAbsolutePath());
		long available = (long) stat.getAvailableBlocks()
				* (long) stat.getBlockSize();
		return available;
	}

	long getSDCardUsedSpace() {
		StatFs stat = new StatFs(Environment
				.getExternalStorageDirectory().getAbsolutePath());
		stat.restat(Environment.getExternalStorageDirectory()
				.getAbsolutePath());
		// Used space is total blocks minus available blocks, times the block size. For example,
		// (1,000,000 - 250,000) × 4096 = 3,072,000,000 bytes.
		long used = (long) (stat.getBlockCount() - stat.getAvailableBlocks())
				* (long) stat.getBlockSize();
		return used;
	}

	@Override
	public int getCount() {
		return mFolderContent.size();
	}

	@Override
	public View getView(int position, View convertView, final ViewGroup parent) {

		if (convertView == null) {
			LayoutInflater vi = (LayoutInflater) getContext().getSystemService(
					Context.LAYOUT_INFLATER_SERVICE);
			convertView = vi.inflate(R.layout.row_filelist, null);
		} else {
			// A recycled row can still carry pressed or selected state from the item it showed
			// before, so both are cleared.
			convertView.setPressed(false);
			convertView.setSelected(false);
	}

		// Show the indicator for highlighted folders
		ImageView tmpFolderSelectedIndicator = null;
		// The indicator view is kept only for highlighted entries. The resize step further down
		// uses the non-null reference to decide whether to scale it.
		if (mFolderContent.get(position).isHighlighted()) {
			tmpFolderSelectedIndicator = (ImageView) convertView
					.findViewById(R.id.folderSelectedIndicator);
			tmpFolderSelectedIndicator.setVisibility(View.VISIBLE);
		}else{
			convertView.findViewById(R.id.folderSelectedIndicator).setVisibility(View.GONE);}

		// Multi select
		final ImageButton tmpCheckBox = (ImageButton) convertView
				.findViewById(R.id.selectedCheckBox);
		// The entry and the owning fragment (taken from the parent's tag) are stored on the
		// checkbox, so a click handler can recover which item and fragment it belongs to.
		tmpCheckBox.setTag(R.id.related_fileinformation,
				mFolderContent.get(position));
		tmpCheckBox.setTag(R.id.related_fragment,
				parent.getTag(R.id.related_fragment));

		// Check tmpCheckBox status
		if (mMultiSelectionEnabled) {
			tmpCheckBox.setVisibility(View.VISIBLE);

			// Disable checkbox for folders in secure folder
			if (mFolderContent.get(position).getFullPath()
					.startsWith(mApp.getAndroidSecureFolder().getPath())
					&& mApp.getAndroidSecureFolder().isEmpty() == false) {
				tmpCheckBox.setEnabled(false);
			} else {
				tmpCheckBox.setEnabled(true);
			}
		}else{
			tmpCheckBox.setVisibility(View.GONE);
			tmpCheckBox.setEnabled(true);
		}
		tmpCheckBox.setVisibility(mMultiSelectionEnabled ? View.VISIBLE
				: View.GONE);

		// Tag the row text area with its file information
		final RelativeLayout tmpRowTextContent = (RelativeLayout) convertView
				.findViewById(R.id.rowTextContent);
		// The text area carries the same two tags as the checkbox, so clicks on it resolve to the
		// same entry and fragment.
		tmpRowTextContent.setTag(R.id.related_fileinformation,
				mFolderContent.get(position));
		tmpRowTextContent.setTag(R.id.related_fragment,
				parent.getTag(R.id.related_fragment));

		// Initialise variables
		final ImageView tmpRowImage = (ImageView) convertView
				.findViewById(R.id.rowImage);
		final TextView tmpFileName = (TextView) convertView
				.findViewById(R.id.filename);
		final TextView tmpFileSize = (TextView) convertView
				.findViewById(R.id.filesize);
		final TextView tmpFilteredInfo = (TextView) convertView
				.findViewById(R.id.filteredInfo);
		final TextView tmpPercentage = (TextView) convertView
				.findViewById(R.id.filePercentage);
		ProgressBar tmpProgressFolderSize = (ProgressBar) convertView
				.findViewById(R.id.progress_folder_size);
		// The bar is reset before the name check. A row whose entry has no name keeps the other
		// values of its recycled view, so only this reset, the indicator and the checkbox state
		// are refreshed for it.
		tmpProgressFolderSize.setProgress(0);

		if (mFolderContent.get(position).getName() != null
				&& !mFolderContent.get(position).getName().isEmpty()) {

			// Select checkbox according to status
			tmpCheckBox
					.setImageDrawable(mFolderContent.get(position).isSelected()==true ? mCheckBoxChecked
							: mCheckBoxUnChecked);

			// Add image according to file type
			if (mFolderContent.get(position).isMountPoint()) {
				tmpRowImage.setBackgroundResource(R.drawable.ic_menu_partition);
			} else if (mFolderContent.get(position).isDirectory()) {
				if (mFolderContent.get(position).isHiddenForMediaScanner() == false) {
					tmpRowImage.setBackgroundResource(R.drawable.row_folder);
				} else {
					tmpRowImage
							.setBackgroundResource(R.drawable.row_folder_nomedia);
				}
			} else {
				tmpRowImage.setBackgroundResource(R.drawable.row_file);
			}

			// add icon if available
			if (mFolderContent.get(position).getApplicationInfo() != null) {
				tmpRowImage
						.setBackgroundDrawable(mFolderContent.get(position)
								.getFileIcon());
			}

			// Add overlays
			if (mFolderContent.get(position).isDirectory()
					&& mFolderContent.get(position).inProgress()) {
				tmpRowImage.setImageResource(R.drawable.row_folder_active);
			} else if (mFolderContent.get(position).isDirectory()
					&& mFolderContent.get(position).isHiddenForMediaScanner()
					&& mFolderContent.get(position).getApplicationInfo() != null) {
				tmpRowImage
						.setImageResource(R.drawable.row_folder_nomedia_overlay);
			} else {
				// The overlay is cleared explicitly so an overlay from a recycled row does not
				// stay on a row that needs none.
				tmpRowImage.setImageBitmap(null);
			}

			// Set selection according to android API
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				convertView
						.setBackgroundColor(mFolderContent.get(position)
								.isHighlighted() == true ? mContext.getResources()
								.getColor(R.color.fileitem_background_highlighted)
								: Color.TRANSPARENT);
			} else {
				convertView
						.setBackgroundDrawable(mFolderContent.get(position)
								.isHighlighted() == true ? mListRowSelectedBackground
								: mListRowDefaultBackground);
			}

			// Set text color according to filter status
			int textColor = mListRowTextColorNormal;
			// The mount-point colour takes precedence. The filtered colour is used only while
			// filters are active and this entry's path is filtered.
			if (mFolderContent.get(position).isMountPoint()) {
				textColor = mContext.getResources().getColor(
						R.color.filelist_rowtext_mountpoint);
			} else if (mFolderContent.getFilters().areActive() == true
					&& mFolderContent.isFiltered(mFolderContent.get(position)
							.getFullPath())) {
				textColor = mContext.getResources().getColor(
						R.color.filelist_rowtext_filtered);
			}
			tmpFileName.setTextColor(textColor);
			tmpFileSize.setTextColor(textColor);
			tmpPercentage.setTextColor(textColor);


			// Resize text and icon if necessary
			if (((Main)mContext).getListRowMainFontSize() != -1) {
				// Size and percentage use half the main font size, and the filtered info uses 0.8
				// of that half. For a main size of 20 this gives 10 and 8.
				tmpFileName.setTextSize(TypedValue.COMPLEX_UNIT_DIP,
						((Main)mContext).getListRowMainFontSize());
				tmpFileSize.setTextSize(TypedValue.COMPLEX_UNIT_DIP,
						((Main)mContext).getListRowMainFontSize() / 2);
				tmpFilteredInfo.setTextSize(TypedValue.COMPLEX_UNIT_DIP,
						(float) (((Main)mContext).getListRowMainFontSize() / 2 * 0.8));
				tmpPercentage.setTextSize(TypedValue.COMPLEX_UNIT_DIP,
						((Main)mContext).getListRowMainFontSize() / 2);


				// Initialise variables for actual sizes
				tmpFileName.measure(0, 0);
				tmpFileSize.measure(0, 0);
				float newsize = tmpFileName.getMeasuredHeight()
						+ tmpFileSize.getMeasuredHeight();
				tmpRowImage.getLayoutParams().height = (int) newsize;
				tmpRowImage.getLayoutParams().width = (int) newsize;
				tmpCheckBox.getLayoutParams().height = (int) newsize;
				tmpCheckBox.getLayoutParams().width = (int) (newsize * 0.79);
				if (tmpFolderSelectedIndicator != null) {
					tmpFolderSelectedIndicator.getLayoutParams().height = tmpFileName
							.getMeasuredHeight();
					tmpFolderSelectedIndicator.getLayoutParams().width = tmpFileName
							.getMeasuredHeight();
				}
			}

			tmpRowImage.setVisibility(View.VISIBLE);

			// Add informations about file
			tmpFileName.setText(mFolderContent.get(position).getName());

			
			// (Filtered) Progressbar with folder size
			int calSize;
			int calCount;
			double calPercent;
			// With filters active, only the unfiltered size and count are shown, and the bar's
			// maximum is the parent's size in KiB. Without filters, the filtered size and count
			// are added back to both the entry and its parent.
			if (mFolderContent.getFilters().areActive()) {
				// Progressbar with folder size
				tmpProgressFolderSize
						.setMax((int) (mFolderContent.get(position)
								.getParent().getSize() / 1024));
				if (mFolderContent.get(position).getSize() != null) {
					calSize = (int) (mFolderContent.get(position)
							.getSize() / 1024);
				} else {
					calSize = 0;
				}
				calCount = mFolderContent.get(position).getCount();
				// The percentage is the KiB share of the parent. A 5,000,000-byte entry in a
				// 20,000,000-byte parent gives 4882 and 19531 KiB, so 100 / 19531 × 4882 ≈ 25.00.
				// A zero calSize short-circuits to 0.
				calPercent = (calSize == 0) ? 0 : 100 / Double.valueOf((mFolderContent
						.get(position).getParent().getSize() / 1024))
						* calSize;

				if (mFolderContent.get(position).getFilteredCount() > 0) {
					// The date sort shows the size without the count
					if (mFiles.getSortType() != FileInformationList.SORT_TYPE_DATE) {
						tmpFilteredInfo
							.setText("("
									+ String.format(
											mContext.getResources()
													.getString(
															R.string.fileSizeAndCount),
											ValueConverter
													.ConvertLongToIECbinaryPrefix(mFolderContent.get(position)
															.getFilteredSize() ),ValueConverter
															.FormatNumbers(mFolderContent.get(position)
																	.getFilteredCount()))+ ")");
					}else{
						tmpFilteredInfo
						.setText("("
								+ String.format(
										"%s",
										ValueConverter
												.ConvertLongToIECbinaryPrefix(mFolderContent.get(position)
														.getFilteredSize() )) + ")");
					}
					tmpFilteredInfo.setVisibility(View.VISIBLE);
				} else {
					tmpFilteredInfo.setVisibility(View.GONE);
				}
			} else {
				tmpProgressFolderSize
						.setMax((int) ((mFolderContent.get(position)
								.getParent().getSize() / 1024) + (mFolderContent
								.get(position).getParent().getFilteredSize() / 1024)));
				if (mFolderContent.get(position).getSize() != null) {
					calSize = (int) ((mFolderContent.get(position)
							.getSize() / 1024 + (mFolderContent.get(position)
							.getFilteredSize() / 1024)));
				} else {
					calSize = 0;
				}
				calCount = mFolderContent.get(position).getCount()
						+ mFolderContent
								.get(position)
								.getFilteredCount();
				calPercent = (calSize == 0) ? 0 : 100 / Double
						.valueOf(
								(mFolderContent.get(position).getParent()
										.getSize() / 1024)
										+ (mFolderContent.get(position)
												.getParent()
												.getFilteredSize() / 1024))
						* calSize;

				tmpFilteredInfo.setVisibility(View.GONE);
			}
			// Progress and maximum are both in KiB, so the fill matches the percentage computed
			// above.
			tmpProgressFolderSize.setProgress(calSize);
			tmpProgressFolderSize.setVisibility(View.VISIBLE);
			
			// The date sort puts the item's date before the size.
			if (mFiles.getSortType() != FileInformationList.SORT_TYPE_DATE) {
				// The displayed size is rebuilt from the truncated KiB value times 1024, so it can
				// be up to 1023 bytes below the exact size.
				tmpFileSize
				.setText(String
						.format(mContext
								.getResources()
								.getString(
										R.string.fileSizeAndCount),
										ValueConverter
										.ConvertLongToIECbinaryPrefix(Long.valueOf(
												calSize)
												* 1024),
												ValueConverter
															.FormatNumbers(calCount)));
			}else{
				// Under date sorting, the line shows the entry's date followed by the size. The
				// format has a single placeholder, so the count argument does not appear.
				tmpFileSize
				.setText(mDateFormat.format(mFolderContent.get(position)
						.getDateTime())+String
						.format(" - %s ",
								ValueConverter
								.ConvertLongToIECbinaryPrefix(Long.valueOf(
										calSize)
										* 1024),
										ValueConverter
													.FormatNumbers(calCount)));
			}


			// Formats with two decimals and a literal percent sign: 24.996 becomes "25.00%".
			tmpPercentage
					.setText(String.format("%1.2f%%", calPercent));

			// Mount point
			if (mFolderContent.get(position).isMountPoint()) {
				tmpFileSize.setText(R.string.mountPointHint);
				tmpPercentage.setText("");
			}

		}

		return convertView;
	}

}
