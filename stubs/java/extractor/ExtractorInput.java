// Stand-in for the media framework the JPEG extractor plugs into (extractor): the bytes an extractor reads, with a peek position ahead of the read position.
package extractor;

public interface ExtractorInput {
    /** Reads past the end throw IllegalStateException, unless allowEndOfInput lets them return false. */
    boolean peekFully(byte[] target, int offset, int length, boolean allowEndOfInput);

    void peekFully(byte[] target, int offset, int length);

    void advancePeekPosition(int length);

    void resetPeekPosition();

    void readFully(byte[] target, int offset, int length);

    void skipFully(int length);

    long getPosition();

    /** The input's length, or -1 when unknown. */
    long getLength();
}
