/*
 * Shows categories read from the Firebase Realtime Database and lets the user either browse them
 * or pick one while adding a listing. At top level it lists the children of
 * "additional/categories" plus a separate top-categories list; at a sub level it lists one
 * category's "sub_categories" and keeps its title live. The lifecycle runs in order: onCreate
 * reads the arguments that the newInstance overloads write, onAttach stores the activity in the
 * shared companion listener, onViewCreated attaches database listeners to the two RecyclerViews,
 * and onDestroyView detaches them. Tapping a row opens a deeper CategoriesFragment, opens a
 * listings screen, or reports the choice to the activity.
 */
package com.FenbeTia.FenbeTia_android.fragments

import android.content.Context
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.Toolbar
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.FenbeTia.FenbeTia_android.R
import com.FenbeTia.FenbeTia_android.adapters.FirebaseAdapter
import com.FenbeTia.FenbeTia_android.extensionfunctions.launchFragment
import com.FenbeTia.FenbeTia_android.extensionfunctions.remove
import com.FenbeTia.FenbeTia_android.interfaces.CategoriesInterface
import com.FenbeTia.FenbeTia_android.listeners.BoundChildListener
import com.FenbeTia.FenbeTia_android.listeners.BoundNestedValueChildListener
import com.FenbeTia.FenbeTia_android.models.Category
import com.bumptech.glide.Glide
import com.google.firebase.database.ChildEventListener
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener
import org.jetbrains.anko.onClick

class CategoriesFragment : Fragment() {

    /**
     * Id of the parent category on sub-category screens, spliced into database paths; no argument
     * sets it on top-level screens.
     */
    private var categoryId: String? = null
    private var categoryName: String? = null
    /**
     * When true, picking a leaf reports it through the listener; when false, picking a leaf opens
     * its listings.
     */
    private var addingListing: Boolean = false
    /**
     * Either TYPE_CATEGORY or TYPE_SUB_CATEGORY; it picks the database path and whether the top
     * list is shown.
     */
    private var type = TYPE_CATEGORY
    // The live listeners, removed with the view, since their updates need the view.
    private var titleListener: ValueEventListener? = null
    /**
     * Kept because the list path depends on type, so onDestroyView must remove the listener from
     * the same reference it was added to.
     */
    private var categoryListReference: DatabaseReference? = null
    private var categoryListListener: ChildEventListener? = null
    private var topCategoryListListener: ChildEventListener? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (arguments != null) {
            categoryId = arguments.getString(ARG_CATEGORY_ID)
            categoryName = arguments.getString(ARG_CATEGORY_NAME)
            addingListing = arguments.getBoolean(ARG_ADDING_LISTING)
            // Bundle.getInt returns 0 for a missing key, which matches neither type constant;
            // every newInstance overload writes ARG_TYPE.
            type = arguments.getInt(ARG_TYPE)
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater?, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater!!.inflate(R.layout.fragment_categories, container, false)
    }

    override fun onViewCreated(view: View?, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        getView().findViewById<Toolbar>(R.id.toolbar).setNavigationIcon(R.drawable.ic_arrow_left_black_24dp)
        getView().findViewById<Toolbar>(R.id.toolbar).setNavigationOnClickListener {
            remove()
        }
        // Each RecyclerView gets its own adapter, so the two lists hold separate snapshot lists.
        getView().findViewById<RecyclerView>(R.id.categoriesRecyclerView).adapter = CategoryAdapter()
        getView().findViewById<RecyclerView>(R.id.categoriesRecyclerView).layoutManager =
            LinearLayoutManager(context)
        getView().findViewById<RecyclerView>(R.id.categoriesTopRecyclerView).adapter = CategoryAdapter()
        getView().findViewById<RecyclerView>(R.id.categoriesTopRecyclerView).layoutManager =
            LinearLayoutManager(context)

        // The main list loads at both levels; the top list loads only at top level.
        getCategories()
        if (type == TYPE_CATEGORY) {
            getTopCategories()
        } else {
            // On sub-category screens, the top list and its header are hidden rather than left
            // empty.
            getView().findViewById<RecyclerView>(R.id.categoriesTopRecyclerView).visibility = View.GONE
            getView().findViewById<TextView>(R.id.categoriesTopHeader).visibility = View.GONE
        }
    }

