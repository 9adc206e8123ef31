/*
 * Checks the screens shown when a permission is missing; no permission is granted at launch. The
 * microphone test walks the permission button through the settings guide when no rationale is due
 * and the rationale dialog when one is, then relaunches with the permission granted. The storage
 * test shows the background switch falling back to off behind the same guide.
 */
package com.jallania.nonstoplullaby;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.provider.Settings;
import android.view.ViewGroup;
import android.widget.Switch;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;

import static android.os.Looper.getMainLooper;
import static com.jallania.nonstoplullaby.AppHost.click;
import static com.jallania.nonstoplullaby.AppHost.shown;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PermissionTest {
    private final Application app = RuntimeEnvironment.getApplication();

    private static AlertDialog latestDialog() {
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        return dialog;
    }

    private static void press(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        shadowOf(getMainLooper()).idle();
    }

    @Test
    public void withoutTheMicrophoneTheButtonLeadsToTheSettingsOrARestart() {
        ActivityController<MainActivity> controller = AppHost.launch();
        MainActivity activity = controller.get();
        // The launch asks once, with request code 2, for the microphone and both storage
        // permissions, in this order.
        assertEquals(2, shadowOf(activity).getLastRequestedPermission().requestCode);
        assertEquals(Arrays.asList(Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE), Arrays.asList(shadowOf(activity).getLastRequestedPermission().requestedPermissions));
        assertTrue(shown(activity, R.id.btnAudioPermission));
        // Clears the intents started during the launch, so the next one read is the one the dialog
        // starts.
        shadowOf(activity).clearNextStartedActivities();

        click(activity, R.id.btnAudioPermission);
        AlertDialog settings = latestDialog();
        assertEquals(String.format(activity.getString(R.string.permission_request), activity.getString(R.string.microphone)),
                ((TextView) settings.findViewById(R.id.permissionTextView)).getText().toString());
        GifDecoderView guide = (GifDecoderView) ((ViewGroup) settings.findViewById(R.id.gifView)).getChildAt(0);
        // A measured width above 0 shows that the guide GIF was decoded.
        assertTrue(guide.getMeasuredWidth() > 0);
        press(settings, AlertDialog.BUTTON_POSITIVE);
        // Pressing the positive button stops the guide, which leaves its gif field null.
        assertNull(ReflectionHelpers.getField(guide, "gif"));
        Intent details = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, details.getAction());
        // The settings screen opens for this package through a package: URI.
        assertEquals("package:" + app.getPackageName(), details.getDataString());

        // With a rationale due, the same button shows the explanation instead of the settings
        // guide.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.RECORD_AUDIO, true);
        click(activity, R.id.btnAudioPermission);
        AlertDialog rationale = latestDialog();
        assertEquals(activity.getString(R.string.permission_request_microphone),
                ((TextView) rationale.findViewById(android.R.id.message)).getText().toString());
        press(rationale, AlertDialog.BUTTON_POSITIVE);
        // Accepting the rationale finishes the activity; after destroy, MainActivity is started
        // again with ACTION_MAIN.
        assertTrue(activity.isFinishing());
        controller.pause().stop().destroy();
        Intent restart = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), restart.getComponent().getClassName());
        assertEquals(Intent.ACTION_MAIN, restart.getAction());

        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        MainActivity granted = AppHost.launch().get();
        // With the permission granted before the new launch, the microphone button is hidden.
        assertFalse(shown(granted, R.id.btnAudioPermission));
    }

    @Test
    public void withoutStorageTheBackgroundSwitchShowsTheGuideAndTurnsBackOff() {
        MainActivity activity = AppHost.launch().get();

        click(activity, R.id.swBgOn);

        // Without storage the switch is unchecked again at once, and the guide dialog names
        // storage.
        assertFalse(((Switch) activity.findViewById(R.id.swBgOn)).isChecked());
        AlertDialog settings = latestDialog();
        assertEquals(String.format(activity.getString(R.string.permission_request), activity.getString(R.string.storage)),
                ((TextView) settings.findViewById(R.id.permissionTextView)).getText().toString());
        assertTrue(((ViewGroup) settings.findViewById(R.id.gifView)).getChildAt(0) instanceof GifDecoderView);
        press(settings, AlertDialog.BUTTON_NEGATIVE);
        // The negative button only dismisses the dialog.
        assertFalse(settings.isShowing());
    }
}
