/*
 * Checks the timer end to end through AppHost. Each case seeds the default shared preferences with
 * string values, launches the app, plays user steps and compares the screen with an expected
 * string. after joins label, time, background name, circles and an "on" marker, so one assertion
 * covers a whole screen; where the label varies, a regex strips it first. plays counts the sounds
 * the running timer has played.
 */
package com.alvirel.mytabata;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.media.SoundPool;
import android.preference.PreferenceManager;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/** Each job of MyTabata through the app as the start (AppHost) launches it. */
@RunWith(RobolectricTestRunner.class)
public class MyTabataTest
{
    /**
     * Set by launch, which each case calls before any step.
     */
    private AppHost host;

    private static SharedPreferences prefs()
    {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    /** Saves the given key and value pairs, then launches the app. */
    private void launch(String... saved) throws Exception
    {
        SharedPreferences.Editor e = prefs().edit();
        // Arguments come as key and value pairs, all stored as strings; an odd count makes saved[i
        // + 1] throw. commit writes synchronously, so the app sees the values when it launches.
        for (int i = 0; i < saved.length; i += 2)
        {
            e.putString(saved[i], saved[i + 1]);
        }
        e.commit();
        host = new AppHost().launch();
    }

    /** Plays the steps; returns label, time, background, circles and "on" while the screen is kept on. */
    private String after(String... steps) throws Exception
    {
        for (String step : steps)
        {
            host.step(step);
        }
        return host.text(R.id.LabelTextView) + " " + host.text(R.id.TimeTextView) + " " + host.background() + " "
                + host.circles() + (host.keepsScreenOn() ? " on" : "");
    }

    private int plays(int sound)
    {
        // Reads the activity's tbTimer field and that object's spool field by reflection, then
        // counts the playbacks Robolectric recorded for the raw resource id.
        SoundPool pool = ReflectionHelpers.getField(ReflectionHelpers.getField(host.activity(), "tbTimer"), "spool");
        return shadowOf(pool).getResourcePlaybacks(sound).size();
    }

    @Test
    public void launchShowsTheStartScreen() throws Exception
    {
        launch();
        assertEquals("title=My Tabata | label=Tap to start | time=Tabata | background=blue | circles=BBBBBBBB"
                + " | menu=Settings, Mute, Disable pause", host.screen());
    }

    @Test
    public void sessionRunsReadyGoRestAndDone() throws Exception
    {
        // Ready ends at 3 seconds and go at 6; the wait of 5 then covers the 2 of rest and the 3
        // of the last go, reaching done.
        launch("ready_set_time", "3", "go_set_time", "3", "rest_set_time", "2", "set_number", "2");
        assertEquals("Ready 00:03 yellow BB on", after("tap"));
        assertEquals("GO! 00:03 green BB on", after("wait 3"));
        assertEquals("Rest 00:02 yellow WB on", after("wait 3"));
        // The done label is one of several faces, so its word is stripped here and checked against
        // the list below.
        assertEquals("Done blue WW", after("wait 5").replaceFirst("^\\S+ ", ""));
        assertTrue(Arrays.asList(":)", ";)", ":-)", ":D", "=)", "=D", "XD").contains(host.text(R.id.LabelTextView)));
        // Ready and rest start with the stop sound; beeps on the last seconds, not on a phase's first
        assertEquals(2, plays(R.raw.go_sound));
        assertEquals(2, plays(R.raw.stop_sound));
        assertEquals(7, plays(R.raw.ready_sound));
        assertEquals(1, plays(R.raw.done_sound));
    }

    @Test
    public void moreThanEightSetsStartTheCirclesOver() throws Exception
    {
        // With one-second phases, set k's rest starts at 2k, so at 16 the eighth rest shows all
        // eight circles white; two more seconds finish the ninth set and the circles start over
        // with one W.
        launch("ready_set_time", "1", "go_set_time", "1", "rest_set_time", "1", "set_number", "9");
        assertEquals("Rest 00:01 yellow WWWWWWWW on", after("tap", "wait 16"));
        assertEquals("Done blue W", after("wait 2").replaceFirst("^\\S+ ", ""));
    }

    @Test
    public void tapPausesAndResumesOnlyWhilePausingIsEnabled() throws Exception
    {
        launch();
        // The tap comes two seconds into the default ten-second ready; the regex below drops the
        // paused label, which is Paused, two spaces and one more word.
        after("tap", "wait 2", "tap");
        assertTrue(host.text(R.id.LabelTextView).startsWith("Paused  "));
        // After five more seconds the time is still 00:08 and the screen isn't kept on, so a
        // paused session doesn't count down.
        assertEquals("00:08 yellow BBBBBBBB", after("wait 5").replaceFirst("^.*  \\S+ ", ""));
        assertEquals("Ready 00:07 yellow BBBBBBBB on", after("tap", "wait 1"));
        // With pausing disabled the tap doesn't pause, so the time keeps running down to 00:06.
        assertEquals("Ready 00:06 yellow BBBBBBBB on", after("menu Disable pause", "tap", "wait 1"));
    }

    @Test
    public void tapAfterDoneReturnsToTheStartScreen() throws Exception
    {
        launch("ready_set_time", "1", "go_set_time", "1", "set_number", "1");
        assertEquals("Done blue W", after("tap", "wait 2").replaceFirst("^\\S+ ", ""));
        assertEquals("Tap to start Tabata blue B", after("tap"));
        assertEquals("Ready 00:01 yellow B on", after("tap"));
    }

    @Test
    public void longPressStartsAFreshTimerWhilePausingIsEnabled() throws Exception
    {
        launch("set_number", "3");
        after("tap", "wait 2");
        // The stored set count changes mid-session, and the long press builds a fresh timer that
        // reads it, so two circles show; with pausing disabled the long press leaves the ready
        // phase running at 00:09.
        prefs().edit().putString("set_number", "2").commit();
        assertEquals("Tap to start Tabata blue BB", after("long press"));
        assertEquals("Ready 00:09 yellow BB on", after("menu Disable pause", "tap", "wait 1", "long press"));
    }

    @Test
    public void menuMutesAndUnmutes() throws Exception
    {
        launch();
        after("menu Mute", "tap", "wait 12");
        assertFalse(prefs().getBoolean("sound_on", true));
        assertEquals("Settings, Unmute, Disable pause", String.join(", ", host.menuTitles()));
        assertEquals(0, plays(R.raw.stop_sound) + plays(R.raw.ready_sound) + plays(R.raw.go_sound));
        after("menu Unmute", "wait 20");
        assertTrue(prefs().getBoolean("sound_on", false));
        assertEquals("Settings, Mute, Disable pause", String.join(", ", host.menuTitles()));
        assertEquals(1, plays(R.raw.stop_sound));
    }

    @Test
    public void menuDisablesAndEnablesPause() throws Exception
    {
        launch();
        after("menu Disable pause");
        assertFalse(prefs().getBoolean("full_screen_pause", true));
        assertEquals("Settings, Mute, Enable pause", String.join(", ", host.menuTitles()));
        after("menu Enable pause");
        assertTrue(prefs().getBoolean("full_screen_pause", false));
        assertEquals("Settings, Mute, Disable pause", String.join(", ", host.menuTitles()));
    }

    @Test
    public void settingsAreAppliedOnReturn() throws Exception
    {
        launch();
        after("menu Settings", "set go_set_time=75", "set rest_set_time=2", "set ready_set_time=2", "set set_number=2",
                "set go_colour_list=Red", "set rest_colour_list=Purple", "set sound_on=false", "back");
        assertEquals("Ready 00:02 purple BB on", after("tap"));
        assertEquals("GO! 01:15 red BB on", after("wait 2"));
        assertEquals("Rest 00:02 purple WB on", after("wait 75"));
        assertEquals(0, plays(R.raw.stop_sound));
    }

    @Test
    public void pickersStoreTheNumberShowItClampedAndClearText() throws Exception
    {
        launch();
        after("menu Settings", "set go_set_time=5000", "set set_number=150");
        // Rows show values clamped to 0..3599 seconds and 1..99 sets while the typed text is
        // stored as is; text that isn't a number removes the key, so ready falls back to its
        // ten-second default.
        assertTrue(host.screen().contains("Go time (seconds) = 3599 |") && host.screen().contains("Number of sets = 99 |"));
        assertEquals("5000", prefs().getString("go_set_time", null));
        assertEquals("150", prefs().getString("set_number", null));
        after("set go_set_time=-4", "set set_number=0", "set ready_set_time=abc");
        assertTrue(host.screen().contains("Go time (seconds) = 0 |") && host.screen().contains("Number of sets = 1 |"));
        assertFalse(prefs().contains("ready_set_time"));
        assertEquals("Ready 00:10", after("set go_set_time=20", "set set_number=8", "back", "tap").substring(0, 11));
    }

    @Test
    public void leavingPausesARunningSessionOnly() throws Exception
    {
        launch();
        assertEquals("Tap to start Tabata blue BBBBBBBB", after("leave", "return"));
        // Leaving mid-session pauses it and drops the screen-on flag, and returning doesn't resume
        // it, so three seconds later the time is still 00:08 until a tap.
        after("tap", "wait 2", "leave");
        assertTrue(host.text(R.id.LabelTextView).startsWith("Paused") && !host.keepsScreenOn());
        assertEquals("00:08 yellow BBBBBBBB", after("return", "wait 3").replaceFirst("^.*  \\S+ ", ""));
        assertEquals("Ready 00:07 yellow BBBBBBBB on", after("tap", "wait 1"));
    }
}
