/*
 * A number-only text preference that keeps the typed value as an Integer, stores it as a string
 * (or null when it does not parse) and reads it back clamped to the range 1 to 99. setText stores
 * the value and notifies dependents; getText applies the clamp to what was stored.
 */
package com.alvirel.mytabata;

import android.content.Context;
import android.preference.EditTextPreference;
import android.text.InputType;
import android.util.AttributeSet;

public class SetPickerPreference extends EditTextPreference {
	private Integer mInteger;
	public SetPickerPreference(){
		super(null);
	}

	public SetPickerPreference(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
		getEditText().setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED); 



	}
	public SetPickerPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		getEditText().setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED); 
	}
	
	public SetPickerPreference(Context context) {
		super(context);
		getEditText().setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED); 
	}
	
	@Override
	public void setText(String text){
	
			 // Dependents are told only when the blocking state differs before and after the
			 // store, so both states are sampled around it.
			 final boolean wasblocking = shouldDisableDependents();
	        mInteger = parseInteger(text);
	        persistString(mInteger != null ? mInteger.toString() : null);
	        final boolean isblocking = shouldDisableDependents();
	        if (isblocking != wasblocking) {
	            notifyDependencyChange(isblocking);
	        }
	    
	
}

	@Override
	public String getText() {
		if(mInteger != null){
			// Only the returned text is clamped, not the stored value: a stored 150 reads as "99",
			// a stored -3 or 0 reads as "1", and 12 reads as "12".
			if(mInteger>99){
			return "99";
		}else if(mInteger <= 0){
			return "1";
		}else{
		return mInteger.toString();}
		}else
			return null;
	}

	/**
	 * Text that is not a whole number, including null (parseInt throws NumberFormatException for
	 * it), gives null.
	 */
	private static Integer parseInteger(String text) {
		try {
			return Integer.parseInt(text);
		} catch (NumberFormatException e) {
			return null;
		}
	}
}
