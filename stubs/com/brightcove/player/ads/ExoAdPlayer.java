// Stand-in for the video player's ad renderer: plays an AdAsset's url with android.media.MediaPlayer
// and reports its progress about every second.
package com.brightcove.player.ads;

import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;

import com.brightcove.player.event.EventEmitter;
import com.brightcove.player.view.BaseVideoView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

public final class ExoAdPlayer implements AdPlayer<AdAsset> {

    private static final long PROGRESS_INTERVAL_MS = 1000;

    private final EventEmitter mEventEmitter;
    private final List<Listener<AdAsset>> mListeners = new ArrayList<>();
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final Runnable mProgressTick = this::reportProgress;
    private MediaPlayer mMediaPlayer;
    private AdAsset mAdAsset;
    private boolean mPrepared;
    private boolean mPaused;

    private ExoAdPlayer(EventEmitter eventEmitter) {
        mEventEmitter = eventEmitter;
        mEventEmitter.emit("adBreakStarted");
    }

    public static ExoAdPlayer create(BaseVideoView baseVideoView) {
        return new ExoAdPlayer(baseVideoView.getEventEmitter());
    }

    @Override
    public void addListener(Listener<AdAsset> listener) {
        mListeners.add(listener);
    }

    @Override
    public void loadAd(AdAsset adAsset) {
        releasePlayer();
        mAdAsset = adAsset;
        mMediaPlayer = new MediaPlayer();
        mMediaPlayer.setOnPreparedListener(player -> {
            mPrepared = true;
            tell(listener -> listener.onDurationChanged(player.getDuration()));
            player.start();
            mHandler.postDelayed(mProgressTick, PROGRESS_INTERVAL_MS);
            tell(listener -> listener.onAdStarted(adAsset));
        });
        mMediaPlayer.setOnCompletionListener(player -> {
            mHandler.removeCallbacks(mProgressTick);
            tell(listener -> listener.onAdCompleted(adAsset));
        });
        mMediaPlayer.setOnErrorListener((player, what, extra) -> {
            fail(new IOException("Playback error " + what + ", " + extra));
            return true;
        });
        try {
            mMediaPlayer.setDataSource(adAsset.getUrl());
            mMediaPlayer.prepareAsync();
        } catch (IOException | RuntimeException e) {
            // Reported later, as a player reports a source that fails to load.
            mHandler.post(() -> fail(e));
        }
    }

    @Override
    public void playAd() {
        if (mPrepared && mPaused) {
            mPaused = false;
            mMediaPlayer.start();
            mHandler.postDelayed(mProgressTick, PROGRESS_INTERVAL_MS);
            tell(listener -> listener.onAdResumed(mAdAsset));
        }
    }

    @Override
    public void pauseAd() {
        if (mPrepared && !mPaused) {
            mPaused = true;
            mMediaPlayer.pause();
            mHandler.removeCallbacks(mProgressTick);
            tell(listener -> listener.onAdPaused(mAdAsset));
        }
    }

    @Override
    public void seekTo(long time) {
        if (mPrepared) {
            mMediaPlayer.seekTo((int) time);
        }
    }

    @Override
    public void skipAd() {
        if (mMediaPlayer != null) {
            AdAsset adAsset = mAdAsset;
            releasePlayer();
            tell(listener -> listener.onAdSkipped(adAsset));
        }
    }

    @Override
    public void release() {
        releasePlayer();
        mListeners.clear();
        mEventEmitter.emit("adBreakCompleted");
    }

    private void reportProgress() {
        long position = mMediaPlayer.getCurrentPosition();
        mHandler.postDelayed(mProgressTick, PROGRESS_INTERVAL_MS);
        tell(listener -> listener.onAdProgress(position, mAdAsset));
    }

    // The error comes as the cause of the reported exception, as a player's playback exception
    // wraps its source's error.
    private void fail(Exception cause) {
        AdAsset adAsset = mAdAsset;
        releasePlayer();
        tell(listener -> listener.onError(adAsset, new Exception("Ad playback failed", cause)));
    }

    private void releasePlayer() {
        mHandler.removeCallbacksAndMessages(null);
        if (mMediaPlayer != null) {
            mMediaPlayer.release();
            mMediaPlayer = null;
        }
        mPrepared = false;
        mPaused = false;
    }

    // Over a copy, since a listener may release this player while it is told.
    private void tell(Consumer<Listener<AdAsset>> call) {
        new ArrayList<>(mListeners).forEach(call);
    }
}
