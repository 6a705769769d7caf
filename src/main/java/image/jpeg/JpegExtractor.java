/*
 * Parses a JPEG motion photo: it walks the marker segments up to start of scan, takes the motion
 * photo entry from an APP1 XMP packet, then hands the embedded MP4 video to an Mp4Extractor. read
 * is a state machine on the state field: 0 reads a marker, 1 a segment length, 2 a segment body, 4
 * seeks to the video, 5 delegates to the MP4 extractor and 6 reports end of input. scratch, marker
 * and segmentLength carry data between steps, and metadataPosition offsets the MP4 extractor's
 * input, output and seek requests. init must run before read, which needs output.
 */
package image.jpeg;

import androidx.media3.common.C;
import androidx.media3.common.Format;
import androidx.media3.common.Metadata;
import androidx.media3.common.MimeTypes;
import androidx.media3.common.util.Assertions;
import androidx.media3.common.util.ParsableByteArray;

import androidx.media3.extractor.mp4.Mp4Extractor;

import androidx.media3.extractor.text.SubtitleParser;

import androidx.media3.extractor.metadata.MotionPhotoMetadata;

import java.io.IOException;
import java.util.Objects;

import androidx.media3.extractor.Extractor;
import androidx.media3.extractor.ExtractorInput;
import androidx.media3.extractor.ExtractorOutput;
import androidx.media3.extractor.StartOffsetExtractorInput;
import androidx.media3.extractor.PositionHolder;
import androidx.media3.extractor.SeekMap;
import androidx.media3.extractor.StartOffsetExtractorOutput;

final class JpegExtractor implements Extractor {
    private Mp4Extractor mp4Extractor;
    private StartOffsetExtractorInput mp4Input;
    private ExtractorInput input;
    private ExtractorOutput output;
    /**
     * Absolute offset of the embedded MP4, set only together with motionPhotoMetadata; -1 means
     * none, so reaching start of scan ends parsing.
     */
    private long metadataPosition = -1;
    private final ParsableByteArray scratch = new ParsableByteArray(2);
    private int state;
    private int marker;
    private int segmentLength;
    private MotionPhotoMetadata motionPhotoMetadata;

    public JpegExtractor() {
    }

    @Override // androidx.media3.extractor.Extractor
    public void release() {
        if (this.mp4Extractor != null) {
            this.mp4Extractor.release();
        }
    }

    @Override // androidx.media3.extractor.Extractor
    public void seek(long position, long timeUs) {
        // Seeking to 0 restarts the segment walk and drops the MP4 extractor, so prepareExtraction
        // builds a new one; metadataPosition and the stored entry are kept.
        if (position == 0) {
            this.state = 0;
            this.mp4Extractor = null;
        } else if (this.state == 5) {
            Assertions.checkNotNull(this.mp4Extractor).seek(position, timeUs);
        }
    }

    @Override // androidx.media3.extractor.Extractor
    public void init(ExtractorOutput output) {
        this.output = output;
    }

    @Override // androidx.media3.extractor.Extractor
    public boolean sniff(ExtractorInput input) throws IOException {
        // 65496 is 0xFFD8, JPEG start of image; markers are peeked here, so the read position does
        // not move.
        if (readMarker(input) != 65496) {
            return false;
        }
        while (true) {
            this.marker = readMarker(input);
            if (this.marker == 65498) {
                return false;
            }
            int length = readSegmentLength(input);
            if (length >= 0) {
                // Only APP1 (0xFFE1) payloads are peeked whole and checked for motion photo XMP;
                // other segments are skipped by advancing the peek position.
                if (this.marker == 65505) {
                    this.scratch.reset(length);
                    input.peekFully(this.scratch.getData(), 0, length);
                    if (isXmpHeader(this.scratch)) {
                        return true;
                    }
                } else {
                    input.advancePeekPosition(length);
                }
            } else {
                return false;
            }
        }
    }

    @Override // androidx.media3.extractor.Extractor
    public int read(ExtractorInput input, PositionHolder seekPosition) throws IOException {
        int currentState = this.state;
        if (currentState == 0) {
            readMarkerState(input);
            return RESULT_CONTINUE;
        } else if (currentState == 1) {
            readSegmentHeader(input);
            return RESULT_CONTINUE;
        } else if (currentState != 2) {
            if (currentState == 4) {
                // RESULT_SEEK asks the caller to seek to metadataPosition and call read again.
                if (input.getPosition() != this.metadataPosition) {
                    seekPosition.position = this.metadataPosition;
                    return RESULT_SEEK;
                }
                prepareExtraction(input);
                return RESULT_CONTINUE;
            } else if (currentState == 5) {
                // Rewraps when no wrapper exists or the input differs from this.input, which only
                // this branch sets.
                if (this.mp4Input == null || input != this.input) {
                    this.input = input;
                    this.mp4Input = new StartOffsetExtractorInput(input, this.metadataPosition);
                }
                int result = Assertions.checkNotNull(this.mp4Extractor).read(this.mp4Input, seekPosition);
                // MP4 seek targets are relative to the video start; e.g. 200 with metadataPosition
                // 5000 becomes 5200.
                if (result == RESULT_SEEK) {
                    seekPosition.position += this.metadataPosition;
                }
                return result;
            } else if (currentState == 6) {
                return RESULT_END_OF_INPUT;
            } else {
                throw new IllegalStateException();
            }
        } else {
            readAppSegment(input);
            return RESULT_CONTINUE;
        }
    }

