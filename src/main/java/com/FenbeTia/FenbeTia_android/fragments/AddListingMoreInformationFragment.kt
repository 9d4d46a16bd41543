/*
 * Shows the overview items stored under a database path passed in the arguments as a list, where
 * the user fills each item by picking from a list or by typing text, and only moves on once every
 * required item has a value. onViewCreated wires the two buttons and calls getInformation, which
 * attaches a value listener that switches between the list and the progress wheel, and a child
 * listener that feeds snapshots into the adapter and records the titles of unfilled required
 * items. Each pick or typed value is kept in the values map by item key for redisplay. It is also
 * written into tempNewListing's overview_items as a map from the lowercase title to the value.
 * requiredFieldsList and missingData are shared by the child listener, onConfirm and each row's
 * binding, so confirming while titles are left turns those rows red.
 */
package com.FenbeTia.FenbeTia_android.fragments

import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import com.FenbeTia.FenbeTia_android.FenbeTia
import com.FenbeTia.FenbeTia_android.R
import com.FenbeTia.FenbeTia_android.adapters.FirebaseAdapter
import com.FenbeTia.FenbeTia_android.extensionfunctions.launchFragment
import com.FenbeTia.FenbeTia_android.extensionfunctions.remove
import com.FenbeTia.FenbeTia_android.models.OverviewItem
import com.afollestad.materialdialogs.MaterialDialog
import com.google.firebase.database.ChildEventListener
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener

import kotlinx.android.synthetic.main.fragment_add_listing_more_information.view.*
import kotlinx.android.synthetic.main.view_additional_information_item.view.*

import org.jetbrains.anko.onClick
import org.jetbrains.anko.textColor

import uk.co.chrisjenx.calligraphy.CalligraphyUtils

