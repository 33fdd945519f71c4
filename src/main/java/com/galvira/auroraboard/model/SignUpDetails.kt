/*
 * Bundles a username, password and email address as three immutable, non-null strings.
 */
package com.galvira.auroraboard.model

class SignUpDetails (val username: String, val password: String, val emailAddress: String)
