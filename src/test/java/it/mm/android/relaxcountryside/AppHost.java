package it.mm.android.relaxcountryside;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;

import it.mm.android.relaxcountryside.audio.SoundsService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * The host's part, which Android itself does on a device: it hands the bound service to the
 * activity, tells Robolectric's media player about the clips, and starts MainActivity through its
 * real lifecycle.
 */
final class AppHost {

    private AppHost() {
    }

    static ActivityController<MainActivity> start() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, SoundsService.class),
                Robolectric.setupService(SoundsService.class).onBind(null));
        // Clips long enough that Robolectric's looping player never runs out in a test
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(600000, 0));

        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        ShadowLooper.idleMainLooper();
        return controller;
    }
}
