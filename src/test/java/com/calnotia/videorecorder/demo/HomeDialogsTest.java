/*
 * Opens the home screen's settings and premium dialogs and checks what they write and report.
 * setUp builds a fresh MainActivity after clearing state. open() clicks a button and returns the
 * fragment shown in the content container, and confirm() presses the positive button of the latest
 * AlertDialog, idling the looper on both sides so dialogs appear and their handlers finish.
 */
package com.calnotia.videorecorder.demo;

import static com.calnotia.videorecorder.demo.Server.doc;
import static com.calnotia.videorecorder.demo.Server.entry;
import static com.calnotia.videorecorder.demo.Server.idle;
import static com.calnotia.videorecorder.demo.Server.layout;
import static com.calnotia.videorecorder.demo.Server.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.content.DialogInterface;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class HomeDialogsTest {
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        Server.reset();
        Server.settings(false);
        Server.firstRunDone();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /**
     * Returns the fragment that the click placed in android.R.id.content, or null if none was
     * added there.
     */
    private Fragment open(int button) {
        activity.findViewById(button).performClick();
        idle();
        return activity.getSupportFragmentManager().findFragmentById(android.R.id.content);
    }

    private static void confirm() {
        idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    @Test
    public void settingsListUploadsAndRequestDeletions() throws Exception {
        String me = activity.getCurrentUserId();
        // m1 and m2 belong to the current user, approved or not, and o1 belongs to another user.
        // The upload list must show exactly 2.
        entry("m1", 0, 1, true, me);
        entry("m2", 0, 1, false, me);
        entry("o1", 0, 1, true, "someone-else");
        View view = open(R.id.button_settings).requireView();
        RecyclerView uploads = view.findViewById(R.id.recyclerView);
        waitFor(() -> uploads.getAdapter().getItemCount() == 2);
        layout(uploads);
        uploads.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.delete_video).performClick();
        confirm();
        // Deleting m1 removes its feed document and files a request under user_videos_del_queries
        // keyed by the same id, and the list drops to 1 item.
        assertNull(doc("shared_org_queries_tagged/m1"));
        assertEquals("m1.mp4", doc("user_videos_del_queries/m1").get("video_id"));
        assertEquals(1, uploads.getAdapter().getItemCount());

        view.findViewById(R.id.delete_user_data).performClick();
        confirm();
        // Deleting user data creates a request document keyed by the current user id.
        assertNotNull(doc("user_account_del_queries/" + me));
    }

    @Test
    public void premiumShowsPriceAndUserAndReportsTheReason() {
        DialogPaymentFragment premium = (DialogPaymentFragment) open(R.id.button_premium);
        View view = premium.requireView();
        assertEquals(activity.getString(R.string.premium_price), ((TextView) view.findViewById(R.id.premium_price)).getText().toString());
        assertEquals(activity.getCurrentUserId(), ((TextView) view.findViewById(R.id.user_id)).getText().toString());
        int[] reported = {-1};
        // The listener stores the reported code in an array so the lambda can change it. The
        // starting value is -1, so any report is seen.
        premium.setPaymentListener(result -> reported[0] = result);
        view.findViewById(R.id.get_premium).performClick();
        assertEquals(300, reported[0]);
    }
}
