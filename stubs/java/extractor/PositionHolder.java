// Stand-in for the media framework the JPEG extractor plugs into (extractor): where the caller should seek next.
package extractor;

public final class PositionHolder {
    public long position;
}
