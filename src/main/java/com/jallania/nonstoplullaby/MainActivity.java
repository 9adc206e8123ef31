/*
 * Builds the player screen (sound and visual option groups, a timer switch and picker, background
 * and auto-volume switches) and forwards each choice both to PreferencesManager fields and to
 * PlayService. The service is bound in onStart and unbound in onStop. Until onServiceConnected
 * runs, playService is null and the controls stay hidden; syncWithService then pushes the saved
 * settings into the player and shows them. Visual mode hides the controls behind an immersive
 * full-screen BackgroundTarget and pauses the ad; the flag survives recreation through the saved
 * instance state. Player state and timer completion return through the listener interfaces the
 * class implements.
 */
package com.jallania.nonstoplullaby;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Point;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.Toast;

import com.jallania.nonstoplullaby.f.AudioTrackPlayer;
import com.jallania.nonstoplullaby.graphics.BackgroundTarget;
import com.jallania.nonstoplullaby.graphics.ImageLoader;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;

import java.util.ArrayList;

public class MainActivity extends Activity
        implements TimerPickerHorizontal.OnSelectChangeListener
        , AudioTrackPlayer.OnStateChangeListener
        , PlayService.TimerFinishedListener {
    private final static String TAG = "MainActivity";

    private Button playButton;
    private Button visualButton;
    private Button imagesButton;
    private Button audioPermissionButton;
    private TimerPickerHorizontal timerPicker;
    private Switch timerSwitch;
    private Switch backgroundSwitch;
    private Switch autoVolumeSwitch;
    private PreferencesManager settings;
    private BackgroundTarget visualView;
    private LinearLayout mainLayout;
    private RelativeLayout surfaceLayout;
    private ImageLoader backgroundHelper;
    private RadioGroup soundOptionGroup;
    private RadioGroup visualOptionGroup;
    /**
     * Indexed by option number 0–5, so settings.visualOption and settings.soundOption pick the
     * button to check; a stored value outside that range throws when looked up.
     */
    private ArrayList<RadioButton> visualOptionButtons;
    private ArrayList<RadioButton> soundOptionButtons;

    private AdView adView;

    // background permission
    private PermissionManager permissionManager;
    /**
     * Creates the ad view for the current orientation and is destroyed in onDestroy.
     */
    private AdManager adController;

    /**
     * True while the controls are hidden; saved under "isvisualmod" and read back in onCreate
     * before the first setupViews.
     */
    private boolean visualMode = false;
    /**
     * Set only by restartApp, so onDestroy launches a fresh task after finishing.
     */
    private boolean restartOnDestroy = false;
    /**
     * Null until the first setupViews; the old container is kept so a later re-inflation can
     * detach the ad view from it before adding it to the new one.
     */
    private FrameLayout adLayout = null;

    /**
     * IMMERSIVE_STICKY lets a swipe show the bars briefly and then hides them again. The screen is
     * kept on only in visual mode. updateVisualLayout runs last because it chooses the real
     * display size or the metrics size from visualMode.
     */
    private void setVisualMode(boolean mod) {
        this.visualMode = mod;

        if (this.visualMode) {
            getWindow().getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                            | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                            | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION // hide nav bar
                            | View.SYSTEM_UI_FLAG_FULLSCREEN
                            | View.SYSTEM_UI_FLAG_IMMERSIVE
                            | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);

            mainLayout.setVisibility(View.GONE);
            visualView.setKeepScreenOn(true);
            adView.pause();
        } else {
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
            mainLayout.setVisibility(View.VISIBLE);
            visualView.setKeepScreenOn(false);

            adView.resume();
        }
        updateVisualLayout();
    }


    /**
     * Runs from onCreate and again on every configuration change, inflating a fresh layout each
     * time, so the long-lived adView and visualView must be detached from their old parents before
     * being re-added.
     */
    private void setupViews() {
        setContentView(R.layout.activity_main);
        visualOptionGroup = findViewById(R.id.radioGroupVisualOption);
        soundOptionGroup = findViewById(R.id.radioGroupSoundOption);
        playButton = findViewById(R.id.btnPlay);
        visualButton = findViewById(R.id.btnVisual);
        audioPermissionButton = findViewById(R.id.btnAudioPermission);
        imagesButton = findViewById(R.id.btnImages);
        mainLayout = findViewById(R.id.mainLayout);
        timerPicker = findViewById(R.id.timerPicker);
        timerSwitch = findViewById(R.id.switchTimer);
        backgroundSwitch = findViewById(R.id.swBgOn);
        autoVolumeSwitch = findViewById(R.id.swAutoVolume);

        visualOptionButtons = new ArrayList<>();
        visualOptionButtons.add(findViewById(R.id.radioVisualOption0));
        visualOptionButtons.add(findViewById(R.id.radioVisualOption1));
        visualOptionButtons.add(findViewById(R.id.radioVisualOption2));
        visualOptionButtons.add(findViewById(R.id.radioVisualOption3));
        visualOptionButtons.add(findViewById(R.id.radioVisualOption4));
        visualOptionButtons.add(findViewById(R.id.radioVisualOption5));

        soundOptionButtons = new ArrayList<>();
        soundOptionButtons.add(findViewById(R.id.radioSoundOption0));
        soundOptionButtons.add(findViewById(R.id.radioSoundOption1));
        soundOptionButtons.add(findViewById(R.id.radioSoundOption2));
        soundOptionButtons.add(findViewById(R.id.radioSoundOption3));
        soundOptionButtons.add(findViewById(R.id.radioSoundOption4));
        soundOptionButtons.add(findViewById(R.id.radioSoundOption5));


        // This is set before the listener is attached, because playService is still null on the
        // first run; syncWithService hands the value to the player.
        autoVolumeSwitch.setChecked(settings.autoVolume);


        // An Android view that already has a parent cannot be added elsewhere (addView throws
        // IllegalStateException), so it is removed from the previous layout first.
        if (this.adLayout != null)
            this.adLayout.removeAllViews();

        this.adLayout = findViewById(R.id.adLayout);
        this.adLayout.addView(this.adView);



        autoVolumeSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                playService.getPlayback().setFadeOut(isChecked);
                settings.autoVolume = isChecked;

                if (isChecked)
                    showToastResource(R.string.autovolumenote, Toast.LENGTH_SHORT);
            }
        });

        // Sets the visual view's layout params before it is placed in the new surface layout.
        updateVisualLayout();

        if (surfaceLayout != null) {
            surfaceLayout.removeAllViews();
        }

        surfaceLayout = findViewById(R.id.surfaceLayout);
        surfaceLayout.addView(visualView);

        // Unknown ids leave the previous value. The visual button is shown when the option is
        // non-zero or the background switch is on; the background listener applies the same rule
        // from its side.
        visualOptionGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {

                switch (checkedId) {
                    case R.id.radioVisualOption0:
                        settings.visualOption = 0;
                        break;
                    case R.id.radioVisualOption1:
                        settings.visualOption = 1;
                        break;
                    case R.id.radioVisualOption2:
                        settings.visualOption = 2;
                        break;
                    case R.id.radioVisualOption3:
                        settings.visualOption = 3;
                        break;
                    case R.id.radioVisualOption4:
                        settings.visualOption = 4;
                        break;
                    case R.id.radioVisualOption5:
                        settings.visualOption = 5;
                        break;
                }

                if (settings.visualOption == 0) {
                    if (!backgroundSwitch.isChecked())
                        visualButton.setVisibility(View.GONE);
                } else {
                    visualButton.setVisibility(View.VISIBLE);
                }

                visualView.setVisualOption(settings.visualOption);
            }
        });

        // Attached before this call so that, when the check state changes, the listener applies
        // the saved option to visualView and to the visual button.
        visualOptionButtons.get(settings.visualOption).setChecked(true);

        // If storage permission is not granted, the switch is set back to false, which re-enters
        // this listener with isChecked false, so bgOn is stored as false and the button may be
        // hidden before the outer call returns.
        backgroundSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    boolean isEnabled = permissionManager.ensureStoragePermission();

                    if (!isEnabled) {
                        backgroundSwitch.setChecked(false);
                        return;
                    } else
                        visualButton.setVisibility(View.VISIBLE);
                } else {
                    if (settings.visualOption == 0)
                        visualButton.setVisibility(View.GONE);
                }

                visualView.setBgOn(isChecked);
                settings.bgOn = isChecked;
            }
        });
        // Restoring a saved true fires the listener, so storage permission is checked again on
        // each inflation.
        backgroundSwitch.setChecked(settings.bgOn);

        soundOptionGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                switch (checkedId) {
                    case R.id.radioSoundOption0:
                        settings.soundOption = 0;
                        break;
                    case R.id.radioSoundOption1:
                        settings.soundOption = 1;
                        break;
                    case R.id.radioSoundOption2:
                        settings.soundOption = 2;
                        break;
                    case R.id.radioSoundOption3:
                        settings.soundOption = 3;
                        break;
                    case R.id.radioSoundOption4:
                        settings.soundOption = 4;
                        break;
                    case R.id.radioSoundOption5:
                        settings.soundOption = 5;
                        break;
                }

                // The saved option is also pushed by syncWithService once the service is
                // connected.
                if (playService != null)
                    playService.setSoundOption(settings.soundOption);
            }
        });


        // startPlayback toggles: it returns false when it stopped playback, so the toast appears
        // only on a start. The picker position is offset by one because setTimer(0) means no
        // limit; position 2 becomes setTimer(3), which is 90 minutes.
        playButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (timerSwitch.isChecked())
                    playService.setTimer(settings.timerTime + 1);

                boolean startPlay = playService.startPlayback();

                if (startPlay && settings.timerEnabled)
                    showTimerToast();
            }
        });

        // Starts playback first if nothing is playing, then switches to visual mode and tells the
        // ad manager.
        visualButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!playService.isPlaying()) {
                    if (timerSwitch.isChecked()) {
                        playService.setTimer(settings.timerTime + 1);
                        showTimerToast();
                    }

                    playService.startPlayback();
                }

                visualMode = true;
                adController.onEnterVisualMode();
                setVisualMode(true);
            }
        });

        imagesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The picker opens only once storage permission is granted; its result arrives in
                // onActivityResult.
                if (permissionManager.ensureStoragePermission())
                    backgroundHelper.openPicker(REQUEST_CODE_PICK_IMAGES);
            }
        });

        // Controls stay hidden until syncWithService shows them, or for as long as visual mode
        // lasts.
        if (playService == null || this.visualMode)
            mainLayout.setVisibility(View.GONE);
    }

    /**
     * Runs after each connection and after a configuration change while connected. The timer
     * switch is set before its listener is attached, so restoring the saved state does not call
     * setTimer.
     */
    private void syncWithService() {
        playService.setSoundOption(settings.soundOption);
        playService.getPlayback().setFadeOut(settings.autoVolume);
        timerSwitch.setChecked(settings.timerEnabled);
        timerPicker.setEnabled(settings.timerEnabled);

        timerSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                settings.timerEnabled = isChecked;

                if (isChecked) {
                    // Turning the timer on reads the picker's current position; turning it off
                    // passes 0, which the service treats as unlimited.
                    settings.timerTime = timerPicker.getPosition();
                    playService.setTimer(settings.timerTime + 1);

                    if (playService.isPlaying())
                        showTimerToast();
                } else
                    playService.setTimer(0);

                timerPicker.setEnabled(isChecked);
            }
        });

        timerPicker.setSelectChangeCallback(this);
        timerPicker.selectItem(settings.timerTime, false);
        // The service may already be playing from an earlier binding, so the button mirrors its
        // current state.
        playButton.setSelected(playService.isPlaying());
        playButton.setText(playService.isPlaying() ? R.string.stop : R.string.play);
        soundOptionButtons.get(settings.soundOption).setChecked(true);

        if (!visualMode)
            mainLayout.setVisibility(View.VISIBLE);

        // Also refreshed in onStateChanged each time playback starts.
        visualView.setAudioSession(playService.getPlayback().getAudioSessionId());
    }

    /**
     * Sizes visualView to fill the screen. In visual mode on API 17+ it uses the real display
     * size, which includes the area the immersive flags free up; otherwise display metrics. On
     * density above 1 and API above 23 the view is laid out at size divided by density and scaled
     * back up: 1080x1920 at density 3 gives params 360x640 with scale 3.0; at 2.625, 1080 gives
     * ceil(411.4)=412 and scale about 2.621.
     */
    private void updateVisualLayout() {
        Point p = new Point();

        if (this.visualMode && android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            Display d = getWindowManager().getDefaultDisplay();

            d.getRealSize(p);
        } else {
            p.x = getResources().getDisplayMetrics().widthPixels;
            p.y = getResources().getDisplayMetrics().heightPixels;
        }

        float s = this.getResources().getDisplayMetrics().density;

        Log.d(TAG, p.toString() + ", " + s);

        if (s > 1.0 && Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams((int) Math.ceil(p.x / s), (int) Math.ceil(p.y / s));

            this.visualView.setLayoutParams(params);
            this.visualView.setScaleX((float) p.x / params.width);
            this.visualView.setScaleY((float) p.y / params.height);

            Log.d(TAG, this.visualView.getWidth() + ", " + this.visualView.getHeight());
            Log.d(TAG, this.visualView.getMeasuredWidthAndState() + ", " + this.visualView.getMeasuredHeight());
        } else {
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(p.x, p.y);

            this.visualView.setLayoutParams(params);
            this.visualView.setScaleX(1);
            this.visualView.setScaleY(1);
        }
    }


    // region Service

    private boolean serviceBound = false; // 실제 Service Bind 상태
    private PlayService playService = null;
    /**
     * On connect the activity registers itself for player state and timer completion, then syncs.
     * On disconnect it drops the reference and binds again.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            Log.d(TAG, "onServiceConnected");

            PlayService.ServiceBinder binder = (PlayService.ServiceBinder) service;
            playService = binder.getService();

            playService.getPlayback().setStateListener(MainActivity.this);
            playService.setTimerFinishedListener(MainActivity.this);

            serviceBound = true;

            syncWithService();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
            playService = null;

            bindPlayService();
        }
    };

    private void bindPlayService() {
        Intent intent = new Intent(this, PlayService.class);
        // BIND_AUTO_CREATE creates the service if it is not running.
        bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
    }

    /**
     * Clears the callbacks so the service no longer calls into this activity once unbound. The
     * bind from onStart is released even when its connection has not arrived yet.
     */
    private void unbindPlayService() {
        if (serviceBound) {
            playService.getPlayback().setStateListener(null);
            playService.setTimerFinishedListener(null);
            serviceBound = false;
        }
        unbindService(serviceConnection);
    }

    /**
     * Minutes come from the picker position plus one, times 30: timerTime 2 gives 90 minutes,
     * shown as 1 hour 30 minutes.
     */
    private void showTimerToast() {
        int minutes = (this.settings.timerTime + 1) * 30;

        int hour = minutes / 60;
        int min = minutes % 60;

        showToast(String.format(getString(R.string.shotimer), hour, min), Toast.LENGTH_SHORT);
    }

    // endregion

    // region App Callback

    private Toast toast = null;

    /**
     * Outside visual mode the main screen stays open and the stopped state arrives through
     * onStateChanged.
     */
    @Override
    public void onTimerFinished() {
        if (visualMode)
            finish();
    }

    @Override
    public void onStateChanged(int state) {
        // Updates are posted with runOnUiThread, so view changes run on the UI thread whichever
        // thread reports the state; values other than 0 and 1 are ignored.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                switch (state) {
                    case 0: // playing
                        playButton.setSelected(true);
                        playButton.setText(R.string.stop);
                        visualView.setAudioSession(playService.getPlayback().getAudioSessionId());
                        break;
                    case 1: // stopped
                        playButton.setSelected(false);
                        playButton.setText(R.string.play);
                        break;
                }
            }
        });
    }

    // Instance Functions

    public void showToastResource(int stringId, int duration) {
        showToast(getString(stringId), duration);
    }

    /**
     * Cancelling the previous toast makes a new message replace it at once instead of queueing.
     */
    public void showToast(String s, int duration) {
        if (this.toast != null)
            this.toast.cancel();

        this.toast = Toast.makeText(this, s, duration);
        this.toast.show();
    }

    /**
     * onDestroy sees the flag and starts a new launcher task after finishing.
     */
    public void restartApp() {
        this.restartOnDestroy = true;
        finish();
    }

    // region Listener

    @Override
    public void onSelectChanged(int selectedPosition) {
        Log.d(TAG, "onSelectChange : " + selectedPosition);

        // The new position is applied at once, with the same plus-one offset as the play button;
        // the toast appears only while playing.
        this.settings.timerTime = selectedPosition;
        playService.setTimer(this.settings.timerTime + 1);

        if (playService.isPlaying())
            showTimerToast();
    }

