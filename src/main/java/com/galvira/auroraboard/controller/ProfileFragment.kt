/*
 * Shows a user's profile as one RecyclerView list whose rows come from ProfileViewModel.items: a
 * header row plus rows for circuits, logbook, beta links, walls, exhibits and section titles. The
 * view model is built lazily, either from a serialized Profile passed in the fragment arguments or
 * from the signed-in user's session. Its state LiveData drives update(), which refreshes the
 * toolbar, rebinds the whole list and shows one-shot error alerts. onResume decides whether to
 * load. Row clicks and header buttons call the fragment's handlers, which either open external
 * apps through intents or navigate with Navigation component argument bundles.
 */
package com.galvira.auroraboard.controller

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.navigation.fragment.findNavController
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.galvira.auroraboard.R
import com.galvira.auroraboard.model.CircuitDetails
import com.galvira.auroraboard.model.Follow
import com.galvira.auroraboard.model.Profile
import com.galvira.auroraboard.model.ProfileBetaLinks
import com.galvira.auroraboard.model.ProfileCircuit
import com.galvira.auroraboard.model.ProfileExhibitsItem
import com.galvira.auroraboard.model.ProfileLogbook
import com.galvira.auroraboard.model.Wall
import com.galvira.auroraboard.model.mapCircuitColorToDisplayColor
import com.galvira.auroraboard.service.AllServices
import com.galvira.auroraboard.service.ViewModelCache
import com.galvira.auroraboard.view.AvatarView
import com.galvira.auroraboard.viewmodel.WallClimbsViewModel
import com.google.android.material.chip.Chip
import java.net.URL

/**
 * View-type ids returned by getItemViewType and matched in onCreateViewHolder. RecyclerView uses
 * the id to decide which holder kind to create or reuse, so each id must differ from the others
 * and from HOLDER_HEADER and HOLDER_CIRCUIT.
 */
internal const val HOLDER_LOGBOOK = 10
internal const val HOLDER_BETA_LINKS = 11
internal const val HOLDER_WALL = 12
internal const val HOLDER_EXHIBITS = 13
internal const val HOLDER_SECTION_TITLE = 14

//--------------------------------------------------------------------------------------------------
class ProfileFragment : Fragment()
{
    /**
     * Built on first access, which onCreate forces by observing state. A "profile" argument wins.
     * Otherwise the session user is looked up and a Profile holding only id and username is
     * created. ViewModelProvider scoped to this fragment returns the existing instance after a
     * configuration change, so the factory's profile only matters when the view model is first
     * created.
     */
    private val viewModel by lazy {
        val profile: Profile
        if(arguments != null && arguments!!.containsKey("profile")) {
            // The cast throws if the stored value is null or is not a Profile.
            profile = arguments?.getSerializable("profile") as Profile
        } else {
            // With no argument, both a stored session and its user are required. Missing either
            // throws from the lazy initializer, which surfaces in onCreate.
            val session = AllServices.readSession() ?: throw Exception("<ProfileFragment><viewModel> Could not find session.")
            val user = AllServices.readUser(session.userId) ?: throw Exception("<ProfileFragment><viewModel> Could not find user.")
            profile = Profile(user.id, user.username)
        }
        val factory = ProfileViewModel.Factory(profile)
        ViewModelProvider(this, factory).get(ProfileViewModel::class.java)
    }

    /**
     * Holds no data of its own: its item count, view types and bindings all read viewModel.items
     * at the moment RecyclerView asks.
     */
    private val adapter = ProfileAdapter()

    /**
     * Toolbar views looked up in onCreateView. They stay null until then, which is why update()
     * writes to them through safe calls.
     */
    private var usernameView: TextView? = null
    private var verifiedView: ImageView? = null
    
    //----------------------------------------------------------------------------------------------
    override fun onCreate(savedInstanceState: Bundle?)
    {
        super.onCreate(savedInstanceState)
        setHasOptionsMenu(true)
        // The observer is tied to the fragment lifecycle, not the view lifecycle, and rebinds
        // everything on each state change. Touching viewModel here also runs the lazy initializer,
        // so argument or session errors appear at creation.
        viewModel.state.observe(this, Observer { update() })
    }

