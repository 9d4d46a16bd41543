/*
 * Shows and sends the chat about one listing with one user. A child listener on the message_data
 * path for that listing and user feeds each message snapshot into the inner ChatAdapter, which
 * picks a sent or received row by comparing the author with the signed-in user. A one-off read of
 * the same path names the other party from the first message not written by the signed-in user,
 * falling back to the listing's author, and wires the call button to that person's number. The
 * send and location buttons are wired only after the listing loads, and both push a new Message
 * under "messages", not into the path being listened to. The listener and adapter are set up in
 * onViewCreated and taken down in onDestroyView, and a Google API client with the location API
 * supplies the last known position for location messages.
 */
package com.FenbeTia.FenbeTia_android.fragments

import android.Manifest
import android.annotation.SuppressLint
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.TextView

import com.FenbeTia.FenbeTia_android.R
import com.FenbeTia.FenbeTia_android.extensionfunctions.remove
import com.FenbeTia.FenbeTia_android.models.Listing
import com.FenbeTia.FenbeTia_android.models.Location
import com.FenbeTia.FenbeTia_android.models.Message
import com.FenbeTia.FenbeTia_android.models.User
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.Theme
import com.bumptech.glide.Glide
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.api.GoogleApiClient
import com.google.android.gms.location.LocationServices
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.MarkerOptions
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.database.ChildEventListener
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener
import com.karumi.dexter.Dexter
import com.karumi.dexter.PermissionToken
import com.karumi.dexter.listener.PermissionDeniedResponse
import com.karumi.dexter.listener.PermissionGrantedResponse
import com.karumi.dexter.listener.PermissionRequest
import com.karumi.dexter.listener.single.PermissionListener

import java.util.Date

import kotlinx.android.synthetic.main.fragment_chat.view.*
import kotlinx.android.synthetic.main.view_chat_user_item.view.*

import org.jetbrains.anko.onClick

class ChatFragment : Fragment(), GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {

    companion object {
        /**
         * Kept in the companion object, so all instances share one reference; each onViewCreated
         * builds and connects a new client and overwrites it.
         */
        private var googleApiClient: GoogleApiClient? = null

        private val ARG_LISTING_ID = "listingId"
        private val ARG_USER_ID = "userId"

        /**
         * The ids travel in the arguments Bundle, which the system keeps when it recreates the
         * fragment; onCreate reads them back under the same two keys.
         */
        fun newInstance(listingId: String, userId: String): ChatFragment {
            val fragment = ChatFragment()
            val args = Bundle()
            args.putString(ARG_LISTING_ID, listingId)
            args.putString(ARG_USER_ID, userId)
            fragment.arguments = args
            return fragment
        }
    }

    // Members
    private var listingId: String = ""
    /**
     * Last segment of the message_data path, and the fourth field of every Message this fragment
     * writes.
     */
    private var userId: String = ""

