/*
 * Runs the Screen test through JUnitCore, prints each failure's trace and exits with 0 on success
 * and 1 otherwise. The test starts the media server on port 18077 over stubs/media and creates an
 * AndroidHost. It then launches Audio608077 and drives the host until the track list has items.
 * Next it lays the list out at a fixed size and prints the action bar title, each row's title and
 * description, and the time and track texts. The server is stopped even when a step throws.
 */
package com.renverix.Tiger.Shroff.Jai.Jai.Shivshankar;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

import mediaserver.MediaServer;

/**
 * Starts the app under Robolectric, its host here: the stand-in media server, then Audio608077
 * from the launcher intent (created, started, resumed, visible), and prints what the screen shows.
 */
public final class Launcher {

    public static void main(String[] args) {
        Result result = new JUnitCore().run(Screen.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @RunWith(RobolectricTestRunner.class)
    public static class Screen {

        @Test
        public void show() throws Exception {
            MediaServer server = MediaServer.start(18077, new File("stubs/media"));
            try {
                // The host must exist before the activity is built: its constructor clears earlier
                // runs' static state and registers the binders the screen's bindService calls
                // receive.
                AndroidHost host = new AndroidHost();
                Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                        .setClassName("com.renverix.Tiger.Shroff.Jai.Jai.Shivshankar",
                                Audio608077.class.getName());
                Audio608077 activity = Robolectric.buildActivity(Audio608077.class, launch).setup().get();
                final RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
                // Alternates host runs and checks until the adapter holds at least one item,
                // failing after 20000 ms.
                host.runUntil(() -> list.getAdapter() != null && list.getAdapter().getItemCount() > 0, 20000);
                // Nothing lays the views out here, so the list is measured and laid out at 1080 by
                // 4000 pixels; getChildCount then counts only the rows that fit.
                list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                        View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
                list.layout(0, 0, 1080, 4000);

                System.out.println("== " + activity.getSupportActionBar().getTitle());
                for (int i = 0; i < list.getChildCount(); i++) {
                    View row = list.getChildAt(i);
                    System.out.println((i + 1) + ". " + text(row, R.id.item_title) + " - " + text(row, R.id.item_description));
                }
                System.out.println("[" + text(activity.getWindow().getDecorView(), R.id.time_current) + " / "
                        + text(activity.getWindow().getDecorView(), R.id.time_total) + "] "
                        + text(activity.getWindow().getDecorView(), R.id.track_title));
            } finally {
                server.stop();
            }
        }

        /**
         * Throws if no view has that id or it is not a TextView.
         */
        private static String text(View parent, int id) {
            return ((TextView) parent.findViewById(id)).getText().toString();
        }
    }
}
