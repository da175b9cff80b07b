/*
 * Checks how a session's ad breaks play through the plug-in. It covers the order of player events
 * and session tracking calls around a preroll, midroll and postroll, how each ad reaches the
 * renderer as an AdAsset, how breaks are passed over, and that content play waits for a break.
 * Each test builds a session, starts a test player on it, advances the looper with idle, and
 * compares the recorded event names and tracking strings.
 */
package com.brightcove.pulse;

import static com.brightcove.pulse.PulseTestPlayer.ad;
import static com.brightcove.pulse.PulseTestPlayer.idle;
import static com.ooyala.pulse.RequestSettings.AdBreakType.MIDROLL;
import static com.ooyala.pulse.RequestSettings.AdBreakType.POSTROLL;
import static com.ooyala.pulse.RequestSettings.AdBreakType.PREROLL;
import static org.junit.Assert.assertEquals;

import com.brightcove.player.ads.AdAsset;
import com.brightcove.player.ads.AdPlayer;
import com.ooyala.pulse.PulseAdBreak;
import com.ooyala.pulse.PulseSession;
import com.ooyala.pulse.PulseVideoAd;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AdBreakTest {

    @Test
    public void prerollMidrollAndPostrollPlayTheirAdsOneByOneAndContentResumes() {
        // At 1500 ms, a1 runs long enough for one whole-second position report; a2 at 500 ms gets
        // none, as the expected tracking shows.
        PulseSession session = new PulseSession(null,
                new PulseAdBreak(PREROLL, 0, ad("a1", 1500), ad("a2", 500)),
                new PulseAdBreak(MIDROLL, 5, ad("m1", 500)),
                new PulseAdBreak(POSTROLL, 0, ad("p1", 500)));
        PulseTestPlayer player = new PulseTestPlayer(session, "play", "completed",
                "adBreakStarted", "adBreakCompleted").start();
        idle(3000);
        // play reaches the player only after the preroll's break completes.
        assertEquals(List.of("adBreakStarted", "adBreakCompleted", "play"), player.events);
        assertEquals(List.of("startSession", "a1 adStarted", "a1 adPositionChanged 1.0",
                "a1 adFinished", "a2 adStarted", "a2 adFinished"), player.tracking());

        // Clearing both records lets the second half check only the midroll and postroll.
        player.tracking().clear();
        player.events.clear();
        player.emit("didPlay");
        // 5200 ms is reported as 5.0 and reaches the midroll at 5, which plays before content goes
        // on.
        player.emit("progress", "playheadPosition", 5_200);
        idle(1000);
        // After the midroll, the player's didPlay is reported to the session as contentStarted
        // again.
        player.emit("didPlay");
        // completed is held back: the postroll plays first, and the completed event comes last.
        player.emit("completed", "endPosition", 9_000);
        idle(1000);
        assertEquals(List.of("contentStarted", "contentPositionChanged 5.0", "m1 adStarted",
                "m1 adFinished", "contentStarted", "contentFinished", "p1 adStarted", "p1 adFinished"),
                player.tracking());
        assertEquals(List.of("adBreakStarted", "adBreakCompleted", "adBreakStarted",
                "adBreakCompleted", "completed"), player.events);
    }

    @Test
    public void eachAdBecomesAnAdAssetWithItsPlaceInTheBreak() {
        PulseVideoAd first = ad("m1", 1000);
        // A 2.5 s skip offset and no passback.
        PulseVideoAd second = ad("m2", 1000, 2.5f, null);
        PulseAdBreak midroll = new PulseAdBreak(MIDROLL, 10, first, second);
        new PulseSession(null, midroll);
        List<AdAsset> loaded = new ArrayList<>();
        // The renderer is a proxy that keeps each AdAsset passed to loadAd and returns null from
        // every call.
        @SuppressWarnings("unchecked")
        AdPlayer<AdAsset> renderer = (AdPlayer<AdAsset>) Proxy.newProxyInstance(
                getClass().getClassLoader(), new Class<?>[]{AdPlayer.class}, (proxy, method, args) -> {
                    if (method.getName().equals("loadAd")) {
                        loaded.add((AdAsset) args[0]);
                    }
                    return null;
                });
        PulseTestPlayer player = new PulseTestPlayer(null);
        PulseAdPlayer adPlayer = new PulseAdPlayer(player.emitter, renderer,
                new PulseAdView(player.activity), midroll, null, ad -> { });
        adPlayer.loadAd(first);
        // The first ad ends before the second loads, in the order a break plays them.
        first.adFinished();
        adPlayer.loadAd(second);

        AdAsset asset = loaded.get(1);
        assertEquals("Title m2", asset.getAdTitle());
        assertEquals("https://ads.test/m2.mp4", asset.getUrl());
        assertEquals(AdAsset.AdType.MIDROLL, asset.getAdType());
        // Seconds become milliseconds, so 2.5 gives 2500; the ad number is its place in the break,
        // 2 of 2.
        assertEquals(2500, asset.getSkipOffset());
        assertEquals(2, asset.getAdNumber());
        assertEquals(2, asset.getTotalAdsInAdBreak());
        // m1 was built without a skip offset and is not skippable.
        assertEquals(false, loaded.get(0).isSkippable());
    }

    @Test
    public void aBreakSoughtPastWithAdsDisabledAndAnEmptyBreakArePassedOver() {
        // The preroll has no ads, and the midroll sits at 30.
        PulseSession session = new PulseSession(null, new PulseAdBreak(PREROLL, 0),
                new PulseAdBreak(MIDROLL, 30, ad("m1", 500)));
        PulseTestPlayer player = new PulseTestPlayer(session, "play", "adBreakStarted").start();
        idle();
        // The empty preroll starts no break and lets play straight through.
        assertEquals(List.of("play"), player.events);

        player.emit("didPlay");
        // With ads disabled, seeking to 60 s, past the midroll, stops that break instead of
        // playing it. Content then starts again with a second play.
        player.videoView.getPlaybackController().setAdsDisabled(true);
        player.emit("seekTo", "seekPosition", 60_000);
        player.emit("progress", "playheadPosition", 60_000);
        idle();
        assertEquals(List.of("play", "play"), player.events);
        assertEquals(List.of("startSession", "contentStarted",
                "contentPositionChanged 60.0", "stopAdBreak", "contentStarted"), player.tracking());
    }

    @Test
    public void contentPlayIsSwallowedDuringABreak() {
        // One 3000 ms ad, still playing after 1000 ms.
        PulseSession session = new PulseSession(null, new PulseAdBreak(PREROLL, 0, ad("a1", 3000)));
        PulseTestPlayer player = new PulseTestPlayer(session, "play").start();
        idle(1000);
        // A play emitted mid-break is swallowed; the break's own play comes once the ad ends.
        player.emit("play");
        assertEquals(List.of(), player.events);
        idle(3000);
        assertEquals(List.of("play"), player.events);
    }
}
