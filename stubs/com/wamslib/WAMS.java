// Stand-in for the WAMS ad library, which can't be had here and is not rebuilt: it shows no ads.
package com.wamslib;

import android.app.Activity;
import android.view.View;

public class WAMS {
    private static final WAMS INSTANCE = new WAMS();

    public static WAMS getInstance() {
        return INSTANCE;
    }

    // No interstitial is shown, so the caller goes on by itself.
    public boolean showInterstitial(Activity activity, String placement, WAMSActivity listener) {
        return false;
    }

    // A blank view where the banner would be.
    public View addBanner(Activity activity, String placement) {
        return new View(activity);
    }
}
