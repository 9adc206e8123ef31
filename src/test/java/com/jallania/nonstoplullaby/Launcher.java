/*
 * Launches MainActivity through AppHost and prints its title, whether the controls are visible,
 * and the play button's text. It asserts nothing, so it fails only if the launch itself throws.
 */
package com.jallania.nonstoplullaby;

import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app in its host and prints what the main screen shows:
 * mvn test -Dtest=Launcher
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {
    @Test
    public void launch() {
        MainActivity activity = AppHost.launch().get();

        System.out.println("Started " + activity.getTitle() + "; controls shown: "
                + (activity.findViewById(R.id.mainLayout).getVisibility() == View.VISIBLE)
                + "; play button: " + ((TextView) activity.findViewById(R.id.btnPlay)).getText());
    }
}
