/*
 * Keeps a texture-level Matrix in step with three inputs: the view's layout, the texture's size,
 * and the rotation and frame size passed to videoChanged, recomputing it through applyTransform
 * after each. Until both the texture and the video report positive sizes, the transform is left
 * untouched. The Surface made from the SurfaceTexture is attached to VideoRenderer together with
 * this view, and on destruction VideoRenderer.releaseSurfaceSync runs on it before the Surface is
 * released.
 */
package expo.modules.waaudiotap.video

import expo.modules.kotlin.AppContext

import android.content.Context
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.SurfaceTexture
import android.view.Surface
import android.view.TextureView

import app.localvideo.VideoRenderer

import expo.modules.kotlin.views.ExpoView

/**
 * Hosts a TextureView whose backing Surface is registered with VideoRenderer.
 * The picture is fitted (contain) into the view and rotated by [rot] * 90°.
 */
class WaVideoView(context: Context, appContext: AppContext) : ExpoView(context, appContext),
    TextureView.SurfaceTextureListener {
    private val texture = TextureView(context)
    private var backingSurface: Surface? = null
    private var rot = 0
    private var videoW = 0
    private var videoH = 0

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

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        val w = r - l
        val h = b - t
        texture.measure(
            android.view.View.MeasureSpec.makeMeasureSpec(w, android.view.View.MeasureSpec.EXACTLY),
            android.view.View.MeasureSpec.makeMeasureSpec(h, android.view.View.MeasureSpec.EXACTLY),
        )
        texture.layout(0, 0, w, h)
        applyTransform()
    }

    /**
     * 通过 Matrix 实现 contain 适配 + 旋转。缩放与旋转都以
     * (w/2,h/2) 为中心。
     */
    private fun applyTransform() {
        val w = texture.width.toFloat()
        val h = texture.height.toFloat()
        // Zero or unset sizes leave the previous transform in place and keep the divisions below
        // from hitting zero.
        if (w <= 0 || h <= 0 || videoW <= 0 || videoH <= 0) return
        val swap = rot % 2 == 1
        val rotW = if (swap) videoH else videoW
        val rotH = if (swap) videoW else videoH
        // unscaled contain-fit 比例: 保证旋转后画面完整不裁切
        val unscaled = minOf(w / rotW.toFloat(), h / rotH.toFloat())
        val scaledW = unscaled * rotW.toFloat()
        val scaledH = unscaled * rotH.toFloat()
        // Matrix.setScale 收的是 scale in unrotated space(texture frame), 再
        // postRotate 才转 90/180/270 — 这里 scale 在未旋转 texture 坐标下确保
        // 用户视觉上得到 scaledW × scaledH。
        val finalSx = if (swap) scaledH else scaledW
        val finalSy = if (swap) scaledW else scaledH
        val m = Matrix()
        val cx = w / 2f
        val cy = h / 2f
        m.setScale(finalSx / w, finalSy / h, cx, cy)
        m.postRotate(90f * rot, cx, cy)
        texture.setTransform(m)
    }

    internal fun videoChanged(r: Int, w: Int, h: Int) {
        // Identical repeated reports return here without rebuilding the Matrix.
        if (r == rot && w == videoW && h == videoH) return
        rot = r
        videoW = w
        videoH = h
        applyTransform()
    }

    // ---- SurfaceTextureListener ----
    override fun onSurfaceTextureAvailable(st: SurfaceTexture, width: Int, height: Int) {
        val surface = Surface(st)
        backingSurface = surface
        VideoRenderer.attachView(this, surface)
    }

    override fun onSurfaceTextureSizeChanged(st: SurfaceTexture, width: Int, height: Int) {
        applyTransform()
    }

    override fun onSurfaceTextureDestroyed(st: SurfaceTexture): Boolean {
        backingSurface?.let {
            // releaseSurfaceSync runs before release so the Surface stays valid until that call
            // returns; returning true lets the TextureView free the SurfaceTexture.
            VideoRenderer.releaseSurfaceSync(it)
            it.release()
        }
        backingSurface = null
        return true
    }

    override fun onSurfaceTextureUpdated(st: SurfaceTexture) {}
}
