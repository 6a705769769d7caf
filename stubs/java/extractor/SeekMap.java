// Stand-in for the media framework the JPEG extractor plugs into (extractor): how times map to file positions.
package extractor;

public interface SeekMap {
    boolean isSeekable();

    long getDurationUs();

    /** The file position to read from for timeUs. */
    long getPosition(long timeUs);

    /** No seeking: every time starts at startPosition. */
    final class Unseekable implements SeekMap {
        private final long durationUs;
        private final long startPosition;

        public Unseekable(long durationUs) {
            this(durationUs, 0);
        }

        public Unseekable(long durationUs, long startPosition) {
            this.durationUs = durationUs;
            this.startPosition = startPosition;
        }

        @Override
        public boolean isSeekable() {
            return false;
        }

        @Override
        public long getDurationUs() {
            return durationUs;
        }

        @Override
        public long getPosition(long timeUs) {
            return startPosition;
        }
    }
}
