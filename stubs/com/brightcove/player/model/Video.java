// Stand-in for the video player's content item.
package com.brightcove.player.model;

public class Video {
}
