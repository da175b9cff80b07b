// Stand-in for the ad server SDK's request settings and its ad break types.
package com.ooyala.pulse;

public class RequestSettings {

    public enum AdBreakType {
        PREROLL, MIDROLL, POSTROLL
    }
}
