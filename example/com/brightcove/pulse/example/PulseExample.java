/*
 * Drives the plug-in through one whole playback under Robolectric, with this class acting as both
 * the app and the player. The run method wires the component to a video view and hands it a
 * prepared session through the listener. It then steps a simulated clock one second at a time.
 * Emitter listeners keep three flags that the loop reads to decide whether content advances,
 * finishes or waits. Helpers print the ad overlay and the pause ad on each step, and the session's
 * tracking calls at the end.
 */
package com.brightcove.pulse.example;

import android.app.Activity;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.TextView;

import com.brightcove.player.event.EventEmitter;
import com.brightcove.player.mediacontroller.buttons.PlayButtonController;
import com.brightcove.player.model.Video;
import com.brightcove.player.view.BaseVideoView;
import com.brightcove.pulse.PulseComponent;
import com.brightcove.pulse.R;
import com.ooyala.pulse.ContentMetadata;
import com.ooyala.pulse.PulseAdBreak;
import com.ooyala.pulse.PulsePauseAd;
import com.ooyala.pulse.PulseSession;
import com.ooyala.pulse.PulseVideoAd;
import com.ooyala.pulse.RequestSettings;
import com.ooyala.pulse.RequestSettings.AdBreakType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URI;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * Starts the plug-in as an app does and plays the player's part around it, under Robolectric:
 * a video with a preroll of two ads, a midroll, a pause ad and a postroll. Prints what the viewer
 * would see and what the ad server's session was told. Not a test: it asserts nothing.
 */
@RunWith(RobolectricTestRunner.class)
public class PulseExample {

    /**
     * Twelve seconds of content: the loop emits twelve one-second progress events before it
     * reports completion.
     */
    private static final long CONTENT_LENGTH_MS = 12_000;

    private Activity mActivity;
    private BaseVideoView mVideoView;
    private EventEmitter mEmitter;
    /**
     * Written by the emitter listeners in run and read by the loop, which also clears
     * mContentPlaying itself on completion. The three flags record whether content is playing,
     * whether an ad break is on, and whether the final completed event has come through.
     */
    private boolean mContentPlaying;
    private boolean mAdBreakOn;
    private boolean mCompleted;

    @Test
    public void run() throws Exception {
        // The app: a video view in an activity, and the plug-in on it.
        mActivity = Robolectric.setupActivity(Activity.class);
        mVideoView = new BaseVideoView(mActivity);
        mActivity.setContentView(mVideoView);
        mEmitter = mVideoView.getEventEmitter();
        // The session is built up front and returned from onCreatePulseSession, so whatever host
        // or content the plug-in passes, this one session is played.
        PulseSession session = createSession();
        PulseComponent pulseComponent = new PulseComponent("pulse.example", mEmitter, mVideoView);
        // The listener is set before any event is emitted, because the plug-in's session comes
        // only from it.
        pulseComponent.setListener(new PulseComponent.Listener() {
            @Override
            public PulseSession onCreatePulseSession(String pulseHost, Video content,
                                                     ContentMetadata contentMetadata,
                                                     RequestSettings requestSettings) {
                System.out.println("app: session for " + pulseHost);
                return session;
            }

            @Override
            public void onOpenClickthrough(PulseVideoAd pulseVideoAd) {
                System.out.println("app: open the click-through of " + pulseVideoAd.getTitle());
            }
        });

        // The player: what it does with the events that reach it.
        mEmitter.on("play", event -> mEmitter.emit("didPlay"));
        mEmitter.on("didPlay", event -> mContentPlaying = true);
        mEmitter.on("didPause", event -> mContentPlaying = false);
        mEmitter.on("adBreakStarted", event -> mAdBreakOn = true);
        // A break that ends while content is stopped, such as the postroll after completion,
        // leaves content stopped.
        mEmitter.on("adBreakCompleted", event -> {
            mAdBreakOn = false;
            // Content that played before the break resumes after it.
            if (mContentPlaying) {
                mEmitter.emit("didPlay");
            }
        });
        // mCompleted ends the loop. The plug-in lets "completed" through only after the postroll
        // (AdBreakTest expects it after the last adBreakCompleted), so the loop keeps stepping
        // through the postroll.
        mEmitter.on("completed", event -> mCompleted = true);
        // Each lambda captures its own loop value, so every listener prints its own event name.
        for (String type : new String[]{"pulsePauseAdDisplayed", "pulsePauseAdDismissed", "adError", "completed"}) {
            mEmitter.on(type, event -> System.out.println("event: " + type));
        }

        // Announcing the next video lets the plug-in set up its session. "play" then asks for
        // content, which the preroll holds back.
        Map<String, Object> video = new HashMap<>();
        video.put("nextVideo", new Video());
        mEmitter.emit("willChangeVideo", video);
        mEmitter.emit("play");

        long position = 0;
        boolean paused = false;
        // At most sixty simulated seconds. Each pass advances the main looper's clock by one
        // second, so ad playback and countdowns move on.
        for (int second = 0; second < 60 && !mCompleted; second++) {
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
            printAdOverlay();
            // While content waits or a break plays, the position stays put, though the pass still
            // counts toward the sixty-second limit.
            if (!mContentPlaying || mAdBreakOn) {
                continue;
            }
            // At 12 000 ms content reports completion once. Clearing mContentPlaying stops later
            // passes, and the postroll's adBreakCompleted, from resuming content or completing it
            // again.
            if (position >= CONTENT_LENGTH_MS) {
                Map<String, Object> properties = new HashMap<>();
                properties.put("endPosition", position);
                mContentPlaying = false;
                mEmitter.emit("completed", properties);
                continue;
            }
            // Each pass moves the playhead one second and reports it; these reports are what let
            // the plug-in reach the midroll.
            position += 1000;
            Map<String, Object> progress = new HashMap<>();
            progress.put("playheadPosition", (int) position);
            mEmitter.emit("progress", progress);
            System.out.println("content: " + position / 1000 + " s");
            // A single pause at 8 s, with the play button as its source, brings up the pause ad.
            // The helper resumes content before returning.
            if (position == 8000 && !paused) {
                paused = true;
                pauseWithThePlayButton();
            }
        }
        // Lists the calls the plug-in made on the session, in order.
        System.out.println("session: " + String.join(", ", session.getTrackingCalls()));
    }

