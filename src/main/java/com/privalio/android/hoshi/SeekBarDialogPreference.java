/*
 * Shows an integer setting as a dialog with a seek bar, a summary text and a live value label. The
 * constructor reads the bar's maximum and default from the XML attributes. onBindDialogView fills
 * the views from the saved value or, if none, the default. onProgressChanged keeps currentValue
 * and the label in step while dragging, and onDialogClosed either stores currentValue or rolls it
 * back. A savedValue of -1 means nothing saved yet, so setValue must run before the dialog opens
 * for a stored value to show.
 */
package com.privalio.android.hoshi;

import android.content.Context;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

public class SeekBarDialogPreference extends DialogPreference implements SeekBar.OnSeekBarChangeListener {
    
    private SeekBar seekBar; 
    private TextView textViewSummary;
    private TextView textViewValue;
    
    private String summary;
    private String unit;
    private int max;
    private int defaultValue;
    private int currentValue;
    private int savedValue;
    private int offset;
    
    // constructor
    public SeekBarDialogPreference(Context context, AttributeSet attrs) { 
          
        super(context, attrs); 

        String ns = "http://schemas.android.com/apk/res/android"; 
        // Bar range is 0..max, with max 10 if the attribute is absent.
        max = attrs.getAttributeIntValue(ns, "max", 10);
        defaultValue = attrs.getAttributeIntValue(ns, "defaultValue", 0);
        summary = (String) this.getSummary();
        // -1 in both values marks "not set"; onBindDialogView and onDialogClosed then fall back to
        // defaultValue.
        currentValue = -1;
        savedValue = -1;
        offset = 0;
        unit = "";
        
        this.setDialogLayoutResource(R.layout.seekbardialog);
    }
    
    /**
     * After this, onProgressChanged skips label updates because of its null check.
     */
    public final void clearViews() {
    	seekBar = null;
    	textViewSummary = null;
    	textViewValue = null;
    }
    
    /**
     * Sets both values so the next bind shows this value and a cancel returns to it.
     */
    public final void setValue(int savedValue) {
    	currentValue = savedValue;
    	this.savedValue = savedValue;
    }
    
    public final void setUnit(String unit) {
    	this.unit= unit;
    }
    
    public final void setOffset(int offset) {
    	this.offset = offset;
    }
          
    @Override 
    protected void onBindDialogView(View view) { 
    	
        super.onBindDialogView(view);
          
        // SeekBar の設定 
        seekBar = (SeekBar)view.findViewById(R.id.seekBar); 
        seekBar.setOnSeekBarChangeListener(this);
        seekBar.setIndeterminate(false);
        seekBar.setMax(max);
          
        // TextView(summary) の設定 
        textViewSummary = (TextView)view.findViewById(R.id.textViewSummary); 
        textViewSummary.setText(summary); 
         
        // TextView(value) の設定　　 
        textViewValue = (TextView)view.findViewById(R.id.textViewValue);
        
        // Secondary progress keeps the default visible on the bar as a reference mark.
        seekBar.setSecondaryProgress(defaultValue);
        
        if(savedValue == -1){
        	// 保存値なし
        	textViewValue.setText(defaultValue + offset + unit);
        	seekBar.setProgress(defaultValue);
            currentValue = defaultValue;
        }else{
        	// 保存値あり
        	textViewValue.setText(savedValue + offset + unit);
        	seekBar.setProgress(savedValue);
        	currentValue = savedValue;
        }
    }
    
    
    @Override 
    protected void onDialogClosed(boolean positiveResult) { 

    	if (positiveResult) {
    		savedValue = currentValue;
    		// Stores the raw progress; offset and unit apply only to the displayed text.
    		persistInt(currentValue);
    	} else {
    		// Cancel drops the dragged value and returns to the last saved value, or the default
    		// if none.
    		if(savedValue == -1){
    			currentValue = defaultValue;
    		}else{
    			currentValue = savedValue;
    		}
    	}

        super.onDialogClosed(positiveResult); 
     } 
    
	@Override
	public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
		currentValue = progress;
		// Shows progress shifted by offset; the null check covers calls made before binding or
		// after clearViews.
		if(textViewValue != null)textViewValue.setText(offset + progress + unit);
	}

	// -- Do nothing -- 
	@Override public void onStartTrackingTouch(SeekBar seekBar) { } 
	@Override public void onStopTrackingTouch(SeekBar seekBar) { } 
}
