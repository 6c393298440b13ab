/*
 * Runs a Tabata-style interval timer as a full-screen activity with a translucent overlay action
 * bar. Taps go to the timer's click, and long taps rebuild the timer. loadPreferences reads the
 * default shared preferences and pushes colours, times, set count, sound and pause flags into the
 * timer and its drawCircle. A long tap (only when pauseEnabled) and any return from the settings
 * screen both close and release the current timer, create a new one and reload preferences. When
 * the activity pauses or stops, a running timer is paused; if the timer is on its home screen or
 * done, the keep-screen-on flag is cleared instead.
 */
package com.alvirel.mytabata;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.ViewConfiguration;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import java.lang.reflect.Field;

public class MyTabata extends AppCompatActivity implements OnClickListener, OnLongClickListener
{
    /**
     * Starting values only; loadPreferences overwrites all of these except the colour names stored
     * in the two background fields, whose defaults come from string resources.
     */
    private String restBackground = "Orange";
    private String goBackground = "Green";
    private int goTime = 20;
    private int restTime = 10;
    private int readyTime = 10;
    private int setNo = 8;
    protected boolean soundOn = true;
    protected boolean pauseEnabled = true;

    private TabataTimer tbTimer;
    /**
     * Set once in onCreate; it chooses the settings intent action and whether the menu key opens
     * the options menu.
     */
    private boolean isPreHC = false;

    /**
     * Captured in onCreateOptionsMenu; onPrepareOptionsMenu retitles them, so they must exist
     * before it runs.
     */
    private MenuItem soundMenuItem;
    private MenuItem pauseMenuItem;

    private ActionBar actionBar;
    private ColorDrawable colorDrawable;

    /**
     * Localized colour names, in the same order as the rows of getColourValueAndTextArray.
     */
    private String BLUE, GREEN, PURPLE, RED, YELLOW, ORANGE;

