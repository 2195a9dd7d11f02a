/*
 * Plays one of three recordings of the same chant, chosen by a speed seek bar, and keeps a scroll
 * view of three page images in step with playback. A runnable copies the player position into a
 * progress seek bar once a second, and that bar's change listener turns the position into a scroll
 * offset proportional to the container height, then redraws only the pages near that offset so
 * that few decoded bitmaps are held at once. A second runnable redraws pages after manual
 * scrolling while playback is paused. A toggle switches between a Sanskrit and an English image
 * set. Each set's page heights are measured once after the first layout and stored in arrays,
 * which fix the container height and the average page height that every redraw path divides by. A
 * counter shared by play/pause, stop and speed changes requests an interstitial ad at zero and
 * tries to show it at six when mIsPremium is false, while billing results go through the base
 * class's IabHelper.
 */
package droidapp.venkat.Narayanasuktam;

import billing.IabHelper;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

import droidapp.venkat.commonfunctionality.ComFunInAppCompActivity;
import droidapp.venkat.commonfunctionality.FabClickListener;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

/**
 * Registers itself as the completion listener of every player musicIni creates, and as the
 * prepared listener of the player created in onCreate.
 */
public class NarayanasuktamActivity extends ComFunInAppCompActivity implements MediaPlayer.OnCompletionListener, MediaPlayer.OnPreparedListener {
    private ToggleButton play_pause;
    private MediaPlayer mp;
    private SeekBar seekbar;
    private RelativeLayout scroll_rl,root_rl;
    private Button stop;
    private ScrollView scroll_sans;
    private ToggleButton sans_eng_tgl;
    /**
     * Starts at 1 rather than 0 because several paths divide by it, and integer division by zero
     * would throw before initAllImageViewHeight sets the real average.
     */
    private int aveHeight = 1;
    private ImageView sans_eng_1,sans_eng_2,sans_eng_3;
    /**
     * Index 0 is unused so that indices 1 to 3 match the page numbers in drawImageView. The Orig
     * arrays keep the preset sizes used as initial layout heights and decode arguments, while
     * sansHeight and engHeight are overwritten with the measured on-screen heights.
     */
    private int[] sansHeight = {0,754,809,769}, engHeight ={0,493,477,478},
    sansHeightOrig = {0,754,809,769}, engHeightOrig ={0,493,477,478};
    private boolean outOfOnCreateBool = false;
    /**
     * Last scroll offset computed by the progress bar listener; languageShift reuses it to choose
     * which pages to draw after a language switch.
     */
    private int movepxl = 0;
    /**
     * preAveHeight and preScrollToPxl hold what the manual-scroll runnable saw on its last pass,
     * and preResult holds the last page index the progress bar listener drew, so each path redraws
     * only on change.
     */
    private int preAveHeight = 0, preResult = 0;
    private float preScrollToPxl = 0;

    private SeekBar speed_seekbar;
    private ImageView speed_img;

    /**
     * Runs from 0 to 6 across play/pause, stop and speed changes: at 0 an ad load is requested,
     * and at 6 it stops counting until displayInterstitial resets it.
     */
    private int adCounter=0;
    final Context context = this;
    /**
     * Raised on every onStart and cleared when a pause finds it at 3 or more and asks the rating
     * dialog to show.
     */
    int rateCounter=0;
    /**
     * True while the floating button is shown; each touch on the hidden control area flips it.
     */
    Boolean minMaxFab=true;

    public static final String RESPONSE_INAPP_ITEM_LIST = "INAPP_PURCHASE_ITEM_LIST";


    static String SKU_PREMIUM;
    static String TAG;

    /**
     * The three statics and TAG are copied from AppSettings in onCreate before the billing helper
     * and floating button listener are set up.
     */
    static int RC_REQUEST;
    public IabHelper mHelper;




    // set seekbar and scroll based on music progress
    private Runnable onEverySecond = new Runnable() {
        @Override
        public void run() {
            // Setting the progress fires the seek bar's change listener with fromUser false, and
            // that listener does the scrolling and page drawing.
            if(seekbar != null && mp!=null) {
                seekbar.setProgress(mp.getCurrentPosition());
            }
            // The chain reposts itself only while playing, so it stops after a pause or once
            // onPause nulls the player, and call_playpause or onPrepared starts it again.
            if(mp != null){
                if(mp.isPlaying()) {
                    seekbar.postDelayed(onEverySecond, 1000);
                }
            }
        }
    };

