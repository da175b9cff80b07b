package com.brightcove.pulse;

import static com.brightcove.pulse.PulseTestPlayer.idle;
import static org.junit.Assert.assertEquals;

import com.ooyala.pulse.PulseSession;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PulseComponentTest {

    @Test
    public void contentPlaybackReachesTheSessionAndPlayIsHeldUntilContentMayStart() {
        PulseTestPlayer player = new PulseTestPlayer(new PulseSession(null), "play", "completed");
        player.start();
        assertEquals(List.of(), player.events);
        idle();
        assertEquals(List.of("play"), player.events);

        player.emit("didPlay");
        player.emit("progress", "playheadPosition", 12_999);
        player.emit("didPause");
        player.emit("completed", "endPosition", 20_000);
        assertEquals(List.of("play"), player.events);
        idle();
        assertEquals(List.of("play", "completed"), player.events);
        assertEquals(List.of("startSession", "contentStarted", "contentPositionChanged 12.0",
                "contentPaused", "contentFinished"), player.tracking());
    }
}
