/*
 * Shows a still-image ad over the video while playback is paused. create adds a full-size
 * PauseAdView on the video view and routes that view's clicks back here. showPauseAd either reuses
 * the image already loaded for the same URL or starts an asynchronous load, showing a spinner
 * until the load reports the still as set. Showing hands key handling to the overlay, and hiding
 * hands it back. Display, close and error notices go both to the Listener and out as emitter
 * events. mLoadImageTask marks the latest load, so completions from cancelled or replaced loads
 * are ignored.
 */
package com.brightcove.pulse;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.brightcove.player.display.tasks.LoadImageTask;
import com.brightcove.player.event.EventEmitter;
import com.brightcove.player.mediacontroller.MediaControllerConfig;
import com.brightcove.player.util.Objects;
import com.brightcove.player.view.BaseVideoView;
import com.ooyala.pulse.PulsePauseAd;

import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

class PauseAdHandler implements PauseAdView.Listener {

  private static final String TAG = PauseAdHandler.class.getSimpleName();

  interface Listener {
    void onPauseAdDisplayed(@NonNull PulsePauseAd pulsePauseAd);

    void onPauseAdClosed(@NonNull PulsePauseAd pulsePauseAd);

    void onPauseAdError(@NonNull PulsePauseAd pulsePauseAd);
  }

  @NonNull
  private final EventEmitter mEventEmitter;

  @NonNull
  private final PauseAdView mPauseAdView;

  @Nullable
  private LoadImageTask mLoadImageTask;

  @Nullable
  private URL mCurrentImageUrl;

  @Nullable
  private PulsePauseAd mCurrentPulsePauseAd;

  @Nullable
  private Listener mListener;