    // interstitial ad
    private InterstitialAd interstitial;

    // set based on user manual scroll
    private Runnable updateImageViewForUserScroll = new Runnable() {
        // Acts only while a player exists and is paused, and stops reposting once playback starts
        // or the player is gone. With scrollY 1600 and aveHeight 777, cord is 2, so pages 2 and 3
        // are drawn and the out-of-range indices 4 and 5 are ignored by drawImageView.
        public void run() {
            if(mp != null) {
                if (!mp.isPlaying()) {
                    if (preAveHeight == aveHeight && preScrollToPxl == scroll_sans.getScrollY()) {
                        scroll_rl.postDelayed(updateImageViewForUserScroll, 1000);
                    } else {
                        preAveHeight = aveHeight;
                        preScrollToPxl = scroll_sans.getScrollY();
                        clearAllImageViews();
                        int cord = scroll_sans.getScrollY() / aveHeight;
                        drawImageView(cord);
                        drawImageView(cord + 1);
                        drawImageView(cord + 2);
                        drawImageView(cord + 3);
                        scroll_rl.postDelayed(updateImageViewForUserScroll, 1000);
                    }
                }
            }
        }
    };








    @Override
    protected void onStart() {
        // The rating library is told of each start, and rateCounter counts starts toward the
        // threshold checked when the user pauses.
        super.onStart();
        com.rating.dialog.RateDialog.onStart(this);
        rateCounter++;

    }

