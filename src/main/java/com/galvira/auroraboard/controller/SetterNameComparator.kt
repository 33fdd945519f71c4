package com.galvira.auroraboard.controller

import com.galvira.auroraboard.model.Setter

class SetterNameComparator : Comparator<Setter> {
    override fun compare(first: Setter, second: Setter): Int {
        // Lowercasing both usernames makes the order ignore case. lowercase() is given the root
        // locale.
        return compareValues(first.username.lowercase(java.util.Locale.ROOT), second.username.lowercase(java.util.Locale.ROOT))
    }
}
