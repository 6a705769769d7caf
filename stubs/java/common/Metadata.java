// Stand-in for the media framework the JPEG extractor plugs into (common): a track's metadata entries.
package common;

import java.util.Arrays;

public final class Metadata {
    /** One piece of metadata. */
    public interface Entry {
    }

    private final Entry[] entries;

    public Metadata(Entry[] entries) {
        this.entries = entries;
    }

    public int length() {
        return entries.length;
    }

    public Entry get(int index) {
        return entries[index];
    }

    @Override
    public String toString() {
        return "Metadata" + Arrays.toString(entries);
    }
}
