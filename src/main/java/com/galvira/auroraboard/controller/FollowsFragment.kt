/*
 * Shows a swipe-refreshable list of profiles that FollowsViewModel loads for one user and one
 * FollowsType, both taken from the navigation arguments. Every state change of the view model runs
 * update(), which stops the spinner, redraws the list on LOADED and shows an alert on FAILED. The
 * adapter reads viewModel.profiles directly, so rows change only through that redraw. Tapping a
 * pending follower on the signed-in user's own followers list opens an accept, decline or block
 * dialog that saves through the view model; any other tap opens the profile.
 */
package com.galvira.auroraboard.controller

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.navigation.fragment.findNavController
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.galvira.auroraboard.R
import com.galvira.auroraboard.model.Follow
import com.galvira.auroraboard.model.Profile
import com.galvira.auroraboard.service.AllServices
import com.galvira.auroraboard.view.AvatarView

/**
 * Lists the followers or the followees of one user. Tapping a row opens that user's profile.
 */
class FollowsFragment : Fragment() {

    /**
     * Lazy, so the arguments are read on first access in onCreate; the factory passes the follows
     * type, user ID, username and verified flag to FollowsViewModel.
     */
    private val viewModel: FollowsViewModel by lazy {
        val args = FollowsFragmentArgs.fromBundle(requireArguments())
        val factory = FollowsViewModel.Factory(args.type, args.userID, args.username, args.isVerified)
        ViewModelProvider(this, factory).get(FollowsViewModel::class.java)
    }

    /**
     * Set in onCreateView; update() touches it, so update() must not run before the view exists.
     */
    private lateinit var swipeRefresh: SwipeRefreshLayout

    /**
     * Created once with the fragment and kept across view recreations; it holds no rows of its
     * own.
     */
    private val adapter = FollowsAdapter()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Observing here works with the lateinit swipeRefresh because LiveData delivers to this
        // owner only once it is started, which comes after onCreateView.
        viewModel.state.observe(this, Observer { update() })
        // The first load is requested here rather than in onCreateView, so coming back from a
        // pushed screen, which recreates only the view, does not request it again.
        viewModel.load()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.fragment_refreshable_list, container, false)

        val toolbar: Toolbar = view.findViewById(R.id.toolbar)
        (activity as? AppCompatActivity)?.setSupportActionBar(toolbar)
        (activity as? AppCompatActivity)?.supportActionBar?.setDisplayHomeAsUpEnabled(true)

        // The when covers every FollowsType, so adding a type makes this need a new title.
        toolbar.findViewById<TextView>(R.id.title).text = when (viewModel.type) {
            FollowsType.FOLLOWERS -> "Followers"
            FollowsType.FOLLOWEES -> getString(R.string.Following)
        }
        toolbar.findViewById<TextView>(R.id.username).text = viewModel.username
        toolbar.findViewById<View>(R.id.verified).visibility = if (viewModel.isVerified) View.VISIBLE else View.GONE

        // A refresh that does not start (one is already in flight) stops the spinner at once.
        swipeRefresh = view.findViewById(R.id.swipe_refresh)
        swipeRefresh.setOnRefreshListener {
            viewModel.refresh()
            update()
        }

        val recyclerView: RecyclerView = view.findViewById(R.id.recycler_view)
        recyclerView.layoutManager = LinearLayoutManager(requireContext())
        recyclerView.adapter = adapter

        return view
    }

    private fun update() {
        // The swipe indicator spins only while in the REFRESHING state.
        if (viewModel.state.value != FollowsViewModel.State.REFRESHING) {
            swipeRefresh.isRefreshing = false
        }

        if (viewModel.state.value == FollowsViewModel.State.LOADED) {
            adapter.notifyDataSetChanged()
        }

        // The error is cleared once its dialog is shown, so it is shown only once.
        if (viewModel.state.value == FollowsViewModel.State.FAILED) {
            simpleAlert(context, message = R.string.Could_not_load_data)
            viewModel.clearError()
        }
    }

    private fun onProfileClicked(profile: Profile) {
        val args = ProfileFragmentArgs(profile)
        // Navigates through the follows_user_action action, passing the tapped profile as the
        // ProfileFragment argument.
        findNavController().navigate(R.id.follows_user_action, args.toBundle())
    }

    private inner class FollowsAdapter : RecyclerView.Adapter<ProfileViewHolder>() {
        /**
         * The count is read from viewModel.profiles at call time, so it matches whatever the last
         * load left there.
         */
        override fun getItemCount(): Int = viewModel.profiles.size

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ProfileViewHolder {
            // The explore user result layout supplies the avatar, name, verified and description
            // views that ProfileViewHolder looks up.
            val view = LayoutInflater.from(parent.context).inflate(R.layout.explore_user_result, parent, false)
            return ProfileViewHolder(view)
        }

        override fun onBindViewHolder(holder: ProfileViewHolder, position: Int) {
            holder.bind(viewModel.profiles[position])
        }
    }

    private inner class ProfileViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView), View.OnClickListener {
        private val avatar: AvatarView = itemView.findViewById(R.id.avatar)
        private val name: TextView = itemView.findViewById(R.id.name)
        private val verified: ImageView = itemView.findViewById(R.id.verified)
        private val description: TextView = itemView.findViewById(R.id.description)

        /**
         * The profile last bound to this holder; it stays null until bind runs, so an earlier tap
         * does nothing.
         */
        private var profile: Profile? = null

        init {
            itemView.setOnClickListener(this)
        }

        fun bind(profile: Profile) {
            this.profile = profile
            // Cleared before loading so a recycled holder does not keep the previous user's
            // avatar.
            avatar.clear()
            avatar.load(profile.avatar)
            name.text = profile.username
            // Compared with true, so a null isVerified counts as not verified.
            verified.visibility = if (profile.isVerified == true) View.VISIBLE else View.GONE
            // A null, empty or blank name hides the line, and its text is reset so a recycled row
            // shows nothing stale.
            if (!profile.name.isNullOrBlank()) {
                description.text = profile.name
                description.visibility = View.VISIBLE
            } else {
                description.text = ""
                description.visibility = View.GONE
            }
        }

        override fun onClick(view: View) {
            val profile = profile ?: return
            val userID = AllServices.readSession()?.userId
            // A follow request to the signed-in user is answered here; any other row opens the profile.
            if (viewModel.type == FollowsType.FOLLOWERS && viewModel.userID == userID && profile.followerState == Follow.State.PENDING) {
                // Each of the three buttons calls saveFollow with the signed-in user's id, the
                // follower's id and the chosen state: ACCEPTED, DECLINED or BLOCKED.
                val alert = AlertDialog.Builder(requireContext()).create()
                alert.setTitle(profile.username)
                alert.setMessage("Follow request")
                alert.setButton(AlertDialog.BUTTON_POSITIVE, "Accept") { _, _ -> viewModel.saveFollow(userID, profile.id, Follow.State.ACCEPTED) }
                alert.setButton(AlertDialog.BUTTON_NEGATIVE, "Decline") { _, _ -> viewModel.saveFollow(userID, profile.id, Follow.State.DECLINED) }
                alert.setButton(AlertDialog.BUTTON_NEUTRAL, "Block") { _, _ -> viewModel.saveFollow(userID, profile.id, Follow.State.BLOCKED) }
                alert.show()
            } else {
                onProfileClicked(profile)
            }
        }
    }
}
