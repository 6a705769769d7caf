// Stand-in for the media framework the JPEG extractor plugs into (extractor), host side: an ExtractorInput over a byte array or a file.
package extractor;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

public final class ByteArrayInput implements ExtractorInput {
    private final byte[] data;
    private int position;
    private int peekPosition;

    public ByteArrayInput(byte[] data) {
        this.data = data;
    }

    public ByteArrayInput(File file) throws IOException {
        this(Files.readAllBytes(file.toPath()));
    }

    /** Where the host seeks the input after a read returned RESULT_SEEK. */
    public void setPosition(long position) {
        this.position = (int) position;
        this.peekPosition = this.position;
    }

    @Override
    public boolean peekFully(byte[] target, int offset, int length, boolean allowEndOfInput) {
        if (peekPosition + length > data.length) {
            if (allowEndOfInput) {
                return false;
            }
            throw new IllegalStateException("end of input");
        }
        System.arraycopy(data, peekPosition, target, offset, length);
        peekPosition += length;
        return true;
    }

    @Override
    public void peekFully(byte[] target, int offset, int length) {
        peekFully(target, offset, length, false);
    }

    @Override
    public void advancePeekPosition(int length) {
        peekPosition += length;
    }

    @Override
    public void resetPeekPosition() {
        peekPosition = position;
    }

    @Override
    public void readFully(byte[] target, int offset, int length) {
        resetPeekPosition();
        peekFully(target, offset, length);
        position = peekPosition;
    }

    @Override
    public void skipFully(int length) {
        if (position + length > data.length) {
            throw new IllegalStateException("end of input");
        }
        position += length;
        peekPosition = position;
    }

    @Override
    public long getPosition() {
        return position;
    }

    @Override
    public long getLength() {
        return data.length;
    }
}
