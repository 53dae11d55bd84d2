/*
 * Checks recording from the player screen. With both permissions granted, the record button starts
 * RecordService on the stream from a local server, which writes a file under BMR on external
 * storage. Pressing record again, stopping playback or losing the server ends the recording. The
 * tests also cover the permission request and refusal dialogs, the need for playback, and the
 * missing record button on recorded stations.
 */
package in.dalnelio.bmr;

import static android.Manifest.permission.RECORD_AUDIO;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static android.content.pm.PackageManager.PERMISSION_DENIED;
import static android.content.pm.PackageManager.PERMISSION_GRANTED;
import static in.dalnelio.bmr.Host.pref;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.os.Environment;
import android.view.View;
import android.widget.ImageButton;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import radio.StreamServer;

@RunWith(RobolectricTestRunner.class)
public class RecordingTest {
    /**
     * Order matters: the permission request is compared with this array element by element.
     */
    private static final String[] BOTH = {RECORD_AUDIO, WRITE_EXTERNAL_STORAGE};
    private final Application app = RuntimeEnvironment.getApplication();
    private HttpServer server;
    private RadioActivity activity;
    private ImageButton record;

    @Before
    public void playing() throws Exception {
        server = StreamServer.start(0);
        Host.station("Live One", "http://localhost:" + server.getAddress().getPort() + "/stream/1");
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    private void open() {
        activity = Robolectric.buildActivity(RadioActivity.class).setup().get();
        Host.start(RadioService.class);
        record = activity.findViewById(R.id.btnRecord);
    }

    private int recordImage() {
        return shadowOf(record.getDrawable()).getCreatedFromResId();
    }

    /** Waits until the recorder has stopped itself, which it does once the file is closed. */
    private void awaitStopped(ServiceController<RecordService> recorder) throws Exception {
        // Polls up to 100 times at 50 ms, about five seconds, because the copy loop runs on its
        // own thread and stops the service only after closing the file.
        for (int i = 0; i < 100 && !shadowOf(recorder.get()).isStoppedBySelf(); i++)
            Thread.sleep(50);
        assertTrue(shadowOf(recorder.get()).isStoppedBySelf());
    }

    @Test
    public void recordsTheStreamIntoAFile() throws Exception {
        shadowOf(app).grantPermissions(BOTH);
        open();
        record.performClick();
        assertEquals(R.drawable.btn_record_stop, recordImage());
        assertEquals("Started Recording", ShadowToast.getTextOfLatestToast());
        ServiceController<RecordService> recorder = Host.start(RecordService.class);
        // Half a second of real time lets the copy thread write some of the stream before the
        // stop.
        Thread.sleep(500);
        record.performClick();
        assertEquals("Stopped Recording", ShadowToast.getTextOfLatestToast());
        assertEquals(R.drawable.btn_record, recordImage());
        // Delivers stopRecord, which clears the flag that the copy loop tests before each read.
        Host.send(recorder);
        awaitStopped(recorder);

        File[] files = new File(Environment.getExternalStorageDirectory(), "BMR").listFiles();
        assertEquals(1, files.length);
        // RecordService names the file with the title, a space and the start time, so only the
        // prefix is fixed.
        assertTrue(files[0].getName().startsWith("Live One "));
        byte[] bytes = Files.readAllBytes(files[0].toPath());
        // More than 44 bytes means there is data beyond a bare WAV header, and RIFF marks the
        // start of a WAV file as the server sends it.
        assertTrue(bytes.length > 44);
        assertEquals("RIFF", new String(bytes, 0, 4));
        Thread.sleep(300);
        // After a further wait the file length must be unchanged, which shows nothing was written
        // after the stop.
        assertEquals(bytes.length, files[0].length());
    }

    @Test
    public void stoppingPlaybackEndsTheRecording() {
        shadowOf(app).grantPermissions(BOTH);
        open();
        record.performClick();
        // Consumes the record intent, so the next lookup for RecordService finds the one sent by
        // the play button.
        Host.nextStarted(RecordService.class);
        activity.findViewById(R.id.btnPlay).performClick();
        assertEquals("stop", Host.nextStarted(RadioService.class).getAction());
        // Stopping playback must also send stopRecord, after the stop sent to RadioService.
        assertEquals("stopRecord", Host.nextStarted(RecordService.class).getAction());
        assertFalse(pref().GetRecordStatus().equals("recording"));
    }

    @Test
    public void failedConnectionEndsTheRecording() throws Exception {
        shadowOf(app).grantPermissions(BOTH);
        open();
        // With the server down, openStream fails. record catches the failure, sets the status to
        // stopped because the flag is still set, and stops the service.
        server.stop(0);
        record.performClick();
        awaitStopped(Host.start(RecordService.class));
        assertFalse(pref().GetRecordStatus().equals("recording"));
    }

    @Test
    public void recordingNeedsPlayback() {
        shadowOf(app).grantPermissions(BOTH);
        open();
        // Set after open, so the screen is up but the stored status says the radio isn't playing.
        pref().SetPlayerStatus("paused");
        record.performClick();
        assertEquals("Please make sure the radio is playing", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(app).getNextStartedService());
    }

    private AlertDialog refuse() {
        // Request code 2, with both permissions refused.
        activity.onRequestPermissionsResult(2, BOTH, new int[]{PERMISSION_DENIED, PERMISSION_DENIED});
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static final String SETTINGS = "Go to settings and enable Write and Record permissions";

    @Test
    public void asksForMissingPermissions() {
        open();
        record.performClick();
        assertArrayEquals(BOTH, shadowOf(activity).getLastRequestedPermission().requestedPermissions);

        // Empty results, as when the request is interrupted, must neither show a dialog nor start
        // recording.
        activity.onRequestPermissionsResult(2, BOTH, new int[0]);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertNull(shadowOf(app).getNextStartedService());

        assertEquals(SETTINGS, shadowOf(refuse()).getMessage().toString());

        // With a rationale to show for RECORD_AUDIO, both dialog buttons are tried. After the
        // negative one, the latest dialog still carries the settings message; the positive one
        // asks for the permissions again.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(RECORD_AUDIO, true);
        refuse().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        Host.idle();
        assertEquals(SETTINGS, shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        Object asked = shadowOf(activity).getLastRequestedPermission();
        refuse().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.idle();
        assertNotSame(asked, shadowOf(activity).getLastRequestedPermission());

        shadowOf(app).grantPermissions(BOTH);
        // Once the permissions are granted, the same callback starts recording straight away.
        activity.onRequestPermissionsResult(2, BOTH, new int[]{PERMISSION_GRANTED, PERMISSION_GRANTED});
        assertEquals("record", Host.nextStarted(RecordService.class).getAction());
    }

    @Test
    public void recordedStreamHasNoRecordButton() {
        pref().SetIsRecordedStream(true);
        open();
        // Playback still works; only the record button is withheld.
        assertEquals("playing", pref().GetPlayerStatus());
        assertTrue(record.getVisibility() != View.VISIBLE);
    }
}
