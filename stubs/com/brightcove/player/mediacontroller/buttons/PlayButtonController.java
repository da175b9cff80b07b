// Stand-in for the video player's play button controller, the source of a pause that the viewer
// made.
package com.brightcove.player.mediacontroller.buttons;

public class PlayButtonController {
}
