/*
 * The username and password used to sign in.
 */
package com.galvira.auroraboard.model

class SignInDetails(val username: String, val password: String)
