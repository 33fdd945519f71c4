/*
 * Keeps the server's validation errors for each gym field, one list per field. The no-argument
 * constructor gives the "no errors" state. The order of the primary constructor's parameters is
 * relied on by `gymValidationErrorsFromJSONData`, which passes the lists by position.
 */
package com.galvira.auroraboard.model

class GymValidationErrors(
    val address1: List<ServerValidationError>,
    val address2: List<ServerValidationError>,
    val city: List<ServerValidationError>,
    val province: List<ServerValidationError>,
    val country: List<ServerValidationError>,
    val postalCode: List<ServerValidationError>,
    val phoneNumber: List<ServerValidationError>,
    val emailAddress: List<ServerValidationError>,
    val homepageURL: List<ServerValidationError>,
    val latitude: List<ServerValidationError>,
    val longitude: List<ServerValidationError>
) {
    constructor() : this(
        listOf(),
        listOf(),
        listOf(),
        listOf(),
        listOf(),
        listOf(),
        listOf(),
        listOf(),
        listOf(),
        listOf(),
        listOf()
    )
}
