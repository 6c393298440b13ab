/*
 * Tracks set progress on eight circle ImageViews in the given activity. The constructor looks them
 * up and dims those used for sets, hideCircles shows one circle per set, finishSet turns the next
 * circle white, and reset turns them all black again. sets is the count currently shown and
 * originalSets is the configured count that reset restores. setSet changes both but redraws
 * nothing, so hideCircles must be called after it.
 */
package com.alvirel.mytabata;

import android.app.Activity;
import android.view.View;
import android.widget.ImageView;

public class DrawCircle
{
    private Activity myTabata;
    private ImageView[] ivArray;
    /**
     * Index of the circle finishSet whitens next, running from 0 up to 8.
     */
    private int display;
    private int sets;
    private int originalSets;

    public DrawCircle(Activity myTabata, int sets)
    {
        this.myTabata = myTabata;
        display = 0;
        this.originalSets = sets;
        this.sets = sets;
        ivArray = findCircles();
        changeOpacity();
    }

    private ImageView[] findCircles()
    {
        ImageView circle1 = myTabata.findViewById(R.id.circle1);
        ImageView circle2 = myTabata.findViewById(R.id.circle2);
        ImageView circle3 = myTabata.findViewById(R.id.circle3);
        ImageView circle4 = myTabata.findViewById(R.id.circle4);
        ImageView circle5 = myTabata.findViewById(R.id.circle5);
        ImageView circle6 = myTabata.findViewById(R.id.circle6);
        ImageView circle7 = myTabata.findViewById(R.id.circle7);
        ImageView circle8 = myTabata.findViewById(R.id.circle8);

        // The array always holds eight entries, so every loop below covers eight circles whatever
        // the set count.
        return new ImageView[] {circle1, circle2, circle3, circle4, circle5, circle6, circle7, circle8};
    }

    public void hideCircles()
    {
        for (int i = 0; i < ivArray.length; i++)
        {
            // With sets = 5, circles 6 to 8 are gone and 1 to 5 shown; with 8 or more sets, all
            // eight are shown.
            if (i >= sets)
            {
                ivArray[i].setVisibility(View.GONE);
            } else
            {
                ivArray[i].setVisibility(View.VISIBLE);
            }
        }
    }

    private void changeOpacity()
    {
        // Only the first min(8, sets) circles are dimmed; alpha is on the 0 to 255 scale.
        for (int i = 0; i < ivArray.length && i < sets; i++)
        {
            ivArray[i].setAlpha(180);
        }
    }

    /**
     * After eight finished sets, sets drops by 8 so hideCircles shows only the remainder. Then
     * reset blackens the circles and puts display to 0, and the remainder is kept for the next
     * round. With 12 sets, circles 1 to 4 stay visible for the second round; with 20, the third
     * round shows 4.
     */
    public void finishSet()
    {
        if (display >= 8)
        {
            sets -= 8;
            hideCircles();
            int remaining = sets;
            // reset puts sets back to originalSets, so the remainder is saved first and written
            // back afterwards.
            reset();
            sets = remaining;
        }
        ivArray[display].setImageResource(R.drawable.white_circle);
        ivArray[display].setAlpha(180);
        display++;
    }

    public void reset()
    {
        display = 0;
        sets = originalSets;
        for (int i = 0; i < ivArray.length; i++)
        {
            ivArray[i].setImageResource(R.drawable.black_circle);
            ivArray[i].setAlpha(180);
        }
    }

    public void close()
    {
        for (int i = 0; i < ivArray.length; i++)
        {
            // All eight circles are made visible here, ignoring sets.
            ivArray[i].setVisibility(View.VISIBLE);
        }
    }

    public void setSet(int sets)
    {
        // Both counts take the new value, so a later reset keeps it.
        this.originalSets = sets;
        this.sets = originalSets;
    }

}