    /**
     * The ?.let calls skip listeners that were never added, such as the title listener at top
     * level. The title and top-category paths are rebuilt here, so they must stay identical to the
     * paths used when the listeners were added.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        titleListener?.let { FirebaseDatabase.getInstance().getReference("additional/categories/$categoryId").removeEventListener(it) }
        categoryListListener?.let { categoryListReference?.removeEventListener(it) }
        topCategoryListListener?.let { FirebaseDatabase.getInstance().getReference("additional/categories/top_categories").removeEventListener(it) }
    }

    /**
     * The listener lives in the companion object, so the latest attached activity serves every
     * instance. A cast failure is only logged and is not rethrown.
     */
    override fun onAttach(context: Context?) {
        super.onAttach(context)
        try {
            listener = activity as CategoriesInterface
        } catch (e: ClassCastException) {
            Log.e("CategoriesFragment", "Main Activity must implement CategoriesInterface")
        }

    }

    /**
     * Resets the adapter, then picks the list path and attaches a child listener bound to the main
     * RecyclerView.
     */
    private fun getCategories() {
        getView().findViewById<RecyclerView>(R.id.categoriesRecyclerView).adapter = CategoryAdapter()
        // If the type is not a children category, get category names from the first node of categories
        // Otherwise id returned by the caller is used to find the sub_categories node
        val reference: DatabaseReference = if (type == TYPE_CATEGORY) {
            FirebaseDatabase.getInstance().getReference("additional/categories")
        } else {
            // For example, categoryId "3" gives "additional/categories/3/sub_categories".
            FirebaseDatabase.getInstance().getReference("additional/categories/$categoryId/sub_categories")
        }
        if (type == TYPE_SUB_CATEGORY) {
            // If the type is a sub-category, get title of sub-category change
            // add value listener to field then display
            val categoryRef = FirebaseDatabase.getInstance().getReference("additional/categories/$categoryId")
            // A value listener fires on every change, so the title follows edits for as long as
            // the view exists.
            titleListener = categoryRef.addValueEventListener(object : ValueEventListener {
                override fun onDataChange(snapshot: DataSnapshot?) {
                    // A null snapshot or an unmappable value sets the title text to null.
                    val value = snapshot?.getValue(Category::class.java)
                    getView().findViewById<TextView>(R.id.categoriesTitle).text = value?.title
                }

                // Errors are ignored, and the title keeps its last value.
                override fun onCancelled(p0: DatabaseError?) {

                }
            })
        }
        categoryListReference = reference
        // addChildEventListener returns the listener it was given, which is stored for removal.
        categoryListListener = reference.addChildEventListener(
            BoundChildListener(
                getView().findViewById<RecyclerView>(R.id.categoriesRecyclerView)
            )
        )
    }

    /**
     * Fills the top list from "additional/categories/top_categories", with a listener that also
     * receives the base path "additional/categories".
     */
    private fun getTopCategories() {
        getView().findViewById<RecyclerView>(R.id.categoriesTopRecyclerView).adapter = CategoryAdapter()
        val categoriesReference = FirebaseDatabase.getInstance()
            .getReference("additional/categories/top_categories")
        topCategoryListListener = categoriesReference.addChildEventListener(
            BoundNestedValueChildListener(
                getView().findViewById<RecyclerView>(R.id.categoriesTopRecyclerView),
                "key",
                "additional/categories"))
    }

