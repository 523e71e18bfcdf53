/*
 * Names saved GIF files and hands a GIF file to one of four sharing apps. Each shareVia method
 * passes share a fixed package name and a matching "not installed" message. share first looks that
 * package up. If the package is missing, it shows a long toast and returns, so no intent starts
 * and REQUEST_CODE keeps its old value. Otherwise it sends an image/gif ACTION_SEND intent,
 * limited to that package, carrying a file URI built from the path.
 */
package com.landeza.template.helpers;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.widget.Toast;

import com.landeza.template.R;
import com.landeza.template.SaveShareActivity;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class Helper {

    public static String createFileName() {
        // The timestamp goes down to milliseconds, so saves made in different milliseconds get
        // different names, while two in the same millisecond would get the same name.
        return "GIF_" + new SimpleDateFormat("yyyyMMdd_HHmmss_SSS", Locale.US).format(new Date()) + ".gif";
    }

    public static void shareViaTwitter(String path, Activity activity) {
        share(path, activity, "com.twitter.android", R.string.twitter_not_installed);
    }

    public static void shareViaFbMessenger(String path, Activity activity) {
        share(path, activity, "com.facebook.orca", R.string.messenger_not_installed);
    }

    public static void shareViaTumblr(String path, Activity activity) {
        share(path, activity, "com.tumblr", R.string.tumblr_not_installed);
    }

    public static void shareViaGplus(String path, Activity activity) {
        share(path, activity, "com.google.android.apps.plus", R.string.gplus_not_installed);
    }

    private static void share(String path, Activity activity, String packageName, int notInstalled) {
        try {
            activity.getPackageManager().getPackageInfo(packageName, 0);
        } catch (PackageManager.NameNotFoundException e) {
            Toast.makeText(activity, activity.getString(notInstalled), Toast.LENGTH_LONG).show();
            return;
        }
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("image/gif");
        intent.setPackage(packageName);
        intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(path)));
        // SaveShareActivity.onResume shows the interstitial once when the user comes back.
        SaveShareActivity.REQUEST_CODE = 1000;
        activity.startActivity(intent);
    }
}
