/*
 * Runs each request on the IntentService worker thread, one at a time. onHandleIntent reads the
 * item, folder and type extras and calls setRingtone. setRingtone copies the audio into a new
 * public file, makes sure a media store row exists for that file, and only then passes the row's
 * uri to RingtoneManager. Whatever the outcome, one local broadcast follows, and its action says
 * how it went.
 */
package com.solnorel.kicau25.id;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Makes a playlist item the default ringtone, notification or alarm sound: copies its audio to the
 * public directory of that type, registers the copy with the media store and hands it to
 * RingtoneManager. The screens hear RINGTONE_SET or ERROR.
 */
public class SetRingtoneService extends IntentService {
    /**
     * The item extra is a parcelable AudioItem. The folder extra is the asset folder of the item's
     * playlist. The type extra is a RingtoneManager TYPE_ constant and falls back to TYPE_RINGTONE
     * when absent.
     */
    static final String EXTRA_AUDIO_ITEM = "com.solnorel.kicau25.id.SetRingtoneService.AUDIO_ITEM";
    static final String EXTRA_AUDIO_FOLDER = "com.solnorel.kicau25.id.SetRingtoneService.AUDIO_FOLDER";
    static final String EXTRA_RINGTONE_TYPE = "com.solnorel.kicau25.id.SetRingtoneService.RINGTONE_TYPE";
    static final String BROADCAST_RINGTONE_SET = "com.solnorel.kicau25.id.SetRingtoneService.RINGTONE_SET";
    static final String BROADCAST_ERROR = "com.solnorel.kicau25.id.SetRingtoneService.ERROR";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Starts as ERROR, so a throw anywhere before the success assignment below still sends
        // ERROR.
        String action = BROADCAST_ERROR;
        try {
            setRingtone((AudioItem) intent.getParcelableExtra(EXTRA_AUDIO_ITEM), intent.getStringExtra(EXTRA_AUDIO_FOLDER),
                    intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE));
            action = BROADCAST_RINGTONE_SET;
        } catch (Exception e) {
            // Unreadable source, no storage, no media store row or no WRITE_SETTINGS: all are ERROR.
            Log.w("SetRingtoneService", e);
        }
        Intent result = new Intent(action);
        // Every category an intent carries must appear in the receiver's filter, so listeners need
        // CATEGORY_DEFAULT in their IntentFilter.
        result.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    private void setRingtone(AudioItem item, String folder, int type) throws Exception {
        // The source opens first, so a missing one leaves no file and no media store row behind.
        InputStream in = item.isAsset()
                ? getAssets().open(folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri)
                : new URL(item.uri).openStream();
        // TYPE_ALARM goes to the alarms directory and TYPE_NOTIFICATION to the notifications
        // directory. Every other value, including TYPE_RINGTONE, goes to the ringtones directory.
        String dir = type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
                : type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS : Environment.DIRECTORY_RINGTONES;
        // The copy takes the last segment of the item's uri as its name. The MIME type is guessed
        // from that name's extension and may be null.
        String name = Uri.parse(item.uri).getLastPathSegment();
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.TITLE, item.title);
        values.put(MediaStore.MediaColumns.MIME_TYPE, URLConnection.guessContentTypeFromName(name));
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        ContentResolver resolver = getContentResolver();
        Uri uri = null;
        OutputStream out;
        try {
            if (Build.VERSION.SDK_INT >= 29) {
                // Scoped storage: the media store makes the file, the row comes first.
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, dir);
                uri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
                out = resolver.openOutputStream(uri);
            } else {
                // Before API 29 the file is written straight into the public directory. Its row is
                // inserted afterwards, pointing at the file through DATA.
                File file = new File(Environment.getExternalStoragePublicDirectory(dir), name);
                file.getParentFile().mkdirs();
                values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
                out = new FileOutputStream(file);
            }
            try {
                byte[] buffer = new byte[8192];
                // Copying stops as soon as read returns 0 or -1.
                for (int n; (n = in.read(buffer)) > 0; ) {
                    out.write(buffer, 0, n);
                }
            } finally {
                out.close();
            }
        } finally {
            in.close();
        }
        // Only the pre-29 path reaches here without a row, and the file is complete by now.
        if (uri == null) {
            uri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
        }
        if (uri == null) {
            throw new IOException("The media store took no row for " + name);
        }
        // The content uri of the row, not the file path, becomes the default sound for the chosen
        // type.
        RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
    }
}
