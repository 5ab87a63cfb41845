package com.valretro.kasp;

import android.content.Context;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

/**
 * Dialog with a seek bar whose 0..100 progress maps linearly onto the min..max tax range. The
 * chosen int is persisted only when the dialog closes positively.
 */
public class TaxPreference extends DialogPreference implements SeekBar.OnSeekBarChangeListener {
	
	private static final String ANDROID_NS="http://schemas.android.com/apk/res/android";
	private static final String KASP_NS = "http://kasp.valretro.com";
	
	private SeekBar mSeekBar;
	private TextView mMessage;
	private Context mContext;
	private int mDefault;
	private int mMax;
	private int mMin;
	private int mValue = 0;
	private int mCurrentValue;

	public TaxPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
       
        mDefault = attrs.getAttributeIntValue(ANDROID_NS, "defaultValue", Integer.parseInt(mContext.getResources().getString(R.integer.default_pref_tax_val)));       
        mMax = attrs.getAttributeIntValue(ANDROID_NS, "max", 100);
        mMin = attrs.getAttributeIntValue(KASP_NS, "min", 0);
        // From here mMax holds the span max - min. Progress 0 to 100 maps onto it, so a span of
        // 25 gives 4 progress per unit.
        mMax = mMax - mMin;
    }

    @Override 
    protected View onCreateDialogView() {
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.seek_bar_preference, null);

        // A persisted value takes precedence over the one set in onSetInitialValue.
        if (shouldPersist()) mValue = getPersistedInt(mDefault);

        mMessage = view.findViewById(R.id.dialog_message);
        mMessage.setText(String.valueOf(mValue) + mContext.getResources().getString(R.string.pref_tax_val_summ_suffix));

        mSeekBar = view.findViewById(R.id.pref_tax_seekBar);
        mSeekBar.setOnSeekBarChangeListener(this);
        mSeekBar.setMax(100);
        // With min 0, span 25 and value 10, progress is 10 * 100 / 25 = 40. Rounding up makes the
        // inverse below give the value back when the span does not divide 100.
        mCurrentValue = mValue; // OK without a move keeps the value shown
        mSeekBar.setProgress((int) Math.ceil((mValue-mMin)*100f/mMax));
        
        return view;
    }

    @Override 
    protected void onDialogClosed(boolean positiveResult) {
        
    	super.onDialogClosed(positiveResult);

        // Cancelling leaves the persisted value unchanged.
        if (!positiveResult) return;        

        if (shouldPersist()) persistInt(mCurrentValue);
        
        notifyChanged();
		
	}

	@Override
    protected void onSetInitialValue(boolean restore, Object defaultValue) {
		
        super.onSetInitialValue(restore, defaultValue);
        if (restore) {
        	mValue = shouldPersist() ? getPersistedInt(mDefault) : 0;
        } else {
        	mValue = (Integer)defaultValue;
        }        
    }

	@Override
	public void onProgressChanged(SeekBar seek, int progress, boolean fromUser) {
		// Inverse of the mapping above, with truncation: progress 43 with span 25 gives
		// 43 * 25 / 100 = 10, plus min.
		mCurrentValue = (progress*mMax/100)+mMin;
		mMessage.setText(String.valueOf(mCurrentValue) + mContext.getResources().getString(R.string.pref_tax_val_summ_suffix));
	}

	@Override
	public void onStartTrackingTouch(SeekBar seek) {}

	@Override
	public void onStopTrackingTouch(SeekBar seek) {}
	
}