    /**
     * Set by whichever of the two title lookups answers, together with the title and the call
     * button.
     */
    private var otherUserName = ""
    // The live messages listener, removed with the view, since its updates need the view.
    private var messagesListener: ChildEventListener? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            // Without arguments both ids keep their empty defaults.
            listingId = it.getString(ARG_LISTING_ID)
            userId = it.getString(ARG_USER_ID)
        }
    }

    override fun onCreateView(inflater: LayoutInflater?, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Inflate the layout for this fragment
        return inflater!!.inflate(R.layout.fragment_chat, container, false)
    }

    override fun onViewCreated(view: View?, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Placeholder title, replaced by the other party's first name once one of the profile
        // reads answers.
        this.view!!.findViewById<TextView>(R.id.chatTitle).text = "Chat"

        this.view!!.findViewById<ImageButton>(R.id.backButton).onClick {
            remove()
        }

        val layoutManager = LinearLayoutManager(activity)
        // Items fill from the bottom, so a short conversation sits next to the input the way a
        // chat does.
        layoutManager.stackFromEnd = true

        // A fresh adapter for each view; it must be in place before getConversation, whose
        // listener casts the adapter to ChatAdapter.
        this.view!!.chatRecyclerView.adapter = ChatAdapter()
        this.view!!.chatRecyclerView.layoutManager = layoutManager

        // Set up google api client
        googleApiClient = GoogleApiClient.Builder(context)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .addApi(LocationServices.API)
                .build()
        // Connecting is asynchronous; sendLocation checks isConnected itself, so a tap before the
        // connection is up sends nothing.
        googleApiClient?.connect()

        // Runs before the listing read below, so messages can show while the send buttons still
        // have no handlers.
        getConversation()

        val databaseReference = FirebaseDatabase.getInstance().getReference("listings/$listingId")

        // The listing snapshot is captured by both click handlers, so every send uses its key; if
        // this read is cancelled the buttons are never wired.
        databaseReference.addListenerForSingleValueEvent(object : ValueEventListener {
            override fun onDataChange(snapshot: DataSnapshot) {
                // The user may have left before the listing came.
                this@ChatFragment.view?.chatSendButton?.onClick {
                    sendMessage(snapshot)
                }

                this@ChatFragment.view?.chatSendLocation?.onClick {
                    sendLocation(snapshot)
                }
            }

            override fun onCancelled(error: DatabaseError?) {
            }
        })
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // The path must match the one in getConversation for this call to detach the stored
        // listener.
        FirebaseDatabase.getInstance().getReference("additional/message_data/$listingId/$userId").removeEventListener(messagesListener)
        // Rows drop their pending profile reads as they are recycled.
        view!!.chatRecyclerView.adapter = null
    }

    /**
     * Attaches a lasting child listener, kept in messagesListener for onDestroyView, plus a
     * one-off read that decides who the other party is.
     */
    private fun getConversation() {
        val messagesRef = FirebaseDatabase.getInstance().getReference("additional/message_data/$listingId/$userId")

        // listen for new messages
        messagesListener = messagesRef.addChildEventListener(object : ChildEventListener {
            // Firebase calls this once per child already stored when the listener is attached,
            // then once per new child, so it both loads the history and appends new messages.
            override fun onChildAdded(snapshot: DataSnapshot?, previousChildName: String?) {
                try {
                    (view!!.chatRecyclerView.adapter as ChatAdapter).add(snapshot)
                    // With 5 items this scrolls to position 4, the newest message.
                    view!!.chatRecyclerView.smoothScrollToPosition(view!!.chatRecyclerView.adapter.itemCount - 1)

                    // See if the message has been marked as seen
                    val message = snapshot?.getValue(Message::class.java)
                    if (!message!!.seen) {
                        // Only messages not yet seen reach this point, so each is written to at
                        // most once from here.
                        val authorId = message.author_id

                        // Get current user's id
                        val currentUserId = FirebaseAuth.getInstance().currentUser!!.uid

                        // Mark it as seen unless the current user is the author of the message
                        if (authorId != currentUserId) {
                            // The write reaches onChildChanged, which is empty, so the row keeps
                            // the snapshot it was added with and is not added again.
                            snapshot?.child("seen")!!.ref.setValue(true)
                        }
                    }
                } catch (exception: NullPointerException) {
                    // This catches a null message (the listener goes with the view, in
                    // onDestroyView). That snapshot is then neither shown nor marked seen.
                    Log.e(this@ChatFragment.javaClass.simpleName, "Temporary fix for Kotlin error", exception)
                }
            }

            override fun onChildRemoved(snapshot: DataSnapshot?) {}

            override fun onChildChanged(snapshot: DataSnapshot?, previousChildName: String?) {}

            override fun onChildMoved(snapshot: DataSnapshot?, previousChildName: String?) {}

            override fun onCancelled(error: DatabaseError?) {}
        })

        // Separate from the child listener; it reads the whole conversation once only to pick
        // whose name and number to show.
        messagesRef.addListenerForSingleValueEvent(object : ValueEventListener {
            override fun onDataChange(snapshot: DataSnapshot) {
                if (snapshot.hasChildren()) {

                    // find keeps the first match in snapshot order: with messages by me, me, then
                    // A, it picks A's message.
                    val firstSnapshot = snapshot.children.find {
                        it.getValue(Message::class.java).author_id != FirebaseAuth.getInstance().currentUser?.uid
                    }

                    firstSnapshot?.let { messageSnapshot ->
                        val authorId = messageSnapshot.getValue(Message::class.java).author_id

                        FirebaseDatabase.getInstance().getReference("users/$authorId").addListenerForSingleValueEvent(object : ValueEventListener {
                            @SuppressLint("SetTextI18n")
                            override fun onDataChange(userSnapshot: DataSnapshot) {
                                val user = userSnapshot.getValue(User::class.java)

                                // Same three steps as the inner read in
                                // setChatTitleFromListingAuthor: name field, title, call button.
                                otherUserName = user.first_name

                                view?.chatTitle?.text = user.first_name

                                view?.chatCallUser?.onClick {
                                    callUser(user.mobile_number)
                                }
                            }

                            override fun onCancelled(error: DatabaseError?) {
                                Log.d(this@ChatFragment.javaClass.simpleName, "User event listener cancelled: $error")
                            }
                        })
                    } ?: kotlin.run {
                        // Reached when every message was written by the signed-in user.
                        setChatTitleFromListingAuthor()
                    }
                } else {
                    // Reached when the conversation has no messages yet.
                    setChatTitleFromListingAuthor()
                }
            }

            override fun onCancelled(error: DatabaseError?) {

            }
        })
    }

    fun sendMessage(snapshot: DataSnapshot) {
        // Trimming makes whitespace-only input count as empty: "   " becomes "", nothing is sent
        // and the field is left as it was.
        val message = view!!.chatEditText.text.toString().trim()

        // Check that the message is valid
        if (message.isNotEmpty()) {
            val listing = snapshot.getValue(Listing::class.java)

            // Timestamp in seconds
            val newMessage = Message(FirebaseAuth.getInstance().currentUser?.uid, message, snapshot.key, userId, Date().time / 1000)

            // Fields are author, body, listing key, userId and time in seconds; the key of the
            // listings/listingId reference is listingId, and 90500 ms gives 90. push() makes a new
            // child under messages; the list on screen is fed only by the message_data listener,
            // not by this write.
            FirebaseDatabase.getInstance().getReference("messages").push().setValue(newMessage)

            // Cleared as soon as the write is started, without waiting for it to complete.
            view!!.chatEditText.setText("")
        }
    }

    /**
     * Dexter reports one of three outcomes: granted sends, rationale asks first, denied only
     * explains.
     */
    fun sendLocation(snapshot: DataSnapshot) {
        Dexter.checkPermission(object : PermissionListener {
            override fun onPermissionGranted(response: PermissionGrantedResponse?) {
                // With no client or no connection yet the tap is dropped without any message to
                // the user.
                if (googleApiClient == null || googleApiClient?.isConnected == false) return

                val listing = snapshot.getValue(Listing::class.java)

                // This is the last known fix, not a fresh position request. With none yet, the
                // tap is ignored as well.
                val location = LocationServices.FusedLocationApi.getLastLocation(googleApiClient) ?: return

                // Timestamp in seconds
                val newMessage = Message(FirebaseAuth.getInstance().currentUser?.uid, Location(location.latitude, location.longitude), snapshot.key, userId, Date().time / 1000)

                // Same fields as in sendMessage, with a Location in place of the text.
                FirebaseDatabase.getInstance().getReference("messages").push().setValue(newMessage)

                // The text field is cleared here too, though a location message does not use it.
                view!!.chatEditText.setText("")

            }

            // Grant resumes the system prompt through the token, and Cancel ends this request.
            override fun onPermissionRationaleShouldBeShown(request: PermissionRequest?, token: PermissionToken?) {
                MaterialDialog.Builder(context)
                        .theme(Theme.LIGHT)
                        .title("Permission required")
                        .content("The location permission is required to send your location. Please grant this permission.")
                        .positiveText("Grant")
                        .positiveColorRes(R.color.colorPrimary)
                        .negativeColorRes(R.color.grey)
                        .negativeText("Cancel")
                        .callback(object : MaterialDialog.ButtonCallback() {
                            override fun onPositive(dialog: MaterialDialog?) {
                                super.onPositive(dialog)
                                token!!.continuePermissionRequest()
                            }

                            override fun onNegative(dialog: MaterialDialog?) {
                                super.onNegative(dialog)
                                token!!.cancelPermissionRequest()
                            }
                        })
                        .build()
                        .show()
            }

            // This dialog only explains and has no action; it does not ask for the permission
            // again.
            override fun onPermissionDenied(response: PermissionDeniedResponse?) {
                MaterialDialog.Builder(context)
                        .theme(Theme.LIGHT)
                        .title("Permission required")
                        .content("The location permission is required to send your location. Please grant this permission from your device's settings screen.")
                        .positiveText("Continue")
                        .positiveColorRes(R.color.grey)
                        .build()
                        .show()
            }
        }, Manifest.permission.ACCESS_FINE_LOCATION)
    }

    /**
     * ACTION_CALL places the call directly to the number instead of opening the dialer with it
     * filled in, so it needs the phone permission, asked for as the location one is.
     */
    fun callUser(mobileNumber: String?) {
        Dexter.checkPermission(object : PermissionListener {
            override fun onPermissionGranted(response: PermissionGrantedResponse?) {
                startActivity(Intent(Intent.ACTION_CALL, Uri.parse("tel:$mobileNumber")))
            }

            override fun onPermissionRationaleShouldBeShown(request: PermissionRequest?, token: PermissionToken?) {
                // Unlike sendLocation, no explanation is shown; the system prompt is resumed at
                // once.
                token!!.continuePermissionRequest()
            }

            override fun onPermissionDenied(response: PermissionDeniedResponse?) {
                MaterialDialog.Builder(context)
                        .theme(Theme.LIGHT)
                        .title("Permission required")
                        .content("The phone permission is required to call this user. Please grant this permission from your device's settings screen.")
                        .positiveText("Continue")
                        .positiveColorRes(R.color.grey)
                        .build()
                        .show()
            }
        }, Manifest.permission.CALL_PHONE)
    }

    /**
     * This takes two reads: the listing first, for author_id, and then that user, for first_name.
     * It also sets otherUserName and wires the call button to that user's number.
     */
    fun setChatTitleFromListingAuthor() {
        // Called from getConversation when no message from another user exists; this listing read
        // is separate from the one made in onViewCreated.
        FirebaseDatabase.getInstance().getReference("listings/$listingId").addListenerForSingleValueEvent(object : ValueEventListener {
            override fun onDataChange(listingSnapshot: DataSnapshot) {
                val listing = listingSnapshot.getValue(Listing::class.java)

                // The second read is started only inside the first one's answer, as it needs the
                // author id from it.
                FirebaseDatabase.getInstance().getReference("users/${listing.author_id}").addListenerForSingleValueEvent(object : ValueEventListener {
                    @SuppressLint("SetTextI18n")
                    override fun onDataChange(userSnapshot: DataSnapshot) {
                        val user = userSnapshot.getValue(User::class.java)

                        otherUserName = user.first_name

                        view?.chatTitle?.text = user.first_name

                        view?.chatCallUser?.onClick {
                            callUser(user.mobile_number)
                        }
                    }

                    override fun onCancelled(error: DatabaseError?) {
                        Log.d(this@ChatFragment.javaClass.simpleName, "User event listener cancelled: $error")
                    }
                })
            }

            override fun onCancelled(error: DatabaseError?) {
                Log.d(this@ChatFragment.javaClass.simpleName, "User event listener cancelled: $error")
            }
        })
    }

    /**
     * sendLocation checks isConnected at tap time, so none of these three callbacks has to record
     * connection state.
     */
    override fun onConnected(bundle: Bundle?) {
    }

    override fun onConnectionSuspended(cause: Int) {
    }

    override fun onConnectionFailed(connectionResult: ConnectionResult) {
    }

    /**
     * Inner, so it can reach the fragment's activity and context; rows are only ever appended
     * through add, and nothing here removes them.
     */
    inner class ChatAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

        /**
         * The two values only need to differ; getItemViewType returns one and onCreateViewHolder
         * maps it to a layout.
         */
        val TYPE_USER = 10
        val TYPE_RECIPIENT = 20

        /**
         * Entries are nullable because onChildAdded hands over a nullable snapshot.
         */
        var snapshots = mutableListOf<DataSnapshot?>()

        override fun onCreateViewHolder(parent: ViewGroup?, viewType: Int): RecyclerView.ViewHolder? {
            // Any type other than the two known ones falls back to the user layout.
            val view = LayoutInflater.from(activity).inflate(if (viewType == TYPE_USER)
                R.layout.view_chat_user_item
            else if (viewType == TYPE_RECIPIENT)
                R.layout.view_chat_recipient_item
            else
                R.layout.view_chat_user_item, parent, false)

            return ChatItemViewHolder(view)
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder?, position: Int) {
            if (holder is ChatItemViewHolder) {
                holder.bindView(snapshots[position])
            }
        }

        /**
         * Called per position before a row is created or reused, so sent and received rows never
         * share a holder.
         */
        override fun getItemViewType(position: Int): Int {
            val snapshot = snapshots[position]

            val message = snapshot?.getValue(Message::class.java)

            val senderId = message?.author_id
            val currentUserId = FirebaseAuth.getInstance().currentUser?.uid

            // Author "u1" while signed in as "u1" gives TYPE_USER, any other author
            // TYPE_RECIPIENT; two nulls compare equal and also give TYPE_USER.
            return if (senderId == currentUserId) TYPE_USER else TYPE_RECIPIENT
        }

        override fun getItemCount(): Int {
            return snapshots.size
        }

        /**
         * Inserting below the end shifts later rows, and notifyItemInserted keeps the
         * RecyclerView's positions in step with the list.
         */
        fun add(snapshot: DataSnapshot?, position: Int = snapshots.size) {
            snapshots.add(position, snapshot)
            notifyItemInserted(position)
        }

        /**
         * Runs when a row scrolls off and is reused, and for the rows still held when the adapter
         * is set to null.
         */
        override fun onViewRecycled(holder: RecyclerView.ViewHolder?) {
            if (holder is ChatItemViewHolder) holder.removeUserListener()
        }

        /**
         * One holder type serves both layouts; the inflated layout is expected to contain the map,
         * text and picture views.
         */
        inner class ChatItemViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            // The profile read of the last bind, dropped when the row is bound again or recycled,
            // so that a late answer cannot fill a row that shows another message.
            private var userRef: DatabaseReference? = null
            private var userListener: ValueEventListener? = null

            fun removeUserListener() {
                userListener?.let { userRef?.removeEventListener(it) }
            }

            fun bindView(snapshot: DataSnapshot?) {
                // Drops the previous bind's profile read first, so only this message's author can
                // fill the picture.
                removeUserListener()
                val message = snapshot!!.getValue(Message::class.java)

                if (message.location != null) {
                    // A MapView has to be handed lifecycle calls to draw; here it gets onCreate
                    // with an empty Bundle and onResume on every bind.
                    itemView.chatItemMap.onCreate(Bundle())
                    itemView.chatItemMap.onResume()
                    itemView.chatItemMap.visibility = View.VISIBLE
                    itemView.chatItemTextView.visibility = View.GONE

                    // The map arrives asynchronously; it is centred on the sent point at zoom 16
                    // and marked at the same coordinates.
                    itemView.chatItemMap.getMapAsync { googleMap ->
                        googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(LatLng(message.location.latitude, message.location.longitude), 16f))
                        googleMap.addMarker(MarkerOptions().position(LatLng(message.location.latitude, message.location.longitude)))
                    }
                } else {
                    itemView.chatItemMap.visibility = View.GONE
                    itemView.chatItemTextView.visibility = View.VISIBLE

                    // This branch hides the map again, so a holder that showed a location before
                    // now shows text.
                    itemView.chatItemTextView.text = message?.content
                }

                val authorId = message?.author_id

                val databaseReference = FirebaseDatabase.getInstance().getReference("users/$authorId")

                userRef = databaseReference
                // Kept in a field next to its reference so removeUserListener can detach exactly
                // this listener.
                userListener = object : ValueEventListener {
                    override fun onDataChange(snapshot: DataSnapshot) {
                        val user = snapshot.getValue(User::class.java)

                        // Load image
                        if (user.image_url == null || user.image_url!!.isEmpty()) {
                            // A null or empty image_url gives a placeholder: gender exactly "MALE"
                            // gets the male one, any other value, null included, the female one.
                            itemView.chatItemProfilePicture.setImageResource(if (user.gender == "MALE") R.drawable.male_placeholder else R.drawable.female_placeholder)
                        } else {
                            Glide.with(context).load(user.image_url).centerCrop().into(itemView.chatItemProfilePicture)
                        }
                    }

                    override fun onCancelled(error: DatabaseError?) {
                        Log.d(this@ChatFragment.javaClass.simpleName, "User event listener cancelled: $error")
                    }
                }
                // A single-value listener answers once; detaching it before the answer stops the
                // callback from running.
                databaseReference.addListenerForSingleValueEvent(userListener)
            }
        }
    }
}
