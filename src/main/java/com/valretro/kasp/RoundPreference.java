/*
 * Dialog preference that picks a rounding step index with a seek bar and persists it as an int.
 * The bar always runs from 0 to 100, and an index is scaled by the integer factor 100/mMax, so
 * with mMax 4 each step is 25 progress. While the bar moves, the message shows the step as
 * currency text from getTextValue. The index is saved only when the dialog closes with a positive
 * result.
 */
package com.valretro.kasp;

import android.content.Context;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

public class RoundPreference extends DialogPreference implements SeekBar.OnSeekBarChangeListener {
    private static final String ANDROID_NS = "http://schemas.android.com/apk/res/android";
    private int mMax;
    private int mDefault;
    private int mValue = 0;
    private int mCurrentValue; //while choice in changing, we still save current value
    private SeekBar mSeekBar;
    private TextView mMessage;
    private Context mContext;

    public RoundPreference(Context context, AttributeSet attrs) {
        super(context, attrs);

        mContext = context;

        // Both values come from android: attributes in the preference XML; without them the
        // default falls back to the round resource and max falls back to 100.
        mDefault = attrs.getAttributeIntValue(ANDROID_NS, "defaultValue", Integer.parseInt(mContext.getResources().getString(R.integer.default_pref_round_val)));
        mMax = attrs.getAttributeIntValue(ANDROID_NS, "max", 100);
    }

    @Override
    protected View onCreateDialogView() {
        LayoutInflater inflater =(LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View v = inflater.inflate(R.layout.seek_bar_preference,null);

        if (shouldPersist()) {
            // Reread on each open, so the dialog starts from the last saved index.
            mValue = getPersistedInt(mDefault);
        }

        mMessage = v.findViewById(R.id.dialog_message);
        mMessage.setText(mContext.getResources().getString(R.string.pref_round_val_summ_prefix)+ " " + getTextValue(mValue) + " " + mContext.getResources().getString(R.string.units_currency));
        mSeekBar = v.findViewById(R.id.pref_tax_seekBar);
        mSeekBar.setOnSeekBarChangeListener(this);
        mSeekBar.setMax(100); //max value for unified calc, hardcoded
        mCurrentValue = mValue; // OK without a move keeps the value shown
        // E.g. mMax 4 and index 3 give progress 3 × 25 = 75.
        mSeekBar.setProgress(mValue*(100/mMax));

        return v;
    }

    @Override
    protected void onDialogClosed(boolean positiveResult) {
        super.onDialogClosed(positiveResult);
        // Cancel discards mCurrentValue; the next open rereads the persisted value.
        if (!positiveResult) {
            return;
        }

        if (shouldPersist()) {
            persistInt(mCurrentValue);
        }

        notifyChanged();
    }

    @Override
    protected void onSetInitialValue(boolean restore, Object defaultValue) {
        super.onSetInitialValue(restore, defaultValue);
        if (restore) {
            mValue = shouldPersist() ? getPersistedInt(mDefault) : 0;
        }
        else {
            // Used when nothing is persisted yet; the cast expects an Integer default.
            mValue = (Integer)defaultValue;
        }
    }

    public void onProgressChanged(SeekBar seek, int value, boolean fromTouch) {
        // Integer division snaps progress to an index: with factor 25, progress 60 gives 2.
        mCurrentValue = value/(100/mMax);
        mMessage.setText(mContext.getResources().getString(R.string.pref_round_val_summ_prefix)+ " " + getTextValue(mCurrentValue) + " " + mContext.getResources().getString(R.string.units_currency));
    }

    public void onStartTrackingTouch(SeekBar seek) {}

    public void onStopTrackingTouch(SeekBar seek) {
    }

    /**
     * Maps an index to step text with a decimal comma, matching steps 0 to 4 in
     * MainActivity.round; any other index gives "0".
     */
    public static String getTextValue(int val){
        String out = "0";
        switch(val){
            case 0: out = "0,05"; break;
            case 1 : out = "0,10"; break;
            case 2 : out = "0,20"; break;
            case 3 : out = "0,50"; break;
            case 4 : out = "1"; break;
        }
        return  out;
    }
}
