/*
 * Gets a picture for a new listing, either from a live camera preview or from the gallery, and
 * passes it as bytes to AddListingPicturePreviewFragment. After the view is created, Dexter asks
 * for camera, storage and audio permissions. Once all are granted, setupCamera opens a back-facing
 * camera, puts a CameraView in the preview frame and wires the capture button. The gallery button
 * starts the system picker, whose result returns through onActivityResult. Both paths square the
 * bitmap with toSquare before previewing. onPause releases the camera and onResume reopens it when
 * cameraPaused says so.
 */
package com.FenbeTia.FenbeTia_android.fragments

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.graphics.BitmapFactory
import android.hardware.Camera
import android.os.Bundle
import android.support.v4.app.Fragment
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import com.FenbeTia.FenbeTia_android.R
import com.FenbeTia.FenbeTia_android.extensionfunctions.launchFragment
import com.FenbeTia.FenbeTia_android.extensionfunctions.rotate
import com.FenbeTia.FenbeTia_android.extensionfunctions.toBitmap
import com.FenbeTia.FenbeTia_android.extensionfunctions.toByteArray
import com.FenbeTia.FenbeTia_android.extensionfunctions.toSquare
import com.FenbeTia.FenbeTia_android.views.CameraView
import com.afollestad.materialdialogs.MaterialDialog
import com.karumi.dexter.Dexter
import com.karumi.dexter.MultiplePermissionsReport
import com.karumi.dexter.PermissionToken
import com.karumi.dexter.listener.PermissionRequest
import com.karumi.dexter.listener.multi.MultiplePermissionsListener
import org.jetbrains.anko.onClick

class AddListingPictureFragment : Fragment() {
    //ImagePicker stuff
    private val REQUEST_IMAGE_PICKER: Int = 100

    /**
     * This is set when leaving for the gallery picker and when onPause releases the camera, so
     * onResume reruns camera setup only on those returns.
     */
    private var cameraPaused = false
    private lateinit var cameraView: CameraView
    /**
     * Null until setupCamera opens a camera, and set back to null when onPause releases it.
     */
    var camera: Camera? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    override fun onCreateView(inflater: LayoutInflater?, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater!!.inflate(R.layout.fragment_add_listing_picture, container, false)
    }

    override fun onViewCreated(view: View?, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        getView().findViewById<Button>(R.id.addListingPictureLibraryButton).onClick {
            // Setting the flag before leaving makes onResume rerun setupCamera on return even if
            // onPause had no camera to release.
            cameraPaused = true
            launchImagePicker()
        }

        checkPermissionsAndSetupCamera()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, result: Intent?) {
        // Only a successful result for this request code is handled, so a cancelled pick leaves
        // the screen as it was.
        if (requestCode == REQUEST_IMAGE_PICKER && resultCode == Activity.RESULT_OK) {
            val uri = result?.data
            // A file that does not decode as a picture is ignored.
            val bitmap = activity.contentResolver.openInputStream(uri).use { BitmapFactory.decodeStream(it) } ?: return

            // Gallery images are squared but not rotated, unlike camera shots.
            previewPicture(bitmap.toSquare().toByteArray())
        }
    }

    private fun launchImagePicker() {
        val intent = Intent(Intent.ACTION_PICK)
        intent.type = "image/*"
        startActivityForResult(intent, REQUEST_IMAGE_PICKER)
    }

