package image.jpeg;

import java.util.List;

import androidx.media3.extractor.metadata.MotionPhotoMetadata;

/**
 * A motion-photo description read from XMP. The embedded video's place is only known once the
 * file's length is: the description gives it from the end of the file.
 */
final class XmpEntryFactory {
    /** One Container:Item: its MIME type, semantic, length and padding. */
    static final class Item {
        final String mime;
        final String semantic;
        final long length;
        final long padding;

        Item(String mime, String semantic, long length, long padding) {
            this.mime = mime;
            this.semantic = semantic;
            this.length = length;
            this.padding = padding;
        }
    }

    private final List<Item> items;
    private final long microVideoOffset;
    private final long presentationTimestampUs;

    /** Either the items of a Container directory, or (items null) the older MicroVideoOffset. */
    XmpEntryFactory(List<Item> items, long microVideoOffset, long presentationTimestampUs) {
        this.items = items;
        this.microVideoOffset = microVideoOffset;
        this.presentationTimestampUs = presentationTimestampUs;
    }

    /** The photo is taken to run from the start of the file up to the video. */
    MotionPhotoMetadata createEntry(long contentLength) {
        if (items == null) {
            if (microVideoOffset <= 0 || microVideoOffset > contentLength) {
                return null;
            }
            long videoStart = contentLength - microVideoOffset;
            return new MotionPhotoMetadata(0, videoStart, presentationTimestampUs, videoStart, microVideoOffset);
        }
        // The primary item (the JPEG) comes first; the others follow it in order up to the end of
        // the file, so each one's start is counted back from the end.
        long end = contentLength;
        for (int i = items.size() - 1; i >= 1; i--) {
            Item item = items.get(i);
            long start = end - item.length;
            if (item.length <= 0 || start < 0) {
                return null;
            }
            if ("MotionPhoto".equals(item.semantic) || (item.mime != null && item.mime.startsWith("video/"))) {
                return new MotionPhotoMetadata(0, start, presentationTimestampUs, start, item.length);
            }
            end = start - item.padding;
        }
        return null;
    }
}
