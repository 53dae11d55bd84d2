package in.dalnelio.bmr;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.RemoteViews;
import android.widget.Toast;

import in.dalnelio.bmr.app.AppController;
import in.dalnelio.bmr.dialog.DialogLoader;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * Plays the current station's stream with one MediaPlayer as a foreground service. Start actions
 * "play", "stop" and "pause" control it; a new stream begins only through onCreate. Player status
 * is kept in shared preferences and announced by a local "Music" broadcast.
 */
public class RadioService extends Service implements
        MediaPlayer.OnPreparedListener, MediaPlayer.OnErrorListener {



    /**
     * Static, so there is one player per process; each onCreate replaces it.
     */
    private static MediaPlayer mPlayer;
    WifiManager.WifiLock wifiLock;
    private PowerManager mPowerManager;
    private Handler mHandler;
    private PowerManager.WakeLock mWakeLock;
    private BroadcastReceiver mReceiver;
    private DialogLoader dialogLoader;
    SharedPreferences sharedpreferences;
    public static final String MsgPREFERENCES = "MessagePrefs";
    public static final String MessageKey = "MessageKey";
    private ScheduledExecutorService scheduleTaskExecutor;
    private ScheduledFuture statusTimeoutHandle;
    /**
     * Set by the "stop" action: a stopped player must be prepared again before it can start.
     */
    private boolean mStopped;
    /**
     * notify and startForeground share this id, so each update replaces the ongoing notification.
     */
    final int NOTIFICATION_ID = 1;
    NotificationManager mNotificationManager;
    /**
     * The builder used to build notifications.
     */
    public Notification.Builder mNotificationBuilder = null;
    String mSongTitle = "Title";
    private RemoteViews remoteViews;
    public RadioService() {

    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Executor for the status timeout task
        scheduleTaskExecutor = Executors.newScheduledThreadPool(1);
        statusTimeoutHandle = null;
        mHandler = new Handler();
        // Initialize the media player
        mPlayer = new MediaPlayer();

        // Register this class as listener for two media player events: preparation
        // and errors
        mPlayer.setOnPreparedListener(this);
        mPlayer.setOnErrorListener(this);
        // Get the notification manager - we will request a notification later
        mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Fired by the notification's close button or "Exit" action; relays "bmr_cancel" locally
        // so RadioActivity closes too, then stops the service.
        mReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
    // Send out a broadcast so the activity can destroy itself if it is running and visible
                Intent closeIntent = new Intent("bmr_cancel");
       LocalBroadcastManager.getInstance(context).sendBroadcast(closeIntent);
                stopSelf();
            }
        };
        IntentFilter filter = new IntentFilter();
        filter.addAction("bmr_cancel");
        // Registered on the service context rather than LocalBroadcastManager, because a
        // PendingIntent broadcast is not delivered locally. Unregistered in onDestroy.
        registerReceiver(mReceiver, filter);

        WifiManager wm = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        // Keeps the WiFi radio awake while streaming
        wifiLock = wm.createWifiLock(WifiManager.WIFI_MODE_FULL, "mylock");
        // Acquired in several places but released once in relaxResources, so not reference counted.
        wifiLock.setReferenceCounted(false);
        mSongTitle = AppController.getInstance().getPrefManger().GetCurrentSongTitle();
        // Creating the service is what starts a stream; the URL is read inside playSong.
        playSong();

    }

    private static final class StatusTimeoutTask implements Runnable {

        @Override
        public void run() {
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Releases the player, so the next stream needs a new service instance.
        relaxResources(true);
        // Update status
        AppController.getInstance().getPrefManger().SetPlayerStatusCode(3);
        updateMusicStatus("Stopped");
        scheduleTaskExecutor.shutdownNow();
        unregisterReceiver(mReceiver);


    }

    private void updateMusicStatus(String status) {
        StatusTimeoutTask statusTimeoutTask = new StatusTimeoutTask();
        AppController.getInstance().getPrefManger().SetPlayerStatus(status);
        // Every status change cancels the pending timeout task; only the active states schedule a
        // new one 90 seconds ahead, so "Stopped" leaves none.
        if (statusTimeoutHandle != null && !statusTimeoutHandle.isCancelled()) {
            statusTimeoutHandle.cancel(true);
        }
        if (status.equals("playing") || status.equals("paused") || status.equals("loading")) {
            statusTimeoutHandle = scheduleTaskExecutor.schedule(statusTimeoutTask, 90, TimeUnit.SECONDS);
        }
    }
    @Override
        public int onStartCommand(Intent intent, int flags, int startId) {

        // Stays "" for a null intent, as after a sticky restart, or once an error released the
        // player, so no branch runs.
        String action ="";
        if (intent != null && mPlayer != null)
            action = intent.getAction();
            // Matched by substring in this order; any action containing "play" takes the first
            // branch.
            if (action.contains("play")) {
                // A stopped player is prepared again and onPrepared starts it.
                if (mStopped) {
                    mStopped = false;
                    mPlayer.prepareAsync();
                } else {
                    mPlayer.start();
                }
                updateMusicStatus("playing");
                updateNotification(mSongTitle+" (playing)");
                wifiLock.acquire();
                sendBroadcastMessage();
            } else if (action.contains("stop")) {
                mPlayer.stop();
                mStopped = true;
                // Keeps the player object but drops foreground status and the Wi-Fi lock.
                relaxResources(false);
                updateMusicStatus("paused");
                updateNotification(mSongTitle + " (paused)");
                sendBroadcastMessage();
            } else if (action.contains("pause")) {
                // A stopped player cannot be paused.
                if (!mStopped)
                    mPlayer.pause();
                relaxResources(false);
                updateMusicStatus("paused");
                updateNotification(mSongTitle + " (paused)");
                sendBroadcastMessage();
            }
        // The system may recreate the service after killing it; onCreate then starts the stream
        // again.
        return START_STICKY;
    }
    @Override
    public void onPrepared(MediaPlayer mp) {

        // The media player is done preparing, so playback can start.
        updateMusicStatus("playing");
        // Update total duration of the stream.
        AppController.getInstance().getPrefManger().SetTotalDuration(mp.getDuration());
        updateNotification(mSongTitle+" (playing)");
        wifiLock.acquire();
        // Sent after the status was stored above, since receivers read it from preferences.
        sendBroadcastMessage();
        //keeping the music playing
        mp.start();
    }
     void updateNotification(String text) {
        Intent notificationIntent = new Intent(getApplicationContext(), RadioActivity.class);
        Intent channelRadioIntent = new Intent(getApplication(), SlidingTabActivity.class);
        channelRadioIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);


        // Tapping opens RadioActivity with SlidingTabActivity beneath it, replacing the existing
        // task. Request code 0 is shared with setUpAsForeground, so FLAG_UPDATE_CURRENT keeps a
        // single PendingIntent.
        PendingIntent contentIntent = PendingIntent.getActivities(getApplicationContext(), 0,
                new Intent[]{channelRadioIntent, notificationIntent},
                PendingIntent.FLAG_UPDATE_CURRENT);
       try {
          if (mNotificationBuilder != null) {
              mNotificationBuilder.setContentText(text).setContentIntent(contentIntent);
          }
          String status = AppController.getInstance().getPrefManger().GetPlayerStatus();
          if (remoteViews != null) {
              remoteViews.setTextViewText(R.id.title, mSongTitle);
              remoteViews.setTextViewText(R.id.status, status);

          }
          // Any failure while posting is treated as an unplayable stream: resources are released,
          // "Stopped" is broadcast and the service stops.
          mNotificationManager.notify(NOTIFICATION_ID, mNotificationBuilder.build());

      } catch (Exception e) {
              Toast.makeText(getApplicationContext(), "Unable to play the stream", Toast.LENGTH_LONG).show();
                relaxResources(true);
                // Update status
                AppController.getInstance().getPrefManger().SetPlayerStatusCode(3);
                updateMusicStatus("Stopped");
          sendBroadcastMessage();
                stopSelf();
          }
        }

     void setUpAsForeground(String text) {
        remoteViews = new RemoteViews(getPackageName(), R.layout.customnotification);
        PendingIntent pendingIntent;
        Intent switchIntent = new Intent("bmr_cancel");
        pendingIntent = PendingIntent.getBroadcast(this,0,switchIntent,PendingIntent.FLAG_UPDATE_CURRENT);
        Intent notificationIntent = new Intent(getApplicationContext(), RadioActivity.class);
        Intent channelRadioIntent = new Intent(getApplication(), SlidingTabActivity.class);
        channelRadioIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        PendingIntent contentIntent = PendingIntent.getActivities(getApplicationContext(), 0,
                new Intent[]{channelRadioIntent, notificationIntent},
                PendingIntent.FLAG_UPDATE_CURRENT);

        int icon = R.drawable.ic_stat_name;
        long when = System.currentTimeMillis();

       // Notification channels exist only from Android O; creating a channel again with the same
       // id is allowed.
       if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
           String channel_id = "channel-01";
           // The user-visible name of the channel.
           CharSequence name = "Bollywood Music Radio";
// The importance of the notification.
           int importance = NotificationManager.IMPORTANCE_DEFAULT;

           // On O and later the notification uses the standard layout plus this "Exit" action;
           // remoteViews is attached only on older versions.
           Notification.Action action = new Notification.Action.Builder(null,
                   "Exit", pendingIntent
           ).build();

           // Create a notification channel
           NotificationChannel chan = new NotificationChannel(channel_id, name, importance);
           mNotificationManager.createNotificationChannel(chan);

           mNotificationBuilder = new Notification.Builder(getApplicationContext(), channel_id)
                   .setSmallIcon(icon)
                   .setTicker(text)
                   .setWhen(when)
                   .setContentTitle("Bollywood Music Radio")
                   .setContentText(text)
                   .setContentIntent(contentIntent)
                   .addAction(action)
                   .setOngoing(true); // ongoing persists
       }
        else {
           mNotificationBuilder = new Notification.Builder(getApplicationContext())
                   .setSmallIcon(icon)
                   .setTicker(text)
                   .setWhen(when)
                   .setContentTitle("Bollywood Music Radio")
                   .setContentText(text)
                   .setContent(remoteViews)
                   .setContentIntent(contentIntent)
                   .setOngoing(true); // ongoing persists
       }
       // Applied to remoteViews before build(), so these show in the pre-O notification.
       remoteViews.setOnClickPendingIntent(R.id.close, pendingIntent);
       // The following sets the title and status text
       remoteViews.setTextViewText(R.id.title, mSongTitle);

         String status =AppController.getInstance().getPrefManger().GetPlayerStatus();
       remoteViews.setTextViewText(R.id.status, status);


        // Makes the service foreground with the loading notification; relaxResources calls
        // stopForeground to leave that state.
        startForeground(NOTIFICATION_ID, mNotificationBuilder.build());
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        // Every error, such as MEDIA_ERROR_UNKNOWN for an unreachable stream or
        // MEDIA_ERROR_SERVER_DIED, is treated as an unplayable stream: the player is released,
        // "Stopped" is broadcast and the service stops.
        switch (what) {
            case MediaPlayer.MEDIA_ERROR_UNKNOWN:
            default:
                Toast.makeText(getApplicationContext(), "Unable to play the stream", Toast.LENGTH_LONG).show();
                AppController.getInstance().getPrefManger().SetPlayerStatusCode(3);
                AppController.getInstance().getPrefManger().SetPlayerStatus("Stopped");
                relaxResources(true);
                sendBroadcastMessage();
                stopSelf();
                break;

        }
        // Returning true marks the error as handled, so MediaPlayer does not go on to call an
        // OnCompletionListener.
        return true;
    }


    void playSong() {

        try {
            // Stream the audio from the URL set as the data source of the media player
            wifiLock.acquire();

            updateMusicStatus("loading");
            sendBroadcastMessage();
            // Holds a partial CPU wake lock while the player is playing.
            mPlayer.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
            // Data source and stream type must be set before prepareAsync; playback begins in
            // onPrepared.
            mPlayer.setDataSource(AppController.getInstance().getPrefManger().GetCurrentSongURL());
            mPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            mPlayer.prepareAsync();
            // Goes foreground once preparation is queued, showing "Loading" until onPrepared
            // updates the text.
            setUpAsForeground("Loading " + mSongTitle);

        } catch (Exception e) {
             // Any setup failure ends the service; the lock is released here and checked again in
             // relaxResources.
             if (wifiLock.isHeld()) {
                wifiLock.release();
            }
            // URI might have a problem or is unreachable.
            AppController.getInstance().getPrefManger().SetPlayerStatusCode(3);
            Toast.makeText(getApplicationContext(), "Unable to play the stream", Toast.LENGTH_LONG).show();
            updateMusicStatus("Stopped");
            e.printStackTrace();
            sendBroadcastMessage();
            relaxResources(true);
            stopSelf();
        }
    }

     /**
      * Receivers read the status from preferences, so this is called only after updateMusicStatus.
      */
     void sendBroadcastMessage() {

        Intent broadcastIntent = new Intent("Music");
        broadcastIntent.putExtra("status", AppController.getInstance().getPrefManger().GetPlayerStatus());
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
    }
    /**
     * Releases resources used by the service for playback. This includes the
     * "foreground service" status, the Wifi lock and possibly the MediaPlayer.
     *
     * @param releaseMediaPlayer Indicates whether the Media Player should also
     *                           be released or not
     */
     void relaxResources(boolean releaseMediaPlayer) {
        // stop being a foreground service
        try {
            stopForeground(true);
            // stop and release the Media Player, if it's available
            if (releaseMediaPlayer && mPlayer != null) {
                // Reset before release; the field is nulled so the player is released at most
                // once.
                mPlayer.reset();
                mPlayer.release();
                mPlayer = null;
            }

            // we can also release the Wifi Lock, if we're holding it
            if (wifiLock != null && (wifiLock.isHeld()))
                wifiLock.release();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    private void showAlert() {

        AlertDialog.Builder builder = new AlertDialog.Builder(RadioService.this.getApplicationContext());
        builder.setMessage("Unable to play the stream")
                .setCancelable(false)
                .setPositiveButton("OK",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                                int id) {
                            }

                        });

        AlertDialog alert = builder.create();
        alert.show();
    }

}
