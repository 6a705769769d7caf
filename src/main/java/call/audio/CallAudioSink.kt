package call.audio

/** The call's end of VoiceSessionManager: where the media engine's audio and signals go back out. */
interface CallAudioSink {
  fun sendFramedAudio(framed: ByteArray): Boolean

  fun sendMediaText(text: String): Boolean

  fun playPcm(pcm: ByteArray)
}
