/*
 * Lists, as RecyclerView rows, the listings the signed-in user has conversations about, read live
 * from Firebase Realtime Database. newInstance stores the page type in the arguments and onCreate
 * reads it back. onViewCreated then picks the query: for selling, a child listener follows
 * listings to their conversations; for buying, a query over messages follows each message to its
 * listing. Both listeners fill MessagesListAdapter, whose rows are keyed by listing id. Each bound
 * row makes two one-time reads, one for the listing's title and image and one for the newest
 * message. Tapping a row opens the seller's list of conversations or the buyer's chat.
 */
package com.FenbeTia.FenbeTia_android.fragments

import android.content.Context
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import com.FenbeTia.FenbeTia_android.R
import com.FenbeTia.FenbeTia_android.adapters.FirebaseAdapter
import com.FenbeTia.FenbeTia_android.extensionfunctions.formatShortDate
import com.FenbeTia.FenbeTia_android.extensionfunctions.launchFragment
import com.FenbeTia.FenbeTia_android.listeners.BoundNestedKeyChildListener
import com.FenbeTia.FenbeTia_android.listeners.BoundNestedValueChildListener
import com.FenbeTia.FenbeTia_android.models.Listing
import com.FenbeTia.FenbeTia_android.models.Message
import com.bumptech.glide.Glide
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener

import de.hdodenhof.circleimageview.CircleImageView

import org.jetbrains.anko.onClick

/**
 * One page of the messages tab: the listings the current user talks about, one row each. Buying
 * holds the listings the user wrote about as a buyer, Selling the user's own listings that have
 * conversations.
 */
class MessagesListFragment : Fragment() {
    private var mListener: OnFragmentInteractionListener? = null

    /**
     * Any value other than TYPE_SELLING takes the buying paths, both here and in row clicks. That
     * includes this default, used when no argument was given.
     */
    private var type = 0
    /**
     * Empty until onViewCreated finds a signed-in user. The buying query, the buyer's conversation
     * lookup and ChatFragment all use it.
     */
    private var uid = ""

