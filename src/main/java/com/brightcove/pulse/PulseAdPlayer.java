/*
 * Plays a Pulse video ad through an inner AdPlayer of AdAsset, built on ExoAdPlayer. Each
 * PulseVideoAd is converted into an AdAsset, and the inner player's callbacks are relayed to the
 * registered listeners in terms of the current PulseVideoAd. The PulseAdView overlay listens to
 * the inner player directly and serves as the media controller's key dispatcher. Its skip, pause
 * and play buttons drive the inner player, and learn-more goes to the PulseOnClickListener.
 * mCurrentPulseVideoAd, set by loadAd, is read by all these callbacks, which do nothing until it
 * is set. release hands keys back, removes the overlay, releases the inner player and clears the
 * listeners.
 */
package com.brightcove.pulse;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.VisibleForTesting;

import com.brightcove.player.ads.AdAsset;
import com.brightcove.player.ads.AdPlayer;
import com.brightcove.player.ads.ExoAdPlayer;
import com.brightcove.player.event.EventEmitter;
import com.brightcove.player.mediacontroller.MediaControllerConfig;
import com.brightcove.player.model.DeliveryType;
import com.brightcove.player.util.Objects;
import com.brightcove.player.view.BaseVideoView;
import com.ooyala.pulse.MediaFile;
import com.ooyala.pulse.PulseAdBreak;
import com.ooyala.pulse.PulseVideoAd;
import com.ooyala.pulse.RequestSettings;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A {@link AdPlayer} implementation that displays the passed in {@link PulseVideoAd}.
 */
public final class PulseAdPlayer implements AdPlayer<PulseVideoAd> {

  private static final String TAG = PulseAdPlayer.class.getSimpleName();
  @NonNull
  private final EventEmitter mEventEmitter;
  /**
   * Does the actual playback; this class only converts ads and relays events.
   */
  @NonNull
  private AdPlayer<AdAsset> mAdPlayer;
  /**
   * A copy-on-write list, so listeners can be added or removed during a callback loop without
   * breaking the iteration.
   */
  @NonNull
  private final List<Listener<PulseVideoAd>> mListeners = new CopyOnWriteArrayList<>();
  @NonNull
  private PulseAdView mPulseAdView;
  /**
   * Supplies the break type and the counts used to number each ad within the break.
   */
  @NonNull
  private final PulseAdBreak mPulseAdBreak;
  /**
   * Null until the first loadAd; while null, all relayed callbacks are dropped.
   */
  @Nullable
  private PulseVideoAd mCurrentPulseVideoAd;

  /**
   * Creates a {@link PulseAdPlayer} with a ExoAdPlayer.
   */
  @NonNull
  public static PulseAdPlayer createWithExoplayer(@NonNull BaseVideoView baseVideoView,
                                                  @NonNull PulseAdBreak pulseAdBreak,
                                                  @NonNull Listener<PulseVideoAd> listener,
                                                  @NonNull final PulseOnClickListener
                                                    pulseOnClickListener) {
    baseVideoView = Objects.requireNonNull(baseVideoView, "BaseVideoView cannot be null");
    Context context = baseVideoView.getContext();
    AdPlayer<AdAsset> adPlayer = ExoAdPlayer.create(baseVideoView);
    // With the video view as the root, inflate attaches the layout and returns the video view, so
    // the overlay is looked up by id afterwards.
    View view = LayoutInflater.from(context).inflate(R.layout.pulse_ad_layout, baseVideoView);
    PulseAdView pulseAdView = view.findViewById(R.id.pulse_ad_view);

    return new PulseAdPlayer(baseVideoView.getEventEmitter(), adPlayer, pulseAdView,
            pulseAdBreak, listener, pulseOnClickListener);
  }

