package com.galvira.auroraboard.controller

import com.galvira.auroraboard.model.Setter

class SetterNameComparator : Comparator<Setter> {
    override fun compare(first: Setter, second: Setter): Int {
        // Lowercasing both usernames makes the order ignore case. lowercase() is given the device's
        // default locale.
        return compareValues(first.username.lowercase(java.util.Locale.getDefault()), second.username.lowercase(java.util.Locale.getDefault()))
    }
}
