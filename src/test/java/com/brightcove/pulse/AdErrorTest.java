/*
 * Checks how ad playback failures are reported and recovered from. Failures come from
 * ShadowMediaPlayer, either as an error scheduled during playback or as an exception registered
 * for an ad's media URL. Each test then compares the session's tracking calls with the recovery
 * events the player received.
 */
package com.brightcove.pulse;

import static com.brightcove.pulse.PulseTestPlayer.ad;
import static com.brightcove.pulse.PulseTestPlayer.idle;
import static com.ooyala.pulse.RequestSettings.AdBreakType.POSTROLL;
import static com.ooyala.pulse.RequestSettings.AdBreakType.PREROLL;
import static org.junit.Assert.assertEquals;

import android.media.MediaPlayer;

import androidx.media3.datasource.HttpDataSource;
import androidx.media3.exoplayer.source.UnrecognizedInputFormatException;

import com.ooyala.pulse.PulseAdBreak;
import com.ooyala.pulse.PulseSession;
import com.ooyala.pulse.PulseVideoAd;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AdErrorTest {

    /**
     * The player events these tests record; all other events are left out of player.events.
     */
    private static final String[] RECOVERY = {"adError", "adBreakCompleted", "willResumeContent", "play"};

    /**
     * Registers the exception for the ad's first media file, so the shadow player throws it when
     * that source is set. Returns the ad for use inline.
     */
    private static PulseVideoAd failing(PulseVideoAd ad, IOException sourceError) {
        ShadowMediaPlayer.addException(DataSource.toDataSource(ad.getMediaFiles().get(0).getURI().toString()),
                sourceError);
        return ad;
    }

    @Test
    public void theLastAdsFailureStopsTheSessionAndResumesContent() {
        PulseVideoAd ad = ad("a1", 2000);
        // The 2000 ms ad fails 500 ms in, before any whole-second position report.
        ShadowMediaPlayer.getMediaInfo(DataSource.toDataSource("https://ads.test/a1.mp4"))
                .scheduleErrorAtOffset(500, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        PulseTestPlayer player = new PulseTestPlayer(new PulseSession(null,
                new PulseAdBreak(PREROLL, 0, ad)), RECOVERY).start();
        idle(1000);
        // When the break's only ad fails, the whole session stops.
        assertEquals(List.of("startSession", "a1 adStarted", "a1 adFailed COULD_NOT_PLAY", "stopSession"),
                player.tracking());
        assertEquals(List.of("adBreakCompleted", "adError", "adBreakCompleted", "willResumeContent", "play"),
                player.events);
        // The ad overlay is gone from the video view once content resumes.
        assertEquals(null, player.videoView.findViewById(R.id.pulse_ad_view));
    }

    @Test
    public void eachCauseMapsToItsErrorAndTheBreakGoesOnWhileAnotherAdOrAPassbackIsLeft() {
        // Each cause maps to its own error: an HTTP response code to REQUEST_FAILED, an
        // unrecognized format to NO_SUPPORTED_MEDIA_FILE, an IOException caused by a socket
        // timeout to REQUEST_TIMED_OUT, and any other IOException to COULD_NOT_PLAY.
        PulseSession session = new PulseSession(null, new PulseAdBreak(PREROLL, 0,
                failing(ad("e1", 500), new HttpDataSource.InvalidResponseCodeException(404)),
                failing(ad("e2", 500), new UnrecognizedInputFormatException("no extractor")),
                failing(ad("e3", 500), new IOException(new SocketTimeoutException())),
                failing(ad("e4", 500, -1, ad("pb", 500)), new IOException("reset"))));
        PulseTestPlayer player = new PulseTestPlayer(session, RECOVERY).start();
        idle(2000);
        assertEquals(List.of("startSession", "e1 adFailed REQUEST_FAILED", "e2 adFailed NO_SUPPORTED_MEDIA_FILE",
                "e3 adFailed REQUEST_TIMED_OUT", "e4 adFailed COULD_NOT_PLAY", "pb adStarted", "pb adFinished"),
                player.tracking());
        // Each failure emits adError. While ads remain, the break goes on, so it completes once
        // and content resumes without willResumeContent.
        assertEquals(List.of("adError", "adError", "adError", "adError", "adBreakCompleted", "play"),
                player.events);
    }

    @Test
    public void anIllegalOperationRecoversToContentAndNoPlayFollowsCompletion() {
        PulseTestPlayer player = new PulseTestPlayer(new PulseSession(null,
                new PulseAdBreak(PREROLL, 0, ad("a1", 5000))), RECOVERY).start();
        idle(1000);
        // A content didPlay while the preroll's ad is playing is treated as an error, and the
        // player recovers to content.
        player.emit("didPlay");
        idle();
        assertEquals(List.of("adBreakCompleted", "adError", "adBreakCompleted", "willResumeContent", "play"),
                player.events);

        // After completion, a failing postroll recovers the same way but emits no play, since
        // content has ended.
        PulseVideoAd postrollAd = failing(ad("p1", 500), new IOException("reset"));
        player = new PulseTestPlayer(new PulseSession(null, new PulseAdBreak(POSTROLL, 0, postrollAd)),
                RECOVERY).start();
        idle();
        player.emit("didPlay");
        player.emit("completed", "endPosition", 1000);
        idle();
        assertEquals(List.of("play", "adBreakCompleted", "adError", "adBreakCompleted", "willResumeContent"),
                player.events);
    }
}
