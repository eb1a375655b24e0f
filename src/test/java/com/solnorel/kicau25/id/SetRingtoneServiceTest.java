/*
 * Runs SetRingtoneService directly with an asset AudioItem, its folder and a ringtone type, and
 * checks what it broadcasts locally and what it writes. For the ringtone and notification types,
 * the default sound's content must equal the asset's bytes, and its MediaStore row must have that
 * type's flag set. A missing asset must give just one ERROR broadcast, no default sound and no
 * inserts. The receiver registered before each test adds each action to heard in the order of
 * arrival, which the assertions index by call.
 */
package com.solnorel.kicau25.id;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
    /**
     * The same asset folder the screen named "Audio294935" uses; the AudioItem's URI is a file
     * name inside it.
     */
    private static final String FOLDER = "Audio294935/playlist_718718_671848_294935";
    private final List<String> heard = new ArrayList<>();
    private Application app;

    @Before
    public void listenAsTheScreensDo() {
        app = RuntimeEnvironment.getApplication();
        // Both outcomes, success and error, are heard by the one receiver.
        IntentFilter filter = new IntentFilter("com.solnorel.kicau25.id.SetRingtoneService.RINGTONE_SET");
        filter.addAction("com.solnorel.kicau25.id.SetRingtoneService.ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                heard.add(intent.getAction());
            }
        }, filter);
    }

    private void setAs(String uri, int type) {
        Intent intent = new Intent(app, SetRingtoneService.class);
        intent.putExtra("com.solnorel.kicau25.id.SetRingtoneService.AUDIO_ITEM", new AudioItem(uri, "Silence", null, AudioItem.Type.ASSET));
        intent.putExtra("com.solnorel.kicau25.id.SetRingtoneService.AUDIO_FOLDER", FOLDER);
        intent.putExtra("com.solnorel.kicau25.id.SetRingtoneService.RINGTONE_TYPE", type);
        // handleIntent runs the service's work on the test thread. LocalBroadcastManager delivers
        // through the main looper, so it is idled before the caller reads heard.
        Robolectric.buildIntentService(SetRingtoneService.class, intent).create().handleIntent();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void assetTrackBecomesTheDefaultSoundOfItsType() throws Exception {
        byte[] asset = read(app.getAssets().open(FOLDER + "/silence.wav"));
        int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION};
        String[] flags = {MediaStore.Audio.AudioColumns.IS_RINGTONE, MediaStore.Audio.AudioColumns.IS_NOTIFICATION};
        // Each setAs call adds exactly one broadcast, so call i's result is heard.get(i).
        for (int i = 0; i < types.length; i++) {
            setAs("silence.wav", types[i]);
            assertEquals("com.solnorel.kicau25.id.SetRingtoneService.RINGTONE_SET", heard.get(i));
            Uri sound = RingtoneManager.getActualDefaultRingtoneUri(app, types[i]);
            // The default sound's content must match the asset byte for byte.
            assertArrayEquals(asset, read(app.getContentResolver().openInputStream(sound)));
            Cursor row = app.getContentResolver().query(sound, new String[] {flags[i]}, null, null, null);
            assertTrue(row.moveToFirst());
            // The flag column of the type just set must be 1.
            assertEquals(1, row.getInt(0));
            row.close();
        }
    }

    private static byte[] read(InputStream in) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        // Stops when read returns -1 at the end of the stream; the buffer is never empty, so read
        // does not return 0.
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        in.close();
        return out.toByteArray();
    }

    @Test
    public void missingFileIsReportedAndChangesNothing() {
        setAs("missing.wav", RingtoneManager.TYPE_RINGTONE);
        assertEquals("[com.solnorel.kicau25.id.SetRingtoneService.ERROR]", heard.toString());
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));
        // The shadow resolver records every insert, so an empty list means the service wrote no
        // MediaStore row.
        assertTrue(shadowOf(app.getContentResolver()).getInsertStatements().isEmpty());
    }
}
