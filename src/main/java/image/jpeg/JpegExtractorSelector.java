/*
 * Picks one JPEG extractor at construction and forwards each Extractor call to it unchanged. Since
 * delegate is final, init, sniff, read, seek and release all reach the same instance, and flag
 * bits other than bit 0 have no effect.
 */
package image.jpeg;

import java.io.IOException;

import androidx.media3.common.MimeTypes;
import androidx.media3.extractor.Extractor;
import androidx.media3.extractor.ExtractorInput;
import androidx.media3.extractor.ExtractorOutput;
import androidx.media3.extractor.SingleSampleExtractor;
import androidx.media3.extractor.PositionHolder;

public final class JpegExtractorSelector implements Extractor {
    private final Extractor delegate;

    @Override // androidx.media3.extractor.Extractor
    public void release() {
        this.delegate.release();
    }

    @Override // androidx.media3.extractor.Extractor
    public void seek(long position, long timeUs) {
        this.delegate.seek(position, timeUs);
    }

    public JpegExtractorSelector(int flags) {
        // When bit 0 is set, a SingleSampleExtractor built from the 2-byte value 65496 (0xFFD8,
        // JPEG start of image) and image/jpeg is used. Otherwise JpegExtractor walks the segments.
        if ((flags & 1) != 0) {
            // This extractor checks only the two signature bytes and outputs the whole input as a
            // single image sample, so no motion photo video is extracted.
            this.delegate = new SingleSampleExtractor(65496, 2, MimeTypes.IMAGE_JPEG);
        } else {
            this.delegate = new JpegExtractor();
        }
    }

    @Override // androidx.media3.extractor.Extractor
    public void init(ExtractorOutput extractorOutput) {
        this.delegate.init(extractorOutput);
    }

    @Override // androidx.media3.extractor.Extractor
    public boolean sniff(ExtractorInput extractorInput) throws IOException {
        return this.delegate.sniff(extractorInput);
    }

    @Override // androidx.media3.extractor.Extractor
    public int read(ExtractorInput extractorInput, PositionHolder positionHolder) throws IOException {
        return this.delegate.read(extractorInput, positionHolder);
    }
}
