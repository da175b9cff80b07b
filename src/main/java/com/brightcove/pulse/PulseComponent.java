/*
 * Connects a Brightcove player's events to a Pulse ad session. Listeners on player events keep a
 * set of shared flags and pass content start, pause, progress and finish to the session. A private
 * session listener answers the session's callbacks by playing ad breaks through an ad player,
 * showing pause ads and resuming content. The first play without an error creates the session
 * through the host's Listener, so setListener must be called before playback for ads to run. Play
 * and completed events that must wait for ads are held back and emitted again when the session
 * resumes content or ends.
 */
package com.brightcove.pulse;

import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.OptIn;
import androidx.media3.common.util.UnstableApi;
import androidx.media3.datasource.HttpDataSource;
import androidx.media3.exoplayer.source.UnrecognizedInputFormatException;

import com.brightcove.player.ads.AdPlayer;
import com.brightcove.player.controller.VideoPlaybackController;
import com.brightcove.player.event.AbstractComponent;
import com.brightcove.player.event.Emits;
import com.brightcove.player.event.Event;
import com.brightcove.player.event.EventEmitter;
import com.brightcove.player.event.ListensFor;
import com.brightcove.player.mediacontroller.buttons.PlayButtonController;
import com.brightcove.player.model.Video;
import com.brightcove.player.playback.ExoMediaPlayback;
import com.brightcove.player.util.Objects;
import com.brightcove.player.view.BaseVideoView;
import com.brightcove.pulse.exception.PulseIllegalOperationException;
import com.brightcove.pulse.exception.PulsePlaybackException;
import com.ooyala.pulse.ContentMetadata;
import com.ooyala.pulse.PulseAdBreak;
import com.ooyala.pulse.PulseAdError;
import com.ooyala.pulse.PulsePauseAd;
import com.ooyala.pulse.PulseSession;
import com.ooyala.pulse.PulseSessionListener;
import com.ooyala.pulse.PulseVideoAd;
import com.ooyala.pulse.RequestSettings;

import java.net.SocketTimeoutException;
import java.util.HashMap;
import java.util.Map;

@ListensFor(events = {
        "willChangeVideo",
        "progress",
        "pause",
        "didPause",
        "completed",
        "play",
        "didPlay",
        "seekTo",
        "adBreakStarted",
        "adBreakCompleted"
})
@Emits(events = {
        "adError",
        "adBreakCompleted",
        "willResumeContent",
        "play",
        "registerPlugin"
})
@OptIn(markerClass = UnstableApi.class)
public class PulseComponent extends AbstractComponent {

    private static final String TAG = PulseComponent.class.getSimpleName();
    // Marks that no seek made while ads were disabled is recorded, which lets ad breaks play. At
    // -1 it is below any playhead position.
    private static final int PLAY_AD = -1;

    @NonNull
    private final String mPulseHost;

    @NonNull
    private final BaseVideoView mBaseVideoView;

    @NonNull
    private final EventEmitter mEventEmitter;

    @NonNull
    private final PulseSessionListener mPulseSessionListener;

    @Nullable
    private Video mCurrentVideo;

    @Nullable
    private Listener mListener;

    @Nullable
    private PulseSession mPulseSession;

    @Nullable
    private PulseAdPlayer mPulseAdPlayer;

    // Set on completed and cleared on play and didPlay. It stops a second completed from being
    // held again and stops handleError from restarting content that has finished.
    private boolean mIsVideoCompleted;

    // True only when the last pause came from the play button controller. showPauseAd requires it
    // and then clears it.
    private boolean mWasPausedByUser;

    // True while a linear or pause ad is on screen, and from session creation until the first
    // startContentPlayback. While set it blocks content play requests and progress reports.
    private boolean mIsAdDisplayed;

    // Set on didPause and cleared on didPlay, so contentPaused is sent once per pause.
    private boolean mIsContentPaused;

    // Tracks whether contentStarted has been sent since the last pause or ad break, so it is not
    // sent twice.
    private boolean mIsContentStarted;

    // Seek target in milliseconds, recorded only while ads are disabled. shouldPlayAdBreak skips
    // breaks until the playhead has passed it.
    private long mLastSeekToPosition;

    // The one play or completed event held back while ads run. startContentPlayback or
    // sessionEnded emits it again, and a later save replaces it.
    @Nullable
    private Event mEventHolder;

