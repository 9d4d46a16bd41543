/*
 * Shows a photo passed in as raw bytes so the user can rotate and crop it before listing details
 * are entered. The bytes reach onCreate only through the arguments Bundle that newInstance builds,
 * and are decoded there into the bitmap field. onViewCreated then fills a square crop view and
 * wires the buttons. Rotation replaces the bitmap in place, and on confirm the crop result is
 * written to the shared FenbeTia field before the details screen is launched.
 */
package com.FenbeTia.FenbeTia_android.fragments

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Bundle
import android.support.v4.app.Fragment
import android.util.DisplayMetrics
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import com.FenbeTia.FenbeTia_android.FenbeTia
import com.FenbeTia.FenbeTia_android.R
import com.FenbeTia.FenbeTia_android.extensionfunctions.launchFragment
import com.FenbeTia.FenbeTia_android.extensionfunctions.remove
import com.FenbeTia.FenbeTia_android.extensionfunctions.rotate
import com.FenbeTia.FenbeTia_android.extensionfunctions.toByteArray

import kotlinx.android.synthetic.main.fragment_add_listing_picture_preview.*

import org.jetbrains.anko.onClick

class AddListingPicturePreviewFragment : Fragment() {

    /**
     * Decoded in onCreate and replaced by each rotation; it is also the fallback saved when
     * cropping fails. Being lateinit, it is only set when arguments exist, so the fragment must
     * come from newInstance.
     */
    private lateinit var bitmap: Bitmap

    companion object {
        private val ARG_IMAGE_DATA = "imageData"
        /**
         * Stores the bytes under ARG_IMAGE_DATA, the same key onCreate reads back.
         */
        fun newInstance(imageData: ByteArray): AddListingPicturePreviewFragment {
            val fragment = AddListingPicturePreviewFragment()
            val args = Bundle()
            args.putByteArray(ARG_IMAGE_DATA, imageData)
            fragment.arguments = args
            return fragment
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            val imageData = it.getByteArray(ARG_IMAGE_DATA)
            // Decodes the whole array, from offset 0 to its full length.
            bitmap = BitmapFactory.decodeByteArray(imageData, 0, imageData.size)
        }
    }

    override fun onCreateView(
            inflater: LayoutInflater?,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        return inflater!!.inflate(R.layout.fragment_add_listing_picture_preview, container, false)
    }

    override fun onViewCreated(view: View?, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        addListingPictureCropView.setImageBitmap(bitmap)

        // Make the crop view square: its height follows the screen width
        val displayMetrics = DisplayMetrics()
        // For example, on a screen 1080 px wide the crop view becomes 1080 px high; assigning
        // layoutParams back makes the view lay out again with the new height.
        activity.windowManager.defaultDisplay.getMetrics(displayMetrics)
        addListingPictureCropView.layoutParams
                .apply { height = displayMetrics.widthPixels }
                .let { addListingPictureCropView.layoutParams = it }


        // Back and retake run the same remove() call.
        addListingPicturePreviewBackButton.onClick { remove() }
        addListingPicturePreviewRetakeButton.onClick { remove() }
        addListingPicturePreviewRotateButton.onClick { rotateImage() }
        addListingPicturePreviewConfirmButton.onClick { onImageConfirmed() }
    }

    private fun rotateImage() {
        // Each press applies rotate(90f) to the current bitmap, not the original, so presses
        // compound and the crop view shows the latest result.
        bitmap = bitmap.rotate(90f)
        addListingPictureCropView.setImageBitmap(bitmap)
    }

    private fun onImageConfirmed() {
        try {
            // The result is passed to later screens through the shared FenbeTia field, not through
            // fragment arguments.
            FenbeTia.tempNewListingImageData = addListingPictureCropView.croppedBitmap.toByteArray()
        } catch (e: Exception) {
            // If reading croppedBitmap throws, the whole uncropped bitmap is saved instead,
            // including any rotations.
            FenbeTia.tempNewListingImageData = bitmap.toByteArray()
        }

        // The image bytes are already stored by this point, before the next screen is launched.
        activity.launchFragment(AddListingDetailsFragment())
    }

}