    /**
     * Shows a toast and a modal progress dialog, waits five seconds off the UI thread, then on the
     * UI thread calls interstitial.show() and closes the dialog.
     */
    private class AdLoadTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected void onPreExecute() {
            Toast toast = Toast.makeText(NarayanasuktamActivity.this, "Please wait. Ad loading ...", Toast.LENGTH_LONG);
            toast.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL, 0, 0);
            toast.show();
            // The dialog is kept in LoadingDialog.currentDialog, which is how showAdAndDismiss
            // finds it to close it later.
            LoadingDialog.showProgress(context, null, null);
        }

        protected Void waitForAd(Void... params) {
            try {
                Thread.sleep(5000);
            } catch (InterruptedException e) {
                Log.d("YourApplicationName", e.toString());
            }
            return null;
        }

        protected void showAdAndDismiss(Void result) {
            interstitial.show();
            LoadingDialog.dismissProgress(context);
        }

        /**
         * doInBackground and onPostExecute only forward to the helper methods, so the five-second
         * wait runs off the UI thread and the ad is shown back on it.
         */
        @Override
        protected Void doInBackground(Void... params) {
            return waitForAd(params);
        }

        @Override
        protected void onPostExecute(Void result) {
            showAdAndDismiss(result);
        }
    }

    /**
     * A dialog in the NewDialog style whose only content is a ProgressBar; the last one shown is
     * kept in a static field.
     */
    public static class LoadingDialog extends Dialog {
        static LoadingDialog currentDialog;

        public LoadingDialog(Context context) {
            super(context, R.style.NewDialog);
        }

        /**
         * The shorter overloads forward with cancelable false and no cancel listener.
         */
        public static LoadingDialog showProgress(Context context, CharSequence title, CharSequence message) {
            return showProgress(context, title, message, false);
        }

        public static LoadingDialog showProgress(Context context, CharSequence title, CharSequence message, boolean indeterminate) {
            return showProgress(context, title, message, indeterminate, false, null);
        }

        public static LoadingDialog showProgress(Context context, CharSequence title, CharSequence message, boolean indeterminate, boolean cancelable) {
            return showProgress(context, title, message, indeterminate, cancelable, null);
        }

        public static LoadingDialog showProgress(Context context, CharSequence title, CharSequence message, boolean indeterminate, boolean cancelable, DialogInterface.OnCancelListener cancelListener) {
            LoadingDialog dialog = new LoadingDialog(context);
            dialog.setTitle(title);
            dialog.setCancelable(cancelable);
            dialog.setOnCancelListener(cancelListener);
            /* The next line will add the ProgressBar to the dialog. */
            dialog.addContentView(new ProgressBar(context), new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            dialog.show();
            // Each call overwrites currentDialog, so dismissProgress closes only the most recently
            // shown dialog.
            currentDialog=dialog;
            return currentDialog;
        }

        public static void dismissProgress(Context context){
            currentDialog.dismiss();
        }



    }



    /**
     * Decodes the whole resource at its own size, and callers pass the result straight to
     * setImageBitmap.
     */
    public static Bitmap decodeSampledBitmapFromResource(Resources res, int resId, int reqWidth, int reqHeight) {

        BitmapFactory.Options options = new BitmapFactory.Options();

            options.inJustDecodeBounds = false;
            // The full bitmap is decoded straight from the raw resource stream, which is then closed.
            InputStream stream = res.openRawResource(resId);
            try {
                return BitmapFactory.decodeResourceStream(res, null, stream, null, options);
            } finally {
                try {
                    stream.close();
                } catch (IOException e) {
                }
            }

    }

    /**
     * Maps page index 1 to 3 to the matching view and picks the English or Sanskrit resource from
     * the toggle state. Any other index, including 0 and anything above 3, does nothing, so
     * callers can pass cord to cord + 3 without bounds checks.
     */
    private void drawImageView(int cord) {
        System.gc();
        switch (cord) {
            case 1:
                if (sans_eng_tgl.isChecked()) {
                    sans_eng_1.setImageBitmap(decodeSampledBitmapFromResource(getResources(), getResources().getIdentifier("nns_eng_1", "drawable", getPackageName()), 650, engHeightOrig[1]));

                } else {
                    sans_eng_1.setImageBitmap(decodeSampledBitmapFromResource(getResources(), getResources().getIdentifier("nns_sans_1", "drawable", getPackageName()), 650, sansHeightOrig[1]));

                }
                break;
            case 2:

                if (sans_eng_tgl.isChecked()) {
                    sans_eng_2.setImageBitmap(decodeSampledBitmapFromResource(getResources(), getResources().getIdentifier("nns_eng_2", "drawable", getPackageName()), 650, engHeightOrig[2]));
                } else {
                    sans_eng_2.setImageBitmap(decodeSampledBitmapFromResource(getResources(), getResources().getIdentifier("nns_sans_2", "drawable", getPackageName()), 650, sansHeightOrig[2]));
                }
                break;
            case 3:

                if (sans_eng_tgl.isChecked()) {
                    sans_eng_3.setImageBitmap(decodeSampledBitmapFromResource(getResources(), getResources().getIdentifier("nns_eng_3", "drawable", getPackageName()), 650, engHeightOrig[3]));
                } else {
                    sans_eng_3.setImageBitmap(decodeSampledBitmapFromResource(getResources(), getResources().getIdentifier("nns_sans_3", "drawable", getPackageName()), 650, sansHeightOrig[3]));
                }
                break;
        }

    }

    /**
     * Loads each page in both languages into its view and reads the image matrix's Y scale from
     * values[4] (MSCALE_Y). Multiplying that scale by the drawable's intrinsic height gives the
     * displayed height. The matrix depends on the view already having a size, which is why this
     * runs from the first global layout. If the measured Sanskrit heights equal the presets 754,
     * 809 and 769, the container becomes 2332 px and aveHeight 777.
     */
    private void initAllImageViewHeight(){
        float[] values = new float[9];
        sans_eng_1.setImageBitmap(decodeSampledBitmapFromResource(getResources(), getResources().getIdentifier("nns_eng_1", "drawable", getPackageName()), 650, engHeightOrig[1]));
        scroll_sans.scrollTo(0,1);
        sans_eng_1.getImageMatrix().getValues(values);
        engHeight[1] = Math.round(sans_eng_1.getDrawable().getIntrinsicHeight()*values[4]);

        sans_eng_1.setImageBitmap(decodeSampledBitmapFromResource(getResources(), getResources().getIdentifier("nns_sans_1", "drawable", getPackageName()), 650, sansHeightOrig[1]));
        scroll_sans.scrollTo(0,1);
        sans_eng_1.getImageMatrix().getValues(values);
        sansHeight[1] = Math.round(sans_eng_1.getDrawable().getIntrinsicHeight()*values[4]);
        // Each view is emptied after measuring so that only one page's bitmap is held in memory at
        // the end.
        sans_eng_1.setImageDrawable(null);

        sans_eng_2.setImageBitmap(decodeSampledBitmapFromResource(getResources(), getResources().getIdentifier("nns_eng_2", "drawable", getPackageName()), 650, engHeightOrig[2]));
        scroll_sans.scrollTo(0, 2);
        sans_eng_2.getImageMatrix().getValues(values);
        engHeight[2] = Math.round(sans_eng_2.getDrawable().getIntrinsicHeight()*values[4]);

        sans_eng_2.setImageBitmap(decodeSampledBitmapFromResource(getResources(), getResources().getIdentifier("nns_sans_2", "drawable", getPackageName()), 650, sansHeightOrig[2]));
        scroll_sans.scrollTo(0, 2);
        sans_eng_2.getImageMatrix().getValues(values);
        sansHeight[2] = Math.round(sans_eng_2.getDrawable().getIntrinsicHeight()*values[4]);
        sans_eng_2.setImageDrawable(null);

        sans_eng_3.setImageBitmap(decodeSampledBitmapFromResource(getResources(), getResources().getIdentifier("nns_eng_3", "drawable", getPackageName()), 650, engHeightOrig[3]));
        scroll_sans.scrollTo(0, 3);
        sans_eng_3.getImageMatrix().getValues(values);
        engHeight[3] = Math.round(sans_eng_3.getDrawable().getIntrinsicHeight()*values[4]);

        sans_eng_3.setImageBitmap(decodeSampledBitmapFromResource(getResources(), getResources().getIdentifier("nns_sans_3", "drawable", getPackageName()), 650, sansHeightOrig[3]));
        scroll_sans.scrollTo(0, 3);
        sans_eng_3.getImageMatrix().getValues(values);
        sansHeight[3] = Math.round(sans_eng_3.getDrawable().getIntrinsicHeight()*values[4]);
        sans_eng_3.setImageDrawable(null);
        scroll_sans.fullScroll(ScrollView.FOCUS_UP);

        scroll_rl.getLayoutParams().height = sansHeight[1] + sansHeight[2] + sansHeight[3];

        scroll_rl.invalidate();
        aveHeight = (sansHeight[1] + sansHeight[2] + sansHeight[3]) / 3;

        // Leaves Sanskrit page 1 shown, matching the Sanskrit sizing applied to the container just
        // above.
        sans_eng_1.setImageBitmap(decodeSampledBitmapFromResource(getResources(), getResources().getIdentifier("nns_sans_1", "drawable", getPackageName()), 650, sansHeightOrig[1]));

    }


    /**
     * Drops all bitmaps, resizes the container and aveHeight to the set the toggle selects, then
     * redraws the pages around the last offset from the progress bar. With English heights 493,
     * 477 and 478, the container is 1448 px and aveHeight is 482, so a movepxl of 500 gives cord 1
     * and pages 1 to 3 are drawn.
     */
    private void languageShift() {

        sans_eng_1.setImageDrawable(null);
        sans_eng_2.setImageDrawable(null);
        sans_eng_3.setImageDrawable(null);
        System.gc();
        if (sans_eng_tgl.isChecked()) {

            scroll_rl.getLayoutParams().height = engHeight[1] + engHeight[2] + engHeight[3];
            scroll_rl.invalidate();
            aveHeight = (engHeight[1] + engHeight[2] + engHeight[3]) / 3;
        } else {

            scroll_rl.getLayoutParams().height = sansHeight[1] + sansHeight[2] + sansHeight[3];
            scroll_rl.invalidate();
            aveHeight = (sansHeight[1] + sansHeight[2] + sansHeight[3]) / 3;
        }



        int cord = movepxl / aveHeight;
        clearAllImageViews();
        drawImageView(cord);
        drawImageView(cord + 1);
        drawImageView(cord + 2);
        drawImageView(cord + 3);
        System.gc();
    }

    private void call_playpause(){

        // Before the counter reaches 6 every press increments it, and the first press also
        // requests an ad. Once at 6 it is left there until displayInterstitial resets it.
        if(adCounter != 6) {
            if (adCounter == 0) {
                AdRequest adRequest = new AdRequest.Builder().build();
                interstitial.loadAd(adRequest);

            }
            adCounter++;
        }

        // The toggle's new checked state decides the action: checked starts playback and the
        // progress chain, unchecked pauses.
        if(play_pause.isChecked()) {
            mp.start();
            seekbar.postDelayed(onEverySecond, 1000);
        }
        else{
            mp.pause();
            // The rating dialog is considered only on a pause after at least three starts, and the
            // counter restarts from zero either way.
            if(rateCounter>=3){
                com.rating.dialog.RateDialog.showIfNeeded(this);
                rateCounter=0;
            }
            // While paused, the manual-scroll runnable takes over redrawing from the progress bar
            // chain.
            scroll_rl.postDelayed(updateImageViewForUserScroll, 1000);
            // A pause that brings the counter from 5 to 6 tries the ad here, while a play press
            // that reaches 6 leaves it to a later pause or to onAdLoaded.
            if(adCounter == 6 && !mIsPremium){
                displayInterstitial();
            }

        }
    }

    /**
     * Releases the three bitmaps but sets each view's height to the measured height for the
     * current language, so the container's layout and scroll range stay fixed while pages are
     * missing.
     */
    private void clearAllImageViews(){

        if(sans_eng_tgl.isChecked()){
            sans_eng_1.setImageDrawable(null);
            sans_eng_1.getLayoutParams().height=engHeight[1];
            sans_eng_1.invalidate();
            sans_eng_2.setImageDrawable(null);
            sans_eng_2.getLayoutParams().height=engHeight[2];
            sans_eng_2.invalidate();
            sans_eng_3.setImageDrawable(null);
            sans_eng_3.getLayoutParams().height=engHeight[3];
            sans_eng_3.invalidate();
        }
        else{
            sans_eng_1.setImageDrawable(null);
            sans_eng_1.getLayoutParams().height=sansHeight[1];
            sans_eng_1.invalidate();
            sans_eng_2.setImageDrawable(null);
            sans_eng_2.getLayoutParams().height=sansHeight[2];
            sans_eng_2.invalidate();
            sans_eng_3.setImageDrawable(null);
            sans_eng_3.getLayoutParams().height=sansHeight[3];
            sans_eng_3.invalidate();
        }

    }

    /**
     * Speed progress 0, 1 and 2 show the slow, normal and fast icons, and any other value shows
     * normal.
     */
    private void menuUpdate(int sel) {
        switch (sel) {
            case 0:
                speed_img.setImageResource(R.drawable.slow);
                break;

            case 1:
                speed_img.setImageResource(R.drawable.normal);
                break;

            case 2:
                speed_img.setImageResource(R.drawable.fast);
                break;

            default:
                speed_img.setImageResource(R.drawable.normal);
                break;
        }
    }

    /**
     * Speed progress 0, 1 and 2 select the slow, normal and fast recordings. The new player
     * replaces mp without releasing the old one, so each caller releases the previous player
     * first.
     */
    private void musicIni() {
        String nns_play="";
        if(speed_seekbar.getProgress()==0) {
            nns_play="nns_slow";
        }
        else if(speed_seekbar.getProgress()==1) {
            nns_play="nns_normal";
        }
        else if(speed_seekbar.getProgress()==2) {
            nns_play="nns_fast";
        }
        mp = MediaPlayer.create(this, getResources().getIdentifier(nns_play, "raw", getPackageName()));
        mp.setOnCompletionListener(this);
        // create() returns the player already prepared, so the seek bar range is set here.
        seekbar.setMax(mp.getDuration());

    }

    /**
     * Used by the speed bar. It releases the current player, builds a paused one at the start of
     * the chosen recording, returns the view to the top and restarts manual-scroll tracking.
     */
    public void stopPlayerReInit() {
        mp.stop();
        mp.reset();
        mp.release();
        mp = null;
        play_pause.setChecked(false);
        musicIni();
        scroll_sans.fullScroll(ScrollView.FOCUS_UP);
        scroll_rl.postDelayed(updateImageViewForUserScroll, 1000);
    }

    /**
     * Deletes depth first, because a directory can be removed only once it is empty. The first
     * failing child makes the whole call return false, leaving the remaining entries in place.
     */
    public static boolean deleteDir(File dir) {
        if (dir != null && dir.isDirectory()) {
            String[] children = dir.list();
            for (int i = 0; i < children.length; i++) {
                boolean success = deleteDir(new File(dir, children[i]));
                if (!success) {
                    return false;
                }
            }
        }
        return dir.delete();
    }
    /**
     * Removes the app's cache directory and everything under it, and any exception is swallowed.
     */
    public static void trimCache(Context context) {
        try {
            File dir = context.getCacheDir();
            if (dir != null && dir.isDirectory()) {
                deleteDir(dir);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Acts only when an ad is loaded and a player exists and is paused. Only at counter 6 does it
     * reset the counter and start AdLoadTask, which shows the ad after its five-second wait. An ad
     * that finishes loading at a lower count is left for later.
     */
    public void displayInterstitial() {

        if (interstitial.isLoaded() && mp != null && !mp.isPlaying()) {
            if (adCounter == 6) {
                adCounter = 0;
                new AdLoadTask().execute();
            }
            Log.d("Displaying Interstital", "interstial Shown");
        } else{
            Log.d("Displaying Interstital","interstial but not show");
        }

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Billing results go to mHelper first, and the framework handles only the requests it does
        // not recognise.
        Log.d(TAG, "onActivityResult(" + requestCode + "," + resultCode + "," + data);

        // Pass on the activity result to the helper for handling
        if (!mHelper.handleActivityResult(requestCode, resultCode, data)) {
            // not handled, so handle it ourselves
            super.onActivityResult(requestCode, resultCode, data);
        }
        else {
            Log.d(TAG, "onActivityResult handled by IABUtil.");
        }
    }




    /**
     * The parameter shadows the field, so the finished player is released here and the field is
     * replaced by the paused player that musicIni creates.
     */
    @Override
    public void onCompletion(MediaPlayer mp) {

        mp.stop();
        mp.reset();
        mp.release();
        play_pause.setChecked(false);
        musicIni();
        scroll_sans.fullScroll(ScrollView.FOCUS_UP);
        scroll_rl.postDelayed(updateImageViewForUserScroll, 1000);

    }












    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The title feature is requested right after super.onCreate, before setContentView, since
        // window features must be set before content is added.
        super.onCreate(savedInstanceState);
        super.supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS, WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        System.gc();

        setContentView(R.layout.activity_narayanasuktam);

        interstitial = new InterstitialAd(this);
        interstitial.setAdUnitId("ca-app-pub-0000000000000000/0000000000");

        interstitial.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                Log.d("Interstital inside OnAdLoaded Listener","onAdLoaded");
                displayInterstitial();
            }
        });


        // AppSettings values are copied before setupIabHelper and the floating button listener,
        // both of which receive them.
        TAG= AppSettings.appName;
        SKU_PREMIUM= AppSettings.premiumProduct;
        RC_REQUEST=AppSettings.code;
        setupIabHelper(context, AppSettings.publicKey, AppSettings.salt, AppSettings.appName, AppSettings.premiumProduct);
        mHelper = getIabHelper();
        play_pause =  findViewById(R.id.play_pause);

        seekbar = findViewById(R.id.seekbar);
        speed_seekbar = findViewById(R.id.slow_norm_fast_seekbar);

        scroll_sans =  findViewById(R.id.scroll_sans);
        scroll_rl=findViewById(R.id.scroll_rl);
        stop = findViewById(R.id.stop);

        final FloatingActionButton fab = findViewById(R.id.common_func_fab);
        fab.setBackgroundTintList(ColorStateList.valueOf(Color.parseColor("#55ee61")));


        fab.setOnClickListener(new FabClickListener(this,this,Typeface.createFromAsset(getAssets(),"MTCORSVA.TTF"),
                mHelper, mIsPremium,  TAG, mPurchaseFinishedListener, RC_REQUEST, SKU_PREMIUM, AppSettings.foregroundColor,
                AppSettings.backgroundColor, AppSettings.donationMessage));


        RelativeLayout comFuncHiddenScoringRegControl = findViewById(R.id.comfunc_rl);


        // Each touch on this area flips the floating button between hidden and shown. Returning
        // false leaves the event unconsumed.
        comFuncHiddenScoringRegControl.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if(minMaxFab){
                    fab.hide();
                    minMaxFab=false;
                }
                else{
                    fab.show();
                    minMaxFab=true;
                }
                return false;
            }
        });









        // musicIni reads speed_seekbar and sets the range of seekbar, so both must already be
        // looked up at this point.
        musicIni();

        mp.setOnPreparedListener(this);

        speed_img =  findViewById(R.id.speed_img);

        // image views
        sans_eng_1 = findViewById(R.id.sans_eng1);
        sans_eng_2 = findViewById(R.id.sans_eng2);
        sans_eng_3 = findViewById(R.id.sans_eng3);

        // Measuring needs laid-out views, so initAllImageViewHeight runs on the first global
        // layout and the listener then removes itself to avoid re-measuring on later layouts.
        sans_eng_1.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    @SuppressLint("NewApi")
                    @Override
                    public void onGlobalLayout() {

                        Log.i("inside global layout listener","one");
                        initAllImageViewHeight();


                        // removeOnGlobalLayoutListener exists only from API 16, and older releases
                        // use the earlier method name.
                        if (Build.VERSION.SDK_INT >= 16)
                            sans_eng_1
                                    .getViewTreeObserver()
                                    .removeOnGlobalLayoutListener(this);
                        else
                            sans_eng_1
                                    .getViewTreeObserver()
                                    .removeGlobalOnLayoutListener(this);
                    }
                });



        // Both branches give 220 dp in pixels, the margin kept above the current position. At
        // density 2 that is 440 px. The long cast keeps container height times milliseconds from
        // overflowing an int on long recordings. With a 2332 px container and progress 30000 of
        // 120000 ms, movepxl is 583 - 440 = 143.
        seekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                System.gc();
                float scale;

                scale = getResources().getDisplayMetrics().density;
                int adjust_px;
                if(sans_eng_tgl.isChecked()) {
                    adjust_px = (int)((scale * 160)*1.375);
                }
                else{
                    adjust_px = (int)((scale * 160)*1.375);
                }

                // Only user drags seek the player, and the following block rescrolls from the
                // player's actual position whenever it is playing.
                if(fromUser){
                    mp.seekTo(progress);
                    movepxl = (int)((long)scroll_rl.getHeight()*progress/mp.getDuration());
                    movepxl = movepxl - adjust_px;
                    scroll_sans.scrollTo(0, movepxl);
                }

                if(mp!=null && mp.isPlaying()){
                    movepxl = (int)((long)scroll_rl.getHeight()*mp.getCurrentPosition()/mp.getDuration());
                    movepxl = movepxl - adjust_px;
                    scroll_sans.scrollTo(0, movepxl);
                }


                // Dividing by the average image height gives the 0-based index of the top image,
                // while drawImageView numbers images 1 to 3 and skips any other value, so cord + 1
                // to cord + 3 cover the images in view. With aveHeight 777 and movepxl 900, cord
                // is 1 and images 2 and 3 are drawn.
                int cord = movepxl/ aveHeight;

                System.gc();

                // Pages are redrawn only when the page index changes, not on every tick. Near the
                // start, movepxl may be negative, and since Java division truncates toward zero,
                // cord is 0 and pages 1 to 3 are drawn.
                if(preResult !=cord) {
                    preResult = cord;
                    Log.i("nns", "view " + cord + " current pxl -200 " + movepxl);
                    clearAllImageViews();
                    drawImageView(cord);
                    drawImageView(cord + 1);
                    drawImageView(cord + 2);
                    drawImageView(cord + 3);
                }

                System.gc();

            }
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }

        });



        speed_seekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                menuUpdate(progress);
                // A new player is created for the chosen speed; musicIni sets the seek bar range to
                // its length.
                stopPlayerReInit();
                System.gc();
                // Same counting as play/pause and stop, except that reaching 6 tries the ad
                // straight away whatever the playback state; displayInterstitial still requires a
                // paused player.
                if(adCounter != 6){
                    if(adCounter == 0){

                        AdRequest adRequest= new AdRequest.Builder().build();
                        interstitial.loadAd(adRequest);

                    }

                    adCounter++;
                    if(adCounter == 6) {
                        if(!mIsPremium)
                            displayInterstitial();
                    }
                }

            }
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });



        play_pause.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                call_playpause();
            }
        });

        stop.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Same steps as stopPlayerReInit, followed by the shared ad counting.
                mp.stop();
                mp.reset();
                mp.release();
                mp = null;
                play_pause.setChecked(false);
                musicIni();
                scroll_sans.fullScroll(ScrollView.FOCUS_UP);
                scroll_rl.postDelayed(updateImageViewForUserScroll, 1000);
                if(adCounter != 6){
                    if(adCounter == 0){

                        AdRequest adRequest= new AdRequest.Builder().build();
                        interstitial.loadAd(adRequest);
                    }
                    adCounter++;
                    if(adCounter == 6) {
                        if(!mIsPremium)
                            displayInterstitial();
                    }
                }
            }
        });


        sans_eng_tgl = findViewById(R.id.eng_sans_tgl);
        // languageShift reads the toggle's new checked state to choose the image set.
        sans_eng_tgl.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                languageShift();
            }
        });

        outOfOnCreateBool = true;

        Log.i("OnCreate exited","one");

        // These preset sizes apply before the first layout, so the global layout listener measures
        // pages against them.
        sans_eng_1.getLayoutParams().width=650;
        sans_eng_1.getLayoutParams().height=sansHeightOrig[1];
        sans_eng_2.getLayoutParams().width=650;
        sans_eng_2.getLayoutParams().height=sansHeightOrig[2];
        sans_eng_3.getLayoutParams().width=650;
        sans_eng_3.getLayoutParams().height=sansHeightOrig[3];

    }

    @Override
    protected void onDestroy() {
        Log.d(TAG, "Destroying helper.");
        // The billing helper is disposed and cleared before the cache is trimmed. The process is
        // then killed after super.onDestroy.
        if(mHelper!=null) {
            try {
                mHelper.dispose();
            } catch (IabHelper.IabException e) {
                e.printStackTrace();
            }
        }
        mHelper=null;


        try {
            trimCache(this);
        } catch (Exception e) {
            e.printStackTrace();
        }

        super.onDestroy();
        android.os.Process.killProcess(android.os.Process.myPid());
    }

    @Override
    protected void onResume() {

        // The player from onCreate, or none after onPause released it, is replaced by a new one,
        // and the toggle is reset to match its paused state.
        play_pause.setChecked(false);
        if (mp != null) {
            mp.release();
        }
        musicIni();
        languageShift();languageShift();
        // The new player is paused, so the manual-scroll runnable will act on its next pass.
        scroll_rl.postDelayed(updateImageViewForUserScroll, 1000);

        super.onResume();
    }

    @Override
    protected void onPause() {
        Log.d(TAG, "inside onPause");
        System.gc();
        // Releasing and nulling the player makes both runnables stop reposting, and clearing the
        // images frees the page bitmaps while the activity is hidden.
        mp.stop();
        mp.reset();
        mp.release();
        mp = null;
        clearAllImageViews();
        super.onPause();
    }

    /**
     * Sets the bar's range from the prepared player and starts both the progress chain and the
     * manual-scroll chain.
     */
    @Override
    public void onPrepared(MediaPlayer player) {

        seekbar.setMax(player.getDuration());
        seekbar.postDelayed(onEverySecond, 1000);
        scroll_rl.postDelayed(updateImageViewForUserScroll, 1000);

    }

}
