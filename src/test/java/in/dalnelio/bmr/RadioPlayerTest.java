/*
 * Plays a station served by a local HTTP stream server through RadioActivity and RadioService. The
 * tests check the stored status, button icons, notifications, audio focus handling, playback
 * failures and the exit action. Each test opens the activity, and Host then runs the service
 * intent the activity started. Later button clicks and focus changes send more intents, which
 * Host.send runs on the same service. The station URL is registered with Robolectric's MediaPlayer
 * beforehand so that it prepares.
 */
package in.dalnelio.bmr;

import static in.dalnelio.bmr.Host.idle;
import static in.dalnelio.bmr.Host.pref;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import radio.StreamServer;

@RunWith(RobolectricTestRunner.class)
public class RadioPlayerTest {
    private HttpServer server;
    private String base;
    private RadioActivity activity;
    private ServiceController<RadioService> service;

    @Before
    public void station() throws Exception {
        // Asks for port 0 and builds the base URL from the port the returned server reports, not
        // from a fixed one.
        server = StreamServer.start(0);
        base = "http://localhost:" + server.getAddress().getPort();
        Host.station("Live One", base + "/stream/1");
        // The logo comes from the same server, which lets assertThumbnailLoads fetch a real image.
        pref().SetCurrentImageUrl(base + "/logo/1");
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    private void open() {
        activity = Robolectric.buildActivity(RadioActivity.class).setup().get();
        service = Host.start(RadioService.class);
    }

    private ImageButton button(int id) {
        return activity.findViewById(id);
    }

    private int image(int id) {
        // Compares icons by the drawable resource they were created from, since ImageButton offers
        // no getter for it.
        return shadowOf(button(id).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void playsTheCurrentStation() throws Exception {
        activity = Robolectric.buildActivity(RadioActivity.class).setup().get();
        // The service is only created, not started, so the status and the foreground notification
        // can be checked before the player finishes preparing.
        service = Robolectric.buildService(RadioService.class, Host.nextStarted(RadioService.class)).create();
        assertEquals("loading", pref().GetPlayerStatus());
        Notification notification = shadowOf(service.get()).getLastForegroundNotification();
        assertEquals("channel-01", notification.getChannelId());
        assertEquals("Exit", notification.actions[0].title);
        // Two seconds of looper time covers the one-second preparation delay that Host.playable
        // set; after that the status must be playing.
        idle();
        assertEquals("playing", pref().GetPlayerStatus());
        // Reads the preferences file directly to check that a duration was stored, since
        // PrefManager has no getter for it.
        assertTrue(RuntimeEnvironment.getApplication().getSharedPreferences("bmr", 0).contains("totalDuration"));
        assertEquals(View.GONE, activity.findViewById(R.id.loadingPanel).getVisibility());
        assertEquals(R.drawable.btn_pause, image(R.id.btnPlay));
        assertEquals(View.VISIBLE, button(R.id.btnPlay).getVisibility());
        assertEquals("Live One", ((TextView) activity.findViewById(R.id.songTitle)).getText().toString());
        assertThumbnailLoads();
    }

    /** Waits for Volley to fetch the station's logo from the stream server and show it. */
    private void assertThumbnailLoads() throws InterruptedException {
        NetworkImageView thumbnail = activity.findViewById(R.id.songThumbnail);
        // Polls up to 100 times at 50 ms, about five seconds, idling on each pass because Volley
        // delivers its response on the main looper.
        for (int i = 0; i < 100 && !(thumbnail.getDrawable() instanceof BitmapDrawable); i++) {
            Thread.sleep(50);
            idle();
        }
        assertTrue(thumbnail.getDrawable() instanceof BitmapDrawable);
    }

    @Test
    public void playButtonStopsAndResumes() {
        open();
        button(R.id.btnPlay).performClick();
        // The click only starts an intent; send runs it on the existing service before the status
        // is read.
        Host.send(service);
        assertEquals("paused", pref().GetPlayerStatus());
        assertEquals(R.drawable.btn_play, image(R.id.btnPlay));
        NotificationManager manager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        // The ongoing notification, under id 1, must now carry the paused text.
        assertEquals("Live One (paused)", shadowOf(manager).getNotification(1).extras.getString(Notification.EXTRA_TEXT));
        assertFalse(service.get().wifiLock.isHeld());

        button(R.id.btnPlay).performClick();
        // The second click must stop the service. The test then destroys the old instance and
        // starts a fresh one from the next started intent, as Android would.
        assertNotNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService());
        service.destroy();
        service = Host.start(RadioService.class);
        assertEquals("playing", pref().GetPlayerStatus());
        assertEquals(R.drawable.btn_pause, image(R.id.btnPlay));
    }

    private void assertUnplayable() {
        assertEquals("Unable to play the stream", ShadowToast.getTextOfLatestToast());
        // Note the capital S, as in PrefManager's default.
        assertEquals("Stopped", pref().GetPlayerStatus());
        assertEquals(R.drawable.btn_play, image(R.id.btnPlay));
        assertEquals(View.VISIBLE, button(R.id.btnPlay).getVisibility());
        assertEquals(View.VISIBLE, button(R.id.btnRecord).getVisibility());
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
    }

    @Test
    public void emptyUrlCannotBePlayed() {
        pref().SetCurrentSongURL("");
        open();
        assertUnplayable();
    }

    @Test
    public void unreachableUrlCannotBePlayed() {
        final ShadowMediaPlayer[] player = new ShadowMediaPlayer[1];
        ShadowMediaPlayer.setCreateListener((mediaPlayer, shadow) -> {
            player[0] = shadow;
            // Every player created gets media info with zero duration and a preparation delay of
            // -1, so the failure comes from the error injected below.
            shadow.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(0, -1));
        });
        open();
        // Reports an I/O error, as a player would for a stream it can't reach.
        player[0].invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
        idle();
        assertUnplayable();
        // A focus loss after the failure must not move the status from Stopped to paused.
        focusListener().onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        Host.send(service);
        assertEquals("Stopped", pref().GetPlayerStatus());
    }

    private AudioManager.OnAudioFocusChangeListener focusListener() {
        // Takes the listener from the last focus request made through the activity's audio
        // manager.
        return shadowOf((AudioManager) activity.getSystemService(Context.AUDIO_SERVICE)).getLastAudioFocusRequest().listener;
    }

    @Test
    public void audioFocusLossPausesAndGainPlays() {
        open();
        AudioManager.OnAudioFocusChangeListener listener = focusListener();
        listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        Host.send(service);
        assertEquals("paused", pref().GetPlayerStatus());
        listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        Host.send(service);
        assertEquals("playing", pref().GetPlayerStatus());
    }

    /** Focus coming back after the play button stopped the stream, with or without a loss between. */
    @Test
    public void focusGainResumesAStoppedStream() {
        final ShadowMediaPlayer[] player = new ShadowMediaPlayer[1];
        ShadowMediaPlayer.setCreateListener((mediaPlayer, shadow) -> {
            player[0] = shadow;
            // A call in a state that doesn't allow it then errs, as on a device.
            shadow.setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE);
        });
        open();
        // Pass 0 sends only the gain after the stop; pass 1 adds a transient loss first. player[0]
        // follows the latest player created, so if the player was replaced, the new one is
        // checked.
        for (int loss = 0; loss < 2; loss++) {
            button(R.id.btnPlay).performClick();
            Host.send(service);
            if (loss == 1) {
                focusListener().onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
                Host.send(service);
            }
            focusListener().onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
            Host.send(service);
            assertEquals(ShadowMediaPlayer.State.STARTED, player[0].getState());
        }
    }

