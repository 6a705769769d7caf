// The host's part for the media framework (androidx.media3) that the JPEG extractor plugs into: an
// ExtractorOutput that records tracks, formats, samples and the seek map, and runs an extractor over
// a file's bytes as a player does, seeking where it asks.
package host;

import androidx.media3.common.C;
import androidx.media3.common.DataReader;
import androidx.media3.common.Format;
import androidx.media3.common.util.ParsableByteArray;
import androidx.media3.extractor.DefaultExtractorInput;
import androidx.media3.extractor.Extractor;
import androidx.media3.extractor.ExtractorInput;
import androidx.media3.extractor.ExtractorOutput;
import androidx.media3.extractor.PositionHolder;
import androidx.media3.extractor.SeekMap;
import androidx.media3.extractor.TrackOutput;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Results stay in the public fields below for the caller to inspect or print through toString;
 * extract and read fill them by passing this object to the extractor's init.
 */
public final class RecordingOutput implements ExtractorOutput {
    /** One recorded track. */
    public static final class Track implements TrackOutput {
        public final int type;
        public Format format;
        public final List<byte[]> samples = new ArrayList<>();
        /**
         * Holds the bytes given to sampleData since the last sampleMetadata; sampleMetadata cuts
         * one sample out of it and keeps the bytes after that sample.
         */
        private final ByteArrayOutputStream pending = new ByteArrayOutputStream();

        Track(int type) {
            this.type = type;
        }

        @Override
        public void format(Format format) {
            this.format = format;
        }

        @Override
        public int sampleData(DataReader input, int length, boolean allowEndOfInput, int sampleDataPart) throws IOException {
            byte[] data = new byte[length];
            // The reader may return fewer than length bytes, so only read bytes are kept, and that
            // count goes back to the extractor as what it consumed.
            int read = input.read(data, 0, length);
            if (read == C.RESULT_END_OF_INPUT) {
                if (allowEndOfInput) {
                    return C.RESULT_END_OF_INPUT;
                }
                // End of input where the extractor didn't allow it is an error, not a clean end.
                throw new IOException("end of input");
            }
            pending.write(data, 0, read);
            return read;
        }

        @Override
        public void sampleData(ParsableByteArray data, int length, int sampleDataPart) {
            byte[] bytes = new byte[length];
            data.readBytes(bytes, 0, length);
            pending.write(bytes, 0, length);
        }

        /** The sample is the [size] bytes that end [offset] bytes before what was written so far. */
        @Override
        public void sampleMetadata(long timeUs, int flags, int size, int offset, CryptoData cryptoData) {
            // Example: 10 bytes written, size 6, offset 2 gives end 8, so the sample is bytes 2 to
            // 8, and bytes 8 to 10 stay as the start of the next sample.
            byte[] written = pending.toByteArray();
            int end = written.length - offset;
            samples.add(Arrays.copyOfRange(written, end - size, end));
            pending.reset();
            pending.write(written, end, offset);
        }
    }

    public final Map<Integer, Track> tracks = new LinkedHashMap<>();
    public boolean tracksEnded;
    public SeekMap seekMap;

    @Override
    public TrackOutput track(int id, int type) {
        // Asking again for the same id returns the same Track and keeps the type it was first
        // created with.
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
    public boolean extract(Extractor extractor, byte[] file) throws IOException {
        // Sniff reads from its own input at position 0, so how far it read doesn't move the start
        // of read's input.
        if (!extractor.sniff(input(file, 0))) {
            return false;
        }
        read(extractor, file);
        return true;
    }

    /** Reads to the end, seeking where the extractor asks. */
    public void read(Extractor extractor, byte[] file) throws IOException {
        extractor.init(this);
        PositionHolder holder = new PositionHolder();
        ExtractorInput input = input(file, 0);
        int result;
        // Any result other than a seek keeps reading from the same input; a seek replaces it with
        // a new input that starts at the position the extractor put in holder.
        while ((result = extractor.read(input, holder)) != Extractor.RESULT_END_OF_INPUT) {
            if (result == Extractor.RESULT_SEEK) {
                input = input(file, holder.position);
            }
        }
    }

    /** An input over the file's bytes from [position] on. */
    private static ExtractorInput input(byte[] file, long position) {
        // A one-element array so the lambda can advance it; once it passes the file's end, every
        // read returns RESULT_END_OF_INPUT.
        int[] next = {(int) position};
        DataReader reader = (buffer, offset, length) -> {
            if (next[0] >= file.length) {
                return C.RESULT_END_OF_INPUT;
            }
            int count = Math.min(length, file.length - next[0]);
            System.arraycopy(file, next[0], buffer, offset, count);
            next[0] += count;
            return count;
        };
        // Starting the input at position with file.length as its length makes the positions the
        // extractor sees equal to byte offsets in the file.
        return new DefaultExtractorInput(reader, position, file.length);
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
            // The start printed is the byte position of the seek point for time 0.
            out.append("\nseek map seekable=").append(seekMap.isSeekable())
                    .append(" start=").append(seekMap.getSeekPoints(0).first.position);
        }
        return out.toString();
    }
}
