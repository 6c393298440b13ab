package com.alvirel.mytabata;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/**
 * The settings screen that the menu's Settings item opens, for both the PREFERENCES and the
 * PREFERENCESHC action. The preferences are saved where MyTabata reads them.
 */
public class Preferences extends PreferenceActivity
{
    /**
     * addPreferencesFromResource is deprecated on PreferenceActivity, so the warning is silenced
     * here only.
     */
    @SuppressWarnings("deprecation")
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences);
    }
}
