/*
 * Requests and checks the microphone and storage runtime permissions for MainActivity, and shows a
 * dialog when one is missing. The constructor asks at once for any permission not yet granted.
 * Later, ensureMicrophonePermission and ensureStoragePermission check again and return true only
 * if the permission is granted. Otherwise they show either a retry dialog that calls
 * activity.restartApp() or a dialog with a GIF from assets that opens the app's system settings
 * page. The player field holds the settings dialog's single GIF view, so it can be stopped when
 * that dialog closes or is replaced.
 */
package com.jallania.nonstoplullaby;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

public class PermissionManager {
    private MainActivity activity;
    /**
     * The animation of the open settings dialog, or null when none is showing.
     */
    private GifDecoderView player = null;

    public PermissionManager(MainActivity activity) {
        this.activity = activity;

        ArrayList<String> permissions = new ArrayList<>();
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            permissions.add(Manifest.permission.RECORD_AUDIO);
        }
        // Read and write storage are requested as a pair: if either is missing, both are added, so
        // the list ends with zero, one, two or three entries.
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            permissions.add(Manifest.permission.READ_EXTERNAL_STORAGE);
            permissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
        if (permissions.size() > 0) {
            // Request code 2 tags this batch for the activity's permission-result callback. The
            // call returns at once, and the user's answer arrives there asynchronously.
            ActivityCompat.requestPermissions(activity, permissions.toArray(new String[permissions.size()]), 2);
        }
    }

    /**
     * Offers a retry: the yes button dismisses the dialog and calls activity.restartApp(), while
     * no or cancelling only dismisses it and leaves the permission denied.
     */
    private void showRationaleDialog(String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.AlertDialogCustom);
        builder.setPositiveButton(activity.getString(android.R.string.yes), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                activity.restartApp();
            }
        });
        builder.setNegativeButton(activity.getString(android.R.string.no), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
                dialog.dismiss();
            }
        });
        builder.setTitle(android.R.string.dialog_alert_title);
        builder.setMessage(message);
        builder.show();
    }

    /**
     * Builds a dialog from R.layout.permission that shows message above a GIF decoded from
     * assetFile.
     */
    private void showSettingsDialog(String assetFile, String message) {
        View view = activity.getLayoutInflater().inflate(R.layout.permission, null);

        FrameLayout frameLayout = view.findViewById(R.id.gifView);
        TextView textView = view.findViewById(R.id.permissionTextView);

        textView.setText(message);

        try {
            InputStream inputStream = activity.getAssets().open(assetFile);
            // player holds only one view, so a dialog shown before the last one closed would
            // otherwise leave the earlier animation rendering.
            if (player != null) {
                player.stopRendering();
            }
            player = new GifDecoderView(activity, inputStream);
            frameLayout.addView(player);
        } catch (IOException e) {
            e.printStackTrace();
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.AlertDialogCustom);
        builder.setPositiveButton(activity.getString(android.R.string.yes), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // Opens this app's own details page in system settings.
                Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", activity.getPackageName(), null));
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                activity.startActivity(intent);

                // Every close path (yes, no, or cancel by back or outside touch) stops the
                // animation and clears player, so its rendering does not outlive the dialog.
                if (player != null) {
                    player.stopRendering();
                    player = null;
                }

                dialog.dismiss();
            }
        });
        builder.setNegativeButton(activity.getString(android.R.string.no), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                if (player != null) {
                    player.stopRendering();
                    player = null;
                }
                dialog.dismiss();
            }
        });
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
                if (player != null) {
                    player.stopRendering();
                    player = null;
                }
                dialog.dismiss();
            }
        });
        builder.setTitle(android.R.string.dialog_alert_title);
        builder.setView(view);
        builder.show();
    }

    public boolean isMicrophoneGranted() {
        return ContextCompat.checkSelfPermission(activity, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Returns true only when RECORD_AUDIO is already granted. Otherwise it shows a dialog and
     * returns false at once, so the dialog's outcome is never reflected in this call's result.
     */
    public boolean ensureMicrophonePermission() {
        if (isMicrophoneGranted()) {
            return true;
        }
        // shouldShowRequestPermissionRationale is true after a plain earlier denial, when a new
        // request can still prompt. It is false before any request and after the user chose not to
        // be asked again, which leads to the settings dialog instead.
        if (ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.RECORD_AUDIO)) {
            showRationaleDialog(activity.getString(R.string.permission_request_microphone));
        } else {
            // The permission_request format string gets the localized permission name in its
            // placeholder.
            showSettingsDialog("permissionaudio.gif", String.format(activity.getString(R.string.permission_request), activity.getString(R.string.microphone)));
        }
        return false;
    }

    /**
     * Same flow as ensureMicrophonePermission, but both storage permissions must be granted, and
     * only the read permission decides which of the two dialogs appears.
     */
    public boolean ensureStoragePermission() {
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            return true;
        }
        if (ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.READ_EXTERNAL_STORAGE)) {
            showRationaleDialog(activity.getString(R.string.permission_request_storage));
        } else {
            showSettingsDialog("permissionreadwrite.gif", String.format(activity.getString(R.string.permission_request), activity.getString(R.string.storage)));
        }
        return false;
    }
}