    @Nullable
    private PauseAdHandler mPauseAdHandler;

    // Registers the plugin and wires the player event listeners. Each listener reads the fields as
    // they stand when its event arrives, not as they were at construction.
    public PulseComponent(@NonNull String pulseHostUrl,
                          @NonNull EventEmitter eventEmitter,
                          @NonNull BaseVideoView baseVideoView) {
        super(eventEmitter, PulseComponent.class);
        mLastSeekToPosition = PLAY_AD;
        mIsContentStarted = false;
        mPulseHost = Objects.requireNonNull(pulseHostUrl, "PulseHost parameter cannot be null");
        mBaseVideoView = Objects.requireNonNull(baseVideoView, "BaseVideoView cannot be null");
        mEventEmitter = Objects.requireNonNull(eventEmitter, "EventEmitter cannot be null");

        Map<String, Object> eventProperties = new HashMap<>();
        eventProperties.put("pluginName", "pulse");
        eventEmitter.emit("registerPlugin", eventProperties);

        mPulseSessionListener = new DefaultPulseSessionListener();

        // A new video ends the old session so the next play creates a fresh one. If nextVideo is
        // missing, the previous video stays current.
        addListener("willChangeVideo", (Event event) -> {
            Video v = event.getProperty("nextVideo", Video.class);
            if (v != null) {
                mCurrentVideo = v;
            }
            if (mPulseSession != null) {
                mPulseSession.stopSession();
                mPulseSession = null;
            }
            mLastSeekToPosition = PLAY_AD;
        });

        addListener("adBreakStarted", (Event event) -> {
            mIsAdDisplayed = true;
        });

        addListener("adBreakCompleted", (Event event) -> {
            mIsAdDisplayed = false;
        });

        addListener("progress", (Event event) -> {
            if (!mIsContentPaused && !mIsAdDisplayed && mIsContentStarted) {
                // Events that carry the long key use it; otherwise the int position is read.
                long playheadPosition = event.properties.containsKey("playheadPositionLong") ?
                        event.getLongProperty("playheadPositionLong")
                        : event.getIntegerProperty("playheadPosition");
                if (mPulseSession != null) {
                    // Integer division gives whole seconds: 12750 ms becomes 12 and is reported as
                    // 12.0.
                    float playheadPositionInSeconds = (playheadPosition / 1000);
                    mPulseSession.contentPositionChanged(playheadPositionInSeconds);
                }
            }
        });

        addListener("pause", (Event event) -> {
            // Only a pause issued by the play button controller counts as a user pause, and only a
            // user pause can show a pause ad.
            mWasPausedByUser = event.getProperty("eventSource", PlayButtonController.class) != null;
        });

        addListener("didPause", (Event event) -> {
            // A pause during an ad only sets the paused flag, so the session hears no
            // contentPaused for it.
            if (mPulseSession != null && !mIsContentPaused) {
                if (!mIsAdDisplayed) {
                    mPulseSession.contentPaused();
                    mIsContentStarted = false;
                }
                mIsContentPaused = true;
            }
        });

        addListener("play", (Event event) -> {
            ExoMediaPlayback base = (ExoMediaPlayback) baseVideoView.getPlayback();

            // A play before the bumper has run passes through untouched, so the session is created
            // only for the main content.
            if (base.isUsingBumper() && !base.didBumperPlay() && baseVideoView.getCurrentPositionLong() <= 0L) {
                return;
            }

            if (!mIsAdDisplayed) {
                mIsVideoCompleted = false;
                // Play events carrying an error, such as the one handleError emits, never create a
                // session. The video and listener must both be set.
                if (mPulseSession == null && mCurrentVideo != null && mListener != null && !event.properties.containsKey("error")) {
                    mWasPausedByUser = false;
                    mPulseSession = mListener.onCreatePulseSession(
                            mPulseHost,
                            mCurrentVideo,
                            new ContentMetadata(),
                            new RequestSettings());
                    mIsAdDisplayed = true;  // So we don't report false progress before even the first ad break plays
                    mPulseSession.startSession(mPulseSessionListener);
                    // A new pause-ad handler is made per session. Its callbacks keep the ad flag
                    // matched to the pause ad, so content play stays blocked while one is shown.
                    mPauseAdHandler = PauseAdHandler.create(mBaseVideoView, new PauseAdHandler.Listener() {
                        @Override
                        public void onPauseAdDisplayed(@NonNull PulsePauseAd pulsePauseAd) {
                            pulsePauseAd.adDisplayed();
                            mIsAdDisplayed = true;
                        }

                        @Override
                        public void onPauseAdClosed(@NonNull PulsePauseAd pulsePauseAd) {
                            pulsePauseAd.adClosed();
                            mIsAdDisplayed = false;
                        }

                        @Override
                        public void onPauseAdError(@NonNull PulsePauseAd pulsePauseAd) {
                            pulsePauseAd.adFailed(PulseAdError.NO_SUPPORTED_MEDIA_FILE);
                            mIsAdDisplayed = false;
                        }
                    });
                    // Holds this play until the session calls startContentPlayback, so prerolls
                    // run before the content.
                    saveEvent(event);
                }
            } else {
                // While an ad is shown, content play requests are swallowed.
                event.stopPropagation();
                event.preventDefault();
            }
        });

        addListener("didPlay", (Event event) -> {
            mIsVideoCompleted = false;
            // Reports contentStarted once per resume; the pause, ad-break and skip paths reset the
            // flag.
            if (mPulseSession != null && !mIsContentStarted) {
                mIsContentStarted = true;
                mPulseSession.contentStarted();
            }
            mIsContentPaused = false;
        });

        addListener("completed", (Event event) -> {
            if (mPulseSession != null) {
                // contentFinished is sent first so the session can start a postroll. Only the
                // first completed is held; repeats pass through.
                mPulseSession.contentFinished();
            }
            if (!mIsVideoCompleted && mPulseSession != null) {
                saveEvent(event);
            }
            mIsVideoCompleted = true;
            mLastSeekToPosition = PLAY_AD;
        });

        addListener("seekTo", (Event event) -> {
            // While ads are disabled the seek target is remembered so breaks before it are
            // skipped.
            if (isAdsDisabled()) {
                mLastSeekToPosition = event.properties.containsKey("seekPositionLong") ?
                        event.getLongProperty("seekPositionLong")
                        : event.getIntegerProperty("seekPosition");
            } else {
                // Resets value to -1L when ads are enabled again
                mLastSeekToPosition = PLAY_AD;
            }
        });
    }

