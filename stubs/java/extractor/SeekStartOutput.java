// Stand-in for the media framework the JPEG extractor plugs into (extractor): an output whose seek points are shifted by the offset.
package extractor;

public final class SeekStartOutput implements ExtractorOutput {
    private final long offset;
    private final ExtractorOutput output;

    public SeekStartOutput(long offset, ExtractorOutput output) {
        this.offset = offset;
        this.output = output;
    }

    @Override
    public TrackOutput track(int id, int type) {
        return output.track(id, type);
    }

    @Override
    public void endTracks() {
        output.endTracks();
    }

    @Override
    public void seekMap(SeekMap seekMap) {
        output.seekMap(new SeekMap() {
            @Override
            public boolean isSeekable() {
                return seekMap.isSeekable();
            }

            @Override
            public long getDurationUs() {
                return seekMap.getDurationUs();
            }

            @Override
            public long getPosition(long timeUs) {
                return seekMap.getPosition(timeUs) + offset;
            }
        });
    }
}
