package com.galvira.auroraboard.viewmodel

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
// screen after the named one. Every wall needs all of these fields (createWall), so no screen is
// left out.

fun wallWizardScreenAfterStart(viewModel: WallWizardViewModel): WallWizardScreen {
    return WallWizardScreen.LAYOUT
}

fun wallWizardScreenAfterLayout(viewModel: WallWizardViewModel): WallWizardScreen {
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
