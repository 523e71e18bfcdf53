/*
 * Robolectric tests of SaveShareActivity, the screen that previews the merged frames as a loop,
 * saves GIF_BYTE_ARRAY under Pictures, shares it through Helper and asks through
 * CustomDialogSaveShare before dropping it. setUp fills the static hand-off fields of
 * PhotoShowActivity, HomeActivity and SaveShareActivity, which the activity reads, because static
 * values would otherwise leak from one test into the next. AsyncTask work goes to a paused
 * executor. Each click or answer is therefore followed by runTasks, which drives the task to
 * completion on the calling thread before any assertions run.
 */
package com.landeza.template;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.landeza.template.customComponents.CustomDialogSaveShare;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class SaveShareActivityTest {
    /**
     * The three colours are distinct solid fills, so a single pixel tells which frame the preview
     * shows.
     */
    private static final int[] FRAME_COLOURS = {Color.RED, Color.GREEN, Color.BLUE};
    /**
     * The save tests compare the written file with this array byte for byte.
     */
    private static final byte[] GIF = "GIF89a test bytes".getBytes();

    /**
     * Holds AsyncTask background work until runAll, so a test decides when a save actually runs.
     */
    private PausedExecutorService background;
    /**
     * Overwritten by every open(). The lifecycle calls (pause, destroy, recreate) therefore act on
     * the most recently opened activity.
     */
    private ActivityController<SaveShareActivity> controller;

    @Before
    public void setUp() {
        background = new PausedExecutorService();
        ShadowPausedAsyncTask.overrideExecutor(background);
        // A fresh list rather than clear(), because a Yes in an earlier test may have emptied the
        // previous one.
        PhotoShowActivity.pathsOfMergedImages1 = new ArrayList<>();
        for (int colour : FRAME_COLOURS) {
            // Each frame is a 4x4 bitmap filled with one colour and stored as PNG bytes, since the
            // static list holds encoded images, not bitmaps.
            Bitmap frame = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
            frame.eraseColor(colour);
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            frame.compress(Bitmap.CompressFormat.PNG, 100, png);
            PhotoShowActivity.pathsOfMergedImages1.add(png.toByteArray());
        }
        // Five tenths of a second gives the 500 ms per frame that
        // opensWithLoopingPreviewAndTutorial times.
        PhotoShowActivity.timeBetweenImages = 5;
        PhotoShowActivity.photoSaved = false;
        PhotoShowActivity.GIF_BYTE_ARRAY = GIF;
        // The first test expects a 900 px square preview from this 1000, i.e. nine tenths of it.
        HomeActivity.IMAGE_DIMENSION = 1000;
        HomeActivity.IMAGE_PATHS_LIST1 = new ArrayList<>();
        // One entry lets the back and home tests tell "kept" (size 1) from "cleared" (empty).
        HomeActivity.IMAGE_PATHS_LIST1.add("/frames/1.png");
        // Starts at 0, so only a share made during the test can turn it into 1000.
        SaveShareActivity.REQUEST_CODE = 0;
        // As an earlier visit's Yes leaves it: each dialog must start from No.
        SaveShareActivity.DIALOG_LISTENER = 1;
    }

    private SaveShareActivity open() {
        // setup() runs create, start, postCreate, resume and visible, so the returned activity is
        // already on screen with its preview timer started.
        controller = Robolectric.buildActivity(SaveShareActivity.class).setup();
        return controller.get();
    }

    /**
     * Taps the tutorial overlay, which hides the tutorial for this visit only, so buttons and the
     * back key get through.
     */
    private SaveShareActivity openWithoutTutorial() {
        SaveShareActivity activity = open();
        activity.findViewById(R.id.tutorial_layout).performClick();
        return activity;
    }

    /**
     * idleMainLooper() runs only tasks that are already due, so it never advances the preview
     * timer. The first idle runs what the click posted. runAll runs the background work. The
     * second idle delivers the results that the background work posted back to the main thread.
     */
    private void runTasks() {
        ShadowLooper.idleMainLooper();
        background.runAll();
        ShadowLooper.idleMainLooper();
    }

    private void click(SaveShareActivity activity, int id) {
        activity.findViewById(id).performClick();
        runTasks();
    }

    private void answer(int button) {
        // Answers whichever dialog was shown last; that dialog sets DIALOG_LISTENER and dismisses
        // itself.
        ShadowDialog.getLatestDialog().findViewById(button).performClick();
        runTasks();
    }

    private static int shownColour(ImageView image) {
        // One pixel is enough because every frame is a single solid colour.
        return ((BitmapDrawable) image.getDrawable()).getBitmap().getPixel(0, 0);
    }

    private static File gifFolder() {
        // The public Pictures folder, in a subfolder named after the app, which is where the saved
        // GIF is expected.
        return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
                string(R.string.app_name));
    }

    private static File[] savedGifs() {
        File[] files = gifFolder().listFiles();
        // listFiles gives null when the folder is missing or is a plain file; mapping that to an
        // empty array lets counts read 0 instead of throwing.
        return files == null ? new File[0] : files;
    }

    private static void installTwitter() {
        PackageInfo twitter = new PackageInfo();
        twitter.packageName = "com.twitter.android";
        // Helper.share checks getPackageInfo for this name, so registering it here makes that
        // lookup succeed and the share go ahead.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(twitter);
    }

    private static String dialogText() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // These checks make the test fail if no dialog appeared, or if the one found is an older
        // dialog that is already dismissed.
        assertTrue(dialog instanceof CustomDialogSaveShare);
        assertTrue(dialog.isShowing());
        return ((TextView) dialog.findViewById(R.id.dialog_text)).getText().toString();
    }

    private static String string(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    private void pressBack(SaveShareActivity activity) {
        // Sends both the down and the up event, as a real press does, so the activity sees the key
        // whichever of the two it acts on.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        runTasks();
    }

    @Test
    public void opensWithLoopingPreviewAndTutorial() {
        SaveShareActivity activity = open();
        ImageView preview = activity.findViewById(R.id.image_for_gif);
        // IMAGE_DIMENSION 1000 gives 900 in both directions.
        assertEquals(900, preview.getLayoutParams().width);
        assertEquals(900, preview.getLayoutParams().height);

        // Each frame shows for 500 ms, counted from when the screen started its timer.
        for (int shown = 0; shown <= FRAME_COLOURS.length; shown++) {
            assertEquals(FRAME_COLOURS[shown % FRAME_COLOURS.length], shownColour(preview));
            ShadowLooper.idleMainLooper(400, TimeUnit.MILLISECONDS);
            assertEquals(FRAME_COLOURS[shown % FRAME_COLOURS.length], shownColour(preview));
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        }

        // With no stored preference, the tutorial shows on the first visit.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.tutorial_layout).getVisibility());

        // Once the screen is destroyed, e.g. on rotation, its preview timer no longer runs.
        controller.pause().stop().destroy();
        ShadowLooper.idleMainLooper();
        // A next scheduled time of zero means nothing is left queued on the main looper, so
        // destroying the activity removed the timer's pending frame change.
        assertEquals(Duration.ZERO, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime());
    }

    @Test
    public void tappingTheOverlayHidesTheTutorialForThisVisitOnly() {
        SaveShareActivity activity = openWithoutTutorial();
        assertEquals(View.GONE, activity.findViewById(R.id.tutorial_layout).getVisibility());
        // A second activity built in the same test still shows the tutorial, which proves the
        // overlay tap stored nothing.
        assertEquals(View.VISIBLE, open().findViewById(R.id.tutorial_layout).getVisibility());
    }

    @Test
    public void tappingTheTutorialTextTurnsItOffForLaterVisits() {
        SaveShareActivity activity = open();
        activity.findViewById(R.id.tutorial_text).performClick();
        assertEquals(View.GONE, activity.findViewById(R.id.tutorial_layout).getVisibility());
        // Mode 0 is MODE_PRIVATE. The tutorial text must store TUTORIAL_ON as false, and the next
        // open reads that value.
        assertFalse(activity.getSharedPreferences("TUTORIAL_PREFS", 0).getBoolean("TUTORIAL_ON", true));
        assertEquals(View.GONE, open().findViewById(R.id.tutorial_layout).getVisibility());
    }

    @Test
    public void backKeyDoesNothingWhileTheTutorialShows() {
        SaveShareActivity activity = open();
        pressBack(activity);
        assertFalse(activity.isFinishing());
        // No dialog at all may appear, not even the unsaved-GIF question.
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void saveWritesTheGifOnceAndScansIt() throws Exception {
        SaveShareActivity activity = openWithoutTutorial();
        click(activity, R.id.save_btn);

        File[] files = savedGifs();
        assertEquals(1, files.length);
        // The name comes from Helper.createFileName, which always ends in .gif.
        assertTrue(files[0].getName().endsWith(".gif"));
        assertArrayEquals(GIF, Files.readAllBytes(files[0].toPath()));
        // gifPath is static, so the saved path outlives this activity instance.
        assertEquals(files[0].getAbsolutePath(), SaveShareActivity.gifPath);
        assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(SaveShareActivity.gifPath));
        // The progress dialog field must be cleared once the save ends.
        assertNull(activity.pDialog);
        assertEquals(string(R.string.imageSaved), ShadowToast.getTextOfLatestToast());
        assertTrue(PhotoShowActivity.photoSaved);

        // Clears the first toast so that the next assertion can only pass on a toast from the
        // second click.
        ShadowToast.reset();
        click(activity, R.id.save_btn);
        // Helper.createFileName stamps each name to the millisecond, so a second write would
        // almost surely add a second file. Still one file means an already saved GIF is not
        // written again, yet the user is still told it is saved.
        assertEquals(1, savedGifs().length);
        assertEquals(string(R.string.imageSaved), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aFailedWriteIsNeitherConfirmedNorShared() throws Exception {
        // Twitter is installed, so a share that fails here can only have failed because the save
        // failed, not because the app is missing.
        installTwitter();
        // A file where the app's folder belongs, so the GIF can't be written.
        File dir = gifFolder();
        dir.getParentFile().mkdirs();
        // A plain file where the folder should be stops the folder being made, so the write fails.
        assertTrue(dir.createNewFile());
        SaveShareActivity activity = openWithoutTutorial();

        click(activity, R.id.twitter_btn);
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals(string(R.string.imageNotSaved), ShadowToast.getTextOfLatestToast());
        // A failed write must leave the GIF marked unsaved, so back and home still ask before
        // dropping it.
        assertFalse(PhotoShowActivity.photoSaved);

        // Once the folder can be made, the save button saves, and shares nothing.
        assertTrue(dir.delete());
        click(activity, R.id.save_btn);
        assertEquals(1, savedGifs().length);
        // The save button only saves; it starts no share even though Twitter is installed.
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals(string(R.string.imageSaved), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void shareSavesFirstThenHandsTheFileToTheApp() {
        installTwitter();
        SaveShareActivity activity = openWithoutTutorial();
        click(activity, R.id.twitter_btn);

        File[] files = savedGifs();
        assertEquals(1, files.length);
        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("com.twitter.android", share.getPackage());
        assertEquals("image/gif", share.getType());
        // The intent must carry the very file that was just written.
        assertEquals(Uri.fromFile(files[0]), share.getParcelableExtra(Intent.EXTRA_STREAM));

        assertEquals(1000, SaveShareActivity.REQUEST_CODE);
        controller.pause().resume();
        // Helper.share sets 1000 just before starting the app. The next onResume must consume it
        // and set it back to 0, so the interstitial follows only one share.
        assertEquals(0, SaveShareActivity.REQUEST_CODE);

        // After a rotation the saved file is still the one shared.
        activity = controller.recreate().get();
        click(activity, R.id.twitter_btn);
        assertEquals(Uri.fromFile(files[0]), shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void shareToAMissingAppSaysSoAndStartsNothing() {
        SaveShareActivity activity = openWithoutTutorial();
        click(activity, R.id.twitter_btn);
        assertEquals(string(R.string.twitter_not_installed), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivity());
        // Helper.share returns before setting REQUEST_CODE when the app is missing, so a later
        // resume shows no interstitial.
        assertEquals(0, SaveShareActivity.REQUEST_CODE);
    }

    @Test
    public void backWhenUnsavedAsksAndYesDropsTheGif() {
        SaveShareActivity activity = openWithoutTutorial();
        click(activity, R.id.back_button);
        // The back button shows the type 0 dialog text.
        assertEquals(string(R.string.deleteGif), dialogText());
        answer(R.id.dialog_no);
        assertFalse(activity.isFinishing());
        // No keeps both the GIF bytes and the frames, and the activity stays open.
        assertArrayEquals(GIF, PhotoShowActivity.GIF_BYTE_ARRAY);
        assertEquals(3, PhotoShowActivity.pathsOfMergedImages1.size());

        click(activity, R.id.back_button);
        answer(R.id.dialog_yes);
        assertTrue(activity.isFinishing());
        assertNull(PhotoShowActivity.GIF_BYTE_ARRAY);
        assertTrue(PhotoShowActivity.pathsOfMergedImages1.isEmpty());
        // Going back clears the GIF and its frames but keeps the home screen's path list. Home
        // (tested below) clears that list too.
        assertEquals(1, HomeActivity.IMAGE_PATHS_LIST1.size());
        // Leaving through Yes must also stop the preview timer.
        assertEquals(Duration.ZERO, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime());
    }

    @Test
    public void backWhenSavedLeavesAtOnce() {
        PhotoShowActivity.photoSaved = true;
        SaveShareActivity activity = openWithoutTutorial();
        click(activity, R.id.back_button);
        // getLatestDialog may be null here; instanceof is false for null, so this checks that no
        // confirmation dialog was shown, whatever else was.
        assertFalse(ShadowDialog.getLatestDialog() instanceof CustomDialogSaveShare);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void backKeyAsksLikeTheBackButton() {
        SaveShareActivity activity = openWithoutTutorial();
        pressBack(activity);
        assertEquals(string(R.string.deleteGif), dialogText());
        answer(R.id.dialog_yes);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void homeWhenUnsavedAsksThenClearsAllAndGoesHome() {
        SaveShareActivity activity = openWithoutTutorial();
        click(activity, R.id.home_button);
        assertEquals(string(R.string.deleteGifHome), dialogText());
        answer(R.id.dialog_yes);
        assertNull(PhotoShowActivity.GIF_BYTE_ARRAY);
        assertTrue(PhotoShowActivity.pathsOfMergedImages1.isEmpty());
        // Unlike back, going home also empties HomeActivity's path list.
        assertTrue(HomeActivity.IMAGE_PATHS_LIST1.isEmpty());
        Intent home = shadowOf(activity).getNextStartedActivity();
        assertEquals(HomeActivity.class.getName(), home.getComponent().getClassName());
        // assertEquals on the whole flags value means FLAG_ACTIVITY_CLEAR_TOP must be the only
        // flag set.
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP, home.getFlags());
    }

    @Test
    public void bannerReadyLeavesOneBanner() {
        SaveShareActivity activity = open();
        // The stub's addBanner returns a new blank view on each call, so two calls would give two
        // children unless the activity replaces the old banner instead of adding another.
        activity.onWAMSBannerReady(string(R.string.Banner));
        activity.onWAMSBannerReady(string(R.string.Banner));
        assertEquals(1, ((ViewGroup) activity.findViewById(R.id.BannerHolder)).getChildCount());
    }

    @Test
    public void onlyTheBackInterstitialNavigates() {
        SaveShareActivity activity = open();
        // Closing the SaveShare placement's interstitial neither finishes the activity nor starts
        // another one.
        activity.onInterstitialClose(string(R.string.SaveShare));
        assertFalse(activity.isFinishing());
        assertNull(shadowOf(activity).getNextStartedActivity());

        // closeIntent picks where a closing Back interstitial leads: 1 starts HomeActivity and
        // keeps this activity open, 0 finishes this activity.
        activity.closeIntent = 1;
        activity.onInterstitialClose(string(R.string.Back));
        assertFalse(activity.isFinishing());
        assertEquals(HomeActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        activity.closeIntent = 0;
        activity.onInterstitialClose(string(R.string.Back));
        assertTrue(activity.isFinishing());
    }
}
