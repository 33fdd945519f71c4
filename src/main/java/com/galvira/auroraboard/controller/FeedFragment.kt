/*
 * Shows a paged notification feed that can be filtered by event type, backed by FeedViewModel.
 * Every change to the view model's state LiveData calls update(), which redraws the five filter
 * buttons, the swipe indicator, the empty text and the list, and shows an alert on failure. The
 * filter buttons call toggleType, a swipe calls refresh, and stopping at the bottom of the list
 * calls load for the next page. The adapter reads viewModel.events directly and always adds one
 * footer row with a spinner. Each event class gets its own view holder, which builds a description
 * with bold spans and sends taps to the profile, climb or follows screen.
 */
package com.galvira.auroraboard.controller

import android.graphics.Typeface
import android.os.Bundle
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.format.DateUtils
import android.text.style.StyleSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.navigation.fragment.findNavController
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.galvira.auroraboard.R
import com.galvira.auroraboard.model.ExploreClimbResult
import com.galvira.auroraboard.model.FeedAscent
import com.galvira.auroraboard.model.FeedEvent
import com.galvira.auroraboard.model.FeedFollow
import com.galvira.auroraboard.model.FeedLike
import com.galvira.auroraboard.model.Profile
import com.galvira.auroraboard.service.AllServices
import com.galvira.auroraboard.view.AvatarView
import java.text.SimpleDateFormat

class FeedFragment: Fragment() {

    /**
     * The first access happens in onCreate. ViewModelProvider scopes the model to this fragment,
     * so it keeps its events and filter across configuration changes. The factory builds it
     * through its no-argument constructor.
     */
    private val viewModel: FeedViewModel by lazy {
        val factory = FeedViewModel.Factory()
        ViewModelProvider(this, factory).get(FeedViewModel::class.java)
    }

    /**
     * Holds no data of its own: item count, view types and bindings are all read from
     * viewModel.events each time they are needed.
     */
    private val adapter = FeedAdapter()

    /**
     * These are lateinit and assigned in onCreateView, and update() touches them. The observer in
     * onCreate is tied to the fragment's lifecycle, and LiveData only delivers to a started owner,
     * so the first update() call comes after the views exist.
     */
    private lateinit var swipeRefresh: SwipeRefreshLayout
    private lateinit var empty: TextView

    private lateinit var climbButton: ImageButton
    private lateinit var ascentButton: ImageButton
    private lateinit var likeButton: ImageButton
    private lateinit var userButton: ImageButton
    private lateinit var followButton: ImageButton

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Every state change, including the ones that clearError and toggleType cause, triggers a
        // full update() of the screen.
        viewModel.state.observe(this, Observer { update() })

