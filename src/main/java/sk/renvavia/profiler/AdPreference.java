/*
 * Supplies a preference list entry that inflates ad_layout and, each time its view is created,
 * adds a new banner AdView to the admob_layout container and starts loading an ad.
 */
package sk.renvavia.profiler;

import android.app.Activity;
import android.content.Context;
import android.preference.Preference;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.google.ads.AdRequest;
import com.google.ads.AdSize;
import com.google.ads.AdView;

/**
 * A list entry that shows the ad banner (layout ad_layout) among the preferences.
 */
public class AdPreference extends Preference {

    public AdPreference(Context context) {
        super(context);
        setLayoutResource(R.layout.ad_layout);
    }

    @Override
    protected View onCreateView(ViewGroup parent) {
        View view = super.onCreateView(parent);
        // The cast needs a preference built with an Activity as its context; any other context
        // throws ClassCastException here.
        AdView adView = new AdView((Activity) getContext(), AdSize.BANNER, Preferences.MY_AD_UNIT_ID);
        ((LinearLayout) view.findViewById(R.id.admob_layout)).addView(adView);
        adView.loadAd(new AdRequest());
        return view;
    }
}
