/*
 * Holds a gym's address, contact details and coordinates, all as text, and turns them into a map
 * keyed by snake_case names. Only `toData` does any work: it always writes the user ID and leaves
 * out every field that is blank.
 */
package com.galvira.auroraboard.model

class GymDetails(
    val userID: Int,
    val address1: String,
    val address2: String,
    val city: String,
    val province: String,
    val country: String,
    val postalCode: String,
    val phoneNumber: String,
    val emailAddress: String,
    val homepageURL: String,
    val latitude: String,
    val longitude: String
) {
    /**
     * Starts the map with "user_id" and adds each other field under its snake_case key only if it
     * has a non-whitespace character. For example, if address2 is "   " and city is "Oslo", the
     * map gets "city" but no "address2" key. Latitude and longitude stay strings here.
     */
    fun toData(): Map<String, Any> {
        val results = mutableMapOf<String, Any>(
            "user_id" to userID
        )
        if (address1.isNotBlank()) {
            results["address1"] = address1
        }
        if (address2.isNotBlank()) {
            results["address2"] = address2
        }
        if (city.isNotBlank()) {
            results["city"] = city
        }
        if (province.isNotBlank()) {
            results["province"] = province
        }
        if (country.isNotBlank()) {
            results["country"] = country
        }
        if (postalCode.isNotBlank()) {
            results["postal_code"] = postalCode
        }
        if (phoneNumber.isNotBlank()) {
            results["phone_number"] = phoneNumber
        }
        if (emailAddress.isNotBlank()) {
            results["email_address"] = emailAddress
        }
        if (homepageURL.isNotBlank()) {
            results["homepage_url"] = homepageURL
        }
        if (latitude.isNotBlank()) {
            results["latitude"] = latitude
        }
        if (longitude.isNotBlank()) {
            results["longitude"] = longitude
        }
        return results
    }
}
