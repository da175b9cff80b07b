/*
 * Inflates the pause-ad layout into itself and switches between loading, shown and hidden states
 * by setting the visibility of its children. Taps on play and learn-more are sent to the Listener
 * by view id. As a MediaControllerKeyDispatcher, it consumes navigation and seek keys and turns a
 * centre or play-pause key release into a play click. Each child lookup is null-checked, so a
 * layout that lacks a view simply skips that part.
 */
package com.brightcove.pulse;

import android.content.Context;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.brightcove.player.mediacontroller.MediaControllerKeyDispatcher;

/**
 * Pause Ad View Layout.
 */
public class PauseAdView extends FrameLayout implements View.OnClickListener,
  MediaControllerKeyDispatcher {

  /**
   * Receives taps that onClick resolves from the play and learn-more views, including clicks from
   * the key path.
   */
  interface Listener {
    void onPlayClicked();

    void onLearnMoreClicked();
  }

  @Nullable
  private View mPauseAdContainer;

  @Nullable
  private ProgressBar mLoadingProgressBar;

  @Nullable
  private ImageView mPauseAdImageView;

  @Nullable
  private ImageView mPlayImageView;

  @Nullable
  private TextView mLearnMoreText;

  @Nullable
  private Listener mListener;

  public PauseAdView(@NonNull Context context) {
    super(context);
    // Inflating with this view as the root attaches the layout's children directly to it, which is
    // why findViewById works immediately afterwards.
    LayoutInflater.from(context).inflate(R.layout.pulse_pause_ad_view, this);
    mPauseAdContainer = findViewById(R.id.container_pause_ad);
    mPauseAdImageView = findViewById(R.id.pause_ad_content);
    mPlayImageView = findViewById(R.id.pause_ad_play);
    mLearnMoreText = findViewById(R.id.pause_ad_learn_more);
    mLoadingProgressBar = findViewById(R.id.pause_ad_loading_indicator);
    if (mPlayImageView != null) {
      mPlayImageView.setOnClickListener(this);
    }
    if (mLearnMoreText != null) {
      mLearnMoreText.setOnClickListener(this);
    }
  }

  public void setListener(@Nullable Listener listener) {
    this.mListener = listener;
  }

  @Nullable
  public ImageView getPauseAdImageView() {
    return mPauseAdImageView;
  }

  /**
   * Leaves the image and play views as they were, which is hidden after hidePauseAd, so only the
   * container and spinner appear while loading.
   */
  public void showLoadingPauseAd() {
    showLearnMore(false);
    if (mPauseAdContainer != null) {
      mPauseAdContainer.setVisibility(View.VISIBLE);
    }

    if (mLoadingProgressBar != null) {
      mLoadingProgressBar.setVisibility(View.VISIBLE);
    }
  }

  public void showPauseAd(boolean learnMoreVisible) {
    if (mPauseAdImageView != null) {
      mPauseAdImageView.setVisibility(View.VISIBLE);
    }
    if (mPlayImageView != null) {
      mPlayImageView.setVisibility(View.VISIBLE);
    }
    showLearnMore(learnMoreVisible);
    if (mPauseAdContainer != null) {
      mPauseAdContainer.setVisibility(View.VISIBLE);
    }

    // INVISIBLE rather than GONE keeps the spinner's space in the layout, so the ad does not shift
    // when loading ends.
    if (mLoadingProgressBar != null) {
      mLoadingProgressBar.setVisibility(View.INVISIBLE);
    }
  }

  /**
   * Hides every part but keeps the layout sizes; the overlay view itself stays attached and
   * visible.
   */
  public void hidePauseAd() {
    if (mLoadingProgressBar != null) {
      mLoadingProgressBar.setVisibility(View.INVISIBLE);
    }
    if (mPauseAdContainer != null) {
      mPauseAdContainer.setVisibility(View.INVISIBLE);
    }
    if (mPauseAdImageView != null) {
      mPauseAdImageView.setVisibility(View.INVISIBLE);
    }
    if (mPlayImageView != null) {
      mPlayImageView.setVisibility(View.INVISIBLE);
    }
    if (mLearnMoreText != null) {
      mLearnMoreText.setVisibility(View.INVISIBLE);
    }
  }

  @Override
  public boolean dispatchKeyEvent(KeyEvent keyEvent) {
    switch (keyEvent.getKeyCode()) {
      case KeyEvent.KEYCODE_DPAD_UP:
      case KeyEvent.KEYCODE_DPAD_DOWN:
      case KeyEvent.KEYCODE_DPAD_LEFT:
      case KeyEvent.KEYCODE_DPAD_RIGHT:
      case KeyEvent.KEYCODE_MEDIA_REWIND:
      case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD:
        return true;

      case KeyEvent.KEYCODE_DPAD_CENTER:
      case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
        if (mPlayImageView != null) {
          // Only the release triggers the click, so one key press gives one play action, while the
          // press itself is still consumed.
          if (keyEvent.getAction() == KeyEvent.ACTION_UP) {
            mPlayImageView.performClick();
          }
          return true;
        }
        // Without a play view, the centre and play-pause keys are not consumed and reach the
        // default handling.
        break;

      default:
        break;
    }
    return false;
  }

  @Override
  public void onClick(View view) {
    // Both touch clicks and the performClick from the key path arrive here and are told apart by
    // id.
    int viewId = view.getId();
    if (mListener != null) {
      if (viewId == R.id.pause_ad_learn_more) {
        mListener.onLearnMoreClicked();
      } else if (viewId == R.id.pause_ad_play) {
        mListener.onPlayClicked();
      }
    }
  }

  private void showLearnMore(boolean visible) {
    if (mLearnMoreText != null) {
      if (visible) {
        mLearnMoreText.setVisibility(View.VISIBLE);
      } else {
        mLearnMoreText.setVisibility(View.INVISIBLE);
      }
    }
  }
}
