// Stand-in for Google Maps' OnMapReadyCallback (play-services-maps cannot run in this build).
package com.google.android.gms.maps

interface OnMapReadyCallback {
    fun onMapReady(googleMap: GoogleMap)
}
