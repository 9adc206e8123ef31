/*
 * Bound service that owns the AudioTrackPlayer, audio focus and the playback notification.
 * startPlayback toggles: a stop releases focus, the keep-alive binding and the foreground
 * notification; a start requests focus, binds the service to itself so it keeps running after the
 * activity unbinds, posts a foreground notification showing either unlimited play or the end time,
 * and plays. The timer is held in milliseconds and handed to the player as an absolute end time;
 * the player's finish callback stops playback and tells the registered listener. onCreate must run
 * first, since it builds the player, notification builder and channel.
 */
package com.jallania.nonstoplullaby;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.media.AudioManager;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import com.jallania.nonstoplullaby.f.AudioTrackPlayer;

import java.text.SimpleDateFormat;
import java.util.Date;

public class PlayService extends Service implements AudioManager.OnAudioFocusChangeListener, AudioTrackPlayer.OnFinishListener {
    private final static String TAG = "PlayService";


    private AudioTrackPlayer playback;
    private AudioManager audioManager;
    /**
     * 0 means no limit; otherwise a multiple of 1,800,000 ms.
     */
    private int timerMillis;
    private Notification.Builder notificationBuilder;
    private PendingIntent contentIntent;
    private NotificationManager notificationManager;

    /**
     * Used for the notification channel on API 26 and later.
     */
    private String notificationChannelId = "nonstoplullaby";

    // region Notification

    private void showNotification(String message) {
        Log.d(TAG, "setNotification " + message);

        notificationBuilder
                .setContentText(message)
                .setOngoing(true);

        startForeground(1, notificationBuilder.build());
    }

    /**
     * 상태바에 표시된 종료 메시지를 보여주는 용도
     */
    private void updateNotification(String message, boolean addAlive) {
        Log.d(TAG, "setNotificationCleared " + message);

        notificationBuilder
                .setContentText(message)
                .setOngoing(addAlive);

        notificationManager.notify(1, notificationBuilder.build());
    }

    private void updateTimerText() {
        // The end time is now plus timerMillis, so 2 steps (3,600,000 ms) is an hour from now. It
        // is formatted as 12-hour local time with an AM/PM marker.
        this.playback.setEndTime(this.timerMillis + System.currentTimeMillis());

        Date date = new Date(System.currentTimeMillis() + this.timerMillis);

        SimpleDateFormat sdf = new SimpleDateFormat("hh:mm a");

        String endTimeText = sdf.format(date);

        showNotification(getApplicationContext().getString(R.string.timerString) + endTimeText);
    }
    // endregion

// region Play Control

    @Override
    public void onFinished() {
        stopPlayback(false);
        updateNotification(getApplicationContext().getString(R.string.timercompleted), false);

        if (this.timerFinishedListener != null)
            this.timerFinishedListener.onTimerFinished();
    }

    public void setSoundOption(int option) {
        this.playback.setEffectMode(option);
    }


    interface TimerFinishedListener {
        void onTimerFinished();
    }

    private TimerFinishedListener timerFinishedListener = null;

    public void setTimerFinishedListener(TimerFinishedListener listener) {
        this.timerFinishedListener = listener;
    }

    /**
     * Stop play song
     *
     * @param finished whether the player is stopped as well
     */
    public void stopPlayback(boolean finished) {
        Log.d(TAG, "onStopSong");

        this.audioManager.abandonAudioFocus(this);

        if (keepAliveBound) {
            unbindService(keepAliveConnection);
            keepAliveBound = false;
        }

        // remove_alive_lock
        stopForeground(true);
        notificationManager.cancel(1);

        if (finished)
            this.playback.stop();
    }

    /**
     * Position 3 gives 5,400,000 ms. Only a running player is updated here; when stopped, the
     * value takes effect at the next startPlayback.
     */
    public void setTimer(int timerPosition) {
        Log.d(TAG, "setTimer : " + timerPosition);

        // each timer step is 30 minutes
        this.timerMillis = timerPosition * 1800000;

        if (this.playback.isPlaying()) {
            if (this.timerMillis == 0) {
                this.playback.setEndTime(Long.MAX_VALUE);

                showNotification(getApplicationContext().getString(R.string.unlimitedplay));
            } else {
                updateTimerText();
            }
        }
    }

    public boolean isPlaying() {
        return this.playback.isPlaying();
    }

    public AudioTrackPlayer getPlayback() {
        return this.playback;
    }

