package com.solnorel.kicau25.id;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.ArrayList;
import java.util.List;

/**
 * Android's part under Robolectric, which only records started services: runs the playback
 * service the screens bind to, and each service intent the app starts, as the system would.
 * Services listed as kept are only recorded (taken with {@link #kept}).
 */
final class Host {
    final Application app = RuntimeEnvironment.getApplication();
    final ServiceController<AudioService> audio = Robolectric.buildService(AudioService.class).create();
    private final List<Class<?>> keep = new ArrayList<Class<?>>();
    private final List<Intent> kept = new ArrayList<Intent>();

    Host(Class<?>... keep) {
        for (Class<?> cls : keep) {
            this.keep.add(cls);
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
                } else if (keep.contains(cls)) {
                    kept.add(intent);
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

    /**
     * The intents of kept services started so far.
     */
    List<Intent> kept() {
        return kept;
    }
}
