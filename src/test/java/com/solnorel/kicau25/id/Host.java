package com.solnorel.kicau25.id;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.lang.reflect.Field;


/**
 * Android's part under Robolectric, which only records started services: runs the playback
 * service the screens bind to, and each service intent the app starts, as the system would.
 */
final class Host {
    final Application app = RuntimeEnvironment.getApplication();
    final ServiceController<AudioService> audio = Robolectric.buildService(AudioService.class).create();
    Host() {
        // LocalBroadcastManager keeps one instance for the process, with the receivers of earlier
        // tests' activities; a new device starts without it.
        try {
            Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
            instance.setAccessible(true);
            instance.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        // The device's part: every data source decodes to a 2 s track.
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(2000, 0));
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class), audio.get().onBind(null));
    }

    AudioService audioService() {
        return audio.get();
    }

    /**
     * Runs the started services until none is left, delivering broadcasts and posts in between.
     */
    @SuppressWarnings("unchecked")
    Host run() {
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            try {
                Class<?> cls = Class.forName(intent.getComponent().getClassName());
                if (cls == AudioService.class) {
                    audio.withIntent(intent).startCommand(0, 1);
                } else if (IntentService.class.isAssignableFrom(cls)) {
                    Robolectric.buildIntentService((Class<? extends IntentService>) cls, intent).create().handleIntent().destroy();
                } else {
                    Robolectric.buildService((Class<? extends Service>) cls, intent).create().startCommand(0, 1);
                }
            } catch (ClassNotFoundException e) {
                throw new AssertionError(e);
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
        return this;
    }
}