    //----------------------------------------------------------------------------------------------
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View
    {
        val view = inflater.inflate(R.layout.fragment_profile, container, false)
        val toolbar = view.findViewById<Toolbar>(R.id.toolbar)
        usernameView = toolbar.findViewById(R.id.username)
        verifiedView = toolbar.findViewById(R.id.verified)
        (activity as? AppCompatActivity)?.setSupportActionBar(toolbar)
        // The up arrow is shown only when a profile argument was passed. The session-derived
        // profile gets none.
        if(arguments != null && arguments!!.containsKey("profile")) {
            (activity as? AppCompatActivity)?.supportActionBar?.setDisplayHomeAsUpEnabled(true)
        }
        val recyclerView = view.findViewById<RecyclerView>(R.id.recycler_view)
        // Row heights differ by view type and can change on rebind, so the list is not treated as
        // fixed size.
        recyclerView.setHasFixedSize(false)
        recyclerView.layoutManager = LinearLayoutManager(requireContext())
        recyclerView.adapter = adapter
        return view
    }

    //----------------------------------------------------------------------------------------------
    override fun onResume() {
        Log.d("<AuroraBoard>", "<ProfileFragment><onResume> BEGIN")
        super.onResume()
        // Rebinds from the current state before deciding whether to load, so stale rows are
        // redrawn even when no load follows.
        update()
        val session = AllServices.readSession()
        if(session != null) {
            // Loading happens only with a session. The signed-in user's own profile reloads on
            // every resume. Another user's profile loads only while requiresDataLoad is true, and
            // the flag is cleared first. Example: signed in as user 7 and viewing user 42, only
            // the first resume loads; later resumes just call update().
            if(viewModel.requiresDataLoad || session.userId == viewModel.profile.id) {
                viewModel.requiresDataLoad = false
                viewModel.load()
            }
        }
        Log.d("<AuroraBoard>", "<ProfileFragment><onResume> END")
    }

    //----------------------------------------------------------------------------------------------
    private fun update()
    {
        // Toolbar
        val state = viewModel.state.value
        // The title and verified badge come from viewModel.profile, which may still be the
        // id-and-username Profile until a load fills it in. A null isVerified counts as not
        // verified.
        usernameView?.text = viewModel.profile.username
        verifiedView?.visibility = if(viewModel.profile.isVerified == true) View.VISIBLE else View.GONE

        // Recycler view
        adapter.notifyDataSetChanged()

        // Alerts
        if(viewModel.state.value == ProfileViewModel.State.LOAD_FAILED) {
            // The alert's OK button only dismisses it. clearError() is called right after show(),
            // handing the error state back to the view model.
            val dialog = AlertDialog.Builder(requireContext()).create()
            dialog.setTitle("Alert")
            dialog.setMessage("Could not load data.")
            dialog.setButton(AlertDialog.BUTTON_POSITIVE, "OK") { _, _ ->
            }
            dialog.show()
            viewModel.clearError()
        }
        // State holds a single value, so at most one of these two alerts appears per update()
        // call.
        if(viewModel.state.value == ProfileViewModel.State.SAVE_FOLLOW_FAILED) {
            val dialog = AlertDialog.Builder(requireContext()).create()
            dialog.setTitle("Alert")
            dialog.setMessage("Could not save data.")
            dialog.setButton(AlertDialog.BUTTON_POSITIVE, "OK") { _, _ ->
            }
            dialog.show()
            viewModel.clearError()
        }
    }

