// Stand-in for the media framework the JPEG extractor plugs into (extractor): where an extractor declares its tracks and seek map.
package extractor;

public interface ExtractorOutput {
    TrackOutput track(int id, int type);

    void endTracks();

    void seekMap(SeekMap seekMap);
}
