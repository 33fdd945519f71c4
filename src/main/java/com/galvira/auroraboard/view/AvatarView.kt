/*
 * Shows an avatar inside an inflated layout that stacks a placeholder image and an avatar image.
 * load fetches a remote image through Glide, display shows an in-memory bitmap, and clear blanks
 * both. clear and display cancel any pending Glide request first, so a late download cannot
 * overwrite them, then set the placeholder's visibility to match.
 */
package com.galvira.auroraboard.view

import android.content.Context
import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import com.galvira.auroraboard.R
import com.galvira.auroraboard.service.AllServices
import com.bumptech.glide.Glide
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target

class AvatarView: FrameLayout {

    // Required
    constructor(context: Context): super(context) {
        initView()
    }

    // Required
    constructor(context: Context, attrs: AttributeSet?): super(context, attrs) {
        initView()
    }

    // Required
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int): super(context, attrs, defStyleAttr) {
        initView()
    }

    private fun initView() {
        // The layout is inflated into this view itself, so the child ids looked up in the methods
        // below are found beneath it.
        inflate(context, R.layout.avatar_view, this)
    }

    fun clear() {
        val placeholder: ImageView = findViewById(R.id.avatar_view__placeholder)
        val avatar: ImageView = findViewById(R.id.avatar_view__avatar)

        Glide.with(this).clear(avatar)
        placeholder.setVisibility(View.GONE)
        avatar.setImageResource(R.color.transparent)
    }

    fun display(bitmap: Bitmap) {
        val placeholder: ImageView = findViewById(R.id.avatar_view__placeholder)
        val avatar: ImageView = findViewById(R.id.avatar_view__avatar)

        Glide.with(this).clear(avatar)
        placeholder.setVisibility(View.GONE)
        avatar.setImageBitmap(bitmap)
    }

    fun load(path: String?) {
        val placeholder: ImageView = findViewById(R.id.avatar_view__placeholder)
        val avatar: ImageView = findViewById(R.id.avatar_view__avatar)

        if (path != null) {
            // AllServices turns the path into a full URL, while a null path goes to the
            // placeholder branch instead.
            val url = AllServices.avatarURL(path)
            Glide.with(this)
                .load(url)
                .listener(object : RequestListener<Drawable> {
                    // Fall back to the placeholder when the avatar can't be loaded
                    override fun onLoadFailed(e: GlideException?, model: Any?, target: Target<Drawable>?, isFirstResource: Boolean): Boolean {
                        placeholder.setVisibility(View.VISIBLE)
                        avatar.setImageResource(R.color.transparent)
                        // Returning false lets Glide go on with its normal failure handling for
                        // the target after the placeholder is shown.
                        return false
                    }

                    override fun onResourceReady(resource: Drawable?, model: Any?, target: Target<Drawable>?, dataSource: DataSource?, isFirstResource: Boolean): Boolean {
                        // On success the placeholder is hidden, and returning false lets Glide put
                        // the drawable into the avatar view.
                        placeholder.setVisibility(View.GONE)
                        return false
                    }
                })
                .into(avatar)
        } else {
            // Cancelling any earlier request stops it from filling the avatar after the
            // placeholder is shown.
            Glide.with(this).clear(avatar)
            placeholder.setVisibility(View.VISIBLE)
            avatar.setImageResource(R.color.transparent)
        }
    }
}
