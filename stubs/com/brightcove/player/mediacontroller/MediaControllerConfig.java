// Stand-in for the video player's media controller settings: the key dispatcher it carries.
package com.brightcove.player.mediacontroller;

public class MediaControllerConfig {

    private final MediaControllerKeyDispatcher mKeyDispatcher;

    private MediaControllerConfig(MediaControllerKeyDispatcher keyDispatcher) {
        mKeyDispatcher = keyDispatcher;
    }

    public MediaControllerKeyDispatcher getMediaControllerKeyDispatcher() {
        return mKeyDispatcher;
    }

    public static class Builder {

        private MediaControllerKeyDispatcher mKeyDispatcher;

        public Builder setMediaControllerKeyDispatcher(MediaControllerKeyDispatcher keyDispatcher) {
            mKeyDispatcher = keyDispatcher;
            return this;
        }

        public MediaControllerConfig build() {
            return new MediaControllerConfig(mKeyDispatcher);
        }
    }
}
