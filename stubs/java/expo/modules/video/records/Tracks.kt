// Stand-in for expo-video's track records (expo.modules.video.records): plain records.
package expo.modules.video.records

class AudioTrack(val id: String, val language: String?, val label: String?)

class SubtitleTrack(val id: String, val language: String?, val label: String?)
