/*
 * Holds server validation errors per profile field, plus nested gym errors.
 */
package com.galvira.auroraboard.model

class ProfileValidationErrors(
    val name: List<ServerValidationError>,
    val emailAddress: List<ServerValidationError>,
    val avatar: List<ServerValidationError>,
    val instagramUsername: List<ServerValidationError>,
    val gym: GymValidationErrors
) {
    /**
     * Creates an error set with every list empty, meaning no field has errors.
     */
    constructor() : this(listOf(), listOf(), listOf(), listOf(), GymValidationErrors())
}
