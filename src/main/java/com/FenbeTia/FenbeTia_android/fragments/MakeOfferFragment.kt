/*
 * Shows a listing's asking price and lets the signed-in user send a price offer as a message.
 * newInstance puts the listing id into the arguments, onCreate reads it back, and onViewCreated
 * uses it to attach a live listener on "listings/<id>". onDestroyView detaches that listener from
 * the same path. On each data change the listener rewrites the asking-price text and re-binds the
 * confirm button. That button checks the entered amount, pushes a Message under "messages", shows
 * a confirmation dialog and removes the fragment, as the back button also does.
 */
package com.FenbeTia.FenbeTia_android.fragments

import android.os.Bundle
import android.support.v4.app.Fragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import com.FenbeTia.FenbeTia_android.R
import com.FenbeTia.FenbeTia_android.extensionfunctions.remove
import com.FenbeTia.FenbeTia_android.models.Listing
import com.FenbeTia.FenbeTia_android.models.Message
import com.afollestad.materialdialogs.MaterialDialog
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener
import com.rengwuxian.materialedittext.MaterialEditText

import java.text.NumberFormat
import java.util.Date
import java.util.Locale

import org.jetbrains.anko.onClick

@Suppress("UNREACHABLE_CODE")
class MakeOfferFragment: Fragment() {
    private var listingId: String? = null
    // The live listing listener, removed with the view, since its updates need the view.
    private var listingListener: ValueEventListener? = null
    companion object {
        private var ARG_LISTING_ID = "listingId"

        /**
         * The id travels in the arguments bundle under ARG_LISTING_ID, and fragment arguments are
         * kept when the system recreates the fragment, so onCreate can always read it back.
         */
        fun newInstance(listingId: String): MakeOfferFragment {
            val args = Bundle()
            args.putString(ARG_LISTING_ID, listingId)
            val fragment = MakeOfferFragment()
            fragment.arguments = args
            return fragment
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (arguments != null) {
            // Without arguments, listingId stays null.
            listingId = arguments!!.getString(ARG_LISTING_ID)
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater?,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater!!.inflate(R.layout.fragment_make_offer, container, false)
    }

    override fun onViewCreated(view: View?, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        getView()!!.findViewById<ImageView>(R.id.makeOfferBackButton).onClick {
            this@MakeOfferFragment.remove()
        }

        // The path is built from listingId, and onDestroyView rebuilds the same path to remove the
        // listener.
        val listingReference = FirebaseDatabase.getInstance().getReference("listings/$listingId")

        listingListener = listingReference.addValueEventListener(object: ValueEventListener {
            override fun onCancelled(p0: DatabaseError?) {

            }

            override fun onDataChange(dataSnapshot: DataSnapshot?) {
                // The listener goes with the view (onDestroyView), so getView()!! holds here.
                try {
                    val listing = dataSnapshot?.getValue(Listing::class.java)

                    getView()!!.findViewById<TextView>(R.id.makeOfferAskingPriceTextView).text = "This seller is currently asking for\n${listing?.price}"

                    // onDataChange runs on every change, so the click handler is replaced each
                    // time and always captures the latest snapshot and listing.
                    getView()!!.findViewById<TextView>(R.id.makeOfferConfirmButton).onClick {
                        val format = NumberFormat.getCurrencyInstance(Locale("mt"))
                        // An empty or unparsable amount leaves the price empty so the error below is shown
                        val amount = getView()!!.findViewById<MaterialEditText>(R.id.makeOfferPrice).text.toString().toIntOrNull()
                        // Example: typing 250 gives toIntOrNull 250, which is formatted as
                        // currency for the "mt" locale with any generic "¤" sign swapped for "€".
                        // Typing 12.5 gives null, an empty price and the error branch.
                        val price = if (amount != null) format.format(amount).replace("¤", "€") else ""
                        if (price.isNotEmpty()) {
                            // The Message takes, in order, the current user's uid, the offer text,
                            // the listing's key, the uid again and the time in seconds
                            // (milliseconds divided by 1000); the uid is null when nobody is
                            // signed in.
                            val message = Message(
                                FirebaseAuth.getInstance().currentUser?.uid,
                                "I would like to make an offer of $price for this item",
                                dataSnapshot!!.key,
                                FirebaseAuth.getInstance().currentUser?.uid,
                                Date().time / 1000
                            )

                            // push() makes a child with a new generated key, so each offer is a
                            // separate entry. The write is not awaited, so the dialog appears
                            // whatever its outcome.
                            FirebaseDatabase.getInstance().getReference("messages").push().setValue(message)

                            MaterialDialog.Builder(context)
                                .title(listing?.title ?: "")
                                .content("You have made an offer of $price for this listing.")
                                .positiveText("Continue").positiveColorRes(R.color.colorPrimary)
                                .build().show()
                            this@MakeOfferFragment.remove()
                        } else {
                            getView()!!.findViewById<MaterialEditText>(R.id.makeOfferPrice).error = "Price is required"
                        }
                    }
                } catch (e: NullPointerException) {

                }
            }
        })
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Firebase matches listeners by instance and path, so a fresh reference to the same path
        // removes the listener added in onViewCreated.
        FirebaseDatabase.getInstance().getReference("listings/$listingId").removeEventListener(listingListener)
    }
}
