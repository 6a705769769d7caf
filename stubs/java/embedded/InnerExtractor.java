// Stand-in for the MP4 extractor that the JPEG extractor hands an embedded video to: it sniffs an
// ftyp box, walks the top-level boxes, declares a video track and outputs the media data (mdat) as
// one sample, nothing more.
package embedded;

import common.Format;

import extractor.Extractor;
import extractor.ExtractorInput;
import extractor.ExtractorOutput;
import extractor.PositionHolder;
import extractor.SeekMap;
import extractor.TrackOutput;

import parser.Parser;

public final class InnerExtractor implements Extractor {
    private final byte[] header = new byte[8];
    private ExtractorOutput output;
    private TrackOutput track;

    public InnerExtractor(Parser.Factory parserFactory, int flags) {
    }

    @Override
    public boolean sniff(ExtractorInput input) {
        boolean found = input.peekFully(header, 0, 8, true)
                && header[4] == 'f' && header[5] == 't' && header[6] == 'y' && header[7] == 'p';
        input.resetPeekPosition();
        return found;
    }

    @Override
    public void init(ExtractorOutput output) {
        this.output = output;
    }

    @Override
    public int read(ExtractorInput input, PositionHolder seekPosition) {
        if (track == null) {
            track = output.track(0, 2);
            track.format(new Format.Builder().setSampleMimeType("video/mp4").build());
            output.endTracks();
            output.seekMap(new SeekMap.Unseekable(-9223372036854775807L));
        }
        if (!input.peekFully(header, 0, 8, true)) {
            return RESULT_END_OF_INPUT;
        }
        input.skipFully(8);
        long size = ((header[0] & 0xFFL) << 24) | ((header[1] & 0xFFL) << 16) | ((header[2] & 0xFFL) << 8) | (header[3] & 0xFFL);
        int headerSize = 8;
        if (size == 1) {
            byte[] large = new byte[8];
            input.readFully(large, 0, 8);
            size = 0;
            for (byte b : large) {
                size = (size << 8) | (b & 0xFF);
            }
            headerSize = 16;
        } else if (size == 0) {
            size = input.getLength() - input.getPosition() + 8;
        }
        int payload = (int) (size - headerSize);
        if (payload < 0) {
            return RESULT_END_OF_INPUT;
        }
        if (header[4] == 'm' && header[5] == 'd' && header[6] == 'a' && header[7] == 't') {
            byte[] data = new byte[payload];
            input.readFully(data, 0, payload);
            track.sampleData(data, 0, payload);
            track.sampleMetadata(0, 1, payload);
        } else {
            input.skipFully(payload);
        }
        return RESULT_CONTINUE;
    }

    @Override
    public void seek(long position, long timeUs) {
    }

    @Override
    public void release() {
    }
}
