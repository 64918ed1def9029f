/*
 * Runs a bound or started service that records mono 16-bit PCM from the default microphone at 8000
 * Hz. Roughly every 60 ms, a Timer thread reads a block, takes its peak absolute sample and
 * broadcasts it in-process as action "magic" with int extra "value". ACTION_START and ACTION_STOP
 * intents drive startRecording and stopRecording, and unbinding also stops. The start and stop
 * methods and the timer task all lock the service instance, so the recorder cannot be released in
 * the middle of a read. On API 26 and up, onCreate first puts the service in the foreground with a
 * notification on its own channel.
 */
package com.melmefen.slingshot.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.melmefen.slingshot.R;

import java.util.Timer;
import java.util.TimerTask;

public class AudioCaptureService extends Service
{
    public static final String ACTION_START = "ACTION_START";
    public static final String ACTION_STOP = "ACTION_STOP";
    /**
     * Null whenever nothing is recording; startRecording uses it as the guard against starting
     * twice, and stopRecording nulls it after release.
     */
    AudioRecord mRecorder;
    private Timer mRecordTimer;
    private RecordTimerTask mRecordTimerTask;
    NotificationManager mNotificationManager;
    NotificationCompat.Builder mNotificationBuilder;
    private static final int RECORDER_SAMPLERATE = 8000;
    private static final int RECORDER_CHANNELS = AudioFormat.CHANNEL_IN_MONO;
    private static final int RECORDER_AUDIO_ENCODING = AudioFormat.ENCODING_PCM_16BIT;
    private static final String ONGOING_NOTIFICATION_TICKER = "RecorderApp";
    private String NOTIFICATION_CHANNEL_ID = "ChannelId";
    private String NOTIFICATION_CHANNEL_NAME = "Channel";
    private String NOTIFICATION_CHANNEL_DESC = "ChannelDescription";

    private int NOTIFICATION_ID = 1000;

    /**
     * Bytes read per timer tick; at 2 bytes per sample that is 512 samples, while the recorder
     * buffer is 1024 × 2 = 2048 bytes.
     */
    int  BufferElements2Rec = 1024;
    int  BytesPerElement = 2;

    private final IBinder mBinder = new LocalBinder();

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Unbinding ends capture and stops the service, so a bound client that disconnects does
        // not leave the microphone open.
        stopRecording();
        return super.onUnbind(intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Below API 26 there are no notification channels, so the service stays in the background
        // with no notification.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return;
        }

        Intent notificationIntent = getPackageManager().getLaunchIntentForPackage(getPackageName());
        // Tapping the notification opens the app's launch activity.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_IMMUTABLE);

        Notification notification;

        mNotificationBuilder = new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID)
                .setLargeIcon(BitmapFactory.decodeResource(this.getResources(), R.drawable.icon))
                .setSmallIcon(R.drawable.icon)
                .setContentTitle("Capture Audio")
                .setContentText("Capturing Audio from microphone")
                .setTicker(ONGOING_NOTIFICATION_TICKER)
                .setContentIntent(pendingIntent);

        notification = mNotificationBuilder.build();

        NotificationChannel notificationChannel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, NOTIFICATION_CHANNEL_NAME,
                NotificationManager.IMPORTANCE_DEFAULT);
        notificationChannel.setDescription(NOTIFICATION_CHANNEL_DESC);

        mNotificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // The channel has to exist before startForeground posts a notification that names it.
        mNotificationManager.createNotificationChannel(notificationChannel);

        startForeground(NOTIFICATION_ID, notification);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if(intent != null) {
            String action = intent.getAction();
            if(action != null) {
                if(action.equals(ACTION_START)) {
                    startRecording();
                } else if(action.equals(ACTION_STOP)) {
                    stopRecording();
                }
            }
        }
        // START_STICKY lets the system recreate the service after it is killed, passing a null
        // intent, which the checks above ignore.
        return START_STICKY;
    }

    private synchronized void startRecording()
    {
        // A repeated ACTION_START while recording does nothing.
        if (mRecorder != null) return;
        AudioFormat audioFormat = new AudioFormat.Builder()
                .setEncoding(RECORDER_AUDIO_ENCODING)
                .setSampleRate(RECORDER_SAMPLERATE)
                .setChannelMask(RECORDER_CHANNELS)
                .build();
        mRecorder = new AudioRecord.Builder()
                .setAudioSource(MediaRecorder.AudioSource.DEFAULT)
                .setAudioFormat(audioFormat)
                .setBufferSizeInBytes(BufferElements2Rec * BytesPerElement)
                .build();
        mRecorder.startRecording();

        mRecordTimer = new Timer();
        mRecordTimerTask = new RecordTimerTask();
        // Fixed-delay schedule: the first read runs at once, then 60 ms after each run ends. Each
        // read waits for 512 samples, which is 64 ms of audio at 8000 Hz, so the recorder's pace
        // largely sets the real rate.
        mRecordTimer.schedule(mRecordTimerTask, 0, 60);
    }

    private synchronized void stopRecording()
    {
        if(mRecordTimer != null) {
            mRecordTimer.cancel();
        }

        if(mRecordTimerTask != null) {
            mRecordTimerTask.cancel();
        }

        if(null != mRecorder){
            mRecorder.stop();
            mRecorder.release();
            mRecorder = null;
        }
        // The service stops itself after every stop, including one triggered from onUnbind.
        stopSelf();
    }

    private class RecordTimerTask extends TimerTask {
        @Override
        public void run() {
            // This is the same lock as the synchronized start and stop methods, so mRecorder
            // cannot be stopped and released between the null check and the read.
            synchronized (AudioCaptureService.this) {
                if(mRecorder != null) {
                    byte[] audioBuf;
                    audioBuf = new byte[BufferElements2Rec];
                    mRecorder.read(audioBuf,0,BufferElements2Rec);
                    int amp = getAmplitude(audioBuf);
                    sendMagicValue(amp);
                }
            }
        }
    }

    /**
     * Returns the largest absolute value among the little-endian 16-bit samples, and an odd
     * trailing byte is skipped. The absolute value is taken on an int, so a sample of -32768
     * (bytes 0x00, 0x80) gives 32768; all-zero input gives 0.
     */
    private int getAmplitude(byte[] audioData) {
        int highestAmplitude = 0;

        int bytesNumber = audioData.length;
        int currentAmplitude;
        for (int i = 0; i < bytesNumber / 2; i++) {
            currentAmplitude = getShort(audioData[i * 2], audioData[i * 2 + 1]);
            highestAmplitude = Math.max(highestAmplitude, Math.abs(currentAmplitude));
        }

        return highestAmplitude;
    }

    private void sendMagicValue(int value) {
        Intent intent = new Intent("magic");
        intent.putExtra("value", value);
        // LocalBroadcastManager delivers only to receivers registered in this process.
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    // Combines a little-endian byte pair into a 16-bit sample
    private short getShort(byte argB1, byte argB2) {
        // The low byte is masked to stop sign extension, and the high byte keeps its sign. For
        // example, 0x34, 0x12 gives 0x1234 = 4660, and 0xFF, 0xFF gives -1.
        return (short)((argB1 & 0xFF) | (argB2 << 8));
    }

    /**
     * Bound clients call getService to reach this instance directly.
     */
    public class LocalBinder extends Binder {
        public AudioCaptureService getService() {
            return AudioCaptureService.this;
        }
    }
}
