// Stand-in for the media framework the JPEG extractor plugs into (common): a malformed container.
package common;

import java.io.IOException;

public class ParserException extends IOException {
    public ParserException(String message) {
        super(message);
    }
}
