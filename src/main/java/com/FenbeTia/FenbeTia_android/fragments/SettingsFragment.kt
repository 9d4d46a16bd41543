/*
 * Shows a settings screen as a fixed list of six rows and carries out each row's action: opening a
 * web page, linking the signed-in Firebase user to a Facebook login, sending a password reset
 * email, or signing out. The fragment inflates its layout, then onViewCreated wires the back
 * button and installs SettingsAdapter, whose view holder picks each row's icon, section header,
 * title and click handler purely from its adapter position. The Facebook link flow spans two
 * calls: linkAccount creates callbackManager and starts the login, and onActivityResult must pass
 * the login result to that same manager for the registered callback to run. Outcomes and errors
 * are reported through Snackbars anchored on the list.
 */
package com.FenbeTia.FenbeTia_android.fragments

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.support.design.widget.Snackbar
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
import com.FenbeTia.FenbeTia_android.extensionfunctions.launchFragment
import com.FenbeTia.FenbeTia_android.extensionfunctions.remove
import com.afollestad.materialdialogs.MaterialDialog
import com.facebook.CallbackManager
import com.facebook.FacebookCallback
import com.facebook.FacebookException
import com.facebook.login.LoginManager
import com.facebook.login.LoginResult
import com.google.firebase.auth.FacebookAuthProvider
import com.google.firebase.auth.FirebaseAuth

import org.jetbrains.anko.onClick
import org.jetbrains.anko.onLongClick

class SettingsFragment : Fragment() {

    /**
     * Created anew by each linkAccount call and read by onActivityResult; it stays null until the
     * first link attempt, so results arriving before then reach no manager.
     */
    var callbackManager: CallbackManager? = null

    override fun onCreateView(inflater: LayoutInflater?, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater!!.inflate(R.layout.fragment_settings, container, false)
    }

    override fun onViewCreated(view: View?, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Pressing back takes this fragment off the screen through the remove extension.
        this@SettingsFragment.view!!.findViewById<ImageButton>(R.id.backButton).onClick {
            this@SettingsFragment.remove()
        }

        // The adapter is an inner class bound to this fragment, since row clicks call the
        // fragment's methods directly.
        this@SettingsFragment.view!!.findViewById<RecyclerView>(R.id.settingsRecyclerView).adapter = SettingsAdapter()
        this@SettingsFragment.view!!.findViewById<RecyclerView>(R.id.settingsRecyclerView).layoutManager = LinearLayoutManager(context)
    }

    fun openUrl(url: String) {
        // Hands the address to whichever app handles ACTION_VIEW for it; startActivity needs the
        // fragment to be attached to an activity.
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
        startActivity(intent)
    }

    fun resetPassword() {
        MaterialDialog.Builder(context)
                .title("Reset password")
                .content("Are you sure you would like to reset your password?")
                .positiveText("Reset")
                .positiveColorRes(R.color.colorPrimary)
                .negativeText("Cancel")
                .negativeColorRes(R.color.colorTextMediumGrey)
                .callback(object : MaterialDialog.ButtonCallback() {
                    override fun onPositive(dialog: MaterialDialog?) {
                        super.onPositive(dialog)

                        // Reset needs a signed-in user with an email address; the !! asserts make
                        // a missing user or email throw a NullPointerException.
                        val currentUser = FirebaseAuth.getInstance().currentUser!!
                        val email = currentUser.email!!

                        // The reply arrives asynchronously; each listener reports the outcome in a
                        // Snackbar on the list, and the failure text carries the exception
                        // message.
                        FirebaseAuth.getInstance().sendPasswordResetEmail(email)
                                .addOnSuccessListener {
                                    Snackbar.make(this@SettingsFragment.view!!.findViewById<RecyclerView>(R.id.settingsRecyclerView), "Password reset email sent to ${email}", Snackbar.LENGTH_LONG).show()
                                }.addOnFailureListener {
                                    Snackbar.make(this@SettingsFragment.view!!.findViewById<RecyclerView>(R.id.settingsRecyclerView), "Failed to reset password: ${it.message}", Snackbar.LENGTH_LONG).show()
                                }
                    }
                })
                .build().show()
    }