    @SuppressWarnings("deprecation")
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // The window feature is requested before super.onCreate and setContentView, because
        // Android rejects feature requests once content has been added.
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        this.requestWindowFeature(Window.FEATURE_ACTION_BAR_OVERLAY);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.mytabata);

        //menu check for pre honeycomb devices
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB)
            isPreHC = true;

        initialiseActionBar();
        initialiseColorStrings();
        //for HC and later devices: show the overflow menu even with a hardware menu key
        if (!isPreHC)
        {
            try
            {
                ViewConfiguration config = ViewConfiguration.get(this);
                // Reflection on a private static field of ViewConfiguration; any failure is caught
                // and ignored, leaving the default menu-key behaviour.
                Field menuKeyField = ViewConfiguration.class.getDeclaredField("sHasPermanentMenuKey");
                if (menuKeyField != null)
                {
                    menuKeyField.setAccessible(true);
                    menuKeyField.setBoolean(config, false);
                }
            } catch (Exception ex)
            {
            }
        }

        // ARGB white with alpha 0x40, about 25% opacity, so the overlaid action bar stays
        // see-through.
        colorDrawable = new ColorDrawable(Color.parseColor("#40FFFFFF"));
        actionBar.setBackgroundDrawable(colorDrawable);

        LinearLayout layout = findViewById(R.id.layout);
        // The timer must exist before loadPreferences, because every loader calls setters on it.
        tbTimer = new TabataTimer(this);

        layout.setOnClickListener(this);
        layout.setOnLongClickListener(this);

        loadPreferences();

    }

    private void initialiseActionBar()
    {
        actionBar = getSupportActionBar();
        actionBar.setDisplayShowHomeEnabled(false);
        actionBar.setTitle(getResources().getString(R.string.my_tabata));
    }

    private void initialiseColorStrings()
    {
        BLUE = getResources().getString(R.string.blue);
        GREEN = getResources().getString(R.string.green);
        PURPLE = getResources().getString(R.string.purple);
        RED = getResources().getString(R.string.red);
        YELLOW = getResources().getString(R.string.yellow);
        ORANGE = getResources().getString(R.string.orange);
    }

    private String[] getColourStringsArray()
    {
        // Index i here matches row i of getColourValueAndTextArray, which is how
        // loadAndSetBackgroundColour pairs a name with its colours.
        return new String[]
        {BLUE, GREEN, PURPLE, RED, YELLOW, ORANGE};
    }

    private int[][] getColourValueAndTextArray()
    {
        // Each row holds a background colour resource and the text colour resource used on top of
        // it.
        return new int[][]
        {
        {R.color.blue, R.color.blue_text},
        {R.color.green, R.color.green_text},
        {R.color.purple, R.color.purple_text},
        {R.color.red, R.color.red_text},
        {R.color.yellow, R.color.yellow_text},
        {R.color.orange, R.color.orange_text}};
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    // clear flags once you go into an activity, so that the phone can go into
    // screen off mode
    @Override
    protected void onPause()
    {
        // The same check is repeated in onStop.
        if (tbTimer.getHomeScreen() || tbTimer.getDone())
        {
            this.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else
        {
            tbTimer.pause();
        }

        super.onPause();
    }

    @Override
    protected void onStop()
    {
        if (tbTimer.getHomeScreen() || tbTimer.getDone())
        {
            this.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else
        {
            tbTimer.pause();
        }

        super.onStop();
    }

    @Override
    protected void onDestroy()
    {
        tbTimer.release();
        super.onDestroy();
    }

    @Override
    public boolean onLongClick(View v)
    {
        if (pauseEnabled)
        {
            // The old timer is closed and released before it is replaced, and the new one gets all
            // settings again from loadPreferences.
            tbTimer.close();
            tbTimer.release();
            tbTimer = new TabataTimer(this);
            loadPreferences();
        }
        // Returning true consumes the long press, so onClick does not also fire for it.
        return true;
    }

    @Override
    public void onClick(View v)
    {
        tbTimer.click();
    }

    private void loadPreferences()
    {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getBaseContext());

        // The order matters only in that each step writes into the current tbTimer.
        loadAndSetBackgroundColour(pref);
        loadAndSetTimes(pref);
        loadCircleAndSets(pref);
        loadSoundAndPausePrefs();
    }

    private void loadAndSetBackgroundColour(SharedPreferences sp)
    {
        // The preference holds a display name that is matched against the localized names. When
        // the rest key is absent, YELLOW matches index 4 and the timer gets R.color.yellow and
        // R.color.yellow_text. If a name matches nothing, the timer's colour is left unset here.
        goBackground = sp.getString("go_colour_list", GREEN);
        restBackground = sp.getString("rest_colour_list", YELLOW);

        final String[] COLOUR_STRINGS = getColourStringsArray();
        final int[][] COLOUR_VALUES_AND_TEXT = getColourValueAndTextArray();

        for (int i = 0; i < COLOUR_STRINGS.length; i++)
        {
            if (goBackground.contentEquals(COLOUR_STRINGS[i]))
            {
                tbTimer.setGoColour(COLOUR_VALUES_AND_TEXT[i][0]);
                tbTimer.setGoTextColour(COLOUR_VALUES_AND_TEXT[i][1]);
            }
            if (restBackground.contentEquals(COLOUR_STRINGS[i]))
            {
                tbTimer.setRestColour(COLOUR_VALUES_AND_TEXT[i][0]);
                tbTimer.setRestTextColour(COLOUR_VALUES_AND_TEXT[i][1]);
            }
        }
    }

    private void loadAndSetTimes(SharedPreferences sp)
    {
        // Times are stored as strings, and toInt turns anything unparsable into 1: "abc" gives a
        // one-second rest.
        String restBreakTimeStr = sp.getString("rest_set_time", "10");
        String setTimeStr = sp.getString("go_set_time", "20");
        String readyTimeStr = sp.getString("ready_set_time", "10");
        restTime = toInt(restBreakTimeStr);
        goTime = toInt(setTimeStr);
        readyTime = toInt(readyTimeStr);
        tbTimer.setREST_TIME(restTime);
        tbTimer.setGO_TIME(goTime);
        tbTimer.setREADY_TIME(readyTime);
    }

    private void loadCircleAndSets(SharedPreferences sp)
    {
        // the number of circles representing the number of sets
        String setNoStr = sp.getString("set_number", "8");
        setNo = toInt(setNoStr);
        tbTimer.setSETS(setNo);
        // setSet does not redraw, so hideCircles follows to show one circle per set.
        tbTimer.drawCircle.setSet(setNo);
        tbTimer.drawCircle.hideCircles();
    }

    private void loadSoundAndPausePrefs()
    {
        soundOn = getBooleanFromPref("sound_on");
        pauseEnabled = getBooleanFromPref("full_screen_pause");
        tbTimer.setSound(soundOn);
        tbTimer.setPause(pauseEnabled);
    }

    private boolean getBooleanFromPref(String pref)
    {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
        // A missing key reads as true, so sound and pause both start enabled.
        return sp.getBoolean(pref, true);

    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        if (soundOn)
        {
            // Titles name the action the item will take: while sound is on, the item offers to
            // mute.
            soundMenuItem.setTitle(getResources().getString(R.string.mute));
        } else
        {
            soundMenuItem.setTitle(getResources().getString(R.string.unmute));
        }

        if (pauseEnabled)
        {
            pauseMenuItem.setTitle(getResources().getString(R.string.disable_pause));
        } else
        {
            pauseMenuItem.setTitle(getResources().getString(R.string.enable_pause));
        }
        return true;
    }

    private boolean updateBooleanPreferenceState(String key, boolean value)
    {
        SharedPreferences.Editor e = PreferenceManager.getDefaultSharedPreferences(this).edit();
        e.putBoolean(key, value);
        // commit writes synchronously and returns whether the write succeeded.
        return e.commit();
    }

    private int toInt(String num)
    {
        // Null, empty or non-numeric input leaves the fallback of 1, since Integer.parseInt throws
        // NumberFormatException for each.
        int result = 1;
        try
        {
            result = Integer.parseInt(num);
        } catch (NumberFormatException nfe)
        {
        }
        return result;
    }

    // Menu
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        this.getMenuInflater().inflate(R.menu.menu, menu);
        soundMenuItem = menu.findItem(R.id.toggle_sound);
        pauseMenuItem = menu.findItem(R.id.toggle_pause);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // The settings screen is opened by action string, with separate actions for pre- and
        // post-Honeycomb.
        if (item.getItemId() == R.id.menu_settings)
        {
            if (isPreHC)
            {
                // if pre HC creates and old menu
                Intent i = new Intent("com.alvirel.mytabata.PREFERENCES");
                // Request code 1 is not checked in onActivityResult; any return rebuilds the
                // timer.
                startActivityForResult(i, 1);
            } else
            {
                // if post/HC create and holo menu
                Intent intent = new Intent("com.alvirel.mytabata.PREFERENCESHC");
                startActivityForResult(intent, 1);
            }
            return true;
        } else if (item.getItemId() == R.id.toggle_sound)
        {
            toggleSound();
        } else if (item.getItemId() == R.id.toggle_pause)
        {
            togglePause();
        }

        // The toggle items fall through to false after they are handled, and the menu is
        // prepared again so that their titles show the new action.
        invalidateOptionsMenu();
        return false;
    }

    private void toggleSound()
    {
        // The new state is the stored value flipped, not the field flipped; it is then saved and
        // pushed to the timer.
        soundOn = !getBooleanFromPref("sound_on");
        updateBooleanPreferenceState("sound_on", soundOn);
        tbTimer.setSound(soundOn);
    }

    private void togglePause()
    {
        pauseEnabled = !getBooleanFromPref("full_screen_pause");
        updateBooleanPreferenceState("full_screen_pause", pauseEnabled);
        tbTimer.setPause(pauseEnabled);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // The request code, result code and data are ignored, so even a cancelled settings screen
        // rebuilds the timer from the saved preferences.
        tbTimer.close();
        tbTimer.release();
        tbTimer = new TabataTimer(this);
        loadPreferences();
    }

    // important for pre honeycomb devices
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event)
    {
        // open options menu if menu button is pressed
        if ((isPreHC) && (event.getAction() == KeyEvent.ACTION_UP) && (keyCode == KeyEvent.KEYCODE_MENU))
        {
            // Only pre-Honeycomb devices get here; on later devices the key falls through to the
            // default handling.
            openOptionsMenu();
            return true;
        }
        return super.onKeyUp(keyCode, event);
    }
}
