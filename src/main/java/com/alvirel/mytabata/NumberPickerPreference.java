/*
 * Number-entry preference whose text is stored through an Integer. setText parses the text and
 * persists the number's string form, or null when the text is not a number, and notifies
 * dependents only when their blocking state changes. getText renders the stored Integer for the
 * editor and summary, or null when none is held.
 */
package com.alvirel.mytabata;

import android.content.Context;
import android.preference.EditTextPreference;
import android.text.InputType;
import android.util.AttributeSet;

public class NumberPickerPreference extends EditTextPreference
{
    private Integer mInteger;

    public NumberPickerPreference()
    {
        super(null);
    }

    public NumberPickerPreference(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        // The signed flag lets a minus sign be typed; getText then shows any negative value as 0.
        getEditText().setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED);
    }

    public NumberPickerPreference(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        getEditText().setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED);
    }

    public NumberPickerPreference(Context context)
    {
        super(context);
        getEditText().setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED);
    }

    @Override
    public void setText(String text)
    {
        // Blocking state is read before and after the update so that dependents are notified only
        // on a real change.
        final boolean wasBlocking = shouldDisableDependents();

        mInteger = parseInteger(text);

        // Text such as "12a" parses to null and persists null rather than the raw text.
        persistString(mInteger != null ? mInteger.toString() : null);

        final boolean isBlocking = shouldDisableDependents();
        if (isBlocking != wasBlocking)
        {
            notifyDependencyChange(isBlocking);
        }
    }

    @Override
    public String getText()
    {
        // the shown value is kept between 0 and 3599
        if (mInteger != null)
        {
            // 4000 shows as "3599", -5 shows as "0", and 45 is shown unchanged.
            return mInteger.intValue() >= 3600 ? "3599" : mInteger.intValue() < 0 ? "0" : mInteger.toString();
        }

        return null;
    }

    private static Integer parseInteger(String text)
    {
        try
        {
            return Integer.parseInt(text);
        } catch (NumberFormatException e)
        {
            return null;
        }
    }
}