    private fun checkPermissionsAndSetupCamera() {
        Dexter.checkPermissions(object : MultiplePermissionsListener {
            override fun onPermissionsChecked(report: MultiplePermissionsReport?) {
                // The camera is set up only when all three permissions are granted; if some are
                // denied but none permanently, nothing is shown and no preview appears.
                if (report!!.areAllPermissionsGranted()) {
                    setupCamera()
                } else if (report.isAnyPermissionPermanentlyDenied) {
                    MaterialDialog.Builder(context)
                            .title("Camera permissions")
                            .content("The necessary permissions that are required in order for the camera to function properly were denied. Please grant these permissions in order to use this feature")
                            .positiveText("Settings")
                            .negativeText("Cancel")
                            .positiveColorRes(R.color.colorPrimary)
                            .negativeColorRes(R.color.colorTextMediumGrey)
                            .callback(object : MaterialDialog.ButtonCallback() {
                                override fun onPositive(dialog: MaterialDialog?) {
                                    super.onPositive(dialog)
                                }
                            })
                            .build()
                            .show()
                }
            }

            override fun onPermissionRationaleShouldBeShown(permissions: MutableList<PermissionRequest>?, token: PermissionToken?) {
                // Grant continues Dexter's pending request and Cancel cancels it; either way
                // Dexter then reports the outcome through onPermissionsChecked.
                MaterialDialog.Builder(context)
                        .title("Camera permissions")
                        .content("The following permissions are required in order for the camera to function properly. Please grant these permissions in order to use this feature")
                        .positiveText("Grant")
                        .negativeText("Cancel")
                        .positiveColorRes(R.color.colorPrimary)
                        .negativeColorRes(R.color.colorTextMediumGrey)
                        .callback(object : MaterialDialog.ButtonCallback() {
                            override fun onPositive(dialog: MaterialDialog?) {
                                super.onPositive(dialog)
                                token?.continuePermissionRequest()
                            }

                            override fun onNegative(dialog: MaterialDialog?) {
                                super.onNegative(dialog)
                                token?.cancelPermissionRequest()
                            }
                        })
                        .build()
                        .show()
            }

        }, Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO)
    }

    private fun setupCamera() {
        var cameraId = -1
        try {
            // Search for the back facing camera
            val numberOfCameras = Camera.getNumberOfCameras()
            // The loop keeps the last back-facing index it sees: with camera 0 facing back and 1
            // facing front, cameraId ends as 0.
            for (i in 0..numberOfCameras - 1) {
                val info = Camera.CameraInfo()
                Camera.getCameraInfo(i, info)

                if (info.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                    cameraId = i
                }
            }

            camera = Camera.open(cameraId)
            // The preview view wraps the camera just opened and is kept in cameraView so onPause
            // can take it out of the frame.
            cameraView = CameraView(context, camera)

            val layout = getView().findViewById<FrameLayout>(R.id.addListingPicturePreview)
            layout.addView(cameraView)

            getView().findViewById<ImageView>(R.id.addListingPictureCaptureButton).setOnClickListener {
                // With null shutter and raw callbacks, only the JPEG bytes reach the lambda; they
                // are decoded, squared, turned 90 degrees and previewed.
                camera?.takePicture(null, null) { data, camera ->
                    previewPicture(data.toBitmap().toSquare().rotate(90f).toByteArray())
                    // The Camera API stops the preview after a shot, so it is restarted for the
                    // next one.
                    camera.startPreview()
                }
            }

        } catch (e: Exception) {
            // Any failure while opening or attaching the camera ends up here, leaving the screen
            // without a live preview.
            Log.d(javaClass.simpleName, "Tried to stop camera when it is not running on surface changed " + e.message, e)
        }
    }

    override fun onPause() {
        super.onPause()
        // Other apps can open the camera only once it is released; its preview goes with it.
        if (camera != null) {
            // The view is detached first, so no preview stays on screen that depends on the camera
            // being released next.
            getView().findViewById<FrameLayout>(R.id.addListingPicturePreview).removeView(cameraView)
            camera?.release()
            camera = null
            // Marking the pause here makes the next onResume rebuild the camera that was just
            // given up.
            cameraPaused = true
        }
    }

    override fun onResume() {
        super.onResume()

        // Each pass through setupCamera opens the camera again and adds a new CameraView to the
        // preview frame.
        if (cameraPaused) {
            // The flag is cleared before setup so a later onResume without a pause in between does
            // not open the camera again.
            cameraPaused = false
            setupCamera()
        }
    }

    /**
     * Both the camera and the gallery path end here, handing the finished bytes to a new preview
     * fragment.
     */
    fun previewPicture(data: ByteArray) {
        activity.launchFragment(AddListingPicturePreviewFragment.newInstance(data))
    }
}
