/*
 * Finds the NAL units of an H.264 Annex-B byte stream, labels an access unit by the NAL types in
 * it, puts a start code back in front of a unit, and reads the picture size out of an SPS.
 * nalUnits is what parse builds on; parseDimensions first strips emulation-prevention bytes, then
 * reads the SPS fields in order through a BitReader. Any read past the SPS's last bit, or an
 * Exp-Golomb code too long for an Int, throws IndexOutOfBoundsException, which parseDimensions
 * turns into null.
 */
package app.localvideo

/** One H.264 access unit: its parameter sets (NAL units without start code) and what the decoder gets. */
class AccessUnit(
  val sps: ByteArray?,
  val pps: ByteArray?,
  val isKeyframe: Boolean,
  val data: ByteArray,
)

/** Splits Annex-B access units into NAL units and reads the SPS. */
object AvcParser {
  private const val NAL_IDR = 5
  private const val NAL_SPS = 7
  private const val NAL_PPS = 8
  private val START_CODE = byteArrayOf(0, 0, 0, 1)

  /** The NAL units of an Annex-B stream, without their start codes. */
  fun nalUnits(annexB: ByteArray): List<ByteArray> {
    val starts = ArrayList<Int>()
    val ends = ArrayList<Int>()
    var i = 0
    // Looks for the three-byte code 00 00 01; when a zero comes just before it (the four-byte
    // form), that zero is left out of the previous unit's end.
    while (i + 2 < annexB.size) {
      if (annexB[i].toInt() == 0 && annexB[i + 1].toInt() == 0 && annexB[i + 2].toInt() == 1) {
        if (starts.isNotEmpty()) ends.add(if (i > 0 && annexB[i - 1].toInt() == 0) i - 1 else i)
        starts.add(i + 3)
        i += 3
      } else {
        i++
      }
    }
    if (starts.isNotEmpty()) ends.add(annexB.size)
    // Input without any start code gives an empty list, and two start codes in a row give no empty
    // unit.
    return starts.indices.map { annexB.copyOfRange(starts[it], ends[it]) }.filter { it.isNotEmpty() }
  }

  fun parse(annexB: ByteArray, isKeyframeHint: Boolean): AccessUnit {
    var sps: ByteArray? = null
    var pps: ByteArray? = null
    var idr = false
    for (nal in nalUnits(annexB)) {
      // The low five bits of the first byte are the NAL unit type.
      when (nal[0].toInt() and 0x1f) {
        NAL_SPS -> sps = nal
        NAL_PPS -> pps = nal
        NAL_IDR -> idr = true
      }
    }
    // The access unit is a keyframe if it holds an IDR slice or the caller says so; data is the
    // input, unchanged.
    return AccessUnit(sps, pps, idr || isKeyframeHint, annexB)
  }

  fun codecConfig(nal: ByteArray): ByteArray = START_CODE + nal

