/*
 * Drives MainActivity through AppHost and checks both what the screen shows and what reaches the
 * service's player. The tests cover settings read from shared preferences once the service is
 * bound, unbinding when the activity stops before the connection arrives, settings chosen on
 * screen and read at the next launch, and state kept over a rotation with a rebuilt banner. Player
 * fields are read by reflection, so these names must match the player's fields.
 */
package com.jallania.nonstoplullaby;

import android.Manifest;
import android.app.Application;
import android.content.res.Configuration;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;

import com.google.android.gms.ads.AdView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import static android.os.Looper.getMainLooper;
import static com.jallania.nonstoplullaby.AppHost.click;
import static com.jallania.nonstoplullaby.AppHost.shown;
import static com.jallania.nonstoplullaby.AppHost.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    private final Application app = RuntimeEnvironment.getApplication();

    private static boolean checked(MainActivity activity, int id) {
        return ((CompoundButton) activity.findViewById(id)).isChecked();
    }

    @Test
    public void launchShowsControlsOnceBoundWithSavedSettings() {
        // Stored before the launch in the preferences file named after the package. commit
        // finishes the write before the activity is built.
        app.getSharedPreferences(app.getPackageName(), 0).edit().putInt("soundoption", 2)
                .putBoolean("istimer", true).putInt("timertime", 3).putInt("visualoption", 4)
                .putBoolean("autovolume", true).commit();

        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, AppHost.launcherIntent()).create();
        MainActivity activity = controller.get();
        // After create alone the service connection has not arrived, so the controls are still
        // hidden.
        assertFalse(shown(activity, R.id.mainLayout));

        controller.start().resume().visible();
        // Idling the looper delivers the connection, which shows the controls and applies the
        // saved values.
        shadowOf(getMainLooper()).idle();

        assertTrue(shown(activity, R.id.mainLayout));
        assertTrue(checked(activity, R.id.radioSoundOption2));
        assertTrue(checked(activity, R.id.radioVisualOption4));
        assertTrue(shown(activity, R.id.btnVisual));
        assertTrue(checked(activity, R.id.switchTimer));
        TimerPickerHorizontal picker = activity.findViewById(R.id.timerPicker);
        // The saved timertime of 3 is the picker position, which is 2 hours by (3 + 1) x 30
        // minutes.
        assertEquals(3, picker.getPosition());
        assertTrue(picker.isEnabled());
        assertTrue(checked(activity, R.id.swAutoVolume));
        // soundoption 2 reaches the player as effectMode 2, and autovolume reaches it as fadeOut.
        assertEquals(2, (int) ReflectionHelpers.getField(AppHost.service.getPlayback(), "effectMode"));
        assertTrue(ReflectionHelpers.getField(AppHost.service.getPlayback(), "fadeOut"));
        assertTrue(((ViewGroup) activity.findViewById(R.id.adLayout)).getChildAt(0) instanceof AdView);
    }

    @Test
    public void anActivityStoppedBeforeTheServiceConnectsStillUnbinds() {
        // stop comes before any looper idle, so onServiceConnected never runs, yet the connection
        // must still be in the unbound list.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, AppHost.launcherIntent()).create().start().stop().get();

        assertTrue(shadowOf(app).getUnboundServiceConnections().contains(ReflectionHelpers.getField(activity, "serviceConnection")));
    }

    @Test
    public void settingsChosenOnScreenAreReadAtTheNextStart() {
        // Storage is granted so that the background switch stays on instead of turning back off.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ActivityController<MainActivity> controller = AppHost.launch();
        MainActivity activity = controller.get();

        click(activity, R.id.radioSoundOption5);
        click(activity, R.id.radioVisualOption2);
        click(activity, R.id.switchTimer);
        // Child 4 of the row is 150 minutes, read back at the next start as position 4.
        TimerPickerHorizontal picker = activity.findViewById(R.id.timerPicker);
        ((ViewGroup) picker.getChildAt(0)).getChildAt(4).performClick();
        click(activity, R.id.swBgOn);
        click(activity, R.id.swAutoVolume);
        // The first activity is torn down completely, so the next launch starts from the stored
        // settings.
        controller.pause().stop().destroy();

        MainActivity next = AppHost.launch().get();
        assertTrue(checked(next, R.id.radioSoundOption5));
        assertTrue(checked(next, R.id.radioVisualOption2));
        assertTrue(checked(next, R.id.switchTimer));
        assertEquals(4, ((TimerPickerHorizontal) next.findViewById(R.id.timerPicker)).getPosition());
        assertTrue(checked(next, R.id.swBgOn));
        assertTrue(checked(next, R.id.swAutoVolume));
    }

    @Test
    public void rotationKeepsTheStateWithANewBannerAndBackTwiceExits() throws Exception {
        ActivityController<MainActivity> controller = AppHost.launch();
        MainActivity activity = controller.get();
        click(activity, R.id.radioSoundOption3);
        click(activity, R.id.btnPlay);
        // Playback is started first, so the rotated screen has a playing state to rebuild.
        waitFor(() -> ((Button) activity.findViewById(R.id.btnPlay)).getText().toString().equals("Stop"));
        View banner = ((ViewGroup) activity.findViewById(R.id.adLayout)).getChildAt(0);

        Configuration landscape = new Configuration(activity.getResources().getConfiguration());
        landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
        controller.configurationChange(landscape);
        shadowOf(getMainLooper()).idle();

        assertTrue(checked(activity, R.id.radioSoundOption3));
        assertTrue(shown(activity, R.id.mainLayout));
        View newBanner = ((ViewGroup) activity.findViewById(R.id.adLayout)).getChildAt(0);
        assertTrue(newBanner instanceof AdView);
        assertNotSame(banner, newBanner);
        // The landscape banner is lower, 32 dp against 50 dp in portrait, whatever the density.
        assertTrue(newBanner.getLayoutParams().height < banner.getLayoutParams().height);

        // The rebuilt Play button shows the playing state: its word and its selected look.
        Button play = activity.findViewById(R.id.btnPlay);
        assertEquals("Stop", play.getText().toString());
        // The colour of the current background state while playing; it is compared after the stop
        // to show that the look changed as well as the word.
        int playingColor = ((GradientDrawable) play.getBackground().getCurrent()).getColor().getDefaultColor();
        click(activity, R.id.btnPlay);
        waitFor(() -> !AppHost.service.isPlaying() && play.getText().toString().equals("Play"));
        assertNotEquals(playingColor, ((GradientDrawable) play.getBackground().getCurrent()).getColor().getDefaultColor());

        // The first back only shows the exit toast; the second finishes the activity.
        activity.onBackPressed();
        assertEquals(activity.getString(R.string.exit), ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }
}