    //----------------------------------------------------------------------------------------------
    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater)
    {
        super.onCreateOptionsMenu(menu, inflater)
        inflater.inflate(R.menu.fragment_profile, menu)
        val session = AllServices.readSession()
        // The create-circuit and settings items are kept only when a session exists and the
        // profile is the signed-in user's own. For any other case, both are removed after
        // inflation.
        if(session == null || session.userId != viewModel.profile.id) {
            menu.removeItem(R.id.create_circuit)
            menu.removeItem(R.id.settings)
        }
    }

    //----------------------------------------------------------------------------------------------
    override fun onOptionsItemSelected(item: MenuItem): Boolean
    {
        // Returns true for the two handled items. Any other id, such as the up arrow, goes to the
        // default handling.
        return when(item.itemId) {
            R.id.create_circuit -> {
                onCreateCircuitClicked()
                true
            }
            R.id.settings -> {
                onSettingsClicked()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    //----------------------------------------------------------------------------------------------
    private fun onCreateCircuitClicked()
    {
        // Opens the circuit editor with the create title and an empty CircuitDetails.
        val intent = EditCircuitActivity.startIntent(R.string.Create_Circuit, CircuitDetails())
        startActivity(intent)
    }

    //----------------------------------------------------------------------------------------------
    private fun onSettingsClicked()
    {
        // Settings opens as a separate activity, not through the navigation graph.
        val intent = SettingsActivity.startIntent()
        startActivity(intent)
    }

    //----------------------------------------------------------------------------------------------
    fun onEditClicked()
    {
        // Passes the current profile. The header shows the edit button only after hasLoaded, so a
        // tap normally passes loaded data.
        val intent = EditProfileActivity.startIntent(viewModel.profile)
        startActivity(intent)
    }

    //----------------------------------------------------------------------------------------------
    fun onLocationClicked()
    {
        Log.d("<AuroraBoard>", "<ProfileFragment><onLocationClicked> BEGIN")

        // Get the gym details.
        val gym = viewModel.profile.gym
        // Each gym handler below bails out with a log line, and does nothing visible, when the gym
        // or the needed field is null.
        if(gym == null) {
            Log.d("<AuroraBoard>", "<ProfileFragment><onLocationClicked> END Gym is null. Bailing out.")
            return
        }

        // Make sure the gym's location is present. Latitude and longitude fall back to zero
        // unless both are known.
        val location = gym.location
        if(location == null) {
            Log.d("<AuroraBoard>", "<ProfileFragment><onLocationClicked> END Gym location is null. Bailing out.")
            return
        }
        // Coordinates are used only as a pair. Example: latitude 47.5 with a null longitude gives
        // geo:0.0,0.0, and the maps app then relies on the q text alone.
        var latitude = 0.0
        var longitude = 0.0
        val gymLatitude = gym.latitude
        val gymLongitude = gym.longitude
        if(gymLatitude != null && gymLongitude != null) {
            latitude = gymLatitude
            longitude = gymLongitude
        }

        // Prepare the query. The profile's name is prepended to the location when present.
        val nameOrNothing = viewModel.profile.name
        // A null or blank name gives just the location. A name "Boulder Hall" with location "Main
        // St 1" gives "Boulder Hall, Main St 1".
        val query = if(nameOrNothing == null || nameOrNothing.isBlank()) {
            location
        } else {
            "$nameOrNothing, $location"
        }
        // Uri.encode escapes spaces and commas so the whole query stays one q parameter. Example:
        // latitude 47.5, longitude 8.5 and location "Main St 1" give geo:47.5,8.5?q=Main%20St%201.
        val uri = "geo:$latitude,$longitude?q=${Uri.encode(query)}"

        // Try to launch the intent. It's possible that the device may not have a maps app
        // installed.
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(uri))
        // Pins the intent to a single maps package. If that package is absent, startActivity
        // throws ActivityNotFoundException and the toast is shown instead of trying another app.
        intent.setPackage("com.google.android.apps.maps")
        try {
            startActivity(intent)
        } catch (e: ActivityNotFoundException) {
            Toast.makeText(activity, R.string.Could_not_open_map, Toast.LENGTH_LONG).show()
        }

        Log.d("<AuroraBoard>", "<ProfileFragment><onLocationClicked> END")
    }

    //----------------------------------------------------------------------------------------------
    fun onPhoneNumberClicked()
    {
        Log.d("<AuroraBoard>", "<ProfileFragment><onPhoneNumberClicked> BEGIN")

        // Get the gym details.
        val gym = viewModel.profile.gym
        if(gym == null) {
            Log.d("<AuroraBoard>", "<ProfileFragment><onPhoneNumberClicked> END Gym is null. Bailing out.")
            return
        }

        // Make sure the gym's phone number is present.
        val phoneNumber = gym.phoneNumber
        if(phoneNumber == null) {
            Log.d("<AuroraBoard>", "<ProfileFragment><onPhoneNumberClicked> END Gym phone number is null. Bailing out.")
            return
        }

        // Open the dialer with the number filled in; the user places the call.
        val intent = Intent(Intent.ACTION_DIAL, Uri.parse("tel:$phoneNumber"))
        try {
            startActivity(intent)
        } catch (e: ActivityNotFoundException) {
            Toast.makeText(activity, R.string.Could_not_dial_phone, Toast.LENGTH_LONG).show()
        }

        Log.d("<AuroraBoard>", "<ProfileFragment><onPhoneNumberClicked> END")
    }

    //----------------------------------------------------------------------------------------------
    fun onEmailAddressClicked()
    {
        Log.d("<AuroraBoard>", "<ProfileFragment><onEmailAddressClicked> BEGIN")

        // Get the gym details.
        val gym = viewModel.profile.gym
        if(gym == null) {
            Log.d("<AuroraBoard>", "<ProfileFragment><onEmailAddressClicked> END Gym is null. Bailing out.")
            return
        }

        // Make sure the gym's email address is present.
        val emailAddress = gym.emailAddress
        if(emailAddress == null) {
            Log.d("<AuroraBoard>", "<ProfileFragment><onEmailAddressClicked> END Gym email address is null. Bailing out.")
            return
        }

        // Prepare the query.
        val query = "mailto:$emailAddress?subject=${Uri.encode(getString(R.string.app_name))}"

        // Try to launch the intent.
        val intent = Intent(Intent.ACTION_SENDTO, Uri.parse(query))
        try {
            startActivity(intent)
        } catch (e: ActivityNotFoundException) {
            Toast.makeText(activity, R.string.Could_not_compose_email, Toast.LENGTH_LONG).show()
        }

        Log.d("<AuroraBoard>", "<ProfileFragment><onEmailAddressClicked> END")
    }

    //----------------------------------------------------------------------------------------------
    fun onHomepageURLClicked()
    {
        Log.d("<AuroraBoard>", "<ProfileFragment><onHomepageURLClicked> BEGIN")

        // Get the gym details.
        val gym = viewModel.profile.gym
        if(gym == null) {
            Log.d("<AuroraBoard>", "<ProfileFragment><onHomepageURLClicked> END Gym is null. Bailing out.")
            return
        }

        // Make sure the gym's homepage URL is present.
        val homepageURL = gym.homepageURL
        // The stored URL is parsed as given. A value that no installed app can view ends in
        // ActivityNotFoundException and the toast.
        if(homepageURL == null) {
            Log.d("<AuroraBoard>", "<ProfileFragment><onHomepageURLClicked> END Gym homepage URL is null. Bailing out.")
            return
        }

        // Try to launch the intent. It's possible that the device may not have a browser
        // installed.
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(homepageURL))
        try {
            startActivity(intent)
        } catch (e: ActivityNotFoundException) {
            Toast.makeText(activity, R.string.Could_not_open_web_page, Toast.LENGTH_LONG).show()
        }

        Log.d("<AuroraBoard>", "<ProfileFragment><onHomepageURLClicked> END")
    }

    //----------------------------------------------------------------------------------------------
    fun onInstagramClicked()
    {
        Log.d("<AuroraBoard>", "<ProfileFragment><onInstagramClicked> BEGIN")

        // Make sure the username is present.
        val instagramUsername = viewModel.profile.instagramUsername
        // Only null is rejected here. The header hides this row for a blank username, so a blank
        // value cannot be tapped.
        if(instagramUsername == null) {
            Log.d("<AuroraBoard>", "<ProfileFragment><onInstagramClicked> END Instagram username is null. Bailing out.")
            return
        }

        // Try to launch the intent. It's possible that the device may not have a browser
        // installed.
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse("https://www.instagram.com/$instagramUsername"))
        try {
            startActivity(intent)
        } catch (e: ActivityNotFoundException) {
            Toast.makeText(activity, R.string.Could_not_open_web_page, Toast.LENGTH_LONG).show()
        }

        Log.d("<AuroraBoard>", "<ProfileFragment><onInstagramClicked> END")
    }

    //----------------------------------------------------------------------------------------------
    fun onFollowersClicked()
    {
        // A null isVerified is passed as false because the argument class takes a non-null
        // Boolean.
        val args = FollowsFragmentArgs(
            FollowsType.FOLLOWERS,
            viewModel.profile.id,
            viewModel.profile.username,
            viewModel.profile.isVerified ?: false
        ).toBundle()
        findNavController().navigate(R.id.follows_action, args)
    }

    //----------------------------------------------------------------------------------------------
    fun onFolloweesClicked()
    {
        // Same arguments as onFollowersClicked except the FollowsType, so both lists open on the
        // same destination.
        val args = FollowsFragmentArgs(
            FollowsType.FOLLOWEES,
            viewModel.profile.id,
            viewModel.profile.username,
            viewModel.profile.isVerified ?: false
        ).toBundle()
        findNavController().navigate(R.id.follows_action, args)
    }

    //----------------------------------------------------------------------------------------------
    private fun onLogbookClicked()
    {
        val args = LogbookMasterFragmentArgs(
            viewModel.profile.id,
            viewModel.profile.username,
            viewModel.profile.isVerified ?: false
        ).toBundle()
        findNavController().navigate(R.id.logbook_action, args)
    }

    //----------------------------------------------------------------------------------------------
    private fun onBetaLinksClicked()
    {
        val profile = viewModel.profile
        // The Instagram username is passed through as it is and may be null.
        val args = UserBetaLinksFragmentArgs(
            profile.id,
            profile.username,
            profile.isVerified ?: false,
            profile.instagramUsername
        ).toBundle()
        findNavController().navigate(R.id.user_beta_links_destination, args)
    }

    //----------------------------------------------------------------------------------------------
    private fun onCircuitClicked(circuit: ProfileCircuit)
    {
        // Only the circuit's uuid crosses navigation; the circuit screen works from that key
        // alone.
        val circuitUUID = circuit.uuid
        val args = CircuitFragmentArgs(circuitUUID).toBundle()
        findNavController().navigate(R.id.circuit_action, args)
    }

    //----------------------------------------------------------------------------------------------
    private fun onWallClicked(wall: Wall)
    {
        // Fill the recently used wall cache.
        AllServices.cacheRecentlyUsedWall(wall)

        // Cache the view model, prepare navigation to the wall details, and navigate.
        val uuid = ViewModelCache.cacheViewModel(WallClimbsViewModel(wall))
        val args = WallClimbsMasterFragmentArgs(uuid).toBundle()
        findNavController().navigate(R.id.wall_climbs_action, args)
    }

    //----------------------------------------------------------------------------------------------
    private fun onExhibitsClicked(wall: Wall)
    {
        // Fill the recently used wall cache.
        AllServices.cacheRecentlyUsedWall(wall)

        // Navigate to the exhibits view.
        val args = ExhibitsFragmentArgs(wall).toBundle()
        // Unlike onWallClicked, the Wall object itself goes into the arguments.
        findNavController().navigate(R.id.exhibits_action, args)
    }

    //----------------------------------------------------------------------------------------------
    // Adapters and View Holders
    //----------------------------------------------------------------------------------------------
    private inner class CircuitViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView), View.OnClickListener
    {
        // Views are looked up once per holder. Recycled holders reuse them and only bind() changes
        // their contents.
        private val name: Chip = itemView.findViewById(R.id.name)
        private val description: TextView = itemView.findViewById(R.id.description)
        private val count: TextView= itemView.findViewById(R.id.count)
        // Last bound circuit, kept so onClick forwards the row's current item. It is null only
        // before the first bind, when clicks do nothing.
        private var circuit: ProfileCircuit? = null

        init {
            itemView.setOnClickListener(this)
        }

        fun bind(circuit: ProfileCircuit)
        {
            this.circuit = circuit

            // Name
            name.text = circuit.name
            // The chip gets the circuit's mapped display color and a fixed background colour
            // resource. circuit.userID is also passed to setCircuitChipColors.
            val circuitDisplayColor = mapCircuitColorToDisplayColor(circuit.color)
            val backgroundColor = ContextCompat.getColor(requireContext(), R.color.otherUserCircuitChipBackground)
            setCircuitChipColors(circuitDisplayColor, circuit.userID, name, backgroundColor)

            // Description
            if(circuit.isPublic) {
                // Both branches set text and visibility because holders are recycled. A private
                // circuit's label must not stay on a public row reusing the holder.
                description.text = ""
                description.visibility = View.GONE
            } else {
                description.text = getString(R.string.Private)
                description.visibility = View.VISIBLE
            }

            // Count
            count.text = circuit.count.toString()
        }

        override fun onClick(view: View) {
            // Forwards the bound circuit by function reference. With nothing bound, the let block
            // is skipped.
            circuit?.let(::onCircuitClicked)
        }
    }

    //----------------------------------------------------------------------------------------------
    private inner class LogbookViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView), View.OnClickListener
    {
        private val count: TextView= itemView.findViewById(R.id.count)

        init {
            itemView.setOnClickListener(this)
        }

        fun bind(logbook: ProfileLogbook)
        {
            // Shows only the count; a tap on any part of the row opens the logbook.
            count.text = logbook.count.toString()
        }

        override fun onClick(view: View) {
            onLogbookClicked()
        }
    }

    //----------------------------------------------------------------------------------------------
    private inner class BetaLinksViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView), View.OnClickListener
    {
        private val count: TextView= itemView.findViewById(R.id.count)

        init {
            itemView.setOnClickListener(this)
        }

        fun bind(betaLinks: ProfileBetaLinks)
        {
            // Shows only the count; the tap opens beta links using profile fields, not this item.
            count.text = betaLinks.count.toString()
        }

        override fun onClick(view: View) {
            onBetaLinksClicked()
        }
    }

    //----------------------------------------------------------------------------------------------
    private inner class HeaderViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)
    {
        /**
         * Header views are found once. bind() rewrites every visibility each time, so a recycled
         * header shows no leftovers from an earlier state.
         */
        private val avatar: AvatarView = itemView.findViewById(R.id.avatar)
        private val name: TextView = itemView.findViewById(R.id.name)
        private val privacy: TextView = itemView.findViewById(R.id.privacy)
        private val follow: Button = itemView.findViewById(R.id.follow)
        private val followSpinnner: ProgressBar = itemView.findViewById(R.id.follow_spinner)
        private val social: View = itemView.findViewById(R.id.social)
        private val followers: TextView = itemView.findViewById(R.id.followers)
        private val followees: TextView = itemView.findViewById(R.id.followees)
        private val editProfile: Button = itemView.findViewById(R.id.edit_profile)
        private val gym: View = itemView.findViewById(R.id.gym)
        private val gymLocation: TextView = itemView.findViewById(R.id.gym_location)
        private val gymPhoneNumber: TextView = itemView.findViewById(R.id.gym_phone_number)
        private val gymEmailAddress: TextView = itemView.findViewById(R.id.gym_email_address)
        private val gymHomepageURL: TextView = itemView.findViewById(R.id.gym_homepage_url)
        private val instagramUsername: TextView = itemView.findViewById(R.id.instagram_username)
        private val spinner: ProgressBar = itemView.findViewById(R.id.spinner)

        // Follow request prepared by bind() and sent when the follow button is clicked.
        var followeeID: Int? = null
        var followerID: Int? = null
        var followState: Follow.State? = null

        init {
            // Sends using the values from the latest bind. All three are non-null only when bind()
            // chose a follow button title. When no title applies, bind() clears all three, so a
            // tap sends nothing.
            follow.setOnClickListener {
                val sFolloweeID = followeeID
                val sFollowerID = followerID
                val sFollowState = followState
                if(sFolloweeID != null && sFollowerID != null && sFollowState != null) {
                    viewModel.saveFollow(sFolloweeID, sFollowerID, sFollowState)
                }
            }

            followers.setOnClickListener {
                Log.d("<AuroraBoard>", "<ProfileFragment><HeaderViewHolder> Followers clicked.")
                onFollowersClicked()
            }

            followees.setOnClickListener {
                Log.d("<AuroraBoard>", "<ProfileFragment><HeaderViewHolder> Followees clicked.")
                onFolloweesClicked()
            }

            editProfile.setOnClickListener {
                onEditClicked()
            }

            gymLocation.setOnClickListener {
                Log.d("<AuroraBoard>", "<ProfileFragment><HeaderViewHolder> Gym location clicked.")
                onLocationClicked()
            }

            gymPhoneNumber.setOnClickListener {
                onPhoneNumberClicked()
            }

            gymEmailAddress.setOnClickListener {
                onEmailAddressClicked()
            }

            gymHomepageURL.setOnClickListener {
                onHomepageURLClicked()
            }

            instagramUsername.setOnClickListener {
                onInstagramClicked()
            }
        }

        fun bind(profile: Profile)
        {
            // Avatar
            if(viewModel.showAvatar) {
                // Either loads the avatar or clears it, so a rebind with showAvatar false never
                // keeps an earlier image.
                avatar.load(profile.avatar)
            } else {
                avatar.clear()
            }

            // Display name
            val parts = ArrayList<String>()
            // Non-blank parts are joined with a space. Only profile.name is added, so a null or
            // blank name hides the view.
            if(profile.name != null && !profile.name.isBlank()) {
                parts += profile.name
            }
            if(parts.size > 0) {
                name.text = parts.joinToString(" ")
                name.visibility = View.VISIBLE
            } else {
                name.text = ""
                name.visibility = View.GONE
            }

            // Private account
            if(profile.isPublic == false) {
                // Only an explicit false shows the private label. Null is treated like public.
                privacy.visibility = View.VISIBLE
            } else {
                privacy.visibility = View.GONE
            }

            // Follow
            if(viewModel.state.value == ProfileViewModel.State.SAVING_FOLLOW) {

                // Show spinner
                followSpinnner.visibility = View.VISIBLE
                // While a follow save runs, the button is swapped for a spinner. The pending
                // follow fields are not touched in this branch.
                follow.visibility = View.GONE

            } else {

                // Hide spinner
                followSpinnner.visibility = View.GONE

                // Retrieve title and determine visibility
                val session = AllServices.readSession()
                val sessionUserID = session?.userId
                // Cleared before the decision so a branch that picks no title leaves no earlier
                // request armed for the click listener.
                followeeID = null
                followerID = null
                followState = null
                // Cases: followee NONE or UNFOLLOWED shows Follow, or Follow Back when
                // followerState is ACCEPTED, and arms a PENDING request. PENDING shows Requested
                // and ACCEPTED shows Following; both arm UNFOLLOWED. Any other state, a profile
                // not yet loaded, no session or one's own profile gives null.
                val stringResourceID = if(viewModel.hasLoaded && sessionUserID != null && sessionUserID != profile.id) {

                    // Following is only offered once loaded, to a signed-in user viewing another
                    // user's profile.
                    if(profile.followeeState == Follow.State.NONE || profile.followeeState == Follow.State.UNFOLLOWED) {

                        // The followee's title is a request to follow the user
                        val stringResourceIDSuffix = if(profile.followerState == Follow.State.ACCEPTED) {
                            R.string.Follow_Back
                        } else {
                            R.string.Follow
                        }
                        followeeID = profile.id
                        followerID = sessionUserID
                        followState = Follow.State.PENDING
                        stringResourceIDSuffix

                    } else if(profile.followeeState == Follow.State.PENDING || profile.followeeState == Follow.State.ACCEPTED) {

                        // The followee's title is the follow state
                        val stringResourceIDSuffix = if(profile.followeeState == Follow.State.PENDING) {
                            R.string.Requested
                        } else {
                            R.string.Following
                        }
                        followeeID = profile.id
                        followerID = sessionUserID
                        followState = Follow.State.UNFOLLOWED
                        stringResourceIDSuffix

                    } else {

                        // The followee's title is meaningless
                        null
                    }

                } else {

                    // The follow title is meaningless
                    null
                }

                // Set the follow or unfollow button text and visibility.
                follow.text = if(stringResourceID != null) getString(stringResourceID) else ""
                // A null resource id clears the text and hides the button.
                follow.visibility = if(stringResourceID != null) View.VISIBLE else View.GONE
            }

            // Edit Profile
            val sessionUserID = AllServices.readSession()?.userId
            // The edit button appears only for the signed-in user's own profile, and only after
            // the first load has completed.
            if(sessionUserID != null && sessionUserID == profile.id && viewModel.hasLoaded) {
                editProfile.visibility = View.VISIBLE
            } else {
                editProfile.visibility = View.GONE
            }

            // Social
            if(profile.social == null) {
                // Only whether social is null decides visibility; its contents are not read here.
                social.visibility = View.GONE
            } else {
                social.visibility = View.VISIBLE
            }

            // Gym
            val profileGym = profile.gym
            // Each gym row is shown only when its field is non-null. Text is set only when the row
            // is made visible.
            if(profileGym == null) {
                gym.visibility = View.GONE
            } else {
                gym.visibility = View.VISIBLE

                // Location
                if(profileGym.location != null) {
                    gymLocation.text = profileGym.location
                    gymLocation.visibility = View.VISIBLE
                } else {
                    gymLocation.visibility = View.GONE
                }

                // Phone number
                if(profileGym.phoneNumber != null) {
                    gymPhoneNumber.text = profileGym.phoneNumber
                    gymPhoneNumber.visibility = View.VISIBLE
                } else {
                    gymPhoneNumber.visibility = View.GONE
                }

                // Email address
                if(profileGym.emailAddress != null) {
                    gymEmailAddress.text = profileGym.emailAddress
                    gymEmailAddress.visibility = View.VISIBLE
                } else {
                    gymEmailAddress.visibility = View.GONE
                }

                // Homepage URL
                if(profileGym.homepageURL != null) {
                    try {
                        // java.net.URL parsing keeps just the host for display, dropping scheme
                        // and path. A string it cannot parse throws MalformedURLException, and the
                        // row is hidden.
                        val url = URL(profileGym.homepageURL)
                        gymHomepageURL.text = url.host
                        gymHomepageURL.visibility = View.VISIBLE
                    } catch(e: Exception) {
                        Log.d("<AuroraBoard>", "<ProfileFragment><HeaderViewHolder><bind> Caught exception: $e")
                        gymHomepageURL.visibility = View.GONE
                    }
                } else {
                    gymHomepageURL.visibility = View.GONE
                }
            }

            // Instagram username
            if(profile.instagramUsername?.isBlank() == false) {
                // The comparison with false is true only for a non-null, non-blank name. A null
                // username yields null, so the row is hidden.
                instagramUsername.text = profile.instagramUsername
                instagramUsername.visibility = View.VISIBLE
            } else {
                instagramUsername.visibility = View.GONE
            }

            // Status
            if(viewModel.state.value == ProfileViewModel.State.LOADING) {
                // The spinner tracks the LOADING state and changes only when update() rebinds the
                // header.
                spinner.visibility = View.VISIBLE
            } else {
                spinner.visibility = View.GONE
            }
        }
    }

    //----------------------------------------------------------------------------------------------
    private inner class WallViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView), View.OnClickListener
    {
        // Only the wall is stored; bind() sets no views. The wall is kept for onClick.
        private var wall: Wall? = null

        init {
            itemView.setOnClickListener(this)
        }

        fun bind(wall: Wall)
        {
            this.wall = wall
            Log.d("<AuroraBoard>", "<ProfileFragment><WallViewHolder><bind> serial number: ${wall.serialNumber}")
        }

        override fun onClick(view: View) {
            wall?.let(::onWallClicked)
        }
    }

    //----------------------------------------------------------------------------------------------
    private inner class ExhibitsViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView), View.OnClickListener
    {
        private var wall: Wall? = null

        init {
            itemView.setOnClickListener(this)
        }

        fun bind(profileExhibitsItem: ProfileExhibitsItem)
        {
            // Keeps the wrapped wall so a tap opens the exhibits screen for it.
            wall = profileExhibitsItem.wall
            Log.d("<AuroraBoard>", "<ProfileFragment><ExhibitsViewHolder><bind> serial number: ${profileExhibitsItem.wall.serialNumber}")
        }

        override fun onClick(view: View) {
            wall?.let(::onExhibitsClicked)
        }
    }

    //----------------------------------------------------------------------------------------------
    private inner class ProfileAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>()
    {
        override fun getItemCount(): Int {
            return viewModel.items.size
        }

        /**
         * Maps each item class to a view-type id. An item of any other class throws, so every kind
         * placed in viewModel.items needs a branch here.
         */
        override fun getItemViewType(position: Int): Int {
            val item = viewModel.items[position]
            return when (item) {
                is Profile -> HOLDER_HEADER
                is ProfileCircuit -> HOLDER_CIRCUIT
                is ProfileLogbook -> HOLDER_LOGBOOK
                is ProfileBetaLinks -> HOLDER_BETA_LINKS
                is Wall -> HOLDER_WALL
                is ProfileExhibitsItem -> HOLDER_EXHIBITS
                is SectionTitle -> HOLDER_SECTION_TITLE
                else -> throw RuntimeException("ProfileAdapter: getItemViewType: Could not determine view type for position $position.")
            }
        }

        override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            // Each view type inflates its own layout. An id not produced by getItemViewType
            // throws.
            if (viewType == HOLDER_HEADER) {
                val view = LayoutInflater.from(viewGroup.context).inflate(R.layout.profile_header, viewGroup, false)
                return HeaderViewHolder(view)
            } else if (viewType == HOLDER_CIRCUIT) {
                val view = LayoutInflater.from(viewGroup.context).inflate(R.layout.profile_circuit, viewGroup, false)
                return CircuitViewHolder(view)
            } else if (viewType == HOLDER_LOGBOOK) {
                val view = LayoutInflater.from(viewGroup.context).inflate(R.layout.profile_logbook, viewGroup, false)
                return LogbookViewHolder(view)
            } else if (viewType == HOLDER_BETA_LINKS) {
                val view = LayoutInflater.from(viewGroup.context).inflate(R.layout.profile_beta_links, viewGroup, false)
                return BetaLinksViewHolder(view)
            } else if (viewType == HOLDER_WALL) {
                val view = LayoutInflater.from(viewGroup.context).inflate(R.layout.profile_wall, viewGroup, false)
                return WallViewHolder(view)
            } else if (viewType == HOLDER_EXHIBITS) {
                val view = LayoutInflater.from(viewGroup.context).inflate(R.layout.list_item_profile_exhibits, viewGroup, false)
                return ExhibitsViewHolder(view)
            } else if (viewType == HOLDER_SECTION_TITLE) {
                val view = LayoutInflater.from(viewGroup.context).inflate(R.layout.list_item_header, viewGroup, false)
                return SectionTitleViewHolder(view)
            } else {
                throw RuntimeException("ProfileAdapter: onCreateViewHolder: There is no type that matches the type $viewType.")
            }
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            // Binding requires the holder kind to match the item kind at this position. A mismatch
            // throws, for example if items changed without the adapter being notified before the
            // rebind.
            val item = viewModel.items[position]
            if(holder is HeaderViewHolder && item is Profile) {
                holder.bind(item)
            } else if(holder is CircuitViewHolder && item is ProfileCircuit) {
                holder.bind(item)
            } else if(holder is LogbookViewHolder && item is ProfileLogbook) {
                holder.bind(item)
            } else if(holder is BetaLinksViewHolder && item is ProfileBetaLinks) {
                holder.bind(item)
            } else if(holder is WallViewHolder && item is Wall) {
                holder.bind(item)
            } else if(holder is ExhibitsViewHolder && item is ProfileExhibitsItem) {
                holder.bind(item)
            } else if(holder is SectionTitleViewHolder && item is SectionTitle) {
                holder.bind(item)
            } else {
                throw RuntimeException("ProfileAdapter: onBindViewHolder: Holder of unknown type or holder result type mismatch.")
            }
        }
    }
}