    public void setListener(Listener listener) {
        this.mListener = listener;
    }

    // Frees the ad player and pause-ad handler. The session itself is not stopped here.
    public void release() {
        releaseAdPlayer();

        if (mPauseAdHandler != null) {
            mPauseAdHandler.release();
            mPauseAdHandler = null;
        }
    }

    // Stops other listeners and default handling, so the player does not act on the event now.
    private void saveEvent(Event event) {
        mEventHolder = event;
        event.stopPropagation();
        event.preventDefault();
    }

    // Clears the holder after emitting, so each held event goes out at most once.
    private void emitEventHolderIfAvailable() {
        if (mEventHolder != null) {
            mEventEmitter.emit(mEventHolder.getType(), mEventHolder.getProperties());
            mEventHolder = null;
        }
    }

    private void releaseAdPlayer() {
        if (mPulseAdPlayer != null) {
            mPulseAdPlayer.release();
            mPulseAdPlayer = null;
        }
    }

    private void handleError(Exception error) {
        // Cleared first so the play emitted below is not swallowed as an ad-time play.
        mIsAdDisplayed = false;

        if (mPulseSession != null) {
            mPulseSession.stopSession();
        }

        release();

        Map<String, Object> properties = new HashMap<>();
        properties.put("error", error);
        mEventEmitter.emit("adError", properties);
        mEventEmitter.emit("adBreakCompleted");
        mEventEmitter.emit("willResumeContent");

        if (!mIsVideoCompleted) {
            // The play carries the error property, so the play listener lets it through without
            // creating a new session.
            mEventEmitter.emit("play", properties);
        }
    }

    private boolean isAdsDisabled() {
        VideoPlaybackController controller = mBaseVideoView.getPlaybackController();
        // A missing controller counts as ads enabled.
        return controller != null && controller.isAdsDisabled();
    }

    // Host hooks: onCreatePulseSession builds the session for each video, and onOpenClickthrough
    // receives clickthrough requests from the ad player.
    public interface Listener {

        @NonNull
        PulseSession onCreatePulseSession(@NonNull String pulseHost,
                                          @NonNull Video content,
                                          @NonNull ContentMetadata contentMetadata,
                                          @NonNull RequestSettings requestSettings);

