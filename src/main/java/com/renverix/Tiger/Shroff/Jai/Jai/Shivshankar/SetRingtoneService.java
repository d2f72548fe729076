/*
 * Sets a track as the default ringtone, notification or alarm sound on the IntentService worker
 * thread. onHandleIntent reads the item, asset folder and ringtone type from the extras and calls
 * setSound. setSound picks the public folder and media-store flag for the type, copies the bytes
 * that open supplies into a file there, inserts that file into the media store and makes the new
 * row the system default. Any IOException on the way is turned into an ERROR broadcast.
 */
package com.renverix.Tiger.Shroff.Jai.Jai.Shivshankar;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Copies a track into the public Ringtones, Notifications or Alarms folder, adds the copy to the
 * media store and makes it the default sound of that type. Answers with a RINGTONE_SET or ERROR
 * broadcast.
 */
public class SetRingtoneService extends IntentService {
    /**
     * Extra and action names used by callers and by receivers of the local broadcast.
     */
    static final String AUDIO_ITEM = "com.renverix.Tiger.Shroff.Jai.Jai.Shivshankar.SetRingtoneService.AUDIO_ITEM";
    static final String AUDIO_FOLDER = "com.renverix.Tiger.Shroff.Jai.Jai.Shivshankar.SetRingtoneService.AUDIO_FOLDER";
    static final String RINGTONE_TYPE = "com.renverix.Tiger.Shroff.Jai.Jai.Shivshankar.SetRingtoneService.RINGTONE_TYPE";
    static final String RINGTONE_SET = "com.renverix.Tiger.Shroff.Jai.Jai.Shivshankar.SetRingtoneService.RINGTONE_SET";
    static final String ERROR = "com.renverix.Tiger.Shroff.Jai.Jai.Shivshankar.SetRingtoneService.ERROR";
    static final String ERROR_MESSAGE = "com.renverix.Tiger.Shroff.Jai.Jai.Shivshankar.SetRingtoneService.ERROR_MESSAGE";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(AUDIO_ITEM);
        String folder = intent.getStringExtra(AUDIO_FOLDER);
        // Without a type extra the track becomes the ringtone.
        int type = intent.getIntExtra(RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        Intent result;
        // A failure while opening, copying or inserting lands here, and e.toString() goes out as
        // the error message.
        try {
            setSound(item, folder, type);
            result = new Intent(RINGTONE_SET);
        } catch (IOException e) {
            result = new Intent(ERROR);
            result.putExtra(ERROR_MESSAGE, e.toString());
        }
        // A receiver's filter must list this category to match, since a filter matches only when
        // it holds every category the intent carries.
        result.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    private void setSound(AudioItem item, String folder, int type) throws IOException {
        String directory;
        String flag;
        // Any type other than notification or alarm, including unknown values, is handled as a
        // ringtone.
        switch (type) {
            case RingtoneManager.TYPE_NOTIFICATION:
                directory = Environment.DIRECTORY_NOTIFICATIONS;
                flag = MediaStore.Audio.AudioColumns.IS_NOTIFICATION;
                break;
            case RingtoneManager.TYPE_ALARM:
                directory = Environment.DIRECTORY_ALARMS;
                flag = MediaStore.Audio.AudioColumns.IS_ALARM;
                break;
            default:
                directory = Environment.DIRECTORY_RINGTONES;
                flag = MediaStore.Audio.AudioColumns.IS_RINGTONE;
                break;
        }

        // Copy the audio into the public folder of the type
        File dir = Environment.getExternalStoragePublicDirectory(directory);
        // The result is ignored; if the folder cannot be made, the FileOutputStream below throws
        // and the caller sends ERROR.
        dir.mkdirs();
        // The copy takes the last segment of the item's URI, so a URI ending in tracks/evening.mp3
        // gives evening.mp3, and an existing file of that name is overwritten.
        File file = new File(dir, Uri.parse(item.uri).getLastPathSegment());
        InputStream in = open(item, folder);
        // The nested finally blocks close the output and then the input even when reading or
        // writing throws.
        try {
            OutputStream out = new FileOutputStream(file);
            try {
                byte[] buffer = new byte[8192];
                int count;
                // read returns -1 at the end and may fill less than the whole buffer, so only
                // count bytes are written.
                while ((count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                }
            } finally {
                out.close();
            }
        } finally {
            in.close();
        }

        // Add the copy to the media store, flagged for the type
        String mimeType = URLConnection.guessContentTypeFromName(file.getName());
        ContentValues values = new ContentValues();
        // The media store row points at the copied file through its path.
        values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
        values.put(MediaStore.MediaColumns.TITLE, item.title);
        values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/*");
        values.put(flag, true);
        Uri uri = getContentResolver().insert(
                MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath()), values);
        // A refused insert is raised as an IOException so it reaches the ERROR broadcast like any
        // other failure.
        if (uri == null) {
            throw new IOException("The media store did not take " + file);
        }
        // Writes the system default for this type to the new media store entry.
        RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
    }

    /**
     * An asset lies under the playlist folder; other tracks name a file or a URL.
     */
    private InputStream open(AudioItem item, String folder) throws IOException {
        // Only assets use the folder, which getAssetPath resolves against.
        if (item.isAsset()) {
            return getAssets().open(item.getAssetPath(folder));
        }
        // A leading slash marks a local absolute path; anything else is opened as a URL, and a
        // malformed one throws MalformedURLException, an IOException.
        if (item.uri.startsWith("/")) {
            return new FileInputStream(item.uri);
        }
        return new URL(item.uri).openStream();
    }
}
