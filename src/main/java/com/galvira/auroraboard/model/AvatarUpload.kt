/*
 * An avatar action holding the chosen bitmap; the 360 by 360 resize is computed on first access
 * and then cached.
 */
package com.galvira.auroraboard.model

import android.graphics.Bitmap

class AvatarUpload(val image: Bitmap): AvatarAction {
    val resizedImage: Bitmap by lazy {
        resizeAvatar(image, 360, 360)
    }
}
