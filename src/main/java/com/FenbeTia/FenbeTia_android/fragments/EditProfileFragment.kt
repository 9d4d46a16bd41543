/*
 * Loads the signed-in user's record from Firebase Realtime Database at users/<uid>, fills the edit
 * form with it, and writes the edited values back. onViewCreated wires the buttons and picker
 * fields, then calls getUserData once. Saving runs updateUser, which checks the first name, locks
 * the save button, may change the auth email, and then calls saveData. The fields gender,
 * dateOfBirth and profilePictureByteArray hold pending picker edits, and saveData writes them only
 * when they are set. A picked image is uploaded to Firebase Storage before the fragment is
 * removed.
 */
package com.FenbeTia.FenbeTia_android.fragments

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Bundle
import android.support.v4.app.Fragment
import android.util.Log
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.View
import android.view.ViewGroup

import com.FenbeTia.FenbeTia_android.R
import com.FenbeTia.FenbeTia_android.extensionfunctions.remove
import com.FenbeTia.FenbeTia_android.extensionfunctions.showKeyboard
import com.FenbeTia.FenbeTia_android.models.User
import com.FenbeTia.FenbeTia_android.views.DateOfBirthPicker
import com.afollestad.materialdialogs.MaterialDialog
import com.bumptech.glide.Glide
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener
import com.google.firebase.storage.FirebaseStorage

import java.io.ByteArrayOutputStream
import java.util.Calendar
import java.util.Date

import kotlinx.android.synthetic.main.fragment_edit_profile.*

import org.jetbrains.anko.onClick
import org.jetbrains.anko.onFocusChange

class EditProfileFragment : Fragment(), DateOfBirthPicker.DatePickerListener {

    /**
     * Shared by startActivityForResult in launchImagePicker and the check in onActivityResult.
     */
    private val REQUEST_IMAGE_PICKER = 10
    /**
     * Holds the compressed JPEG of the picked image and stays null until one is chosen. When it is
     * non-null, saveData uploads it instead of closing at once.
     */
    private var profilePictureByteArray: ByteArray? = null
    /**
     * Holds the uppercase value from the gender dialog. While null or empty, the stored gender is
     * left unchanged.
     */
    private var gender: String? = null
    /**
     * Set by onDateUpdated. While null, the stored birth date is not rewritten.
     */
    private var dateOfBirth: Calendar? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    override fun onCreateView(inflater: LayoutInflater?, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        return inflater?.inflate(R.layout.fragment_edit_profile, container, false)
    }

    override fun onViewCreated(view: View?, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        editProfileBackButton.onClick { remove() }
        editProfileSaveButton.onClick { updateUser() }
        editProfileEditButton.onClick { launchImagePicker() }
        // Focus opens the picker at once. The added click listener lets a tap on the
        // already-focused field reopen it.
        editProfileDobField.onFocusChange { _, hasFocus ->
            if(hasFocus) {
                launchDatePicker()
                editProfileDobField.onClick { launchDatePicker() }
            }
        }
        editProfileGenderField.onFocusChange { _, hasFocus ->
            if(hasFocus) {
                launchGenderPicker()
                editProfileGenderField.onClick { launchGenderPicker() }
            } else
                editProfileGenderField.setOnClickListener(null)
        }

        getUserData()
    }

    override fun onCreateOptionsMenu(menu: Menu?, inflater: MenuInflater?) {
        super.onCreateOptionsMenu(menu, inflater)
        inflater?.inflate(R.menu.menu_edit_profile, menu)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Cancelled picks and other request codes are ignored.
        if(requestCode == REQUEST_IMAGE_PICKER && resultCode == Activity.RESULT_OK) {
            val uri = data?.data
            val inputStream = activity.contentResolver.openInputStream(uri)
            val bitmap = BitmapFactory.decodeStream(inputStream)
            editProfileProfilePicture.setImageBitmap(bitmap)

            val byteOutputStream = ByteArrayOutputStream()
            // Compresses at quality 50. The bytes are only kept here; the upload happens on save.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 50, byteOutputStream)
            profilePictureByteArray = byteOutputStream.toByteArray()
        }
    }

    private fun getUserData() {
        val database = FirebaseDatabase.getInstance()
        val usersRef = database.getReference("users/${FirebaseAuth.getInstance().currentUser?.uid}")
        usersRef.addListenerForSingleValueEvent(object : ValueEventListener {
            override fun onDataChange(userSnapshot: DataSnapshot) {
                val user = userSnapshot.getValue(User::class.java)!!

                Glide.with(context).load(user.image_url).into(editProfileProfilePicture)
                editProfileNameField.setText(user.first_name)
                editProfileSurnameField.setText(user.last_name)
                // Turns a stored "MALE" into "Male", the same form the gender dialog shows.
                editProfileGenderField.setText(user.gender.toLowerCase().capitalize())
                editProfileEmailField.setText(user.email)

                val dob = Calendar.getInstance()
                // date_of_birth is stored as epoch milliseconds. Calendar months start at zero,
                // hence the +1, so 5 March 1990 is shown as "5/3/1990".
                dob.time = Date(user.date_of_birth)
                editProfileDobField.setText("${dob.get(Calendar.DATE)}/${dob.get(Calendar.MONTH) + 1}/" +
                        "${dob.get(Calendar.YEAR)}")
            }

            // If the read is cancelled, the form fields stay empty.
            override fun onCancelled(error: DatabaseError?) {}
        })
    }

