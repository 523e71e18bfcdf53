/*
 * Holds only two public static fields, an image size and a list of path strings.
 */
package com.landeza.template;

import android.app.Activity;

import java.util.ArrayList;

public class HomeActivity extends Activity {
    public static int IMAGE_DIMENSION;
    public static ArrayList<String> IMAGE_PATHS_LIST1 = new ArrayList<>();
}
