/*
 * Robolectric tests that drive NarayanasuktamActivity as a user does. launch registers durations
 * for the three recordings, captures every MediaPlayer the app creates and starts the activity
 * from its launcher intent. idle and settle move the paused main looper on and redraw the screen,
 * so drawing-driven work runs. click, drag, touch and tap act on views and dialogs, and each job
 * test checks one behaviour through the fields launch fills. Ads never reach a server:
 * ShadowInterstitialAd loads at once and counts shows.
 */
package droidapp.venkat.Narayanasuktam;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.os.Looper;
import android.os.SystemClock;
import android.support.design.widget.FloatingActionButton;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;

/** The jobs of the app, run from its launcher entry on a 720 x 1280 px phone (360 x 640 dp, xhdpi). */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi", shadows = NarayanasuktamActivityTest.ShadowInterstitialAd.class,
        instrumentedPackages = "com.google.android.gms.ads")
public class NarayanasuktamActivityTest {
    /** The ad server's part, which no test reaches: a request loads an ad at once, and showing it uses it up. */
    @Implements(InterstitialAd.class)
    public static class ShadowInterstitialAd {
        /**
         * The ad this shadow stands behind, used to reach the listener the app set on it.
         */
        @RealObject private InterstitialAd ad;
        private boolean loaded;
        private int shown;

        @Implementation
        protected void loadAd(AdRequest request) {
            loaded = true;
            // onAdLoaded runs synchronously inside loadAd, before loadAd returns; an ad with no
            // listener set would throw NullPointerException here.
            ad.getAdListener().onAdLoaded();
        }

        @Implementation
        protected boolean isLoaded() {
            return loaded;
        }

        @Implementation
        protected void show() {
            // Only a show of a loaded ad counts, and showing clears loaded, so a second show
            // without a new load adds nothing; job12 reads shown directly.
            shown += loaded ? 1 : 0;
            loaded = false;
        }
    }

    /**
     * Recording lengths in milliseconds; NORMAL also scales scrollFor.
     */
    private static final int SLOW = 90_000, NORMAL = 60_000, FAST = 40_000;
    private static final int[] PAGES = {R.id.sans_eng1, R.id.sans_eng2, R.id.sans_eng3};

    private ActivityController<NarayanasuktamActivity> controller;
    private NarayanasuktamActivity activity;
    private MediaPlayer player; // the newest player the app made
    private ScrollView scroll;
    private SeekBar progress;

