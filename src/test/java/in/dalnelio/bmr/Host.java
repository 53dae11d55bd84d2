package in.dalnelio.bmr;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.Intent;
import android.os.Looper;

import java.time.Duration;

import in.dalnelio.bmr.app.AppController;
import in.dalnelio.bmr.app.PrefManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * Does the system's part for the tests: Robolectric only records the service intents that the app
 * starts, and these run them as Android would.
 */
final class Host {
    static PrefManager pref() {
        return AppController.getInstance().getPrefManger();
    }

    /** Stores a station as the current one, and makes it playable. */
    static void station(String title, String url) {
        pref().SetCurrentSongTitle(title);
        pref().SetCurrentSongURL(url);
        playable(url);
    }

    /** Lets Robolectric's MediaPlayer prepare the URL, in a second, and play it for an hour. */
    static void playable(String url) {
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(3_600_000, 1000));
    }

    static Intent nextStarted(Class<? extends Service> type) {
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return intent;
    }

    /** Creates the service for the next intent started for it and runs that intent. */
    static <T extends Service> ServiceController<T> start(Class<T> type) {
        ServiceController<T> service = Robolectric.buildService(type, nextStarted(type)).create().startCommand(0, 1);
        idle();
        return service;
    }

    /** Runs the next intent started for a service that is already running. */
    static void send(ServiceController<? extends Service> service) {
        service.withIntent(nextStarted(service.get().getClass())).startCommand(0, 2);
        idle();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }
}