  /** Width and height from an SPS, frame cropping applied; null when it can't be parsed. */
  fun parseDimensions(sps: ByteArray): Pair<Int, Int>? = try {
    val r = BitReader(unescape(sps))
    r.skip(8) // NAL header
    val profileIdc = r.bits(8)
    r.skip(16) // constraint flags, level
    r.ue() // seq_parameter_set_id
    var chromaFormatIdc = 1
    var separateColourPlane = false
    // Only these profiles carry chroma format, bit depths and scaling matrices; for the others
    // chroma_format_idc stays 1 (4:2:0).
    if (profileIdc in HIGH_PROFILES) {
      chromaFormatIdc = r.ue()
      if (chromaFormatIdc == 3) separateColourPlane = r.bit()
      r.ue() // bit_depth_luma_minus8
      r.ue() // bit_depth_chroma_minus8
      r.skip(1) // qpprime_y_zero_transform_bypass_flag
      if (r.bit()) { // seq_scaling_matrix_present_flag
        // 4:4:4 (chroma format 3) has 12 lists, the others 8; the first six are 4x4 lists of 16
        // values, the rest 8x8 lists of 64.
        for (k in 0 until if (chromaFormatIdc != 3) 8 else 12) {
          if (r.bit()) skipScalingList(r, if (k < 6) 16 else 64)
        }
      }
    }
    r.ue() // log2_max_frame_num_minus4
    // Type 0 carries one more field, type 1 a flag, two offsets and a counted list of offsets, and
    // type 2 nothing.
    when (r.ue()) { // pic_order_cnt_type
      0 -> r.ue()
      1 -> {
        r.skip(1)
        r.se()
        r.se()
        repeat(r.ue()) { r.se() }
      }
    }
    r.ue() // max_num_ref_frames
    r.skip(1) // gaps_in_frame_num_value_allowed_flag
    val widthMbs = r.ue() + 1
    val heightMapUnits = r.ue() + 1
    val frameMbsOnly = r.bit()
    if (!frameMbsOnly) r.skip(1) // mb_adaptive_frame_field_flag
    r.skip(1) // direct_8x8_inference_flag
    var width = widthMbs * 16
    // When frames may be coded as fields, each map unit covers two macroblock rows, so the height
    // doubles.
    var height = (if (frameMbsOnly) 1 else 2) * heightMapUnits * 16
    if (r.bit()) { // frame_cropping_flag
      val left = r.ue()
      val right = r.ue()
      val top = r.ue()
      val bottom = r.ue()
      val chromaArrayType = if (separateColourPlane) 0 else chromaFormatIdc
      // Example: 1920x1080 4:2:0 with frame_mbs_only: 120 macroblocks wide gives 1920, 68 map
      // units give 1088, and a bottom crop of 4 times cropY 2 takes 8 rows off, leaving 1080.
      val cropX = if (chromaArrayType == 0) 1 else if (chromaArrayType == 3) 1 else 2
      val subHeight = if (chromaArrayType == 1) 2 else 1
      val cropY = (if (chromaArrayType == 0) 1 else subHeight) * (if (frameMbsOnly) 1 else 2)
      width -= (left + right) * cropX
      height -= (top + bottom) * cropY
    }
    if (width > 0 && height > 0) width to height else null
  } catch (e: IndexOutOfBoundsException) {
    null
  }

  private val HIGH_PROFILES = setOf(100, 110, 122, 244, 44, 83, 86, 118, 128, 138, 139, 134, 135)

  /**
   * Reads a scaling list only to move past it: delta values are read until next becomes 0, and the
   * values themselves are thrown away.
   */
  private fun skipScalingList(r: BitReader, size: Int) {
    var last = 8
    var next = 8
    for (j in 0 until size) {
      // Adding 256 keeps the remainder non-negative when the delta is negative.
      if (next != 0) next = (last + r.se() + 256) % 256
      if (next != 0) last = next
    }
  }

  /** Drops the emulation-prevention 0x03 after two zero bytes. */
  private fun unescape(nal: ByteArray): ByteArray {
    val out = java.io.ByteArrayOutputStream(nal.size)
    var zeros = 0
    for (b in nal) {
      // After two zeros a 0x03 is dropped and the count starts again, so 00 00 03 00 becomes 00 00
      // 00.
      if (zeros >= 2 && b.toInt() == 3) {
        zeros = 0
        continue
      }
      zeros = if (b.toInt() == 0) zeros + 1 else 0
      out.write(b.toInt())
    }
    return out.toByteArray()
  }

  private class BitReader(private val data: ByteArray) {
    private var pos = 0

    fun bit(): Boolean {
      // Reading past the last bit throws, which parseDimensions catches and turns into null.
      if (pos >= data.size * 8) throw IndexOutOfBoundsException()
      val v = (data[pos / 8].toInt() shr (7 - pos % 8)) and 1
      pos++
      return v == 1
    }

    fun bits(n: Int): Int {
      var v = 0
      repeat(n) { v = (v shl 1) or (if (bit()) 1 else 0) }
      return v
    }

    fun skip(n: Int) {
      repeat(n) { bit() }
    }

    /**
     * Counts leading zeros, then reads that many more bits: 00111 has two zeros and then 11,
     * giving 3 + 3 = 6.
     */
    fun ue(): Int {
      var zeros = 0
      while (!bit()) {
        // More than 31 leading zeros can't fit in an Int, so the SPS is taken as unreadable.
        if (++zeros > 31) throw IndexOutOfBoundsException()
      }
      return (1 shl zeros) - 1 + bits(zeros)
    }

    fun se(): Int {
      val k = ue()
      // Odd codes give positives and even codes negatives: 1 gives 1, 2 gives -1, 3 gives 2.
      return if (k % 2 == 1) (k + 1) / 2 else -(k / 2)
    }
  }
}
