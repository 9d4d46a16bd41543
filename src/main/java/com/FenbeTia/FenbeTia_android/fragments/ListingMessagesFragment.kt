package com.FenbeTia.FenbeTia_android.fragments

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
import com.FenbeTia.FenbeTia_android.adapters.FirebaseAdapter
import com.FenbeTia.FenbeTia_android.extensionfunctions.formatShortDate
import com.FenbeTia.FenbeTia_android.extensionfunctions.launchFragment
import com.FenbeTia.FenbeTia_android.extensionfunctions.remove
import com.FenbeTia.FenbeTia_android.models.Listing
import com.FenbeTia.FenbeTia_android.models.Message
import com.FenbeTia.FenbeTia_android.models.User
import com.bumptech.glide.Glide
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.database.ChildEventListener
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener

import de.hdodenhof.circleimageview.CircleImageView

import org.jetbrains.anko.imageResource
import org.jetbrains.anko.onClick

import uk.co.chrisjenx.calligraphy.CalligraphyUtils

class ListingMessagesFragment : Fragment() {

    private var listingId = ""
    // The live listing and messages listeners, removed with the view, since their updates need it.
    private var listingListener: ValueEventListener? = null
    private var messagesListener: ChildEventListener? = null

    companion object {
        private val ARG_LISTING_ID = "argListingId"

        fun newInstance(listingId: String): ListingMessagesFragment {
            val fragment = ListingMessagesFragment()
            val args = Bundle()
            args.putString(ARG_LISTING_ID, listingId)
            fragment.arguments = args
            return fragment
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            listingId = it.getString(ARG_LISTING_ID)
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater?,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        return inflater!!.inflate(R.layout.fragment_listing_messages, container, false)
    }

    override fun onViewCreated(view: View?, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        this.view!!.findViewById<ImageButton>(R.id.backButton).onClick {
            this@ListingMessagesFragment.remove()
        }
        this.view!!
            .findViewById<RecyclerView>(R.id.listingMessagesRecyclerView)
            .adapter = ListingMessagesAdapter()
        this.view!!
            .findViewById<RecyclerView>(R.id.listingMessagesRecyclerView)
            .layoutManager = LinearLayoutManager(context)
        getListingData()
        getMessages()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        FirebaseDatabase.getInstance().getReference("listings/$listingId").removeEventListener(listingListener)
        FirebaseDatabase.getInstance().getReference("additional/message_data/$listingId").removeEventListener(messagesListener)
        // Rows drop their user listeners as they are recycled.
        view!!.findViewById<RecyclerView>(R.id.listingMessagesRecyclerView).adapter = null
    }


    private fun getListingData() {
        val listingRef = FirebaseDatabase.getInstance()
            .getReference("listings/$listingId")

        listingListener = listingRef.addValueEventListener(object : ValueEventListener {
            override fun onDataChange(listingSnapshot: DataSnapshot) {
                val listing = listingSnapshot.getValue(Listing::class.java)
                try {
                    view!!.findViewById<TextView>(R.id.listingMessagesToolbarTitle).text = listing!!.title
                } catch(e: NullPointerException) {
                }
            }

            override fun onCancelled(error: DatabaseError) {
                Log.e(this@ListingMessagesFragment::class.java.simpleName,
                    "User listings listener cancelled ${error.message}",
                    error.toException()
                )
            }
        })
    }


    private fun getMessages() {
        val listingMessagesRef = FirebaseDatabase.getInstance()
            .getReference("additional/message_data/$listingId")

        messagesListener = listingMessagesRef.addChildEventListener(object : ChildEventListener {
            override fun onChildMoved(snapshot: DataSnapshot, previousChildName: String?) {
                try {
                    (view!!.findViewById<RecyclerView>(R.id.listingMessagesRecyclerView)
                        .adapter as ListingMessagesAdapter)
                        .move(snapshot)
                } catch (e: NullPointerException) {
                }
            }

            override fun onChildChanged(snapshot: DataSnapshot, previousChildName: String?) {
                try {
                    (view!!.findViewById<RecyclerView>(R.id.listingMessagesRecyclerView)
                        .adapter as ListingMessagesAdapter)
                        .change(snapshot)
                } catch (e: NullPointerException) {
                }
            }

            override fun onChildAdded(snapshot: DataSnapshot, previousChildName: String?) {
                try {
                    (view!!.findViewById<RecyclerView>(R.id.listingMessagesRecyclerView)
                        .adapter as ListingMessagesAdapter)
                        .add(snapshot)
                } catch (e: NullPointerException) {
                }
            }

            override fun onChildRemoved(snapshot: DataSnapshot) {
                try {
                    (view!!.findViewById<RecyclerView>(R.id.listingMessagesRecyclerView)
                        .adapter as ListingMessagesAdapter)
                        .remove(snapshot)
                } catch (e: NullPointerException) {
                }
            }

            override fun onCancelled(error: DatabaseError) {
                Log.e(this@ListingMessagesFragment::class.java.simpleName,
                    "Listing messages listener cancelled ${error.message}",
                    error.toException()
                )
            }
        })
    }

    inner class ListingMessagesAdapter : FirebaseAdapter() {
        override fun onCreateViewHolder(
            parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder? {
            val itemView =
                LayoutInflater.from(context).
                    inflate(R.layout.view_message_list_item, parent, false)
            return MessageItemViewHolder(itemView)
        }
        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            if (holder is MessageItemViewHolder) holder.bindView(snapshots[position]!!)
        }

        override fun onViewRecycled(holder: RecyclerView.ViewHolder?) {
            if (holder is MessageItemViewHolder) holder.removeUserListener()
        }

        inner class MessageItemViewHolder(itemView: View)
            : RecyclerView.ViewHolder(itemView) {

            // The user listener of the last bind, removed when the row is bound again or
            // recycled, so that it cannot write another user into the row.
            private var userRef: DatabaseReference? = null
            private var userListener: ValueEventListener? = null

            fun removeUserListener() {
                userListener?.let { userRef?.removeEventListener(it) }
            }

            fun bindView(snapshot: DataSnapshot) {
                removeUserListener()
                val userId = snapshot.key

                itemView.onClick {
                    activity.launchFragment(ChatFragment.newInstance(
                        listingId,
                        userId
                    ))
                }

                var hasUnseenMessages = false

                // Messages from the other user that were not seen yet make the item bold
                for (child in snapshot.children) {
                    val message = child.getValue(Message::class.java)
                    if (message.author_id != FirebaseAuth.getInstance().currentUser!!.uid
                        && !message.seen) {
                        hasUnseenMessages = true
                    }
                }

                if (hasUnseenMessages) {
                    CalligraphyUtils.applyFontToTextView(
                        activity,
                        itemView.findViewById<TextView>(R.id.messageListItemTitle),
                        "fonts/ProximaNova-Bold.otf"
                    )
                    CalligraphyUtils.applyFontToTextView(
                        activity,
                        itemView.findViewById<TextView>(R.id.messageListItemDescription),
                        "fonts/ProximaNova-Bold.otf"
                    )
                } else {
                    CalligraphyUtils.applyFontToTextView(
                        activity,
                        itemView.findViewById<TextView>(R.id.messageListItemTitle),
                        "fonts/ProximaNova-Regular.otf"
                    )
                    CalligraphyUtils.applyFontToTextView(
                        activity,
                        itemView.findViewById<TextView>(R.id.messageListItemDescription),
                        "fonts/ProximaNova-Regular.otf"
                    )
                }

                val userRef = FirebaseDatabase.getInstance()
                    .getReference("users/$userId")

                this.userRef = userRef
                userListener = userRef.addValueEventListener(object : ValueEventListener {
                    override fun onDataChange(userSnapshot: DataSnapshot) {
                        val user = userSnapshot.getValue(User::class.java)
                        if (!user.image_url.isNullOrEmpty()) {
                            Glide.with(this@ListingMessagesFragment)
                                .load(user.image_url)
                                .into(itemView.findViewById<CircleImageView>(R.id.messageListItemUserImage))
                        } else {
                            itemView.findViewById<CircleImageView>(R.id.messageListItemUserImage).imageResource =
                                if (user.gender == "MALE")
                                    R.drawable.male_placeholder
                                else
                                    R.drawable.female_placeholder
                        }
                        itemView.findViewById<TextView>(R.id.messageListItemTitle).text = user.full_name

                        val lastMessageSnapshot = snapshot.children.asSequence().last()
                        val message = lastMessageSnapshot.getValue(Message::class.java)

                        itemView.findViewById<TextView>(R.id.messageListItemDescription).text =
                            if (message.location == null) {
                                message.content
                            } else {
                                "Sent a location"
                            }


                        itemView.findViewById<TextView>(R.id.messageListItemDate).text =
                            activity.formatShortDate(message.created_at * 1000)
                    }

                    override fun onCancelled(error: DatabaseError) {
                        Log.e(this@ListingMessagesFragment::class.java.simpleName,
                            "User listings listener cancelled ${error.message}",
                            error.toException()
                        )
                    }
                })
            }
        }

    }

}
