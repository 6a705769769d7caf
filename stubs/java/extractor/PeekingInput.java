// Stand-in for the media framework the JPEG extractor plugs into (extractor): an input read from an offset, its position and length less the offset.
package extractor;

public final class PeekingInput implements ExtractorInput {
    private final ExtractorInput input;
    private final long offset;

    public PeekingInput(ExtractorInput input, long offset) {
        this.input = input;
        this.offset = offset;
    }

    @Override
    public boolean peekFully(byte[] target, int off, int length, boolean allowEndOfInput) {
        return input.peekFully(target, off, length, allowEndOfInput);
    }

    @Override
    public void peekFully(byte[] target, int off, int length) {
        input.peekFully(target, off, length);
    }

    @Override
    public void advancePeekPosition(int length) {
        input.advancePeekPosition(length);
    }

    @Override
    public void resetPeekPosition() {
        input.resetPeekPosition();
    }

    @Override
    public void readFully(byte[] target, int off, int length) {
        input.readFully(target, off, length);
    }

    @Override
    public void skipFully(int length) {
        input.skipFully(length);
    }

    @Override
    public long getPosition() {
        return input.getPosition() - offset;
    }

    @Override
    public long getLength() {
        long length = input.getLength();
        return length == -1 ? -1 : length - offset;
    }
}
