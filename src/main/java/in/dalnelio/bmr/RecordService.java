package in.dalnelio.bmr;

import android.app.Service;
import android.content.Intent;
import android.os.Environment;
import android.os.IBinder;

import in.dalnelio.bmr.app.AppController;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Records the current stream: "record" copies the bytes of the URL in extra "URL" into a new file
 * under the app's folder on external storage, named after the station's title and the start time,
 * on a background thread; "stopRecord" ends the copying. The thread closes the file and stops the
 * service when the copying ends, for whatever reason.
 */
public class RecordService extends Service {
    private volatile boolean recording = false;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent == null ? "" : intent.getAction();
        if ("record".equals(action) && !recording) {
            final String url = intent.getStringExtra("URL");
            recording = true;
            new Thread(new Runnable() {
                @Override
                public void run() {
                    record(url);
                }
            }).start();
        } else if ("stopRecord".equals(action)) {
            if (recording)
                recording = false;
            else
                stopSelf();
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        recording = false;
    }

    private void record(String url) {
        File folder = new File(Environment.getExternalStorageDirectory(), "BMR");
        folder.mkdirs();
        String name = AppController.getInstance().getPrefManger().GetCurrentSongTitle() + " "
                + new SimpleDateFormat("yyyy-MM-dd HH.mm.ss", Locale.US).format(new Date());
        try (InputStream in = new URL(url).openStream();
             OutputStream out = new FileOutputStream(new File(folder, name))) {
            byte[] buffer = new byte[8192];
            int n;
            while (recording && (n = in.read(buffer)) != -1)
                out.write(buffer, 0, n);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Stopped from the screen, the status was already changed there; otherwise the stream or
        // the file failed, and the status must not say "recording" any longer.
        if (recording)
            AppController.getInstance().getPrefManger().SetRecordStatus("stopped");
        recording = false;
        stopSelf();
    }
}