    fun logout() {
        // Only ends the Firebase session; this method does not change what is on screen.
        FirebaseAuth.getInstance().signOut()
    }

    fun showLinkAccountDialog() {
        MaterialDialog.Builder(context)
                .title("Link account")
                .content("This will link your FenbeTia account with your Facebook account. Press continue to sign in using Facebook")
                .positiveText("Continue")
                .positiveColorRes(R.color.colorPrimary)
                .negativeText("Cancel")
                .negativeColorRes(R.color.colorTextMediumGrey)
                .callback(object : MaterialDialog.ButtonCallback() {
                    // Only the positive button leads on to linkAccount; Cancel just closes the
                    // dialog.
                    override fun onPositive(dialog: MaterialDialog?) {
                        super.onPositive(dialog)

                        this@SettingsFragment.linkAccount()
                    }
                })
                .build().show()
    }

    private fun linkAccount() {
        // Declared var because the failure, cancel and error paths dismiss this indefinite
        // progress bar and replace it with a timed message, while the success path only dismisses
        // it.
        var snackbar = Snackbar.make(view!!.findViewById<RecyclerView>(R.id.settingsRecyclerView), "Linking with Facebook...", Snackbar.LENGTH_INDEFINITE)
        snackbar.show()

        // Read permissions requested from the Facebook login.
        val permissions = ArrayList<String>()
        permissions.add("email")
        permissions.add("public_profile")

        // A new manager per attempt, kept in the field so onActivityResult can route the login
        // result to the callback registered below.
        callbackManager = CallbackManager.Factory.create()
        val loginManager = LoginManager.getInstance()
        loginManager.registerCallback(callbackManager, object : FacebookCallback<LoginResult> {
            override fun onSuccess(loginResult: LoginResult) {
                // Turns the Facebook access token into a Firebase credential so it is attached to
                // the current Firebase user instead of signing in as a separate one.
                val authCredential = FacebookAuthProvider.getCredential(loginResult.accessToken.token)

                val currentUser = FirebaseAuth.getInstance().currentUser!!

                currentUser.linkWithCredential(authCredential)
                        .addOnSuccessListener {
                            snackbar.dismiss()

                            // Rebinding the rows lets the Link with Facebook row find facebook.com
                            // among the user's providers and switch to its linked state.
                            this@SettingsFragment.view!!.findViewById<RecyclerView>(R.id.settingsRecyclerView).adapter.notifyDataSetChanged()
                        }
                        .addOnFailureListener {
                            snackbar.dismiss()
                            snackbar = Snackbar.make(this@SettingsFragment.view!!.findViewById<RecyclerView>(R.id.settingsRecyclerView), "Linking with Facebook failed, ${it.message}", Snackbar.LENGTH_LONG)
                            snackbar.show()
                        }
            }

            override fun onCancel() {
                snackbar.dismiss()
                snackbar = Snackbar.make(this@SettingsFragment.view!!.findViewById<RecyclerView>(R.id.settingsRecyclerView), "Linking with Facebook cancelled.", Snackbar.LENGTH_LONG)
                snackbar.show()
            }

            override fun onError(error: FacebookException) {
                // Errors are logged under the fragment's class name before they are shown to the
                // user.
                Log.e(this@SettingsFragment.javaClass.simpleName, error.toString(), error)
                snackbar.dismiss()
                snackbar = Snackbar.make(this@SettingsFragment.view!!.findViewById<RecyclerView>(R.id.settingsRecyclerView), "Linking with Facebook failed, ${error.toString()}", Snackbar.LENGTH_LONG)
                snackbar.show()
            }
        })

        // Passing the fragment makes the login result come back through this fragment's
        // onActivityResult.
        loginManager.logInWithReadPermissions(this@SettingsFragment, permissions)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Forwards only after a link attempt has created a manager.
        callbackManager?.onActivityResult(requestCode, resultCode, data)
    }

    inner class SettingsAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

