/*
 * Drives the app under Robolectric as a user would and renders what each screen shows as one line
 * of text. launch starts the activity behind the package's launcher intent. After that, step
 * applies one named action and drains the main looper, and screen, text, background, circles and
 * menuTitles read the state back. The app and settings controllers are the shared state: settings
 * is non-null only between a menu step that starts another activity and the back step that closes
 * it. While it is set, screen lists that activity's preferences instead of the main screen. launch
 * must run before any other method.
 */
package com.alvirel.mytabata;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.TwoStatePreference;
import android.view.Menu;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;

/**
 * The start: the Android host's part and no more. It launches the app in Robolectric from its
 * manifest's launcher entry, plays the user steps given in -Dsteps (separated by commas) and
 * prints what the screen shows after each. The steps: tap, long press, wait N (seconds),
 * menu TITLE, set KEY=VALUE (on the settings screen), back, leave, return.
 */
@RunWith(RobolectricTestRunner.class)
public class AppHost
{
    private Context context;
    private ActivityController<? extends Activity> app;
    /**
     * The activity started from a menu item, or null while only the main activity is showing; set
     * and back need it to be set.
     */
    private ActivityController<? extends Activity> settings;
    /**
     * The intent that started settings, handed back to the main activity with the settings result
     * in back.
     */
    private Intent settingsIntent;

    @Test
    public void play() throws Exception
    {
        launch();
        System.out.println("start: " + screen());
        // An empty or missing steps property yields no steps, and blank entries such as one after
        // a trailing comma are skipped, so only the start line prints.
        for (String step : System.getProperty("steps", "").split(","))
        {
            if (!step.trim().isEmpty())
            {
                step(step.trim());
                System.out.println(step.trim() + ": " + screen());
            }
        }
    }

    public AppHost launch() throws Exception
    {
        context = RuntimeEnvironment.getApplication();
        // Frames take no time, so that a wait of N seconds is N ticks of the timer.
        ShadowChoreographer.setFrameDelay(Duration.ZERO);
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(context.getPackageName());
        // Starts the first activity that answers the launcher intent; get(0) throws if the package
        // declares none.
        app = start(context.getPackageManager().queryIntentActivities(launcher, 0).get(0), launcher);
        return this;
    }

    private ActivityController<? extends Activity> start(ResolveInfo info, Intent intent) throws Exception
    {
        // Loads the class named in the resolved activity info and builds it with a copy of the
        // intent, so the caller's intent object isn't the one the activity receives.
        ActivityController<? extends Activity> c = Robolectric
                .buildActivity(Class.forName(info.activityInfo.name).asSubclass(Activity.class), new Intent(intent));
        // setup runs create, start, post-create, resume and visible; idling afterwards runs the
        // work the activity posted while starting, before anything reads its views.
        c.setup();
        idle();
        return c;
    }

    public void step(String step) throws Exception
    {
        // The argument is everything after the first space, so "wait 3" gives "3" and "menu
        // Disable pause" gives "Disable pause".
        String arg = step.contains(" ") ? step.substring(step.indexOf(' ') + 1).trim() : "";
        // Only the first word picks the action, so "long press" reaches the long case.
        switch (step.split(" ")[0])
        {
        case "tap":
            layout().performClick();
            break;
        case "long":
            layout().performLongClick();
            break;
        case "wait":
            // Moves the looper's clock forward by whole seconds, running each task that falls due
            // on the way; an argument that isn't a number throws NumberFormatException.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(Long.parseLong(arg)));
            break;
        case "menu":
            menu(arg);
            break;
        case "set":
            set(arg.substring(0, arg.indexOf('=')), arg.substring(arg.indexOf('=') + 1));
            break;
        case "back":
            back();
            break;
        case "leave":
            app.pause().stop();
            break;
        case "return":
            app.restart().resume();
            break;
        default:
            throw new IllegalArgumentException("unknown step: " + step);
        }
        // Every step ends by running the tasks already due, so screen reads settled views; only
        // the wait step moves the clock.
        idle();
    }

    private void menu(String title) throws Exception
    {
        // A title not in the toolbar menu selects nothing, but an activity started earlier is
        // still picked up below.
        int item = menuTitles().indexOf(title);
        if (item >= 0)
        {
            Menu menu = toolbar().getMenu();
            menu.performIdentifierAction(menu.getItem(item).getItemId(), 0);
        }
        // When the main activity started another one, it is paused, the new one is started and set
        // up, and only then is the main one stopped, the order Android uses when one activity
        // covers another.
        Intent started = shadowOf(app.get()).getNextStartedActivity();
        if (started != null)
        {
            app.pause();
            settingsIntent = started;
            settings = start(context.getPackageManager().resolveActivity(started, 0), started);
            app.stop();
        }
    }