    private fun updateUser() {
        val email = editProfileEmailField.text.toString().trim()
        var isValid = true

        // Only the first name is checked, so the surname and email may be left blank.
        if(editProfileNameField.text.toString().trim().isEmpty()) {
            editProfileNameField.error = "Name is required"
            isValid = false
        }

        if(isValid) {
            // Swaps in a no-op listener so that more taps cannot start a second save while the
            // progress wheel shows.
            editProfileSaveButton.setOnClickListener { }
            editProfileSaveButton.visibility = View.INVISIBLE
            editProfileSaveButtonProgressWheel.visibility = View.VISIBLE

            val database = FirebaseDatabase.getInstance()
            val userRef = database.getReference("users/${FirebaseAuth.getInstance().currentUser?.uid}")

            val currentEmail = FirebaseAuth.getInstance().currentUser?.email
            // A blank or unchanged email skips the auth update. The database email is written only
            // after the auth change succeeds. On failure the other fields are still saved, but the
            // stored email stays as it was.
            if(!email.isEmpty() && currentEmail != email) {
                FirebaseAuth.getInstance().currentUser!!
                        .updateEmail(email)
                        .addOnSuccessListener {
                            userRef.child("email").setValue(email)

                            saveData()
                        }
                        .addOnFailureListener { saveData() }
            } else {
                saveData()
            }
        }
    }

    private fun saveData() {
        val database = FirebaseDatabase.getInstance()
        val userRef = database.getReference("users/${FirebaseAuth.getInstance().currentUser?.uid}")

        // full_name is built from the two trimmed parts: "Ann" and "Lee" give "Ann Lee", and a
        // blank surname gives "Ann ".
        val name = editProfileNameField.text.toString().trim()
        val surname = editProfileSurnameField.text.toString().trim()
        userRef.child("first_name").setValue(name)
        userRef.child("last_name").setValue(surname)
        userRef.child("full_name").setValue("$name $surname")

        // Writes the picked date as epoch milliseconds, the form getUserData reads back.
        if(dateOfBirth != null) {
            userRef.child("date_of_birth").setValue(dateOfBirth?.timeInMillis)
        }

        if(dateOfBirth != null) {
            userRef.child("date_of_birth").setValue(dateOfBirth?.timeInMillis)
        }

        if(!gender.isNullOrEmpty()) {
            // Stored in uppercase, which getUserData lowercases and capitalizes for display.
            userRef.child("gender").setValue(gender?.toUpperCase())
        }

        // With an image pending, closing the fragment is left to the callbacks in uploadImage, so
        // the screen stays open until the upload ends.
        if(profilePictureByteArray != null) {
            uploadImage(profilePictureByteArray!!)
        } else {
            remove()
            activity.showKeyboard(false)
        }
    }

    private fun launchImagePicker() {
        val intent = Intent(Intent.ACTION_PICK)
        intent.type = "image/*"
        startActivityForResult(intent, REQUEST_IMAGE_PICKER)
    }

    internal fun launchGenderPicker() {
        MaterialDialog.Builder(activity)
                .title("Gender")
                .items("Male", "Female")
                .itemsCallback { _, _, _, text ->
                    gender = text.toString().toUpperCase().trim()
                    editProfileGenderField.setText(text.toString().trim())
                }
                .build()
                .show()
    }

    internal fun launchDatePicker() {
        val datePicker = DateOfBirthPicker()
        // Registers this fragment so that the picker reports the chosen date through
        // onDateUpdated.
        datePicker.attachListener(this)
        datePicker.show(childFragmentManager, "")
    }

    /**
     * Keeps the picked date as pending and shows it as day/month/year, with the month made
     * one-based.
     */
    override fun onDateUpdated(date: Calendar) {
        dateOfBirth = date
        editProfileDobField.setText("${date.get(Calendar.DATE)}/" +
                "${date.get(Calendar.MONTH) + 1}/${date.get(Calendar.YEAR)}")
    }

    private fun uploadImage(bytes: ByteArray) {
        val storage = FirebaseStorage.getInstance()
        val storageReference = storage
                .getReference("users_profile_images/${FirebaseAuth.getInstance().currentUser!!.uid}/profile.jpg")

        storageReference.putBytes(bytes)
                .addOnSuccessListener {
                    Log.d(this@EditProfileFragment.javaClass.simpleName, "Image uploaded successfully to ${it.metadata?.downloadUrl.toString()}")

                    val database = FirebaseDatabase.getInstance()
                    val usersRef = database.getReference("users/${FirebaseAuth.getInstance().currentUser?.uid}").child("image_url")
                    // Saves the download URL as image_url, which getUserData later loads through
                    // Glide.
                    usersRef.setValue(it.metadata?.downloadUrl.toString())

                    remove()
                    activity.showKeyboard(false)

                }
                .addOnFailureListener {
                    // The fragment closes even on failure. The text fields were already written by
                    // saveData, so only the image change is lost.
                    Log.d(this@EditProfileFragment.javaClass.simpleName, "Image uploaded failed: ${it.message}")

                    remove()
                    activity.showKeyboard(false)
                }
    }
}