        /**
         * Row order matters: SettingsItemViewHolder keys icons, headers and click actions to these
         * indices, so reordering titles here changes which action each title triggers.
         */
        var items = arrayOf("FAQ", "Report a problem", "Live Support", "Link with Facebook", "Reset Password", "Sign out")

        override fun onCreateViewHolder(parent: ViewGroup?, viewType: Int): RecyclerView.ViewHolder? {
            val view = LayoutInflater.from(context).inflate(R.layout.view_settings_item, parent, false)
            return SettingsItemViewHolder(view)
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder?, position: Int) {
            if (holder is SettingsItemViewHolder) {
                holder.onBind(items[position])
            }
        }

        override fun getItemCount() = items.size

        inner class SettingsItemViewHolder(var layout: View) : RecyclerView.ViewHolder(layout) {
            fun onBind(title: String) {
                // Positions 0 to 2, the support rows, get their own icons; positions 3 to 5 share
                // a chevron.
                layout.findViewById<ImageButton>(R.id.settingsItemImage).setImageResource(when {
                    adapterPosition == 0 -> R.drawable.ic_faq
                    adapterPosition == 1 -> R.drawable.ic_bugreport
                    adapterPosition == 2 -> R.drawable.ic_support
                    else -> R.drawable.ic_chevron_right_grey600_48dp
                })

                layout.onClick {
                    // Positions 0, 1 and 2 each open a web page; 3 to 5 call the fragment's
                    // account methods.
                    when(adapterPosition) {
                        0 -> openUrl("http://shop.example/")
                        1 -> openUrl("http://shop.example/")
                        2 -> openUrl("http://shop.example/")
                        3 -> showLinkAccountDialog()
                        4 -> resetPassword()
                        5 -> logout()
                    }
                }

                // Long press on the first item opens the hidden easter egg screen
                layout.onLongClick {

                    if (adapterPosition == 0)
                        this@SettingsFragment.activity.launchFragment(EasterEggFragment())

                    // Returning true marks the long press as handled on every row, not only the
                    // first.
                    true
                }

                // Rows 0 and 3 begin the Support and Account sections and show a header with
                // divider; every other row sets both to GONE, so a recycled view does not keep a
                // header from an earlier position.
                when(adapterPosition) {
                    0 -> {
                        layout.findViewById<TextView>(R.id.settingsItemHeader).visibility = View.VISIBLE
                        layout.findViewById<View>(R.id.settingsItemHeaderDivider).visibility = View.VISIBLE
                        layout.findViewById<TextView>(R.id.settingsItemHeader).text = "Support"
                    }
                    3 -> {
                        layout.findViewById<TextView>(R.id.settingsItemHeader).visibility = View.VISIBLE
                        layout.findViewById<View>(R.id.settingsItemHeaderDivider).visibility = View.VISIBLE
                        layout.findViewById<TextView>(R.id.settingsItemHeader).text = "Account"
                    }
                    else -> {
                        layout.findViewById<TextView>(R.id.settingsItemHeader).visibility = View.GONE
                        layout.findViewById<View>(R.id.settingsItemHeaderDivider).visibility = View.GONE
                    }
                }

                layout.findViewById<TextView>(R.id.settingsItemTitle).text = title

                // For row 3, a user whose providers include facebook.com gets the linked label and
                // colour in place of the title set above; otherwise the row keeps its title and
                // the click handler that opens the link dialog.
                if (adapterPosition == 3) {
                    // As in resetPassword, a signed-in user is assumed, and the providers list is
                    // asserted non-null as well.
                    val currentUser = FirebaseAuth.getInstance().currentUser!!
                    if (currentUser.providers!!.contains("facebook.com")) {
                        // Already linked: clicking does nothing
                        layout.onClick {  }
                        layout.findViewById<TextView>(R.id.settingsItemTitle).text = "Linked to Facebook"
                        layout.findViewById<TextView>(R.id.settingsItemTitle).setTextColor(resources.getColor(R.color.facebook_blue))
                    }
                }
            }
        }
    }

}
