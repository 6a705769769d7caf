package image.jpeg;

import checks.Checks;

import common.Format;
import common.Metadata;
import common.ParserException;

import util.ParsableByteArray;

import embedded.InnerExtractor;

import parser.Parser;

import xmp.XmpEntry;

import java.io.EOFException;
import java.util.Objects;

import extractor.Extractor;
import extractor.ExtractorInput;
import extractor.ExtractorOutput;
import extractor.PeekingInput;
import extractor.PositionHolder;
import extractor.SeekMap;
import extractor.SeekStartOutput;

/**
 * Walks JPEG segments up to start of scan, looking for an XMP APP1 block whose entry gives a data
 * offset, then hands data from that offset to an inner extractor. States are 0 marker, 1 length, 2
 * segment body, 4 seek to offset, 5 inner extraction and 6 done.
 */
final class JpegExtractor implements Extractor {
    private InnerExtractor bufferedExtractor;
    private PeekingInput bufferedInput;
    private ExtractorInput input;
    private ExtractorOutput output;
    /**
     * -1 means no usable XMP entry was found, so start of scan ends parsing.
     */
    private long metadataPosition = -1;
    private final ParsableByteArray scratch = new ParsableByteArray(2);
    private int state;
    private int marker;
    private int segmentLength;
    private XmpEntry xmpEntry;

    public JpegExtractor() {
    }

    @Override // extractor.Extractor
    public void release() {
        InnerExtractor innerExtractor = this.bufferedExtractor;
        if (innerExtractor != null) {
            innerExtractor.release();
        }
    }

    @Override // extractor.Extractor
    public void seek(long position, long timeUs) {
        // Position 0 restarts the marker walk and drops the inner extractor. prepareExtraction
        // builds a new one when it is reached again.
        if (position == 0) {
            this.state = 0;
            this.bufferedExtractor = null;
        } else if (this.state == 5) {
            ((InnerExtractor) Checks.checkNotNull(this.bufferedExtractor)).seek(position, timeUs);
        }
    }

    @Override // extractor.Extractor
    public void init(ExtractorOutput output) {
        this.output = output;
    }

    @Override // extractor.Extractor
    public boolean sniff(ExtractorInput input) {
        // 65496 is 0xFFD8, start of image. Every read in sniff peeks, so nothing is consumed.
        if (readMarker(input) != 65496) {
            return false;
        }
        while (true) {
            int segmentMarker = readMarker(input);
            this.marker = segmentMarker;
            // Reaching start of scan (0xFFDA) before an XMP APP1 means no match.
            if (segmentMarker == 65498) {
                return false;
            }
            int requiredFixedHeaderLength = readSegmentLength(input);
            // A length field below 2 gives a negative value and rejects the file.
            if (requiredFixedHeaderLength >= 0) {
                // 0xFFE1 is APP1, the only segment checked for the XMP header.
                if (this.marker == 65505) {
                    this.scratch.reset(requiredFixedHeaderLength);
                    input.peekFully(this.scratch.getData(), 0, requiredFixedHeaderLength);
                    if (isXmpHeader(this.scratch)) {
                        return true;
                    }
                } else {
                    input.advancePeekPosition(requiredFixedHeaderLength);
                }
            } else {
                return false;
            }
        }
    }

    @Override // extractor.Extractor
    public int read(ExtractorInput input, PositionHolder seekPosition) throws ParserException, EOFException {
        int currentState = this.state;
        if (currentState == 0) {
            readMarkerState(input);
            return 0;
        } else if (currentState == 1) {
            readSegmentHeader(input);
            return 0;
        } else if (currentState != 2) {
            if (currentState == 4) {
                long position = input.getPosition();
                long targetPosition = this.metadataPosition;
                // Returning 1 asks the caller to seek to metadataPosition and call read again.
                if (position != targetPosition) {
                    seekPosition.position = targetPosition;
                    return 1;
                }
                prepareExtraction(input);
                return 0;
            } else if (currentState == 5) {
                // The wrapper is rebuilt whenever the caller passes a different input object.
                if (this.bufferedInput == null || input != this.input) {
                    this.input = input;
                    this.bufferedInput = new PeekingInput(input, this.metadataPosition);
                }
                int result = ((InnerExtractor) Checks.checkNotNull(this.bufferedExtractor)).read(this.bufferedInput, seekPosition);
                // Inner positions are relative to metadataPosition, so seek requests are shifted
                // back to file offsets. For example, 5000 + 120 = 5120.
                if (result == 1) {
                    seekPosition.position += this.metadataPosition;
                }
                return result;
            } else if (currentState == 6) {
                return -1;
            } else {
                throw new IllegalStateException();
            }
        } else {
            readAppSegment(input);
            return 0;
        }
    }

