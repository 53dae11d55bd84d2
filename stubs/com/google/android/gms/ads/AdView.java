// Stand-in for Google Play services' banner view, which the registry does not serve: a blank
// view that can stand in layouts and never shows an ad.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

public class AdView extends View {
    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Logs the request; no ad is fetched or shown. */
    public void loadAd(AdRequest request) {
        Log.i("AdView", "loadAd " + getResources().getResourceEntryName(getId()));
    }
}
