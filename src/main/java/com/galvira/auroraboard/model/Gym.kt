/*
 * Holds a gym's contact and address details as Serializable data and derives display strings for
 * its address and coordinates.
 */
package com.galvira.auroraboard.model

import java.io.Serializable

class Gym(
    val userID: Int,
    val address1: String?,
    val address2: String?,
    val city: String?,
    val province: String?,
    val country: String?,
    val postalCode: String?,
    val phoneNumber: String?,
    val emailAddress: String?,
    val homepageURL: String?,
    val latitude: Double?,
    val longitude: Double?
) : Serializable {

    /**
     * Joins the non-null parts among address1, address2, city, province and country with ", ",
     * leaving out the postal code. For example, only city "A" and country "B" gives "A, B", and
     * all five null gives null. Empty strings are not null, so they still count as parts.
     */
    val location: String? get() {
        val parts = mutableListOf<String>()
        if (address1 != null) {
            parts.add(address1)
        }
        if (address2 != null) {
            parts.add(address2)
        }
        if (city != null) {
            parts.add(city)
        }
        if (province != null) {
            parts.add(province)
        }
        if (country != null) {
            parts.add(country)
        }
        return if (parts.size > 0) {
            parts.joinToString(", ")
        } else {
            null
        }
    }

    val latitudeAsString: String? get() =
        latitude?.toString()

    val longitudeAsString: String? get() =
        longitude?.toString()

}
