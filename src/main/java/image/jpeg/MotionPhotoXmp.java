/*
 * Reads an XMP packet with a pull parser that scans each start tag's attributes by local name, and
 * builds an XmpEntryFactory or returns null. The flags, offset and timestamp may sit on any
 * element. Elements named "…:Item" that have a Mime attribute are collected in document order. The
 * Container form is checked before the MicroVideo form, and any parse error gives null.
 */
package image.jpeg;

import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads a motion-photo description from an XMP packet: the Camera / GCamera MotionPhoto flag with
 * a Container directory of items, or the older GCamera MicroVideo flag with MicroVideoOffset.
 */
final class MotionPhotoXmp {
    private MotionPhotoXmp() {
    }

    /**
     * Parses the whole packet on each call.
     */
    static boolean isMotionPhoto(String xmp) {
        return getFactory(xmp) != null;
    }

    static XmpEntryFactory getFactory(String xmp) {
        if (xmp == null) {
            return null;
        }
        boolean motionPhoto = false;
        boolean microVideo = false;
        // -1 means not given. Both flags are ORed, so a "1" on any element sets them for good.
        long microVideoOffset = -1;
        long timestampUs = -1;
        List<XmpEntryFactory.Item> items = new ArrayList<>();
        try {
            XmlPullParser parser = Xml.newPullParser();
            // Prefixes are matched by name (Camera:, GCamera:, Container:, Item:), declared or not.
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            parser.setInput(new StringReader(xmp));
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event != XmlPullParser.START_TAG) {
                    continue;
                }
                // Reset on each tag, so one element's item attributes never carry into the next.
                String mime = null;
                String semantic = null;
                long length = 0;
                long padding = 0;
                for (int i = 0; i < parser.getAttributeCount(); i++) {
                    String name = parser.getAttributeName(i);
                    String value = parser.getAttributeValue(i);
                    // The local name is what follows the first colon, so "Item:Mime" becomes
                    // "Mime". A name with no colon is used whole.
                    switch (name.substring(name.indexOf(':') + 1)) {
                        case "MotionPhoto":
                            // Only the exact text "1" counts.
                            motionPhoto |= "1".equals(value);
                            break;
                        case "MicroVideo":
                            microVideo |= "1".equals(value);
                            break;
                        case "MicroVideoOffset":
                            // A later element's value overwrites an earlier one. An unparseable
                            // value becomes -1.
                            microVideoOffset = parseLong(value, -1);
                            break;
                        case "MotionPhotoPresentationTimestampUs":
                        case "MicroVideoPresentationTimestampUs":
                            // Both timestamp names fill the same field, and the last one read
                            // wins.
                            timestampUs = parseLong(value, -1);
                            break;
                        case "Mime":
                            mime = value;
                            break;
                        case "Semantic":
                            semantic = value;
                            break;
                        case "Length":
                            // A missing or unparseable length or padding is taken as 0.
                            length = parseLong(value, 0);
                            break;
                        case "Padding":
                            padding = parseLong(value, 0);
                            break;
                        default:
                            break;
                    }
                }
                // An item needs a Mime value; its Semantic may be null.
                if (parser.getName().endsWith(":Item") && mime != null) {
                    items.add(new XmpEntryFactory.Item(mime, semantic, length, padding));
                }
            }
        } catch (Exception e) {
            // Malformed XML is treated as no motion photo.
            return null;
        }
        // The primary image plus at least one more item is needed. A one-item Container falls
        // through to the MicroVideo form.
        if (motionPhoto && items.size() > 1) {
            return new XmpEntryFactory(items, -1, timestampUs);
        }
        // An offset of zero, a missing one (-1) or an unparseable one (-1) gives null.
        if (microVideo && microVideoOffset > 0) {
            return new XmpEntryFactory(null, microVideoOffset, timestampUs);
        }
        return null;
    }

    /**
     * The value is trimmed first, so " 1234 " gives 1234, while "12a" gives the fallback.
     */
    private static long parseLong(String value, long fallback) {
        try {
            return Long.parseLong(value.trim());
        } catch (NumberFormatException e) {
            return fallback;
        }
    }
}
