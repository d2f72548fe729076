/*
 * Tests setting a track as ringtone, notification sound or alarm from the screen's context menu,
 * through SetRingtoneService and its RINGTONE_SET and ERROR local broadcasts. openScreen mounts
 * external storage, registers a null provider for the media-store authority so the shadow resolver
 * records inserts, opens the screen and records both broadcasts. choose() hands a menu item
 * straight to onContextItemSelected. The tests then check the copied file, the media-store insert,
 * the system default URI, the permission flow through the write-settings screen and the storage
 * request, and the toasts for cases that cannot be set.
 */
package com.renverix.Tiger.Shroff.Jai.Jai.Shivshankar;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AppOpsManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.telephony.TelephonyManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import mediaserver.MediaServer;

@RunWith(RobolectricTestRunner.class)
public class RingtoneTest {
    /**
     * The permission the screen requests by name; tests not about permissions grant it up front.
     */
    private static final String STORAGE = "android.permission.WRITE_EXTERNAL_STORAGE";
    private final List<Intent> broadcasts = new ArrayList<>();
    private AndroidHost host;
    private Audio608077 activity;

    @Before
    public void openScreen() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The resolver records media-store inserts; Robolectric's own media provider models the
        // scoped storage of apps targeting API 29+, which refuses the _data a legacy app sets.
        ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, null);
        host = new AndroidHost();
        activity = Robolectric.buildActivity(Audio608077.class).setup().get();
        host.run();
        // The screen's own filter: both actions in the default category
        IntentFilter filter = new IntentFilter(SetRingtoneService.RINGTONE_SET);
        filter.addAction(SetRingtoneService.ERROR);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(activity).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
    }

    /**
     * Write-settings is an app-op rather than a runtime grant, so it is set on AppOpsManager, with
     * MODE_ERRORED as refused.
     */
    private void allowWriteSettings(boolean allowed) {
        shadowOf((AppOpsManager) activity.getSystemService(Context.APP_OPS_SERVICE)).setMode(
                AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), activity.getPackageName(),
                allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    /**
     * Picks a context-menu entry: group 1 ringtone, 2 notification sound, 3 alarm; id = row.
     */
    private void choose(int group, int row) {
        // A RoboMenuItem carries only the group and id the handler reads, without building the
        // row's real context menu.
        RoboMenuItem item = new RoboMenuItem(row);
        item.setGroupId(group);
        activity.onContextItemSelected(item);
        host.run();
    }

    @Test
    public void setsEachTypeFromTheContextMenu() throws Exception {
        shadowOf(activity.getApplication()).grantPermissions(STORAGE);
        // Parallel arrays: turn i uses menu group i+1 and row i with the matching type, public
        // folder, media-store flag and file.
        int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
        String[] folders = {Environment.DIRECTORY_RINGTONES, Environment.DIRECTORY_NOTIFICATIONS, Environment.DIRECTORY_ALARMS};
        String[] flags = {MediaStore.Audio.AudioColumns.IS_RINGTONE, MediaStore.Audio.AudioColumns.IS_NOTIFICATION,
                MediaStore.Audio.AudioColumns.IS_ALARM};
        String[] files = {"intro.wav", "chime.wav", "evening.wav"};

        // Rows 0 and 1 are assets, row 2 the media server's file
        MediaServer server = MediaServer.start(18077, new File("stubs/media"));
        try {
            for (int i = 0; i < 3; i++) {
                choose(i + 1, i);
                byte[] source;
                // The expected bytes come from where each row plays from: assets for rows 0 and 1,
                // the stub folder for row 2.
                try (InputStream in = i < 2 ? activity.getAssets().open(files[i])
                        : new FileInputStream(new File("stubs/media", files[i]))) {
                    source = in.readAllBytes();
                }
                File copy = new File(Environment.getExternalStoragePublicDirectory(folders[i]), files[i]);
                assertArrayEquals(source, Files.readAllBytes(copy.toPath()));
                List<ShadowContentResolver.InsertStatement> inserts =
                        shadowOf(activity.getContentResolver()).getInsertStatements();
                // Inserts build up across turns, so after turn i there are i + 1.
                assertEquals(i + 1, inserts.size());
                assertEquals(copy.getAbsolutePath(),
                        inserts.get(i).getContentValues().getAsString(MediaStore.MediaColumns.DATA));
                assertTrue(inserts.get(i).getContentValues().getAsBoolean(flags[i]));
                // The default is the new entry: the insert's table with the entry's id
                assertTrue(RingtoneManager.getActualDefaultRingtoneUri(activity, types[i]).toString()
                        .startsWith(inserts.get(i).getUri() + "/"));
                assertEquals(SetRingtoneService.RINGTONE_SET, broadcasts.get(i).getAction());
            }
        } finally {
            server.stop();
        }
    }

    /**
     * Answers the screen's latest request for a result the way the system's screen would.
     */
    private void answer(int resultCode, Intent data) {
        // Taking the next started activity for result consumes it, so each call answers one
        // request.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, resultCode, data);
        host.run();
    }

    private void answerStorageRequest(int grant) {
        assertArrayEquals(new String[]{STORAGE}, shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        // A permission request is answered as an activity result carrying the names and the grant
        // results.
        answer(Activity.RESULT_OK, new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, new String[]{STORAGE})
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[]{grant}));
    }

    @Test
    public void asksForBothPermissionsAndSetsNothingWhileOneIsDenied() {
        allowWriteSettings(false);
        // First pass leaves write-settings refused, so no storage request follows; second pass
        // allows it, so one is pending.
        for (boolean allowed : new boolean[]{false, true}) {
            // The prompt leads to the system's write-settings screen; storage is asked for only
            // when the user came back with the setting allowed
            choose(2, 0);
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            host.run();
            assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS,
                    shadowOf(activity).peekNextStartedActivityForResult().intent.getAction());
            allowWriteSettings(allowed);
            // Even with RESULT_CANCELED a storage request follows once the setting is allowed, so
            // the result code alone does not decide.
            answer(Activity.RESULT_CANCELED, null);
            assertEquals(allowed, shadowOf(activity).peekNextStartedActivityForResult() != null);
        }
        // With storage denied, no broadcast is sent and no default is set.
        answerStorageRequest(PackageManager.PERMISSION_DENIED);
        assertTrue(broadcasts.isEmpty());
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(activity, RingtoneManager.TYPE_NOTIFICATION));

        // Write-settings is now allowed, so choosing again goes straight to a new storage request.
        choose(2, 0);
        answerStorageRequest(PackageManager.PERMISSION_GRANTED);
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(activity, RingtoneManager.TYPE_NOTIFICATION));
    }

    @Test
    public void refusesWhatItCannotSet() {
        shadowOf(activity.getApplication()).grantPermissions(STORAGE);
        // Row 3 is the live stream; it is refused with a toast naming the alarm type.
        choose(3, 3);
        assertEquals(activity.getString(R.string.unable_to_set_live_stream, activity.getString(R.string.alarm_sound)),
                ShadowToast.getTextOfLatestToast());

        // With no phone type, a ringtone is refused with the wifi message.
        shadowOf((TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE))
                .setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        choose(1, 0);
        assertEquals(activity.getString(R.string.unable_to_set_ringtone_on_wifi), ShadowToast.getTextOfLatestToast());

        // With storage removed the choice is refused by toast, and none of these three refusals
        // reached the service's broadcasts.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        choose(2, 0);
        assertEquals(activity.getString(R.string.unable_to_set_no_external_storage,
                activity.getString(R.string.notification_sound)), ShadowToast.getTextOfLatestToast());
        assertTrue(broadcasts.isEmpty());

        // With the media server down the service reports why and sets nothing
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Row 2 comes from the media server, which is not started here, so the service broadcasts
        // one ERROR with a message and sets no alarm.
        choose(3, 2);
        assertEquals(1, broadcasts.size());
        assertEquals(SetRingtoneService.ERROR, broadcasts.get(0).getAction());
        assertNotNull(broadcasts.get(0).getStringExtra(SetRingtoneService.ERROR_MESSAGE));
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(activity, RingtoneManager.TYPE_ALARM));
    }
}
