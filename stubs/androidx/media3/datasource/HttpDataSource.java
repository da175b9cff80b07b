// Stand-in for media3's HTTP data source: its error for an HTTP response code.
package androidx.media3.datasource;

import java.io.IOException;

public interface HttpDataSource {

    class InvalidResponseCodeException extends IOException {

        /**
         * The code is only in the message, unlike media3's exception, which also keeps it in its
         * responseCode field.
         */
        public InvalidResponseCodeException(int responseCode) {
            super("Response code: " + responseCode);
        }
    }
}
