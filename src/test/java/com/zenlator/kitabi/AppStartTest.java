/*
 * Smoke test of a cold start: the main screen shows its two tabs and the sample book, and tapping
 * that book opens the reader, which lays the book out into pages. idle and text are reused by
 * MainScreenTest.
 */
package com.zenlator.kitabi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.zenlator.kitabi.BookModule.BookActivity;
import com.zenlator.kitabi.BookModule.BookData;
import com.zenlator.kitabi.Main.MainActivity;
import com.zenlator.kitabi.Main.SlidingTabLayout;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
public class AppStartTest {

    /** Runs the main looper for the given time, giving worker threads (the book layout) time too. */
    static void idle(int millis) throws InterruptedException {
        // Each round sleeps 25 ms of real time and advances the looper 250 ms, so idle(1500) runs
        // six rounds; a value under 250 runs none.
        for (int i = 0; i < millis / 250; i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
        }
    }

    /**
     * Flattens a view tree to text: a TextView gives its text, a ViewGroup its children's text
     * each followed by a newline, any other view an empty string.
     */
    static String text(View view) {
        if (view instanceof TextView) {
            return ((TextView) view).getText().toString();
        }
        StringBuilder all = new StringBuilder();
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                all.append(text(((ViewGroup) view).getChildAt(i))).append('\n');
            }
        }
        return all.toString();
    }

    @Test
    public void mainShowsBothTabsAndTheSampleBookWhichOpensIntoPages() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle(1500);
        // The strip is the tab layout's first child, holding one text view per tab.
        ViewGroup strip = (ViewGroup) ((SlidingTabLayout) main.findViewById(R.id.sliding_tabs)).getChildAt(0);
        assertEquals("My Books\nDownload\n", text(strip));
        ViewPager pager = main.findViewById(R.id.pager);
        RecyclerView list = main.findViewById(R.id.recycler_view);
        assertTrue(text(list).contains("Little Tales"));

        // A tap on the first book cell of the pager's first child only records the start intent
        // under Robolectric, so the reader is built by hand from that intent.
        ViewGroup rack = pager.getChildAt(0).findViewById(R.id.rack_layout);
        ((RecyclerView) rack.getChildAt(0)).getChildAt(0).performClick();
        idle(1500);
        Intent open = shadowOf(main).getNextStartedActivity();
        assertEquals(BookActivity.class.getName(), open.getComponent().getClassName());

        BookActivity reader = Robolectric.buildActivity(BookActivity.class, open).setup().get();
        // The reader gets 3 s of looper time to lay the book out before the page count and opening
        // text are checked.
        idle(3000);
        assertTrue(BookData.getInstance().pageTexts.size() > 1);
        assertTrue(text(reader.getWindow().getDecorView()).contains("At the end of the lane"));
    }
}