        void onOpenClickthrough(@NonNull PulseVideoAd pulseVideoAd);
    }

    // Receives Pulse session callbacks. Its methods change the same flags as the player listeners
    // and drive the ad player and pause-ad handler.
    private class DefaultPulseSessionListener implements PulseSessionListener {

        @Nullable
        PulseVideoAd mPulseVideoAd = null;

        @Override
        public void startContentPlayback() {
            // Ends ad state, frees the ad player and emits the held play or completed so content
            // resumes.
            mIsAdDisplayed = false;
            mPulseVideoAd = null;
            releaseAdPlayer();
            emitEventHolderIfAvailable();
        }

        @Override
        public void startAdBreak(final PulseAdBreak pulseAdBreak) {
            // Cleared so contentStarted is sent again after the break.
            mIsContentStarted = false;

            boolean shouldPlayAdBreak = shouldPlayAdBreak(pulseAdBreak);
            // An ad player is made only when the break has playable ads and should play. Otherwise
            // a skipped break is stopped and content is reported as started.
            if (pulseAdBreak.getPlayableAdsTotal() > 0 && shouldPlayAdBreak) {
                mPulseAdPlayer = PulseAdPlayer.createWithExoplayer(mBaseVideoView, pulseAdBreak, new AdPlayer.Listener<PulseVideoAd>() {

                    // Per-player flags, so adStarted, adPaused and adResumed are each reported
                    // once per change.
                    private boolean mHasStarted;

                    private boolean mIsPaused;

                    private boolean mIsResumed;

                    public void onDurationChanged(long duration) { }

                    @Override
                    public void onAdProgress(long adPosition, @NonNull PulseVideoAd pulseVideoAd) {
                        if (mHasStarted) {
                            float adPositionInSeconds = (adPosition / 1000);
                            pulseVideoAd.adPositionChanged(adPositionInSeconds);
                        }
                    }

                    @Override
                    public void onAdStarted(@NonNull PulseVideoAd pulseVideoAd) {
                        // The first start reports adStarted; a later start after a pause reports
                        // adResumed once.
                        if (!mHasStarted) {
                            mHasStarted = true;
                            pulseVideoAd.adStarted();
                        }
                        else if (!mIsResumed) {
                            mIsResumed = true;
                            pulseVideoAd.adResumed();
                        }
                        mIsPaused = false;
                    }

                    @Override
                    public void onAdCompleted(@NonNull PulseVideoAd pulseVideoAd) {
                        // Cleared so the next ad in the same player reports adStarted again.
                        mHasStarted = false;
                        pulseVideoAd.adFinished();
                    }

                    @Override
                    public void onAdPaused(@NonNull PulseVideoAd pulseVideoAd) {
                        if (mHasStarted && !mIsPaused) {
                            mIsPaused = true;
                            mIsResumed = false;
                            pulseVideoAd.adPaused();
                        }
                    }

                    @Override
                    public void onAdResumed(@NonNull PulseVideoAd pulseVideoAd) {
                        if (mHasStarted) {
                            if (!mIsResumed) {
                                mIsResumed = true;
                                pulseVideoAd.adResumed();
                            }
                        } else {
                            mHasStarted = true;
                            pulseVideoAd.adStarted();
                        }
                        mIsPaused = false;
                    }

                    @Override
                    public void onAdSkipped(@NonNull PulseVideoAd pulseVideoAd) {
                        mHasStarted = false;
                        pulseVideoAd.adSkipped();
                    }

                    @Override
                    public void onError(@NonNull final PulseVideoAd pulseVideoAd, @NonNull final Exception exception) {
                        // Maps the cause to a Pulse error. An HTTP status error gives
                        // REQUEST_FAILED and an unrecognized format gives NO_SUPPORTED_MEDIA_FILE.
                        // A socket timeout nested two levels down gives REQUEST_TIMED_OUT, and
                        // anything else, including no cause, gives COULD_NOT_PLAY.
                        Throwable cause = exception.getCause();
                        if (cause != null) {
                            if (cause instanceof HttpDataSource.InvalidResponseCodeException) {
                                pulseVideoAd.adFailed(PulseAdError.REQUEST_FAILED);
                            } else if (cause instanceof UnrecognizedInputFormatException) {
                                pulseVideoAd.adFailed(PulseAdError.NO_SUPPORTED_MEDIA_FILE);
                            } else if (cause.getCause() instanceof SocketTimeoutException) {
                                pulseVideoAd.adFailed(PulseAdError.REQUEST_TIMED_OUT);
                            } else {
                                pulseVideoAd.adFailed(PulseAdError.COULD_NOT_PLAY);
                            }
                        } else {
                            pulseVideoAd.adFailed(PulseAdError.COULD_NOT_PLAY);
                        }

                        PulsePlaybackException pulsePlaybackException = new PulsePlaybackException(exception);
                        // Only stop ad break if no passback ads nor more ads are to be played
                        if (hasPassback(pulseVideoAd) || pulseAdBreak.getPlayableAdsRemaining() != 0) {
                            Map<String, Object> properties = new HashMap<>();
                            properties.put("error", pulsePlaybackException);
                            mEventEmitter.emit("adError", properties);
                        } else {
                            handleError(new PulsePlaybackException(pulsePlaybackException));
                        }
                    }

                    private boolean hasPassback(PulseVideoAd pulseVideoAd) {
                        boolean hasPassback = false;
                        try {
                            hasPassback = pulseVideoAd.hasPassback();
                        } catch (NullPointerException ex) {
                            // Querying passback can throw for an empty ad; treat it as no passback
                        }
                        return hasPassback;
                    }
                }, (@NonNull final PulseVideoAd pulseVideoAd) -> {
                    if (mListener != null) {
                        mListener.onOpenClickthrough(pulseVideoAd);
                    }
                });
            } else {
                if (!shouldPlayAdBreak) {
                    pulseAdBreak.stopAdBreak();
                    if (mPulseSession != null && !mIsContentStarted) {
                        mIsContentStarted = true;
                        mPulseSession.contentStarted();
                    }
                }
                if (mEventHolder == null) {
                    // This bare play has no properties, so startContentPlayback emits it but
                    // sessionEnded leaves it held.
                    mEventHolder = new Event("play");
                }
            }
        }

