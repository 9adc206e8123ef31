/*
 * Sizes each new banner for the orientation and keeps only the newest one, which onEnterVisualMode
 * and destroy then act on; before any banner has been made, both of them do nothing. Earlier
 * banners are no longer reachable from here.
 */
package com.jallania.nonstoplullaby;

import android.content.res.Configuration;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.google.android.gms.ads.AdView;

/**
 * Makes the banner for the screen's orientation and remembers the newest one, so the activity can
 * pause it in visual mode and take it away when it is destroyed.
 */
public class AdManager {
    private MainActivity activity;
    private AdView adView = null;

    public AdManager(MainActivity activity) {
        this.activity = activity;
    }

    /**
     * A new banner each call; the landscape one is lower, as the screen is.
     */
    public AdView createAdView(int orientation) {
        // The height in dp is turned into pixels, so at a density of 2.0 a landscape banner is 64
        // px high and a portrait one is 100 px.
        int heightDp = orientation == Configuration.ORIENTATION_LANDSCAPE ? 32 : 50;
        float density = activity.getResources().getDisplayMetrics().density;

        adView = new AdView(activity);
        adView.setLayoutParams(new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, (int) (heightDp * density)));
        return adView;
    }

    public void onEnterVisualMode() {
        if (adView != null)
            adView.pause();
    }

    public void destroy() {
        if (adView != null) {
            adView.pause();

            ViewGroup parent = (ViewGroup) adView.getParent();
            if (parent != null)
                parent.removeView(adView);
        }
    }
}
