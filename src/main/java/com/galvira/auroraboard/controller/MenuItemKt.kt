package com.galvira.auroraboard.controller

import android.view.MenuItem

// Enabling a menu item also gives it the enabled look; the appearance helpers change only the look
// (the icon's alpha), so the item still responds to taps.

internal fun MenuItem.enableMenuItem() {
    isEnabled = true
    enabledAppearanceMenuItem()
}

internal fun MenuItem.disableMenuItem() {
    isEnabled = false
    disabledAppearanceMenuItem()
}

internal fun MenuItem.enabledAppearanceMenuItem() {
    icon?.mutate()?.alpha = 255
}

internal fun MenuItem.disabledAppearanceMenuItem() {
    icon?.mutate()?.alpha = 97
}
