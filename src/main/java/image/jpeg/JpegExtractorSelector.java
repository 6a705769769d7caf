package image.jpeg;

import java.io.EOFException;
import java.io.IOException;

import extractor.Extractor;
import extractor.ExtractorInput;
import extractor.ExtractorOutput;
import extractor.FixedHeaderExtractor;
import extractor.PositionHolder;

/**
 * Picks one extractor at construction and forwards every Extractor call to it unchanged.
 */
public final class JpegExtractorSelector implements Extractor {
    private final Extractor delegate;

    @Override // extractor.Extractor
    public void release() {
        this.delegate.release();
    }

    @Override // extractor.Extractor
    public void seek(long position, long timeUs) {
        this.delegate.seek(position, timeUs);
    }

    public JpegExtractorSelector(int flags) {
        // When bit 0 is set, a FixedHeaderExtractor built from the 2-byte value 65496 (0xFFD8,
        // JPEG start of image) and image/jpeg is used. Otherwise JpegExtractor walks the segments.
        if ((flags & 1) != 0) {
            this.delegate = new FixedHeaderExtractor(65496, 2, "image/jpeg");
        } else {
            this.delegate = new JpegExtractor();
        }
    }

    @Override // extractor.Extractor
    public void init(ExtractorOutput extractorOutput) {
        this.delegate.init(extractorOutput);
    }

    @Override // extractor.Extractor
    public boolean sniff(ExtractorInput extractorInput) throws EOFException {
        return this.delegate.sniff(extractorInput);
    }

    @Override // extractor.Extractor
    public int read(ExtractorInput extractorInput, PositionHolder positionHolder) throws IOException {
        return this.delegate.read(extractorInput, positionHolder);
    }
}