    /**
     * Writes a 32×18 PNG to a temp file so the pause ad's image URL points at a real, decodable
     * file. It then builds the session: a preroll of two ads at 0, a midroll of one at 5, and a
     * postroll of one.
     */
    private PulseSession createSession() throws Exception {
        File image = File.createTempFile("pause-ad", ".png");
        try (FileOutputStream out = new FileOutputStream(image)) {
            Bitmap.createBitmap(32, 18, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        PulsePauseAd pauseAd = new PulsePauseAd(image.toURI().toURL(), new URL("https://ads.example/landing"));
        // Skip offsets are in seconds (AdBreakTest expects 2.5 to become 2500 ms), so pre2 may be
        // skipped after 2 s; the other ads are given -1.
        return new PulseSession(pauseAd,
                new PulseAdBreak(AdBreakType.PREROLL, 0, videoAd("pre1", 3000, -1), videoAd("pre2", 5000, 2)),
                new PulseAdBreak(AdBreakType.MIDROLL, 5, videoAd("mid1", 3000, -1)),
                new PulseAdBreak(AdBreakType.POSTROLL, 0, videoAd("post1", 2000, -1)));
    }

    // An ad whose media the player (ShadowMediaPlayer here) can play for the given time.
    private static PulseVideoAd videoAd(String id, int durationMs, float skipOffset) {
        URI media = URI.create("https://ads.example/" + id + ".mp4");
        // MediaInfo takes a duration and a preparation delay. A delay of 0 lets the ad start at
        // once and run for durationMs of looper time.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(media.toString()),
                new ShadowMediaPlayer.MediaInfo(durationMs, 0));
        return new PulseVideoAd(id, "Ad " + id, media, skipOffset, null);
    }

    /**
     * A pause whose source is the play button counts as the viewer's, and PauseAdTest shows that
     * other pauses get no pause ad. The player's didPause follows, and the pause ad starts loading
     * its image.
     */
    private void pauseWithThePlayButton() throws InterruptedException {
        Map<String, Object> pause = new HashMap<>();
        pause.put("eventSource", new PlayButtonController());
        mEmitter.emit("pause", pause);
        mEmitter.emit("didPause");
        // Runs what the pause posted, so the loading indicator is up before the wait.
        ShadowLooper.idleMainLooper();
        printPauseAd();
        // The image loads in the background; its result comes back on the main looper.
        for (int i = 0; i < 200 && isShown(R.id.pause_ad_loading_indicator); i++) {
            // Up to 200 waits of 10 ms, about two seconds of real time, because the load does not
            // run on the looper.
            Thread.sleep(10);
            ShadowLooper.idleMainLooper();
        }
        printPauseAd();
        System.out.println("viewer: taps the pause ad's play control");
        // The play control dismisses the pause ad and emits play. The player listener turns that
        // into didPlay, so content moves again on the next pass.
        mVideoView.findViewById(R.id.pause_ad_play).performClick();
        printPauseAd();
    }

    /**
     * False both when the view is not in the video view and when it is not visible.
     */
    private boolean isShown(int id) {
        View view = mVideoView.findViewById(id);
        return view != null && view.getVisibility() == View.VISIBLE;
    }

    /**
     * Loading is checked before the image; learn more is reported only when the image is shown.
     */
    private void printPauseAd() {
        System.out.println("pause ad: " + (isShown(R.id.pause_ad_loading_indicator) ? "loading"
                : isShown(R.id.pause_ad_content) ? "image shown, learn more "
                + (isShown(R.id.pause_ad_learn_more) ? "shown" : "hidden") : "hidden"));
    }

    /**
     * Prints only while the ad view is attached to the video view, so nothing prints between
     * breaks.
     */
    private void printAdOverlay() {
        if (mVideoView.findViewById(R.id.pulse_ad_view) != null) {
            System.out.println("ad overlay: " + text(R.id.pulse_ad_name_view) + " | "
                    + text(R.id.pulse_ad_number_view) + " | " + text(R.id.pulse_ad_countdown_view)
                    + (isShown(R.id.pulse_skip_ad_view) ? " | " + text(R.id.pulse_skip_ad_view) : ""));
        }
    }

    /**
     * Assumes the view exists and is a TextView; it is only called once the overlay is known to be
     * attached.
     */
    private String text(int id) {
        return ((TextView) mVideoView.findViewById(id)).getText().toString();
    }
}
