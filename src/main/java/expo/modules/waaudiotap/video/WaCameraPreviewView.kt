/*
 * Ties the preview surface's lifetime to the TextureView's listener callbacks: availability wraps
 * the new SurfaceTexture in a Surface and passes it to LocalVideoSender.setPreview, and
 * destruction calls LocalVideoSender.awaitPreviewRelease on it before releasing it. previewSurface
 * carries that Surface between the two callbacks and is null before the first one and after
 * teardown.
 */
package expo.modules.waaudiotap.video

import expo.modules.kotlin.AppContext

import android.content.Context
import android.graphics.Color
import android.graphics.SurfaceTexture
import android.view.Surface
import android.view.TextureView

import app.localvideo.LocalVideoSender

import expo.modules.kotlin.views.ExpoView

/**
 * Hosts a TextureView whose Surface is handed to LocalVideoSender as the
 * camera preview target.
 */
class WaCameraPreviewView(context: Context, appContext: AppContext) : ExpoView(context, appContext),
    TextureView.SurfaceTextureListener {
    private val texture = TextureView(context)
    private var previewSurface: Surface? = null

    init {
        setBackgroundColor(Color.BLACK)
        texture.surfaceTextureListener = this
        texture.setOpaque(true)
        addView(
            texture,
            android.widget.LinearLayout.LayoutParams(
                android.widget.LinearLayout.LayoutParams.MATCH_PARENT,
                android.widget.LinearLayout.LayoutParams.MATCH_PARENT,
            ),
        )
    }

    /**
     * Lays the texture out by hand with EXACTLY specs, so it always takes this view's size: bounds
     * 0,0 to 1080,1920 give a 1080×1920 texture at the origin.
     */
    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        val w = r - l
        val h = b - t
        texture.measure(
            android.view.View.MeasureSpec.makeMeasureSpec(w, android.view.View.MeasureSpec.EXACTLY),
            android.view.View.MeasureSpec.makeMeasureSpec(h, android.view.View.MeasureSpec.EXACTLY),
        )
        texture.layout(0, 0, w, h)
    }

    // ---- SurfaceTextureListener ----
    override fun onSurfaceTextureAvailable(st: SurfaceTexture, width: Int, height: Int) {
        val s = Surface(st).also { previewSurface = it }
        LocalVideoSender.setPreview(s)
    }
    override fun onSurfaceTextureSizeChanged(st: SurfaceTexture, width: Int, height: Int) {}
    override fun onSurfaceTextureDestroyed(st: SurfaceTexture): Boolean {
        previewSurface?.let {
            // The wait on LocalVideoSender precedes release, so the Surface stays valid until that
            // call returns.
            LocalVideoSender.awaitPreviewRelease(it)
            it.release()
        }
        previewSurface = null
        // Returning true lets the TextureView release the SurfaceTexture itself after this
        // callback.
        return true
    }
    override fun onSurfaceTextureUpdated(st: SurfaceTexture) {}
}
