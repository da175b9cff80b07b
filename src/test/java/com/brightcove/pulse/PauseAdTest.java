/*
 * Checks the pause ad: which pauses bring it up, how its image load shows, and what its play and
 * learn-more controls do. It also covers a repeat pause, a hide during loading, a release, remote
 * keys and an unusable image. Image loads run through AsyncTask, whose executor is replaced so
 * each load waits in mImageLoads until loadImages runs it. This lets tests see the loading state,
 * and the executor is reset after each test.
 */
package com.brightcove.pulse;

import static com.brightcove.pulse.PulseTestPlayer.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.view.KeyEvent;
import android.view.View;

import androidx.annotation.NonNull;

import com.brightcove.player.mediacontroller.MediaControllerConfig;
import com.brightcove.player.mediacontroller.buttons.PlayButtonController;
import com.ooyala.pulse.PulsePauseAd;
import com.ooyala.pulse.PulseSession;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PauseAdTest {

    /**
     * Image loads queued by the replaced AsyncTask executor, run only by loadImages.
     */
    private final List<Runnable> mImageLoads = new ArrayList<>();

    private PulseTestPlayer mPlayer;

    private PulsePauseAd mPauseAd;

    /**
     * Starts a session that has only the pause ad, lets the held play through, and marks content
     * as playing.
     */
    private void playContent(URL clickThrough) throws IOException {
        newPlayer(clickThrough).start();
        idle();
        mPlayer.emit("didPlay");
    }

    private PulseTestPlayer newPlayer(URL clickThrough) throws IOException {
        // An 8×8 PNG in a temp file gives the pause ad a real image behind a file URL.
        File image = File.createTempFile("pause-ad", ".png");
        try (FileOutputStream out = new FileOutputStream(image)) {
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        mPauseAd = new PulsePauseAd(image.toURI().toURL(), clickThrough);
        mPlayer = new PulseTestPlayer(new PulseSession(mPauseAd), "play", "pulsePauseAdDisplayed",
                "pulsePauseAdDismissed");
        // Replaced for each new player, so no image load runs until loadImages.
        ShadowPausedAsyncTask.overrideExecutor(mImageLoads::add);
        return mPlayer;
    }

    private void pauseWithPlayButton() {
        // The play button as event source marks the pause as the viewer's; the player then
        // confirms it with didPause.
        mPlayer.emit("pause", "eventSource", new PlayButtonController());
        mPlayer.emit("didPause");
        idle();
    }

    /**
     * Runs the queued loads, then idles so their results posted to the main looper are applied.
     */
    private void loadImages() {
        mImageLoads.forEach(Runnable::run);
        mImageLoads.clear();
        idle();
    }

    private int visibility(int id) {
        return mPlayer.videoView.findViewById(id).getVisibility();
    }

    @After
    public void restoreExecutor() {
        ShadowPausedAsyncTask.reset();
    }

    @Test
    public void aPauseByTheViewerShowsThePauseAdWhoseControlsPlayAndLearnMore() throws IOException {
        playContent(new URL("https://ads.test/landing"));
        // Registered after playback starts; checks that the displayed event carries the same pause
        // ad.
        mPlayer.emitter.on("pulsePauseAdDisplayed", event ->
                assertSame(mPauseAd, event.properties.get(PulseEvent.PULSE_PAUSE_AD)));
        pauseWithPlayButton();
        // The image load is queued but not run, so the indicator stays up.
        assertEquals(View.VISIBLE, visibility(R.id.pause_ad_loading_indicator));
        loadImages();
        assertEquals(View.INVISIBLE, visibility(R.id.pause_ad_loading_indicator));
        assertEquals(View.VISIBLE, visibility(R.id.pause_ad_content));
        // Learn more shows only because a click-through URL was given.
        assertEquals(View.VISIBLE, visibility(R.id.pause_ad_learn_more));

        // The click opens the click-through URL with ACTION_VIEW.
        mPlayer.videoView.findViewById(R.id.pause_ad_learn_more).performClick();
        Intent intent = shadowOf(mPlayer.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("https://ads.test/landing", intent.getDataString());
        // With no app to open the link, the click is logged and not reported.
        shadowOf(mPlayer.activity.getApplication()).checkActivities(true);
        mPlayer.videoView.findViewById(R.id.pause_ad_learn_more).performClick();
        // The play control hides the whole pause ad, reports adClosed and emits play.
        mPlayer.videoView.findViewById(R.id.pause_ad_play).performClick();
        assertEquals(View.INVISIBLE, visibility(R.id.container_pause_ad));
        assertEquals(List.of("play", "pulsePauseAdDisplayed", "pulsePauseAdDismissed", "play"), mPlayer.events);
        assertEquals(List.of("startSession", "contentStarted", "contentPaused", "pauseAd adDisplayed",
                "pauseAd adClickThroughTriggered", "pauseAd adClosed"), mPlayer.tracking());
    }

    @Test
    public void aPauseNotMadeByTheViewerShowsNoPauseAdAndPlayStillResumes() throws IOException {
        playContent(null);
        // With no event source the pause is not the viewer's, so no pause ad is shown and the
        // later play goes through.
        mPlayer.emit("pause");
        mPlayer.emit("didPause");
        idle();
        mPlayer.emit("play");
        assertEquals(View.INVISIBLE, visibility(R.id.container_pause_ad));
        assertEquals(List.of("play", "play"), mPlayer.events);
    }

    @Test
    public void theSameImageIsNotLoadedAgainAndLearnMoreNeedsAClickThrough() throws IOException {
        playContent(null);
        pauseWithPlayButton();
        loadImages();
        assertEquals(View.INVISIBLE, visibility(R.id.pause_ad_learn_more));
        // Play dismisses the pause ad; content plays and is then paused again the same way.
        mPlayer.videoView.findViewById(R.id.pause_ad_play).performClick();
        mPlayer.emit("didPlay");
        pauseWithPlayButton();
        // The image loaded the first time is reused: no load is queued, and the content is visible
        // at once.
        assertEquals(List.of(), mImageLoads);
        assertEquals(View.VISIBLE, visibility(R.id.pause_ad_content));
        assertEquals(List.of("play", "pulsePauseAdDisplayed", "pulsePauseAdDismissed", "play",
                "pulsePauseAdDisplayed"), mPlayer.events);
    }

    @Test
    public void aPauseAdHiddenWhileItsImageLoadsIsLoadedAgainAndNotShownByALaterStill() throws IOException {
        // The handler is driven directly on a fresh player's video view, without the component;
        // its listener does nothing.
        PauseAdHandler handler = PauseAdHandler.create(newPlayer(null).videoView, new PauseAdHandler.Listener() {
            @Override
            public void onPauseAdDisplayed(@NonNull PulsePauseAd pulsePauseAd) {
            }

            @Override
            public void onPauseAdClosed(@NonNull PulsePauseAd pulsePauseAd) {
            }

            @Override
            public void onPauseAdError(@NonNull PulsePauseAd pulsePauseAd) {
            }
        });
        handler.showPauseAd(mPauseAd);
        // Hidden while the image is still loading: a dismissed event is emitted, with no displayed
        // event before it.
        handler.hidePauseAd();
        // A new video still after the hide does not bring the pause ad back.
        mPlayer.emit("didSetVideoStill");
        assertEquals(List.of("pulsePauseAdDismissed"), mPlayer.events);
        // Drops the first, stale load, so the second show has to queue its own load because
        // nothing was loaded.
        mImageLoads.clear();
        handler.showPauseAd(mPauseAd);
        assertEquals(View.VISIBLE, visibility(R.id.pause_ad_loading_indicator));
        loadImages();
        assertEquals(View.VISIBLE, visibility(R.id.pause_ad_content));
        assertEquals(List.of("pulsePauseAdDismissed", "pulsePauseAdDisplayed"), mPlayer.events);
    }

    @Test
    public void aReleaseWhileThePauseAdLoadsLeavesTheKeysToThePlayer() throws IOException {
        playContent(null);
        pauseWithPlayButton();
        mPlayer.emitter.on("setMediaControllerConfig", event -> mPlayer.events.add("setMediaControllerConfig"));
        // Released while the image still loads. When the load completes afterwards, no pause ad
        // event and no media controller config follow.
        mPlayer.component.release();
        loadImages();
        assertEquals(List.of("play"), mPlayer.events);
    }

    @Test
    public void remoteKeysPressPlayAndSeekKeysAreSwallowed() throws IOException {
        playContent(null);
        // Keeps the media controller config the plug-in sends when the pause ad shows.
        MediaControllerConfig[] config = new MediaControllerConfig[1];
        mPlayer.emitter.on("setMediaControllerConfig", event ->
                config[0] = (MediaControllerConfig) event.properties.get("mediaControllerConfig"));
        pauseWithPlayButton();
        loadImages();
        // Left, up, rewind and fast forward are consumed while the pause ad shows; back is not.
        for (int key : new int[]{KeyEvent.KEYCODE_DPAD_LEFT, KeyEvent.KEYCODE_DPAD_UP,
                KeyEvent.KEYCODE_MEDIA_REWIND, KeyEvent.KEYCODE_MEDIA_FAST_FORWARD}) {
            assertTrue(config[0].getMediaControllerKeyDispatcher().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, key)));
        }
        assertFalse(config[0].getMediaControllerKeyDispatcher().dispatchKeyEvent(
                new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK)));
        // Center presses play, so dismissed comes just before the final event.
        config[0].getMediaControllerKeyDispatcher().dispatchKeyEvent(
                new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_CENTER));
        assertEquals("pulsePauseAdDismissed", mPlayer.events.get(mPlayer.events.size() - 2));
    }

    @Test
    public void anImageUrlThatCannotBeUsedReportsAFailureEachTime() throws IOException {
        // An image URL with a space in its path, which the load cannot use.
        mPauseAd = new PulsePauseAd(new URL("https://ads.test/pause ad.png"), null);
        mPlayer = new PulseTestPlayer(new PulseSession(mPauseAd), "pulsePauseAdDisplayed").start();
        idle();
        // Two pauses: each one tries the image again and reports its own failure, and no pause ad
        // is ever displayed.
        for (int pause = 0; pause < 2; pause++) {
            mPlayer.emit("didPlay");
            pauseWithPlayButton();
        }
        assertEquals(List.of(), mPlayer.events);
        assertEquals(2, Collections.frequency(mPlayer.tracking(), "pauseAd adFailed NO_SUPPORTED_MEDIA_FILE"));
    }
}
