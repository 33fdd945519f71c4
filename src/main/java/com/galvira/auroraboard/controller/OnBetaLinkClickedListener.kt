/*
 * Callback told which beta link's thumbnail was tapped.
 */
package com.galvira.auroraboard.controller

import com.galvira.auroraboard.model.BetaLink

interface OnBetaLinkClickedListener {
    fun onThumbnailClicked(betaLink: BetaLink)
}
