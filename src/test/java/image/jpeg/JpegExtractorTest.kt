/*
 * Builds minimal JPEGs, with or without an XMP APP1, appends the clip.mp4 bytes and runs them
 * through JpegExtractorSelector into a RecordingOutput. It checks the image sample, the motion
 * photo entry, the embedded video track and its seek positions, and the cases that give no entry.
 */
package image.jpeg

import androidx.media3.common.MimeTypes
import androidx.media3.extractor.metadata.MotionPhotoMetadata
import host.RecordingOutput
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.ByteArrayOutputStream

/** Each path through JpegExtractorSelector, on JPEGs built here around a one-frame MP4 (clip.mp4, its moov after its mdat). */
@RunWith(RobolectricTestRunner::class)
class JpegExtractorTest {
  private val mp4 = javaClass.getResourceAsStream("clip.mp4")!!.readBytes()
  /**
   * ISO-8859-1 maps each byte to one char, so the string index is the byte offset just past the
   * mdat type.
   */
  private val frameAt = String(mp4, Charsets.ISO_8859_1).indexOf("mdat") + 4
  /**
   * The big-endian size sits 8 bytes before the payload and counts the 8-byte header, so the range
   * is the mdat payload: the clip's one frame.
   */
  private val frame = mp4.copyOfRange(frameAt, frameAt - 8 + java.nio.ByteBuffer.wrap(mp4, frameAt - 8, 4).int)

  /**
   * 0xFF, the marker, then a big-endian length that counts its own two bytes plus the payload.
   */
  private fun segment(marker: Int, payload: ByteArray) =
    byteArrayOf(0xFF.toByte(), marker.toByte(), ((payload.size + 2) shr 8).toByte(), (payload.size + 2).toByte()) + payload

  /** SOI, an XMP APP1 when [xmp] is given, a quantisation table, start of scan and EOI. */
  private fun jpeg(xmp: String?): ByteArray {
    val out = ByteArrayOutputStream()
    out.write(byteArrayOf(0xFF.toByte(), 0xD8.toByte()))
    // XMP APP1: the namespace identifier and a NUL ahead of the packet.
    if (xmp != null) out.write(segment(0xE1, "http://ns.adobe.com/xap/1.0/\u0000$xmp".toByteArray()))
    out.write(segment(0xDB, ByteArray(5)))
    out.write(segment(0xDA, ByteArray(3)))
    // Two bytes of scan data, then the end marker.
    out.write(byteArrayOf(9, 9, 0xFF.toByte(), 0xD9.toByte()))
    return out.toByteArray()
  }

  private fun xmp(description: String) =
    """<x:xmpmeta xmlns:x="adobe:ns:meta/"><rdf:RDF xmlns:rdf="http://www.w3.org/1999/02/22-rdf-syntax-ns#">$description</rdf:RDF></x:xmpmeta>"""

  /**
   * A container directory: the primary JPEG with length and padding 0, then the MP4 item of
   * videoLength bytes.
   */
  private fun container(videoLength: Int) = xmp(
    """<rdf:Description Camera:MotionPhoto="1" Camera:MotionPhotoPresentationTimestampUs="1500"><Container:Directory><rdf:Seq>""" +
      """<rdf:li><Container:Item Item:Mime="image/jpeg" Item:Semantic="Primary" Item:Length="0" Item:Padding="0"/></rdf:li>""" +
      """<rdf:li><Container:Item Item:Mime="video/mp4" Item:Semantic="MotionPhoto" Item:Length="$videoLength"/></rdf:li>""" +
      """</rdf:Seq></Container:Directory></rdf:Description>""",
  )

  private fun run(flags: Int, file: ByteArray): RecordingOutput =
    RecordingOutput().also { assertTrue(it.extract(JpegExtractorSelector(flags), file)) }

  /** The image track carries the entry; the embedded MP4 follows through Mp4Extractor, at file positions. */
  private fun assertMotionPhoto(file: ByteArray, photoLength: Int) {
    val out = run(0, file)
    // Track 1024 is the image track that carries the entry; since the MP4 follows the JPEG
    // directly, the video starts at photoLength.
    val entry = out.tracks[1024]!!.format.metadata!!.get(0) as MotionPhotoMetadata
    assertEquals(photoLength.toLong(), entry.videoStartPosition)
    assertEquals(MimeTypes.VIDEO_MP4V, out.tracks[0]!!.format.sampleMimeType)
    assertArrayEquals(frame, out.tracks[0]!!.samples.single())
    // The seek point for time 0 is the frame's file position: the JPEG's length plus the payload's
    // offset in the MP4.
    assertEquals((photoLength + frameAt).toLong(), out.seekMap.getSeekPoints(0).first.position)
  }

  @Test
  fun flagOneOutputsTheWholeJpegAsOneImageSample() {
    val file = jpeg(null)
    val track = run(1, file).tracks.values.single()
    assertEquals(MimeTypes.IMAGE_JPEG, track.format.sampleMimeType)
    assertArrayEquals(file, track.samples.single())
  }

  @Test
  fun motionPhotoWithAContainerDirectory() {
    val photo = jpeg(container(mp4.size))
    assertMotionPhoto(photo + mp4, photo.size)
  }

  @Test
  fun olderMicroVideoOffset() {
    // The offset here is the MP4's size, counted back from the end of the file.
    val photo = jpeg(xmp("""<rdf:Description GCamera:MicroVideo="1" GCamera:MicroVideoOffset="${mp4.size}"/>"""))
    assertMotionPhoto(photo + mp4, photo.size)
  }

  @Test
  fun withoutXmpTheTracksEndUnseekable() {
    val file = jpeg(null)
    // With no XMP, extract reports false, yet a read still ends the tracks, with none, and leaves
    // the seek map unseekable.
    assertFalse(RecordingOutput().extract(JpegExtractorSelector(0), file))
    val out = RecordingOutput().also { it.read(JpegExtractorSelector(0), file) }
    assertTrue(out.tracksEnded && out.tracks.isEmpty())
    assertFalse(out.seekMap.isSeekable)
  }

  @Test
  fun aDescriptionThatDoesNotFitTheFileGivesNoEntry() {
    // The declared video length, 100 times the clip, exceeds the file, so createEntry returns null
    // and no track appears.
    val photo = jpeg(container(mp4.size * 100))
    val out = RecordingOutput().also { it.read(JpegExtractorSelector(0), photo + mp4) }
    assertTrue(out.tracksEnded && out.tracks.isEmpty())
    assertEquals(null, MotionPhotoXmp.getFactory(container(mp4.size * 100))!!.createEntry((photo + mp4).size.toLong()))
  }
}