  /**
   * Adds the overlay to the video view with MATCH_PARENT in both directions and centre gravity so
   * it covers the whole player, then builds the handler around that view.
   */
  static PauseAdHandler create(@NonNull BaseVideoView baseVideoView,
                               @NonNull Listener listener) {
    listener = Objects.requireNonNull(listener, "Listener cannot be null");
    baseVideoView = Objects.requireNonNull(baseVideoView, "BaseVideoView cannot be null");
    Context context = baseVideoView.getContext();
    PauseAdView pauseAdView = new PauseAdView(context);
    FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT, Gravity.CENTER);
    baseVideoView.addView(pauseAdView, layoutParams);
    return new PauseAdHandler(baseVideoView.getEventEmitter(), pauseAdView, listener);
  }

  private PauseAdHandler(@NonNull EventEmitter eventEmitter,
                         @NonNull PauseAdView pauseAdView,
                         @NonNull Listener listener) {
    mEventEmitter = Objects.requireNonNull(eventEmitter, "EventEmitter cannot be null");
    mPauseAdView = Objects.requireNonNull(pauseAdView, "PauseAdViewCannot be null");
    mListener = Objects.requireNonNull(listener, "Listener cannot be null");
    // Play and learn-more clicks on the overlay come back to onPlayClicked and onLearnMoreClicked
    // here.
    mPauseAdView.setListener(this);
  }

  void showPauseAd(@NonNull PulsePauseAd pulsePauseAd) {
    // Detaching and re-appending the overlay makes it the last child of its parent, so it draws
    // above any views added to the video view since it was created.
    removeView(mPauseAdView, true);
    mCurrentPulsePauseAd = pulsePauseAd;
    final URL resourceUrl = pulsePauseAd.getResourceURL();
    // The learn-more link is shown only for ads that carry a click-through URL.
    final boolean showLearnMore = pulsePauseAd.getClickThroughURL() != null;
    final ImageView pauseAdImageView = mPauseAdView.getPauseAdImageView();
    // If the layout has no image view, nothing is shown and no notice is sent, although the ad has
    // already become current.
    if (pauseAdImageView != null) {
      // For example, pausing twice on an ad with the same resource URL skips the reload the second
      // time. hidePauseAd clears the URL when a load was cut short, which forces a fresh load.
      if (mCurrentImageUrl == null || !mCurrentImageUrl.equals(resourceUrl)) {
        try {
          // The URI comes first, so an unusable URL is neither remembered nor left a listener.
          URI[] imageUris = new URI[]{resourceUrl.toURI()};
          mCurrentImageUrl = resourceUrl;
          mLoadImageTask = new LoadImageTask(mPauseAdView.getPauseAdImageView(), mEventEmitter);
          // The local copy is the identity token compared in the callback, because the field
          // itself is replaced or nulled later.
          final LoadImageTask loadImageTask = mLoadImageTask;
          mLoadImageTask.setSuccessEventType("didSetVideoStill");
          // Registered once, so each load shows the ad a single time when the task reports the
          // still as set, unless the load was since hidden or released; the learn-more flag is
          // captured at this point.
          mEventEmitter.once("didSetVideoStill", event -> {
            if (mLoadImageTask == loadImageTask) {
              showPauseAd(showLearnMore);
            }
          });
          // Runs the download on the shared thread pool; the result comes back only through the
          // didSetVideoStill event.
          mLoadImageTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, imageUris);
          // Only the spinner and the container are shown here; the image and play button appear
          // once the success event arrives.
          mPauseAdView.showLoadingPauseAd();
        } catch (URISyntaxException e) {
          Log.e(TAG, "Error displaying Pause Ad", e);
          // hidePauseAd runs while the ad is still current, so the listener gets a closed notice
          // and a dismissed event before the error notice.
          hidePauseAd();
          if (mListener != null) {
            mListener.onPauseAdError(mCurrentPulsePauseAd);
          }
        }
      } else {
        // The image view still holds this URL's image, so the ad is revealed at once without a
        // load.
        showPauseAd(showLearnMore);
      }
    }
  }

  /**
   * Cancels any pending image load, forgetting its URL so the next pause loads it again, hands key
   * handling back to the default controller and sends a closed notice only when an ad is current.
   */
  void hidePauseAd() {
    if (mLoadImageTask != null) {
      // A finished load keeps its URL, so showing the same image again skips the download.
      if (mLoadImageTask.getStatus() != AsyncTask.Status.FINISHED) {
        mCurrentImageUrl = null;
      }
      mLoadImageTask.cancel(true);
    }
    disableTvControls();
    mPauseAdView.hidePauseAd();
    // Clearing the field makes any late success event from the cancelled load fail the identity
    // check in showPauseAd.
    mLoadImageTask = null;
    // The current ad is not cleared here, so every call sends another closed notice for the same
    // ad.
    if (mCurrentPulsePauseAd != null) {
      if (mListener != null) {
        mListener.onPauseAdClosed(mCurrentPulsePauseAd);
      }
      Map<String, Object> properties = new HashMap<>();
      properties.put("pulsePauseAd", mCurrentPulsePauseAd);
      mEventEmitter.emit("pulsePauseAdDismissed", properties);
    }
  }

  /**
   * Takes over key dispatch before revealing the ad, then notifies the listener and emits the ad
   * under the pulsePauseAd key.
   */
  private void showPauseAd(boolean showLearnMore) {
    enableTvControls();
    mPauseAdView.showPauseAd(showLearnMore);
    if (mCurrentPulsePauseAd != null) {
      if (mListener != null) {
        mListener.onPauseAdDisplayed(mCurrentPulsePauseAd);
      }
      Map<String, Object> properties = new HashMap<>();
      properties.put("pulsePauseAd", mCurrentPulsePauseAd);
      mEventEmitter.emit("pulsePauseAdDisplayed", properties);
    }
  }

  private void enableTvControls() {
    // Makes the overlay the media controller's key dispatcher, so remote keys reach
    // PauseAdView.dispatchKeyEvent while the ad is visible.
    MediaControllerConfig.Builder builder = new MediaControllerConfig
            .Builder()
            .setMediaControllerKeyDispatcher(mPauseAdView);
    Map<String, Object> properties = new HashMap<>();
    properties.put("mediaControllerConfig", builder.build());
    mEventEmitter.emit("setMediaControllerConfig", properties);
  }

  private void disableTvControls() {
    mEventEmitter.emit("restoreDefaultMediaController");
  }

  @Override
  public void onPlayClicked() {
    // Hiding first means the closed notice and the controller restore happen before the play event
    // resumes content.
    hidePauseAd();
    mEventEmitter.emit("play");
  }

  @Override
  public void onLearnMoreClicked() {
    if (mCurrentPulsePauseAd != null) {
      try {
        // If the click-through URL is missing, the exception thrown here is caught and only
        // logged. The same happens when no activity handles the intent, and in both cases the
        // click-through is not reported to the ad.
        Intent intent = new Intent(Intent.ACTION_VIEW).
          setData(Uri.parse(mCurrentPulsePauseAd.getClickThroughURL().toString()));
        mPauseAdView.getContext().startActivity(intent);
        mCurrentPulsePauseAd.adClickThroughTriggered();
      } catch (NullPointerException | ActivityNotFoundException e) {
        Log.e(TAG, "Error triggering learn more", e);
      }
    }
  }

  /**
   * Removes the overlay for good, cancels a pending image load and drops the ad and listener, so
   * later callbacks notify no one.
   */
  void release() {
    if (mLoadImageTask != null) {
      mLoadImageTask.cancel(true);
      mLoadImageTask = null;
    }
    // False means the overlay's children are removed as well and it is not added back.
    removeView(mPauseAdView, false);
    mCurrentPulsePauseAd = null;
    mListener = null;
  }

  /**
   * Walks up to the first ViewGroup ancestor. If the overlay is not attached, only its visibility
   * changes. When re-adding, the overlay is appended at the end, which puts it at the top of the
   * drawing order, and it is made visible again.
   */
  private void removeView(PauseAdView pauseAdView, boolean reAddViewOnTop) {
    pauseAdView.setVisibility(View.INVISIBLE);
    ViewParent viewParent = pauseAdView.getParent();
    while (viewParent != null && !(viewParent instanceof ViewGroup)) {
      viewParent = viewParent.getParent();
    }
    if (viewParent != null) {
      ViewGroup parentViewGroup = (ViewGroup) viewParent;
      parentViewGroup.removeView(pauseAdView);
      if (reAddViewOnTop) {
        parentViewGroup.addView(pauseAdView);
        pauseAdView.setVisibility(View.VISIBLE);
      } else {
        pauseAdView.removeAllViews();
      }
    }
  }
}
