/*
 * Starts the local media server on port 18077 over stubs/media, builds and sets up the Audio608077
 * activity, runs the host, then stops the server and checks the toolbar title, the six playlist
 * rows and the empty track title.
 */
package com.renverix.Tiger.Shroff.Jai.Jai.Shivshankar;

import static org.junit.Assert.assertEquals;

import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import mediaserver.MediaServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class ScreenTest {

    @Test
    public void opensThePlayerScreen() throws Exception {
        AndroidHost host = new AndroidHost();
        ActivityController<Audio608077> controller;
        MediaServer server = MediaServer.start(18077, new File("stubs/media"));
        try {
            controller = Robolectric.buildActivity(Audio608077.class).setup();
            host.run();
        } finally {
            // Stopping in finally frees port 18077 even when setup or the host run throws; the
            // assertions then run with the server already down.
            server.stop();
        }
        // The controller is only assigned when the try block completes, because any exception
        // there ends the test before this line.
        Audio608077 activity = controller.get();
        assertEquals("Audio Player", activity.getSupportActionBar().getTitle().toString());
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
        assertEquals(6, list.getAdapter().getItemCount());
        assertEquals("No track selected", ((TextView) activity.findViewById(R.id.track_title)).getText().toString());
    }
}