class AddListingMoreInformationFragment : Fragment() {
    /**
     * Database path that both listeners attach to and onDestroyView detaches from; it is set from
     * the arguments in onCreate, before any view exists.
     */
    private var overviewUrl = ""
    /**
     * Titles of required items that have no value yet; onConfirm only launches the next step when
     * this is empty, and every pick or input removes its item's title.
     */
    private var requiredFieldsList: MutableList<String> = mutableListOf()
    /**
     * Set when the user confirms while required titles are left, so that later binds mark those
     * rows red; nothing in this class sets it back to false.
     */
    private var missingData = false
    // The values picked or typed, by item key, so that each row shows its own item's value.
    private val values = HashMap<String, String>()
    // The two listeners of the overview items, removed with the view, since they need the view.
    private var overviewValueListener: ValueEventListener? = null
    private var overviewChildListener: ChildEventListener? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (arguments != null) {
            // Read here, before onCreateView, so that getInformation already has the path when the
            // view is ready.
            overviewUrl = arguments.getString(ARG_CATEGORY_URL)
        }
    }

    companion object {
        private val ARG_CATEGORY_URL = "argCategoryUrl"

        /**
         * Puts the category path into the arguments in the form onCreate reads; a fragment built
         * with the bare constructor keeps an empty overviewUrl.
         */
        fun newInstance(categoryUrl: String): AddListingMoreInformationFragment {
            val fragment = AddListingMoreInformationFragment()
            val args = Bundle()
            args.putString(ARG_CATEGORY_URL, categoryUrl)
            fragment.arguments = args
            return fragment
        }
    }

    override fun onCreateView(inflater: LayoutInflater?, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater!!.inflate(R.layout.fragment_add_listing_more_information, container, false)
    }

    override fun onViewCreated(view: View?, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        this.view.addListingMoreInformationBackButton.onClick { this.remove() }
        this.view.addListingMoreInformationConfirmButton.onClick { this.onConfirm() }
        // Runs here rather than in onCreate because it reaches into the inflated layout for the
        // recycler view and the progress wheel.
        getInformation()
    }

    /**
     * Detaches both listeners from the same path they were added to, so their callbacks, which all
     * touch view, stop once the view is gone.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        FirebaseDatabase.getInstance().getReference(overviewUrl).removeEventListener(overviewValueListener)
        FirebaseDatabase.getInstance().getReference(overviewUrl).removeEventListener(overviewChildListener)
    }

    fun getInformation() {
        // The wheel keeps spinning until the value listener reports that the node has children.
        view.addListingMoreInformationProgressWheel.visibility = View.VISIBLE

        // The adapter must be set before the listeners attach, since every child callback casts it
        // to FirebaseAdapter and forwards the snapshot to it.
        view.addListingMoreInformationRecyclerView.adapter = AdditionalInformationAdapter()
        view.addListingMoreInformationRecyclerView.layoutManager = LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false)

        val overviewItemsRef = FirebaseDatabase.getInstance().getReference(overviewUrl)
        // Fires with the whole node on each change: with children the list shows and the wheel
        // hides, while an empty or missing node keeps the list gone and the wheel visible.
        overviewValueListener = overviewItemsRef.addValueEventListener(object : ValueEventListener {
            override fun onCancelled(error: DatabaseError?) {
            }

            override fun onDataChange(snapshot: DataSnapshot) {
                try {
                    view.addListingMoreInformationRecyclerView.visibility = if (snapshot.hasChildren()) View.VISIBLE else View.GONE
                    view.addListingMoreInformationProgressWheel.visibility = if (snapshot.hasChildren()) View.GONE else View.VISIBLE
                } catch (npe: NullPointerException) {
                    // not reached: the listener goes with the view, in onDestroyView
                }
            }
        })

        // Each child under the path is one overview item, and its add, remove, change and move
        // events are mirrored into the adapter.
        overviewChildListener = overviewItemsRef.addChildEventListener(object : ChildEventListener {

            override fun onChildAdded(snapshot: DataSnapshot?, previousChildName: String?) {
                // Skips snapshots that are null or have no value, because the getValue result
                // below is asserted non-null.
                if (snapshot != null && snapshot.value != null) {
                    val overviewItem = snapshot.getValue(OverviewItem::class.java)!!
                    // Required fields are tracked by title, so two items sharing a title count as
                    // one once either is filled. A new view reports the items again: a title that
                    // is listed already or an item that is filled is not added again.
                    if (!overviewItem.isOptional && !requiredFieldsList.contains(overviewItem.title) && values[snapshot.key] == null) {
                        requiredFieldsList.add(overviewItem.title)
                    }
                    (view.addListingMoreInformationRecyclerView.adapter as FirebaseAdapter).add(snapshot)
                }
            }

            override fun onChildRemoved(snapshot: DataSnapshot?) {
                (view.addListingMoreInformationRecyclerView.adapter as FirebaseAdapter).remove(snapshot)
            }

            // Only the adapter is updated here; requiredFieldsList keeps whatever onChildAdded
            // recorded for this item.
            override fun onChildChanged(snapshot: DataSnapshot?, previousChildName: String?) {
                if (snapshot != null && snapshot.value != null) {
                    (view.addListingMoreInformationRecyclerView.adapter as FirebaseAdapter).change(snapshot)
                }
            }

            override fun onChildMoved(snapshot: DataSnapshot?, previousChildName: String?) {
                if (snapshot != null && snapshot.value != null) {
                    (view.addListingMoreInformationRecyclerView.adapter as FirebaseAdapter).move(snapshot)
                }
            }

            override fun onCancelled(error: DatabaseError) {
                // The class's simple name is the log tag, and the database error is attached as an
                // exception for the stack trace.
                Log.e(this@AddListingMoreInformationFragment.javaClass.simpleName, "RecyclerViewChildListener cancelled " + error.message, error.toException())
            }
        })
    }

    /**
     * Example: with two required titles and one of them filled, the list still holds one title, so
     * missingData is set and every row is rebound, which paints that row red; once it is filled,
     * the next confirm launches AddListingFurtherDetailsFragment.
     */
    private fun onConfirm() {
        if (requiredFieldsList.isEmpty()) {
            activity.launchFragment(AddListingFurtherDetailsFragment())
        } else {
            missingData = true
            view.addListingMoreInformationRecyclerView.adapter.notifyDataSetChanged()
        }
    }

    /**
     * An inner class, so its rows can reach the fragment's values, requiredFieldsList,
     * missingData, context and resources.
     */
    inner class AdditionalInformationAdapter : FirebaseAdapter() {
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder? {
            val view = LayoutInflater.from(context).inflate(R.layout.view_additional_information_item, parent, false)
            return AdditionalInformationItem(view)
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            if (holder is AdditionalInformationItem) {
                // Rows are bound from the adapter's snapshot at this position, which is asserted
                // non-null.
                holder.bindData(snapshots.get(position)!!)
            }
        }

        inner class AdditionalInformationItem : RecyclerView.ViewHolder {
            constructor(itemView: View) : super(itemView)

            fun bindData(snapshot: DataSnapshot) {
                val overviewItem = snapshot.getValue(OverviewItem::class.java)
                itemView.additionalInformationItemName.text = overviewItem.title
                // The chosen value is kept by item key, so a row falls back to the item's
                // placeholder until something is picked or typed.
                val value = values[snapshot.key]
                itemView.additionalInformationItemValue.text = if (value.isNullOrEmpty()) overviewItem.placeholder else value

                if (!overviewItem.isOptional) {
                    CalligraphyUtils.applyFontToTextView(activity, itemView.additionalInformationItemName, "fonts/ProximaNova-Bold.otf")
                }
                // Red only after a failed confirm, and only while the title is still listed; the
                // grey branch is needed because recycled holders keep the colours of their last
                // bind.
                if (missingData && requiredFieldsList.contains(overviewItem.title)) {
                    itemView.additionalInformationItemName.textColor = resources.getColor(R.color.red)
                    itemView.additionalInformationItemValue.textColor = resources.getColor(R.color.red)
                } else {
                    itemView.additionalInformationItemName.textColor = resources.getColor(R.color.colorTextLightGrey)
                    itemView.additionalInformationItemValue.textColor = resources.getColor(R.color.colorTextLightGrey)
                }

                // Items with a selection list open a picker dialog, and all other items open a
                // text input dialog.
                itemView.onClick { view ->
                    if (overviewItem.selection != null) {
                        // Each selection entry is a map whose "title" entry is the label shown; a
                        // missing "title" throws on the assertion.
                        val selections = arrayListOf<String>()
                        for (selection in overviewItem.selection) {
                            selections.add(selection["title"]!!)
                        }

                        MaterialDialog.Builder(context)
                                .title(overviewItem.title)
                                .items(selections)
                                .itemsCallback { _: MaterialDialog, view: View?, i: Int, charSequence: CharSequence? ->
                                    val value = selections[i].trim()
                                    // Stores the pick by item key and shows it in the row at once.
                                    this.setValue(snapshot.key, value)
                                    // The listing entry is keyed by the lowercase title, for
                                    // example title "Color" with pick "Red " becomes {"color":
                                    // "Red"}.
                                    val hashMap: HashMap<String, String> = hashMapOf(overviewItem.title.toLowerCase() to value)

                                    // Clearing the title makes onConfirm able to pass, and the row
                                    // is turned grey straight away without a rebind.
                                    if (requiredFieldsList.contains(overviewItem.title)) {
                                        requiredFieldsList.remove(overviewItem.title)
                                        itemView.additionalInformationItemName.textColor = resources.getColor(R.color.colorTextLightGrey)
                                        itemView.additionalInformationItemValue.textColor = resources.getColor(R.color.colorTextLightGrey)
                                    }

                                    // Looks for an existing entry whose first key matches the
                                    // title regardless of case, so picking again replaces the
                                    // stored value instead of appending; the loop does not stop
                                    // early, so the last match wins.
                                    if (FenbeTia.tempNewListing?.overview_items != null) {
                                        var refIndex = -1
                                        FenbeTia.tempNewListing!!.overview_items!!.forEachIndexed { index, map ->
                                            if (map.keys.firstOrNull()?.toLowerCase() == overviewItem.title.toLowerCase()) {
                                                refIndex = index
                                            }
                                        }

                                        if (refIndex >= 0) {
                                            FenbeTia.tempNewListing?.overview_items?.set(refIndex, hashMap)
                                        } else {
                                            FenbeTia.tempNewListing?.overview_items?.add(hashMap)
                                        }
                                    } else {
                                        // Starts the list when there is none yet; because of the
                                        // safe call, nothing is stored when tempNewListing itself
                                        // is null.
                                        FenbeTia.tempNewListing?.overview_items = arrayListOf(hashMap)
                                    }
                                }.build().show()
                    } else {
                        // The false argument disallows empty input, so the Set button stays
                        // disabled until something has been typed.
                        MaterialDialog.Builder(context)
                                .title(overviewItem.title)
                                .input(overviewItem.placeholder, "", false) { _, input ->
                                    this.setValue(snapshot.key, input.trim().toString())
                                    // The same lowercase-title map as the picker branch, built
                                    // from the trimmed text.
                                    val hashMap: HashMap<String, String> = hashMapOf(overviewItem.title.toLowerCase() to input.trim().toString())
                                    if (requiredFieldsList.contains(overviewItem.title)) {
                                        requiredFieldsList.remove(overviewItem.title)
                                        itemView.additionalInformationItemName.textColor = resources.getColor(R.color.colorTextLightGrey)
                                        itemView.additionalInformationItemValue.textColor = resources.getColor(R.color.colorTextLightGrey)
                                    }

                                    // The same replace-or-append lookup as the picker branch, so
                                    // both kinds of item write overview_items the same way.
                                    if (FenbeTia.tempNewListing?.overview_items != null) {
                                        var refIndex = -1
                                        FenbeTia.tempNewListing!!.overview_items!!.forEachIndexed { index, map ->
                                            if (map.keys.firstOrNull()?.toLowerCase() == overviewItem.title.toLowerCase()) {
                                                refIndex = index
                                            }
                                        }

                                        if (refIndex >= 0) {
                                            FenbeTia.tempNewListing?.overview_items?.set(refIndex, hashMap)
                                        } else {
                                            FenbeTia.tempNewListing?.overview_items?.add(hashMap)
                                        }
                                    } else {
                                        FenbeTia.tempNewListing?.overview_items = arrayListOf(hashMap)
                                    }
                                }
                                .positiveText("Set").positiveColorRes(R.color.colorPrimary)
                                .negativeText("Cancel").negativeColorRes(R.color.colorTextLightGrey)
                                .build().show()
                    }
                }
            }

            /**
             * Held per item, in the fragment's values, and read back in bindData.
             */
            fun setValue(key: String, value: String) {
                values[key] = value
                // The text is set directly as well, so the row updates without waiting for a
                // rebind, which would read the value back from values.
                itemView.additionalInformationItemValue.text = value
            }
        }
    }
}