    @Before
    public void launch() {
        // Frame callbacks then wait on the looper clock, so only idle moves frames forward.
        ShadowChoreographer.setPaused(true);
        // Robolectric's MediaPlayer.create names a raw resource by this android.resource URI, so
        // these keys match the players the app makes from R.raw.
        String raw = "android.resource://" + RuntimeEnvironment.getApplication().getPackageName() + "/";
        // MediaInfo(duration, 0) gives each recording its length and no preparation delay, so
        // preparing completes at once.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(raw + R.raw.nns_slow), new ShadowMediaPlayer.MediaInfo(SLOW, 0));
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(raw + R.raw.nns_normal), new ShadowMediaPlayer.MediaInfo(NORMAL, 0));
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(raw + R.raw.nns_fast), new ShadowMediaPlayer.MediaInfo(FAST, 0));
        // Each new player overwrites the field, so after stop, completion or resume, player is the
        // rebuilt one, and tests compare it with an earlier reference.
        ShadowMediaPlayer.setCreateListener((created, shadow) -> player = created);
        Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        // Fails early if the launcher entry names a different activity.
        assertEquals(NarayanasuktamActivity.class.getName(), launcher.getComponent().getClassName());
        // setup runs create, start, postCreate, resume and visible in order.
        controller = Robolectric.buildActivity(NarayanasuktamActivity.class, launcher).setup();
        activity = controller.get();
        scroll = activity.findViewById(R.id.scroll_sans);
        progress = activity.findViewById(R.id.seekbar);
        idle(20);
    }

    /** Lets time pass, then draws the screen, as a device does between frames. */
    private void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        View screen = activity.getWindow().getDecorView();
        // The bitmap is sized from the decor view, which must already be laid out with a nonzero
        // size, or createBitmap throws IllegalArgumentException.
        screen.draw(new Canvas(Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888)));
    }

    private void settle() {
        // Ten steps of 50 ms, 500 ms in all, with a draw after each, so work that one frame posts
        // for the next still runs.
        for (int i = 0; i < 10; i++) {
            idle(50);
        }
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        idle(20);
    }

    /** The height of the text image a page shows, or 0 when it is blank. */
    private int page(int id) {
        ImageView view = activity.findViewById(id);
        // Any drawable that is set must be a BitmapDrawable, or the cast throws
        // ClassCastException.
        return view.getDrawable() == null ? 0 : ((BitmapDrawable) view.getDrawable()).getBitmap().getHeight();
    }

    private void assertPagesInViewDrawn() {
        for (int id : PAGES) {
            View view = activity.findViewById(id);
            // A page counts as in view when any part of it overlaps the window from scrollY to
            // scrollY plus the scroll view's height; pages wholly outside are not checked.
            if (view.getBottom() > scroll.getScrollY() && view.getTop() < scroll.getScrollY() + scroll.getHeight()) {
                assertTrue("page in view is blank", page(id) > 0);
            }
        }
    }

    /** Where the text follows a place in the recording: the seek bar listener's offset is 440 px at xhdpi. */
    private int scrollFor(int position) {
        // Scales position linearly over NORMAL, so it only matches the normal recording. Example:
        // container 2332 px at position 30000 gives 2332 * 30000 / 60000 = 1166, minus 440 = 726.
        // The long cast keeps the product from overflowing for tall containers.
        return (int) ((long) activity.findViewById(R.id.scroll_rl).getHeight() * position / NORMAL) - 440;
    }

    private void drag(SeekBar bar, float fraction) {
        // fraction 0 is the left end of the track and 1 the right end, inside the padding; 0.5 is
        // the middle of the track.
        float x = bar.getPaddingLeft() + fraction * (bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight());
        long now = SystemClock.uptimeMillis();
        // A down and an up at the same spot, with no move between them, make the bar jump to that
        // spot, as a tap does.
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, bar.getHeight() / 2f, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, bar.getHeight() / 2f, 0));
        idle(20);
    }

    /**
     * Runs on a smaller mdpi screen, 320 x 470 px, so the pages are drawn scaled down.
     */
    @Test
    @Config(qualifiers = "w320dp-h470dp-mdpi")
    public void job1_launchShowsTheFirstSanskritPageAndMeasuresThePages() {
        int flags = activity.getWindow().getAttributes().flags;
        assertTrue((flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
        assertTrue((flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        // page reads the image's own height, so 754 holds whatever size the view is.
        assertEquals(754, page(R.id.sans_eng1));
        for (int id : new int[]{R.id.play_pause, R.id.stop, R.id.seekbar, R.id.speed_img, R.id.eng_sans_tgl, R.id.common_func_fab}) {
            assertTrue(activity.findViewById(id).isShown());
        }
        // The speed bar starts at 1, normal, which matches the normal recording and a seek maximum
        // of NORMAL.
        assertEquals(1, ((SeekBar) activity.findViewById(R.id.slow_norm_fast_seekbar)).getProgress());
        assertEquals(R.drawable.normal, shadowOf(((ImageView) activity.findViewById(R.id.speed_img)).getDrawable()).getCreatedFromResId());
        assertEquals(R.raw.nns_normal, shadowOf(player).getSourceResId());
        assertEquals(NORMAL, progress.getMax());
        // On this 320 px screen the 650 px pages are drawn scaled down: the measured heights size the container.
        idle(1100);
        settle();
        int sum = 0;
        for (int id : PAGES) {
            View view = activity.findViewById(id);
            // Each view is as tall as its image scaled by width over 650. Example: a 754 px image
            // in a 320 px wide view gives 754 * 320 / 650 = 371. A tolerance of 1 px covers
            // rounding.
            assertEquals(Math.round(page(id) * view.getWidth() / 650f), view.getHeight(), 1);
            sum += view.getHeight();
        }
        assertEquals(sum, activity.findViewById(R.id.scroll_rl).getHeight());
    }

    @Test
    public void job2_playFollowsTheRecordingAndPauseHoldsIt() {
        idle(1100);
        click(R.id.play_pause);
        assertTrue(player.isPlaying());
        idle(30_000);
        // Seek progress is the player position in milliseconds, so the two must agree exactly
        // after 30 s of playback.
        assertEquals(player.getCurrentPosition(), progress.getProgress());
        assertEquals(scrollFor(player.getCurrentPosition()), scroll.getScrollY());
        assertPagesInViewDrawn();
        click(R.id.play_pause);
        int position = player.getCurrentPosition();
        idle(3000);
        assertFalse(player.isPlaying());
        // An unchanged position after 3 s shows that pause holds the player in place.
        assertEquals(position, player.getCurrentPosition());
    }

    @Test
    public void job3_stopRebuildsThePlayerAndGoesBackToTheTop() {
        click(R.id.play_pause);
        idle(30_000);
        MediaPlayer playing = player;
        click(R.id.stop);
        settle();
        // Stop builds a new player instead of rewinding the old one, so the captured reference
        // must differ.
        assertNotSame(playing, player);
        assertEquals(R.raw.nns_normal, shadowOf(player).getSourceResId());
        assertFalse(player.isPlaying());
        assertFalse(((ToggleButton) activity.findViewById(R.id.play_pause)).isChecked());
        assertEquals(0, scroll.getScrollY());
    }

    @Test
    public void job4_seekMovesPlayerAndTextAndDrawsThePagesInView() {
        idle(1100);
        drag(progress, 0.5f);
        idle(100);
        assertEquals(progress.getProgress(), player.getCurrentPosition());
        // Half of NORMAL is 30000; the tolerance of NORMAL / 50 = 1200 ms allows for where the tap
        // lands on the track.
        assertEquals(NORMAL / 2, progress.getProgress(), NORMAL / 50);
        assertEquals(scrollFor(progress.getProgress()), scroll.getScrollY());
        assertPagesInViewDrawn();
    }

    @Test
    public void job5_speedBarLoadsTheMatchingRecording() {
        SeekBar speed = activity.findViewById(R.id.slow_norm_fast_seekbar);
        ImageView icon = activity.findViewById(R.id.speed_img);
        // Each row holds the speed position, the icon, the recording and the expected seek
        // maximum; the last row returns to normal.
        int[][] cases = {{0, R.drawable.slow, R.raw.nns_slow, SLOW}, {2, R.drawable.fast, R.raw.nns_fast, FAST}, {1, R.drawable.normal, R.raw.nns_normal, NORMAL}};
        for (int[] c : cases) {
            speed.setProgress(c[0]);
            idle(20);
            assertEquals(c[1], shadowOf(icon.getDrawable()).getCreatedFromResId());
            assertEquals(c[2], shadowOf(player).getSourceResId());
            assertEquals(c[3], progress.getMax());
        }
    }

    @Test
    public void job6_languageToggleSwitchesPagesAndHeights() {
        idle(1100);
        drag(progress, 0.5f);
        // Heights of the three English page images, which sum to 1448.
        int[] english = {493, 477, 478};
        click(R.id.eng_sans_tgl);
        settle();
        for (int i = 0; i < 3; i++) {
            assertEquals(english[i], page(PAGES[i]));
        }
        assertEquals(493 + 477 + 478, activity.findViewById(R.id.scroll_rl).getHeight());
        click(R.id.eng_sans_tgl);
        settle();
        assertEquals(809, page(R.id.sans_eng2));
        // The Sanskrit images again: 754 + 809 + 769 = 2332.
        assertEquals(754 + 809 + 769, activity.findViewById(R.id.scroll_rl).getHeight());
    }

    @Test
    public void job7_handScrollAfterLeavingAndComingBackDrawsThePagesInView() {
        idle(1100);
        // Near the end, so the first page is far out of view before the app is left.
        drag(progress, 0.95f);
        idle(1100);
        controller.pause();
        idle(1100);
        controller.resume();
        idle(20);
        // Right after coming back, the first page is blank; scrolling to the top by hand must draw
        // it again.
        assertEquals(0, page(R.id.sans_eng1));
        scroll.scrollTo(0, 0);
        idle(1100);
        assertPagesInViewDrawn();
    }

    @Test
    public void job8_endOfRecordingRebuildsThePlayerAtTheTop() {
        click(R.id.play_pause);
        MediaPlayer playing = player;
        // One second past the recording's end, so completion has fired.
        idle(NORMAL + 1000);
        settle();
        assertNotSame(playing, player);
        assertFalse(player.isPlaying());
        assertFalse(((ToggleButton) activity.findViewById(R.id.play_pause)).isChecked());
        assertEquals(0, scroll.getScrollY());
    }

    @Test
    public void job9_leavingReleasesThePlayerAndComingBackRebuildsIt() {
        MediaPlayer before = player;
        controller.pause();
        // END is the shadow's state after release.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(before).getState());
        // Leaving also blanks the first page.
        assertEquals(0, page(R.id.sans_eng1));
        controller.resume();
        idle(20);
        assertNotSame(before, player);
        // The rebuilt player is PREPARED but not started, so playback does not resume on its own.
        assertEquals(ShadowMediaPlayer.State.PREPARED, shadowOf(player).getState());
        assertEquals(754, page(R.id.sans_eng1));
    }

    private void touch(View view) {
        long now = SystemClock.uptimeMillis();
        // Sends only a down event at (10, 10); each call is expected to toggle the button's
        // visibility.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
        settle();
    }

    private void tap(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        idle(20);
    }

    @Test
    public void job10_fabOpensCommonFunctionsAndTheHiddenRegionHidesAndShowsIt() {
        click(R.id.common_func_fab);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        // The dialog's custom view is the TextView that FabClickListener builds.
        TextView message = (TextView) shadowOf(dialog).getView();
        assertEquals(AppSettings.donationMessage, message.getText().toString());
        assertEquals(Color.parseColor(AppSettings.foregroundColor), message.getCurrentTextColor());
        // Shown because no premium is owned at launch.
        assertTrue(dialog.getButton(AlertDialog.BUTTON_POSITIVE).isShown());
        dialog.dismiss();
        FloatingActionButton fab = activity.findViewById(R.id.common_func_fab);
        View region = activity.findViewById(R.id.comfunc_rl);
        touch(region);
        assertFalse(fab.isShown());
        touch(region);
        assertTrue(fab.isShown());
    }

    private void buyPremium() {
        click(R.id.common_func_fab);
        tap(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE);
        // The purchase is a startActivityForResult that Robolectric records instead of launching.
        ShadowActivity.IntentForResult purchase = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(AppSettings.code, purchase.requestCode);
        assertEquals(AppSettings.premiumProduct, purchase.intent.getStringExtra("sku"));
        // Feeding the result back lets the activity's result handling run; whether the purchase
        // succeeds depends on the granted flag, not on RESULT_OK.
        shadowOf(activity).receiveResult(purchase.intent, Activity.RESULT_OK, null);
        idle(20);
    }

    @Test
    public void job11_purchaseAnswersUnpaidUntilTheStoreGrantsPremiumWhichStopsTheAds() {
        buyPremium();
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Purchase not completed"));
        // The grant is kept in preferences, so it holds for the second purchase and for the next
        // launch.
        activity.getIabHelper().grant(AppSettings.premiumProduct);
        buyPremium();
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Thank you"));
        // Six clicks end on a pause at the sixth action, where job12 shows the ad comes for a user
        // without premium.
        for (int i = 0; i < 6; i++) {
            click(R.id.play_pause);
        }
        assertFalse(ShadowToast.showedToast("Please wait. Ad loading ..."));
        // At the next launch the helper says premium is owned, and the dialog no longer offers it.
        launch();
        click(R.id.common_func_fab);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertFalse(dialog.getButton(AlertDialog.BUTTON_POSITIVE).isShown());
        assertTrue(((TextView) shadowOf(dialog).getView()).getText().toString().endsWith("Premium is already yours: thank you!"));
    }

    @Test
    public void job12_adShowsAtTheFirstPauseFromTheSixthActionOn() throws Exception {
        // Stop counts as the first action, so the five clicks after it make six actions, the last
        // one starting playback.
        click(R.id.stop);
        for (int i = 0; i < 5; i++) {
            click(R.id.play_pause);
        }
        // The sixth action started playback: no ad until the next pause.
        assertFalse(ShadowToast.showedToast("Please wait. Ad loading ..."));
        click(R.id.play_pause);
        assertTrue(ShadowToast.showedToast("Please wait. Ad loading ..."));
        Dialog loading = ShadowDialog.getLatestDialog();
        // LoadingDialog is a nested class of the activity, shown while the ad loads.
        assertTrue(loading instanceof NarayanasuktamActivity.LoadingDialog && loading.isShowing());
        // AdLoadTask's five-second wait runs on a real thread.
        idle(4900);
        assertTrue(loading.isShowing());
        // Real sleeps, because the wait runs on a real thread; up to 200 rounds, about 10 s of
        // wall time, while idle lets posted results reach the main thread.
        for (int i = 0; i < 200 && loading.isShowing(); i++) {
            Thread.sleep(50);
            idle(100);
        }
        assertFalse(loading.isShowing());
        // Reads the private field interstitial by reflection, so renaming that field breaks this
        // test.
        Field field = NarayanasuktamActivity.class.getDeclaredField("interstitial");
        field.setAccessible(true);
        InterstitialAd ad = (InterstitialAd) field.get(activity);
        // Exactly one ad was shown.
        assertEquals(1, ((ShadowInterstitialAd) Shadow.extract(ad)).shown);
        // An ad that finishes loading after the user has left, with the player released, is not shown.
        controller.pause();
        // Triggers onAdLoaded at once through the shadow; the same loading dialog still being the
        // latest shows that nothing new was shown.
        ad.loadAd(new AdRequest.Builder().build());
        assertSame(loading, ShadowDialog.getLatestDialog());
    }

    /** Starts the app again the given number of times, then plays and pauses; returns the newest dialog. */
    private AlertDialog pauseAfterStarts(int starts) {
        for (int i = 0; i < starts; i++) {
            // Each cycle passes through onStart again, counting as one more start of the app.
            controller.pause().stop().start().resume();
        }
        click(R.id.play_pause);
        click(R.id.play_pause);
        // If no new alert dialog was shown, this returns the previous one, which job13 relies on
        // with assertSame.
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void job13_ratePromptAfterThreeStartsOpensTheStorePage() {
        // Launch plus two restarts makes three starts, equal to LAUNCHES_UNTIL_PROMPT.
        tap(pauseAfterStarts(2), AlertDialog.BUTTON_POSITIVE);
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=droidapp.venkat.Narayanasuktam", store.getDataString());
    }

    @Test
    public void job13_laterAsksAgainAfterThreeStartsAndNoThanksNeverAgain() {
        AlertDialog first = pauseAfterStarts(2);
        // Later sets the count back to 0, so three more starts are needed before the next prompt.
        tap(first, AlertDialog.BUTTON_NEUTRAL);
        AlertDialog second = pauseAfterStarts(3);
        assertNotSame(first, second);
        tap(second, AlertDialog.BUTTON_NEGATIVE);
        // After No thanks, no prompt appears, so the latest dialog is still the second one.
        assertSame(second, pauseAfterStarts(3));
    }

    @Test
    public void job14_closeEmptiesTheCacheFolderAndEndsTheProcess() throws Exception {
        File cached = new File(activity.getCacheDir(), "pages/page.png");
        // Both the folder and the file must be created, or the test fails before anything is
        // closed.
        assertTrue(cached.getParentFile().mkdirs() && cached.createNewFile());
        // Destroying must delete the whole pages folder, file included, and then kill the process.
        controller.pause().stop().destroy();
        assertFalse(cached.getParentFile().exists());
        assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
    }
}
