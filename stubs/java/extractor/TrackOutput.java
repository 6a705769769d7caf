// Stand-in for the media framework the JPEG extractor plugs into (extractor): where one track's format and samples go.
package extractor;

import common.Format;

public interface TrackOutput {
    void format(Format format);

    void sampleData(byte[] data, int offset, int length);

    void sampleMetadata(long timeUs, int flags, int size);
}