  /**
   * PulseAdPlayer constructor.
   *
   * @param eventEmitter the EventEmitter used to dispatch events.
   * @param adPlayer the AdPlayer used to play the ad assets.
   * @param pulseAdView the PulseAdView used to display the Pulse Ad.
   * @param pulseAdBreak the PulseAdBreak wrapping Pulse Ads.
   * @param listener the listener listening to PulseVideoAd related events.
   * @param pulseOnClickListener the listener notified when "learn more" is clicked.
   */
  @VisibleForTesting
  PulseAdPlayer(@NonNull EventEmitter eventEmitter,
                @NonNull AdPlayer<AdAsset> adPlayer,
                @NonNull PulseAdView pulseAdView,
                @NonNull PulseAdBreak pulseAdBreak,
                @NonNull Listener<PulseVideoAd> listener,
                @NonNull final PulseOnClickListener pulseOnClickListener) {
    mEventEmitter = Objects.requireNonNull(eventEmitter, "EventEmitter cannot be null");
    mAdPlayer = Objects.requireNonNull(adPlayer, "AdPlayer cannot be null");
    mPulseAdBreak = Objects.requireNonNull(pulseAdBreak, "PulseAdBreak cannot be null");
    mPulseAdView = Objects.requireNonNull(pulseAdView, "PulseAdView cannot be null");

    // Key handling passes to the overlay as soon as the player is built, not when the first ad
    // loads.
    MediaControllerConfig.Builder builder = new MediaControllerConfig.Builder()
            .setMediaControllerKeyDispatcher(mPulseAdView);
    Map<String, Object> properties = new HashMap<>();
    properties.put("mediaControllerConfig", builder.build());
    mEventEmitter.emit("setMediaControllerConfig", properties);
    // The overlay gets the inner player's callbacks directly, in addition to the relay listener
    // registered at the end.
    this.mAdPlayer.addListener(mPulseAdView);
    this.mListeners.add(listener);
    mPulseAdView.setListener(new PulseAdView.Listener() {
      @Override
      public void onLearnMoreClicked(String url) {
        if (mCurrentPulseVideoAd != null) {
          pulseOnClickListener.onLearnMoreClicked(mCurrentPulseVideoAd);
        }
      }

      @Override
      public void onSkipAdClicked() {
        mAdPlayer.skipAd();
      }

      @Override
      public void onPauseAdClicked() {
        mAdPlayer.pauseAd();
      }

      @Override
      public void onPlayAdClicked() {
        mAdPlayer.playAd();
      }
    });
    // Each callback ignores the AdAsset it is given and reports mCurrentPulseVideoAd to every
    // listener instead.
    AdPlayer.Listener<AdAsset> adAssetListener = new AdPlayer.Listener<AdAsset>() {
      @Override
      public void onAdProgress(long progress, @NonNull AdAsset ad) {
        if (mCurrentPulseVideoAd != null) {
          for (Listener<PulseVideoAd> pulseVideoAdListener : mListeners) {
            pulseVideoAdListener
              .onAdProgress(progress, mCurrentPulseVideoAd);
          }
        }
      }

      public void onDurationChanged(long duration) {
      }

      @Override
      public void onAdStarted(@NonNull AdAsset ad) {
        if (mCurrentPulseVideoAd != null) {
          for (Listener<PulseVideoAd> playerVideoAdListener : mListeners) {
            playerVideoAdListener.onAdStarted(mCurrentPulseVideoAd);
          }
        }
      }

      @Override
      public void onAdCompleted(@NonNull AdAsset ad) {
        if (mCurrentPulseVideoAd != null) {
          for (Listener<PulseVideoAd> playerVideoAdListener : mListeners) {
            playerVideoAdListener.onAdCompleted(mCurrentPulseVideoAd);
          }
        }
      }

      @Override
      public void onAdPaused(@NonNull AdAsset ad) {
        if (mCurrentPulseVideoAd != null) {
          for (Listener<PulseVideoAd> playerVideoAdListener : mListeners) {
            playerVideoAdListener.onAdPaused(mCurrentPulseVideoAd);
          }
        }
      }

      @Override
      public void onAdResumed(@NonNull AdAsset ad) {
        if (mCurrentPulseVideoAd != null) {
          for (Listener<PulseVideoAd> playerVideoAdListener : mListeners) {
            playerVideoAdListener.onAdResumed(mCurrentPulseVideoAd);
          }
        }
      }

      @Override
      public void onAdSkipped(@NonNull AdAsset ad) {
        if (mCurrentPulseVideoAd != null) {
          for (Listener<PulseVideoAd> playerVideoAdListener : mListeners) {
            playerVideoAdListener.onAdSkipped(mCurrentPulseVideoAd);
          }
        }
      }

      @Override
      public void onError(@NonNull AdAsset ad, @NonNull Exception e) {
        if (mCurrentPulseVideoAd != null) {
          for (Listener<PulseVideoAd> playerVideoAdListener : mListeners) {
            // Each listener receives both error overloads, the exception-only one first.
            playerVideoAdListener.onError(e);
            playerVideoAdListener.onError(mCurrentPulseVideoAd, e);
          }
        }
      }
    };
    adPlayer.addListener(adAssetListener);
  }

  @Override
  public void addListener(@NonNull Listener<PulseVideoAd> listener) {
    this.mListeners.add(
      Objects.requireNonNull(listener, "listener cannot be null")
    );
  }