    @Test
    public void exitFromTheNotificationClosesEverything() throws Exception {
        open();
        Notification notification = shadowOf(service.get()).getLastForegroundNotification();
        // Fires the notification's first action, Exit, as if it were tapped.
        notification.actions[0].actionIntent.send();
        idle();
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        assertTrue(activity.isFinishing());
        // The keep-screen-on flag must be cleared as the activity finishes.
        assertEquals(0, activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        NotificationManager manager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(0, shadowOf(manager).size());
        service.destroy();
        // Destroying the stopped service must also take it out of the foreground.
        assertTrue(shadowOf(service.get()).isForegroundStopped());
    }

    @Test
    public void footerRestoresThePlayerWithoutRestart() throws Exception {
        // A loading status stands for a stream still preparing, so the restored screen should show
        // the loading panel instead of the buttons.
        pref().SetPlayerStatus("loading");
        activity = Robolectric.buildActivity(RadioActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), RadioActivity.class).putExtra("fromFooter", true)).setup().get();
        // The fromFooter extra must open the screen without asking for a new service start.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
        assertEquals("Live One", ((TextView) activity.findViewById(R.id.songTitle)).getText().toString());
        assertEquals(View.GONE, button(R.id.btnPlay).getVisibility());
        assertEquals(View.GONE, button(R.id.btnRecord).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.loadingPanel).getVisibility());
        assertThumbnailLoads();
    }

    @Test
    public void resumeSendsScreenViewAndLoadsBanners() {
        open();
        // Screen views and ad loads are checked through what they log under these tags: the first
        // Tracker entry names the screen, and AdView logs twice.
        assertTrue(ShadowLog.getLogsForTag("Tracker").get(0).msg.contains("screen=BMR Radio Station Live One"));
        assertEquals(2, ShadowLog.getLogsForTag("AdView").size());
    }
}
