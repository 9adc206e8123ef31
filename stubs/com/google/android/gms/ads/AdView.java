/*
 * Stand-in for the ad service's banner view: the real ad service can't be had here, so this plain
 * view shows the word "Ad" on a plain colour where a banner would be. It loads no ads, so pausing
 * and resuming have nothing to stop or start.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.TextView;

/**
 * Unlike the library's AdView, a ViewGroup that loads banners, this is a TextView.
 */
public class AdView extends TextView {

    public AdView(Context context) {
        super(context);
        setText("Ad");
        setGravity(Gravity.CENTER);
        setTextColor(Color.BLACK);
        setBackgroundColor(0xffffd54f);
    }

    /** Pauses the banner. */
    public void pause() {
    }

    /** Resumes the banner. */
    public void resume() {
    }
}
