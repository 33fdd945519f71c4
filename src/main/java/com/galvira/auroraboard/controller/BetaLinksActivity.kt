/*
 * Lists the beta links for one climb at one angle in a three-column grid. A full-width header at
 * position 0 shows a suggested caption and a button that copies it to the clipboard and opens
 * Instagram. Callers launch the screen through startIntent. The climb UUID and angle are read from
 * the extras on first access to viewModel, which throws if either is missing. Adapter positions
 * are shifted by one for the header. Thumbnail clicks return through OnBetaLinkClickedListener and
 * open the link with ACTION_VIEW.
 */
package com.galvira.auroraboard.controller

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.galvira.auroraboard.R
import com.galvira.auroraboard.model.BetaLink
import com.galvira.auroraboard.service.AllServices

internal const val EXTRA_ANGLE = "com.galvira.tensionboard2.angle"

internal const val HOLDER_HEADER = 0
private const val HOLDER_LINK = 1


class BetaLinksActivity: AppCompatActivity(), OnBetaLinkClickedListener {

    // The companion object publishes the BetaLinksActivity launch API and hides the intent extras.
    companion object {
        fun startIntent(climbUUID: String, angle: Int): Intent {
            val intent = Intent()
            // setClassName takes a fixed package name, so no Context is needed to build the
            // intent. It resolves only inside the app with that package id.
            intent.setClassName("com.galvira.tensionboard2", BetaLinksActivity::class.java.canonicalName!!)
            intent.putExtra(EXTRA_CLIMB_UUID, climbUUID)
            intent.putExtra(EXTRA_ANGLE, angle)
            return intent
        }
        private fun climbUUID(intent: Intent): String {
            // A missing extra or one of another type both end in the same exception.
            return (intent.getSerializableExtra(EXTRA_CLIMB_UUID) as? String) ?: throw NullPointerException("<BetaLinksActivity> No climb UUID in intent extras.")
        }
        private fun angle(intent: Intent): Int {
            return (intent.getSerializableExtra(EXTRA_ANGLE) as? Int) ?: throw NullPointerException("<BetaLinksActivity> No angle in intent extras.")
        }
    }

    /**
     * The first access happens when the adapter first asks for its item count. ViewModelProvider
     * returns the existing model after a configuration change, so the factory's values only matter
     * on first creation.
     */
    private val viewModel: BetaLinksViewModel by lazy {
        val intent = intent
        val climbUUID = BetaLinksActivity.climbUUID(intent)
        val angle = BetaLinksActivity.angle(intent)
        val factory = BetaLinksViewModel.Factory(climbUUID, angle)
        ViewModelProvider(this, factory).get(BetaLinksViewModel::class.java)
    }

    private val suggestedCaption: String by lazy {
        
        // The caption is computed once. If no summary is found it stays empty, and the header
        // shows nothing.
        val summary = AllServices.readClimbSummary(viewModel.climbUUID) ?: return@lazy ""

        // Every CLIMB_NAME and ANGLE in the template is replaced. For example, angle 40 puts "40°"
        // in place of ANGLE.
        getString(R.string.beta_links_caption_template)
            .replace("CLIMB_NAME", summary.name)
            .replace("ANGLE", "${viewModel.angle}°")
    }

    // -----------------------------------------------------------------------------------------------------------------------
    // Lifecycle
    // -----------------------------------------------------------------------------------------------------------------------
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        setContentView(R.layout.activity_beta_links)

        val recyclerView = findViewById<RecyclerView>(R.id.recycler_view)

        val spanCount = 3
        val layoutManager = GridLayoutManager(this, spanCount)
        // The header spans the full row; each beta link takes a single cell.
        layoutManager.spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
            override fun getSpanSize(position: Int): Int {
                // With three spans, the header fills a whole row and the links fall three to a row
                // below it.
                return if (position == 0) spanCount else 1
            }
        }
        recyclerView.layoutManager = layoutManager

        // The adapter property is initialized during construction, before onCreate runs, so it is
        // ready here.
        recyclerView.adapter = adapter
    }


    // -----------------------------------------------------------------------------------------------------------------------
    // Buttons
    // -----------------------------------------------------------------------------------------------------------------------

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when(item.itemId) {
            android.R.id.home -> { onHomeClicked() ; return true }
            else -> return super.onOptionsItemSelected(item)
        }
    }

    private fun onHomeClicked() {
        finish()
    }

    override fun onThumbnailClicked(betaLink: BetaLink) {
        val uri = Uri.parse(betaLink.link)
        val intent = Intent(Intent.ACTION_VIEW, uri)
        startActivity(intent)
    }

    private fun onLaunchInstagramButtonClicked() {

        // The caption goes on the clipboard first, so it is copied even when the app turns out to
        // be missing.
        val clipboard = getSystemService(Context.CLIPBOARD_SERVICE) as? ClipboardManager
        clipboard?.apply {
            val clip = ClipData.newPlainText("Instagram Caption", suggestedCaption)
            setPrimaryClip(clip)
        }

        // A null launch intent means the package is not installed or not visible, and that leads
        // to the alert instead.
        val intent = packageManager?.getLaunchIntentForPackage("com.instagram.android")
        if (intent == null) {
            AlertDialog.Builder(this).create().apply {
                setTitle(getString(R.string.Alert))
                setMessage(getString(R.string.instagram_not_installed))
                setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.Close)) { _,_ ->
                    // Do Nothing
                }
            }.show()
        } else {
            startActivity(intent)
        }
    }

    // -----------------------------------------------------------------------------------------------------------------------
    // Adaptor
    // -----------------------------------------------------------------------------------------------------------------------

    private val adapter = Adapter()

    private inner class Adapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

        override fun getItemCount(): Int {
            // The extra item is the header. For example, 5 links make 6 items.
            return viewModel.betaLinks.size + 1
        }

        override fun getItemViewType(position: Int): Int {
            return when (position) {
                0 -> HOLDER_HEADER
                else -> HOLDER_LINK
            }
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            when (viewType) {
                HOLDER_HEADER -> {
                    val view = LayoutInflater.from(parent.context).inflate(R.layout.beta_links_header, parent, false)
                    // Only one header exists and onBindViewHolder never touches it, so its caption
                    // and button are set up once, at creation.
                    view.findViewById<TextView>(R.id.suggested_caption).text = suggestedCaption
                    view.findViewById<Button>(R.id.launch_instagram_button).setOnClickListener {
                        onLaunchInstagramButtonClicked()
                    }
                    return HeaderViewHolder(view)
                }
                HOLDER_LINK -> {
                    val view = LayoutInflater.from(parent.context).inflate(R.layout.beta_link, parent, false)
                    return BetaLinkViewHolder(view)
                }
                else -> throw RuntimeException("BetaLinksActivity: Adaptor: onCreateViewHolder: There is no type that matches the type $viewType.")
            }
        }

        override fun onBindViewHolder(viewHolder: RecyclerView.ViewHolder, position: Int) {
            // Position 1 maps to link index 0. The bounds check skips the header and any position
            // outside the list.
            val adjustedPosition = position - 1
            if (viewHolder is BetaLinkViewHolder && adjustedPosition >= 0 && adjustedPosition < viewModel.betaLinks.size) {
                val betaLink = viewModel.betaLinks[adjustedPosition]
                viewHolder.setBetaLink(betaLink, this@BetaLinksActivity, this@BetaLinksActivity)
            }
        }
    }

    /**
     * This holder carries no state, because the header is fully set up in onCreateViewHolder.
     */
    private inner class HeaderViewHolder (itemView: View) : RecyclerView.ViewHolder (itemView) {

    }

}
