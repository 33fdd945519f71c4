package com.galvira.auroraboard.controller

import java.io.Serializable

/**
 * The option for a single picker.
 */
class SinglePickerOption(val value: String, val name: String, val right: String? = null) :
    Serializable
