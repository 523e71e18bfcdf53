// Stand-in for the WAMS ad library's base activity, which can't be had here and is not rebuilt.
package com.wamslib;

import android.app.Activity;

public class WAMSActivity extends Activity {
    // The ad library calls this when an interstitial of the placement closes.
    public void onInterstitialClose(String placementName) {
    }
}
