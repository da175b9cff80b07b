package com.brightcove.pulse;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.annotation.AttrRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.brightcove.player.ads.AdAsset;
import com.brightcove.player.ads.AdPlayer;
import com.brightcove.player.mediacontroller.MediaControllerKeyDispatcher;
import com.brightcove.player.util.StringUtil;

import java.util.concurrent.TimeUnit;

/**
 * Ad overlay that mirrors ad playback state into its labels and the player's play/pause buttons,
 * and routes remote-control keys during an ad. Every view reference may be null, so each use is
 * guarded.
 */
public class PulseAdView extends FrameLayout implements View.OnClickListener, AdPlayer.Listener<AdAsset>, MediaControllerKeyDispatcher {
    @Nullable
    ImageButton mPlayImageButton;
    @Nullable
    ImageButton mPauseImageButton;
    @Nullable
    TextView mAdNameTextView;
    @Nullable
    TextView mAdNumberTextView;
    @Nullable
    TextView mAdCountDownTextView;
    @Nullable
    TextView mLearnMoreTextView;
    @Nullable
    TextView mSkipAdTextView;
    @Nullable
    String mCurrentLearnMoreUrl;
    @Nullable
    Listener mListener;

    /**
     * Long.MIN_VALUE until onDurationChanged runs; progress events arriving before that leave the
     * countdown unchanged.
     */
    private long mCurrentAdDuration = Long.MIN_VALUE;
    /**
     * Volatile because playback callbacks may arrive on a thread other than the one handling key
     * events, which reads this flag.
     */
    private volatile boolean mIsAdPlaying;

    public PulseAdView(@NonNull Context context) {
        this(context, null);
    }

