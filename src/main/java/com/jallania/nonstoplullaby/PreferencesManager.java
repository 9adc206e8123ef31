/*
 * Loads six user settings into public fields from the app's private SharedPreferences file, named
 * after the package, when the object is built. Callers change the fields directly and call save()
 * to write them all back. Nothing is re-read after construction, so the fields and the stored
 * values differ until save() runs.
 */
package com.jallania.nonstoplullaby;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

public class PreferencesManager {
    private SharedPreferences prefs;

    public int soundOption;
    public boolean timerEnabled;
    public int timerTime;
    public boolean bgOn;
    public boolean autoVolume;
    public int visualOption;

    public PreferencesManager(Context context) {
        prefs = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
        soundOption = prefs.getInt("soundoption", 0);
        timerEnabled = prefs.getBoolean("istimer", false);
        // Defaults apply on first run or when a key is absent: timerTime is 6, and every other
        // setting is off or 0.
        timerTime = prefs.getInt("timertime", 6);
        bgOn = prefs.getBoolean("bgon", false);
        visualOption = prefs.getInt("visualoption", 0);
        autoVolume = prefs.getBoolean("autovolume", false);
    }

    public void save() {
        Log.d("PreferencesManger", "save");
        try {
            SharedPreferences.Editor editor = prefs.edit();

            editor.putInt("soundoption", soundOption);
            editor.putBoolean("istimer", timerEnabled);
            editor.putInt("timertime", timerTime);
            editor.putBoolean("bgon", bgOn);
            editor.putInt("visualoption", visualOption);
            editor.putBoolean("autovolume", autoVolume);

            // commit() writes synchronously on the calling thread. Its false result and any
            // exception are both ignored, so a failed save leaves the earlier stored values in
            // place.
            editor.commit();
        } catch (Exception ignored) {
        }
    }
}
