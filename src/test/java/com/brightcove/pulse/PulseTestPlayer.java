/*
 * Builds a Robolectric harness in which a PulseComponent runs against a real BaseVideoView, with
 * the session a test supplies. Tests drive it by emitting player events through emit or start,
 * then advance the main looper with idle so that posted session callbacks and ad progress ticks
 * run. They check the outcome through tracking(), which reads the session's recorded calls, the
 * recorded event types in events, and the ads whose click-through was opened. ad() registers each
 * ad's media with ShadowMediaPlayer so that its playback can prepare and run for the given time.
 */
package com.brightcove.pulse;

import android.app.Activity;

import com.brightcove.player.event.EventEmitter;
import com.brightcove.player.model.Video;
import com.brightcove.player.view.BaseVideoView;
import com.ooyala.pulse.ContentMetadata;
import com.ooyala.pulse.PulseSession;
import com.ooyala.pulse.PulseVideoAd;
import com.ooyala.pulse.RequestSettings;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * Plays the app's and the player's part around a PulseComponent: a BaseVideoView in an Activity,
 * a Listener that hands out the given session, and the player's events on the emitter. It records
 * the events of the given types that reach the player, after the component.
 */
class PulseTestPlayer {

    /**
     * setupActivity takes the activity through create, start and resume, so the view set as its
     * content belongs to a live window.
     */
    final Activity activity = Robolectric.setupActivity(Activity.class);
    final BaseVideoView videoView = new BaseVideoView(activity);
    final EventEmitter emitter = videoView.getEventEmitter();
    final List<String> events = new ArrayList<>();
    final List<PulseVideoAd> clickThroughs = new ArrayList<>();
    final PulseComponent component;
    /**
     * Not final: the listener reads this field on each call, so a test can assign another session
     * before the component asks for one.
     */
    PulseSession session;

    PulseTestPlayer(PulseSession session, String... recordedTypes) {
        this.session = session;
        activity.setContentView(videoView);
        component = new PulseComponent("pulse.test", emitter, videoView);
        component.setListener(new PulseComponent.Listener() {
            @Override
            public PulseSession onCreatePulseSession(String pulseHost, Video content,
                                                     ContentMetadata contentMetadata,
                                                     RequestSettings requestSettings) {
                // Reads the field rather than the constructor argument, so a reassigned session is
                // the one the next request gets.
                return PulseTestPlayer.this.session;
            }

            @Override
            public void onOpenClickthrough(PulseVideoAd pulseVideoAd) {
                clickThroughs.add(pulseVideoAd);
            }
        });
        // One shared list across all types keeps the order of arrival, so a test can assert a
        // sequence such as a pause followed by a play.
        for (String type : recordedTypes) {
            emitter.on(type, event -> events.add(type));
        }
    }

    /** A new video, then the viewer's play. */
    PulseTestPlayer start() {
        emit("willChangeVideo", "nextVideo", new Video());
        emit("play");
        return this;
    }

    /**
     * Arguments alternate key and value, so emit("progress", "playheadPosition", 5000) sends
     * {playheadPosition=5000}; an odd count throws at i + 1, a non-String key throws
     * ClassCastException, and a repeated key keeps its last value.
     */
    void emit(String type, Object... keysAndValues) {
        Map<String, Object> properties = new HashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            properties.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        emitter.emit(type, properties);
    }

    /**
     * Returns the session's list itself, so it also shows calls made after it was fetched.
     */
    List<String> tracking() {
        return session.getTrackingCalls();
    }

    /**
     * Advances the main looper clock by millis and runs every task that falls due, such as the ad
     * player's one-second progress ticks.
     */
    static void idle(long millis) {
        ShadowLooper.idleMainLooper(millis, TimeUnit.MILLISECONDS);
    }

    /**
     * Runs only the tasks already due, without moving the clock.
     */
    static void idle() {
        ShadowLooper.idleMainLooper();
    }

    /** An ad whose media the player can play for the given time. */
    static PulseVideoAd ad(String id, int durationMs, float skipOffset, PulseVideoAd passback) {
        // The URI is never fetched. The MediaInfo registered for it lets a MediaPlayer given this
        // source prepare at once and report durationMs.
        URI uri = URI.create("https://ads.test/" + id + ".mp4");
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(uri.toString()),
                new ShadowMediaPlayer.MediaInfo(durationMs, 0));
        return new PulseVideoAd(id, "Title " + id, uri, skipOffset, passback);
    }

    static PulseVideoAd ad(String id, int durationMs) {
        return ad(id, durationMs, -1, null);
    }
}
