// Stand-in for the video player's playback: whether a bumper is used and has played.
package com.brightcove.player.playback;

public class ExoMediaPlayback {

    private boolean mUsingBumper;

    private boolean mBumperPlayed;

    public boolean isUsingBumper() {
        return mUsingBumper;
    }

    public void setUsingBumper(boolean usingBumper) {
        mUsingBumper = usingBumper;
    }

    public boolean didBumperPlay() {
        return mBumperPlayed;
    }

    public void setBumperPlayed(boolean bumperPlayed) {
        mBumperPlayed = bumperPlayed;
    }
}
