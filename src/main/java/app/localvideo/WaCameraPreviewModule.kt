/*
 * Registers an Expo module named WaCameraPreview whose only content is the native
 * WaCameraPreviewView.
 */
package app.localvideo

import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition
import expo.modules.waaudiotap.video.WaCameraPreviewView

class WaCameraPreviewModule : Module() {
    override fun definition() = ModuleDefinition {
        Name("WaCameraPreview")

        View(WaCameraPreviewView::class)
    }
}