    companion object {
        private val ARG_TYPE = "type"

        val TYPE_BUYING = 10
        val TYPE_SELLING = 20

        /**
         * The framework keeps arguments, unlike fields, when it re-creates the fragment, so the
         * type survives that; onCreate reads it back.
         */
        fun newInstance(type: Int): MessagesListFragment {
            val fragment = MessagesListFragment()
            val args = Bundle()
            args.putInt(ARG_TYPE, type)
            fragment.arguments = args
            return fragment
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // With no arguments, type stays 0 and the page behaves as Buying.
        arguments?.let {
            type = it.getInt(ARG_TYPE)
        }
    }

    override fun onCreateView(inflater: LayoutInflater?, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater!!.inflate(R.layout.fragment_messages_list, container, false)
    }

    override fun onViewCreated(view: View?, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // this.view is the view onCreateView just returned, the same one passed in as view.
        val recyclerView = this.view!!.findViewById<RecyclerView>(R.id.messagesListRecyclerView)
        val adapter = MessagesListAdapter()
        recyclerView.adapter = adapter
        recyclerView.layoutManager = LinearLayoutManager(context)

        // The empty-state text follows the number of rows.
        val emptyText = this.view!!.findViewById<TextView>(R.id.messagesListEmptyText)
        // Only insertions and removals re-check the count; until the first one, the text keeps the
        // visibility the layout gives it. For example, two rows added and then one removed leave
        // one row and the text hidden.
        adapter.registerAdapterDataObserver(object : RecyclerView.AdapterDataObserver() {
            override fun onItemRangeInserted(positionStart: Int, itemCount: Int) {
                emptyText.visibility = if (adapter.itemCount > 0) View.GONE else View.VISIBLE
            }

            override fun onItemRangeRemoved(positionStart: Int, itemCount: Int) {
                emptyText.visibility = if (adapter.itemCount > 0) View.GONE else View.VISIBLE
            }
        })

        // Nothing is read while signed out; MainActivity hands over to the login screen then.
        FirebaseAuth.getInstance().currentUser?.let { user ->
            uid = user.uid
            if (type == TYPE_SELLING) getSellingListings(recyclerView) else getBuyingListings(recyclerView)
        }
    }

    /**
     * Each of the user's listings is resolved against its conversations, so only listings with
     * messages get a row, keyed by the listing id.
     */
    private fun getSellingListings(recyclerView: RecyclerView) {
        FirebaseDatabase.getInstance().getReference("additional/users_data/$uid/listings")
            .addChildEventListener(BoundNestedKeyChildListener(recyclerView, "additional/message_data"))
    }

    /**
     * Every message in which the user is the buyer is resolved against its listing. Rows are keyed
     * by the listing id, so several messages about one listing make one row.
     */
    private fun getBuyingListings(recyclerView: RecyclerView) {
        // orderByChild with equalTo keeps only the messages whose listing_user child equals uid
        // exactly. The listener is then given listing_id and listings to find each message's
        // listing.
        FirebaseDatabase.getInstance().getReference("messages")
            .orderByChild("listing_user").equalTo(uid)
            .addChildEventListener(BoundNestedValueChildListener(recyclerView, "listing_id", "listings"))
    }

    override fun onAttach(context: Context?) {
        super.onAttach(context)
        // The host must implement the listener, or attaching throws a RuntimeException.
        if (context is OnFragmentInteractionListener) {
            mListener = context
        } else {
            throw RuntimeException(context!!.toString() + " must implement OnFragmentInteractionListener")
        }
    }

    override fun onDetach() {
        super.onDetach()
        mListener = null
    }

    interface OnFragmentInteractionListener

    inner class MessagesListAdapter : FirebaseAdapter() {
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder? {
            val itemView = LayoutInflater.from(context).inflate(R.layout.view_message_list_item, parent, false)
            return MessagesListItemViewHolder(itemView)
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            // The snapshot's key is the listing id the row stands for. The !! throws if the
            // adapter holds a null snapshot at that position.
            if (holder is MessagesListItemViewHolder) holder.bindView(snapshots[position]!!.key)
        }

        inner class MessagesListItemViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

            fun bindView(listingId: String) {
                // Set again on every bind, so a recycled row's click opens the listing it shows
                // now.
                itemView.onClick {
                    // A seller picks one of the listing's conversations; a buyer has only one.
                    if (type == TYPE_SELLING) {
                        activity.launchFragment(ListingMessagesFragment.newInstance(listingId))
                    } else {
                        activity.launchFragment(ChatFragment.newInstance(listingId, uid))
                    }
                }

                // A one-time read, so later changes to the listing's title or images do not update
                // the row. A listing that reads as null leaves the row's title and image unset.
                FirebaseDatabase.getInstance().getReference("listings/$listingId")
                    .addListenerForSingleValueEvent(object : ValueEventListener {
                        override fun onDataChange(listingSnapshot: DataSnapshot) {
                            val listing = listingSnapshot.getValue(Listing::class.java) ?: return
                            itemView.findViewById<TextView>(R.id.messageListItemTitle).text = listing.title
                            // Only the first image is loaded, into the round view. Glide is tied
                            // to the fragment, so the load follows the fragment's lifecycle.
                            Glide.with(this@MessagesListFragment)
                                .load(listing.images[0])
                                .into(itemView.findViewById<CircleImageView>(R.id.messageListItemUserImage))
                        }

                        override fun onCancelled(error: DatabaseError) {
                            Log.e(this@MessagesListFragment::class.java.simpleName,
                                "Listing listener cancelled ${error.message}", error.toException())
                        }
                    })

                // additional/message_data/<listingId> holds one conversation per buyer. A buyer's
                // row shows the last message of their own conversation, a seller's the last one
                // of all.
                FirebaseDatabase.getInstance().getReference("additional/message_data/$listingId")
                    .addListenerForSingleValueEvent(object : ValueEventListener {
                        override fun onDataChange(conversationsSnapshot: DataSnapshot) {
                            // For uid u, a buyer reads only
                            // additional/message_data/<listingId>/<u>, while a seller reads every
                            // buyer's child. The children of each conversation are its messages.
                            val conversations =
                                if (type == TYPE_SELLING) conversationsSnapshot.children.toList()
                                else listOf(conversationsSnapshot.child(uid))
                            // The newest message by created_at wins. Example: messages at 100 and
                            // 250 in one conversation and 180 in another give the one at 250 for a
                            // seller. A buyer with no conversation under the listing has no
                            // messages, so the row's description and date stay unset.
                            val message = conversations.flatMap { it.children }
                                .map { it.getValue(Message::class.java) }
                                .maxByOrNull { it.created_at } ?: return

                            itemView.findViewById<TextView>(R.id.messageListItemDescription).text =
                                if (message.location == null) message.content else "Sent a location"
                            // created_at is scaled by 1000 before formatShortDate, so a stored
                            // 1500000000 is passed as 1500000000000.
                            itemView.findViewById<TextView>(R.id.messageListItemDate).text =
                                context.formatShortDate(message.created_at * 1000)
                        }

                        override fun onCancelled(error: DatabaseError) {
                            Log.e(this@MessagesListFragment::class.java.simpleName,
                                "Conversations listener cancelled ${error.message}", error.toException())
                        }
                    })
            }
        }
    }
}
