/*
 * Runs the radio player screen. It reads the current station's index, URL, title and image from
 * the preference manager, starts RadioService to stream it and shows the player status that the
 * service writes back. Playback commands go to RadioService as intent actions, and recording
 * commands go to RecordService once the audio and storage permissions are held. The service
 * announces each status change with a local "Music" broadcast, and the screen then re-reads the
 * status from preferences. A local "bmr_cancel" broadcast closes the screen. Both receivers are
 * registered in onCreate and unregistered in onDestroy, and audio focus is held between those two
 * calls.
 */
package in.dalnelio.bmr;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import in.dalnelio.bmr.app.AppController;
import in.dalnelio.bmr.dialog.DialogLoader;
import in.dalnelio.bmr.util.AppRater;
import in.dalnelio.bmr.util.Utilities;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RadioActivity extends AppCompatActivity implements AudioManager.OnAudioFocusChangeListener {
    private ImageButton btnPlay, btnRecord;

    private TextView songTitleLabel;
    AudioManager mAudioManager;
    NetworkImageView thumbNail;
    ProgressBar loadingPanel;
    private DialogLoader dialogLoader;
    private Utilities utils;
    /**
     * Index of the current station, loaded from preferences in onCreate and written back by
     * playSong.
     */
    private int currentSongIndex = 0;
    /**
     * One Intent object is reused for every command to RadioService, and each command overwrites
     * its action before startService.
     */
    Intent radioService;
    private boolean isReleasedCalled = false;
    String songTitle;
    /**
     * The stream URL from preferences, passed to RecordService as the "URL" extra when a recording
     * starts.
     */
    String songurl;
    InterstitialAd mInterstitialAd;
    AdRequest adRequest;
    AdRequest adRequest2;
    ImageLoader imageLoader = AppController.getInstance().getImageLoader();
    private Tracker mTracker;
    /**
     * True when the screen is launched with the "fromFooter" extra. In that case RadioService is
     * already running and only the controls are restored.
     */
    private boolean isCalledFromFooter = false;
    /**
     * When preferences mark the stream as recorded, the record button stays hidden in onCreate and
     * in each status broadcast that would otherwise show it.
     */
    private boolean isRecordedStream = false;
    /**
     * Request code passed to requestPermissions; onRequestPermissionsResult acts only when this
     * value comes back.
     */
    private static final int REQUEST_ID_MULTIPLE_PERMISSIONS = 2;
    Intent recordingService;

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.radio);
        // This flag is cleared again by closeReceiver just before the screen finishes.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        isReleasedCalled = false;
        // Monitor launch times and interval from installation

        AppRater.app_launched(this);
        // Obtain the shared Tracker instance.
        AppController application = (AppController) getApplication();
        mTracker = application.getDefaultTracker();
        AdView mAdView = findViewById(R.id.ad_view);
        AdView mAdView2 = findViewById(R.id.ad_view2);

        adRequest = new AdRequest.Builder().build();
        adRequest2 = new AdRequest.Builder().build();
        mAdView.loadAd(adRequest);
        mAdView2.loadAd(adRequest2);
      mAudioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
      // From here on, focus changes arrive in onAudioFocusChange until onDestroy abandons focus.
      mAudioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
      // RadioService sends status updates on "Music". Its own "bmr_cancel" receiver rebroadcasts
      // locally so that this screen can close as well.
      LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver,
                new IntentFilter("Music"));
        LocalBroadcastManager.getInstance(this).registerReceiver(closeReceiver,
                new IntentFilter("bmr_cancel"));
        // All player buttons
        btnPlay = findViewById(R.id.btnPlay);
        btnRecord = findViewById(R.id.btnRecord);

        songTitleLabel = findViewById(R.id.songTitle);
        isRecordedStream = AppController.getInstance().getPrefManger().GetIsRecordedStream();
        if (isRecordedStream)
            btnRecord.setVisibility(View.INVISIBLE);
        // Asks the controller again in case the field initializer got null.
        if (imageLoader == null)
            imageLoader = AppController.getInstance().getImageLoader();

        thumbNail = findViewById(R.id.songThumbnail);
        loadingPanel = findViewById(R.id.loadingPanel);
        utils = new Utilities();
        radioService = new Intent(this, RadioService.class);
        recordingService = new Intent(this, RecordService.class);
        if (getIntent() != null)
            isCalledFromFooter = getIntent().getBooleanExtra("fromFooter", false);

        currentSongIndex = AppController.getInstance().getPrefManger().GetCurrentSongIndex();
        songurl = AppController.getInstance().getPrefManger().GetCurrentSongURL();
        songTitle = AppController.getInstance().getPrefManger().GetCurrentSongTitle();
        songTitleLabel.setText(songTitle);
        // Starts with the pause image because playback is starting or already running; the next
        // "Music" broadcast, or the footer branch below, corrects it.
        btnPlay.setImageResource(R.drawable.btn_pause);
        btnRecord.setImageResource(R.drawable.btn_record);

        // From the footer the service already owns the stream, so only the UI is restored from
        // preferences. A "loading" status hides both buttons until the next broadcast; a paused
        // stream shows the play image and an active recording the stop image.
        if (!isCalledFromFooter) {
            // The screen was not opened from the footer, so a fresh stream is started for the
            // stored index.
            playSong(currentSongIndex);

        } else {
            // The thumbnail is loaded here from the stored image URL because playSong, which
            // normally sets it, is skipped.
            thumbNail.setImageUrl(AppController.getInstance().getPrefManger().GetCurrentImageUrl(), imageLoader);
            if (AppController.getInstance().getPrefManger().GetPlayerStatus().equals("loading")) {
                btnPlay.setVisibility(View.GONE);
                btnRecord.setVisibility(View.GONE);
                loadingPanel.setVisibility(View.VISIBLE);
            } else if (!AppController.getInstance().getPrefManger().GetPlayerStatus().equals("playing")) {
                btnPlay.setImageResource(R.drawable.btn_play);
            }
            if (AppController.getInstance().getPrefManger().GetRecordStatus().equals("recording"))
                btnRecord.setImageResource(R.drawable.btn_record_stop);
        }
        /**
         * Play button click event
         * plays a song and changes button to pause image
         * pauses a song and changes button to play image
         * */
        btnPlay.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                // check for already playing
                if (AppController.getInstance().getPrefManger().GetPlayerStatus().equals("playing")) {

                    // On "stop", RadioService stops the player, leaves the foreground and writes
                    // the status "paused", so the next click takes the resume branch.
                    radioService.setAction("stop");
                    startService(radioService);

                    // Changing button image to play button
                    btnPlay.setImageResource(R.drawable.btn_play);
                    // An active recording follows the live stream, so it is stopped together with
                    // playback.
                    if (AppController.getInstance().getPrefManger().GetRecordStatus().equalsIgnoreCase("recording")) {
                        stopRecording();
                    }
                } else {
                    // Resume song
                    playSong(currentSongIndex);

                    btnPlay.setImageResource(R.drawable.btn_pause);
                }
            }
        });

        btnRecord.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                // A recording can start or stop only while the player status is "playing",
                // compared without case.
                if (!AppController.getInstance().getPrefManger().GetPlayerStatus().equalsIgnoreCase("playing"))
                    Toast.makeText(getApplicationContext(), "Please make sure the radio is playing", Toast.LENGTH_LONG).show();
                else {

                    if (!AppController.getInstance().getPrefManger().GetRecordStatus().equals("recording")) {
                        // A new recording starts at once if both permissions are already held;
                        // otherwise it starts after the user grants them in
                        // onRequestPermissionsResult.
                        checkAndRequestPermissions();
                    } else {
                        stopRecording();
                    }
                }
            }
        });

    }

    private void stopRecording() {
        // The status is written before RecordService receives "stopRecord", so the record and play
        // buttons see it as not recording immediately.
        AppController.getInstance().getPrefManger().SetRecordStatus("stopped ");
        recordingService.setAction("stopRecord");
        btnRecord.setImageResource(R.drawable.btn_record);
        Toast.makeText(getApplicationContext(),
                "Stopped Recording", Toast.LENGTH_SHORT).show();
        startService(recordingService);
    }


    /**
     * Restarts RadioService. stopService ends any running instance and startService creates a new
     * one, whose onCreate streams the URL stored in preferences. The "start" action contains none
     * of "play", "stop" or "pause", so onStartCommand adds nothing more.
     */
    public void playSong(int songIndex){
        // Play song
        stopService(radioService);
        // The index is saved so that a later launch, such as from the footer, reads the same
        // station.
        AppController.getInstance().getPrefManger().SetCurrentSongIndex(songIndex);
        radioService.setAction("start");
        radioService.putExtra("title", songTitle);
        startService(radioService);

        try {
             /* for Updating the thumbnail and title */
            songTitleLabel.setText(songTitle);
            thumbNail.setImageUrl(AppController.getInstance().getPrefManger().GetCurrentImageUrl(), imageLoader);

        } catch (IllegalArgumentException e) {

            e.printStackTrace();

        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
    }

    /*
    Audio Focus Change. used for taking control of Music Stream
     */

    @Override
    public void onAudioFocusChange(int focusChange) {
        // Loss codes are zero or below, for example AUDIOFOCUS_LOSS is -1 and
        // AUDIOFOCUS_LOSS_TRANSIENT is -2, while gains are positive. Any loss therefore pauses and
        // any gain sends "play". On "play", the service prepares a stopped player again and starts
        // a paused one directly.
        if (focusChange <= 0) {
            //LOSS -> PAUSE
            radioService.setAction("pause");
            startService(radioService);
            btnPlay.setImageResource(R.drawable.btn_play);
        } else {
            //GAIN -> PLAY
            radioService.setAction("play");
            startService(radioService);
            btnPlay.setImageResource(R.drawable.btn_pause);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // These unregister calls match the two registrations in onCreate, so no broadcast reaches
        // a destroyed screen.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(closeReceiver);
        isReleasedCalled = true;
        // Releases the focus requested in onCreate so that this listener gets no more callbacks.
        mAudioManager.abandonAudioFocus(this);

    }

    private void showInterstitial() {
        if (mInterstitialAd.isLoaded()) {
            mInterstitialAd.show();
        }
    }
    // Handling the Reciever Message
    BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The broadcast's "status" extra is not read. The same value comes from preferences,
            // which RadioService updates before it broadcasts. A status other than the four
            // handled here leaves the controls unchanged.
            String playerStatus = AppController.getInstance().getPrefManger().GetPlayerStatus();
            if (playerStatus.equals("playing")) {
                loadingPanel.setVisibility(View.GONE);
                btnPlay.setVisibility(View.VISIBLE);
                btnPlay.setImageResource(R.drawable.btn_pause);
                if (!isRecordedStream)
                    btnRecord.setVisibility(View.VISIBLE);
            } else if (playerStatus.equals("loading")) {
                loadingPanel.setVisibility(View.VISIBLE);
                btnPlay.setVisibility(View.GONE);
                btnRecord.setVisibility(View.GONE);
            } else if (playerStatus.equals("paused")) {
                loadingPanel.setVisibility(View.GONE);
                btnPlay.setVisibility(View.VISIBLE);
                if (!isRecordedStream)
                    btnRecord.setVisibility(View.VISIBLE);
                btnPlay.setImageResource(R.drawable.btn_play);
            } else if (playerStatus.equalsIgnoreCase("stopped")) {
                loadingPanel.setVisibility(View.GONE);
                btnPlay.setVisibility(View.VISIBLE);
                if (!isRecordedStream)
                    btnRecord.setVisibility(View.VISIBLE);
                btnPlay.setImageResource(R.drawable.btn_play);

            }
        }
    };

    BroadcastReceiver closeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            NotificationManager mNotificationManager;

            mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            // Removes every notification of this app, including the service's ongoing one, before
            // the screen closes.
            mNotificationManager.cancelAll();
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

            finish();
        }
    };

    @Override
    public void onResume() {
        super.onResume();
        // The screen name includes the current title, read again on every resume, so a station
        // change since the last resume is reported.
        mTracker.setScreenName("BMR Radio Station " + AppController.getInstance().getPrefManger().GetCurrentSongTitle());
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());
    }

    /**
     * Collects only the permissions not yet granted and requests them in one call. With none
     * missing, recording starts straight away. For example, if audio is held but storage is not,
     * the request contains only WRITE_EXTERNAL_STORAGE.
     */
    private void checkAndRequestPermissions() {
        int writeStoragePermission = ContextCompat.checkSelfPermission(this,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE);

        final int recordAudioPermission = ContextCompat.checkSelfPermission(this, android.Manifest.permission.RECORD_AUDIO);

        List<String> listPermissionsNeeded = new ArrayList<>();

        if (recordAudioPermission != PackageManager.PERMISSION_GRANTED) {
            listPermissionsNeeded.add(android.Manifest.permission.RECORD_AUDIO);
        }
        if (writeStoragePermission != PackageManager.PERMISSION_GRANTED) {
            listPermissionsNeeded.add(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }

        if (!listPermissionsNeeded.isEmpty()) {
            ActivityCompat.requestPermissions(this, listPermissionsNeeded.toArray(new String[listPermissionsNeeded.size()]), REQUEST_ID_MULTIPLE_PERMISSIONS);
        }
        else{
            startRecordingService();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case REQUEST_ID_MULTIPLE_PERMISSIONS: {
                // Both permissions start out as granted so that one left out of the request,
                // because it was already held, still counts as granted. For example, if only
                // storage was requested and granted, permissions has one entry and RECORD_AUDIO
                // keeps its initial value.
                Map<String, Integer> perms = new HashMap<>();
      // Initialize the map with both permissions
                perms.put(android.Manifest.permission.RECORD_AUDIO, PackageManager.PERMISSION_GRANTED);
                perms.put(android.Manifest.permission.WRITE_EXTERNAL_STORAGE, PackageManager.PERMISSION_GRANTED);
                // An empty result, as when the request is interrupted, leaves everything as it
                // was.
                if (grantResults.length > 0) {
                    for (int i = 0; i < permissions.length; i++)
                        perms.put(permissions[i], grantResults[i]);

                    if (perms.get(android.Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED
                            && perms.get(android.Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                        // Running the check again now finds nothing missing, so it starts the
                        // recording service.
                        checkAndRequestPermissions();
                    } else {
                        // The rationale check is true when the user denied a permission but may
                        // still be asked. A false result usually means the user chose not to be
                        // asked again, so only the settings hint is shown.
                        if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.RECORD_AUDIO) || ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                          showDialogOK("Write to device and Record  permissions are required to record the streaming audio",
                                new DialogInterface.OnClickListener() {
                                      @Override
                                      public void onClick(DialogInterface dialog, int which) {
                                          // One listener serves both buttons of showDialogOK, so
                                          // which tells them apart. OK asks again and Cancel
                                          // points the user to the settings.
                                          switch (which) {
                                              case DialogInterface.BUTTON_POSITIVE:
                                                  checkAndRequestPermissions();
                                                  break;
                                              case DialogInterface.BUTTON_NEGATIVE:
                                                    AlertDialog alert = new AlertDialog.Builder(RadioActivity.this).create();
                                                    alert.setMessage("Go to settings and enable Write and Record permissions");
                                                    alert.setButton("OK", new DialogInterface.OnClickListener() {
                                                        @Override
                                                        public void onClick(DialogInterface dialog, int which) {
                                                        }
                                                    });
                                                    alert.show();
                                                    break;
                                          }
                                      }
                                  });
                        }
                        else {
                            AlertDialog alert = new AlertDialog.Builder(this).create();
                            alert.setMessage("Go to settings and enable Write and Record permissions");
                            alert.setButton("OK", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            });
                            alert.show();
                        }
                    }
                }
            }
        }
    }

    private void showDialogOK(String message, DialogInterface.OnClickListener okListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton("OK", okListener)
                .setNegativeButton("Cancel", okListener)
                .create()
                .show();
    }


    /**
     * Marks recording as active in preferences so the play and record buttons can later stop it.
     * It then switches the button to its stop image and sends RecordService the "record" action
     * with the stream URL.
     */
    private void startRecordingService() {

        recordingService.setAction("record");
        btnRecord.setImageResource(R.drawable.btn_record_stop);
        AppController.getInstance().getPrefManger().SetRecordStatus("recording");
        Toast.makeText(getApplicationContext(),
                "Started Recording", Toast.LENGTH_SHORT).show();
        recordingService.putExtra("URL", songurl);
        startService(recordingService);
    }
}
