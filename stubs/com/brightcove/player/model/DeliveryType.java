// Stand-in for the video player's media delivery types.
package com.brightcove.player.model;

public enum DeliveryType {
    MP4
}
