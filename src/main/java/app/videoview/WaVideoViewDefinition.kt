package app.videoview

import expo.modules.kotlin.modules.ViewDefinitionBuilder
import expo.modules.waaudiotap.video.WaVideoView

/** The WaVideo view's definition: the name JS knows the view by. */
fun ViewDefinitionBuilder<WaVideoView>.configureWaVideoView() {
  Name("WaVideoView")
}
