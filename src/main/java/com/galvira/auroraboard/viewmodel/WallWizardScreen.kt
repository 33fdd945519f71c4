package com.galvira.auroraboard.viewmodel

import com.galvira.auroraboard.service.AllServices

/**
 * The wall wizard's screens, in the order they are shown.
 */
enum class WallWizardScreen {
    LAYOUT,
    PRODUCT_SIZE,
    ADJUSTABLE,
    ANGLE,
    HOLD_SET,
    NAME
}

// Step order: layout, product size, adjustable, angle, hold sets, name. Each function picks the
// screen after the named one from the fields set so far. Every wall needs all of these fields
// (createWall), so the only screen left out is the product size when the chosen layout's product
// lists a single size: that size is chosen here instead.

fun wallWizardScreenAfterStart(viewModel: WallWizardViewModel): WallWizardScreen {
    return WallWizardScreen.LAYOUT
}

fun wallWizardScreenAfterLayout(viewModel: WallWizardViewModel): WallWizardScreen {
    val productId = viewModel.productId ?: return WallWizardScreen.PRODUCT_SIZE
    val productSizes = AllServices.readListedProductSizes(productId)
    if (productSizes.size == 1) {
        viewModel.productSizeId = productSizes[0].id
        return wallWizardScreenAfterSize(viewModel)
    }
    return WallWizardScreen.PRODUCT_SIZE
}

fun wallWizardScreenAfterSize(viewModel: WallWizardViewModel): WallWizardScreen {
    return WallWizardScreen.ADJUSTABLE
}

fun wallWizardScreenAfterAdjustable(viewModel: WallWizardViewModel): WallWizardScreen {
    return WallWizardScreen.ANGLE
}

fun wallWizardScreenAfterAngle(viewModel: WallWizardViewModel): WallWizardScreen {
    return WallWizardScreen.HOLD_SET
}

fun wallWizardScreenAfterHoldSets(viewModel: WallWizardViewModel): WallWizardScreen {
    return WallWizardScreen.NAME
}
