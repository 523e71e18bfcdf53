/*
 * Static hand-off state with no accessors. Each field keeps its value for the life of the process
 * until some screen overwrites or clears it.
 */
package com.landeza.template;

import java.util.ArrayList;

public class PhotoShowActivity {
    // What the GIF-making screens leave for SaveShareActivity: the merged frames as encoded
    // images, the time each one shows (in tenths of a second), and the finished GIF.
    public static ArrayList<byte[]> pathsOfMergedImages1 = new ArrayList<>();
    public static float timeBetweenImages;
    public static boolean photoSaved;
    public static byte[] GIF_BYTE_ARRAY;
}
