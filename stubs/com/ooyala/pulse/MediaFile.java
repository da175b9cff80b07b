// Stand-in for the ad server SDK's media file of an ad.
package com.ooyala.pulse;

import java.net.URI;

public class MediaFile {

    private final URI mUri;

    public MediaFile(URI uri) {
        mUri = uri;
    }

    public URI getURI() {
        return mUri;
    }
}