        @Override
        public void startAdPlayback(PulseVideoAd pulseVideoAd, float adSkipOffset) {
            // Does nothing to playback if this break made no ad player.
            mPulseVideoAd = pulseVideoAd;
            if (mPulseAdPlayer != null) {
                mPulseAdPlayer.loadAd(pulseVideoAd);
            }
        }

        @Override
        public void showPauseAd(PulsePauseAd pulsePauseAd) {
            // The ad flag is set only when a pause ad is shown, which blocks content play
            // requests until the ad is closed or fails.
            if (mPauseAdHandler != null && mWasPausedByUser && pulsePauseAd != null) {
                mIsAdDisplayed = true;
                mPauseAdHandler.showPauseAd(pulsePauseAd);
            }
            // Cleared either way, so a later pause that is not from the user cannot show a pause
            // ad.
            mWasPausedByUser = false;
        }

        @Override
        public void sessionEnded() {
            releaseAdPlayer();

            if (mPauseAdHandler != null) {
                mPauseAdHandler.release();
                mPauseAdHandler = null;
            }

            // Cleared so the next play of content creates a new session.
            mPulseSession = null;

            if (mEventHolder != null && !mEventHolder.getProperties().isEmpty()) {
                // Only re-emit a held event that carries properties
                emitEventHolderIfAvailable();
            }
        }

        @Override
        public void illegalOperationOccurred(com.ooyala.pulse.Error error) {
            Log.e(TAG, "illegalOperationOccurred: " + error.getMessage());
            handleError(new PulseIllegalOperationException(error));
        }

        /**
         * Postrolls always play. Otherwise the playhead must be past the recorded seek. For
         * example, with no seek recorded (-1) and the playhead at 30000, the break plays. After a
         * seek to 60000 while ads were disabled, the playhead at 30000 fails the first test, so
         * the break is skipped.
         */
        private boolean shouldPlayAdBreak(PulseAdBreak pulseAdBreak) {
            // Postroll ad should always be played
            if (pulseAdBreak.getAdBreakType() == RequestSettings.AdBreakType.POSTROLL) {
                return true;
            }

            return (mLastSeekToPosition < mBaseVideoView.getCurrentPosition()) && (mLastSeekToPosition == PLAY_AD || !isAdsDisabled());
        }

    }
}
