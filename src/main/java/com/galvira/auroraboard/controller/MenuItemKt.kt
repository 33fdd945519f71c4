package com.galvira.auroraboard.controller

import android.view.MenuItem

// Extension forms of the menu item helpers in Util.kt, for callers that write item.enableMenuItem().

internal fun MenuItem.enableMenuItem() = enableMenuItem(this)

internal fun MenuItem.disableMenuItem() = disableMenuItem(this)

internal fun MenuItem.enabledAppearanceMenuItem() = enabledAppearanceMenuItem(this)

internal fun MenuItem.disabledAppearanceMenuItem() = disabledAppearanceMenuItem(this)
