// Stand-in for the media framework the JPEG extractor plugs into (common): a track's format.
package common;

public final class Format {
    public final String sampleMimeType;
    public final Metadata metadata;

    private Format(Builder builder) {
        this.sampleMimeType = builder.sampleMimeType;
        this.metadata = builder.metadata;
    }

    public static final class Builder {
        private String sampleMimeType;
        private Metadata metadata;

        public Builder setSampleMimeType(String sampleMimeType) {
            this.sampleMimeType = sampleMimeType;
            return this;
        }

        public Builder setMetadata(Metadata metadata) {
            this.metadata = metadata;
            return this;
        }

        public Format build() {
            return new Format(this);
        }
    }

    @Override
    public String toString() {
        return "Format(" + sampleMimeType + (metadata == null ? "" : ", " + metadata) + ")";
    }
}
