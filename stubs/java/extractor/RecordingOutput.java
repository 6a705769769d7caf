// Stand-in for the media framework the JPEG extractor plugs into (extractor), host side: an ExtractorOutput that records tracks, formats, samples and the seek map,
// and runs an extractor over an input as its host does.
package extractor;

import common.Format;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class RecordingOutput implements ExtractorOutput {
    /** One recorded track. */
    public static final class Track implements TrackOutput {
        public final int type;
        public Format format;
        public final List<byte[]> samples = new ArrayList<>();
        private final ByteArrayOutputStream pending = new ByteArrayOutputStream();

        Track(int type) {
            this.type = type;
        }

        @Override
        public void format(Format format) {
            this.format = format;
        }

        @Override
        public void sampleData(byte[] data, int offset, int length) {
            pending.write(data, offset, length);
        }

        @Override
        public void sampleMetadata(long timeUs, int flags, int size) {
            samples.add(pending.toByteArray());
            pending.reset();
        }
    }

    public final Map<Integer, Track> tracks = new LinkedHashMap<>();
    public boolean tracksEnded;
    public SeekMap seekMap;

    @Override
    public TrackOutput track(int id, int type) {
        return tracks.computeIfAbsent(id, k -> new Track(type));
    }

    @Override
    public void endTracks() {
        tracksEnded = true;
    }

    @Override
    public void seekMap(SeekMap seekMap) {
        this.seekMap = seekMap;
    }

    /** Sniffs, then reads to the end; false when sniff refused the input. */
    public boolean extract(Extractor extractor, ByteArrayInput input) throws IOException {
        if (!extractor.sniff(input)) {
            return false;
        }
        input.setPosition(0);
        read(extractor, input);
        return true;
    }

    /** Reads to the end, seeking where the extractor asks. */
    public void read(Extractor extractor, ByteArrayInput input) throws IOException {
        extractor.init(this);
        PositionHolder holder = new PositionHolder();
        int result;
        while ((result = extractor.read(input, holder)) != Extractor.RESULT_END_OF_INPUT) {
            if (result == Extractor.RESULT_SEEK) {
                input.setPosition(holder.position);
            }
        }
    }

    @Override
    public String toString() {
        StringBuilder out = new StringBuilder();
        for (Map.Entry<Integer, Track> e : tracks.entrySet()) {
            Track t = e.getValue();
            out.append("track ").append(e.getKey()).append(" type=").append(t.type).append(' ').append(t.format);
            for (byte[] s : t.samples) {
                out.append("\n  sample ").append(s.length).append(" bytes");
            }
            out.append('\n');
        }
        out.append("tracks ended=").append(tracksEnded);
        if (seekMap != null) {
            out.append("\nseek map seekable=").append(seekMap.isSeekable()).append(" start=").append(seekMap.getPosition(0));
        }
        return out.toString();
    }
}