    private void readMarkerState(ExtractorInput input) {
        this.scratch.reset(2);
        input.readFully(this.scratch.getData(), 0, 2);
        int marker = this.scratch.readUnsignedShort();
        this.marker = marker;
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

    private void readSegmentHeader(ExtractorInput input) {
        this.segmentLength = readSegmentLength(input);
        // readSegmentLength only peeked, so the 2 length bytes are consumed here.
        input.skipFully(2);
        this.state = 2;
    }

    private void readAppSegment(ExtractorInput input) {
        if (this.marker == 65505) {
            ParsableByteArray segment = new ParsableByteArray(this.segmentLength);
            input.readFully(segment.getData(), 0, this.segmentLength);
            // Only the first matching XMP block is kept.
            if (this.xmpEntry == null && "http://ns.adobe.com/xap/1.0/".equals(segment.readNullTerminatedString())) {
                String xmpNamespace = segment.readNullTerminatedString();
                if (xmpNamespace != null) {
                    // Creating the entry needs the total length. An unknown length (-1) yields no
                    // entry.
                    this.xmpEntry = findXmpEntry(xmpNamespace, input.getLength());
                    XmpEntry entry = this.xmpEntry;
                    if (entry != null) {
                        this.metadataPosition = entry.dataPosition;
                    }
                }
            }
        } else {
            input.skipFully(this.segmentLength);
        }
        this.state = 0;
    }

    private void prepareExtraction(ExtractorInput input) {
        // Peeks one byte with end of input allowed. False means no data exists at the offset.
        if (!input.peekFully(this.scratch.getData(), 0, 1, true)) {
            finishParsing();
            return;
        }
        // Undoes the probe so the inner extractor sniffs from the same byte.
        input.resetPeekPosition();
        if (this.bufferedExtractor == null) {
            this.bufferedExtractor = new InnerExtractor(Parser.Factory.DEFAULT, 8);
        }
        this.bufferedInput = new PeekingInput(input, this.metadataPosition);
        if (this.bufferedExtractor.sniff(this.bufferedInput)) {
            // Wraps the output with metadataPosition, matching the offset PeekingInput applies to
            // reads.
            this.bufferedExtractor.init(new SeekStartOutput(this.metadataPosition, (ExtractorOutput) Checks.checkNotNull(this.output)));
            startFromMetadata();
            return;
        }
        finishParsing();
    }

    private void startFromMetadata() {
        emitXmpMetadata((XmpEntry) Checks.checkNotNull(this.xmpEntry));
        this.state = 5;
    }

    private void finishParsing() {
        ((ExtractorOutput) Checks.checkNotNull(this.output)).endTracks();
        this.output.seekMap(new SeekMap.Unseekable(-9223372036854775807L));
        this.state = 6;
    }

    private void emitXmpMetadata(XmpEntry entry) {
        ((ExtractorOutput) Checks.checkNotNull(this.output)).track(1024, 4).format(new Format.Builder().setSampleMimeType("image/jpeg").setMetadata(new Metadata(new Metadata.Entry[]{entry})).build());
    }

    private static XmpEntry findXmpEntry(String namespace, long contentLength) {
        if (contentLength == -1) {
            return null;
        }
        XmpEntryFactory factory = XmpNamespaces.getFactory(namespace);
        if (factory == null) {
            return null;
        }
        return factory.createEntry(contentLength);
    }

    private int readSegmentLength(ExtractorInput input) {
        this.scratch.reset(2);
        input.peekFully(this.scratch.getData(), 0, 2);
        // The stored length counts its own 2 bytes, so a field of 16 means 14 payload bytes.
        return this.scratch.readUnsignedShort() - 2;
    }

    private boolean isXmpHeader(ParsableByteArray header) {
        if (!Objects.equals(header.readNullTerminatedString(), "http://ns.adobe.com/xap/1.0/")) {
            return false;
        }
        if (XmpNamespaces.isXmpNamespace(header.readNullTerminatedString())) {
            return true;
        }
        return false;
    }

    private int readMarker(ExtractorInput input) {
        this.scratch.reset(2);
        input.peekFully(this.scratch.getData(), 0, 2);
        return this.scratch.readUnsignedShort();
    }
}
