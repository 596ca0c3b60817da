/*
 * Keeps an int preference that the user picks on a SeekBar inside a dialog. The constructor reads
 * the bounds from XML attributes, and onSetInitialValue loads the stored value or seeds it.
 * onBindDialogView maps the value onto the bar as an offset from the minimum, and onDialogClosed
 * maps it back and persists it only on a positive close that the change listener accepts. While
 * the dialog is open, onProgressChanged keeps the shown number in step with the bar.
 */
package com.telsarix.storageanalyser.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.telsarix.storageanalyser.R;

/**
 * An int preference chosen on a slider in a dialog (dialog_slider), bounded by the minValue and
 * maxValue attributes.
 */
public class SeekBarPreference extends DialogPreference implements SeekBar.OnSeekBarChangeListener
{
	/**
	 * The bounds are read once, in the constructor, and are 0 and 100 when the attributes are
	 * absent.
	 */
	int mMinValue;
	int mMaxValue;
	/**
	 * The last accepted value, from which the dialog starts; it changes only on a confirmed close.
	 */
	int mValue;
	/**
	 * These are set in onBindDialogView, so onDialogClosed and onProgressChanged depend on the
	 * dialog view having been bound first.
	 */
	SeekBar mSeekBar;
	TextView mCurrentValue;

	public SeekBarPreference(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		TypedArray bounds = context.obtainStyledAttributes(attrs, R.styleable.com_telsarix_storageanalyser_ui_SeekBarPreference);
		mMinValue = bounds.getInt(R.styleable.com_telsarix_storageanalyser_ui_SeekBarPreference_minValue, 0);
		mMaxValue = bounds.getInt(R.styleable.com_telsarix_storageanalyser_ui_SeekBarPreference_maxValue, 100);
		// The TypedArray is released only after both bounds have been read from it.
		bounds.recycle();
		setDialogLayoutResource(R.layout.dialog_slider);
	}

	@Override
	protected Object onGetDefaultValue(TypedArray a, int index)
	{
		// The XML default falls back to the minimum when the attribute holds no int.
		return a.getInt(index, mMinValue);
	}

	@Override
	protected void onSetInitialValue(boolean restorePersistedValue, Object defaultValue)
	{
		// Restoring reads the stored int, or the minimum if none is stored; otherwise the XML
		// default is used and written at once, so later reads find it.
		mValue = restorePersistedValue ? getPersistedInt(mMinValue) : (Integer) defaultValue;
		if (!restorePersistedValue)
			persistInt(mValue);
	}

	@Override
	protected void onBindDialogView(View view)
	{
		super.onBindDialogView(view);
		((TextView) view.findViewById(R.id.min_value)).setText(String.valueOf(mMinValue));
		((TextView) view.findViewById(R.id.max_value)).setText(String.valueOf(mMaxValue));
		mCurrentValue = (TextView) view.findViewById(R.id.current_value);
		mSeekBar = (SeekBar) view.findViewById(R.id.seek_bar);
		// SeekBar progress always starts at 0, so the bar spans max minus min; with min 10 and max
		// 50 it runs 0..40.
		mSeekBar.setMax(mMaxValue - mMinValue);
		mSeekBar.setOnSeekBarChangeListener(this);
		// A value of 25 with min 10 becomes progress 15; the text is also set directly below, in
		// case setProgress fires no callback.
		mSeekBar.setProgress(mValue - mMinValue);
		mCurrentValue.setText(String.valueOf(mValue));
	}

	@Override
	protected void onDialogClosed(boolean positiveResult)
	{
		// Progress 15 with min 10 reads back as 25; the value is read even on cancel but is used
		// only when the close is positive and the listener accepts it.
		int value = mSeekBar.getProgress() + mMinValue;
		if (positiveResult && callChangeListener(value))
		{
			mValue = value;
			persistInt(value);
		}
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
	{
		// Shows the absolute value rather than the bar's offset while the user drags.
		mCurrentValue.setText(String.valueOf(progress + mMinValue));
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar)
	{
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar)
	{
	}
}
