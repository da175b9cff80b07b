// Stand-in for the video player's hook that takes the remote's keys from its media controller.
package com.brightcove.player.mediacontroller;

import android.view.KeyEvent;

public interface MediaControllerKeyDispatcher {
    boolean dispatchKeyEvent(KeyEvent event);
}
