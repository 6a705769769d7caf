// Stand-in for the media framework the JPEG extractor plugs into (xmp): the motion-photo description read from a file's XMP.
package xmp;

import common.Metadata;

public final class XmpEntry implements Metadata.Entry {
    /** Where the embedded video starts in the file, and its length. */
    public final long dataPosition;
    public final long dataLength;
    /** The still image's time in the video, or -1 when the description gives none. */
    public final long presentationTimestampUs;
    public final String mimeType;

    public XmpEntry(long dataPosition, long dataLength, long presentationTimestampUs, String mimeType) {
        this.dataPosition = dataPosition;
        this.dataLength = dataLength;
        this.presentationTimestampUs = presentationTimestampUs;
        this.mimeType = mimeType;
    }

    @Override
    public String toString() {
        return "XmpEntry(" + mimeType + " at " + dataPosition + ", " + dataLength + " bytes, ts=" + presentationTimestampUs + ")";
    }
}