  public void removeListener(@NonNull Listener<PulseVideoAd> listener) {
    this.mListeners.remove(
      Objects.requireNonNull(listener, "listener cannot be null")
    );
  }

  @Override
  public void loadAd(@NonNull PulseVideoAd pulseVideoAd) {
    // The ad becomes current before conversion, so an ad with no media files still replaces the
    // previous one, but nothing is loaded or played and no callback fires.
    mCurrentPulseVideoAd = Objects.requireNonNull(pulseVideoAd, "pulseVideoAd cannot be null");
    AdAsset adAsset = convertToAdAsset(mCurrentPulseVideoAd);
    if (adAsset != null) {
      mAdPlayer.loadAd(adAsset);
      // Loading is followed at once by playback, so callers do not call playAd after loadAd.
      playAd();
    }
  }

  @Override
  public void playAd() {
    mAdPlayer.playAd();
  }

  @Override
  public void pauseAd() {
    mAdPlayer.pauseAd();
  }

  @Override
  public void seekTo(long time) {
    mAdPlayer.seekTo(time);
  }

  @Override
  public void release() {
    MediaControllerConfig.Builder builder = new MediaControllerConfig.Builder()
            .setMediaControllerKeyDispatcher(mPulseAdView);
    Map<String, Object> properties = new HashMap<>();
    properties.put("mediaControllerConfig", builder.build());
    // The emitted config names the overlay as key dispatcher, matching the one set in the
    // constructor.
    mEventEmitter.emit("restoreDefaultMediaController", properties);
    removePlayerView(mPulseAdView);
    mAdPlayer.release();
    this.mListeners.clear();
  }

  @Override
  public void skipAd() {
    mAdPlayer.skipAd();
  }

  private void removePlayerView(PulseAdView pulseAdView) {
    pulseAdView.setVisibility(View.INVISIBLE);
    ViewParent viewParent = pulseAdView.getParent();
    while (viewParent != null && !(viewParent instanceof ViewGroup)) {
      viewParent = viewParent.getParent();
    }
    if (viewParent != null) {
      ViewGroup parentViewGroup = (ViewGroup) viewParent;
      // Removing the children as well as the overlay itself leaves nothing of it behind in the
      // video view.
      pulseAdView.removeAllViews();
      parentViewGroup.removeView(pulseAdView);
    }
  }

  /**
   * Uses only the first media file and always declares MP4 delivery. The ad number counts from 1:
   * with 3 playable ads and 2 remaining it is 3 - 2 + 1 = 2. The skip offset goes from seconds to
   * milliseconds, so 5.5 becomes 5500.
   */
  private AdAsset convertToAdAsset(@NonNull PulseVideoAd pulseVideoAd) {
    AdAsset adAsset = null;
    AdAsset.AdType adType = getAdType(mPulseAdBreak);
    List<MediaFile> mediaFiles = pulseVideoAd.getMediaFiles();
    if (mediaFiles != null && !mediaFiles.isEmpty()) {
      MediaFile mediaFile = mediaFiles.get(0);
      int adsInAdBreak = mPulseAdBreak.getPlayableAdsTotal();
      int adNumber = adsInAdBreak - mPulseAdBreak.getPlayableAdsRemaining() + 1;
      adAsset = new AdAsset(
        pulseVideoAd.getIdentifier(),
        pulseVideoAd.getTitle(),
        mediaFile.getURI().toString(),
        DeliveryType.MP4,
        adType,
        pulseVideoAd.isSkippable(),
        (long) (pulseVideoAd.getSkipOffset() * 1000.0f),
        adNumber, mPulseAdBreak.getPlayableAdsTotal()
      );
    }
    return adAsset;
  }

  @NonNull
  private AdAsset.AdType getAdType(PulseAdBreak pulseAdBreak) {
    RequestSettings.AdBreakType adBreakType = pulseAdBreak.getAdBreakType();
    switch (adBreakType) {
      case PREROLL:
        return AdAsset.AdType.PREROLL;

      case MIDROLL:
        return AdAsset.AdType.MIDROLL;

      case POSTROLL:
        return AdAsset.AdType.POSTROLL;

      default:
        Log.e(TAG, "Unhandled pulse ad type " + adBreakType);
        return AdAsset.AdType.UNKNOWN;
    }
  }

  /**
   * Receives learn-more clicks together with the video ad that was current at the time.
   */
  interface PulseOnClickListener {
    void onLearnMoreClicked(@NonNull PulseVideoAd pulseVideoAd);
  }
}
