// Stand-in for the media framework the JPEG extractor plugs into (parser): the subtitle parser factory handed to inner extractors.
package parser;

public interface Parser {
    /** Makes parsers; DEFAULT is the framework's own set. */
    interface Factory {
        Factory DEFAULT = new Factory() {
        };
    }
}
