/*
 * Shows one user's beta links as a three-column grid under a toolbar that carries the user's name
 * and verified badge. The view model is built lazily from the fragment's argument bundle, and it
 * supplies the list that the adapter reads for both its count and its binding. Each row holder
 * calls back into the fragment: a thumbnail tap opens the link's URI in an external viewer, and a
 * tap on the climb name navigates to that climb.
 */
package com.galvira.auroraboard.controller

import android.annotation.SuppressLint
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.appcompat.app.ActionBar
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.navigation.fragment.findNavController
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.galvira.auroraboard.R
import com.galvira.auroraboard.model.BetaLink
import com.galvira.auroraboard.service.AllServices

/**
 * The only view type the adapter reports; onCreateViewHolder throws for any other value.
 */
internal const val HOLDER_BETA_LINK = 15

class UserBetaLinksFragment: Fragment(), OnBetaLinkClickedListener {
    /**
     * Lazy, so the arguments are read on first use in onCreateView, once the fragment is attached.
     * A missing or mistyped required key makes its cast throw, but instagramUsername uses a safe
     * cast and falls back to null. ViewModelProvider returns the same instance for this fragment
     * across configuration changes, so the factory's values only count the first time.
     */
    private val viewModel: UserBetaLinksViewModel by lazy {
        val arguments: Bundle = this.arguments as Bundle
        val userID: Int = arguments.getSerializable("userID") as Int
        val username: String = arguments.getSerializable("username") as String
        val isVerified: Boolean = arguments.getSerializable("isVerified") as Boolean
        val instagramUsername: String? = arguments.getSerializable("instagramUsername") as? String
        ViewModelProvider(this, UserBetaLinksViewModel.Factory(userID, username, isVerified, instagramUsername)).get(UserBetaLinksViewModel::class.java)
    }

    private val adapter = Adapter()

    @SuppressLint("CutPasteId")
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View {
        val view: View = inflater.inflate(R.layout.fragment_user_beta_links, container, false)

        val toolbar: Toolbar = view.findViewById(R.id.toolbar)

        // A local copy lets the `is` check smart-cast it to AppCompatActivity.
        val activity = activity
        if (activity is AppCompatActivity) {
            activity.setSupportActionBar(toolbar)
        }
        // An action bar exists only when the host is an AppCompatActivity; otherwise no up button
        // is shown.
        val actionBar: ActionBar? = (activity as? AppCompatActivity)?.supportActionBar
        actionBar?.setDisplayHomeAsUpEnabled(true)

        toolbar.findViewById<TextView>(R.id.title).text = getString(R.string.Beta_Videos)

        // A null or blank name hides the whole name block. Otherwise the name is shown trimmed, so
        // "  bob " displays as "bob", and the badge follows isVerified.
        val username: String? = viewModel.username
        if (username.isNullOrBlank()) {
            toolbar.findViewById<View>(R.id.username_wrapper).visibility = View.GONE
        }
        else {
            // The `!!` cannot fail here, because isNullOrBlank has just ruled out null.
            toolbar.findViewById<TextView>(R.id.username).text = username!!.trim()
            toolbar.findViewById<View>(R.id.verified).visibility = if (viewModel.isVerified) View.VISIBLE else View.GONE
            toolbar.findViewById<View>(R.id.username_wrapper).visibility = View.VISIBLE
        }

        val recyclerView: RecyclerView = view.findViewById(R.id.recycler_view)
        // Three equal columns, one beta link per cell.
        recyclerView.layoutManager = GridLayoutManager(requireContext(), 3)
        recyclerView.adapter = adapter

        return view
    }

    override fun onThumbnailClicked(betaLink: BetaLink) {
        val uri = Uri.parse(betaLink.link)
        startActivity(Intent(Intent.ACTION_VIEW, uri))
    }

    /**
     * Sends only the climb's UUID, packed by SimpleClimbFragmentArgs into the bundle for the
     * navigation action.
     */
    fun onClimbClicked(betaLink: BetaLink) {
        val args = SimpleClimbFragmentArgs(betaLink.climbUUID)
        findNavController().navigate(R.id.user_beta_links_climb_action, args.toBundle())
    }

    private inner class Adapter: RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        override fun getItemCount(): Int {
            // The first call can trigger the view model's lazy load of the list.
            return viewModel.betaLinks.size
        }

        override fun getItemViewType(position: Int): Int {
            return HOLDER_BETA_LINK
        }

        override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            when (viewType) {
                HOLDER_BETA_LINK -> {
                    val inflater = LayoutInflater.from(viewGroup.context)
                    val view: View = inflater.inflate(R.layout.user_beta_link, viewGroup, false)
                    return BetaLinkViewHolder(view)
                }
                else -> {
                    throw RuntimeException("<AuroraBoard><UserBetaLinksFragment><UserBetaLinksAdapter><onCreateViewHolder> " + "There is no type that matches the type $viewType.")
                }
            }
        }

        /**
         * The position indexes straight into betaLinks. This holds because the list is loaded
         * once, so it keeps the size getItemCount reported.
         */
        override fun onBindViewHolder(viewHolder: RecyclerView.ViewHolder, position: Int) {
            if (viewHolder is BetaLinkViewHolder) {
                val betaLink: BetaLink = viewModel.betaLinks[position]
                viewHolder.bind(betaLink)
            }
            else {
                throw RuntimeException("<AuroraBoard><UserBetaLinksFragment><UserBetaLinksAdapter><onBindViewHolder> Holder of unknown type or holder event type mismatch for position $position.")
            }
        }
    }

    /**
     * Inner, so its click handler can call the fragment's onClimbClicked. It extends the
     * package-level class of the same simple name, which is why that name is fully qualified.
     */
    internal inner class BetaLinkViewHolder(itemView: View): com.galvira.auroraboard.controller.BetaLinkViewHolder(itemView) {
        private val label: TextView

        /**
         * Null until the first bind, so a click before then does nothing.
         */
        var betaLink: BetaLink? = null

        init {
            label = itemView.findViewById(R.id.climb_name)
            // The listener is attached once but reads betaLink when clicked, so a recycled holder
            // acts on its most recently bound link.
            label.setOnClickListener {
                val link = betaLink
                if (link != null) {
                    onClimbClicked(link)
                }
            }
        }

        fun bind(betaLink: BetaLink) {
            this.betaLink = betaLink

            // Gives the base holder the link, this fragment as its OnBetaLinkClickedListener, and
            // a context.
            super.setBetaLink(betaLink, this@UserBetaLinksFragment, requireContext())

            // Shows an empty label when no name is found for the UUID.
            label.text = AllServices.readClimbName(betaLink.climbUUID) ?: ""
        }
    }

}
