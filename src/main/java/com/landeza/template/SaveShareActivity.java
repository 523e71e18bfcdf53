/*
 * Plays a looping preview of the merged frames and lets the user save the finished GIF bytes to
 * the public pictures folder or share them. Frames, GIF bytes and the saved flag live in static
 * fields of PhotoShowActivity, so this screen reads and clears state another screen built. A share
 * press before saving sets SHARE_INTENT and runs SaveGifClass, whose onPostExecute then shares.
 * Leaving runs DeletePartsForGif, which frees that static data and then finishes or returns home,
 * either at once or when the Back interstitial closes.
 */
package com.landeza.template;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Environment;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.landeza.template.customComponents.CustomDialogSaveShare;
import com.landeza.template.helpers.Helper;
import com.wamslib.WAMS;
import com.wamslib.WAMSActivity;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class SaveShareActivity extends WAMSActivity implements View.OnClickListener{
    /**
     * Decoded preview frames; filled once in initialize and emptied by clearActivity, which also
     * stops the animation.
     */
    ArrayList<Bitmap> bitmapPreview;
    /**
     * Static so it survives across screens: set before each save and reused by the share buttons
     * once the GIF exists.
     */
    public static String gifPath;
    /**
     * Which action follows a successful save: 0 just confirms, 1 to 4 share to Twitter, Messenger,
     * Tumblr or Google Plus.
     */
    public int SHARE_INTENT = 0;
    /**
     * Set only after a save triggered by a share button succeeds; together with photoSaved it
     * makes saveGif skip rewriting.
     */
    boolean shared = false;
    /**
     * 0 means go back to the previous screen, 1 means go to HomeActivity; read by
     * DeletePartsForGif and onInterstitialClose.
     */
    int closeIntent = 0;

    ImageView twitterBtn, messengerBtn, tumblrBtn, gplusBtn, backBtn, homeBtn, saveBtn, gifPreviewImg;
    /**
     * Checked when a save/share dialog is dismissed; only the value 1 starts the cleanup and exit.
     */
    public static int DIALOG_LISTENER = 0;
    /**
     * When this is 1000 on resume, one interstitial is shown and the value is reset.
     */
    public static int REQUEST_CODE = 0;
    TextView tutorialText;
    RelativeLayout tutorialLayout, tutorialOff, BannerLayout;
    SharedPreferences mSharedPreferences;
    public ProgressDialog pDialog;
    public CountDownTimer imageChangeTimer;
    /**
     * Index into bitmapPreview of the frame on screen; wraps to 0 after the last frame.
     */
    int imageCounter;
    /**
     * Frame time in tenths of a second, as startGifTimer multiplies it by 100 to get milliseconds.
     */
    float timeForBitmap;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_save_share);

        BannerLayout = findViewById(R.id.BannerHolder);
        tutorialLayout = findViewById(R.id.tutorial_layout);
        tutorialLayout.setOnClickListener(this);
        tutorialOff = findViewById(R.id.tutorial_text);
        tutorialOff.setOnClickListener(this);

        tutorialText = findViewById(R.id.tutorial_text_textview);
        Typeface tf = Typeface.createFromAsset(getAssets(), "roboto_thin.ttf");
        tutorialText.setTypeface(tf);

        mSharedPreferences = getSharedPreferences("TUTORIAL_PREFS", MODE_PRIVATE);
        // The tutorial overlay shows on every visit until the user taps its text, which stores
        // false under this key.
        if(mSharedPreferences.getBoolean("TUTORIAL_ON", true)){
            tutorialLayout.setVisibility(View.VISIBLE);
        } else {
            tutorialLayout.setVisibility(View.GONE);
        }

        initialize();

    }

    public void initialize(){
        bitmapPreview = new ArrayList<>();
        // Each entry in that list is a byte array holding an encoded image, so decoding gives one
        // Bitmap per frame in the same order.
        for(int i = 0; i< PhotoShowActivity.pathsOfMergedImages1.size(); i++){
            bitmapPreview.add(BitmapFactory.decodeByteArray(PhotoShowActivity.pathsOfMergedImages1.get(i), 0, PhotoShowActivity.pathsOfMergedImages1.get(i).length));
        }
        imageCounter = 0;
        timeForBitmap = PhotoShowActivity.timeBetweenImages;

        backBtn = findViewById(R.id.back_button);
        backBtn.setOnClickListener(this);
        homeBtn = findViewById(R.id.home_button);
        homeBtn.setOnClickListener(this);
        saveBtn = findViewById(R.id.save_btn);
        saveBtn.setOnClickListener(this);
        twitterBtn = findViewById(R.id.twitter_btn);
        twitterBtn.setOnClickListener(this);
        messengerBtn = findViewById(R.id.messenger_btn);
        messengerBtn.setOnClickListener(this);
        tumblrBtn = findViewById(R.id.tumblr_btn);
        tumblrBtn.setOnClickListener(this);
        gplusBtn = findViewById(R.id.g_plus_btn);
        gplusBtn.setOnClickListener(this);
        gifPreviewImg = findViewById(R.id.image_for_gif);

        // The preview square is 90% of the shared image size, rounded down: a dimension of 1000
        // gives a 900 by 900 view.
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams((int)Math.floor(HomeActivity.IMAGE_DIMENSION*0.9f), (int)Math.floor(HomeActivity.IMAGE_DIMENSION*0.9f));
        params.addRule(RelativeLayout.CENTER_IN_PARENT);
        gifPreviewImg.setLayoutParams(params);

        startGifTimer();
    }

    /**
     * Shows the current frame, then starts a one-shot countdown whose onFinish advances the index
     * and calls this method again, forming a chain of timers. With no frames, nothing is shown and
     * no timer starts, so the chain ends.
     */
    public void startGifTimer(){
        if(bitmapPreview.size()>0){
            gifPreviewImg.setImageBitmap(bitmapPreview.get(imageCounter));
            // Frame duration is timeForBitmap times 100 ms, ticking every 100 ms only for logging;
            // a value of 5 shows each frame for 500 ms.
            imageChangeTimer = new CountDownTimer((int)(timeForBitmap*100), 100) {
                @Override
                public void onTick(long millisUntilFinished) {
                    Log.v("TIMER_TEST", "SS time left: "+millisUntilFinished);
                }

                @Override
                public void onFinish() {
                    Log.v("TIMER_TEST", "timer finished");
                    // With three frames the index runs 0, 1, 2, 0, 1 and so on.
                    if(imageCounter< bitmapPreview.size()-1){
                        imageCounter++;
                    } else {
                        imageCounter = 0;
                    }
                    startGifTimer();
                }
            }.start();
        }
    }

    @Override
    public void onPause() {
        // Requests collection of the large preview bitmaps when the screen leaves the foreground.
        System.gc();
        super.onPause();
    }

    /**
     * Cancels the timer now running, then empties the frame list, so a later startGifTimer call
     * finds no frames and stops the chain.
     */
    public void clearActivity() {
        if(imageChangeTimer != null){
            imageChangeTimer.cancel();
        }
        bitmapPreview.clear();
        System.gc();
    }

    @Override
    public void onDestroy() {
        // Stops the preview's timer chain, which would otherwise hold this screen and its frames.
        clearActivity();
        super.onDestroy();
    }

    @Override
    public void onResume() {
        // Resetting before showing keeps the interstitial from appearing again on the next resume.
        if(REQUEST_CODE == 1000){
            REQUEST_CODE = 0;
            Log.v("REKLAME_TEST", "on resume");
            WAMS.getInstance().showInterstitial(this, getString(R.string.SaveShare), this);
        }
        super.onResume();
    }

    /**
     * Back and home share one pattern: record the destination in closeIntent, then either ask
     * through the dialog when the GIF isn't saved yet or go straight to cleanup.
     */
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.back_button:{
                closeIntent = 0;
                if(!PhotoShowActivity.photoSaved){
                    final CustomDialogSaveShare cdt = new CustomDialogSaveShare(this, 0);
                    cdt.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            // The dialog's own buttons decide DIALOG_LISTENER; any other value
                            // leaves the user on this screen.
                            if(DIALOG_LISTENER == 1){
                                new DeletePartsForGif().execute();
                            }
                        }
                    });
                    cdt.show();
                } else {
                    new DeletePartsForGif().execute();
                }
            } break;
            case R.id.home_button:{
                closeIntent = 1;
                if(!PhotoShowActivity.photoSaved){
                    final CustomDialogSaveShare cdt = new CustomDialogSaveShare(this, 1);
                    cdt.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            if(DIALOG_LISTENER == 1){
                                new DeletePartsForGif().execute();
                            }
                        }
                    });
                    cdt.show();
                } else {
                    new DeletePartsForGif().execute();
                }
            } break;
            case R.id.save_btn:{
                saveGif();
            } break;
            case R.id.twitter_btn:{
                captureFlurryEvent(0);
                // An unsaved GIF is written first and shared from SaveGifClass.onPostExecute using
                // the code stored here; a saved one is shared from gifPath at once.
                if(!PhotoShowActivity.photoSaved){
                    SHARE_INTENT = 1;
                    saveGif();
                } else {
                    Helper.shareViaTwitter(gifPath, this);
                }
            } break;
            case R.id.messenger_btn:{
                captureFlurryEvent(1);
                if(!PhotoShowActivity.photoSaved){
                    SHARE_INTENT = 2;
                    saveGif();
                } else {
                    Log.v("SHARE_TEST", "gif path = "+gifPath);
                    Helper.shareViaFbMessenger(gifPath, this);
                }
            } break;
            case R.id.tumblr_btn:{
                captureFlurryEvent(2);
                if(!PhotoShowActivity.photoSaved){
                    SHARE_INTENT = 3;
                    saveGif();
                } else {
                    Helper.shareViaTumblr(gifPath, this);
                }
            } break;
            case R.id.g_plus_btn:{
                captureFlurryEvent(3);
                if(!PhotoShowActivity.photoSaved){
                    SHARE_INTENT = 4;
                    saveGif();
                } else {
                    Helper.shareViaGplus(gifPath, this);
                }
            } break;
            case R.id.tutorial_layout:{
                tutorialLayout.setVisibility(View.GONE);
            } break;
            // Unlike tapping the overlay itself, tapping the tutorial text also turns the tutorial
            // off for later visits.
            case R.id.tutorial_text:{
                tutorialLayout.setVisibility(View.GONE);
                SharedPreferences.Editor editor = mSharedPreferences.edit();
                editor.putBoolean("TUTORIAL_ON", false);
                editor.apply();
            } break;
        }
    }

    /**
     * Builds a parameter map whose share_at value names the chosen service for types 0 to 3; any
     * other type leaves the map empty.
     */
    private void captureFlurryEvent(int type) {
        Map<String, String> flurryParams = new HashMap<String, String>();
        switch (type){
            case 0:{ //Twitter
                flurryParams.put("share_at", "twitter");
            } break;
            case 1:{ //FB Messenger
                flurryParams.put("share_at", "fb_messenger");
            } break;
            case 2:{ //Tumblr
                flurryParams.put("share_at", "thumblr");
            } break;
            case 3:{ //Google Plus
                flurryParams.put("share_at", "g_plus");
            } break;
        }
    }

    public void saveGif(){
        // Writes the file only the first time; after that the press just confirms with an
        // interstitial and a toast, with no new file.
        if(!shared && !PhotoShowActivity.photoSaved){
            new SaveGifClass().execute(PhotoShowActivity.GIF_BYTE_ARRAY);
        } else {
            PhotoShowActivity.photoSaved = true;
            WAMS.getInstance().showInterstitial(this, getString(R.string.SaveShare), this);
            Toast.makeText(SaveShareActivity.this, getString(R.string.imageSaved), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Writes the GIF bytes passed to execute into gifPath off the UI thread, then confirms or
     * shares on the UI thread according to SHARE_INTENT.
     */
    public class SaveGifClass extends AsyncTask<byte[], Void, Void>{
        FileOutputStream fos;
        File path;
        boolean written;
        @Override
        protected void onPreExecute() {
            // Picks the public pictures folder on Froyo and later, the camera folder before it.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO){
                path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
            } else {
                path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
            }
            // The path is the chosen folder, then a subfolder named after the app, then a name
            // from Helper.createFileName.
            gifPath = path.getAbsolutePath() + File.separator + getString(R.string.app_name) + File.separator + Helper.createFileName();
            fos = null;

            // A non-cancelable dialog keeps the user from pressing other buttons until the write
            // finishes.
            pDialog = new ProgressDialog(SaveShareActivity.this);
            pDialog.setMessage("Saving GIF...");
            pDialog.setCancelable(false);
            pDialog.setIndeterminate(true);
            pDialog.show();

            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(Void aVoid){
            super.onPostExecute(aVoid);
            if(pDialog != null){
                if(pDialog.isShowing()){
                    pDialog.dismiss();
                }
                pDialog = null;
            }
            // Only a finished write marks the GIF saved. After a failure nothing is confirmed or
            // shared, and a later save button press doesn't share.
            if(!written){
                SHARE_INTENT = 0;
                Toast.makeText(getApplicationContext(), getString(R.string.imageNotSaved), Toast.LENGTH_LONG).show();
                return;
            }
            PhotoShowActivity.photoSaved = true;
            // Codes 1 to 4 also set shared so saveGif won't write the file again; SHARE_INTENT
            // keeps its value.
            switch (SHARE_INTENT){
                case 0:{
                    // Save method is used by save button
                    Log.v("REKLAME_TEST", "fake save");
                    WAMS.getInstance().showInterstitial(SaveShareActivity.this, getString(R.string.SaveShare), SaveShareActivity.this);
                    Toast.makeText(getApplicationContext(), getString(R.string.imageSaved), Toast.LENGTH_LONG).show();
                } break;
                case 1:{
                    shared = true;
                    Helper.shareViaTwitter(gifPath, SaveShareActivity.this);
                } break;
                case 2:{
                    shared = true;
                    Helper.shareViaFbMessenger(gifPath, SaveShareActivity.this);
                } break;
                case 3:{
                    shared = true;
                    Helper.shareViaTumblr(gifPath, SaveShareActivity.this);
                } break;
                case 4:{
                    shared = true;
                    Helper.shareViaGplus(gifPath, SaveShareActivity.this);
                } break;
            }
        }

        @Override
        protected Void doInBackground(byte[]... params) {
            try {
                String dirPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES) + File.separator + getString(R.string.app_name);
                File dir = new File(dirPath);
                Log.v("DIR_TEST", "gif: "+gifPath);
                Log.v("DIR_TEST", "dir: "+ dir.getAbsolutePath());
                // The result of mkdirs is ignored; if the folder is missing, opening the stream
                // throws FileNotFoundException and the save counts as failed.
                dir.mkdirs();
                fos = new FileOutputStream(gifPath);
                fos.write(params[0]);
                fos.close();
                written = true;

                // Registering the file with the media scanner makes it show in gallery apps; older
                // releases use a broadcast for the whole external storage instead.
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH){
                    MediaScannerConnection.scanFile(SaveShareActivity.this, new String[]{gifPath}, null, new MediaScannerConnection.OnScanCompletedListener() {
                        public void onScanCompleted(String path, Uri uri) {
                            Log.e("ExternalStorage", "Scanned " + path + ":");
                            Log.e("ExternalStorage", "-> uri=" + uri);
                        }
                    });
                }else{
                    sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.parse("file://" + Environment.getExternalStorageDirectory())));
                }
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                // Closes the stream when an exception skipped the close above; after a successful
                // write this second close does nothing.
                if(fos != null){
                    try {
                        fos.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
            return null;
        }
    }

    /**
     * Frees the frames and GIF bytes, then leaves the screen the way closeIntent says.
     */
    class DeletePartsForGif extends AsyncTask<Integer, Void, String> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            pDialog = new ProgressDialog(SaveShareActivity.this);
            pDialog.setMessage("Going back...");
            pDialog.setCancelable(false);
            pDialog.setIndeterminate(true);
            pDialog.show();
            // On the UI thread, so the preview timer can't read the frames while they are cleared.
            clearActivity();
        }

        @Override
        protected String doInBackground(Integer... params) {
            // Back drops the GIF and merged frames so the previous screen can rebuild them; home
            // also empties the image list from HomeActivity.
            if(closeIntent == 0){
                PhotoShowActivity.GIF_BYTE_ARRAY = null;
                PhotoShowActivity.pathsOfMergedImages1.clear();
            } else if(closeIntent == 1){
                PhotoShowActivity.GIF_BYTE_ARRAY =  null;
                HomeActivity.IMAGE_PATHS_LIST1.clear();
                PhotoShowActivity.pathsOfMergedImages1.clear();
            }
            System.gc();
            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            if(pDialog != null){
                if(pDialog.isShowing()){
                    pDialog.dismiss();
                }
                pDialog = null;
            }
            Log.v("REKLAME_TEST", "on back pressed");
            // When an interstitial is shown, navigation waits for onInterstitialClose with the
            // Back placement; otherwise it happens here at once.
            if(!WAMS.getInstance().showInterstitial(SaveShareActivity.this, getString(R.string.Back), SaveShareActivity.this)){
                if(closeIntent == 0){
                    finish();
                }else if(closeIntent == 1){
                    Intent intent = new Intent(SaveShareActivity.this, HomeActivity.class);
                    // CLEAR_TOP brings back an existing HomeActivity and closes the screens above
                    // it instead of stacking a new one.
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                }
            }
        }
    }

    @Override
    public void onBackPressed() {
        // While the tutorial overlay is visible the back key does nothing, as super is never
        // called; otherwise it acts like the back button.
        if(tutorialLayout.getVisibility()==View.GONE){
            closeIntent = 0;
            if(!PhotoShowActivity.photoSaved){
                final CustomDialogSaveShare cdt = new CustomDialogSaveShare(this, 0);
                cdt.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        if(DIALOG_LISTENER == 1){
                            new DeletePartsForGif().execute();
                        }
                    }
                });
                cdt.show();
            } else {
                new DeletePartsForGif().execute();
            }
        }
    }

    @Override
    public void onInterstitialClose(String placementName) {
        // Only the Back placement leads to navigation; closing the SaveShare interstitial leaves
        // the user here.
        if(placementName.equalsIgnoreCase(getString(R.string.Back))){
            if(closeIntent == 0){
                finish();
            }else if(closeIntent == 1){
                Intent intent = new Intent(SaveShareActivity.this, HomeActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
            }
        }
    }

    public void onWAMSBannerReady(String placementName) {
        // A null banner leaves the holder's current content unchanged; otherwise the new banner
        // replaces whatever was there.
        View banner = WAMS.getInstance().addBanner(this, getString(R.string.Banner));
        if(banner != null){
            BannerLayout.removeAllViews();
            BannerLayout.addView(banner);
        }
    }
}
