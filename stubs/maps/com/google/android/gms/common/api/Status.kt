// Stand-in for Google Play services' Status (the Places library cannot be had in this build).
package com.google.android.gms.common.api

class Status(val statusCode: Int, val statusMessage: String? = null)