        // Runs on each onCreate, including after a configuration change when the kept view model
        // already holds events. In that case it asks for the page after the last event, unless a
        // load is already running or the feed is fully loaded.
        viewModel.load()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_feed, container, false)

        // update app bar
        (activity as? AppCompatActivity)?.setSupportActionBar(view.findViewById(R.id.toolbar))

        // set up views
        climbButton = view.findViewById(R.id.climb_button)
        // toggleType adds or removes the type, clears the events, saves the filter and starts a
        // fresh load. The state change that follows calls update(), which flips the button icons.
        climbButton.setOnClickListener { viewModel.toggleType("climb") }
        ascentButton = view.findViewById(R.id.ascent_button)
        ascentButton.setOnClickListener { viewModel.toggleType("ascent") }
        likeButton = view.findViewById(R.id.like_button)
        likeButton.setOnClickListener { viewModel.toggleType("like") }
        userButton = view.findViewById(R.id.user_button)
        userButton.setOnClickListener { viewModel.toggleType("user") }
        followButton = view.findViewById(R.id.follow_button)
        followButton.setOnClickListener { viewModel.toggleType("follow") }
        empty = view.findViewById(R.id.empty)

        // set up swipe refresh
        swipeRefresh = view.findViewById(R.id.swipe_refresh)
        // onRefresh only starts a reload when no other load is running.
        swipeRefresh.setOnRefreshListener { onRefresh() }

        // set up recycler view
        val recycler = view.findViewById<RecyclerView>(R.id.recycler_view)
        recycler.layoutManager = LinearLayoutManager(requireContext())
        recycler.adapter = adapter
        recycler.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                super.onScrollStateChanged(recyclerView, newState)
                // canScrollVertically(1) is false only when the list can't scroll further down.
                // Requiring the IDLE state makes this fire when scrolling stops at the end, not
                // during a fling. FeedViewModel.load ignores the call when the feed is fully
                // loaded or a request is already running.
                if (!recyclerView.canScrollVertically(1) && newState == RecyclerView.SCROLL_STATE_IDLE) {
                    viewModel.load()
                }
            }
        })

        // update views
        update()

        return view
    }

    /**
     * Called from onCreateView and from the state observer. It works only from the view model's
     * current state and filter, so calling it repeatedly gives the same screen.
     */
    private fun update() {
        val state = viewModel.state.value

        // Each button shows its enabled drawable only while its type is in the current filter. For
        // example, after the like button is tapped from the default filter, "like" is removed from
        // the set and this button switches to the disabled like icon.
        if (viewModel.parameters.types.contains("climb")) {
            climbButton.setImageResource(R.drawable.ic_what_climb)
        } else {
            climbButton.setImageResource(R.drawable.ic_what_climb_disabled)
        }

        if (viewModel.parameters.types.contains("ascent")) {
            ascentButton.setImageResource(R.drawable.ic_what_checkmark)
        } else {
            ascentButton.setImageResource(R.drawable.ic_what_checkmark_disabled)
        }

        if (viewModel.parameters.types.contains("like")) {
            likeButton.setImageResource(R.drawable.ic_what_like)
        } else {
            likeButton.setImageResource(R.drawable.ic_what_like_disabled)
        }

        if (viewModel.parameters.types.contains("user")) {
            userButton.setImageResource(R.drawable.ic_what_user)
        } else {
            userButton.setImageResource(R.drawable.ic_what_user_disabled)
        }

        if (viewModel.parameters.types.contains("follow")) {
            followButton.setImageResource(R.drawable.ic_what_follow)
        } else {
            followButton.setImageResource(R.drawable.ic_what_follow_disabled)
        }

        // The swipe indicator stays on only during REFRESHING. A page load started by scrolling
        // (LOADING) shows the footer spinner instead.
        if (state != FeedViewModel.State.REFRESHING) {
            swipeRefresh.isRefreshing = false
        }

        // LOADED can mean the events were replaced or appended, so every row is rebound. In any
        // other state only the last position is rebound, which is always the footer: with 20
        // events, itemCount is 21 and position 20 is the footer, whose spinner follows LOADING.
        if (state == FeedViewModel.State.LOADED) {
            adapter.notifyDataSetChanged()
        } else {
            adapter.notifyItemChanged(adapter.itemCount - 1)
        }

        // The empty text only shows once no request is pending (neither INITIAL nor LOADING) and
        // there are no events. A refresh or a failure that leaves the list empty therefore shows
        // it.
        if (state != FeedViewModel.State.INITIAL && state != FeedViewModel.State.LOADING && viewModel.events.size < 1) {
            empty.visibility = View.VISIBLE
        } else {
            empty.visibility = View.GONE
        }

        // The alert appears once per failure. clearError moves the state to LOADED, and the
        // observer then runs update() again without the alert, so later updates or a recreated
        // view don't show it again.
        if (state == FeedViewModel.State.FAILED) {
            val alert = AlertDialog.Builder(requireContext()).create()
            alert.setTitle("Alert")
            alert.setMessage("Could not load notifications.")
            alert.setButton(AlertDialog.BUTTON_POSITIVE, "OK") { _, _ -> }
            alert.show()

            viewModel.clearError()
        }
    }

    /**
     * While a load or refresh is running, loadHelper would ignore a new request and no state
     * change would come to stop the indicator. So the gesture's indicator is turned off here
     * instead.
     */
    private fun onRefresh() {
        if (viewModel.state.value == FeedViewModel.State.LOADING || viewModel.state.value == FeedViewModel.State.REFRESHING) {
            swipeRefresh.isRefreshing = false
        } else {
            // refresh asks for a filter with no "before" value, so a successful response replaces
            // the events rather than adding to them.
            viewModel.refresh()
        }
    }

    /**
     * Shared by the avatar click in every notification row and by the whole row of a joined-user
     * event.
     */
    internal fun onProfileClicked(profile: Profile) {
        val args = ProfileFragmentArgs(profile)
        findNavController().navigate(R.id.feed_user_action, args.toBundle())
    }

    /**
     * Only the climb's uuid is passed on; the destination looks up the rest itself.
     */
    private fun onClimbClicked(climb: ExploreClimbResult) {
        val args = SimpleClimbFragmentArgs(climb.uuid)
        findNavController().navigate(R.id.feed_climb_action, args.toBundle())
    }

    /**
     * Opens the follows list of the followed user. An unknown verified flag counts as false.
     */
    private fun onFollowClicked(follow: FeedFollow) {
        val type  = FollowsType.FOLLOWERS
        val id = follow.followee.id
        val username = follow.followee.username
        val isVerified = follow.followee.isVerified ?: false
        val args = FollowsFragmentArgs(type, id, username, isVerified)
        findNavController().navigate(R.id.follows_action, args.toBundle())
    }

    /**
     * Notification view holder
     */
    internal abstract inner class NotificationViewHolder(itemView: View): RecyclerView.ViewHolder(itemView) {
        /**
         * Each subclass inflates a layout that must contain the avatar, what, time and description
         * views, or findViewById fails here.
         */
        private val avatar: AvatarView = itemView.findViewById(R.id.avatar)
        private val whatView: ImageView = itemView.findViewById(R.id.what)
        private val time: TextView = itemView.findViewById(R.id.time)
        protected val description: TextView = itemView.findViewById(R.id.description)

        /**
         * The listener reads profile when the click happens, not when it is set up, so a recycled
         * holder opens whichever profile it was last bound to.
         */
        init {
            avatar.setOnClickListener(object : View.OnClickListener {
                override fun onClick(view: View) {
                    profile?.let { this@FeedFragment.onProfileClicked(it) }
                }
            })
        }

        var profile: Profile? = null
        /**
         * Drawable resource for the event kind shown next to the avatar; null shows a transparent
         * image.
         */
        abstract val what: Int?

        private val parser by lazy { SimpleDateFormat("yyyy-MM-dd HH:mm:ss") }

        /**
         * Subclasses must set what before calling this, because it is read here. The avatar is
         * cleared first so a recycled row doesn't briefly show the previous user's image.
         */
        fun bind(profile: Profile?, createdAtStr: String?) {
            this.profile = profile
            avatar.clear()

            // load user avatar
            avatar.load(profile?.avatar)

            // set what
            what?.let { whatView.setImageResource(it) } ?: whatView.setImageResource(android.R.color.transparent)

            // set createdAtTime
            var createdAt = createdAtStr ?: ""
            // A null or blank timestamp leaves the time text empty. If parse returns null, the raw
            // string is shown as it is.
            if (createdAt.isNotBlank()) {
                val date = parser.parse(createdAt)
                if (date != null) {
                    // Turns the parsed date into a relative text with a minimum resolution of 1000
                    // ms (one second), for example "5 minutes ago". The pattern is parsed in the
                    // device's default time zone.
                    createdAt = DateUtils.getRelativeTimeSpanString(date.time, System.currentTimeMillis(), 1000).toString()
                }
            }
            time.text = createdAt
        }
    }

    /**
     * A "joined" event: the event itself is the profile, and tapping anywhere on the row opens it,
     * just like the avatar.
     */
    private inner class ProfileViewHolder(itemView: View): NotificationViewHolder(itemView), View.OnClickListener {
        override val what: Int = R.drawable.ic_what_user
        private var boundProfile: Profile? = null

        init {
            itemView.setOnClickListener(this)
        }

        fun bind(profile: Profile) {
            super.bind(profile, profile.createdAt)
            boundProfile = profile

            val username = profile.username
            val fullText = "$username joined"

            val userInfo = SpannableStringBuilder(fullText)
            // Only the username is bold. For "abc joined" the span covers characters 0 to 3.
            userInfo.setSpan(StyleSpan(Typeface.BOLD), 0, username.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)

            description.text = userInfo
        }

        override fun onClick(view: View) {
            boundProfile?.let { this@FeedFragment.onProfileClicked(it) }
        }
    }

    /**
     * A "set a climb" event. The climb's user may be null, and then the username part is empty.
     */
    private inner class ClimbViewHolder(itemView: View): NotificationViewHolder(itemView), View.OnClickListener {
        override val what: Int = R.drawable.ic_what_climb
        private var climb: ExploreClimbResult? = null

        init {
            itemView.setOnClickListener(this)
        }

        fun bind(climb: ExploreClimbResult) {
            super.bind(climb.user, climb.createdAt)
            this.climb = climb

            val owner = climb.user
            val username = owner?.username ?: ""
            val climbName = climb.name
            var descriptionText = "$username set"

            // The word "route" or "boulder" is added only when the climb exists in local storage;
            // otherwise the text just reads "abc set".
            val localClimb = AllServices.readClimb(climb.uuid)
            descriptionText += if (localClimb != null) {
                if (localClimb.isRoute) " route" else " boulder"
            } else {
                ""
            }

            // The newline puts the climb name on its own line. The second span starts right after
            // it, so only the name is bold.
            descriptionText += "\n"

            val fullText = descriptionText + climbName

            val userInfo = SpannableStringBuilder(fullText)
            userInfo.apply {
                setSpan(StyleSpan(Typeface.BOLD), 0, username.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                // Example: username "abc", a local boulder named "Crux". descriptionText is "abc
                // set boulder\n" (16 characters) and fullText has 20, so characters 0 to 3 and 16
                // to 20 are bold.
                setSpan(StyleSpan(Typeface.BOLD), descriptionText.length, fullText.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            }

            description.text = userInfo
        }

        override fun onClick(view: View) {
            climb?.let { this@FeedFragment.onClimbClicked(it) }
        }
    }

    /**
     * An ascent event with grade, star rating, angle and attempt details. The layout has extra
     * views for these.
     */
    internal inner class AscentViewHolder(itemView: View): NotificationViewHolder(itemView), View.OnClickListener {
        /**
         * This is a var because the icon depends on whether the ascent was mirrored. It must be
         * assigned before super.bind reads it.
         */
        override var what: Int? = R.drawable.ic_what_checkmark
        private val difficulty: TextView = itemView.findViewById(R.id.difficulty)
        private val firstStar: ImageView = itemView.findViewById(R.id.first_star)
        private val secondStar: ImageView = itemView.findViewById(R.id.second_star)
        private val thirdStar: ImageView = itemView.findViewById(R.id.third_star)
        private val extraInfo: TextView = itemView.findViewById(R.id.extra_info)

        private var ascent: FeedAscent? = null

        private val starColor by lazy { ContextCompat.getColor(this@FeedFragment.requireContext(), R.color.colorAccent) }

        init {
            itemView.setOnClickListener(this)
        }

        fun bind(ascent: FeedAscent) {
            what = if (ascent.isMirror) R.drawable.ic_what_checkmark_mirror else R.drawable.ic_what_checkmark
            super.bind(ascent.user, ascent.createdAt)
            this.ascent = ascent

            val user = ascent.user
            val username = user.username ?: ""
            val climbName = ascent.climb.name

            val session = AllServices.readSession()
            val sessionId: Int? = session?.userId
            val isOwnClimb: Boolean
            val localClimb = AllServices.readClimb(uuid = ascent.climb.uuid)

            var descriptionText = "$username sent"
            // "your" is added only when there is a session, the climb exists locally, and its
            // setter is the session user. Otherwise nothing is inserted.
            if (sessionId != null && localClimb != null) {
                isOwnClimb = localClimb.setterId == sessionId
                if (isOwnClimb) {
                    descriptionText += " your"
                }
            }

            descriptionText += if (localClimb != null) {
                if (localClimb.isRoute) " route" else " boulder"
            } else {
                ""
            }

            descriptionText += "\n"

            val fullText = descriptionText + climbName

            val userInfo = SpannableStringBuilder(fullText)
            userInfo.apply {
                setSpan(StyleSpan(Typeface.BOLD), 0, username.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                setSpan(StyleSpan(Typeface.BOLD), descriptionText.length, fullText.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            }

            description.text = userInfo

            // The grade name comes from the route name only when the local climb is known to be a
            // route. Unknown or missing climbs use the boulder name, and a missing grade shows
            // "?". The trailing space separates the grade from the stars.
            val feedDifficulty = AllServices.readDifficultyGrade(ascent.difficulty)
            val difficultyStr = feedDifficulty?.let {
                if (localClimb?.isRoute == true) it.routeName else it.boulderName
            } ?: "?"
            difficulty.text = "$difficultyStr "

            // Stars fill up to the quality value, so a quality of 2 fills the first two. Any value
            // of 3 or more fills all three, and anything below 1 fills none.
            firstStar.setImageResource(if (ascent.quality >= 1) R.drawable.ic_star_filled else R.drawable.ic_star_empty)
            secondStar.setImageResource(if (ascent.quality >= 2) R.drawable.ic_star_filled else R.drawable.ic_star_empty)
            thirdStar.setImageResource(if (ascent.quality >= 3) R.drawable.ic_star_filled else R.drawable.ic_star_empty)
            // The tint is the accent color, resolved once from the fragment's context on the first
            // bind.
            firstStar.setColorFilter(starColor)
            secondStar.setColorFilter(starColor)
            thirdStar.setColorFilter(starColor)

            // Starts with the wall angle. For example, an angle of 40 with attempt id 1 gives " @
            // 40° Flash⚡".
            var infoStr = " @ ${ascent.angle}°"

            val localAttempt = AllServices.readAttempt(ascent.attemptID)
            if (localAttempt != null) {
                // Attempt id 1 gets the flash label. Other attempts add their name unless it is
                // "Unknown", and an attempt not found locally adds nothing.
                if (localAttempt.id == 1) {
                    infoStr += " Flash⚡"
                } else if (localAttempt.name != "Unknown") {
                    infoStr += " ${localAttempt.name}"
                }
            }

            extraInfo.text = infoStr
        }

        /**
         * Tapping an ascent opens its climb, not the ascent itself.
         */
        override fun onClick(view: View) {
            ascent?.let { this@FeedFragment.onClimbClicked(it.climb) }
        }
    }

    /**
     * A like event. It builds its text like the ascent holder, with the same "your" and route or
     * boulder rules, but shows no grade or stars.
     */
    private inner class LikeViewHolder(itemView: View): NotificationViewHolder(itemView), View.OnClickListener {
        override val what: Int = R.drawable.ic_what_like
        private var like: FeedLike? = null

        init {
            itemView.setOnClickListener(this)
        }

        fun bind(like: FeedLike) {
            super.bind(like.user, like.createdAt)
            this.like = like

            val user = like.user
            val username = user.username ?: ""
            val climbName = like.climb.name

            val session = AllServices.readSession()
            val sessionId: Int? = session?.userId
            val isOwnClimb: Boolean
            val localClimb = AllServices.readClimb(uuid = like.climb.uuid)

            // Gives for example "abc liked your route\nName" when the session user set the climb.
            var descriptionText = "$username liked"
            if (sessionId != null && localClimb != null) {
                isOwnClimb = localClimb.setterId == sessionId
                if (isOwnClimb) {
                    descriptionText += " your"
                }
            }

            descriptionText += if (localClimb != null) {
                if (localClimb.isRoute) " route" else " boulder"
            } else {
                ""
            }

            descriptionText += "\n"

            val fullText = descriptionText + climbName

            val userInfo = SpannableStringBuilder(fullText)
            userInfo.apply {
                setSpan(StyleSpan(Typeface.BOLD), 0, username.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                setSpan(StyleSpan(Typeface.BOLD), descriptionText.length, fullText.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            }

            description.text = userInfo
        }

        override fun onClick(view: View) {
            like?.let { this@FeedFragment.onClimbClicked(it.climb) }
        }
    }

    /**
     * A follow event. The row shows the follower's avatar and time, while a tap opens the follows
     * list of the followed user.
     */
    private inner class FollowViewHolder(itemView: View): NotificationViewHolder(itemView), View.OnClickListener {
        override val what: Int = R.drawable.ic_what_follow
        private var follow: FeedFollow? = null

        init {
            itemView.setOnClickListener(this)
        }

        fun bind(follow: FeedFollow) {
            super.bind(follow.follower, follow.createdAt)
            this.follow = follow

            val user = follow.follower
            val username = user.username

            // "pending" and "accepted" get their own wording. Any other state value gets the
            // generic text with an "[unknown]" marker.
            var descriptionText: String = when (follow.state) {
                "pending" -> {
                    "$username requested to follow you"
                }
                "accepted" -> {
                    "$username followed you"
                }
                else -> {
                    "$username followed you [unknown]"
                }
            }

            descriptionText += "\n"

            val fullText = descriptionText

            val userInfo = SpannableStringBuilder(fullText)
            userInfo.apply {
                // Only the username is bold; there is no climb name in this text.
                setSpan(StyleSpan(Typeface.BOLD), 0, username.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            }

            description.text = userInfo
        }

        override fun onClick(view: View) {
            follow?.let { this@FeedFragment.onFollowClicked(it) }
        }
    }

    /**
     * Footer View Holder
     */
    private inner class FooterViewHolder(itemView: View): RecyclerView.ViewHolder(itemView) {

        /**
         * Shows only during LOADING, meaning a next page is being fetched. A refresh uses the
         * swipe indicator instead.
         */
        val spinner: ProgressBar = itemView.findViewById(R.id.loading)

        fun bind() {
            if (viewModel.state.value == FeedViewModel.State.LOADING) {
                spinner.visibility = View.VISIBLE
            } else {
                spinner.visibility = View.GONE
            }
        }
    }

    /**
     * Feed adapter
     */
    private inner class FeedAdapter: RecyclerView.Adapter<RecyclerView.ViewHolder>() {

        /**
         * The extra row is the footer. It is always present, even with no events, and update()
         * relies on it being the last position.
         */
        override fun getItemCount() = viewModel.events.size + 1

        override fun getItemViewType(position: Int): Int {
            // The footer sits at position events.size, right after the last event.
            if (position == viewModel.events.size) return HOLDER_FOOTER

            val event = viewModel.events[position] as FeedEvent

            return when (event) {
                is Profile -> {
                    HOLDER_PROFILE
                }
                is ExploreClimbResult -> {
                    HOLDER_CLIMB
                }
                is FeedAscent -> {
                    HOLDER_ASCENT
                }
                is FeedLike -> {
                    HOLDER_LIKE
                }
                is FeedFollow -> {
                    HOLDER_FOLLOW
                }
                else -> {
                    val message = "<AuroraBoard><FeedFragment><FeedAdapter><getItemViewType> Could not determine view type for position $position."
                    // Any event class without a matching holder type stops the list with an
                    // exception instead of being skipped.
                    throw RuntimeException(message)
                }
            }
        }

        /**
         * Joined-user, climb, like and follow rows share the plain notification layout. Ascents
         * need the layout that has the difficulty, star and extra-info views.
         */
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            return when (viewType) {
                HOLDER_FOOTER -> {
                    val inflater = LayoutInflater.from(parent.context)
                    val view = inflater.inflate(R.layout.list_climbs_footer, parent, false)
                    FooterViewHolder(view)
                }
                HOLDER_PROFILE -> {
                    val inflater = LayoutInflater.from(parent.context)
                    val view = inflater.inflate(R.layout.list_item_notification, parent, false)
                    ProfileViewHolder(view)
                }
                HOLDER_CLIMB -> {
                    val inflater = LayoutInflater.from(parent.context)
                    val view = inflater.inflate(R.layout.list_item_notification, parent, false)
                    ClimbViewHolder(view)
                }
                HOLDER_ASCENT -> {
                    val inflater = LayoutInflater.from(parent.context)
                    val view = inflater.inflate(R.layout.list_item_notification_ascent, parent, false)
                    AscentViewHolder(view)
                }
                HOLDER_LIKE -> {
                    val inflater = LayoutInflater.from(parent.context)
                    val view = inflater.inflate(R.layout.list_item_notification, parent, false)
                    LikeViewHolder(view)
                }
                HOLDER_FOLLOW -> {
                    val inflater = LayoutInflater.from(parent.context)
                    val view = inflater.inflate(R.layout.list_item_notification, parent, false)
                    FollowViewHolder(view)
                }
                else -> {
                    throw RuntimeException("<AuroraBoard><FeedFragment><FeedAdapter><onCreateViewHolder> There is no type that matches the type $viewType.")
                }
            }
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            // The footer is handled first: its position equals events.size, so reading events at
            // that position would be out of range.
            if (holder is FooterViewHolder) {
                holder.bind()
                return
            }

            val event = viewModel.events[position] as FeedEvent

            when (holder) {
                is ProfileViewHolder -> {
                    if (event is Profile) {
                        holder.bind(event)
                    }
                }
                is ClimbViewHolder -> {
                    if (event is ExploreClimbResult) {
                        holder.bind(event)
                    }
                }
                is AscentViewHolder -> {
                    if (event is FeedAscent) {
                        holder.bind(event)
                    }
                }
                is LikeViewHolder -> {
                    if (event is FeedLike) {
                        holder.bind(event)
                    }
                }
                is FollowViewHolder -> {
                    if (event is FeedFollow) {
                        holder.bind(event)
                    }
                }
                else -> {
                    throw RuntimeException("<AuroraBoard><FeedFragment><FeedAdapter><onBindViewHolder> Holder of unknown type or holder event type mismatch for position $position.")
                }
            }
        }
    }
}