// endregion Listener
// endregion

// region Activity Callback
    private final static int REQUEST_CODE_PICK_IMAGES = 1;
    /**
     * Time of the last back press that showed the exit toast.
     */
    private long lastBackPressMillis = 0;
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d(TAG, "onActivityResult" + requestCode);

        // A successful pick turns the background switch on, which runs its listener, checks
        // storage permission and enables the background.
        if (requestCode == REQUEST_CODE_PICK_IMAGES && backgroundHelper.onResult(data) && !backgroundSwitch.isChecked()) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    backgroundSwitch.setChecked(true);
                }
            });
        }
    }

    /**
     * Back leaves visual mode first; otherwise exiting needs two presses within 1500 ms. A press
     * at 10,000 ms shows the toast; a second at 11,000 exits because 10,000 is not below 9,500; at
     * 12,000 it shows the toast again.
     */
    @Override
    public void onBackPressed() {
        if (this.visualMode) {
            setVisualMode(false);
        } else if(lastBackPressMillis < System.currentTimeMillis() - 1500) {
            showToastResource(R.string.exit, Toast.LENGTH_SHORT);
            lastBackPressMillis = System.currentTimeMillis();
        } else {
            if (this.toast != null)
                this.toast.cancel();

            super.onBackPressed();
        }
    }

    /**
     * Re-inflates the layout in place, re-syncs with the service if connected, then replaces the
     * ad view with one built for the new orientation.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        Log.d(TAG, "onConfigurationChanged");

        this.getResources().updateConfiguration(newConfig, Resources.getSystem().getDisplayMetrics());

        setupViews();

        if (this.playService != null)
            syncWithService();

        // Hidden once the microphone permission is granted; otherwise the button asks for it.
        if (this.permissionManager.isMicrophoneGranted())
            this.audioPermissionButton.setVisibility(View.GONE);
        else
            this.audioPermissionButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    permissionManager.ensureMicrophonePermission();
                }
            });

        // setupViews placed the old ad view in the new container, so it is paused and removed
        // before the new one is added.
        this.adView.pause();
        this.adLayout.removeAllViews();
        this.adView = this.adController.createAdView(newConfig.orientation);
        this.adLayout.addView(this.adView);

        // Matches setVisualMode: the ad stays paused while in visual mode.
        if (!this.visualMode)
            this.adView.resume();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.d(TAG, "onCreate");

        // Settings, the permission manager and the ad view are created before setupViews, which
        // reads and attaches them; visualMode is restored first so the controls stay hidden after
        // recreation.
        super.onCreate(savedInstanceState);

        MobileAds.initialize(this, "ca-app-pub-0000000000000000~0000000000");

        this.settings = new PreferencesManager(this);

        // Get Permisson Manger
        this.permissionManager = new PermissionManager(this);


        this.adController = new AdManager(this);
        this.adView = this.adController.createAdView(getResources().getConfiguration().orientation);

        if (savedInstanceState != null) {
            this.visualMode = savedInstanceState.getBoolean("isvisualmod");
        }

        this.backgroundHelper = new ImageLoader(this);
        // visualView is built once and survives every re-inflation.
        this.visualView = new BackgroundTarget(MainActivity.this, this.backgroundHelper);

        setupViews();
    }

    @Override
    protected void onDestroy() {
        Log.d(TAG, "onDestroy ");

        this.visualView = null;
        // Stops the image loader's thread and releases ads before the activity goes.
        this.backgroundHelper.stopLoadThread();

        this.adController.destroy();

        super.onDestroy();

        if (this.restartOnDestroy)
        {
            startActivity(
                    new Intent(this, MainActivity.class)
                            .setAction(Intent.ACTION_MAIN)
                            .addCategory(Intent.CATEGORY_LAUNCHER)
                            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        }
    }

    @Override
    protected void onPause() {
        Log.d(TAG, "onPause");

        // Setting fields are changed in memory by the listeners and written only here, on each
        // pause.
        this.settings.save();
        this.adView.pause();
        this.backgroundHelper.pause();

        super.onPause();
    }

    @Override
    protected void onResume() {
        Log.d(TAG, "onResume");

        this.adView.resume();
        this.backgroundHelper.resume();

        // Rechecked on each resume, after the permission dialog may have changed the answer.
        if (this.permissionManager.isMicrophoneGranted())
            this.audioPermissionButton.setVisibility(View.GONE);
        else
            this.audioPermissionButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    permissionManager.ensureMicrophonePermission();
                }
            });

        super.onResume();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putBoolean("isvisualmod", this.visualMode);
    }

    @Override
    protected void onStart() {
        Log.d(TAG, "onStart");
        super.onStart();

        bindPlayService();
    }

    @Override
    protected void onStop() {
        Log.d(TAG, "onStop");

        // The timer listener calls into playService, which is gone after unbinding;
        // syncWithService attaches it again on the next connection.
        timerSwitch.setOnCheckedChangeListener(null);

        // Pairs with the bind in onStart.
        unbindPlayService();
        super.onStop();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        // Reapplies the UI flags and the layout each time the window regains focus.
        if (hasFocus)
            this.setVisualMode(this.visualMode);
    }
// endregion
}