    public PulseAdView(@NonNull Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PulseAdView(@NonNull Context context, @Nullable AttributeSet attrs, @AttrRes int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // The layout can be replaced through the pulse_view_layout_id attribute; pulse_ad_view is
        // used when none is given.
        TypedArray typedArray = context.getTheme().obtainStyledAttributes(attrs, R.styleable.PulseAdView, defStyleAttr, 0);

        int pulseViewLayoutId;
        try {
            pulseViewLayoutId = typedArray.getResourceId(R.styleable.PulseAdView_pulse_view_layout_id, R.layout.pulse_ad_view);
        } finally {
            // The TypedArray must be recycled even if the lookup throws, hence the finally block.
            typedArray.recycle();
        }

        // Any view id missing from a custom layout leaves its field null, and that control is
        // simply skipped later.
        View view = LayoutInflater.from(context).inflate(pulseViewLayoutId, this);
        mAdNameTextView = view.findViewById(R.id.pulse_ad_name_view);
        mAdNumberTextView = view.findViewById(R.id.pulse_ad_number_view);
        mAdCountDownTextView = view.findViewById(R.id.pulse_ad_countdown_view);
        mLearnMoreTextView = view.findViewById(R.id.pulse_ad_learn_more_view);
        mSkipAdTextView = view.findViewById(R.id.pulse_skip_ad_view);
        if (mLearnMoreTextView != null) {
            mLearnMoreTextView.setOnClickListener(this);
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // The play and pause buttons belong to the player's controller, not this layout, so they
        // are looked up from the root view. That lookup only works once the view is attached to a
        // window.
        mPlayImageButton = getRootView().findViewById(com.brightcove.exoplayer.R.id.exo_play);
        if (mPlayImageButton != null) {
            mPlayImageButton.setFocusable(true);
            mPlayImageButton.setFocusableInTouchMode(true);
            mPlayImageButton.setOnClickListener(this);
        }
        mPauseImageButton = getRootView().findViewById(com.brightcove.exoplayer.R.id.exo_pause);
        if (mPauseImageButton != null) {
            mPauseImageButton.setFocusable(true);
            mPauseImageButton.setFocusableInTouchMode(true);
            // Pause gets initial focus so a D-pad user lands on a usable control as the ad begins.
            mPauseImageButton.requestFocus();
            mPauseImageButton.setOnClickListener(this);
        }
    }

    /**
     * Sets a listener to receive clicks on the ad controls of this view.
     *
     * @param listener the listener that will receive the ad control clicks
     */
    public void setListener(@Nullable Listener listener) {
        mListener = listener;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onClick(View v) {
        // Every click is dropped while no listener is set, including skip.
        int viewId = v.getId();
        if (mListener != null) {
            if (viewId == R.id.pulse_ad_learn_more_view) {
                mListener.onLearnMoreClicked(mCurrentLearnMoreUrl);
            } else if (viewId == com.brightcove.exoplayer.R.id.exo_pause) {
                mListener.onPauseAdClicked();
            } else if (viewId == com.brightcove.exoplayer.R.id.exo_play) {
                mListener.onPlayAdClicked();
            } else if (viewId == R.id.pulse_skip_ad_view) {
                skipAd();
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onAdProgress(long position, @NonNull AdAsset adAsset) {
        // Uses the last duration reported through onDurationChanged, not one taken from the asset.
        updateProgress(position, mCurrentAdDuration);
        updateSkipAd(adAsset.isSkippable(), position, adAsset.getSkipOffset());
    }

    /**
     * {@inheritDoc}
     */
    public void onDurationChanged(long duration) {
        mCurrentAdDuration = duration;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onAdStarted(@NonNull AdAsset adAsset) {
        mIsAdPlaying = true;
        hideButton(mPlayImageButton);
        showButtonAndRequestFocus(mPauseImageButton);
        updateAdTitle(adAsset.getAdTitle());
        updateLearnMoreUrl(adAsset.getUrl());
        updateAdNumber(adAsset.getAdNumber(), adAsset.getTotalAdsInAdBreak());
        // Position 0 shows the full skip countdown from the start of the ad.
        updateSkipAd(adAsset.isSkippable(), 0, adAsset.getSkipOffset());
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onAdCompleted(@NonNull AdAsset ad) {
        mIsAdPlaying = false;
        hideButton(mPauseImageButton);
        hideButton(mPlayImageButton);
        resetSkipButton();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onAdPaused(@NonNull AdAsset ad) {
        mIsAdPlaying = false;
        hideButton(mPauseImageButton);
        showButtonAndRequestFocus(mPlayImageButton);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onAdResumed(@NonNull AdAsset ad) {
        mIsAdPlaying = true;
        hideButton(mPlayImageButton);
        showButtonAndRequestFocus(mPauseImageButton);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onAdSkipped(@NonNull AdAsset ad) {
        mIsAdPlaying = false;
        resetSkipButton();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onError(@NonNull AdAsset adAsset, @NonNull Exception e) {
        mIsAdPlaying = false;
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Returning true consumes the key. Up, down, fast forward and rewind are swallowed, so
        // they cannot move focus or seek during an ad.
        switch (event.getKeyCode()) {
            case KeyEvent.KEYCODE_DPAD_UP:
            case KeyEvent.KEYCODE_DPAD_DOWN:
            case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD:
            case KeyEvent.KEYCODE_MEDIA_REWIND: {
                return true;
            }
            case KeyEvent.KEYCODE_DPAD_LEFT: {
                // Focus moves only on key release, but both the press and the release are
                // consumed.
                if (event.getAction() == KeyEvent.ACTION_UP) {

                    // Left goes to whichever of pause or play is currently shown, based on the
                    // playing flag.
                    if (mIsAdPlaying) {
                        if (mPauseImageButton != null) {
                            mPauseImageButton.requestFocus();
                        }
                    } else {
                        if (mPlayImageButton != null) {
                            mPlayImageButton.requestFocus();
                        }
                    }
                }
                return true;
            }

            case KeyEvent.KEYCODE_DPAD_RIGHT: {
                if (event.getAction() == KeyEvent.ACTION_UP && mSkipAdTextView != null) {
                    mSkipAdTextView.requestFocus();
                }
                return true;
            }
            // Center clicks skip only while the skip label has focus. Otherwise the switch falls
            // through to return false, so center still reaches the focused play or pause button.
            case KeyEvent.KEYCODE_DPAD_CENTER: {
                if (mSkipAdTextView != null && mSkipAdTextView.isFocused()) {
                    if (event.getAction() == KeyEvent.ACTION_UP) {
                        mSkipAdTextView.performClick();
                    }
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Sets the ad title text.
     *
     * @param adTitle the title of the current ad
     */
    private void updateAdTitle(String adTitle) {
        if (mAdNameTextView != null) {
            mAdNameTextView.setText(adTitle);
        }
    }

    /**
     * Stores the learn more url and shows the learn more view only when the url is not empty.
     *
     * @param url the click through url of the current ad
     */
    private void updateLearnMoreUrl(String url) {
        mCurrentLearnMoreUrl = url;
        if (mLearnMoreTextView != null) {
            // A null or empty url hides the label with INVISIBLE rather than GONE, so the
            // surrounding layout does not shift.
            if (url != null && !url.isEmpty()) {
                mLearnMoreTextView.setVisibility(VISIBLE);
            } else {
                mLearnMoreTextView.setVisibility(INVISIBLE);
            }
        }
    }

    /**
     * Callback for when the skip ad button is clicked
     */
    private void skipAd() {
        if (mListener != null) {
            mListener.onSkipAdClicked();
        }
    }

    /**
     * Set the ad x of y layout
     *
     * @param currentAd     the current ad index being played
     * @param numberOfAds the total number of ads in the break
     */
    private void updateAdNumber(int currentAd, int numberOfAds) {
        if (mAdNumberTextView != null) {
            Context context = getContext();
            mAdNumberTextView.setVisibility(VISIBLE);
            mAdNumberTextView.setText(context.getString(R.string.pulse_ad_x_of_y, currentAd, numberOfAds));
        }
    }

    /**
     * Set the visibility of the skip message.
     *
     * @param isSkippable True if the ad is skippable, false otherwise
     * @param position    The current position in the ad
     * @param offset      The skip offset, after this point in the ad the user can skip it
     */
    private void updateSkipAd(boolean isSkippable, long position, long offset) {
        if (mSkipAdTextView != null) {
            if (isSkippable) {
                Context context = getContext();
                // Milliseconds are rounded up to whole seconds. For example, offset 5000 and
                // position 3400 leave 1600 ms, which shows as 2 seconds. Only once the offset is
                // reached does the value give 0 and turn the label into the skip prompt.
                long skipRemainingTimeInMs = (offset - position);
                long skipRemainingTimeInSeconds = Math.max(TimeUnit.MILLISECONDS.toSeconds(skipRemainingTimeInMs + 999), 0);
                // The count is cast to int only to pick the plural form; the long value itself is
                // what gets formatted.
                if (skipRemainingTimeInSeconds > 0) {
                    mSkipAdTextView.setText(context.getResources()
                            .getQuantityString(R.plurals.pulse_you_can_skip_text, (int) skipRemainingTimeInSeconds,
                                    skipRemainingTimeInSeconds));
                } else {
                    mSkipAdTextView.setText(context.getString(R.string.pulse_message_skip_ad));
                    // The click listener is attached only once the skip offset has been reached,
                    // so earlier taps do nothing. resetSkipButton removes it again.
                    mSkipAdTextView.setOnClickListener(this);
                }
                mSkipAdTextView.setVisibility(VISIBLE);
            } else {
                mSkipAdTextView.setVisibility(INVISIBLE);
            }
        }
    }

    /**
     * Updates the countdown text with the time remaining in the ad.
     *
     * @param position The position of the ad as it is currently playing
     * @param duration The duration of the ad
     */
    private void updateProgress(long position, long duration) {
        if (mAdCountDownTextView != null && duration != Long.MIN_VALUE) {
            Context context = getContext();
            // Goes negative if the position passes the reported duration.
            long timeRemainingInMs = duration - position;
            mAdCountDownTextView.setText(context.getString(R.string.pulse_time_left,
                    StringUtil.stringForTime(timeRemainingInMs)));
        }
    }

    /**
     * Resets the skip ad button after the ad is completed or skipped.
     */
    private void resetSkipButton() {
        if (mSkipAdTextView != null) {
            // The label's visibility is left unchanged here; only clicking is turned off until the
            // next skippable ad attaches the listener again.
            mSkipAdTextView.setOnClickListener(null);
            mSkipAdTextView.setClickable(false);
        }
    }

    /**
     * Hides the given button.
     *
     * @param buttonView the button view
     */
    private void hideButton(View buttonView) {
        if (buttonView != null) {
            // GONE rather than INVISIBLE, so a hidden button takes no space in the layout.
            buttonView.setVisibility(GONE);
        }
    }

    /**
     * Shows the given button and requests focus for it.
     *
     * @param buttonView the button view
     */
    private void showButtonAndRequestFocus(View buttonView) {
        if (buttonView != null) {
            buttonView.setVisibility(VISIBLE);
            buttonView.requestFocus();
        }
    }

    /**
     * Receives the ad control actions; this view only reports them and does not act on playback
     * itself.
     */
    public interface Listener {
        void onLearnMoreClicked(String url);

        void onSkipAdClicked();

        void onPauseAdClicked();

        void onPlayAdClicked();
    }
}