    /**
     * Rows come from the snapshots list kept by FirebaseAdapter, one snapshot per position.
     */
    inner class CategoryAdapter : FirebaseAdapter() {

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder? {
            val view = LayoutInflater.from(context).inflate(R.layout.view_category_item, parent, false)
            return CategoryViewHolder(view)
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            if (holder is CategoryViewHolder) {
                // The snapshot at a bound position is asserted non-null.
                holder.bindData(snapshots.get(position)!!)
            }
        }

        inner class CategoryViewHolder(var view: View) : RecyclerView.ViewHolder(view) {
            fun bindData(snapshot: DataSnapshot) {
                // Any exception while reading or binding the category, including a null category,
                // hides the whole row instead of failing the bind. A recycled row that was hidden
                // shows again for a category.
                try {
                    view.visibility = View.VISIBLE
                    val category = snapshot.getValue(Category::class.java)
                    view.onClick {
                        // A category without sub_categories is a leaf; any other category opens a
                        // deeper level.
                        if (category.sub_categories == null) {

                            if (addingListing){
                                if (type == TYPE_SUB_CATEGORY){
                                    // categoryId must be numeric text, because "3" is parsed to 3.
                                    // The row's adapterPosition is passed as the sub-category's
                                    // identifier, together with the parent name and the leaf
                                    // title.
                                    listener.onSubCategorySelected(Integer.parseInt(categoryId),
                                        categoryName!!, adapterPosition, category.title)
                                    // This will pop off the fragment off the fragment back stack that it could go back to
                                    for (i in 0..1){
                                        // The range 0..1 is inclusive, so exactly two back-stack
                                        // entries are popped.
                                        activity.supportFragmentManager.popBackStack()
                                    }
                                    // Returns before onCategorySelected, so a sub-category pick
                                    // reports only once.
                                    return@onClick
                                }
                                // adds the category to the activtity
                                listener.onCategorySelected(Integer.parseInt(snapshot.key), category.title)
                                // A top-level leaf picked while adding a listing reports its key
                                // (its position in the top list may differ) and title, then
                                // closes only this fragment.
                                this@CategoriesFragment.remove()
                            } else {
                                // If the caller is this fragment, the category node can be used
                                // otherwise use the id returned by the caller
                                val listingsCategoryId = if (type == TYPE_CATEGORY) {
                                    // Key "5" gives "5/all"; at a sub level, categoryId "3" and
                                    // key "7" give "3/sub_categories/7".
                                    snapshot.key + "/all"
                                } else {
                                    "$categoryId/sub_categories/${snapshot.key}"
                                }
                                // Browsing opens listings in R.id.container.
                                activity.launchFragment(CategoryListingsFragment.newInstance(listingsCategoryId),
                                    R.id.container)
                            }

                        } else {
                            // If the category has children open a new categories fragment
                            if (addingListing){
                                // The child screen gets the row key as its id and the row title as
                                // its name, and it inherits the addingListing flag. The adding
                                // flow uses the launchFragment overload without a container id,
                                // while browsing uses R.id.container.
                                activity.launchFragment(newInstance(snapshot.key, category.title, addingListing))
                            } else {
                                activity.launchFragment(newInstance(snapshot.key, category.title, addingListing), R.id.container)
                            }
                        }
                    }
                    view.findViewById<TextView>(R.id.categoryTitleTextView).text = category.title
                    // Glide.with(fragment) ties the image load to this fragment's lifecycle.
                    Glide.with(this@CategoriesFragment)
                        .load(category.image_url)
                        .into(view.findViewById<ImageView>(R.id.categoryItemImage))
                } catch (e: Exception) {
                    // Must've failed to cast as category object
                    // Hide view as it is not a category
                    view.visibility = View.GONE
                }
            }
        }
    }

    /**
     * Argument keys and type constants shared by the newInstance overloads and onCreate.
     */
    companion object {
        private val ARG_CATEGORY_ID = "argId"
        private val ARG_CATEGORY_NAME = "argCategoryName"
        private val ARG_TYPE = "argType"
        private val ARG_ADDING_LISTING = "argAddingListing"
        val TYPE_CATEGORY = 10
        val TYPE_SUB_CATEGORY = 20
        /**
         * Set only in onAttach; reading it before any successful attach throws, because it is
         * lateinit.
         */
        lateinit var listener : CategoriesInterface
            private set

        /**
         * Builds a top-level browsing screen.
         */
        fun newInstance(): CategoriesFragment {
            val fragment = CategoriesFragment()
            val args = Bundle()
            args.putInt(ARG_TYPE, TYPE_CATEGORY)
            args.putBoolean(ARG_ADDING_LISTING, false)
            fragment.arguments = args
            return fragment
        }
        /**
         * Builds a top-level screen, used as a picker when addingListing is true.
         */
        fun newInstance(addingListing: Boolean): CategoriesFragment {
            val fragment = CategoriesFragment()
            val args = Bundle()
            args.putInt(ARG_TYPE, TYPE_CATEGORY)
            args.putBoolean(ARG_ADDING_LISTING, addingListing)
            fragment.arguments = args
            return fragment
        }
        /**
         * Builds a sub-category browsing screen for one parent id and name.
         */
        fun newInstance(categoryId: String, categoryName: String): CategoriesFragment {
            val fragment = CategoriesFragment()
            val args = Bundle()
            args.putInt(ARG_TYPE, TYPE_SUB_CATEGORY)
            args.putString(ARG_CATEGORY_ID, categoryId)
            args.putString(ARG_CATEGORY_NAME, categoryName)
            args.putBoolean(ARG_ADDING_LISTING, false)
            fragment.arguments = args
            return fragment
        }
        /**
         * Builds a sub-category screen that keeps the caller's addingListing flag, as row clicks
         * do.
         */
        fun newInstance(categoryId: String, categoryName: String, addingListing: Boolean): CategoriesFragment {
            val fragment = CategoriesFragment()
            val args = Bundle()
            args.putInt(ARG_TYPE, TYPE_SUB_CATEGORY)
            args.putString(ARG_CATEGORY_ID, categoryId)
            args.putString(ARG_CATEGORY_NAME, categoryName)
            args.putBoolean(ARG_ADDING_LISTING, addingListing)
            fragment.arguments = args
            return fragment
        }
    }
}