    /**
     * 플레이나 스탑
     *
     * @return true if playback was started
     */
    public boolean startPlayback() {
        //-------------------
        // stop
        //-------------------
        if (this.playback.isPlaying()) {
            // A running player is stopped and false is returned, which the activity uses to skip
            // the timer toast.
            stopPlayback(true);
            return false;
        }
        //-------------------
        // start
        //-------------------

        this.audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);

        // add_alive_lock play중 에 계속 살아있게 한다.
        Intent intent = new Intent(this, PlayService.class);
        // A binding with BIND_AUTO_CREATE keeps the service alive while playback runs, after the
        // activity unbinds.
        bindService(intent, keepAliveConnection, Context.BIND_AUTO_CREATE);

        // With no timer the end time is Long.MAX_VALUE; otherwise it is now plus timerMillis.
        if (this.timerMillis == 0) {
            this.playback.setEndTime(Long.MAX_VALUE);

            showNotification(getApplicationContext().getString(R.string.unlimitedplay));
        } else
            updateTimerText();

        this.playback.play();

        return true;
    }

// endregion

// region Listener

    @Override
    public void onAudioFocusChange(int focusChange) {
        Log.d(TAG, "onAudioFocusChange");

        // A transient loss pauses and a regained focus resumes; a permanent loss stops the player
        // and leaves a dismissible message. Other focus changes are ignored.
        switch (focusChange) {
            case AudioManager.AUDIOFOCUS_GAIN:
            case AudioManager.AUDIOFOCUS_GAIN_TRANSIENT:
                Log.d(TAG, "AUDIOFOCUS_GAIN");
                this.playback.resume();
                break;

            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                Log.d(TAG, "AUDIOFOCUS_LOSS_TRANSIENT");
                this.playback.pause();
                break;
            case AudioManager.AUDIOFOCUS_LOSS:
                Log.d(TAG, "AUDIOFOCUS_LOSS");
                stopPlayback(true);
                updateNotification(getApplicationContext().getString(R.string.audiofocus_less), false);
                break;
        }
    }

    // endregion

    // region Service

    private boolean keepAliveBound = false;
    private ServiceConnection keepAliveConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            Log.d(TAG, "ServiceConnection");

            keepAliveBound = true;
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            Log.d(TAG, "onServiceDisconnected");

            keepAliveBound = false;
        }
    };

    // endregion

    public class ServiceBinder extends Binder {
        PlayService getService() {
            return PlayService.this;
        }
    }

    /**
     * One binder instance is returned to every client.
     */
    private final IBinder mBinder = new ServiceBinder();

    // region System Override

    // region service
    @Override
    public IBinder onBind(Intent intent) {
        Log.d(TAG, "onBind");

        return mBinder;
    }

    @Override
    public void onRebind(Intent intent) {
        Log.d(TAG, "onRebind");

        super.onRebind(intent);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        Log.d(TAG, "onUnbind");

        return super.onUnbind(intent);
    }

    // endregion

    @Override
    public void onCreate() {
        super.onCreate();

        this.audioManager = ((AudioManager) getSystemService(Context.AUDIO_SERVICE));
        // Tapping the notification reopens MainActivity as a launcher entry; FLAG_UPDATE_CURRENT
        // refreshes an existing pending intent.
        this.contentIntent =
                PendingIntent.getActivity(getApplicationContext(), 0, new Intent(getApplicationContext(), MainActivity.class)
                        .setAction(Intent.ACTION_MAIN)
                        .addCategory(Intent.CATEGORY_LAUNCHER)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK), PendingIntent.FLAG_UPDATE_CURRENT);
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        notificationBuilder = new Notification.Builder(this);

        this.notificationBuilder
                .setSmallIcon(R.drawable.ic_stat_name)
                .setContentIntent(this.contentIntent)
                .setAutoCancel(false);

        // On API 26 and later a low-importance channel without lights or vibration is created and
        // attached to the builder.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel(
                    this.notificationChannelId, getApplicationContext().getString(R.string.app_name),
                    NotificationManager.IMPORTANCE_LOW);

            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);

            notificationManager.createNotificationChannel(notificationChannel);
            notificationBuilder.setChannelId(this.notificationChannelId);
        }

        // Created last, with this service as the finish listener that ends timed playback.
        this.playback = new AudioTrackPlayer(getApplicationContext());
        this.playback.setFinishListener(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    // endregion
}