    /**
     * Unlike readMarker, this consumes the two marker bytes.
     */
    private void readMarkerState(ExtractorInput input) throws IOException {
        this.scratch.reset(2);
        input.readFully(this.scratch.getData(), 0, 2);
        int marker = this.scratch.readUnsignedShort();
        this.marker = marker;
        // At start of scan the walk stops: a known video offset leads to state 4, otherwise tracks
        // are ended.
        if (marker == 65498) {
            if (this.metadataPosition != -1) {
                this.state = 4;
            } else {
                finishParsing();
            }
        } else if ((marker < 65488 || marker > 65497) && marker != 65281) {
            this.state = 1;
        }
    }

    private void readSegmentHeader(ExtractorInput input) throws IOException {
        this.segmentLength = readSegmentLength(input);
        // The length was only peeked, so its 2 bytes are consumed here; e.g. a field of 16 leaves
        // 14 payload bytes to read.
        input.skipFully(2);
        this.state = 2;
    }

    private void readAppSegment(ExtractorInput input) throws IOException {
        if (this.marker == 65505) {
            ParsableByteArray segment = new ParsableByteArray(this.segmentLength);
            input.readFully(segment.getData(), 0, this.segmentLength);
            // The first null-terminated string must be the XMP namespace and the next is the
            // packet; once an entry is stored, later APP1 payloads are read but not parsed.
            if (this.motionPhotoMetadata == null && "http://ns.adobe.com/xap/1.0/".equals(segment.readNullTerminatedString())) {
                String xmp = segment.readNullTerminatedString();
                if (xmp != null) {
                    // Creating the entry needs the total length. An unknown length (C.LENGTH_UNSET)
                    // yields no entry.
                    this.motionPhotoMetadata = findMotionPhotoMetadata(xmp, input.getLength());
                    if (this.motionPhotoMetadata != null) {
                        this.metadataPosition = this.motionPhotoMetadata.videoStartPosition;
                    }
                }
            }
        } else {
            input.skipFully(this.segmentLength);
        }
        this.state = 0;
    }

    private void prepareExtraction(ExtractorInput input) throws IOException {
        // With end of input allowed, finding no byte at the video offset ends parsing instead of
        // throwing.
        if (!input.peekFully(this.scratch.getData(), 0, 1, true)) {
            finishParsing();
            return;
        }
        input.resetPeekPosition();
        if (this.mp4Extractor == null) {
            this.mp4Extractor = new Mp4Extractor(SubtitleParser.Factory.UNSUPPORTED, Mp4Extractor.FLAG_MARK_FIRST_VIDEO_TRACK_WITH_MAIN_ROLE);
        }
        // Through this wrapper positions count from metadataPosition, so the MP4 extractor sees
        // its data starting at 0.
        this.mp4Input = new StartOffsetExtractorInput(input, this.metadataPosition);
        if (this.mp4Extractor.sniff(this.mp4Input)) {
            // Wraps the output with metadataPosition, matching the offset StartOffsetExtractorInput
            // applies to reads.
            this.mp4Extractor.init(new StartOffsetExtractorOutput(this.metadataPosition, Assertions.checkNotNull(this.output)));
            startFromMetadata();
            return;
        }
        // Data that does not sniff as MP4 ends parsing without declaring the image track.
        finishParsing();
    }

    private void startFromMetadata() {
        // The entry is non-null here because state 4 needs metadataPosition, which is set only
        // together with it.
        emitXmpMetadata(Assertions.checkNotNull(this.motionPhotoMetadata));
        this.state = 5;
    }

    private void finishParsing() {
        Assertions.checkNotNull(this.output).endTracks();
        // Unseekable with unknown duration; state 6 makes each later read return end of input.
        this.output.seekMap(new SeekMap.Unseekable(C.TIME_UNSET));
        this.state = 6;
    }

    private void emitXmpMetadata(MotionPhotoMetadata entry) {
        // Track id 1024 gets only a format: the JPEG MIME type and the motion photo entry as
        // metadata.
        Assertions.checkNotNull(this.output).track(1024, C.TRACK_TYPE_IMAGE).format(new Format.Builder().setSampleMimeType(MimeTypes.IMAGE_JPEG).setMetadata(new Metadata(entry)).build());
    }

    private static MotionPhotoMetadata findMotionPhotoMetadata(String xmp, long contentLength) {
        if (contentLength == C.LENGTH_UNSET) {
            return null;
        }
        XmpEntryFactory factory = MotionPhotoXmp.getFactory(xmp);
        if (factory == null) {
            return null;
        }
        return factory.createEntry(contentLength);
    }

    private int readSegmentLength(ExtractorInput input) throws IOException {
        this.scratch.reset(2);
        input.peekFully(this.scratch.getData(), 0, 2);
        // The big-endian length counts its own 2 bytes; fields of 0 or 1 give a negative result,
        // which sniff rejects.
        return this.scratch.readUnsignedShort() - 2;
    }

    private boolean isXmpHeader(ParsableByteArray header) {
        if (!Objects.equals(header.readNullTerminatedString(), "http://ns.adobe.com/xap/1.0/")) {
            return false;
        }
        return MotionPhotoXmp.isMotionPhoto(header.readNullTerminatedString());
    }

    private int readMarker(ExtractorInput input) throws IOException {
        this.scratch.reset(2);
        input.peekFully(this.scratch.getData(), 0, 2);
        return this.scratch.readUnsignedShort();
    }
}
