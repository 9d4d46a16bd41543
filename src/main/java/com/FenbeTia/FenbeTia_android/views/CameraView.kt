/*
 * A SurfaceView that registers itself as its own holder callback. When the surface is created it
 * starts the supplied camera's preview on it, and when the surface is destroyed it stops the
 * preview. The caller keeps owning the camera, which this view never opens or releases.
 */
package com.FenbeTia.FenbeTia_android.views

import android.content.Context
import android.hardware.Camera
import android.util.Log
import android.view.SurfaceHolder
import android.view.SurfaceView

import java.io.IOException

/**
 * Shows the camera's preview once this view's surface exists, and stops it when the surface goes.
 * A null camera shows nothing.
 */
class CameraView(context: Context, private val camera: Camera?) : SurfaceView(context), SurfaceHolder.Callback {

    init {
        holder.addCallback(this)
    }

    override fun surfaceCreated(holder: SurfaceHolder) {
        try {
            // Portrait, matching the 90 degree rotation applied to captured pictures.
            camera?.setDisplayOrientation(90)
            camera?.setPreviewDisplay(holder)
            camera?.startPreview()
        } catch (e: IOException) {
            // Only setPreviewDisplay declares the IOException. When it throws, startPreview is
            // skipped and the error is only logged.
            Log.d(javaClass.simpleName, "Error setting camera preview: " + e.message, e)
        }
    }

    override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) {
    }

    override fun surfaceDestroyed(holder: SurfaceHolder) {
        camera?.stopPreview()
    }
}
