package image.jpeg

import extractor.ByteArrayInput
import extractor.RecordingOutput
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import xmp.XmpEntry
import java.io.ByteArrayOutputStream

/** Each path through JpegExtractorSelector, on JPEGs built here. */
@RunWith(RobolectricTestRunner::class)
class JpegExtractorTest {
  private val media = byteArrayOf(1, 2, 3, 4, 5, 6, 7)
  private val mp4 = box("ftyp", "isom".toByteArray()) + box("mdat", media)

  private fun box(type: String, payload: ByteArray) =
    ByteArray(4).also { java.nio.ByteBuffer.wrap(it).putInt(8 + payload.size) } + type.toByteArray() + payload

  private fun segment(marker: Int, payload: ByteArray) =
    byteArrayOf(0xFF.toByte(), marker.toByte(), ((payload.size + 2) shr 8).toByte(), (payload.size + 2).toByte()) + payload

  /** SOI, an XMP APP1 when [xmp] is given, a quantisation table, start of scan and EOI. */
  private fun jpeg(xmp: String?): ByteArray {
    val out = ByteArrayOutputStream()
    out.write(byteArrayOf(0xFF.toByte(), 0xD8.toByte()))
    if (xmp != null) out.write(segment(0xE1, "http://ns.adobe.com/xap/1.0/\u0000$xmp".toByteArray()))
    out.write(segment(0xDB, ByteArray(5)))
    out.write(segment(0xDA, ByteArray(3)))
    out.write(byteArrayOf(9, 9, 0xFF.toByte(), 0xD9.toByte()))
    return out.toByteArray()
  }

  private fun xmp(description: String) =
    """<x:xmpmeta xmlns:x="adobe:ns:meta/"><rdf:RDF xmlns:rdf="http://www.w3.org/1999/02/22-rdf-syntax-ns#">$description</rdf:RDF></x:xmpmeta>"""

  private fun container(videoLength: Int) = xmp(
    """<rdf:Description Camera:MotionPhoto="1" Camera:MotionPhotoPresentationTimestampUs="1500"><Container:Directory><rdf:Seq>""" +
      """<rdf:li><Container:Item Item:Mime="image/jpeg" Item:Semantic="Primary" Item:Length="0" Item:Padding="0"/></rdf:li>""" +
      """<rdf:li><Container:Item Item:Mime="video/mp4" Item:Semantic="MotionPhoto" Item:Length="$videoLength"/></rdf:li>""" +
      """</rdf:Seq></Container:Directory></rdf:Description>""",
  )

  private fun run(flags: Int, file: ByteArray): RecordingOutput =
    RecordingOutput().also { assertTrue(it.extract(JpegExtractorSelector(flags), ByteArrayInput(file))) }

  /** The image track carries the entry; the embedded MP4 follows through the inner extractor. */
  private fun assertMotionPhoto(file: ByteArray, photoLength: Int) {
    val out = run(0, file)
    val entry = out.tracks[1024]!!.format.metadata.get(0) as XmpEntry
    assertEquals(photoLength.toLong(), entry.dataPosition)
    assertEquals("video/mp4", out.tracks[0]!!.format.sampleMimeType)
    assertArrayEquals(media, out.tracks[0]!!.samples.single())
    assertEquals(photoLength.toLong(), out.seekMap.getPosition(0))
  }

  @Test
  fun flagOneOutputsTheWholeJpegAsOneImageSample() {
    val file = jpeg(null)
    val out = run(1, file)
    assertEquals("image/jpeg", out.tracks[0]!!.format.sampleMimeType)
    assertArrayEquals(file, out.tracks[0]!!.samples.single())
  }

  @Test
  fun motionPhotoWithAContainerDirectory() {
    val photo = jpeg(container(mp4.size))
    assertMotionPhoto(photo + mp4, photo.size)
  }

  @Test
  fun olderMicroVideoOffset() {
    val photo = jpeg(xmp("""<rdf:Description GCamera:MicroVideo="1" GCamera:MicroVideoOffset="${mp4.size}"/>"""))
    assertMotionPhoto(photo + mp4, photo.size)
  }

  @Test
  fun withoutXmpTheTracksEndUnseekable() {
    val file = jpeg(null)
    assertFalse(RecordingOutput().extract(JpegExtractorSelector(0), ByteArrayInput(file)))
    val out = RecordingOutput().also { it.read(JpegExtractorSelector(0), ByteArrayInput(file)) }
    assertTrue(out.tracksEnded && out.tracks.isEmpty())
    assertFalse(out.seekMap.isSeekable)
  }

  @Test
  fun aDescriptionThatDoesNotFitTheFileGivesNoEntry() {
    val photo = jpeg(container(mp4.size * 100))
    val out = RecordingOutput().also { it.read(JpegExtractorSelector(0), ByteArrayInput(photo + mp4)) }
    assertTrue(out.tracksEnded && out.tracks.isEmpty())
    assertEquals(null, XmpNamespaces.getFactory(container(mp4.size * 100))!!.createEntry((photo + mp4).size.toLong()))
  }
}
