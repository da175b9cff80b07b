/*
 * Checks the component's own handling of content. The tests cover play being held until content
 * may start, content events reaching the session, a pending bumper delaying the session, a new
 * video starting a new session, and release removing the overlays.
 */
package com.brightcove.pulse;

import static com.brightcove.pulse.PulseTestPlayer.ad;
import static com.brightcove.pulse.PulseTestPlayer.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import com.brightcove.player.playback.ExoMediaPlayback;
import com.ooyala.pulse.PulseAdBreak;
import com.ooyala.pulse.PulseSession;
import com.ooyala.pulse.RequestSettings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PulseComponentTest {

    @Test
    public void contentPlaybackReachesTheSessionAndPlayIsHeldUntilContentMayStart() {
        PulseTestPlayer player = new PulseTestPlayer(new PulseSession(null), "play", "completed");
        // play is held until the looper runs.
        player.start();
        assertEquals(List.of(), player.events);
        idle();
        assertEquals(List.of("play"), player.events);

        player.emit("didPlay");
        // 12 999 ms is reported as 12.0, in whole seconds.
        player.emit("progress", "playheadPosition", 12_999);
        player.emit("didPause");
        // completed is held back until the looper runs, even with no postroll.
        player.emit("completed", "endPosition", 20_000);
        assertEquals(List.of("play"), player.events);
        idle();
        assertEquals(List.of("play", "completed"), player.events);
        assertEquals(List.of("startSession", "contentStarted", "contentPositionChanged 12.0",
                "contentPaused", "contentFinished"), player.tracking());
    }

    @Test
    public void aPendingBumperHoldsTheSessionOffAndANewVideoStartsANewSession() {
        PulseSession first = new PulseSession(null);
        PulseTestPlayer player = new PulseTestPlayer(first, "play");
        ExoMediaPlayback playback = (ExoMediaPlayback) player.videoView.getPlayback();
        // With a bumper still to play, play goes straight through and the session is not started.
        playback.setUsingBumper(true);
        player.start();
        assertEquals(List.of("play"), player.events);
        assertEquals(List.of(), first.getTrackingCalls());

        // Once the bumper has played, the next play starts the session.
        playback.setBumperPlayed(true);
        player.emit("play");
        idle();
        // Starting again with a new session stops the first one.
        player.session = new PulseSession(null);
        player.start();
        idle();
        assertEquals(List.of("startSession", "stopSession"), first.getTrackingCalls());
        assertEquals(List.of("startSession"), player.tracking());
        assertEquals(List.of("play", "play", "play"), player.events);
    }

    @Test
    public void releaseTakesTheAdAndPauseAdOverlaysOffTheVideoView() {
        PulseTestPlayer player = new PulseTestPlayer(new PulseSession(null,
                new PulseAdBreak(RequestSettings.AdBreakType.PREROLL, 0, ad("a1", 5000)))).start();
        idle();
        // Both overlays are attached while the preroll plays, and release removes them.
        assertNotNull(player.videoView.findViewById(R.id.pulse_ad_view));
        assertNotNull(player.videoView.findViewById(R.id.container_pause_ad));
        player.component.release();
        assertNull(player.videoView.findViewById(R.id.pulse_ad_view));
        assertNull(player.videoView.findViewById(R.id.container_pause_ad));
    }
}
