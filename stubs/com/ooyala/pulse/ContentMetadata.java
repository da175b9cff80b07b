// Stand-in for the ad server SDK's content metadata, which the session here does not read.
package com.ooyala.pulse;

public class ContentMetadata {
}
