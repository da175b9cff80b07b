// Stand-in for media3's error for a media format that no extractor reads.
package androidx.media3.exoplayer.source;

import java.io.IOException;

public class UnrecognizedInputFormatException extends IOException {

    public UnrecognizedInputFormatException(String message) {
        super(message);
    }
}