    /** Opens the preference's dialog from its list row and enters, picks or ticks the value. */
    private void set(String key, String value)
    {
        PreferenceActivity screen = (PreferenceActivity) settings.get();
        @SuppressWarnings("deprecation")
        Preference pref = screen.findPreference(key);
        // Clicking a two-state row toggles it, so the click is skipped when the box already holds
        // the wanted value; set sound_on=false on an unticked box returns here.
        if (pref instanceof TwoStatePreference && ((TwoStatePreference) pref).isChecked() == Boolean.parseBoolean(value))
        {
            return;
        }
        ListView list = screen.getListView();
        ListAdapter adapter = list.getAdapter();
        // Clicks the row whose item is this exact preference object, which opens the dialog for
        // text and list preferences or toggles a two-state one.
        for (int i = 0; i < adapter.getCount(); i++)
        {
            if (adapter.getItem(i) == pref)
            {
                list.performItemClick(adapter.getView(i, null, list), i, adapter.getItemId(i));
            }
        }
        // Lets the opened dialog show before it is fetched as the latest dialog.
        idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        if (pref instanceof EditTextPreference)
        {
            ((EditTextPreference) pref).getEditText().setText(value);
            // The text goes into the dialog's field and is stored only when the positive button is
            // pressed.
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        } else if (pref instanceof ListPreference)
        {
            // findIndexOfValue gives the row of the value among the list's entry values, and
            // clicking that row stores it.
            shadowOf(dialog).clickOnItem(((ListPreference) pref).findIndexOfValue(value));
        }
    }

    private void back()
    {
        // Mirrors returning from a covering activity: settings goes back and pauses, the main
        // activity restarts, receives the result under the intent that launched settings and
        // resumes, and only then is settings stopped and destroyed.
        Activity screen = settings.get();
        screen.onBackPressed();
        settings.pause();
        app.restart();
        shadowOf(app.get()).receiveResult(settingsIntent, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        app.resume();
        settings.stop().destroy();
        // With settings cleared, screen describes the main activity again.
        settings = null;
    }

    private static void idle()
    {
        // Runs the tasks due now without moving the clock.
        shadowOf(Looper.getMainLooper()).idle();
    }

    public Activity activity()
    {
        return app.get();
    }

    private View layout()
    {
        return activity().findViewById(R.id.layout);
    }

    private Toolbar toolbar()
    {
        return activity().findViewById(androidx.appcompat.R.id.action_bar);
    }

    public String text(int id)
    {
        return ((TextView) activity().findViewById(id)).getText().toString();
    }

    /** The colour name of the background, or its hex value if it is none of the six. */
    public String background()
    {
        int colour = ((ColorDrawable) layout().getBackground()).getColor();
        for (String name : new String[] {"blue", "green", "purple", "red", "yellow", "orange"})
        {
            // Each name is looked up as a colour resource of the app's package and compared by
            // ARGB value; a colour matching none of the six comes back as hex, such as ffffffff
            // for 0xFFFFFFFF.
            if (context.getColor(context.getResources().getIdentifier(name, "color", context.getPackageName())) == colour)
            {
                return name;
            }
        }
        return Integer.toHexString(colour);
    }

    /** The circles shown, W for white and B for black. */
    public String circles()
    {
        StringBuilder s = new StringBuilder();
        int[] ids = {R.id.circle1, R.id.circle2, R.id.circle3, R.id.circle4, R.id.circle5, R.id.circle6, R.id.circle7, R.id.circle8};
        for (int id : ids)
        {
            ImageView circle = activity().findViewById(id);
            if (circle.getVisibility() == View.VISIBLE)
            {
                // Only visible circles count, in order circle1 to circle8; a drawable created from
                // white_circle reads W and any other B, so eight circles with the first two white
                // give WWBBBBBB.
                s.append(shadowOf(circle.getDrawable()).getCreatedFromResId() == R.drawable.white_circle ? 'W' : 'B');
            }
        }
        return s.toString();
    }

    public List<String> menuTitles()
    {
        List<String> titles = new ArrayList<>();
        Menu menu = toolbar().getMenu();
        for (int i = 0; i < menu.size(); i++)
        {
            titles.add(menu.getItem(i).getTitle().toString());
        }
        return titles;
    }

    public boolean keepsScreenOn()
    {
        return (activity().getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0;
    }

    public String screen()
    {
        if (settings != null)
        {
            StringBuilder s = new StringBuilder("settings:");
            @SuppressWarnings("deprecation")
            ListAdapter prefs = ((PreferenceActivity) settings.get()).getListView().getAdapter();
            for (int i = 0; i < prefs.getCount(); i++)
            {
                Preference p = (Preference) prefs.getItem(i);
                // Text and list preferences show their stored string, and every other row is read
                // as a two-state preference's checked flag.
                Object value = p instanceof EditTextPreference ? ((EditTextPreference) p).getText()
                        : p instanceof ListPreference ? ((ListPreference) p).getValue() : ((TwoStatePreference) p).isChecked();
                s.append(" | ").append(p.getTitle()).append(" = ").append(value);
            }
            return s.toString();
        }
        // Each part is separated by " | ", and the screen-on part appears only while the window
        // keeps the screen on.
        return "title=" + toolbar().getTitle() + " | label=" + text(R.id.LabelTextView) + " | time=" + text(R.id.TimeTextView)
                + " | background=" + background() + " | circles=" + circles() + (keepsScreenOn() ? " | screen kept on" : "")
                + " | menu=" + String.join(", ", menuTitles());
    }
}
