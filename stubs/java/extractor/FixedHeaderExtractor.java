// Stand-in for the media framework the JPEG extractor plugs into (extractor): sniffs a fixed header and outputs the whole input as one sample of the given MIME type.
package extractor;

import common.Format;

import java.io.ByteArrayOutputStream;

public final class FixedHeaderExtractor implements Extractor {
    private final int header;
    private final int headerLength;
    private final String mimeType;
    private ExtractorOutput output;
    private boolean done;

    public FixedHeaderExtractor(int header, int headerLength, String mimeType) {
        this.header = header;
        this.headerLength = headerLength;
        this.mimeType = mimeType;
    }

    @Override
    public boolean sniff(ExtractorInput input) {
        byte[] bytes = new byte[headerLength];
        if (!input.peekFully(bytes, 0, headerLength, true)) {
            return false;
        }
        int value = 0;
        for (byte b : bytes) {
            value = (value << 8) | (b & 0xFF);
        }
        return value == header;
    }

    @Override
    public void init(ExtractorOutput output) {
        this.output = output;
    }

    @Override
    public int read(ExtractorInput input, PositionHolder seekPosition) {
        if (done) {
            return RESULT_END_OF_INPUT;
        }
        TrackOutput track = output.track(0, 4);
        track.format(new Format.Builder().setSampleMimeType(mimeType).build());
        output.endTracks();
        output.seekMap(new SeekMap.Unseekable(-9223372036854775807L));
        ByteArrayOutputStream sample = new ByteArrayOutputStream();
        byte[] chunk = new byte[4096];
        while (true) {
            int n = 0;
            while (n < chunk.length && input.peekFully(chunk, n, 1, true)) {
                n++;
            }
            input.skipFully(n);
            sample.write(chunk, 0, n);
            if (n < chunk.length) {
                break;
            }
        }
        byte[] data = sample.toByteArray();
        track.sampleData(data, 0, data.length);
        track.sampleMetadata(0, 1, data.length);
        done = true;
        return RESULT_END_OF_INPUT;
    }

    @Override
    public void seek(long position, long timeUs) {
        done = false;
    }

    @Override
    public void release() {
    }
}
