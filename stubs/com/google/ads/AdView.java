/*
 * Stand-in for the ad SDK's banner view (the ad service is not rebuilt here).
 * A plain banner of the ad size that says it is an ad placeholder; it fetches nothing.
 */
package com.google.ads;

import android.app.Activity;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.TextView;

public class AdView extends TextView {

    public AdView(Activity activity, AdSize size, String adUnitId) {
        super(activity);
        float density = activity.getResources().getDisplayMetrics().density;
        setMinimumHeight((int) (size.height * density));
        setGravity(Gravity.CENTER);
        setBackgroundColor(Color.DKGRAY);
        setTextColor(Color.WHITE);
        setText("Ad placeholder");
    }

    /** Nothing is fetched: the placeholder stays as it is. */
    public void loadAd(AdRequest request) {
    }
}
