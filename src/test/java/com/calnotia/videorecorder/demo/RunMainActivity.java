/*
 * Seeds three categories of three entries each, with ranks 10, 9 and 8 from users ann, bob and
 * cid, then starts MainActivity and prints its visible view tree. The page is laid out at a fixed
 * size before printing, so every view has its bounds. print() walks the tree depth-first with two
 * more spaces of indent per level.
 */
package com.calnotia.videorecorder.demo;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The start command (README): runs MainActivity in its host, Robolectric, against the stand-in
 * server seeded with a small feed, and prints what the screen shows. Not part of the test run.
 */
@RunWith(RobolectricTestRunner.class)
public class RunMainActivity {
    @Test
    public void run() throws Exception {
        Server.reset();
        Server.settings(false);
        Server.tags("Funny", "Music", "Sports");
        String[] users = {"ann", "bob", "cid"};
        for (int category = 0; category < 3; category++) {
            for (int i = 0; i < 3; i++) {
                Server.entry("c" + category + "v" + i, category, 10 - i, true, users[i]);
            }
        }
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        RecyclerView feed = activity.findViewById(R.id.recyclerView);
        // Waits until the feed adapter has rows, so the printout shows loaded data and not only
        // loading views.
        Server.waitFor(() -> feed.getAdapter().getItemCount() > 0);
        Server.layout(activity.getWindow().getDecorView());
        System.out.println("=== " + activity.getTitle() + " (user " + activity.getCurrentUserId() + ")");
        print(activity.getWindow().getDecorView(), "");
    }

    /**
     * Skips a view that is not visible, along with its whole subtree. Views are printed only if
     * they show text, are a RecyclerView or have an id.
     */
    private static void print(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        String text = view instanceof TextView ? " \"" + ((TextView) view).getText() + "\"" : "";
        if (!text.isEmpty() || view instanceof RecyclerView || view.getId() != View.NO_ID) {
            // Only ids above 0x7f000000 are looked up by resource entry name. Any other id prints
            // without a name, so the lookup cannot fail on ids outside that range.
            String id = view.getId() != View.NO_ID && view.getId() > 0x7f000000 ? " #" + view.getResources().getResourceEntryName(view.getId()) : "";
            System.out.println(indent + view.getClass().getSimpleName() + id + text);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), indent + "  ");
            }
        }
    }
}
