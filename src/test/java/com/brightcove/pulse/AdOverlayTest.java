/*
 * Checks the ad overlay the plug-in puts over the video view during a break. It covers the
 * overlay's texts, the skip countdown, pausing and resuming the ad, learn more, skipping, and
 * remote-control keys. Every test plays one 10 s preroll ad with a 2.5 s skip offset, and views
 * are looked up by id on the test player's video view.
 */
package com.brightcove.pulse;

import static com.brightcove.pulse.PulseTestPlayer.ad;
import static com.brightcove.pulse.PulseTestPlayer.idle;
import static com.ooyala.pulse.RequestSettings.AdBreakType.PREROLL;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.brightcove.player.mediacontroller.MediaControllerConfig;
import com.brightcove.player.mediacontroller.MediaControllerKeyDispatcher;
import com.ooyala.pulse.PulseAdBreak;
import com.ooyala.pulse.PulseSession;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AdOverlayTest {

    /**
     * A new player is built for each test, because JUnit creates a new instance per test. Starting
     * it is left to each test, so a test can add listeners first.
     */
    private final PulseTestPlayer mPlayer = new PulseTestPlayer(new PulseSession(null,
            new PulseAdBreak(PREROLL, 0, ad("a1", 10_000, 2.5f, null))), "play");

    private View view(int id) {
        return mPlayer.videoView.findViewById(id);
    }

    private String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    @Test
    public void overlayShowsTheAdAndTheViewerPausesResumesLearnsMoreAndSkips() {
        mPlayer.start();
        idle();
        assertEquals("Title a1", text(R.id.pulse_ad_name_view));
        assertEquals("Ad 1 of 1", text(R.id.pulse_ad_number_view));
        // 2.5 s rounds up to 3 whole seconds.
        assertEquals("You can skip this ad in 3 seconds", text(R.id.pulse_skip_ad_view));
        assertEquals(View.VISIBLE, view(R.id.pulse_ad_learn_more_view).getVisibility());

        idle(1000);
        // After 1 s of a 10 s ad, nine seconds are left.
        assertEquals("0:09 left", text(R.id.pulse_ad_countdown_view));
        // The ad is paused for 5 s. Its clock and skip countdown stand still during the pause, so
        // no position is tracked then.
        view(com.brightcove.exoplayer.R.id.exo_pause).performClick();
        idle(5000);
        view(com.brightcove.exoplayer.R.id.exo_play).performClick();
        idle(1000);
        // After 2 s of play, 0.5 s of the offset is left, shown as 1 second.
        assertEquals("You can skip this ad in 1 second", text(R.id.pulse_skip_ad_view));
        // A tap before the skip offset does not skip: the tracking shows no adSkipped until the
        // later tap.
        view(R.id.pulse_skip_ad_view).performClick();
        idle(1000);
        assertEquals("Skip ad", text(R.id.pulse_skip_ad_view));

        // Learn more hands the ad to the app's click-through callback.
        view(R.id.pulse_ad_learn_more_view).performClick();
        assertEquals("a1", mPlayer.clickThroughs.get(0).getIdentifier());
        view(R.id.pulse_skip_ad_view).performClick();
        idle();
        assertEquals(List.of("startSession", "a1 adStarted", "a1 adPositionChanged 1.0", "a1 adPaused",
                "a1 adResumed", "a1 adPositionChanged 2.0", "a1 adPositionChanged 3.0", "a1 adSkipped"), mPlayer.tracking());
        assertEquals(List.of("play"), mPlayer.events);
    }

    @Test
    public void remoteKeysMoveFocusBetweenPauseAndSkipSkipOnCenterAndSeekKeysAreSwallowed() {
        // A one-slot array lets the listener lambda keep the key dispatcher the plug-in sends with
        // its media controller config.
        MediaControllerKeyDispatcher[] dispatcher = new MediaControllerKeyDispatcher[1];
        mPlayer.emitter.on("setMediaControllerConfig", event -> dispatcher[0] = ((MediaControllerConfig)
                event.properties.get("mediaControllerConfig")).getMediaControllerKeyDispatcher());
        mPlayer.start();
        // 3.5 s is past the 2.5 s skip offset, so the skip control can take focus.
        idle(3500);
        // Up, down, rewind and fast forward are all consumed during the ad.
        for (int key : new int[]{KeyEvent.KEYCODE_DPAD_UP, KeyEvent.KEYCODE_DPAD_DOWN,
                KeyEvent.KEYCODE_MEDIA_REWIND, KeyEvent.KEYCODE_MEDIA_FAST_FORWARD}) {
            assertTrue(dispatcher[0].dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, key)));
        }
        dispatcher[0].dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_RIGHT));
        assertTrue(view(R.id.pulse_skip_ad_view).isFocused());
        dispatcher[0].dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_LEFT));
        assertTrue(view(com.brightcove.exoplayer.R.id.exo_pause).isFocused());
        // Center on the pause control is not consumed and is left to the player.
        assertFalse(dispatcher[0].dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_CENTER)));

        dispatcher[0].dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_RIGHT));
        // With focus on skip, center is consumed and skips the ad.
        assertTrue(dispatcher[0].dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_CENTER)));
        assertEquals("a1 adSkipped", mPlayer.tracking().get(mPlayer.tracking().size() - 1));
    }
}
