/*
 * Binds one beta link into a grid cell: it picks a source logo from the link text, shows or hides
 * the angle label, and loads the thumbnail with Glide while a progress bar spins. Holders are
 * recycled, so every branch resets the views it touches. The click handler is set once in init and
 * reports whichever link and listener the latest setBetaLink stored. Before the first bind, a
 * click does nothing.
 */
package com.galvira.auroraboard.controller

import android.content.Context
import android.graphics.drawable.Drawable
import android.view.View
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.galvira.auroraboard.R
import com.galvira.auroraboard.model.BetaLink
import com.bumptech.glide.Glide
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target

internal open class BetaLinkViewHolder (itemView: View) : RecyclerView.ViewHolder (itemView) {

    /**
     * These fields let the single click handler from init report the current item after the holder
     * is rebound to another position.
     */
    private var betaLink: BetaLink? = null
    private var listener: OnBetaLinkClickedListener? = null

    init {
        itemView.findViewById<View>(R.id.beta_link_thumbnail_wrapper).setOnClickListener {
            betaLink?.let { betaLink ->
                listener?.onThumbnailClicked(betaLink)
            }
        }
    }

    fun setBetaLink(betaLink: BetaLink, listener: OnBetaLinkClickedListener, context: Context) {
        this.betaLink = betaLink
        this.listener = listener

        val progressBar = itemView.findViewById<ProgressBar>(R.id.progress_bar)
        val thumbnailView = itemView.findViewById<ImageView>(R.id.beta_link_thumbnail)
        val angleView = itemView.findViewById<TextView>(R.id.beta_link_angle)
        val logoView = itemView.findViewById<ImageView>(R.id.beta_link_source_logo)

        // The checks run in order, so a link containing several of these hosts gets the first
        // matching logo.
        when {
            betaLink.link.contains("instagram.com") -> {
                logoView.setImageResource(R.drawable.ic_instagram_white)
                logoView.visibility = View.VISIBLE
            }
            betaLink.link.contains("tiktok.com") -> {
                logoView.setImageResource(R.drawable.ic_tiktok_white)
                logoView.visibility = View.VISIBLE
            }
            betaLink.link.contains("kayaclimb.com") -> {
                logoView.setImageResource(R.drawable.ic_kaya_white)
                logoView.visibility = View.VISIBLE
            }
            else -> {
                // Hiding the logo here keeps a recycled cell from showing the previous link's
                // logo.
                logoView.visibility = View.GONE
            }
        }

        // For example, angle 40 shows "40°". A null angle hides the label and clears its text.
        betaLink.angle?.let { angle ->
            angleView.text = "$angle°"
            angleView.visibility = View.VISIBLE
        } ?: run {
            angleView.visibility = View.GONE
            angleView.text = ""
        }

        betaLink.thumbnail?.let { imageURL ->
            progressBar.visibility = View.VISIBLE
            // This blanks the old image before the new load, so a recycled cell never shows the
            // previous thumbnail while loading.
            thumbnailView.setImageResource(android.R.color.transparent)
            Glide.with(context)
                .load(imageURL)
                .listener(object : RequestListener<Drawable> {
                    // Hide the progress bar once loading finishes, whether it succeeded or not.
                    override fun onLoadFailed(e: GlideException?, model: Any?, target: Target<Drawable>?, isFirstResource: Boolean): Boolean {
                        progressBar.visibility = View.GONE
                        // Returning false lets Glide go on with its default handling of the
                        // target.
                        return false
                    }

                    override fun onResourceReady(resource: Drawable?, model: Any?, target: Target<Drawable>?, dataSource: DataSource?, isFirstResource: Boolean): Boolean {
                        progressBar.visibility = View.GONE
                        return false
                    }
                })
                .into(thumbnailView)
        } ?: run {
            progressBar.visibility = View.GONE
            // Clearing cancels any load that a previous bind started for this view, so a late
            // result cannot land in an empty cell.
            Glide.with(context).clear(thumbnailView)
            thumbnailView.setImageResource(android.R.color.transparent)
        }
    }
}
