// Stand-in for the video player's view: holds its event emitter, playback, controller, the
// playhead that it follows from "progress" and "seekTo", and the player's play and pause buttons.
package com.brightcove.player.view;

import android.content.Context;
import android.widget.FrameLayout;
import android.widget.ImageButton;

import com.brightcove.exoplayer.R;
import com.brightcove.player.controller.VideoPlaybackController;
import com.brightcove.player.event.Event;
import com.brightcove.player.event.EventEmitter;
import com.brightcove.player.playback.ExoMediaPlayback;

public class BaseVideoView extends FrameLayout {

    private final EventEmitter mEventEmitter = new EventEmitter();

    private final ExoMediaPlayback mPlayback = new ExoMediaPlayback();

    private final VideoPlaybackController mPlaybackController = new VideoPlaybackController();

    private long mPosition;

    public BaseVideoView(Context context) {
        super(context);
        addButton(R.id.exo_play, android.R.drawable.ic_media_play);
        addButton(R.id.exo_pause, android.R.drawable.ic_media_pause);
        mEventEmitter.on("progress", (Event event) -> mPosition = position(event, "playheadPosition"));
        mEventEmitter.on("seekTo", (Event event) -> mPosition = position(event, "seekPosition"));
    }

    private void addButton(int id, int image) {
        ImageButton button = new ImageButton(getContext());
        button.setId(id);
        button.setImageResource(image);
        addView(button, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
                android.view.Gravity.BOTTOM | android.view.Gravity.START));
    }

    private static long position(Event event, String key) {
        return event.properties.containsKey(key + "Long") ? event.getLongProperty(key + "Long")
                : event.getIntegerProperty(key);
    }

    public EventEmitter getEventEmitter() {
        return mEventEmitter;
    }

    public Object getPlayback() {
        return mPlayback;
    }

    public VideoPlaybackController getPlaybackController() {
        return mPlaybackController;
    }

    public int getCurrentPosition() {
        return (int) mPosition;
    }

    public long getCurrentPositionLong() {
        return mPosition;
    }
}
